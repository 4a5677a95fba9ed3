/*
 * Shows a WDScrollMenu of file actions (download, cut, delete, rename, email) in a focusable
 * PopupWindow below an anchor view. It enables each action from the current tab and selection of
 * the owning MyDeviceActivity. The constructors size the window and call initDeviceInfo, which
 * builds the menu and the popup. show and dismiss notify an optional OnEditMenuWindowListener.
 * enableEditButtons first enables every button and then restricts them per tab, using the numeric
 * ids given to addMenu.
 */
package com.selrovik.wd2go.ui.widget;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.Log;

public class ScrollEditMenuWindow implements View.OnKeyListener, View.OnTouchListener, PopupWindow.OnDismissListener {
    private static final String tag = Log.getTag(ScrollEditMenuWindow.class);
    
    private MyDeviceActivity mMyDeviceActivity;
	   
    WDScrollMenu mWdScrollMenu;
	private  PopupWindow mPopupWindow;
	private OnEditMenuWindowListener mOnMoveFileWindowListener;
	
    public interface OnEditMenuWindowListener{
        public void onDismiss();
        public void onShowing();
    }
		
    public void initDeviceInfo(MyDeviceActivity activity,WDScrollMenu.WDScrollMenuListener menuListener, int width ,int height) {
		mMyDeviceActivity = activity;
		
		// A new menu is built on each call, but the popup is created only when none exists, so it
		// keeps the view of the menu from the first call.
		mWdScrollMenu = new WDScrollMenu(mMyDeviceActivity, true);
		// Each number is the button id that enableWDButton uses later.
		mWdScrollMenu.addMenu("Download", 9, R.drawable.download_tab, R.drawable.download_tab_gray);
		mWdScrollMenu.addMenu("Cut", 11, R.drawable.move_tab, R.drawable.move_tab_gray);
		mWdScrollMenu.addMenu("Delete", 12, R.drawable.delete_tab, R.drawable.delete_tab_gray);
		mWdScrollMenu.addMenu("Rename", 13, R.drawable.rename_tab, R.drawable.rename_tab_gray);
		mWdScrollMenu.addMenu("EMail", 14, R.drawable.email_tab, R.drawable.email_tab_gray);
		mWdScrollMenu.setWDScrollMenuListener(menuListener);		

		if(mPopupWindow == null) {
			mPopupWindow = new PopupWindow(mWdScrollMenu.getWDScrollMenuView()
					, width, height, true);
		}
		
		// Outside-touch dismissal is set up together with a background drawable here.
		mPopupWindow.setBackgroundDrawable(mMyDeviceActivity.getResources().getDrawable(R.drawable.transparent));
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOnDismissListener(this);
    }
    
	public ScrollEditMenuWindow(MyDeviceActivity activity, boolean isAdjustWidth,WDScrollMenu.WDScrollMenuListener menuListener) {
		float mWdScrollMenuHeight = activity.getResources().getDimension(R.dimen.scroll_edit_menu_window_height);
		int localWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
		// When isAdjustWidth is true, the width is a third of the screen, for example 1080 becomes
		// 360. The height comes from a dimension resource truncated to int.
		initDeviceInfo(activity, menuListener ,  isAdjustWidth ? (localWidth / 3) : localWidth, (int)mWdScrollMenuHeight);
	}
	
	public ScrollEditMenuWindow(MyDeviceActivity activity, WDScrollMenu.WDScrollMenuListener menuListener , int width ,int height) {
		initDeviceInfo(activity, menuListener,width, height);
	}
	
    public void show(View view, boolean landscapePortrait) {
    	if (mPopupWindow != null) {
	        int res = R.style.EditMenuLeftInAnimation;
	        if (landscapePortrait) {
	            res = R.style.EditMenuRightInAnimation;
	        }
	        // The animation style is set after showAsDropDown, and update() then applies it to the
	        // shown window. A true landscapePortrait picks the right-in animation.
	        mPopupWindow.showAsDropDown(view);
	        mPopupWindow.setAnimationStyle(res);
	        mPopupWindow.update();
	        if(mOnMoveFileWindowListener != null) {
	            mOnMoveFileWindowListener.onShowing();
	        }
	        
	        // After showing, the menu is adjusted to the activity's current tab index.
	        mWdScrollMenu.adjustEditMenus(mMyDeviceActivity.getTabIndex());
    	}
    }
    
    /**
     * The listener's onDismiss fires whenever the popup exists, even if it was not showing. A
     * dismissal made by the popup itself goes to the empty onDismiss below and does not notify the
     * listener.
     */
    public void dismiss() {
    	if(mPopupWindow != null) {
	    	if(mPopupWindow.isShowing()) {
		    	mPopupWindow.dismiss();
	        }
	        if(mOnMoveFileWindowListener != null) {
	            mOnMoveFileWindowListener.onDismiss();
	        }
    	}
    }

    public PopupWindow getPopupWindow() {
        return mPopupWindow;
    }
    
    public void setOnMoveFileWindowListener(OnEditMenuWindowListener onMoveFileWindowListener) {
        mOnMoveFileWindowListener = onMoveFileWindowListener;
    }
    
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key-down of BACK dismisses; returning false still lets the event continue to
        // other handlers.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            dismiss();
        }
        return false;
    }

    public boolean onTouch(View v, MotionEvent event) {
        Log.i(tag, "onTouch !!!!!");
        return false;
    }
    
    public void onDismiss() {
    }
    
    private void resetButton(){
    	mWdScrollMenu.enableWDButton(9, true);
    	mWdScrollMenu.enableWDButton(11, true);
    	mWdScrollMenu.enableWDButton(16, true);
    	mWdScrollMenu.enableWDButton(12, true);
    	mWdScrollMenu.enableWDButton(13, true);
    	mWdScrollMenu.enableWDButton(14, true);	
    }       
    
    /**
     * Tab 0 uses selected device files, tab 1 selected locals and tab 2 selected activities. For
     * example, on tab 0 with one file, isPro true, and result and isDemo false, every button is
     * enabled. On tab 2 only delete can be enabled. On any other tab size stays 0, so delete and
     * email are disabled while the rest stay enabled from resetButton.
     */
    public void enableEditButtons(boolean isPro ,boolean result ,boolean isDemo){
    	int pos = mMyDeviceActivity.getTabIndex();
    	int size = 0;
    	boolean enableEmail = true;
    	resetButton();
    	switch (pos) {
		case 0:
			size = mMyDeviceActivity.getSelectedWdFiles().size();
			mWdScrollMenu.enableWDButton(9, size > 0 && isPro);
			mWdScrollMenu.enableWDButton(13, size==1 && isPro && !isDemo);
			mWdScrollMenu.enableWDButton(11, size > 0 && !result && !isDemo);
			mWdScrollMenu.enableWDButton(16, size > 0 && !result && !isDemo);
			
			break;
		case 1:
			size =mMyDeviceActivity.getSelectedLocals().size();
			mWdScrollMenu.enableWDButton(9, false);
			mWdScrollMenu.enableWDButton(13, size==1 && !isDemo && isPro && !result);
			mWdScrollMenu.enableWDButton(11, size>0 && !isDemo && isPro && !result);
			mWdScrollMenu.enableWDButton(16, size>0 && !isDemo && isPro && !result);
			break;
		case 2:
			enableEmail=false;
			size = mMyDeviceActivity.getSelectedWdActivities().size();
			mWdScrollMenu.enableWDButton(9, false);
			mWdScrollMenu.enableWDButton(13, false);
			mWdScrollMenu.enableWDButton(11, false);
			mWdScrollMenu.enableWDButton(16, false);
			break;
		default:
			break;
		}
    	    	
    	mWdScrollMenu.enableWDButton(12, size > 0 && isPro && !isDemo);
    	mWdScrollMenu.enableWDButton(14, size > 0 && enableEmail && isPro);
    }
    
    public void clearFocus(){
    	// Clears focus and then makes the menu view unfocusable, so it cannot take focus back.
    	mWdScrollMenu.getWDScrollMenuView().clearFocus();
    	mWdScrollMenu.getWDScrollMenuView().setFocusable(false);
    }
    
}
