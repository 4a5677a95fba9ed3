/*
 * Supplies the readiness and item-count checks that PullToRefreshBase asks of a list or grid view.
 * The start and end checks compare the visible positions and the edges of the outermost children
 * with the list padding. Both checks report ready when there is no adapter or the adapter is
 * empty. The count checks first strip any WrapperListAdapter layers, so a wrapping adapter does
 * not hide the inner adapter's total. The pull direction is fixed to vertical.
 */
package com.selrovik.ui.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.WrapperListAdapter;

/**
 * Pull-to-refresh over a list or grid: a pull may start when its first item shows in full and
 * end when its last one does.
 */
public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T> {

    public PullToRefreshAdapterViewBase(Context context) {
        super(context);
    }

    public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Final, so subclasses cannot make the pull horizontal; PullToRefreshBase reads this during
     * construction to stack header, list and footer top to bottom.
     */
    @Override
    public final Orientation getPullToRefreshScrollDirection() {
        return Orientation.VERTICAL;
    }

    @Override
    protected boolean isReadyForPullStart() {
        final Adapter adapter = mRefreshableView.getAdapter();
        // With nothing to show, both ends count as reached, so an empty list can still be pulled.
        if (adapter == null || adapter.isEmpty()) {
            return true;
        }
        // Passes for a first visible position of 0 or 1. Child 0 is the topmost child on screen,
        // and the pull may start only if its top edge has not moved above the list's top padding.
        if (mRefreshableView.getFirstVisiblePosition() <= 1) {
            View first = mRefreshableView.getChildAt(0);
            if (first != null) {
                return first.getTop() >= mRefreshableView.getListPaddingTop();
            }
        }
        return false;
    }

    @Override
    protected boolean isReadyForPullEnd() {
        final Adapter adapter = mRefreshableView.getAdapter();
        if (adapter == null || adapter.isEmpty()) {
            return true;
        }
        // Example: with 20 items lastItemPosition is 19, so last visible positions 18 and 19 pass;
        // the child index is the adapter position minus the first visible one, e.g. 19 - 12 gives
        // child 7.
        final int lastItemPosition = mRefreshableView.getCount() - 1;
        final int lastVisiblePosition = mRefreshableView.getLastVisiblePosition();
        if (lastVisiblePosition >= lastItemPosition - 1) {
            View last = mRefreshableView.getChildAt(lastVisiblePosition - mRefreshableView.getFirstVisiblePosition());
            if (last != null) {
                // Ready only when that child's bottom lies at or above the view's height less its
                // bottom padding.
                return last.getBottom() <= mRefreshableView.getHeight() - mRefreshableView.getListPaddingBottom();
            }
        }
        return false;
    }

    @Override
    protected int getCurrentCount() {
        // Counts the innermost adapter's items, and 0 when no adapter is set.
        Adapter adapter = unwrap(mRefreshableView.getAdapter());
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected int getTotalCount() {
        Adapter adapter = unwrap(mRefreshableView.getAdapter());
        if (adapter instanceof PullToRefreshAdapter) {
            return ((PullToRefreshAdapter) adapter).getTotalCount();
        }
        if (adapter instanceof AdapterCountInterface) {
            return ((AdapterCountInterface) adapter).getTotalCount();
        }
        // -1 tells PullToRefreshBase the total is unknown, which keeps pulling from the end on
        // offer.
        return -1;
    }

    /**
     * Peels off WrapperListAdapter layers one by one; a null input comes back null because
     * instanceof is false for null.
     */
    private static Adapter unwrap(Adapter adapter) {
        while (adapter instanceof WrapperListAdapter) {
            adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
        }
        return adapter;
    }
}
