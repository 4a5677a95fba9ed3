/*
 * Sets each sampled FFT bin at an angle around the centre and draws a line outward from a circle.
 * The circle's radius is a quarter of the smaller side, and each line is lengthened by twice the
 * bin's decibels.
 */
package com.selrovik.wd2go.ui.widget.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/** Bars of the FFT, one every divisions bins, pointing out of a circle in the middle. */
public class CircleBarRenderer extends Renderer {
    private final int mDivisions;

    public CircleBarRenderer(Paint paint, int divisions, boolean cycleColor) {
        super(paint, cycleColor);
        mDivisions = divisions;
    }

    @Override
    protected void onRenderFFT(Canvas canvas, byte[] fft, Rect rect) {
        int bins = fft.length / 2;
        float r = Math.min(rect.width(), rect.height()) / 4f;
        for (int i = 1; i < bins; i += mDivisions) {
            // The angle grows with the bin index. With 256 bins, bin 64 sits at 90 degrees,
            // pointing straight down because canvas y grows downward.
            double angle = 2 * Math.PI * i / bins;
            float len = r + db(fft, i) * 2;
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            canvas.drawLine(rect.centerX() + r * cos, rect.centerY() + r * sin,
                    rect.centerX() + len * cos, rect.centerY() + len * sin, mPaint);
        }
    }
}
