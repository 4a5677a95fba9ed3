package com.selrovik.wd2go.photoviewer.anim;

import android.view.animation.Interpolator;

import com.selrovik.wd2go.photoviewer.util.Utils;

/**
 * A timed change driven by the render loop: start() arms it, and each frame calls calculate() with
 * the frame time, which hands the interpolated progress (0 to 1) to onCalculate.
 */
public abstract class Animation {
    private static final long ANIMATION_START = -1;
    private static final long NO_ANIMATION = -2;

    private long mStartTime = NO_ANIMATION;
    private int mDuration;
    private Interpolator mInterpolator;

    public void setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    /**
     * The first calculate() after this takes its time as the start.
     */
    public void start() {
        mStartTime = ANIMATION_START;
    }

    public void forceStop() {
        mStartTime = NO_ANIMATION;
    }

    public boolean isActive() {
        return mStartTime != NO_ANIMATION;
    }

    /**
     * False once the animation has reached its end (after applying it) or is not running.
     */
    public boolean calculate(long currentTimeMillis) {
        if (mStartTime == NO_ANIMATION) {
            return false;
        }
        if (mStartTime == ANIMATION_START) {
            mStartTime = currentTimeMillis;
        }
        int elapse = (int) (currentTimeMillis - mStartTime);
        float x = mDuration <= 0 ? 1f : Utils.clamp((float) elapse / mDuration, 0f, 1f);
        onCalculate(mInterpolator != null ? mInterpolator.getInterpolation(x) : x);
        if (x >= 1f) {
            mStartTime = NO_ANIMATION;
        }
        return mStartTime != NO_ANIMATION;
    }

    protected abstract void onCalculate(float progress);
}
