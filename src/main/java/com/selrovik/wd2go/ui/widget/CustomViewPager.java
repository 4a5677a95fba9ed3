/*
 * Returns false from both touch hooks, so the pager itself never reacts to a finger.
 */
package com.selrovik.wd2go.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager moved only by the code (setCurrentItem), never by swiping.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Never intercepting leaves touches to the views on the page.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Never consuming a drag means a swipe never starts.
        return false;
    }
}
