/*
 * Puts a ListView inside the pull-to-refresh frame and adds setAdapter, so callers can set the
 * adapter without fetching the inner view first.
 */
package com.selrovik.ui.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshAdapterViewBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        return new ListView(context, attrs);
    }

    public void setAdapter(ListAdapter adapter) {
        // A WrapperListAdapter passed here is looked through by the inherited count methods.
        mRefreshableView.setAdapter(adapter);
    }
}
