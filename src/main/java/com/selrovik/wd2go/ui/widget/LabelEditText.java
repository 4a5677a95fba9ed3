/*
 * Extends EditText so the hint serves as a label and a clear button appears as the right compound
 * drawable while the field holds text; tapping that button empties the field. Every constructor
 * registers a TextWatcher, and setText is overridden; both call updateRemoveBtn, which uses
 * lastStatus to decide when to change the drawable. onTouchEvent hit-tests a square at the right
 * edge and swallows touches on it.
 */
package com.selrovik.wd2go.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.selrovik.wd2go.R;

/**
 * 带标题的编辑框
 * <p>
 * 
 * LabelEditText
 * 
 */
public class LabelEditText extends EditText {

	/**
	 * UNKNOWN is the starting status: the first update only records EMPTY or NOT_EMPTY and changes
	 * no drawable, so initial text shows no button until the next change.
	 */
	private static final int LAST_STATUS_UNKNOWN = -1;
	private static final int LAST_STATUS_EMPTY = 0;
	private static final int LAST_STATUS_NOT_EMPTY = 1;
	private Drawable removeBtnDrawable;
	private int lastStatus = LAST_STATUS_UNKNOWN;
	private Rect delButtonRect;

	public LabelEditText(Context context) {
		super(context);
		this.addTextChangedListener(textWatcher);
	}

	public LabelEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.addTextChangedListener(textWatcher);
	}

	public LabelEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.addTextChangedListener(textWatcher);
	}

	/**
	 * Decodes the clear_x bitmap once and reuses it for later calls.
	 */
	private void initDelButton() {
		if (removeBtnDrawable == null) {
			Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.clear_x);
			removeBtnDrawable = new BitmapDrawable(bitmap);
		}
	}

	/**
	 * The label is stored as the hint, so it shows only while the field is empty.
	 */
	public CharSequence getLabel() {
		return super.getHint();
	}

	public void setLabel(CharSequence label) {
		super.setHint(label);
	}

	public void setLabel(int resid) {
		super.setHint(resid);
	}

	/**
	 * 用于更新图片，清空内容显示删除逻辑
	 */
	protected void updateRemoveBtn() {
		// Empty text removes all compound drawables only after a non-empty status. Non-empty text
		// reapplies the button on every change once a status is known. For example, UNKNOWN then
		// "ab" shows nothing, and typing "c" shows the button.
		String txt = this.getText().toString();
		if (TextUtils.isEmpty(txt)) {
			if (lastStatus == LAST_STATUS_NOT_EMPTY || lastStatus == LAST_STATUS_NOT_EMPTY) {
				Log.d(txt, "lastStatus = " + lastStatus);
				this.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
			lastStatus = LAST_STATUS_EMPTY;
		} else {
			if (lastStatus == LAST_STATUS_EMPTY || lastStatus == LAST_STATUS_NOT_EMPTY) {
				initDelButton();
				this.setCompoundDrawablesWithIntrinsicBounds(null, null, removeBtnDrawable, null);
			}
			lastStatus = LAST_STATUS_NOT_EMPTY;
		}
	}

	private final TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			updateRemoveBtn();
		}
	};

	/**
	 * 设置要显示的文本
	 */
	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		super.setText(text, type);
		updateRemoveBtn();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean consume = true;
		// The button is hit-tested only when the field has text and has focus; otherwise every
		// event goes to EditText unchanged.
		boolean hasText = !TextUtils.isEmpty(super.getText().toString());
		if (hasText && this.isFocused()) {
			final int actionIndex = event.getAction();
			int x = (int) event.getX();
			int y = (int) event.getY();

			// Built on the first qualifying touch and then reused, so it keeps the size from that
			// moment. The square's side is the view height, and its left edge is width minus the
			// right compound padding. For example, width 300, height 48 and padding 40 give
			// Rect(260,0,308,48).
			if (delButtonRect == null) {
				int left = this.getWidth() - this.getCompoundPaddingRight();
				int rightRight = this.getHeight();
				delButtonRect = new Rect(0, 0, rightRight, rightRight);
				delButtonRect.offsetTo(left, 0);
			}

			boolean contains = delButtonRect.contains(x, y);
			if (contains) {
				// DOWN and MOVE on the button return true without reaching EditText, so the cursor
				// does not move. UP clears the text through setText, which runs updateRemoveBtn
				// and hides the button, and is then passed on to EditText.
				switch (actionIndex) {
				case MotionEvent.ACTION_DOWN:
					consume = false;
					break;
				case MotionEvent.ACTION_UP:
					super.setText(null);
					break;
				case MotionEvent.ACTION_MOVE:
					consume = false;
					break;
				}
			}
		}
		return consume ? super.onTouchEvent(event) : true;
	}
}
