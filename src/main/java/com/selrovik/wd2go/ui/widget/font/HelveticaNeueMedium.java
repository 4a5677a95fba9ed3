/*
 * Text view that sets a medium-weight font from the app's assets whenever it is constructed, in
 * code or from XML.
 */
package com.selrovik.wd2go.ui.widget.font;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class HelveticaNeueMedium extends AppCompatTextView {

    public HelveticaNeueMedium(Context context) {

        super(context);

        style(context);
    }

    public HelveticaNeueMedium(Context context, AttributeSet attrs) {

        super(context, attrs);

        style(context);
    }

    public HelveticaNeueMedium(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

        style(context);
    }

    /**
     * Called after each super constructor, so this font replaces any typeface set by XML
     * attributes; createFromAsset throws if the asset is missing.
     */
    private void style(Context context) {

        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeue-Medium.otf");

        setTypeface(font);
    }
}
