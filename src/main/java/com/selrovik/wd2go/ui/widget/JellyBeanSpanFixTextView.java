package com.selrovik.wd2go.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.selrovik.wd2go.util.Log;

/**
 * A TextView for styled text on Android 4.1, where measuring some spans throws
 * IndexOutOfBoundsException: the text is then measured again as plain text.
 */
public class JellyBeanSpanFixTextView extends TextView {
    private static final String TAG = Log.getTag(JellyBeanSpanFixTextView.class);

    public JellyBeanSpanFixTextView(Context context) {
        super(context);
    }

    public JellyBeanSpanFixTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (IndexOutOfBoundsException e) {
            Log.w(TAG, "Measured again without spans", e);
            setText(getText().toString());
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
