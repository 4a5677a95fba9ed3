/*
 * Attaches an audio Visualizer to a MediaPlayer's session and redraws on each capture. The
 * waveform and FFT arrive through the capture listener and are kept as the latest arrays. onDraw
 * passes both, with the view bounds, to each renderer. link calls release first, so linking again
 * replaces the old Visualizer rather than adding one.
 */
package com.selrovik.wd2go.ui.widget.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.view.View;

import com.selrovik.wd2go.ui.widget.visualizer.renderer.Renderer;
import com.selrovik.wd2go.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws what a MediaPlayer plays: link() captures the player's waveform and FFT, and every renderer
 * added draws them on each frame.
 */
public class VisualizerView extends View {
    private static final String tag = Log.getTag(VisualizerView.class);

    private final List<Renderer> mRenderers = new ArrayList<Renderer>();
    private final Rect mRect = new Rect();
    private Visualizer mVisualizer;
    /**
     * Latest captures, null until the first arrives; Renderer.render skips a null array.
     */
    private byte[] mBytes;
    private byte[] mFFTBytes;

    public VisualizerView(Context context) {
        super(context);
    }

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void link(MediaPlayer player) {
        release();
        mVisualizer = new Visualizer(player.getAudioSessionId());
        // Captures at half the maximum rate the platform allows, asking for both waveform and FFT.
        mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                mBytes = bytes;
                invalidate();
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                mFFTBytes = bytes;
                invalidate();
            }
        }, Visualizer.getMaxCaptureRate() / 2, true, true);
        mVisualizer.setEnabled(true);
    }

    public void addRenderer(Renderer renderer) {
        // Null renderers are dropped, so onDraw never meets one.
        if (renderer != null) {
            mRenderers.add(renderer);
        }
    }

    public void clearRenderers() {
        mRenderers.clear();
    }

    public void release() {
        if (mVisualizer != null) {
            try {
                mVisualizer.setEnabled(false);
                mVisualizer.release();
            } catch (Exception e) {
                Log.w(tag, "release", e);
            }
            // Cleared even if disabling or releasing threw, so a later link starts fresh and
            // release is not repeated on the same object.
            mVisualizer = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mRect.set(0, 0, getWidth(), getHeight());
        // Drawn in the order added, so later renderers paint over earlier ones.
        for (Renderer renderer : mRenderers) {
            renderer.render(canvas, mBytes, mFFTBytes, mRect);
        }
    }
}
