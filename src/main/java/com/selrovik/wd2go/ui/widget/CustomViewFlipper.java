package com.selrovik.wd2go.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

import com.selrovik.wd2go.util.Log;

/**
 * A ViewFlipper that survives being detached after its receiver is gone (the platform flipper
 * can throw "Receiver not registered" there); flipping stops on detach.
 */
public class CustomViewFlipper extends ViewFlipper {
    private static final String TAG = Log.getTag(CustomViewFlipper.class);

    public CustomViewFlipper(Context context) {
        super(context);
    }

    public CustomViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        try {
            super.onDetachedFromWindow();
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "onDetachedFromWindow", e);
            stopFlipping();
        }
    }
}
