/*
 * A PopupWindow whose dismiss() can be vetoed by a Listener. When a listener is set, the window
 * closes only if preDismissHook() returns true, while dismissWithoutCheck() always closes it.
 */
package com.selrovik.wd2go.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.PopupWindow;

public class InterceptablePopupWindow extends PopupWindow {
    public interface Listener {
        /**
         * Returning true lets the dismissal go ahead; returning false keeps the window open.
         */
        boolean preDismissHook();
    }

    private Listener mListener;
    public void setListener(Listener listener) {
        mListener = listener;
    }

    public InterceptablePopupWindow(Context context) {
        super(context);
    }

    public InterceptablePopupWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptablePopupWindow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public InterceptablePopupWindow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public InterceptablePopupWindow() {
    }

    public InterceptablePopupWindow(View contentView) {
        super(contentView);
    }

    public InterceptablePopupWindow(int width, int height) {
        super(width, height);
    }

    public InterceptablePopupWindow(View contentView, int width, int height) {
        super(contentView, width, height);
    }

    public InterceptablePopupWindow(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
    }

    /**
     * Without a listener it closes like a plain PopupWindow.
     */
    @Override
    public void dismiss() {
        if (null != mListener) {
            if (mListener.preDismissHook()) {
                super.dismiss();
            }
        } else {
            super.dismiss();
        }
    }

    /**
     * Skips the hook entirely, for callers that must close the window even when the listener would
     * refuse.
     */
    public void dismissWithoutCheck() {
        super.dismiss();
    }
}
