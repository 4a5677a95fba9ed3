package com.selrovik.wd2go.ui.widget.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws one frame of the visualizer: the waveform (unsigned 8-bit samples) and the FFT (pairs of
 * real and imaginary parts). With cycleColor, the paint's hue turns a little on every frame.
 */
public abstract class Renderer {
    protected final Paint mPaint;
    private final boolean mCycleColor;
    private final float[] mHsv = new float[3];

    protected Renderer(Paint paint, boolean cycleColor) {
        mPaint = paint;
        mCycleColor = cycleColor;
    }

    public final void render(Canvas canvas, byte[] wave, byte[] fft, Rect rect) {
        if (mCycleColor) {
            Color.colorToHSV(mPaint.getColor(), mHsv);
            mHsv[0] = (mHsv[0] + 1) % 360;
            mPaint.setColor(Color.HSVToColor(Color.alpha(mPaint.getColor()), mHsv));
        }
        if (wave != null) {
            onRenderWave(canvas, wave, rect);
        }
        if (fft != null) {
            onRenderFFT(canvas, fft, rect);
        }
    }

    protected void onRenderWave(Canvas canvas, byte[] wave, Rect rect) {
    }

    protected void onRenderFFT(Canvas canvas, byte[] fft, Rect rect) {
    }

    /** The loudness of FFT bin i in decibels (0 for silence, about 50 at the most). */
    protected static float db(byte[] fft, int i) {
        float re = fft[i * 2];
        float im = fft[i * 2 + 1];
        return (float) (10 * Math.log10(re * re + im * im + 1));
    }

    /** Sample i of the waveform between -1 and 1. */
    protected static float sample(byte[] wave, int i) {
        return ((wave[i] & 0xff) - 128) / 128f;
    }
}
