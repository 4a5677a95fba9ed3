/*
 * Extends the support ViewPager in three ways: touch paging can be blocked, the offscreen limit
 * can keep every page attached, and moving to a new index hides the soft keyboard using the
 * activity given by setActivity.
 */
package com.selrovik.wd2go.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * The onboarding pager: swiping can be turned off, all its pages stay alive (their views are read
 * while scrolling), and the soft keyboard closes when another page is selected.
 */
public class OnBoardingViewPager extends ViewPager {
    private boolean mCanScroll = true;
    private int mCurrentIndex;
    private Activity mActivity;

    public OnBoardingViewPager(Context context) {
        super(context);
    }

    public OnBoardingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanScroll(boolean canScroll) {
        mCanScroll = canScroll;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * Keeps count - 1 pages on each side so none is dropped: 4 pages give a limit of 3, and 0 or 1
     * pages still give the minimum of 1.
     */
    public void setPagerCount(int count) {
        setOffscreenPageLimit(Math.max(1, count - 1));
    }

    public void setCurrentIndex(int index) {
        // Only a real index change with a known activity hides the keyboard, using the window
        // token of whichever view holds focus.
        if (index != mCurrentIndex && mActivity != null) {
            View focus = mActivity.getCurrentFocus();
            if (focus != null) {
                InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
        }
        mCurrentIndex = index;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When turned off, the pager neither intercepts nor handles the gesture, so its pages
        // still get their touches.
        return mCanScroll && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mCanScroll && super.onTouchEvent(event);
    }
}
