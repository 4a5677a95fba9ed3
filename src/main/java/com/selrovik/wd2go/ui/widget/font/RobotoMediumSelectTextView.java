/*
 * Text view that sets a medium Roboto typeface from assets and a color state list. The text takes
 * the first color while pressed and enabled, and the second color in every other state. Both are
 * set in style after super, so they override values from XML.
 */
package com.selrovik.wd2go.ui.widget.font;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class RobotoMediumSelectTextView extends TextView {

	public RobotoMediumSelectTextView(Context context) {
		super(context);
		style(context);
	}

	public RobotoMediumSelectTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		style(context);
	}

	public RobotoMediumSelectTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		style(context);
	}

	private void style(Context context) {
		setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf"));
		setTextColor(getColor());
	}
	/**
	 * Entries are matched in order and the empty state set matches anything, so it comes last. A
	 * pressed but disabled view therefore gets the second color.
	 */
	public ColorStateList getColor()
	{
		int[][] states = new int[][] {
				View.PRESSED_ENABLED_STATE_SET, // pressed
				View.EMPTY_STATE_SET // default
		};
		int[] colors = new int[] {
				0xFF0C67A6,
				0xFF464646
		}; 
		return new ColorStateList(states,colors);
	}

}
