/*
 * Stores a float preference edited through a dialog holding a SeekBar. The bar's integer progress
 * maps to a value as min + progress * step, using the min, max, step and useInteger attributes
 * read from XML. onSetInitialValue seeds the value from storage or the XML default, and
 * onCreateDialogView builds the bar and labels from it. The listener relabels the current value
 * while dragging, and onDialogClosed turns the final progress back into a float, asks the change
 * listeners, then saves it through setValue. For a non-persistent preference the value survives
 * configuration changes through SavedState.
 */
package com.selrovik.wd2go.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.util.Log;

public class SeekBarPreference extends DialogPreference {
	/**
	 * Two significant digits with trailing zeros kept, so 0.5 shows as 0.50 and 150 switches to
	 * scientific form, 1.5e+02.
	 */
	private static final String FLOAT_NUM_FORMAT = "%1.2g";
	private static final String tag = "SeekBarPreference";

	private float mMin;
	private float mMax;
	private float mStep;
	/**
	 * Not clamped to the range or snapped to a step, so a value between steps keeps its exact
	 * float while the bar shows the nearest step.
	 */
	private float mValue;
	private boolean mUseInteger;

	private View mContainer;
	private SeekBar mSeekBar;
	private TextView mCurrentText;
	private TextView mMinText;
	private TextView mMaxText;

	private TextView mTextView;

	/** SeekBar的滑竿值变化时的监听器。*/
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Same mapping as onDialogClosed: with min 0 and step 0.5, progress 3 shows 1.5. Only
			// the label changes here; the stored value waits for a positive close.
			float value = mMin + (progress * mStep);
			if (mUseInteger) {
				mCurrentText.setText(String.valueOf(Math.round(value)));
			} else {
				mCurrentText.setText(String.format(FLOAT_NUM_FORMAT, value));
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}
	};

	public SeekBarPreference(Context context) {
		this(context, null, android.R.attr.dialogPreferenceStyle);
	}

	public SeekBarPreference(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.dialogPreferenceStyle);
	}

	/**
	 * Range attributes are read before any value exists, so the debug line logs mValue as 0. The
	 * defaults of min 0, max 50 and step 1 give a 50-position bar.
	 */
	public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekBarPreference);
		try {
			// 取得自定义属性。
			mMin = a.getFloat(R.styleable.SeekBarPreference_min, 0);
			mMax = a.getFloat(R.styleable.SeekBarPreference_max, 50);
			mStep = a.getFloat(R.styleable.SeekBarPreference_step, 1);
			mUseInteger = a.getBoolean(R.styleable.SeekBarPreference_useInteger, false);

			if (Log.DEBUG.get()) {
				Log.d(tag, "mMin=" + mMin + ", mMax=" + mMax + ", mStep=" + mStep + ", mUseInteger=" + mUseInteger + ", mValue="
						+ mValue);
			}
		} finally {
			// The finally returns the TypedArray to the framework even if a read throws.
			a.recycle();
		}

		// 指定对话框的布局文件。
		setLayoutResource(R.layout.preference_key_value);
		setDialogLayoutResource(R.layout.preference_seekbar_dialog);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getFloat(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// Fallback when nothing is stored is the midpoint, 25 with the default range. When no
		// restore is asked for, the XML default from onGetDefaultValue is used.
		float defaultReturnValue = (mMin + mMax) / 2;
		setValue(restoreValue ? getPersistedFloat(defaultReturnValue) : (Float) defaultValue);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		View view = super.onCreateView(parent);
		// Cached so showValue can write into the summary row; before this view exists showValue
		// does nothing.
		mTextView = (TextView) view.findViewById(R.id.preference_value);
		return view;
	}

	@Override
	protected View onCreateDialogView() {
		// Each opening inflates new views and replaces these fields, so setValue later updates the
		// latest dialog's bar.
		mContainer = super.onCreateDialogView();
		mCurrentText = (TextView) mContainer.findViewById(R.id.seekbar_current_value);
		mMinText = (TextView) mContainer.findViewById(R.id.seekbar_min);
		mMaxText = (TextView) mContainer.findViewById(R.id.seekbar_max);
		mSeekBar = (SeekBar) mContainer.findViewById(R.id.seekbar);

		if (mUseInteger) {
			mCurrentText.setText(String.valueOf(Math.round(mValue)));
			mMinText.setText(String.valueOf(Math.round(mMin)));
			mMaxText.setText(String.valueOf(Math.round(mMax)));
		} else {
			mCurrentText.setText(String.format(FLOAT_NUM_FORMAT, mValue));
			mMinText.setText(String.format(FLOAT_NUM_FORMAT, mMin));
			mMaxText.setText(String.format(FLOAT_NUM_FORMAT, mMax));
		}

		// Bar length and start position in steps, both rounded: min 0, max 50, step 1 and value 25
		// give max 50, progress 25. With step 0.3, value 1.0 gives round(3.33) = 3.
		int max = Math.round((mMax - mMin) / mStep);
		int progress = Math.round((mValue - mMin) / mStep);
		if (Log.DEBUG.get()) Log.d(tag, "max=" + max + ", progress=" + progress);

		mSeekBar.setMax(max);
		mSeekBar.setProgress(progress);
		// Attached after setProgress, so the first label keeps the exact mValue instead of the
		// stepped value.
		mSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);

		return mContainer;
	}

	/**
	 * Writes mValue to the summary row, rounded when useInteger is set, otherwise in plain float
	 * form rather than the two-digit dialog format.
	 */
	private void showValue(float value) {
		if (mTextView != null) {
			if (mUseInteger) {
				mTextView.setText(String.valueOf(Math.round(mValue)));
			} else {
				mTextView.setText(String.valueOf(mValue));
			}
		}
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		showValue(mValue);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// With min 10, step 2 and progress 4 the value is 18. A false from callChangeListener
			// leaves both the old value and storage unchanged.
			float value = mMin + (mSeekBar.getProgress() * mStep);
			if (callChangeListener(value)) {
				setValue(value);
				showValue(value);
			}
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		// A persistent preference gets its value back from storage in onSetInitialValue, so only a
		// non-persistent one puts it in the bundle.
		if (isPersistent()) {
			return superState;
		}

		final SavedState myState = new SavedState(superState);
		myState.value = getValue();
		return myState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Anything that is not exactly a SavedState goes straight to the parent.
		if (state == null || !state.getClass().equals(SavedState.class)) {
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		setValue(myState.value);
	}

	/**
	 * The float is written after the parent's data and read back in the same order.
	 */
	private static class SavedState extends Preference.BaseSavedState {
		float value;

		public SavedState(Parcel source) {
			super(source);
			value = source.readFloat();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeFloat(value);
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	// Get/Set values
	// ///////////////////////////////////////////////////////////////////////////////////////////////

	public float getMin() {
		return mMin;
	}

	/**
	 * New min, max or step values affect only dialogs built later and later progress conversions;
	 * an open bar keeps its length.
	 */
	public void setMin(float min) {
		this.mMin = min;
	}

	public float getMax() {
		return mMax;
	}

	public void setMax(float max) {
		this.mMax = max;
	}

	public float getStep() {
		return mStep;
	}

	public void setStep(float step) {
		this.mStep = step;
	}

	public float getValue() {
		return mValue;
	}

	/**
	 * Persists at once. If a dialog was built, its bar moves to the nearest step and its label is
	 * updated.
	 */
	public void setValue(float value) {
		this.mValue = value;
		persistFloat(mValue);

		if (mSeekBar != null) {
			int progress = Math.round((value - mMin) / mStep);
			mSeekBar.setProgress(progress);
			if (Log.DEBUG.get()) Log.d(tag, "mValue=" + mValue + ", progress=" + progress);
			if (mUseInteger) {
				mCurrentText.setText(String.valueOf(Math.round(value)));
			} else {
				mCurrentText.setText(String.format(FLOAT_NUM_FORMAT, value));
			}
		}
	}
}
