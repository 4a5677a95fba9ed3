/*
 * An EditText that shows its input in the regular Roboto font. Each constructor runs the EditText
 * constructor first and then style, so the asset font replaces the typeface the XML attributes or
 * style set.
 */
package com.selrovik.android.korraonboarding.view.widget.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Roboto Regular edit text
 */

public class RobotoRegularEditText extends EditText {

    public RobotoRegularEditText(Context context) {
        super(context);
        style(context);
    }

    public RobotoRegularEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        style(context);
    }


    public RobotoRegularEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        style(context);
    }

    private void style(Context context){
        // The path is relative to the assets folder, and a new Typeface is loaded for every field
        // created.
        this.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf"));
    }
}
