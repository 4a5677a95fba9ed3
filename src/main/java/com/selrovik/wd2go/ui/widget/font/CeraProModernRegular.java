/*
 * AppCompat text view that loads its typeface from a font file in the app's assets. Each
 * constructor calls style after super, so the asset font replaces any typeface set by XML
 * attributes or styles.
 */
package com.selrovik.wd2go.ui.widget.font;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class CeraProModernRegular extends AppCompatTextView {

    public CeraProModernRegular(Context context) {
        super(context);
        style(context);
    }

    public CeraProModernRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
        style(context);
    }

    public CeraProModernRegular(Context context, AttributeSet attrs, int i) {
        super(context, attrs, i);
        style(context);
    }

    /**
     * createFromAsset throws if the asset path does not exist, so renaming the font file makes
     * construction fail.
     */
    private void style(Context context) {
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/CeraPROModern-Regular.ttf"));
    }
}
