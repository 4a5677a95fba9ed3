/*
 * Text view that sets a medium Roboto typeface from assets and decides whether to copy its
 * parent's drawable state. It turns that copying on unless the layout XML sets
 * duplicateParentState itself.
 */
package com.selrovik.wd2go.ui.widget.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.selrovik.wd2go.util.StringUtils;

public class RobotoMediumTextView extends TextView {

	public RobotoMediumTextView(Context context) {
		super(context);
		style(context, null);
	}

	public RobotoMediumTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		style(context, attrs);
	}

	public RobotoMediumTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		style(context, attrs);
	}

	/**
	 * The no-argument constructor passes null attrs, so that path always enables duplicate parent
	 * state.
	 */
	private void style(Context context, AttributeSet attrs) {
		String duplicateParentState = null;
		if (attrs != null) {
			// Reads the raw XML string from the android namespace, so a resource reference comes
			// back as its reference text, not a resolved boolean.
			duplicateParentState = attrs.getAttributeValue(
					"http://schemas.android.com/apk/res/android",
					"duplicateParentState");
		}

		// Missing or empty values enable duplication by default.
		if (StringUtils.isEmpty(duplicateParentState)) {
			setDuplicateParentStateEnabled(true);
		} else {
			// Boolean.valueOf gives true only for "true" in any letter case; "false", a reference
			// string or anything else gives false.
			setDuplicateParentStateEnabled(Boolean
					.valueOf(duplicateParentState));
		}

		setTypeface(Typeface.createFromAsset(context.getAssets(),
				"fonts/Roboto-Medium.ttf"));
	}

}
