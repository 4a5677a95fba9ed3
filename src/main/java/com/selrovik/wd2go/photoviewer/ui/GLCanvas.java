package com.selrovik.wd2go.photoviewer.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * What the viewer's GLViews draw with: the Canvas of the GLRoot view's frame, plus an alpha that
 * the bitmaps are drawn with, saved and restored along with the matrix.
 */
public class GLCanvas {
    public static final int SAVE_FLAG_ALPHA = 0x01;
    public static final int SAVE_FLAG_MATRIX = 0x02;
    public static final int SAVE_FLAG_ALL = 0xFFFFFFFF;

    private Canvas mCanvas;
    private float mAlpha = 1f;
    private final ArrayList<Float> mAlphaStack = new ArrayList<Float>();
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF mDest = new RectF();

    void setCanvas(Canvas canvas) {
        mCanvas = canvas;
        mAlpha = 1f;
        mAlphaStack.clear();
    }

    /**
     * The frame's Canvas, for text and drawables.
     */
    public Canvas getCanvas() {
        return mCanvas;
    }

    public void clearBuffer() {
        mCanvas.drawColor(Color.BLACK);
    }

    /**
     * The matrix is always saved; the alpha only with SAVE_FLAG_ALPHA.
     */
    public void save(int saveFlags) {
        mCanvas.save();
        mAlphaStack.add((saveFlags & SAVE_FLAG_ALPHA) != 0 ? mAlpha : -1f);
    }

    public void restore() {
        mCanvas.restore();
        float alpha = mAlphaStack.remove(mAlphaStack.size() - 1);
        if (alpha >= 0) {
            mAlpha = alpha;
        }
    }

    public void translate(float x, float y) {
        mCanvas.translate(x, y);
    }

    public void scale(float sx, float sy) {
        mCanvas.scale(sx, sy);
    }

    public void rotate(float degrees) {
        mCanvas.rotate(degrees);
    }

    public void setAlpha(float alpha) {
        mAlpha = alpha;
    }

    public float getAlpha() {
        return mAlpha;
    }

    /**
     * Draws the whole bitmap scaled into the given rectangle, with the current alpha.
     */
    public void drawBitmap(Bitmap bitmap, float x, float y, float width, float height) {
        mDest.set(x, y, x + width, y + height);
        mPaint.setAlpha(Math.round(255 * mAlpha));
        mCanvas.drawBitmap(bitmap, null, mDest, mPaint);
    }
}
