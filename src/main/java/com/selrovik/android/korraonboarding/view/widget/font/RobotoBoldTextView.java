/*
 * A TextView that draws its text in the bold Roboto font. Each of the three constructors runs the
 * TextView constructor first and then style, so the asset font replaces whatever typeface the XML
 * attributes or the style set.
 */
package com.selrovik.android.korraonboarding.view.widget.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Roboto Bold font text view
 */

public class RobotoBoldTextView extends TextView {

    public RobotoBoldTextView(Context context) {
        super(context);
        style(context);
    }

    public RobotoBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        style(context);
    }

    public RobotoBoldTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        style(context);
    }

    private void style(Context context){
        // The path is relative to the app's assets folder, and a new Typeface is loaded for every
        // view instance.
        this.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf"));
    }
}
