/*
 * Text view that sets a light Roboto typeface from assets and a two-entry color state list. The
 * text takes the first color while pressed and enabled, and the second color otherwise. Both are
 * applied in style after super, so they override XML values.
 */
package com.selrovik.wd2go.ui.widget.font;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class RobotoLightSelectTextView extends TextView {

	public RobotoLightSelectTextView(Context context) {
		super(context);
		style(context);
	}

	public RobotoLightSelectTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		style(context);
	}

	public RobotoLightSelectTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		style(context);
	}

	private void style(Context context) {
		setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf"));
		setTextColor(getColor());
	}
	
	/**
	 * ColorStateList uses the first state set that matches, and the empty set matches every state,
	 * so it must come last. For example, a pressed but disabled view skips the first entry and
	 * falls through to the second color.
	 */
	public ColorStateList getColor()
	{
		int[][] states = new int[][] {
				View.PRESSED_ENABLED_STATE_SET, // pressed
				View.EMPTY_STATE_SET // default
		};
		int[] colors = new int[] {
				0xFF0C67A6,
				0xFF5A5A5A
		}; 
		return new ColorStateList(states,colors);
	}
}
