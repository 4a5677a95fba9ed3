/*
 * Wraps a given EditText with validation feedback: a colored underline, an error message below it,
 * and a show/hide toggle for password input. The constructor attaches a text watcher. init then
 * reads styled attributes, creates the default validator, sets the font and registers the wrapper
 * as focus and touch listener. After that, initViews moves the EditText into an inflated layout
 * that holds the error views. The validator is reached through validateSubmit, addValidator and
 * focus loss, and showError and resetError update the error views, with mPauseFocus raised while
 * they and initViews change views so that focus events they cause skip validation.
 */
package com.selrovik.ui.validationedittext;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrovik.ui.validator.Validator;

import java.util.ArrayList;

public class ValidationEditTextWrapper implements View.OnFocusChangeListener, View.OnTouchListener {
	private static final String TAG = "ValidationEditTextWrapper";

	private Context mContext;
	private Resources mResources;
	private TextInputLayout mValidationEditTextLayout;
	private TextView mErrorTextView;
	private View mErrorLine;
	private EditTextValidator mEditTextValidator;
	private EditText mValidationEditText;
	/**
	 * True while views are rebuilt or the error is shown or cleared; onFocusChange then skips
	 * validation on focus loss.
	 */
	private boolean mPauseFocus = false;

	/**
	 * Underline colors for the error, focused and unfocused states, read from color resources in
	 * initAttribute; they stay 0 when no attributes were given.
	 */
	private int mErrorBackground;
	private int mFocusBackground;
	private int mDefaultBackground;
	private float mErrorFontSize;
	private int mErrorFontColor;
	/**
	 * When false, initViews flips the eye toggle once so the text starts unmasked.
	 */
	private boolean mPasswordEnabled = true;
	private View mEyeLayout;
	private ImageView mEyeImage;
	private Typeface mFont;
	private Skin mSkin;

	/**
	 * Filled by initViews; once non-empty, later initViews calls do no reparenting.
	 */
	private ArrayList<ViewsInfo> mViews = new ArrayList<ViewsInfo>();

	public ValidationEditTextWrapper(EditText editText) {
		mValidationEditText = editText;
		// Attached before init and initViews run, so the watcher must tolerate a null mEyeLayout.
		mValidationEditText.addTextChangedListener(mValidationTextWatcher);
	}

	/**
	 * Must run before initViews and the validation methods, since it creates mEditTextValidator.
	 */
	public void init(Context context, AttributeSet attrs, int defStyle) {
		this.mContext = context;
		this.mResources = context.getResources();

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.vet, defStyle, 0);
		initAttribute(a);
		initFont(mValidationEditText);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Validation runs only on focus loss, and not while mPauseFocus is set.
		if (!hasFocus) {
			if (!mPauseFocus) {
				mEditTextValidator.validateOnFocusChange();
			}
		}
		// The underline follows focus only while no error is visible, so the error color stays
		// until resetError.
		if (mErrorLine != null) {
			if (mErrorTextView.getVisibility() != View.VISIBLE) {
				mErrorLine.setBackgroundColor(hasFocus ? mFocusBackground
						: mDefaultBackground);
			}
		}
	}

	private void initAttribute(TypedArray a) {
		// A non-empty attribute set builds the validator from those attributes; otherwise the
		// validator gets defaults and the fields read below are left unchanged.
		if (a != null && a.length() > 0) {

			if (mEditTextValidator == null) {
				mEditTextValidator = new DefaultEditTextValidator(mValidationEditText, a, mContext);
			}
			// Only the left compound drawable (index 0) is resized; width defaults to the same
			// dimension as height, so with neither attribute set the icon is square.
			Drawable[] dr = mValidationEditText.getCompoundDrawables();
			if (dr != null && dr.length >= 1) {
				Drawable d = mValidationEditText.getCompoundDrawables()[0];
				if (d != null) {
					final int defaultHeight = mContext.getResources()
							.getDimensionPixelSize(R.dimen.error_icon_height);
					int height = a.getDimensionPixelSize(
							R.styleable.vet_errorIconHeightSize, defaultHeight);
					int width = a.getDimensionPixelSize(
							R.styleable.vet_errorIconWidthSize, defaultHeight);
					d.setBounds(0, 0, width, height);
				}
			}

			mErrorBackground = mResources.getColor(R.color.error_color);
			mFocusBackground = mResources.getColor(R.color.focus_color);
			mDefaultBackground = mResources.getColor(R.color.default_color);

			// Read as an int and later passed to setTextSize, so it is in scaled pixels; 15 when
			// unset.
			mErrorFontSize = a.getInt(R.styleable.vet_errorFontSize, 15);
			mErrorFontColor = a.getColor(R.styleable.vet_errorFontColor, mErrorBackground);
			mPasswordEnabled = a.getBoolean(R.styleable.vet_passwordEnabled, true);
			// The skin attribute is an ordinal into Skin: 0 gives DEFAULT, 1 gives GRAY.
			mSkin = Skin.values()[a.getInt(R.styleable.vet_skin, 0)];

			a.recycle();
		} else {
			if (mEditTextValidator == null) {
				mEditTextValidator = new DefaultEditTextValidator(mValidationEditText, mContext);
			}
		}
		// Read before the background is replaced, since setting a background can reset padding;
		// the bottom value is then applied to all four sides.
		int padding = mValidationEditText.getPaddingBottom();
		mValidationEditText.setBackgroundResource(android.R.color.transparent);
		mValidationEditText.setPadding(padding, padding, padding, padding);
		mValidationEditText.setOnFocusChangeListener(this);
		mValidationEditText.setOnTouchListener(this);
	}

	private View.OnClickListener mEyeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View aView) {
			// Only clicks on the eye layout toggle masking.
			if (aView.getId() == R.id.eye_layout) {
				updateEyeLayout();
			}
		}
	};

	private void initFont(TextView view) {
		try {
			// The typeface is loaded once and cached in mFont, so the error text and the toggle
			// reuse it; a null or empty font name falls back to Roboto-Regular.ttf under the
			// assets fonts folder.
			if (mFont == null) {
				String name = ((DefaultEditTextValidator)mEditTextValidator).getFontFile();
				if(name == null || name.isEmpty()) {
					name = "Roboto-Regular.ttf";
				}
				mFont = Typeface.createFromAsset(mContext.getAssets(), "fonts/" + name);
			}
			if (mFont != null) {
				view.setTypeface(mFont);
			}

		} catch (Exception e) {
			// A font that fails to load is not fatal.
			e.printStackTrace();
		}
	}

	/**
	 * Puts an inflated container at the EditText's index in its parent, holding the EditText,
	 * error text, underline and eye toggle; aErrorMessage is the initial, hidden error text.
	 */
	public void initViews(String aErrorMessage) {
		mPauseFocus = true;
		if (mViews.isEmpty()) {
			ViewGroup parent = (ViewGroup) mValidationEditText.getParent();
			int index = parent.indexOfChild(mValidationEditText);
			// inflating additional layout that forms the EditText as inputlayout
			LinearLayout vgLayout = (LinearLayout) View.inflate(mContext,
					R.layout.validation_layout, null);
			mValidationEditTextLayout = (TextInputLayout) vgLayout
					.findViewById(R.id.validation_container);
			// Removing the EditText from its parent can drop its focus, which is why mPauseFocus
			// is set above.
			parent.removeView(mValidationEditText);
			mValidationEditTextLayout.addView(mValidationEditText);

			// Margins move from the EditText to the container so the field keeps its place, e.g. a
			// 16px left margin ends up on the container while the EditText's becomes 0.
			ViewGroup.LayoutParams inflatedLayoutParams = vgLayout.getLayoutParams();
			if (inflatedLayoutParams != null) {
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mValidationEditText.getLayoutParams();
				if (inflatedLayoutParams instanceof LinearLayout.LayoutParams) {
					LinearLayout.LayoutParams inflatedLinearLayoutParams = (LinearLayout.LayoutParams) inflatedLayoutParams;
					inflatedLinearLayoutParams.leftMargin = layoutParams.leftMargin;
					inflatedLinearLayoutParams.rightMargin = layoutParams.rightMargin;
					inflatedLinearLayoutParams.topMargin = layoutParams.topMargin;
					inflatedLinearLayoutParams.bottomMargin = layoutParams.bottomMargin;
				} else if (inflatedLayoutParams instanceof RelativeLayout.LayoutParams) {
					RelativeLayout.LayoutParams inflatedRelativeLayoutParams = (RelativeLayout.LayoutParams) inflatedLayoutParams;
					inflatedRelativeLayoutParams.leftMargin = layoutParams.leftMargin;
					inflatedRelativeLayoutParams.rightMargin = layoutParams.rightMargin;
					inflatedRelativeLayoutParams.topMargin = layoutParams.topMargin;
					inflatedRelativeLayoutParams.bottomMargin = layoutParams.bottomMargin;
				}
				// Reset existing layout, in order not to have double margin
				layoutParams.leftMargin = 0;
				layoutParams.rightMargin = 0;
				layoutParams.topMargin = 0;
				layoutParams.bottomMargin = 0;
				vgLayout.setLayoutParams(inflatedLayoutParams);
				mValidationEditText.setLayoutParams(layoutParams);
			}

			LinearLayout errorMessageLayout = (LinearLayout) vgLayout.findViewById(R.id.error_message_layout);
			// INVISIBLE rather than GONE keeps its space reserved, so showing an error later does
			// not shift the layout; horizontal padding matches the EditText so the message lines
			// up with the text.
			if (mErrorTextView == null) {
				mErrorTextView = new TextView(mContext);
				initFont(mErrorTextView);
				mErrorTextView.setText(aErrorMessage);
				mErrorTextView.setTextSize(mErrorFontSize);
				mErrorTextView.setTextColor(mErrorFontColor);
				mErrorTextView.setPadding(mValidationEditText.getPaddingLeft(), 0, mValidationEditText.getPaddingRight(), 0);
				mErrorTextView.setVisibility(View.INVISIBLE);;
				// Single-line marquee repeating without limit (-1); setSelected(true) is what lets
				// the marquee run.
				mErrorTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				mErrorTextView.setHorizontallyScrolling(true);
				mErrorTextView.setSingleLine();
				mErrorTextView.setMarqueeRepeatLimit(-1);
				mErrorTextView.setSelected(true);
				mErrorTextView.setDuplicateParentStateEnabled(false);
			}
			errorMessageLayout.addView(mErrorTextView);
			mEyeImage = (ImageView) vgLayout.findViewById(R.id.eye_image);
			mEyeLayout = vgLayout.findViewById(R.id.eye_layout);
			mEyeLayout.setOnClickListener(mEyeClickListener);
			// The text starts masked, so the tag starts set; with the toggle off, updateEyeLayout
			// shows the text unmasked and clears the tag.
			mEyeImage.setTag(true);
			if (!mPasswordEnabled) {
				updateEyeLayout();
			}

			mErrorLine = vgLayout.findViewById(R.id.error_line);
			if (mErrorLine != null) {
				mErrorLine.setBackgroundColor(mDefaultBackground);
			}

			View validation_layout_background = vgLayout.findViewById(R.id.validation_layout);
			validation_layout_background.setBackgroundResource(mSkin.backgroundResId);

			parent.addView(vgLayout, index);
			parent.postInvalidateDelayed(800);
			// Remembers the original index and parent alongside the inflated container.
			ViewsInfo info = new ViewsInfo(index, parent, vgLayout, mValidationEditText);
			mViews.add(info);
		}
		mPauseFocus = false;
	}

	/**
	 * Uses the tag on mEyeImage as state: a set tag means the text is masked, so it switches to
	 * plain text, shows the viewed-up icon and clears the tag; a null tag does the reverse.
	 */
	private void updateEyeLayout() {
		TransformationMethod method = mEyeImage.getTag() != null ? HideReturnsTransformationMethod.getInstance()
				: PasswordTransformationMethod.getInstance();
		mEyeImage.setImageResource(mEyeImage.getTag() != null ? R.drawable.vet_mob_badge_viewed_up
				: R.drawable.vet_mob_badge_viewed_down);
		mEyeImage.setTag(mEyeImage.getTag() != null ? null : true);
		// The typeface is reapplied with the switch, falling back to Typeface.DEFAULT when no font
		// loaded.
		mValidationEditText.setTypeface(mFont == null ? Typeface.DEFAULT : mFont);
		mValidationEditText.setTransformationMethod(method);
		// Keeps the cursor at the end of the text after the switch.
		Selection.setSelection(mValidationEditText.getText(), mValidationEditText.length());
	}

	private TextWatcher mValidationTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The toggle shows only for password input types with non-empty text.
			if (mEyeLayout != null) {
				mEyeLayout.setVisibility(isPasswordField() &&
						!TextUtils.isEmpty(s) ? View.VISIBLE : View.GONE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void afterTextChanged(Editable aText) {}
	};

	/**
	 * Shows the message with a fade-in only when it was hidden, so repeated calls update the text
	 * without replaying the animation.
	 */
	public void showError(String aMessage) {
		mPauseFocus = true;
		if (mErrorTextView != null) {
			mErrorTextView.setText(aMessage);
			if (mErrorTextView.getVisibility() != View.VISIBLE) {
				mErrorTextView.setVisibility(View.VISIBLE);
				Animation anim = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
				mErrorTextView.startAnimation(anim);
			}
		}
		if (mErrorLine != null) {
			mErrorLine.setBackgroundColor(mErrorBackground);
		}
		mPauseFocus = false;
	}

	/**
	 * Hides the message and restores the underline color for the current focus state.
	 */
	public void resetError() {
		mPauseFocus = true;
		if (mErrorTextView != null) {
			if (mErrorTextView.getVisibility() != View.INVISIBLE) {
				mErrorTextView.setVisibility(View.INVISIBLE);
			}
		}
		if (mErrorLine != null) {
			mErrorLine.setBackgroundColor(mValidationEditText.hasFocus() ? mFocusBackground
					: mDefaultBackground);
		}
		mPauseFocus = false;
	}

	public boolean validateSubmit() {
		return mEditTextValidator.validateSubmit();
	}

	/**
	 * aDeliverError is handed to the validator unchanged.
	 */
	public boolean validateSubmit(boolean aDeliverError) {
		return mEditTextValidator.validateSubmit(aDeliverError);
	}

	/**
	 * Compares whole input type values, so only plain text passwords and numeric passwords match;
	 * any extra flag, such as TYPE_TEXT_FLAG_NO_SUGGESTIONS, makes it return false.
	 */
	public boolean isPasswordField() {
		return ((mValidationEditText.getInputType() == (InputType.TYPE_TEXT_VARIATION_PASSWORD
				| InputType.TYPE_CLASS_TEXT)) || (mValidationEditText
						.getInputType() == (InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER)));
	}

	public TextView getErrorTextView() {
		return mErrorTextView;
	}

	public void addValidator(Validator aValidator) {
		mEditTextValidator.addValidator(aValidator);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false lets the EditText still handle the touch itself.
		mValidationEditText.requestFocus();
		return false;
	}

	/**
	 * Background resource for the validation_layout view, chosen by the skin attribute's ordinal.
	 */
	enum Skin {
		DEFAULT(android.R.color.transparent),
		GRAY(android.R.color.darker_gray);

		int backgroundResId;

		Skin(int aResId) {
			backgroundResId = aResId;
		}
	}
}
