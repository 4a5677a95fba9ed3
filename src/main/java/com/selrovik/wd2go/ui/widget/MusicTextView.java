/*
 * Extends TextView so that every constructor fixes the text color to a state list: light gray when
 * pressed and enabled or when focused, and white otherwise.
 */
package com.selrovik.wd2go.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.TextView;

public class MusicTextView extends TextView {

	public MusicTextView(Context context) {
		super(context);

		this.setTextColor(getColor());
	}

	public MusicTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.setTextColor(getColor());
	}

	public MusicTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.setTextColor(getColor());
	}

	public ColorStateList getColor() {
		// State sets are matched in order and the first match wins, so the empty default set must
		// stay last.
		int[][] states = new int[][] {
				new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled }, // pressed
				new int[] { android.R.attr.state_focused }, // focused
				new int[] { } // default

		};
		int[] colors = new int[] {
				0xffcccccc,
				0xffcccccc,
				0xffffffff

		};

		return new ColorStateList(states, colors);
	}
}
