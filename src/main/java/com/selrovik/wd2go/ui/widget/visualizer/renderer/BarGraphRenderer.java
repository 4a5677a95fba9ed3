/*
 * Draws a vertical line for each sampled FFT bin, placed at the bin's share of the width. Each
 * line is twice the bin's decibels long, rising from the bottom edge or, with top, hanging from
 * the top. Its hue never cycles.
 */
package com.selrovik.wd2go.ui.widget.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/** Bars of the FFT, one every divisions bins, standing on the bottom edge or hanging from the top. */
public class BarGraphRenderer extends Renderer {
    private final int mDivisions;
    private final boolean mTop;

    public BarGraphRenderer(int divisions, Paint paint, boolean top) {
        super(paint, false);
        mDivisions = divisions;
        mTop = top;
    }

    @Override
    protected void onRenderFFT(Canvas canvas, byte[] fft, Rect rect) {
        int bins = fft.length / 2;
        // Bin 0 is skipped, and divisions must be at least 1 or i never grows. Example: 512 bytes
        // give 256 bins, so divisions 4 draws bars at bins 1, 5, 9 … 253.
        for (int i = 1; i < bins; i += mDivisions) {
            float x = rect.width() * i / (float) bins;
            float h = db(fft, i) * 2;
            if (mTop) {
                canvas.drawLine(x, 0, x, h, mPaint);
            } else {
                canvas.drawLine(x, rect.height(), x, rect.height() - h, mPaint);
            }
        }
    }
}
