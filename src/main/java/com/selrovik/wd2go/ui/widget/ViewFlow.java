/*
 * Children are measured to the view's own width and laid out in a row, so screen n starts at
 * scrollX n × width. A drag scrolls directly, and a release hands a target screen to snapToScreen.
 * That starts a Scroller animation, which computeScroll advances frame by frame. Every scroll
 * change reports the fraction scrolled to the indicator, and snapToScreen also reports the chosen
 * screen.
 */
package com.selrovik.wd2go.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Shows its children side by side, one screen each, and moves between them by swiping or by
 * snapToScreen. A page indicator follows the scroll position and the current screen.
 */
public class ViewFlow extends ViewGroup {
    /**
     * Fling threshold in pixels per second, since the velocity is computed per 1000 ms.
     */
    private static final int SNAP_VELOCITY = 1000;

    private final Scroller mScroller;
    private final int mTouchSlop;
    private VelocityTracker mVelocityTracker;
    private float mLastMotionX;
    private boolean mDragging;
    private int mCurrentScreen;
    private ViewFlowPageIndicator mIndicator;

    public ViewFlow(Context context) {
        this(context, null);
    }

    public ViewFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setIndicator(ViewFlowPageIndicator indicator) {
        mIndicator = indicator;
        // The indicator receives the child count read at this moment and the current screen.
        indicator.setViewFlow(this);
        indicator.setItems(getChildCount());
        indicator.setCurrentItem(mCurrentScreen);
    }

    public int getCurrentScreen() {
        return mCurrentScreen;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Each child gets exactly the parent's width; without an exact height spec, the parent
            // takes the tallest child's height.
            child.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), heightMeasureSpec);
            height = Math.max(height, child.getMeasuredHeight());
        }
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            setMeasuredDimension(getMeasuredWidth(), height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
            left += child.getMeasuredWidth();
        }
        if (changed) {
            // After a size change, the scroll is realigned to the current screen's new offset:
            // screen 2 at width 720 scrolls to 1440.
            scrollTo(mCurrentScreen * getWidth(), 0);
        }
    }

    /**
     * Scrolls to the screen (clamped to the children) and tells the indicator.
     */
    public void snapToScreen(int screen) {
        int whichScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
        mCurrentScreen = whichScreen;
        int delta = whichScreen * getWidth() - getScrollX();
        // The duration in ms is twice the distance in pixels, so 500 px away takes 1000 ms; a zero
        // delta still records the screen and informs the indicator.
        mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
        invalidate();
        if (mIndicator != null) {
            mIndicator.fullIndicate(whichScreen);
        }
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            // postInvalidate schedules another draw, which calls computeScroll again until the
            // Scroller finishes.
            postInvalidate();
        }
    }

    @Override
    protected void onScrollChanged(int h, int v, int oldh, int oldv) {
        super.onScrollChanged(h, v, oldh, oldv);
        if (mIndicator != null && getWidth() > 0 && getChildCount() > 0) {
            // The fraction is scrollX over the total width of all children: width 1000, 3 children
            // and scrollX 1500 give 0.5.
            mIndicator.indicate((float) h / (getWidth() * getChildCount()));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = event.getX();
                // A touch during a running animation is taken at once, so the user can catch the
                // moving page.
                mDragging = !mScroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - mLastMotionX) > mTouchSlop) {
                    mDragging = true;
                    // Resetting the last x here makes the first move seen by onTouchEvent start
                    // from this point instead of jumping by the slop.
                    mLastMotionX = event.getX();
                }
                break;
            default:
                mDragging = false;
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                mLastMotionX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE: {
                int deltaX = (int) (mLastMotionX - event.getX());
                mLastMotionX = event.getX();
                // The scroll stays between 0 and the last screen's offset; with no children, max
                // is 0.
                int max = Math.max(0, (getChildCount() - 1) * getWidth());
                scrollTo(Math.max(0, Math.min(max, getScrollX() + deltaX)), 0);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocity = mVelocityTracker.getXVelocity();
                // A positive velocity means the finger moved right, which goes back one screen,
                // and a fast fling left goes forward; otherwise the nearest screen wins.
                if (velocity > SNAP_VELOCITY && mCurrentScreen > 0) {
                    snapToScreen(mCurrentScreen - 1);
                } else if (velocity < -SNAP_VELOCITY && mCurrentScreen < getChildCount() - 1) {
                    snapToScreen(mCurrentScreen + 1);
                } else if (getWidth() > 0) {
                    // Adding half a width rounds to the nearest screen: with width 1000, scrollX
                    // 1400 gives 1 and scrollX 1600 gives 2.
                    snapToScreen((getScrollX() + getWidth() / 2) / getWidth());
                }
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mDragging = false;
                break;
            }
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }
}
