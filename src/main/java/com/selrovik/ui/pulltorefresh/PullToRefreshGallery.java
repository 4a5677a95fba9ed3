/*
 * Puts an Android Gallery into the pull-to-refresh base as a horizontally scrolled view. It
 * overrides the base's readiness hooks so that a pull can start when the first item is fully
 * inside the gallery's bounds and end when the last item is. An empty or missing adapter counts as
 * ready at both ends. getCurrentCount reports how many items the adapter holds, and getTotalCount
 * reads the declared total from a PullToRefreshAdapter.
 */
package com.selrovik.ui.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

public class PullToRefreshGallery extends PullToRefreshBase<Gallery> {
    public PullToRefreshGallery(Context context) {
        super(context);
    }

    public PullToRefreshGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullToRefreshGallery(Context context, Mode mode) {
        super(context, mode);
    }

    public PullToRefreshGallery(Context context, Mode mode, AnimationStyle animStyle) {
        super(context, mode, animStyle);
    }

    @Override
    public final Orientation getPullToRefreshScrollDirection() {
        return Orientation.HORIZONTAL;
    }

    @Override
    protected Gallery createRefreshableView(Context context, AttributeSet attrs) {
        return new Gallery(context, attrs);
    }

    @Override
    protected boolean isReadyForPullStart() {
        return isFirstItemVisible();
    }

    @Override
    protected boolean isReadyForPullEnd() {
        return isLastItemVisible();
    }

    private boolean isFirstItemVisible() {
        final Adapter adapter = mRefreshableView.getAdapter();

        if (null == adapter || adapter.isEmpty()) {
            return true;

        } else {

            // Positions 0 and 1 both pass here; child 0's left edge must then be at or right of
            // the gallery's own left edge.
            if (mRefreshableView.getFirstVisiblePosition() <= 1) {
                View firstVisibleChild = mRefreshableView.getChildAt(0);
                if (firstVisibleChild != null) {
                    return firstVisibleChild.getLeft() >= mRefreshableView.getLeft();
                }
            }
        }

        // Not ready when the first visible position is above 1 or there is no child at index 0.
        return false;
    }

    private boolean isLastItemVisible() {
        final Adapter adapter = mRefreshableView.getAdapter();

        if (null == adapter || adapter.isEmpty()) {
            return true;
        } else {
            final int lastItemPosition = mRefreshableView.getCount() - 1;
            final int lastVisiblePosition = mRefreshableView.getLastVisiblePosition();

            // Accepts the last or the next-to-last item: with 10 items, lastItemPosition is 9, so
            // visible positions 8 and 9 pass.
            if (lastVisiblePosition >= lastItemPosition - 1) {
                // getChildAt counts from the first visible item, so the adapter position is
                // shifted to a child index; positions 3 to 8 make the last child index 5.
                final int childIndex = lastVisiblePosition - mRefreshableView.getFirstVisiblePosition();
                final View lastVisibleChild = mRefreshableView.getChildAt(childIndex);
                if (lastVisibleChild != null) {
                    return lastVisibleChild.getRight() <= mRefreshableView.getRight();
                }
            }
        }

        return false;
    }

    @Override
    protected int getCurrentCount() {
        int itemCount = 0;

        if (mRefreshableView != null && mRefreshableView.getAdapter() != null) {
            itemCount = mRefreshableView.getAdapter().getCount();
        }
        return itemCount;
    }

    @Override
    protected int getTotalCount() {
        // Stays -1 when the gallery or its adapter is missing, or when the adapter is not a
        // PullToRefreshAdapter.
        int totalCount = -1;

        if (mRefreshableView != null && mRefreshableView.getAdapter() != null) {
            SpinnerAdapter adapter = mRefreshableView.getAdapter();
            if (adapter instanceof PullToRefreshAdapter) {
                totalCount = ((PullToRefreshAdapter) adapter).getTotalCount();
            }
        }

        return totalCount;
    }
}
