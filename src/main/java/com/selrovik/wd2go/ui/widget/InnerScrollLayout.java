/*
 * Tells the outer ScrollView not to intercept touches while a gesture is under way on this view,
 * then lets it intercept again once the finger lifts or the gesture is cancelled.
 */
package com.selrovik.wd2go.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView inside another one: while a finger is on it, it scrolls and the outer one does not.
 */
public class InnerScrollLayout extends ScrollView {
    private ScrollView mParentScrollView;

    public InnerScrollLayout(Context context) {
        super(context);
    }

    public InnerScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setParentScrollView(ScrollView parentScrollView) {
        mParentScrollView = parentScrollView;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mParentScrollView != null) {
            int action = event.getActionMasked();
            // The flag is set again on each event seen here: true for any action except up and
            // cancel, false for those two.
            mParentScrollView.requestDisallowInterceptTouchEvent(
                    action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL);
        }
        // This view's own scrolling is left to ScrollView.
        return super.onInterceptTouchEvent(event);
    }
}
