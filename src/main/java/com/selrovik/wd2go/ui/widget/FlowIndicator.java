package com.selrovik.wd2go.ui.widget;

import android.view.View;

/**
 * FlowIndicator, use to show screen No.
 * 
 */
public interface FlowIndicator {

	void setViewFlow(ViewFlow view);

	void onSwitched(View view, int position);
	
	/**
	 * Receives scroll offsets from the flow, current then old, horizontal then vertical.
	 */
	void onScrolled(int h, int v, int oldh, int oldv);
}
