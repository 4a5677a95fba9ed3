/*
 * Computes a Y-axis turn for each frame with a Camera, moving the view along z as it turns, and
 * shifts the result so the turn pivots on the given centre. The Camera is made in initialize, so
 * the animation must be initialized before any frame is applied.
 */
package com.selrovik.wd2go.ui.widget;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view around its vertical axis through the centre (centerX, centerY), from one angle to
 * another, moving it away by depthZ (towards the end when reverse, else towards the start).
 */
public class CustomRotateAnimation extends Animation {
    private final float mFromDegrees;
    private final float mToDegrees;
    private final float mCenterX;
    private final float mCenterY;
    private final float mDepthZ;
    private final boolean mReverse;
    private Camera mCamera;

    public CustomRotateAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ,
                                 boolean reverse) {
        mFromDegrees = fromDegrees;
        mToDegrees = toDegrees;
        mCenterX = centerX;
        mCenterY = centerY;
        mDepthZ = depthZ;
        mReverse = reverse;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        mCamera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear between the two angles: from 0 to 90, time 0.5 gives 45 degrees.
        float degrees = mFromDegrees + (mToDegrees - mFromDegrees) * interpolatedTime;
        Matrix matrix = t.getMatrix();
        mCamera.save();
        // When reverse is set, depth grows from 0 to depthZ over the run; otherwise it shrinks
        // from depthZ to 0.
        mCamera.translate(0.0f, 0.0f, mDepthZ * (mReverse ? interpolatedTime : 1.0f - interpolatedTime));
        mCamera.rotateY(degrees);
        mCamera.getMatrix(matrix);
        mCamera.restore();
        // Moves the centre to the origin before the camera transform and back after it, so the
        // turn pivots on (centerX, centerY) rather than on the view's top-left corner.
        matrix.preTranslate(-mCenterX, -mCenterY);
        matrix.postTranslate(mCenterX, mCenterY);
    }
}
