/*
 * Feeds synthetic touch events to a PullToRefreshListView placed in a set-up activity and counts
 * the calls to its refresh listener. A short pull, or any pull in DISABLED mode, leaves the count
 * at zero. A pull well past the header triggers one refresh, and the view then stays refreshing
 * until onRefreshComplete.
 */
package com.selrovik.ui.pulltorefresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PullToRefreshListViewTest {

    /**
     * Sends one event at x = 50, with down time and event time both set to now, through
     * dispatchTouchEvent. This makes the view's touch interception run as it would for a real
     * finger, and the event is then recycled to the pool.
     */
    private static void touch(PullToRefreshListView view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 50, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void pullingDownPastTheHeaderRefreshesUntilComplete() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final PullToRefreshListView view = new PullToRefreshListView(activity);
        activity.setContentView(view);
        // Runs queued main-looper work so the view is laid out and its header measured before
        // getHeaderSize is read.
        shadowOf(Looper.getMainLooper()).idle();
        // A one-element array lets the anonymous listener change a count that the test reads.
        final int[] refreshes = {0};
        view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshes[0]++;
            }
        });
        assertTrue(view.getHeaderSize() > 0);

        // A short pull is let go before the header shows in full: no refresh.
        touch(view, MotionEvent.ACTION_DOWN, 10);
        touch(view, MotionEvent.ACTION_MOVE, 40);
        touch(view, MotionEvent.ACTION_MOVE, 50);
        touch(view, MotionEvent.ACTION_UP, 50);
        assertEquals(0, refreshes[0]);

        // The finger must travel the header size times FRICTION to show the whole header, plus 100
        // to spare, counted from the start at 10. For example, a 60 px header with a FRICTION of 2
        // gives 10 + 120 + 100 = 230.
        float pull = 10 + view.getHeaderSize() * PullToRefreshBase.FRICTION + 100;
        touch(view, MotionEvent.ACTION_DOWN, 10);
        touch(view, MotionEvent.ACTION_MOVE, 40);
        touch(view, MotionEvent.ACTION_MOVE, pull);
        touch(view, MotionEvent.ACTION_UP, pull);
        assertEquals(1, refreshes[0]);
        // The view keeps refreshing after the finger lifts and stops only when onRefreshComplete
        // is called.
        assertTrue(view.isRefreshing());

        view.onRefreshComplete();
        assertFalse(view.isRefreshing());
    }

    @Test
    public void disabledModeNeverRefreshes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PullToRefreshListView view = new PullToRefreshListView(activity);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        // Set after layout and before any touch, so every gesture below meets the disabled mode.
        view.setMode(PullToRefreshBase.Mode.DISABLED);
        final int[] refreshes = {0};
        view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshes[0]++;
            }
        });
        touch(view, MotionEvent.ACTION_DOWN, 10);
        touch(view, MotionEvent.ACTION_MOVE, 40);
        // Even a pull to 600 triggers nothing once the mode is DISABLED.
        touch(view, MotionEvent.ACTION_MOVE, 600);
        touch(view, MotionEvent.ACTION_UP, 600);
        assertEquals(0, refreshes[0]);
    }
}
