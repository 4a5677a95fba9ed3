/*
 * Text view that sets a bold Roboto typeface from assets after its superclass constructor runs, so
 * the font replaces any typeface set in XML.
 */
package com.selrovik.wd2go.ui.widget.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class RobotoBoldTextView extends TextView {

	public RobotoBoldTextView(Context context) {
		super(context);
		style(context);
	}

	public RobotoBoldTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		style(context);
	}

	public RobotoBoldTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		style(context);
	}

	/**
	 * A missing font asset makes createFromAsset throw, which breaks inflation of this view.
	 */
	private void style(Context context) {
		setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf"));
	}

}
