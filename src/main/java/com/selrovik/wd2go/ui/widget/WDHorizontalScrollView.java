/*
 * Horizontal scroller that passes each scroll change and each layout pass to at most one listener.
 * It does so after the framework has handled the event, so the listener sees the updated scroll
 * position and bounds.
 */
package com.selrovik.wd2go.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that reports its scrolling and layout to a ScrollViewListener.
 */
public class WDHorizontalScrollView extends HorizontalScrollView {
    private ScrollViewListener mScrollViewListener;

    public WDHorizontalScrollView(Context context) {
        super(context);
    }

    public WDHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Package-private. A later call replaces the listener, and null stops the reports.
     */
    void setScrollViewListener(ScrollViewListener listener) {
        mScrollViewListener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (mScrollViewListener != null) {
            mScrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Super runs first so the children are already placed when the listener is told.
        super.onLayout(changed, l, t, r, b);
        if (mScrollViewListener != null) {
            mScrollViewListener.onLayooutChanged(this, changed, l, t, r, b);
        }
    }
}
