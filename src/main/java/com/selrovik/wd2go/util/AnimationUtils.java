/*
 * Provides view animations for a single view: rotations in the view's own plane, a horizontal
 * slide driven by a background thread, and a preconfigured fade-in list adapter. The two Animation
 * subclasses set their duration, linear timing and fill-after in initialize. They then build each
 * frame's matrix from a Camera in applyTransformation, so the Camera exists only once the
 * framework has called initialize. The slide instead moves the view's layout bounds directly, one
 * pixel per message.
 */
package com.selrovik.wd2go.util;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.selrovik.ui.pulltorefresh.animations.AlphaInAnimationAdapter;

public class AnimationUtils {
    private static AnimationUtils instance;

    /**
     * Created lazily on the first call; the method lock keeps two threads from each building an
     * instance.
     */
    public synchronized static AnimationUtils getInstance() {
        if (null == instance) {
            instance = new AnimationUtils();
        }
        return instance;
    }
    public void goToPortrait(final View v){
        // RotateAnimation interpolates from its second argument toward its first, so here the
        // drawn angle runs from 0 at the start to 90 degrees at the end, and fill-after keeps it
        // there.
        Animation rotate = new RotateAnimation(90, 0, true);
        v.setAnimation(rotate);
    }
    public void goToLandscape(final View v){
        // Runs the angle the other way, from 90 degrees at the start down to 0 at the end.
        Animation rotate = new RotateAnimation(0, 90, true);
        v.setAnimation(rotate);
    }
    public void translate(final View v, final int fromx, final int tox) {
        // The Handler binds to the calling thread's Looper, so this method must be called on a
        // thread that has one, normally the UI thread; the view is only touched there, while the
        // worker thread just sleeps and posts.
        Handler h = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // The message code carries the new left edge; top, width and height are kept, so
                // the view shifts sideways without resizing.
                int left = msg.what;
                int top = v.getTop();
                int right = left + v.getWidth();
                int bottom = top + v.getHeight();
                v.layout(left, top, right, bottom);
            }
            
        };
        Runnable r = new Runnable() {

            @Override
            public void run() {
                // Both ends are inclusive and the step is one pixel every 10 ms: from 0 to 100
                // sends 101 positions over about a second. Equal values take the else branch and
                // send a single message.
                if (fromx < tox) {
                    for(int i = fromx; i <= tox; ++i) {
                        h.sendEmptyMessage(i);
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            // An interrupt is only printed, and the loop keeps posting positions.
                            e.printStackTrace();
                        }
                    }
                }
                else {
                    for(int i = fromx; i >= tox; --i) {
                        h.sendEmptyMessage(i);
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        Thread t = new Thread(r);
        t.start();
    }
    
    /**
     * Sets a zero initial delay, 75 ms between rows and 300 ms for each fade on the wrapping
     * adapter.
     */
    public static AlphaInAnimationAdapter createAlphaInAnimationAdapter(BaseAdapter bs, ListView lv) {
        AlphaInAnimationAdapter a = new AlphaInAnimationAdapter(bs, lv);
        a.setInitialDelayMillis(0);
        a.setAnimationDelayMillis(75);
        a.setAnimationDurationMillis(300);
        return a;
    }
    
    /**
     * Slides the view horizontally from fromX to toX over 500 ms; when the flag is false every
     * frame shows the end position, so the move appears at once.
     */
    public static class TransAnimation extends Animation {
        private boolean animate = true;
        private int fromX;
        private int toX;
        private Camera mCamera;

        public TransAnimation(int fromX, int toX, boolean flag) {
            this.fromX = fromX;
            this.toX = toX;
            animate = flag;
        }
        /*
         * (non-Javadoc)
         * 
         * @see android.view.animation.Animation#initialize(int, int, int, int)
         */
        @Override
        public void initialize(int width, int height, int parentWidth,
                int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            // Set here rather than in the constructor, so these values replace any the caller set
            // before the animation starts.
            setDuration(500);
            setFillAfter(true);
            setInterpolator(new LinearInterpolator());
            mCamera = new Camera();
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * android.view.animation.Animation#applyTransformation(float,
         * android.view.animation.Transformation)
         */
        @Override
        protected void applyTransformation(float interpolatedTime,
                Transformation t) {
            int startX = fromX;
            // Linear interpolation: with fromX 0 and toX 100, time 0.25 gives 25.
            float x = startX + (toX - startX) * interpolatedTime;
            final Matrix matrix = t.getMatrix();
            // save and restore keep the Camera's state from building up across frames, so each
            // frame starts from an untransformed camera.
            mCamera.save();
            if(animate) {
                mCamera.translate(x, 0, 0);
            } else {
                mCamera.translate(toX, 0, 0);
            }
            mCamera.getMatrix(matrix);
            mCamera.restore();
            matrix.preTranslate(-x, 0);
            matrix.postTranslate(x, 0);
        }
    }
    
    /**
     * Rotates the view in its own plane about its center over 400 ms; a false flag shows the end
     * angle on every frame, as in TransAnimation.
     */
    public static class RotateAnimation extends Animation {
        private int fromDegree = 0, toDegree = 0;
        private int mCenterX, mCenterY;
        private boolean animate = true;
        private Camera mCamera;

        public RotateAnimation(int from, int to, boolean flag) {
            fromDegree = from;
            toDegree = to;
            animate = flag;
        }
        /*
         * (non-Javadoc)
         * 
         * @see android.view.animation.Animation#initialize(int, int, int, int)
         */
        @Override
        public void initialize(int width, int height, int parentWidth,
                int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            setDuration(400);
            setFillAfter(true);
            setInterpolator(new LinearInterpolator());
            mCamera = new Camera();
            // A 200 by 100 view pivots at (100, 50).
            mCenterX = width / 2;
            mCenterY = height / 2;
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * android.view.animation.Animation#applyTransformation(float,
         * android.view.animation.Transformation)
         */
        @Override
        protected void applyTransformation(float interpolatedTime,
                Transformation t) {
            final Matrix matrix = t.getMatrix();

            mCamera.save();
            // This is toDegree at time 0 and fromDegree at time 1; with from 90 and to 0, time 0.5
            // gives 45.
            float f = toDegree + (fromDegree - toDegree) * interpolatedTime;
            if(animate) {
                mCamera.rotateZ(f);
            } else {
                mCamera.rotateZ(toDegree);
            }
            mCamera.getMatrix(matrix);
            mCamera.restore();
            // Moving the center to the origin before the rotation and back after it makes the turn
            // pivot on the view's center instead of its top-left corner.
            matrix.preTranslate(-mCenterX, -mCenterY);
            matrix.postTranslate(mCenterX, mCenterY);

        }

    }
}
