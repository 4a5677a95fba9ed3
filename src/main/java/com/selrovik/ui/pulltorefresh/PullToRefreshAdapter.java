/*
 * Base adapter that also carries a declared total item count, which is -1 until setTotalCount is
 * called.
 */
package com.selrovik.ui.pulltorefresh;

import android.widget.BaseAdapter;

public abstract class PullToRefreshAdapter extends BaseAdapter {
    protected int mTotalCount = -1;

    public void setTotalCount(int totalCount) {
        mTotalCount = totalCount;
    }

    public int getTotalCount() {
        return mTotalCount;
    }
}
