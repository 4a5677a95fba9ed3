/*
 * Edit text that sets a regular Roboto typeface from assets after super, so it overrides any
 * typeface from XML.
 */
package com.selrovik.wd2go.ui.widget.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class RobotoRegularEditText extends EditText {

	public RobotoRegularEditText(Context context) {
		super(context);
		style(context);
	}

	public RobotoRegularEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		style(context);
	}

	public RobotoRegularEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		style(context);
	}

	/**
	 * createFromAsset throws if the font file is missing.
	 */
	private void style(Context context) {
		setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf"));
	}

}
