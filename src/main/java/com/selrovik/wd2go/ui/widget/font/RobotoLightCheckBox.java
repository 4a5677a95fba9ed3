/*
 * Check box that sets a light Roboto typeface from assets. Every constructor applies it after
 * super, so the font overrides any typeface from XML.
 */
package com.selrovik.wd2go.ui.widget.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class RobotoLightCheckBox extends CheckBox {

	public RobotoLightCheckBox(Context context) {
		super(context);
		style(context);
	}

	public RobotoLightCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		style(context);
	}

	public RobotoLightCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		style(context);
	}

	/**
	 * createFromAsset throws if the font file is missing from assets.
	 */
	private void style(Context context) {
		setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf"));
	}

}
