/*
 * Reports soft-keyboard show and hide by watching the layout's own size. After the first layout, a
 * change larger than a threshold in width or height is classified as shown when one side shrank
 * and the other stayed the same, and as hidden otherwise. The result is posted to every registered
 * listener through a Handler. init runs in every constructor, so listeners can be added right
 * after construction.
 */
package com.selrovik.wd2go.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.selrovik.wd2go.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Custom view to monitor keyboard show / hide.</p>
 * Large size changes are reported to the registered listeners
 * through {@link OnResizeListener#onSoftInputChange(boolean)}.
 */
public class ResizeLayout extends RelativeLayout {

    private static final String TAG = Log.getTag(ResizeLayout.class);

    /**
     * Pixel thresholds: the larger one by default, the smaller one once mIsLargePad is set.
     */
    private static final int SCREEN_CHANGE_SIZE = 440;

    private static final int SCREEN_CHANGE_SIZE_LARGE = 300;//for pad

    public interface OnResizeListener {
        public void onSoftInputChange(boolean showed);
    }

    private Handler mMainHandler;
    private List<OnResizeListener> mStateListeners;
    private boolean mSoftInputIsShowing;
    private boolean mIsLargePad=false;

    private void init() {
        if(mStateListeners == null){
            mStateListeners = new ArrayList<ResizeLayout.OnResizeListener>();
        }
        if(mMainHandler==null){
            mMainHandler = new Handler();
        }
        mSoftInputIsShowing = false;
    }

    public void addOnResizeListener(OnResizeListener listener,boolean isLargePad) {
        addOnResizeListener(listener);
        // The flag applies to the whole layout: the last call with it sets the threshold for every
        // listener.
        this.mIsLargePad = isLargePad;
    }

    public void addOnResizeListener(OnResizeListener listener) {
        if(listener!=null){
            mStateListeners.add(listener);
        }
    }

    public ResizeLayout(Context context) {
        super(context);
        init();
    }

    public ResizeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ResizeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (oldw == 0 && oldh == 0){
            // Activity initialisation, not change ...
            return;
        }
        try{
            if(mStateListeners == null || mStateListeners.size()<=0){
                return;
            }
            int screenChange = SCREEN_CHANGE_SIZE;
            if(mIsLargePad){
                //for largePad
                screenChange = SCREEN_CHANGE_SIZE_LARGE;
            }

            // Example: a height drop from 1920 to 1400 is 520, above 440, and the width is
            // unchanged, so the keyboard counts as shown. Growing back to 1920 counts as hidden. A
            // 350-pixel drop passes only with the pad threshold.
            boolean sizeChange = (Math.abs(oldh - h) > screenChange || Math.abs(oldw - w) > screenChange);
            if (sizeChange) {
                mSoftInputIsShowing = ((oldh > h && oldw == w)||(oldw > w && oldh == h));
                for(final OnResizeListener listener: mStateListeners){
                    if(listener!=null && mMainHandler != null){
                        // Listeners run later on the handler's thread. Each runnable reads
                        // mSoftInputIsShowing when it runs, so it sees the latest value rather
                        // than the one at posting.
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSoftInputChange(mSoftInputIsShowing);
                            }
                        });
                    }
                }
            }
        }catch (Exception e) {
            Log.e(TAG, "onSizeChanged", e);
        }
    }
}
