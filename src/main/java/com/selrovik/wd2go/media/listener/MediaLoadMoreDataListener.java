/*
 * Adds a selection overload that takes an activity item instead of a list position.
 */
package com.selrovik.wd2go.media.listener;

import com.selrovik.wd2go.model.WdActivity;

public interface MediaLoadMoreDataListener extends LoadMoreDataListener {
    
	public void setSelection(WdActivity wdActivity);
}
