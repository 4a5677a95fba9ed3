/*
 * Package-private callback that receives scroll offset and layout changes from a
 * WDHorizontalScrollView.
 */
package com.selrovik.wd2go.ui.widget;

interface ScrollViewListener {	
	void onScrollChanged(WDHorizontalScrollView scrollView, int x, int y, int oldx, int oldy);    
    void onLayooutChanged(WDHorizontalScrollView scrollView, boolean changed, int x, int y, int w, int h);
}
