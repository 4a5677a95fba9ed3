/*
 * A ListView that clears its selector and overscroll drawables and pads short lists with a
 * ListViewHelper footer. The footer fills the screen height left below the title bar, divider,
 * optional tab bar and the rows themselves. setAdapter measures the rows against getAppHeight(),
 * which estimates the usable screen height per platform level and caches the window manager and
 * bar heights in fields. Lists backed by a WiFiListAdapter skip the padding. The height math needs
 * a MyDeviceActivity, taken from setActivity or else by casting the view's context.
 */
package com.selrovik.wd2go.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.adapter.WiFiListAdapter;
import com.selrovik.wd2go.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class GestureListView extends ListView {

    protected static final String TAG = Log.getTag(GestureListView.class);

    int mLastBottom = -1;
    /**
     * The footer currently attached, kept so the next setAdapter call can remove it before
     * measuring again.
     */
    private ListViewHelper listViewHelper;

    protected MyDeviceActivity mMyDeviceActivity;

    public GestureListView(Context context) {
        super(context);
        initGesture();
    }

    public GestureListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initGesture();
    }

    public GestureListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGesture();
    }

    public void initGesture() {
        setSelector(android.R.color.transparent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            Method mSetOverscrollFooter;
            Method mSetOverscrollHeader;
            try {
                // Both setters are looked up and invoked by reflection with a single null
                // argument, which clears each overscroll drawable. Any failure only logs its
                // message and leaves the defaults in place.
                mSetOverscrollFooter = GestureListView.class.getMethod("setOverscrollFooter", Drawable.class);
                mSetOverscrollHeader = GestureListView.class.getMethod("setOverscrollHeader", Drawable.class);
                try {
                    mSetOverscrollFooter.invoke(this, new Object[]{null});
                    mSetOverscrollHeader.invoke(this, new Object[]{null});
                } catch (IllegalArgumentException e) {
                    Log.i(TAG, e.getLocalizedMessage());
                } catch (IllegalAccessException e) {
                    Log.i(TAG, e.getLocalizedMessage());
                } catch (InvocationTargetException e) {
                    Log.i(TAG, e.getLocalizedMessage());
                }
            } catch (SecurityException e) {
                Log.i(TAG, e.getLocalizedMessage());
            } catch (NoSuchMethodException e) {
                Log.i(TAG, e.getLocalizedMessage());
            } catch (Exception e) {
                Log.i(TAG, e.getLocalizedMessage());
            }
        }
    }

    public void setActivity(MyDeviceActivity activity) {
        mMyDeviceActivity = activity;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // A null adapter gets no footer; it still takes focus and is passed to the superclass.
        if (adapter != null) {
            try {
                if (adapter instanceof WiFiListAdapter) {
                    super.setAdapter(adapter);
                    return;
                }
                // Removing the old footer first keeps repeated setAdapter calls from stacking
                // footers.
                if (listViewHelper != null) {
                    removeFooterView(listViewHelper);
                }
                // One row is the item height plus one divider; for example, 48 px plus 1 px gives
                // 49 px.
                float oneItemHeight = getResources().getDimensionPixelSize(R.dimen.mydevice_item_height) + getResources().getDimensionPixelSize(R.dimen.list_divider_height);
                int restHeight = calculateRestHeight(adapter, oneItemHeight);
                if (restHeight > 0) {
                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, restHeight);
                    listViewHelper = new ListViewHelper(getContext());
                    listViewHelper.setDrawInfo(oneItemHeight, restHeight);
                    listViewHelper.setLayoutParams(params);
                    // The footer is added before super.setAdapter, because older platform levels
                    // accept footers only before an adapter is set.
                    addFooterView(listViewHelper);
                }
            } catch (Exception e) {
                Log.e(TAG, "show listView helper exception ", e);
            }
        }
        requestFocus();
        super.setAdapter(adapter);
    }

    /**
     * Returns the pixel height left for the footer. For example, with an app height of 1000, a
     * title bar of 56, a divider of 1, no tab bar and 10 rows of 49 (490), it returns 1000 - 56 -
     * 1 - 490 - 0 = 453.
     */
    private int calculateRestHeight(ListAdapter adapter, float oneItemHeight) {
        int titleBarHeight = getResources().getDimensionPixelSize(R.dimen.title_bar_height);
        int dividerHeight = getResources().getDimensionPixelSize(R.dimen.list_divider_height);
        if (null == mMyDeviceActivity) {
            mMyDeviceActivity = (MyDeviceActivity) getContext();
        }
        int tabHeight = mMyDeviceActivity.isTabCursorLayoutShow() ? getResources().getDimensionPixelSize(R.dimen.second_title_height) : 0;

        int height = 0;
        int restHeight = 0;
        if (adapter != null && adapter.getCount() != 0) {       // has items  
            height = (int) (adapter.getCount() * oneItemHeight);
            restHeight = getAppHeight() - titleBarHeight - dividerHeight - height - tabHeight;
            // A gap no taller than one row is dropped, so no footer is added.
            if (restHeight <= oneItemHeight) {
                restHeight = 0;
            }
        } else {  // no items
            // An empty list reserves all the space below the bars.
            restHeight = getAppHeight() - titleBarHeight - dividerHeight - tabHeight;
        }
        return restHeight;
    }

    /**
     * Cached across calls; the bar heights are looked up again only while the status bar height is
     * still zero or less.
     */
    private int mStatusBarHeight = 0;
    private int navigation_bar_height = 0;
    private WindowManager wm = null;

    private int getAppHeight() {
        if (null == wm) {
            wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        }
        if (mStatusBarHeight <= 0) {
            try {
                // The status bar height comes from a resource id read from a field of the internal
                // dimension class, and the navigation bar height is added only if the platform
                // defines that resource.
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object obj = c.newInstance();
                Field field = c.getField("status_bar_height");
                int x = Integer.parseInt(field.get(obj).toString());
                mStatusBarHeight = getResources().getDimensionPixelSize(x);
                int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    navigation_bar_height = getResources().getDimensionPixelSize(resourceId);
                }
            } catch (Exception e) {
                Log.e(TAG, "get statusBar height exception", e);
            }
        }

        Display display = wm.getDefaultDisplay();
        int outHeight = 0;
        // Each platform level uses a different source. For example, above HONEYCOMB_MR2 with a raw
        // height of 1920, a status bar of 75 and a navigation bar of 145, the result is 1920 - 75
        // - 72 = 1773, as integer division halves 145 to 72.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            outHeight = dm.heightPixels - mStatusBarHeight;
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR2) {
            try {
                Method mt = display.getClass().getMethod("getRealHeight");
                outHeight = (Integer) mt.invoke(display) - mStatusBarHeight;
            } catch (Exception e) {
                DisplayMetrics dm = new DisplayMetrics();
                display.getMetrics(dm);
                // This fallback subtracts neither bar, so it returns the metrics height unchanged.
                outHeight = dm.heightPixels;
            }
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            try {
                Method mt = display.getClass().getMethod("getRawHeight");
                outHeight = (Integer) mt.invoke(display) - mStatusBarHeight - (navigation_bar_height) / 2;
            } catch (Exception e) {
                DisplayMetrics dm = new DisplayMetrics();
                display.getMetrics(dm);
                outHeight = dm.heightPixels - (navigation_bar_height) / 2;
            }
        }
        return outHeight;
    }

}
