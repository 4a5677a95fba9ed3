/*
 * Draws a bitmap-backed image so that it covers the whole view, scaling it up when it is smaller
 * than the view in either dimension and anchoring it at the top-left corner; non-bitmap content is
 * drawn by the parent class.
 */
package com.selrovik.wd2go.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;

import com.selrovik.wd2go.util.Log;

public class CropSafeImageView extends SafeImageView {
    private static final String TAG = Log.getTag(CropSafeImageView.class);

    public CropSafeImageView(Context ctx, AttributeSet attr) {
        super(ctx, attr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            if (!isFromBitmap) {
                super.onDraw(canvas);
            } else {
                if (bitmap == null || bitmap.isRecycled()) {
                    Log.w(TAG, "onDraw bitmap isRecycled: "
                            + (bitmap != null ? bitmap.isRecycled() : null));
                    return;
                }
                final float width = getMeasuredWidth();
                final float height = getMeasuredHeight();
                int bWidth = bitmap.getWidth();
                int bHeight = bitmap.getHeight();

                // scale the bitmap up so it covers the whole view
                if (bWidth < width || bHeight < height) {
                    // The larger ratio makes both sides cover the view: a 100x80 bitmap in a
                    // 200x100 view uses 2, giving 200x160, and the bottom 60 pixels are cut off.
                    // The scaled copy replaces bitmap, so later draws skip this step.
                    float rateWidth = width / bWidth;
                    float rateHeight = height / bHeight;
                    float rate = Math.max(rateWidth, rateHeight);
                    Matrix mtx = new Matrix();
                    mtx.postScale(rate, rate);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bWidth, bHeight, mtx, true);

                }
                canvas.drawBitmap(bitmap, 0, 0, null);
            }

        } catch (Exception e) {
            // Any drawing error is logged at debug level and the draw simply ends.
            Log.d(TAG, e.getMessage(), e);
        }
    }
}
