/*
 * Builds a two-segment on/off switch in code: a horizontal strip holding two tappable wrappers,
 * each with one marquee label, reading ON and OFF unless the layout attributes or setters supply
 * other text. mIsOn holds the state. toggle repaints both segments and marks the ON label selected
 * exactly when the switch is on, which is what isChecked reads back. Taps and setChecked both go
 * through onClick, which does nothing while disabled or when the requested state is already
 * current, and otherwise switches and tells the listener. onMeasure sizes the view to twice its
 * widest label, and onLayout centres each label in its half, OFF left and ON right.
 */
package com.selrovik.wd2go.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils.TruncateAt;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrovik.wd2go.R;

public class CustomToggleView extends LinearLayout implements View.OnClickListener {
	private CustomToggleOnCheckedChangeListener mCheckedListener;	
	/**
	 * Gate read by onClick and kept in step by setEnabled.
	 */
	private boolean mEnabled = true;
	private LinearLayout mMainContainer;
	private LinearLayout mBtnOnContainer;
	private LinearLayout mBtnOffContainer;
	private TextView mBtnOn;
	private TextView mBtnOff;

	private Context mContext;
	private CharSequence mTextOff;
	private CharSequence mTextOn;
	
	private boolean mCheck;
	/**
	 * Overwritten by the toggle call at the end of init, so this starting value never shows.
	 */
	private boolean mIsOn = true;
	
	public interface CustomToggleOnCheckedChangeListener {
        void onCheckedChanged(View buttonView, boolean isChecked);
    }
	public CustomToggleView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public CustomToggleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.CustomToggleView);
		mTextOn = a.getText(R.styleable.CustomToggleView_textOpen);
		mTextOff = a.getText(R.styleable.CustomToggleView_textClose);
		// Initial state from the open attribute, OFF when absent; the plain constructor leaves it
		// false as well.
		mCheck = a.getBoolean(R.styleable.CustomToggleView_open, false);
		a.recycle();
		mContext = context;
		init();
	}

	private void init() {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);

		mMainContainer = new LinearLayout(mContext);
		mMainContainer.setOrientation(HORIZONTAL);
		LayoutParams mainContainerLayoutParams = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		int side = CustomToggleView.dip2px(mContext, 0);
		mainContainerLayoutParams.leftMargin = side;
		mMainContainer.setLayoutParams(mainContainerLayoutParams);
		mMainContainer.setBackgroundResource(R.drawable.rect_layout_white);
		
		
		// Zero width with equal weight 1 splits the strip's width evenly between the two wrappers.
		LayoutParams containerLayoutParams = new LayoutParams(
				0, LayoutParams.WRAP_CONTENT);
		containerLayoutParams.weight = 1.0f;
		containerLayoutParams.gravity = Gravity.CENTER;
		
		mBtnOnContainer = new LinearLayout(mContext);
		mBtnOffContainer = new LinearLayout(mContext);
		mBtnOnContainer.setLayoutParams(containerLayoutParams);
		mBtnOffContainer.setLayoutParams(containerLayoutParams);
		
		mBtnOn = new TextView(mContext);
		mBtnOff = new TextView(mContext);
		mBtnOn.setSingleLine();
		mBtnOff.setSingleLine();
		
		// Labels fill their wrapper's width, with a minimum of 40dp, for example 60 px at density
		// 1.5.
		LayoutParams btnParams = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		btnParams.setMargins(1, 1, 1, 1);
		mBtnOn.setLayoutParams(btnParams);
		mBtnOff.setLayoutParams(btnParams);
		mBtnOn.setMinWidth(CustomToggleView.dip2px(mContext, 40));
		mBtnOff.setMinWidth(CustomToggleView.dip2px(mContext, 40));
		mBtnOnContainer.setBackgroundResource(R.drawable.custom_toggle_btn_selector);
		mBtnOffContainer.setBackgroundResource(R.drawable.custom_toggle_btn_selector);
		
		mBtnOn.setText("ON");
		mBtnOff.setText("OFF");
		mBtnOn.setTextColor(mContext.getResources().getColorStateList(R.drawable.text_selector_font3));
		mBtnOff.setTextColor(mContext.getResources().getColorStateList(R.drawable.text_selector_font3));
		mBtnOn.setTextSize(18);
		mBtnOff.setTextSize(18);
		
		if (mTextOff != null) {
			mBtnOff.setText(mTextOff);
		}
		if (mTextOn != null) {
			mBtnOn.setText(mTextOn);
		}
		mBtnOn.setPadding(CustomToggleView.dip2px(mContext, 10), CustomToggleView.dip2px(mContext, 2), CustomToggleView.dip2px(mContext, 10),
				CustomToggleView.dip2px(mContext, 2));
		mBtnOff.setPadding(CustomToggleView.dip2px(mContext, 10), CustomToggleView.dip2px(mContext, 2), CustomToggleView.dip2px(mContext, 10),
				CustomToggleView.dip2px(mContext, 2));
		mBtnOn.setGravity(Gravity.CENTER);
		mBtnOff.setGravity(Gravity.CENTER);
		mBtnOnContainer.setOnClickListener(this);
		mBtnOffContainer.setOnClickListener(this);		
		
		// Marquee only scrolls while a label is selected; toggle later leaves just the active
		// label selected, so only its text scrolls.
		for (int i = 0; i < 2; i++) {
			TextView tvtemp = null;
			if (i == 0) {
				tvtemp = mBtnOn;
			} else {
				tvtemp = mBtnOff;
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
		mMainContainer.addView(mBtnOnContainer);
		mMainContainer.addView(mBtnOffContainer);		
		addView(mMainContainer);
		// Applies the initial state before any listener can be registered, so no callback fires
		// for it.
		toggle(mCheck);
    }
	
	public void setOnCheckedChangeListener(CustomToggleOnCheckedChangeListener l) {
        this.mCheckedListener = l;
	}
	
	/**
	 * Routes through onClick, so nothing happens while disabled or when the state already matches,
	 * and the listener hears only of a real change.
	 */
	public void setChecked(boolean check) {
		if (check) {
			onClick(mBtnOnContainer);
		} else {
			onClick(mBtnOffContainer);
		}
	}
	
	public void setOffText(String value) {
		mBtnOff.setText(value);
	}
	public void setOnText(String value) {
		mBtnOn.setText(value);
	}
	
	/**
	 * Reads the ON label's selected flag, which toggle keeps equal to mIsOn.
	 */
	public boolean isChecked() {
		return mBtnOn.isSelected();
	}
	
	@Override
	public void onClick(View v) {
		// Taps and setChecked are both dropped here while disabled, because setEnabled leaves the
		// wrappers themselves enabled.
		if (!mEnabled) {
			return;
		}
		if (v == mBtnOnContainer) {
			if (mIsOn){
				return;
			}
			toggle(true);
			if (mCheckedListener != null) {
				mCheckedListener.onCheckedChanged(this, true);
			}
		} else {
			if (!mIsOn){
				return;
			}
			toggle(false);
			if (mCheckedListener != null) {
				mCheckedListener.onCheckedChanged(this, false);
			}
		}
	}	

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		mEnabled = enabled;
	}

	/**
	 * Rounds dp times density to the nearest pixel by adding 0.5 before truncating: 10dp at
	 * density 2.75 gives 28.
	 */
	private static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	
	private void toggle(boolean isOn) {
		// Sets the state and repaints without comparing against the current value or notifying the
		// listener.
		mIsOn = isOn;
		LinearLayout selectedContainer;
		LinearLayout unselectedContainer;
		TextView selectedLabel;
		TextView unselectedLabel;
		selectedContainer = mIsOn ? mBtnOnContainer : mBtnOffContainer;
		unselectedContainer = mIsOn ? mBtnOffContainer : mBtnOnContainer;
		selectedLabel = mIsOn ? mBtnOn : mBtnOff;
		unselectedLabel = mIsOn ? mBtnOff : mBtnOn;
		selectedContainer.setBackgroundResource(R.drawable.abs__list_longpressed_holo);
		unselectedContainer.setBackgroundResource(android.R.color.transparent);
		selectedLabel.setTextColor(getResources().getColor(R.color.white));
		unselectedLabel.setTextColor(getResources().getColor(R.color.font1_color));

		mBtnOn.setSelected(mIsOn);
		mBtnOff.setSelected(!mIsOn);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The labels are measured below past their wrappers, so a wrapper measure served from the
		// measure cache would measure them again at the whole width before layout: measure them anew.
		mMainContainer.forceLayout();
		mBtnOnContainer.forceLayout();
		mBtnOffContainer.forceLayout();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Each label is capped at half the offered width. The view is twice the widest label, so
		// 90 and 120 px labels give 240 px, or the suggested minimum width if larger. Its height
		// is the taller label.
		int parentW = MeasureSpec.getSize(widthMeasureSpec);
		int textParentW = parentW/2;
		int textWSpec = MeasureSpec.makeMeasureSpec(textParentW, MeasureSpec.AT_MOST);
		mBtnOn.measure(textWSpec, heightMeasureSpec);
		mBtnOff.measure(textWSpec, heightMeasureSpec);

		int maxWidth = Math.max(mBtnOn.getMeasuredWidth(), mBtnOff.getMeasuredWidth());
		maxWidth = 2*maxWidth;
		int maxHeight = Math.max(mBtnOn.getMeasuredHeight(), mBtnOff.getMeasuredHeight());

		setMeasuredDimension(
				Math.max(maxWidth, this.getSuggestedMinimumWidth()),
				maxHeight
				);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Integer halving drops an odd pixel, so a 241 px view lays out a 240 px strip.
		int halfW = this.getMeasuredWidth()/2;
		int h = b-t;
		// Centres each label in its half, clamped at 0: a 120 px half and a 90 px label give an
		// offset of 15.
		int offLeft = (halfW - mBtnOff.getMeasuredWidth())/2;
		if (offLeft < 0) {
			offLeft = 0;
		}
		int onLeft = (halfW - mBtnOn.getMeasuredWidth())/2;
		if (onLeft < 0) {
			onLeft = 0;
		}
		// OFF takes the left half and ON the right, replacing the standard pass's positions;
		// labels keep the width that pass gave them.
		mMainContainer.layout(0, 0, 2*halfW, h);
		mBtnOffContainer.layout(0, 0, halfW, h);
		mBtnOnContainer.layout(halfW, 0, 2*halfW, h);
		mBtnOff.layout(offLeft, 0, offLeft + mBtnOff.getWidth(), h);
		mBtnOn.layout(onLeft, 0, onLeft + mBtnOn.getWidth(), h);
	}
	
}
