/*
 * An ImageView that skips drawing when the bitmap it was given is null or recycled, logging
 * instead of drawing. isFromBitmap marks whether the current image came from a bitmap setter,
 * while the resource and drawable setters clear it so the check no longer applies.
 */
package com.selrovik.wd2go.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.selrovik.wd2go.util.Log;

public class SafeImageView extends ImageView {
    protected Bitmap bitmap;

    protected boolean isFromBitmap = false;

    private static final String TAG = Log.getTag(SafeImageView.class);

    public SafeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageBitmap(android.graphics.Bitmap bm) {
        super.setImageBitmap(bm);
        this.bitmap = bm;
        this.isFromBitmap = true;
    }

    // Tracks the bitmap for the recycle check in onDraw without changing the displayed image
    public void setImageDrawableBitmap(Bitmap bm) {
        this.bitmap = bm;
        this.isFromBitmap = true;
    }

    public void setImageResource(int resId) {
        super.setImageResource(resId);
        this.isFromBitmap = false;
    }

    public void setImageDrawable(Drawable dr) {
        super.setImageDrawable(dr);
        this.isFromBitmap = false;
    }

    @Override
    protected void onDraw(Canvas c) {
        try {
            // Example: after setImageBitmap(b) and b.recycle(), the view draws nothing; other
            // drawing exceptions are only logged.
            if (isFromBitmap
                    && (bitmap == null || bitmap.isRecycled())) {
                Log.w(TAG,
                        "onDraw bitmap isRecycled: "
                                + (bitmap == null ? null : bitmap.isRecycled()));
                return;
            }
            super.onDraw(c);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage(), e);
        }
    }
}
