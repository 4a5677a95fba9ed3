/*
 * Wraps a BaseAdapter, forwards every adapter query to it, and fades in each row the first time
 * its position reaches getView. A single high-water mark tracks the rows already shown, so rows
 * scrolled back into view are not animated; only an invalidation of the data set rearms them.
 * animateIn staggers the starts: a row requested soon after the previous start waits one animation
 * delay after it. A gap longer than one duration plus one delay begins a new batch after the
 * initial delay.
 */
package com.selrovik.ui.pulltorefresh.animations;

import android.animation.ObjectAnimator;
import android.database.DataSetObserver;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * Wraps an adapter so that each row fades in the first time it is shown. Rows appearing together
 * start one after the other, animationDelay apart.
 */
public class AlphaInAnimationAdapter extends BaseAdapter implements WrapperListAdapter {

    private final BaseAdapter mAdapter;
    private long mInitialDelayMillis = 150;
    private long mAnimationDelayMillis = 100;
    private long mAnimationDurationMillis = 300;
    /**
     * Highest position animated so far; -1 means none.
     */
    private int mLastAnimatedPosition = -1;
    /**
     * Uptime at which the latest scheduled fade begins, which may lie in the future; -1 before the
     * first fade.
     */
    private long mLastAnimationStart = -1;

    /**
     * The list view is the one the adapter is set on; rows are tracked by position only.
     */
    public AlphaInAnimationAdapter(BaseAdapter adapter, ListView listView) {
        mAdapter = adapter;
        // Relays the wrapped adapter's changes to this adapter's own observers, such as the list
        // view it is set on.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                // Invalidation rearms the fade for every row. A plain change does not, so newly
                // appended rows still fade in but existing ones do not.
                mLastAnimatedPosition = -1;
                notifyDataSetInvalidated();
            }
        });
    }

    public void setInitialDelayMillis(long delayMillis) {
        mInitialDelayMillis = delayMillis;
    }

    public void setAnimationDelayMillis(long delayMillis) {
        mAnimationDelayMillis = delayMillis;
    }

    public void setAnimationDurationMillis(long durationMillis) {
        mAnimationDurationMillis = durationMillis;
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return mAdapter;
    }

    @Override
    public int getCount() {
        return mAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mAdapter.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return mAdapter.hasStableIds();
    }

    @Override
    public int getItemViewType(int position) {
        return mAdapter.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return mAdapter.getViewTypeCount();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return mAdapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return mAdapter.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = mAdapter.getView(position, convertView, parent);
        // Rows at or below the mark are returned without animation.
        if (position > mLastAnimatedPosition) {
            mLastAnimatedPosition = position;
            animateIn(view);
        }
        return view;
    }

    private void animateIn(View view) {
        long now = SystemClock.uptimeMillis();
        long delay;
        if (mLastAnimationStart < 0 || now - mLastAnimationStart > mAnimationDurationMillis + mAnimationDelayMillis) {
            // A fresh batch of rows, e.g. the first screen of the list.
            delay = mInitialDelayMillis;
        } else {
            // Example with the defaults: a previous start at 1000 and now at 1050 give a delay of
            // 50, so this row starts at 1100; at now 1500, the gap of 500 exceeds 400 and a new
            // batch waits 150.
            delay = Math.max(0, mLastAnimationStart + mAnimationDelayMillis - now);
        }
        mLastAnimationStart = now + delay;
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        animator.setStartDelay(delay);
        animator.setDuration(mAnimationDurationMillis);
        // Alpha is set to 0 at once, so the row stays hidden until the delayed fade begins.
        view.setAlpha(0f);
        animator.start();
    }
}
