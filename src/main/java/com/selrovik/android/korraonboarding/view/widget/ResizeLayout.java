/*
 * Relative layout that guesses from its own size changes whether the soft keyboard is showing, and
 * reports the guess to registered listeners. Each constructor runs init, which creates the
 * listener list and a Handler. onSizeChanged compares the old and new sizes against a threshold
 * and posts one callback per listener through that Handler.
 */
package com.selrovik.android.korraonboarding.view.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.selrovik.android.domain.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ResizeLayout extends RelativeLayout{
    private static final String TAG = Log.getTag(ResizeLayout.class);
    /**
     * Change in pixels needed to count as the keyboard opening or closing;
     * SCREEN_CHANGE_SIZE_LARGE replaces it after addOnResizeListener is called with isLargePad
     * true.
     */
    private static final int SCREEN_CHANGE_SIZE = 440;
    private static final int SCREEN_CHANGE_SIZE_LARGE = 300;

    private boolean mSoftInputIsShowing;
    private List<OnResizeListener> mStateListeners;
    private boolean mIsLargePad = false;
    private Handler mMainHandler;

    public interface OnResizeListener{
        /**
         *
         * @param isShowing true is SoftInput Panel is showing , false if hidden
         */
        void onSoftInputChange(boolean isShowing);
    }

    public ResizeLayout(Context context) {
        super(context);
        init();
    }



    public ResizeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ResizeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The first size pass, from 0 by 0, is not a keyboard change.
        if (0 == oldw && 0 == oldh) {
            return;
        }
        try {
            if(mStateListeners != null && mStateListeners.size() > 0 ){
                final int screenChangeSize = mIsLargePad ? SCREEN_CHANGE_SIZE_LARGE : SCREEN_CHANGE_SIZE;
                boolean isSizeChanged = Math.abs(oldh - h) > screenChangeSize
                        || Math.abs(oldw - w) > screenChangeSize;
                if (isSizeChanged) {
                    // Showing means the view shrank in one direction while the other stayed the
                    // same. A height going from 1800 to 1100 at equal width changes by 700, which
                    // is over 440, and gives true; the reverse change gives false.
                    mSoftInputIsShowing = ((oldh > h) && (oldw == w))
                            || ((oldw > w) && (oldh==h));
                    for (final OnResizeListener listener : mStateListeners) {
                        if (listener != null && mMainHandler != null) {
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Reads the field when the callback runs, so if two changes
                                    // happen before it runs, both callbacks report the later
                                    // state.
                                    listener.onSoftInputChange(mSoftInputIsShowing);
                                }
                            });
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "onSizeChanged", e);
        }
    }

    public void addOnResizeListener(OnResizeListener listener, boolean isLargePad){
        addOnResizeListener(listener);
        // One flag serves every listener, and the last call decides the threshold.
        mIsLargePad = isLargePad;
    }

    public void addOnResizeListener(OnResizeListener listener){
        if(listener != null){
            mStateListeners.add(listener);
        }
    }

    private void init(){
        if(mStateListeners == null){
            mStateListeners = new ArrayList<OnResizeListener>();
        }
        if (mMainHandler == null) {
            // A Handler created this way posts to the looper of the thread that creates the view.
            mMainHandler = new Handler();
        }
        mSoftInputIsShowing = false;
    }
}
