/*
 * Draws the waveform left to right, mapping each sample from -1 to 1 about the horizontal centre
 * line. The flash paint replaces the normal one when the mean absolute sample exceeds LOUD.
 */
package com.selrovik.wd2go.ui.widget.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/** The waveform as a line across the middle, drawn with the flash paint when the sound is loud. */
public class LineRenderer extends Renderer {
    private static final float LOUD = 0.25f;

    private final Paint mFlashPaint;

    public LineRenderer(Paint paint, Paint flashPaint, boolean cycleColor) {
        super(paint, cycleColor);
        mFlashPaint = flashPaint;
    }

    @Override
    protected void onRenderWave(Canvas canvas, byte[] wave, Rect rect) {
        float sum = 0;
        for (int i = 0; i < wave.length; i++) {
            sum += Math.abs(sample(wave, i));
        }
        // Example: a mean |sample| of 0.3 beats 0.25 and picks the flash paint. The length check
        // keeps an empty wave from dividing by zero.
        Paint paint = wave.length > 0 && sum / wave.length > LOUD ? mFlashPaint : mPaint;
        float half = rect.height() / 2f;
        for (int i = 1; i < wave.length; i++) {
            canvas.drawLine(rect.width() * (i - 1) / (float) (wave.length - 1), half + half * sample(wave, i - 1),
                    rect.width() * i / (float) (wave.length - 1), half + half * sample(wave, i), paint);
        }
    }
}
