/*
 * Builds a horizontally scrolling row of menu buttons inflated through the given activity, keyed
 * by button ID so they can be selected, enabled, relabeled and removed. A click or
 * setCurrentMenuChanged turns the chosen button white with the highlight background, greys the
 * previous one and reports the ID to the registered WDScrollMenuListener; setCurrentMenu
 * highlights without reporting. Whenever buttons are added or removed, or the scroll view reports
 * a changed layout, every button is resized to an equal share of the screen width, or of a third
 * of it on a landscape pad. The activity passed in must be non-null for addMenu and resizing to
 * work.
 */
package com.selrovik.wd2go.ui.widget;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ui.activity.AbstractActivity;

import java.util.HashMap;
import java.util.Map;

public class WDScrollMenu {

	private WDScrollMenuButton currentButton;
	private WDHorizontalScrollView _scrollview;
	private LinearLayout buttonGroup;
	private WDScrollMenuListener _listener;
	/**
	 * Background for the selected button. Popup menus use roundrectnot, the same as unselected
	 * buttons, so there only the text colour shows the selection.
	 */
	private int roundLayoutId = R.layout.roundrect_black;
	
	/**
	 * Adding a button with an ID already present replaces the map entry while the older view stays
	 * in the row.
	 */
	private Map<Integer, WDScrollMenuButton> _buttonMap;
	
	private ButtonListener _btnListener = new ButtonListener();
	
	private AbstractActivity _currentActivity;
	
	public WDScrollMenu(AbstractActivity currentContext, boolean isPopupMenu)
	{
		this._currentActivity = currentContext;
		_buttonMap = new HashMap<Integer, WDScrollMenuButton>();
		if (_currentActivity != null)
		{
			_scrollview = (WDHorizontalScrollView)_currentActivity.getLayoutInflater().inflate(R.layout.scrollmenu, null);
			buttonGroup = (LinearLayout) _scrollview.findViewById(R.id.scrolllinearLayout);
			if (_scrollview != null)
			{
				_scrollview.setVerticalScrollBarEnabled(false);
				_scrollview.setHorizontalScrollBarEnabled(false);
				_scrollview.setScrollViewListener(new ScrollViewListenerImpl());
				if(isPopupMenu) {
					roundLayoutId = R.layout.roundrectnot;
				}
				else {
					roundLayoutId = R.layout.roundrect_black;
				}
			}
		}
	}
	
	public View getWDScrollMenuView()
	{
		return _scrollview;
	}
	
	public boolean addMenu(String title, final int buttonID, final int imgSrcID, final int disImgSrcID)
	{
		boolean ret = false;
		// A null title adds nothing and returns false. New buttons start with the disabled image
		// and dark grey text until enableWDButton turns them on.
		WDScrollMenuButton button = (WDScrollMenuButton) _currentActivity.getLayoutInflater().inflate(R.layout.scrollbutton, null);
		if (button != null && title != null)
		{
			button.setText(title);
			button.setImgSrcID(imgSrcID);
			button.setDisImgSrcID(disImgSrcID);
			button.setTabImageEnable(false);
			button.setButtonID(buttonID);
			button.setOnClickListener(_btnListener);
			_buttonMap.put(buttonID, button);
			buttonGroup.addView(button);
			adjustButtonRec();
			ret = true;
		}
		return ret;
	}

	public void setCurrentMenu(final int buttonID)
	{
		// ID 15 clears the selection: the current button is greyed and forgotten, and nothing is
		// highlighted unless 15 is also registered. No listener call is made here.
		if (buttonID == 15 && currentButton != null){ //restore background of current button.
			currentButton.setBackgroundResource(R.layout.roundrectnot);
			currentButton.setTextColor(Color.GRAY);	
			currentButton = null;
		}
		WDScrollMenuButton button =  _buttonMap.get(buttonID);
		if (button != null)
		{
			if (currentButton != null)
			{
				currentButton.setBackgroundResource(R.layout.roundrectnot);
				currentButton.setTextColor(Color.GRAY);
			}
			currentButton = button;
			currentButton.setTextColor(Color.WHITE);
			button.setBackgroundResource(roundLayoutId);
		}
	}
	
	
	/**
	 * Indices 0 and 2 make sure buttons 9 and 16 are present and label button 11 Cut. Index 1
	 * removes 9 and 16 and labels 11 Upload. Any other index changes nothing.
	 */
	public void adjustEditMenus(int index) {
		switch (index) {
			case 0:
				restoreDownLoadButton();
				restoreCopyButton();
				this.setBtnText(11, "Cut");
				break;
			case 1:
				removeMenuButton(9);
				removeMenuButton(16);
				this.setBtnText(11, "Upload");
				break;
			case 2:
				restoreDownLoadButton();
				restoreCopyButton();
				this.setBtnText(11, "Cut");
				break;
			default:
				break;
		}
	}
	
	public WDScrollMenuButton getMenuButton(int btnId){
		return _buttonMap.get(btnId);
	}
	
	public void setBtnText(int btnId, String title){
		Button btn = getMenuButton(btnId);
		if (btn != null){
			btn.setText(title);
		}
	}
	
	public void restoreDownLoadButton(){
		if (getMenuButton(9) == null){
			WDScrollMenuButton button = (WDScrollMenuButton) _currentActivity.getLayoutInflater().inflate(R.layout.scrollbutton, null);
			button.setText("Download");
			button.setImgSrcID(R.drawable.download_tab);
			button.setDisImgSrcID(R.drawable.download_tab_gray);
			button.setButtonID(9);
			button.setOnClickListener(_btnListener);
			button.setTabImageEnable(true);
			_buttonMap.put(button.getButtonID(), button);
			// The re-created button goes to the first slot of the row, already enabled.
			buttonGroup.addView(button, 0);
			adjustButtonRec();
		}
	}
	
	public void restoreCopyButton(){
		if (getMenuButton(16) == null){
			WDScrollMenuButton button = (WDScrollMenuButton) _currentActivity.getLayoutInflater().inflate(R.layout.scrollbutton, null);
			button.setText("Copy");
			button.setImgSrcID(R.drawable.copy_tab);
			button.setDisImgSrcID(R.drawable.copy_tab_gray);
			button.setButtonID(16);
			button.setOnClickListener(_btnListener);
			button.setTabImageEnable(true);
			_buttonMap.put(button.getButtonID(), button);
			// Inserted at child position 3, so the row must already hold at least three buttons or
			// addView throws.
			buttonGroup.addView(button, 3);
			adjustButtonRec();
		}
	}
	
	public void removeMenuButton(int btnId){
		// Removing from both the map and the row keeps later lookups and width sharing in step.
		buttonGroup.removeView(_buttonMap.remove(btnId));
		adjustButtonRec();
	}
	
	public void setCurrentMenuChanged(final int buttonID)
	{
		WDScrollMenuButton button =  _buttonMap.get(buttonID);
		if (button != null)
		{
			if (currentButton != null)
			{
				currentButton.setBackgroundResource(R.layout.roundrectnot);
				currentButton.setTextColor(Color.GRAY);
			}
			currentButton = button;
			currentButton.setTextColor(Color.WHITE);
			button.setBackgroundResource(roundLayoutId);
			// The listener is called directly here, so one must have been set before this method
			// is used.
			_listener.scrollMenuSelected(buttonID);
		}
	}
	
	public boolean enableWDButton(int buttonID, boolean enable)
	{
		boolean ret = false;
		WDScrollMenuButton button =  _buttonMap.get(buttonID);
		if (button != null)
		{
			button.setEnabled(enable);
			if (enable)
			{
				button.setTextColor(Color.WHITE);
			}
			else
			{
				// Disabling drops any highlight. Enabling does not restore it, so a re-enabled
				// selected button shows only white text until it is selected again.
				button.setBackgroundResource(R.layout.roundrectnot);
				button.setTextColor(Color.DKGRAY);
			}
			button.setTabImageEnable(enable);
			ret = true;
		}
		return ret;
	}
	
	public boolean isButtonEnabled(int buttonID)
	{
		boolean ret = false;
		WDScrollMenuButton button =  _buttonMap.get(buttonID);
		if (button != null)
			ret = button.isEnabled();
		
		return ret;
	}
	
	public int getCurrentSelectedMenu(){
		// 0 means nothing is selected.
		int result = 0;
		if (currentButton != null){
			result = currentButton.getButtonID();
		}
		return result;
	}

	class ScrollViewListenerImpl implements ScrollViewListener {

		@Override
		public void onScrollChanged(WDHorizontalScrollView scrollview, int x, int y,
				int oldx, int oldy) {
		}

		@Override
		public void onLayooutChanged(WDHorizontalScrollView scrollview,
				boolean changed, int x, int y, int oldx, int oldy) {
			if(changed) {
				WDScrollMenu.this.adjustButtonRec();
			}
		}
		
	}

	class ButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (v instanceof WDScrollMenuButton)
			{
				WDScrollMenuButton btn = (WDScrollMenuButton) v;
				if (btn != null)
				{
					// Clicking the button that is already selected changes nothing and sends no
					// event.
					if(currentButton == null || btn.getButtonID() != currentButton.getButtonID()) {
						if (currentButton != null)
						{
							currentButton.setBackgroundResource(R.layout.roundrectnot);
							currentButton.setTextColor(Color.GRAY);
						}
						currentButton = btn;
						currentButton.setTextColor(Color.WHITE);
						btn.setBackgroundResource(roundLayoutId);
						if (_listener != null)
						{
							_listener.scrollMenuSelected(btn.getButtonID());
						}
					}
				}
			}
		}		
	}
	
	private void adjustButtonRec(){
		 // On a landscape pad only a third of the display width is shared among the buttons.
		 int currentWidth=_currentActivity.getWindowManager().getDefaultDisplay().getWidth();//获取当前屏幕的宽度      
		 if (_currentActivity.isLandscapePad()) {//is landscape
			 currentWidth = currentWidth / 3;
		 }
         int currentHeight = (int)_currentActivity.getResources().getDimension(R.dimen.scroll_menu_bar_height);//获取菜单栏的高度
         adjustButtonRec(currentWidth, currentHeight);
	}
 
    /** 
     * 按菜单栏的宽度平分按钮宽度，并设置按钮高度
     */
    private void adjustButtonRec(int scrollWidth,int scrollHeight) { 
    	 int width = 0;
    	 int buttonCount = _buttonMap.size();
         // Equal share: a 720-pixel display with 4 buttons gives 180 each. On a 1280-pixel
         // landscape pad with 5 buttons each gets 85 + 15 = 100, a total of 500, more than the 426
         // shared out.
         width = scrollWidth / buttonCount;
         // Map values come in hash order, which does not matter because every button gets the same
         // size.
         Object[] buttons = _buttonMap.values().toArray();
         boolean isOverflow = _currentActivity.isLandscapePad() && buttonCount >= 5;
         if (buttons != null)
         {
        	 for (int i = 0; i < buttons.length; i++)
        	 {
        		 ((WDScrollMenuButton)buttons[i]).setWidth(isOverflow ?  width + 15 : width);
        		 ((WDScrollMenuButton)buttons[i]).setHeight(scrollHeight);
        	 }
        	 
         }
    }

	public void setWDScrollMenuListener(WDScrollMenuListener listener)
	{
		this._listener = listener;
	}

	public static interface WDScrollMenuListener
	{
		public void scrollMenuSelected(int menuID);
	}


}
