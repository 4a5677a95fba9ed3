/*
 * Button that sets a bold Roboto typeface loaded from assets. All three constructors apply it
 * after super, so the font holds however the button is built.
 */
package com.selrovik.wd2go.ui.widget.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class RobotoBoldButton extends Button {

	public RobotoBoldButton(Context context) {
		super(context);
		style(context);
	}

	public RobotoBoldButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		style(context);
	}

	public RobotoBoldButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		style(context);
	}

	/**
	 * If the font asset is missing, createFromAsset throws during construction.
	 */
	private void style(Context context) {
		setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf"));
	}

}
