/*
 * Extends TabHost to draw the selected tab with a rounded highlight and the others with a plain
 * background, using a TabWidget, width and height supplied from outside. The caller sets the
 * widget and sizes, then calls init, which sizes and styles every tab; before init, tab switches
 * change pages without touching backgrounds. The first tab can be greyed and made unclickable
 * through setMyDeviceEnable. That flag and the current tab index are saved and restored with the
 * view state.
 */
package com.selrovik.wd2go.ui.widget;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class WdTabHost extends TabHost {

	private static final String tag = Log.getTag(WdTabHost.class);
	private TabWidget mTabWidget;
	private int mTabWidth;
	private int mTabHeight;
	
	private int currentEditTabIndex;  //用来记住所出入编辑状态的tab index
	
	protected final AtomicBoolean isMyDeviceEnable = new AtomicBoolean(true);
	
	/**
	 * Set at the end of init. Both tab-switch methods check it so backgrounds are never styled
	 * before the tabs are set up.
	 */
	private volatile boolean inited; 

	public WdTabHost(Context context) {
		super(context);
	}

	public WdTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setCurrentTab(int index) {
		// The old index is read before switching so its highlight can be cleared. The edit tab is
		// cleared too, then the new tab is highlighted last, so selecting the edit tab itself
		// still ends highlighted.
		int currentTabIndex = super.getCurrentTab();
		super.setCurrentTab(index);
		if (null != mTabWidget && inited) {
			mTabWidget.getChildAt(currentEditTabIndex).setBackgroundResource(R.layout.wd_menu_roundrectnot);
			mTabWidget.getChildAt(currentTabIndex).setBackgroundResource(R.layout.wd_menu_roundrectnot);
			mTabWidget.getChildAt(index).setBackgroundResource(R.layout.wd_menu_roundrect);
		}
	}
	
	/**
	 * 设置进入编辑状态时所在的tab页
	 * @param currentEditTab 进入编辑状态时所在的tab页
	 */
	public void setCurrentEditTabIndex(int currentEditTab){
		currentEditTabIndex = currentEditTab;
	}

	/**
	 * 切换到编辑状态所在的tab页，并更新tab背景
	 * @param currentEditTab 要选中的tab页
	 * @param currentTabIndex 取消选中的tab页
	 */
	public void setCurrentEditTab(int currentEditTab, int currentTabIndex){
		// Unlike setCurrentTab, this leaves the remembered edit tab alone and clears only the tab
		// passed in.
		super.setCurrentTab(currentEditTab);
		if (null != mTabWidget && inited){
			mTabWidget.getChildAt(currentTabIndex).setBackgroundResource(R.layout.wd_menu_roundrectnot);
			mTabWidget.getChildAt(currentEditTab).setBackgroundResource(R.layout.wd_menu_roundrect);
		}
	}

	/**
	 * 在初始化tabUI
	 */
	public void init() {		
		for (int i = 0; i < mTabWidget.getChildCount(); i++) {
			mTabWidget.getChildAt(i).getLayoutParams().height = mTabHeight;
			mTabWidget.getChildAt(i).getLayoutParams().width = mTabWidth;
			View view = mTabWidget.getChildAt(i);
			final TextView tv = (TextView) view.findViewById(android.R.id.title);
			tv.setTextColor(this.getResources().getColorStateList(android.R.color.white));
			tv.setGravity(Gravity.BOTTOM);
			
			// 3.x 版本使用较大的字号
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				tv.setTextSize(20f);
			}
			
			if (getCurrentTab() == i) {
				view.setBackgroundDrawable(this.getResources().getDrawable(R.layout.wd_menu_roundrect));
			} else {
				view.setBackgroundDrawable(this.getResources().getDrawable(R.layout.wd_menu_roundrectnot));
				// Tab 0 is greyed and made unclickable only when it is not the current tab.
				if (i == 0 && !isMyDeviceEnable.get()) { // tab0
					view.setClickable(false);
					tv.setTextColor(this.getResources().getColor(R.color.text_dark));
				} else {
					view.setClickable(true);
				}
			}
		}
		inited = true;
	}
	/**
	 * 忽略触屏模式的变化
	 * @param isInTouchMode 是否为onTouch状态
	 */
	@Override
	public void onTouchModeChanged(boolean isInTouchMode) {
	}
	
	@Override
	public TabWidget getTabWidget() {
		// Returns the widget from setTabWidget, so the result is null until that call.
		return mTabWidget;
	}
	
	/* (non-Javadoc)
	 * @see android.view.View#onSaveInstanceState()
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		ss.mTabIndex = getCurrentTab();
		ss.isMyDeviceEnable = isMyDeviceEnable.get();
		return ss;
	}

	/* (non-Javadoc)
	 * @see android.view.View#onRestoreInstanceState(android.os.Parcelable)
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state instanceof SavedState) {
			SavedState ss = (SavedState) state;
			super.onRestoreInstanceState(ss.getSuperState());
			// setCurrentTab restyles tabs only if init already ran, but setMyDeviceEnable touches
			// tab 0 directly, so the widget must be set by now.
			setCurrentTab(ss.mTabIndex);
			setMyDeviceEnable(ss.isMyDeviceEnable);
	    } else {
	        super.onRestoreInstanceState(state);
        }
	}
	
	public static class SavedState extends BaseSavedState {

		private int mTabIndex;
		private boolean isMyDeviceEnable;

		public SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(mTabIndex);
			// The boolean is written as 1 or 0 and read back as non-zero, in the order written.
			out.writeInt(isMyDeviceEnable ? 1 : 0);
		}

		public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		private SavedState(Parcel in) {
			super(in);
			mTabIndex = in.readInt();
			isMyDeviceEnable = in.readInt() != 0;
		}

	}
	
	public void setTabWidget(TabWidget tabWidget){
		this.mTabWidget = tabWidget;
	}
	
	public int getTabWidth() {
		return mTabWidth;
	}

	public void setTabWidth(int width) {
		this.mTabWidth = width;
	}
	
	public int getTabHeight() {
		return mTabHeight;
	}

	public void setTabHeight(int height) {
		this.mTabHeight = height;
	}
	public void setMyDeviceEnable(boolean b) {
		Log.format(tag, "isMyDeviceEnable=[%b]; flag=[%b]", isMyDeviceEnable.get(), b);
		// Succeeds only when the flag actually changes: true then false greys tab 0, and a second
		// false does nothing.
		if (isMyDeviceEnable.compareAndSet(!b, b)) {
			View tab0 = mTabWidget.getChildAt(0);
			tab0.setClickable(b);
			final TextView tv = (TextView) tab0.findViewById(android.R.id.title);
			tv.setTextColor(this.getResources().getColor(b ? android.R.color.white : R.color.text_dark));
		}
	}


}
