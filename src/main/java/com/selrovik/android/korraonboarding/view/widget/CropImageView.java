/*
 * Scales the drawable by the larger of the two view-to-drawable ratios so it covers the whole
 * view. It then shifts the drawable by offset times the overflow. The matrix is recomputed on
 * frame changes and offset changes.
 */
package com.selrovik.android.korraonboarding.view.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image scaled to fill the view and cropped; the offsets (0..1) choose which part stays in
 * view, 0 keeping the left/top edge, 1 the right/bottom one.
 */
public class CropImageView extends ImageView {
    private float mOffsetX = 0.5f;
    private float mOffsetY = 0.5f;

    public CropImageView(Context context) {
        super(context);
        // setImageMatrix only takes effect under MATRIX; other scale types use their own matrix.
        setScaleType(ScaleType.MATRIX);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setOffset(float offsetX, float offsetY) {
        mOffsetX = offsetX;
        mOffsetY = offsetY;
        updateMatrix(getWidth(), getHeight());
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // Computed for the new size before super.setFrame, so the first draw already uses the
        // cropped matrix.
        updateMatrix(r - l, b - t);
        return super.setFrame(l, t, r, b);
    }

    private void updateMatrix(int width, int height) {
        Drawable drawable = getDrawable();
        // Skips when there is no drawable or no size yet (before layout); setFrame calls again
        // once a size is known.
        if (drawable == null || width <= 0 || height <= 0) {
            return;
        }
        int dw = drawable.getIntrinsicWidth();
        int dh = drawable.getIntrinsicHeight();
        // Drawables without an intrinsic size, such as a plain color, report -1 and are left
        // alone.
        if (dw <= 0 || dh <= 0) {
            return;
        }
        // Example: view 100x200 with a 200x200 drawable gives ratios 0.5 and 1.0, so scale is 1.0
        // and the image is 100 too wide.
        float scale = Math.max((float) width / dw, (float) height / dh);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // In that example with offset 0.5, the x shift is (100-200)*0.5 = -50, which centres the
        // image. Offset 0 shows the left edge, offset 1 the right.
        matrix.postTranslate((width - dw * scale) * mOffsetX, (height - dh * scale) * mOffsetY);
        setImageMatrix(matrix);
    }
}
