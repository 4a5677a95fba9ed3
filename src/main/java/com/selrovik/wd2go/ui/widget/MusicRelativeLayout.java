/*
 * RelativeLayout that can block touches to its children. After setEnable(false), it intercepts
 * every touch event, so the children receive none until it is enabled again.
 */
package com.selrovik.wd2go.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class MusicRelativeLayout extends RelativeLayout {
	private boolean mEnable = true;
	public MusicRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MusicRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MusicRelativeLayout(Context context) {
		super(context);
	}
	public void setEnable(boolean enable){
		mEnable=enable;
	}
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true takes the gesture from the children. The default of true for mEnable lets
		// touches through.
		return !mEnable;
	}
}
