/*
 * Traces the waveform as a closed loop around the centre. Each sample sets the radius at its
 * angle, between half and one-and-a-half times a quarter of the smaller side.
 */
package com.selrovik.wd2go.ui.widget.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/** The waveform bent round a circle in the middle. */
public class CircleRenderer extends Renderer {

    public CircleRenderer(Paint paint, boolean cycleColor) {
        super(paint, cycleColor);
    }

    @Override
    protected void onRenderWave(Canvas canvas, byte[] wave, Rect rect) {
        float r = Math.min(rect.width(), rect.height()) / 4f;
        float lastX = 0, lastY = 0;
        // Runs up to wave.length inclusive, wrapping the last index to sample 0, so the final
        // segment closes the loop. For i of 0 it only sets the start point and draws nothing.
        for (int i = 0; i <= wave.length; i++) {
            double angle = 2 * Math.PI * i / wave.length;
            float len = r * (1 + sample(wave, i % wave.length) / 2);
            float x = rect.centerX() + len * (float) Math.cos(angle);
            float y = rect.centerY() + len * (float) Math.sin(angle);
            if (i > 0) {
                canvas.drawLine(lastX, lastY, x, y, mPaint);
            }
            lastX = x;
            lastY = y;
        }
    }
}
