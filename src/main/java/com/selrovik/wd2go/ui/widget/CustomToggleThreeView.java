/*
 * Builds a three-segment selector in code: a horizontal strip holding three tappable wrappers,
 * each with one marquee label, reading ON, OFF and BOTH unless the layout attributes or setters
 * supply other text. The selection is an index in mType: 0 for ON, 1 for OFF, any other value for
 * BOTH. toggle repaints the segments to match it. Taps and setType both go through onClick, which
 * moves the highlight unless manual toggling is on and then tells the registered listener.
 * onMeasure sizes the view to three times its widest label, and onLayout splits the measured width
 * into three equal columns, OFF left, ON middle and BOTH right.
 */
package com.selrovik.wd2go.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrovik.wd2go.R;

public class CustomToggleThreeView extends LinearLayout implements View.OnClickListener {
	private CustomToggleOnCheckedChangeListener mCheckedListener;

	private boolean mEnabled = true;
	private LinearLayout mMainContainer;
	private LinearLayout mBtnOnContainer;
	private LinearLayout mBtnOffContainer;
	private LinearLayout mBtnBothContainer;
	private TextView mBtnOn;
	private TextView mBtnOff;
	private TextView mBtnBoth;

	private Context mContext;
	private CharSequence mTextOff;
	private CharSequence mTextOn;

	private CharSequence mTextBoth;

	private int mCheck;
	private int mIsOn = 0;
	/**
	 * Current selection index; only toggle and setType write it, and onClick reads it before any
	 * toggle runs.
	 */
	private int mType;

	/**
	 * pos receives the value mType held when onClick began, and isChecked receives the segment
	 * that was tapped or requested: 0 ON, 1 OFF, 2 BOTH.
	 */
	public interface CustomToggleOnCheckedChangeListener {
		void onCheckedChanged(View buttonView, int pos, int isChecked);
	}

	public CustomToggleThreeView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public CustomToggleThreeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.CustomToggleThreeView);
		mTextOn = a.getText(R.styleable.CustomToggleThreeView_textOn);
		mTextOff = a.getText(R.styleable.CustomToggleThreeView_textOff);
		mTextBoth = a.getText(R.styleable.CustomToggleThreeView_textBoth);
		mCheck = a.getInteger(R.styleable.CustomToggleThreeView_check, 0);
		a.recycle();
		mContext = context;
		init();
	}

	/**
	 * Builds the whole child tree once, so the mText fields must already be set: the attribute
	 * constructor reads them first, and the plain constructor leaves them null so the defaults
	 * stay.
	 */
	private void init() {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);

		mMainContainer = new LinearLayout(mContext);
		mMainContainer.setOrientation(HORIZONTAL);
		LayoutParams mainContainerLayoutParams = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// Left margin
		int side = CustomToggleThreeView.dip2px(mContext, 0);
		mainContainerLayoutParams.leftMargin = side;
		mMainContainer.setLayoutParams(mainContainerLayoutParams);
		mMainContainer.setBackgroundResource(R.drawable.rect_layout_white);

		// One params object is shared by all three wrappers; equal weights of 2 give each the same
		// share of the strip's spare width.
		LayoutParams containerLayoutParams = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		containerLayoutParams.weight = 2.0f;
		containerLayoutParams.gravity = Gravity.CENTER;

		mBtnOnContainer = new LinearLayout(mContext);
		mBtnOffContainer = new LinearLayout(mContext);
		mBtnBothContainer = new LinearLayout(mContext);
		mBtnOnContainer.setLayoutParams(containerLayoutParams);
		mBtnOffContainer.setLayoutParams(containerLayoutParams);
		mBtnBothContainer.setLayoutParams(containerLayoutParams);

		mBtnOn = new TextView(mContext);
		mBtnOff = new TextView(mContext);
		mBtnBoth = new TextView(mContext);
		mBtnOn.setSingleLine();
		mBtnOff.setSingleLine();
		mBtnBoth.setSingleLine();

		LayoutParams btnParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		btnParams.setMargins(1, 1, 1, 1);
		mBtnOn.setLayoutParams(btnParams);
		mBtnOff.setLayoutParams(btnParams);
		mBtnBoth.setLayoutParams(btnParams);
		// Minimum label width of 30dp, for example 45 px at density 1.5.
		mBtnOn.setMinWidth(CustomToggleThreeView.dip2px(mContext, 30));
		mBtnOff.setMinWidth(CustomToggleThreeView.dip2px(mContext, 30));
		mBtnBoth.setMinWidth(CustomToggleThreeView.dip2px(mContext, 30));
		mBtnOnContainer
				.setBackgroundResource(R.drawable.custom_toggle_btn_selector);
		mBtnOffContainer
				.setBackgroundResource(R.drawable.custom_toggle_btn_selector);
		mBtnBothContainer
				.setBackgroundResource(R.drawable.custom_toggle_btn_selector);

		mBtnOn.setText("ON");
		mBtnOff.setText("OFF");
		mBtnBoth.setText("BOTH");
		mBtnOn.setTextColor(mContext.getResources().getColorStateList(
				R.drawable.text_selector_font3));
		mBtnOff.setTextColor(mContext.getResources().getColorStateList(
				R.drawable.text_selector_font3));
		mBtnBoth.setTextColor(mContext.getResources().getColorStateList(
				R.drawable.text_selector_font3));
		mBtnOn.setTextSize(18);
		mBtnOff.setTextSize(18);
		mBtnBoth.setTextSize(18);

		// An attribute text replaces the ON/OFF/BOTH default only when present, since a missing
		// attribute reads as null.
		if (mTextOff != null) {
			mBtnOff.setText(mTextOff);
		}
		if (mTextOn != null) {
			mBtnOn.setText(mTextOn);
		}
		if (mTextBoth != null) {
			mBtnBoth.setText(mTextBoth);
		}

		mBtnOn.setPadding(CustomToggleThreeView.dip2px(mContext, 10), CustomToggleThreeView.dip2px(mContext, 2), CustomToggleThreeView.dip2px(mContext, 10),
				CustomToggleThreeView.dip2px(mContext, 2));
		mBtnOff.setPadding(CustomToggleThreeView.dip2px(mContext, 10), CustomToggleThreeView.dip2px(mContext, 2), CustomToggleThreeView.dip2px(mContext, 10),
				CustomToggleThreeView.dip2px(mContext, 2));
		mBtnBoth.setPadding(CustomToggleThreeView.dip2px(mContext, 10), CustomToggleThreeView.dip2px(mContext, 2), CustomToggleThreeView.dip2px(mContext, 10),
				CustomToggleThreeView.dip2px(mContext, 2));
		mBtnOn.setGravity(Gravity.CENTER);
		mBtnOff.setGravity(Gravity.CENTER);
		mBtnBoth.setGravity(Gravity.CENTER);

		mBtnOnContainer.setOnClickListener(this);
		mBtnOffContainer.setOnClickListener(this);
		mBtnBothContainer.setOnClickListener(this);

		// Marquee text only scrolls while its view is selected, so every label is marked selected
		// here and nothing here unselects it; turning off parent-state duplication keeps the
		// wrapper's pressed state off the label.
		for (int i = 0; i < 3; i++) {
			TextView tvtemp = null;
			if (i == 0) {
				tvtemp = mBtnOn;
			} else if (i == 1) {
				tvtemp = mBtnOff;
			} else {
				tvtemp = mBtnBoth;
			}
			tvtemp.setEllipsize(TruncateAt.MARQUEE);
			tvtemp.setHorizontallyScrolling(true);
			tvtemp.setSingleLine();
			tvtemp.setMarqueeRepeatLimit(-1);
			tvtemp.setSelected(true);
			tvtemp.setDuplicateParentStateEnabled(false);
		}

		mBtnOnContainer.addView(mBtnOn);
		mBtnOffContainer.addView(mBtnOff);
		mBtnBothContainer.addView(mBtnBoth);
		mMainContainer.addView(mBtnOnContainer);
		mMainContainer.addView(mBtnOffContainer);
		mMainContainer.addView(mBtnBothContainer);

		addView(mMainContainer);
		// Starts with ON highlighted and mType 0; no listener can be registered yet, so none is
		// told.
		toggle(0);
	}

	public void setOnCheckedChangeListener(CustomToggleOnCheckedChangeListener l) {
		this.mCheckedListener = l;
	}

	public void setOffText(String value) {
		mBtnOff.setText(value);
	}

	public void setOnText(String value) {
		mBtnOn.setText(value);
	}

	public void setBothText(String value) {
		mBtnBoth.setText(value);
	}

	@Override
	public void onClick(View v) {
		// Read before toggle rewrites mType, so for a tap the listener's pos is the previous
		// selection; when setType calls in, mType already holds the new one.
		final int type = mType;
		if (v == mBtnOnContainer) {
			// With manual toggling on, taps leave the highlight and mType unchanged but still
			// reach the listener, which can then call toggle itself.
			if (!mManualToggling) {
				toggle(0);
			}
			if (mCheckedListener != null) {
				mCheckedListener.onCheckedChanged(this, type, 0);
			}
		} else if (v == mBtnOffContainer) {
			if (!mManualToggling) {
				toggle(1);
			}
			if (mCheckedListener != null) {
				mCheckedListener.onCheckedChanged(this, type, 1);
			}
		} else {
			// Any view that is neither the ON nor the OFF wrapper counts as BOTH.
			if (!mManualToggling) {
				toggle(2);
			}
			if (mCheckedListener != null) {
				mCheckedListener.onCheckedChanged(this, type, 2);
			}
		}
	}

	/**
	 * A position equal to the current one is ignored, so repeats never notify the listener.
	 * Otherwise the new value is stored first and a tap is replayed, so the listener gets it as
	 * pos. Values other than 0 and 1 select BOTH; if manual toggling is on, mType keeps the raw
	 * value because toggle does not run.
	 */
	public void setType(int position) {
		if (position == mType) {
			return;
		}
		mType = position;
		if (mType == 0) {
			onClick(mBtnOnContainer);
		} else if (mType == 1) {
			onClick(mBtnOffContainer);
		} else {
			onClick(mBtnBothContainer);
		}
	}

	public int isType() {
		return mType;
	}

	/**
	 * Disabling the three wrappers stops them performing clicks, so taps no longer reach onClick.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		mEnabled = enabled;
		mBtnOnContainer.setEnabled(enabled);
		mBtnOffContainer.setEnabled(enabled);
		mBtnBothContainer.setEnabled(enabled);
	}

	/**
	 * Rounds dp times density to the nearest pixel by adding 0.5 before the int cast: 10dp at
	 * density 2.75 gives 27.5 + 0.5 = 28.
	 */
	private static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/*
	 * 0 is on, 1 is off, 2 is both
	 */
	public void toggle(int selection) {
		// Stores the selection and repaints: the chosen wrapper gets the highlight drawable and
		// white text, the other two turn transparent with the normal font colour. Any value other
		// than 0 or 1 highlights BOTH. It never notifies the listener.
		mType = selection;
		LinearLayout onContainer;
		LinearLayout offContainer;

		LinearLayout bothContainer;
		TextView onLabel;
		TextView offLabel;
		TextView bothLabel;
		onContainer = mBtnOnContainer;
		offContainer = mBtnOffContainer;
		bothContainer = mBtnBothContainer;
		onLabel = mBtnOn;
		offLabel = mBtnOff;
		bothLabel = mBtnBoth;

		if (selection == 0) {
			onContainer
					.setBackgroundResource(R.drawable.abs__list_longpressed_holo);
			offContainer.setBackgroundResource(android.R.color.transparent);
			bothContainer.setBackgroundResource(android.R.color.transparent);
			onLabel.setTextColor(getResources().getColor(R.color.white));
			offLabel.setTextColor(getResources().getColor(R.color.font1_color));
			bothLabel.setTextColor(getResources().getColor(R.color.font1_color));
		} else if (selection == 1) {
			onContainer.setBackgroundResource(android.R.color.transparent);
			offContainer
					.setBackgroundResource(R.drawable.abs__list_longpressed_holo);
			bothContainer.setBackgroundResource(android.R.color.transparent);
			onLabel.setTextColor(getResources().getColor(R.color.font1_color));
			offLabel.setTextColor(getResources().getColor(R.color.white));
			bothLabel.setTextColor(getResources().getColor(R.color.font1_color));
		} else {
			onContainer.setBackgroundResource(android.R.color.transparent);
			offContainer.setBackgroundResource(android.R.color.transparent);
			bothContainer
					.setBackgroundResource(R.drawable.abs__list_longpressed_holo);
			onLabel.setTextColor(getResources().getColor(R.color.font1_color));
			offLabel.setTextColor(getResources().getColor(R.color.font1_color));
			bothLabel.setTextColor(getResources().getColor(R.color.white));
		}
	}

	/**
	 * Returns null, not an empty string, when the label text is empty.
	 */
	public String getOnText() {
		if (mBtnOn != null && !TextUtils.isEmpty(mBtnOn.getText())) {
			return mBtnOn.getText().toString();
		}
		return null;
	}

	public String getOffText() {
		if (mBtnOff != null && !TextUtils.isEmpty(mBtnOff.getText())) {
			return mBtnOff.getText().toString();
		}
		return null;
	}

	public String getBothText() {
		if (mBtnBoth != null && !TextUtils.isEmpty(mBtnBoth.getText())) {
			return mBtnBoth.getText().toString();
		}
		return null;
	}

	/**
	 * Same mapping as toggle: 0 ON, 1 OFF, any other value BOTH.
	 */
	public String getButtonTextByType(int type) {
		if (type == 0) {
			return getOnText();
		} else if (type == 1) {
			return getOffText();
		} else {
			return getBothText();
		}
	}

	/**
	 * False by default, so taps select segments themselves until a caller turns this on.
	 */
	private boolean mManualToggling;

	public boolean isManualToggling() {
		return mManualToggling;
	}

	public void setManualToggling(boolean toggle) {
		this.mManualToggling = toggle;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// super.onMeasure measures the strip and wrappers first; the labels are then measured
		// again, each capped at a third of the width the parent offers.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int parentW = MeasureSpec.getSize(widthMeasureSpec);
		int textParentW = parentW / 3;
		int textWSpec = MeasureSpec.makeMeasureSpec(textParentW,
				MeasureSpec.AT_MOST);
		mBtnOn.measure(textWSpec, heightMeasureSpec);
		mBtnOff.measure(textWSpec, heightMeasureSpec);
		mBtnBoth.measure(textWSpec, heightMeasureSpec);

		int maxWidth = Math.max(mBtnOn.getMeasuredWidth(),
				mBtnOff.getMeasuredWidth());
		maxWidth = Math.max(maxWidth, mBtnBoth.getMeasuredWidth());
		// Width fits three copies of the widest label: labels of 60, 80 and 100 px give 300 px,
		// raised to the suggested minimum width if that is larger. Height is the tallest label.
		maxWidth = 3 * maxWidth;

		int maxHeight = Math.max(mBtnOn.getMeasuredHeight(),
				mBtnOff.getMeasuredHeight());
		maxHeight = Math.max(maxHeight, mBtnBoth.getMeasuredHeight());

		setMeasuredDimension(Math.max(maxWidth, this.getSuggestedMinimumWidth()),
				maxHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// halfW and per3W both hold a third of the measured width; integer division drops the
		// remainder, so a 301 px view gets 100 px columns and a 300 px strip.
		int halfW = this.getMeasuredWidth() / 3;
		int h = b - t;

		int per3W = this.getMeasuredWidth() / 3;
		int both3W = mBtnBoth.getMeasuredWidth();

		// Centres the BOTH label in its column, clamped at 0 so a wider label starts at the left
		// edge: a 100 px column and a 60 px label give 20.
		int bothLeft = (per3W - both3W) / 2;
		if (bothLeft < 0) {
			bothLeft = 0;
		}

		int onLeft = (per3W - mBtnOn.getMeasuredWidth()) / 2;

		// Replaces the standard pass's positions: OFF takes the left column, ON the middle and
		// BOTH the right. The ON and OFF labels sit at their wrapper's left edge and keep the
		// width that pass gave them.
		mMainContainer.layout(0, 0, 3 * halfW, h);
		mBtnOffContainer.layout(0, 0, halfW, h);
		mBtnOnContainer.layout(halfW, 0, 2 * halfW, h);
		mBtnBothContainer.layout(2 * halfW, 0, 3 * halfW, h);

		mBtnOff.layout(0, 0, mBtnOff.getWidth(), h);
		mBtnOn.layout(0, 0, mBtnOn.getWidth(), h);
		mBtnBoth.layout(bothLeft, 0, bothLeft + mBtnBoth.getWidth(), h);
	}

}
