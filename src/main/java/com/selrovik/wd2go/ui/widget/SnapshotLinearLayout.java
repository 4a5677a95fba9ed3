/*
 * Once layout is done, replaces the layout's first child with a bitmap snapshot of the layout
 * shown in an ImageView. onLayout registers the view as a global layout listener once. Each global
 * layout that happens before a snapshot is stored starts an AsyncTask: it enables the drawing
 * cache, waits 300 ms off the UI thread, then on the UI thread captures the cache at half size.
 * When the cache yields nothing, it draws the layout into a bitmap at 60% size instead. The bitmap
 * is held through a SoftReference. The scaling size is static, so the first capture in any
 * instance sets it for all later ones.
 */
package com.selrovik.wd2go.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selrovik.wd2go.util.Log;

import java.lang.ref.SoftReference;
import java.util.concurrent.TimeUnit;

public class SnapshotLinearLayout extends LinearLayout implements
        ViewTreeObserver.OnGlobalLayoutListener {
    static final String tag = Log.getTag(SnapshotLinearLayout.class);

    /**
     * Stops the listener from being added on every layout pass; stays false if the observer was
     * null, so a later layout tries again.
     */
    private boolean mOnLayoutCompleteListenerSet;

    /**
     * Soft, so the system may reclaim the snapshot under memory pressure; every reader checks
     * get() for null.
     */
    private SoftReference<Bitmap> mBitmap;

    /**
     * Set only once a bitmap has been stored; until then each global layout starts another
     * capture.
     */
    private boolean mLayoutCompleteProcessed;

    /**
     * Static and shared by all instances, together with mDisplayHeight. It is filled from the
     * first captured bitmap and then reused as the base for scaling. Example: a first cache of
     * 1080x720 fixes a 540x360 snapshot for every later instance, whatever its own size.
     */
    private static float mDisplayWidth = 0;

    private static float mDisplayHeight = 0;

    public SnapshotLinearLayout(Context context) {
        super(context);
    }

    public SnapshotLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SnapshotLinearLayout(Context context, AttributeSet attrs,
                                int defStyle) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!mOnLayoutCompleteListenerSet) {
            ViewTreeObserver observer = getViewTreeObserver();
            if (observer != null) {
                observer.addOnGlobalLayoutListener(this);
                mOnLayoutCompleteListenerSet = true;
            }
        }
    }

    @Override
    public void onGlobalLayout() {
        // After the first stored snapshot, the next call takes the else branch and unregisters the
        // listener.
        if (!mLayoutCompleteProcessed) {
            new AsyncTask<Void, Void, Object>() {

                @Override
                protected void onPreExecute() {
                    // Turn on drawing cache to create the getDrawingCache
                    setDrawingCacheEnabled(true);
                    // Get dimensions of this group
                    int parentHeight = getHeight();
                    int parentWidth = getWidth();
                    // Layout this group
                    layout(0, 0, parentWidth, parentHeight);
                    System.gc();
                }

                @Override
                protected Object doInBackground(Void... params) {
                    try {
                        // This pause is the only work off the UI thread; it delays the capture in
                        // onPostExecute by about 300 ms.
                        TimeUnit.MILLISECONDS.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Object result) {
                    // Skips the cache path when an earlier pass already stored a bitmap that is
                    // still alive.
                    if (mBitmap == null || mBitmap.get() == null) {
                        try {
                            // A failure here is only logged; this method then falls back to
                            // drawing onto a Canvas.
                            buildDrawingCache(true);
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                        // The argument true asks for the auto-scaled cache, the same one built
                        // just above.
                        Bitmap b = getDrawingCache(true);
                        if (b != null && !b.isRecycled()) {
                            // Only the first successful capture across all instances sets the
                            // static size.
                            if (mDisplayWidth == 0 || mDisplayHeight == 0) {
                                mDisplayWidth = b.getWidth();
                                mDisplayHeight = b.getHeight();
                            }
                            try {
                                // Scales to half the static size, e.g. 1080x720 becomes 540x360;
                                // the source cache bitmap is recycled once the copy exists.
                                mBitmap = new SoftReference<Bitmap>(Bitmap.createScaledBitmap(b,
                                        (int) (mDisplayWidth * 0.5f),
                                        (int) (mDisplayHeight * 0.5f), true));
                                b.recycle();
                                mLayoutCompleteProcessed = true;
                            } catch (Exception e) {
                                Log.e(tag, e.getMessage(), e);
                            }
                        }
                        // Turn off the drawing cache that was used for the bitmap
                        setDrawingCacheEnabled(false);
                    }
                    View child = getChildAt(0);
                    if (child != null) {
                        // Fallback used when the cache produced nothing or the SoftReference has
                        // been cleared.
                        if (mBitmap == null || mBitmap.get() == null) {
                            int layoutWidth = getWidth();
                            int layoutHeight = getHeight();
                            // Example: a 1000x500 layout gives a 600x300 bitmap.
                            int w = (int) (0.6f * layoutWidth);
                            int h = (int) (0.6f * layoutHeight);
                            // Returns before storing anything, so the flag stays false and the
                            // next global layout retries.
                            if (w <= 0 || h <= 0) {
                                return;
                            }
                            // ARGB_4444 uses two bytes per pixel, half the memory of ARGB_8888.
                            Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
                            Canvas c = new Canvas(b);
                            View v = SnapshotLinearLayout.this;
                            // Measures and lays out this layout at the bitmap size so draw fills
                            // the canvas; the layout keeps these bounds afterwards.
                            v.measure(
                                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
                            );


                            v.layout(0, 0, w, h);
                            draw(c);
                            // If the cache path never set the static size, this 60% bitmap sets
                            // it.
                            if (mDisplayWidth == 0 || mDisplayHeight == 0) {
                                mDisplayWidth = b.getWidth();
                                mDisplayHeight = b.getHeight();
                            }
                            try {
                                mBitmap = new SoftReference<Bitmap>(b);
                                mLayoutCompleteProcessed = true;
                            } catch (Exception e) {
                                Log.e(tag, e.getMessage(), e);
                            }
                        }

                        // Change the internal layout to the bitmap and force
                        // center image
                        if (mBitmap != null) {
                            // Reads the reference once into a local, so the bitmap cannot be
                            // reclaimed between the check and its use.
                            Bitmap bitmap = mBitmap.get();
                            if (bitmap != null) {

                                ImageView iv = new ImageView(getContext());
                                iv.setLayoutParams(new LayoutParams(
                                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                iv.setAdjustViewBounds(true);
                                iv.setImageBitmap(bitmap);
                                iv.setVisibility(View.VISIBLE);

                                // The first child is hidden and removed, and the ImageView is
                                // appended after any remaining children.
                                child.setVisibility(View.GONE);
                                removeView(child);
                                addView(iv);
                            }
                        }
                    }
                }

            }.execute();
        } else {
            // removeOnGlobalLayoutListener exists from API 16 (Jelly Bean); on older versions the
            // listener stays registered and each later call ends here.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        }
    }

    /**
     * Recycles the stored snapshot and drops the reference; if the SoftReference was already
     * cleared, mBitmap is left as it is.
     */
    public void recycle() {
        if (mBitmap != null) {
            Bitmap b = mBitmap.get();
            if (b != null) {
                b.recycle();
                mBitmap = null;
            }
        }
    }

}
