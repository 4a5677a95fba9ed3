/*
 * Puts an ExpandableListView inside the pull-to-refresh frame. For the end-pull limit it counts
 * groups rather than rows, reading the expandable adapter instead of the list's flat adapter.
 */
package com.selrovik.ui.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

public class PullToRefreshExpandableListView extends PullToRefreshAdapterViewBase<ExpandableListView> {

    public PullToRefreshExpandableListView(Context context) {
        super(context);
    }

    public PullToRefreshExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ExpandableListView createRefreshableView(Context context, AttributeSet attrs) {
        // attrs are passed on, so list attributes from the layout apply to the inner view.
        return new ExpandableListView(context, attrs);
    }

    /**
     * The groups held; the total comes from an adapter that implements AdapterCountInterface.
     */
    @Override
    protected int getCurrentCount() {
        ExpandableListAdapter adapter = mRefreshableView.getExpandableListAdapter();
        // Collapsed or expanded, each group counts once; with no adapter the count is 0.
        return adapter == null ? 0 : adapter.getGroupCount();
    }

    @Override
    protected int getTotalCount() {
        ExpandableListAdapter adapter = mRefreshableView.getExpandableListAdapter();
        // Any other adapter gives -1 (unknown), which keeps the end pull on offer.
        return adapter instanceof AdapterCountInterface ? ((AdapterCountInterface) adapter).getTotalCount() : -1;
    }
}
