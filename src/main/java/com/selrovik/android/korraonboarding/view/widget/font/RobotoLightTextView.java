/*
 * A TextView that draws its text in the light Roboto font. Each constructor runs the TextView
 * constructor first and then style, so the asset font replaces the typeface the attributes gave.
 */
package com.selrovik.android.korraonboarding.view.widget.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Roboto Light font text view
 */

public class RobotoLightTextView extends TextView {

    public RobotoLightTextView(Context context) {
        super(context);

        style(context);
    }

    public RobotoLightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        style(context);
    }

    public RobotoLightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        style(context);
    }

    /**
     * style is public, so callers can apply the light font again after changing the typeface; a
     * new Typeface is loaded from assets on each call.
     */
    public void style(Context context) {
        this.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf"));
    }
}
