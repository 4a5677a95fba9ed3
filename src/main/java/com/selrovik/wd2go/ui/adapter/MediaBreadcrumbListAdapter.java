/*
 * Shows a breadcrumb trail in a full-screen popup that holds a dimmed backdrop and a list panel,
 * and lets the user jump back along it. The constructor sizes the panel and builds the popup once;
 * setBreadcrumbData fills the shared entry list, and show or mBookMarkButtonListener opens the
 * popup below the parent view. A tap in the list, or a spinner selection through onItemSelected,
 * goes to mBookMarkListener, which acts on the entry's breadcrumbType and then closes the popup.
 * getView draws both the closed spinner row and the list or dropdown rows, switched by a flag.
 */
package com.selrovik.wd2go.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.media.fragment.AbstractFragment;
import com.selrovik.wd2go.media.model.WdFileMedia;
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as a spinner selection listener, so a selection goes through the same handling as a
 * tap in the popup list.
 */
public class MediaBreadcrumbListAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener {

	private static final String tag = Log.getTag(MediaBreadcrumbListAdapter.class);

	private MyDeviceActivity mActivity;
	private ArrayList<WdFileMedia> mBreadcrumbArrayList;
	private PopupWindow mBreadcrumbWindow;
	private View mBreadcrumbView;
	private ListView mBreadcrumbListView;
	private RelativeLayout backgroundContainer;
	private View mParentGroupView;
	/**
	 * Width in pixels of the list panel inside the popup; it is set in the constructor before
	 * initPopupWindow reads it.
	 */
	private int popWindowWidth = 0;
	private AbstractFragment.OnMediaBreadcrumbItemClickListener listener;
	
	public MediaBreadcrumbListAdapter  (MyDeviceActivity activity, View parentGroupView, AbstractFragment.OnMediaBreadcrumbItemClickListener listener) {
		this.mActivity = activity;
		int width = mActivity.getWdApplication().getWidth();
		int height = mActivity.getWdApplication().getHeight();
		int popupWidth = width / 2;
		// Phone example: on a 1080x1920 screen the panel is 1080*3/4 = 810 px wide.
		popWindowWidth = width * 3 / 4;
		// popupWidth becomes half of the longer screen side, and only non-phone layouts use it.
		if (height > width) {
			popupWidth = height / 2;
		}
		if (!mActivity.isPhone()) {
			// Non-phone example: on 1920x1200 popupWidth is 960, so the panel is 960*2/5 = 384 px;
			// on 1200x1920 the result is also 384.
			popWindowWidth = popupWidth * 2 / 5;
		}
		this.listener = listener;
		this.mParentGroupView = parentGroupView;
		// Must run after the width is computed, because the panel's layout params are built from
		// popWindowWidth.
		initPopupWindow();
	}
	
	public void setMediaListener(AbstractFragment.OnMediaBreadcrumbItemClickListener listener) {
		this.listener = listener;
	}
	
	public void enableBreadcrumbButton(boolean enable) {
	}
	
	private void initPopupWindow() {
		// Builds the popup only once; later calls return early.
		if (mBreadcrumbWindow != null) {
			return;
		}
		//Header
		LayoutInflater mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mBreadcrumbView = mInflater.inflate(R.layout.actionbar_breadcrumb_window, null);
		
		// Created here so getCount and getItem work before the first setBreadcrumbData.
		mBreadcrumbArrayList = new ArrayList<WdFileMedia>();
		mBreadcrumbListView = (ListView) mBreadcrumbView.findViewById(R.id.breadcrumb_list);
		mBreadcrumbListView.setOnItemClickListener(mBookMarkListener);
		// This same adapter backs the popup's ListView as well as any spinner it is attached to.
		mBreadcrumbListView.setAdapter(this);
		
		//layout
		backgroundContainer = new RelativeLayout(mActivity);
		WindowManager.LayoutParams backgroundParmas = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		backgroundContainer.setLayoutParams(backgroundParmas);
		// Full-screen backdrop at 0x88 alpha black that dims whatever lies beneath the panel.
		backgroundContainer.setBackgroundColor(0x88000000);
		// A touch anywhere on the backdrop closes the popup (see mOnTouchListener).
		backgroundContainer.setOnTouchListener(mOnTouchListener);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(popWindowWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
		backgroundContainer.addView(mBreadcrumbView, params);
		// The popup fills the parent, so the backdrop covers the screen and the panel sits at its
		// top-left, moved right by the left margin set when it is shown.
		mBreadcrumbWindow = new PopupWindow(backgroundContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mBreadcrumbWindow.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.transparent));
		mBreadcrumbWindow.setOutsideTouchable(true);
		mBreadcrumbWindow.setFocusable(true);
		// Style 0 turns off the popup's show and hide animation.
		mBreadcrumbWindow.setAnimationStyle(0); 
	}
	
	public void setBreadcrumbData(List<WdFileMedia> breadcrumbList) {
		// A null list is ignored and the current entries stay.
		if (breadcrumbList != null) {
			// The list may have been set to null by a Device_List tap, so it is created again
			// here.
			if (mBreadcrumbArrayList == null) {
				mBreadcrumbArrayList = new ArrayList<WdFileMedia>();
			}
			mBreadcrumbArrayList.clear();
			// Entries are copied into this adapter's own list, so later changes to the caller's
			// list do not show up without another call.
			mBreadcrumbArrayList.addAll(breadcrumbList);
			
			notifyDataSetChanged();
		}
		
	}

	/**
	 * Toggles the popup: if it is hidden it opens, and if it is showing it closes.
	 */
	public View.OnClickListener mBookMarkButtonListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			try {
				if (mBreadcrumbWindow != null ) {
					if (!mBreadcrumbWindow.isShowing()) {
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mBreadcrumbView.getLayoutParams();
						// The cast is valid because initPopupWindow added the panel to a
						// RelativeLayout; the margin lines the panel's left edge up with the
						// anchor view.
						params.leftMargin = mParentGroupView.getLeft();
						mBreadcrumbView.setLayoutParams(params);
						// Opens the popup 2 px below the anchor view.
						mBreadcrumbWindow.showAsDropDown(mParentGroupView, 0, 2);
					} else {
						mBreadcrumbWindow.dismiss();
					}
				}
				
			} catch (Exception e) {
				Log.w(tag, "mBookMarkButtonListener -> onItemClick", e);
			}
		}
	};
	
	
	/**
	 * Routes a tapped entry by its breadcrumbType and then closes the popup; any exception is
	 * logged and swallowed.
	 */
	public AdapterView.OnItemClickListener mBookMarkListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	try {
        		// When isAccessLocalResource is true, no entry is handled; the else branch shows a
        		// toast and returns to the device list.
        		if (!mActivity.isAccessLocalResource()) {
        			WdFile wdFile = mBreadcrumbArrayList.get(position);
        			
        			// Device List
        			if (StringUtils.isEquals(wdFile.breadcrumbType, "Device_List")) {
        				// back to device list menu.
        				if (listener != null) {
        					listener.gotoRoot();
        				}
        				mActivity.openDrawer();
        				// After this, getCount returns 0 and getItem returns null until
        				// setBreadcrumbData builds a new list.
        				mBreadcrumbArrayList = null;
        			} else if (StringUtils.isEquals(wdFile.breadcrumbType, "Google Drive")
            				|| StringUtils.isEquals(wdFile.breadcrumbType, "Dropbox")
            				|| StringUtils.isEquals(wdFile.breadcrumbType, "SkyDrive")
            				|| StringUtils.isEquals(wdFile.breadcrumbType, "Box")
    						|| StringUtils.isEquals(wdFile.breadcrumbType, "Baidu myCloud")
            				|| StringUtils.isEquals(wdFile.breadcrumbType, "My_Book_Live")
            				|| StringUtils.isEquals(wdFile.breadcrumbType, "My_Book_Live_Duo")
            				|| StringUtils.isEquals(wdFile.breadcrumbType, "MyCloud")
            				|| StringUtils.isEquals(wdFile.breadcrumbType, "MY_NET_N900_ROUTER")
            				|| StringUtils.isEquals(wdFile.breadcrumbType, "MyCloudEX4")
            				|| StringUtils.isEquals(wdFile.breadcrumbType, "MyCloudEX2")
            				|| StringUtils.isEquals(wdFile.breadcrumbType, "MyCloudMIRROR")
            				|| StringUtils.isEquals(wdFile.breadcrumbType, "MyCloudMIRRORGen2")
            				|| StringUtils.isEquals(wdFile.breadcrumbType, "Avatar")
            				|| StringUtils.isEquals(wdFile.breadcrumbType, "Korra")
            				|| StringUtils.isEquals(wdFile.breadcrumbType, "Korra_plus")
            				|| StringUtils.isEquals(wdFile.breadcrumbType, "SDCard")
							|| StringUtils.isEquals(wdFile.breadcrumbType, "MyCloudDL2100")
							|| StringUtils.isEquals(wdFile.breadcrumbType, "MyCloudDL4100")
							|| StringUtils.isEquals(wdFile.breadcrumbType, "MyCloudEX2100")
							|| StringUtils.isEquals(wdFile.breadcrumbType, "MyCloudEX4100")
							|| StringUtils.isEquals(wdFile.breadcrumbType, "Glacier")
            				|| (mActivity.getCurrentDevice() != null 
            						&& mActivity.getCurrentDevice().deviceType != null 
            						&& StringUtils.isEquals(wdFile.breadcrumbType, mActivity.getCurrentDevice().deviceType.typeName))) {
            			if (!mActivity.onMediaBackPressed()) {
            				mActivity.gotoDeviceList();
            			}
        			}
        			// Media Breadcrumb
        			else if (StringUtils.isEquals(wdFile.breadcrumbType, "Folder") 
        					&& wdFile instanceof WdFileMedia) {
        				WdFileMedia wdMediaFile = (WdFileMedia) wdFile;
            			if (listener != null) {
            				listener.onMediaFolderClick(wdMediaFile);
            			}
        			}
        		}
        		else
        		{
        			Toast.makeText(mActivity.getBaseContext(), R.string.alert_no_network, 2000).show();
        			mActivity.gotoDeviceList();
        		}
        		
        		// The popup is closed after every tap, including entries whose type matched no
        		// branch.
        		if (mBreadcrumbWindow != null) {
        			mBreadcrumbWindow.dismiss();
        		}
        		
        	} catch (Exception e) {
        		Log.w(tag, "onItemClick -> mBreadcrumbWindow", e);
        	}
        }
	};
	
	
	/**
	 * Returning false lets the touch pass on after the dismiss.
	 */
	private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View view, MotionEvent event) {
			if (mBreadcrumbWindow != null && mBreadcrumbWindow.isShowing()) {
				mBreadcrumbWindow.dismiss();
			}
			return false;
		}
	};
	
	/**
	 * Dropdown rows pass true, so they show the icon and use the selector text colour.
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent, true);
	}

	/**
	 * The closed spinner row passes false, so it hides the icon and uses white text with an arrow.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent, false);
	}
	
	/**
	 * Reuses convertView when given and inflates breadcrumb_list_item otherwise. It returns null
	 * if the position has no entry, and logs any other exception and returns the view as it
	 * stands.
	 */
	private View getView(int position, View convertView, ViewGroup parent, boolean isDropdown) {
		View bookmarkView = convertView;
		try {
			// bookmark datas
			WdFile wdFile = getItem(position);
			if (wdFile == null) {
				return null;
			}
			// set Layout
			if (convertView == null) {
				LayoutInflater inflater = mActivity.getLayoutInflater();
				bookmarkView = inflater.inflate(R.layout.breadcrumb_list_item, null);
			}
			
			// set Values
			ImageView breadcrumbItemIcon = (ImageView) bookmarkView.findViewById(R.id.breadcrumb_list_icon);
			TextView breadcrumbItemTitle = (TextView) bookmarkView.findViewById(R.id.breadcrumb_list_title);
				// The title defaults to fullPath; only Folder, Here and Shares entries replace it.
				String fileType = wdFile.breadcrumbType;
				String bookmarkTitle = wdFile.fullPath;
				
				//set bookmark Icon
				if (fileType != null) {
					// Set icon drawable
					int resId = R.drawable.ic_breadcrumb_unknown;
					if (StringUtils.isEquals(fileType, "Device_List")) {//Device List
						resId = R.drawable.breadcrumb_device_list;
					} else if (StringUtils.isEquals(fileType, "Google Drive")) {//Google Drive
						resId = R.drawable.breadcrumb_google_drive;
					} else if (StringUtils.isEquals(fileType, "Dropbox")) {//Dropbox
						resId = R.drawable.breadcrumb_dropbox;
					} else if (StringUtils.isEquals(fileType, "SkyDrive")) {//SkyDrive
						resId = R.drawable.breadcrumb_skydrive;
					} else if (StringUtils.isEquals(fileType, "Box")) {//Box
						resId = R.drawable.breadcrumb_box;
					} else if (StringUtils.isEquals(fileType, "Baidu myCloud")) {//BaiduNetDisk
						resId = R.drawable.breadcrumb_baidu_netdisk;
					} else if (StringUtils.isEquals(fileType, "MyCloudMIRROR")) {//MyCloudMIRROR
						resId = R.drawable.breadcrumb_my_cloud_mirror;
					} else if (StringUtils.isEquals(fileType, "MyCloudMIRRORGen2")) {//MyCloudMIRROR_G2
						resId = R.drawable.breadcrumb_my_cloud_mirror;
					} else if (StringUtils.isEquals(fileType, "MyCloudEX4")) {//MyCloudEX4
						resId = R.drawable.breadcrumb_my_cloud_ex4;
					} else if (StringUtils.isEquals(fileType, "MyCloudEX2")) {//MyCloudEX2
						resId = R.drawable.breadcrumb_my_cloud_ex2;
					} else if (StringUtils.isEquals(fileType, "MyCloud") 
							|| StringUtils.isEquals(fileType, "WDCloud")) {//MyCloud
						resId = R.drawable.breadcrumb_my_cloud;
					} else if (StringUtils.isEquals(fileType, "My_Book_Live")) {//MyBookLive
						resId = R.drawable.breadcrumb_my_book_live;
					} else if (StringUtils.isEquals(fileType, "My_Book_Live_Duo")) {//MyBookLiveDuo
						resId = R.drawable.breadcrumb_my_book_live_duo;
					} else if (StringUtils.isEquals(fileType, "MY_NET_N900_ROUTER")) {//MY_NET_N900
						resId = R.drawable.breadcrumb_my_net_n900_router;
					}
					else if (StringUtils.isEquals(fileType, "SDCard")) {//Local SDCard
						resId = R.drawable.ic_breadcrumb_sdcard;
					}
					else if (StringUtils.isEquals(fileType, "Avatar")) {//Avatar
						resId = R.drawable.ic_breadcrumb_avatar;
					}
					else if (StringUtils.isEquals(fileType, "MyCloudDL2100")) {//Aurora
						resId = R.drawable.ic_breadcrumb_aurora;
					}
					else if (StringUtils.isEquals(fileType, "MyCloudDL4100")) {//Sprite
						resId = R.drawable.ic_breadcrumb_sprite;
					}
					else if (StringUtils.isEquals(fileType, "MyCloudEX4100")) {//Yellowstone
						resId = R.drawable.ic_breadcrumb_yellowstone;
					}
					else if (StringUtils.isEquals(fileType, "MyCloudEX2100")) {//Yosemite
						resId = R.drawable.ic_breadcrumb_yosemite;
					}
					else if (StringUtils.isEquals(fileType, "Glacier")) {//Glacier
						resId = R.drawable.ic_breadcrumb_glacier;
					} else if (StringUtils.isEquals(fileType, "Folder")) {//Folder
						resId = R.drawable.breadcrumb_folder;
						// Example: a Folder entry that is WdFileMedia shows getDisplayName() next
						// to the folder icon, and other types show name.
						bookmarkTitle = wdFile instanceof WdFileMedia ? ((WdFileMedia) wdFile).getDisplayName() : wdFile.name;
					} else if (StringUtils.isEquals(fileType, "Here")) {//Here
						resId = R.drawable.breadcrumb_here;
						bookmarkTitle = wdFile instanceof WdFileMedia ? ((WdFileMedia) wdFile).getDisplayName() : wdFile.name;
					} else if (StringUtils.isEquals("Shares", bookmarkTitle) && mActivity.getCurrentDevice() != null) {//Shares
						DeviceType deviceType = mActivity.getCurrentDevice().deviceType;
						if (deviceType != null && StringUtils.isEquals(fileType, deviceType.typeName)) {
							Bitmap image = deviceType.getBitmap();
							if (null != breadcrumbItemIcon && null != image) {
								breadcrumbItemIcon.setBackgroundDrawable(new BitmapDrawable(mActivity.getResources(), image));
								// -1 marks the icon as already set, so the resource step and
								// visibility changes below are skipped.
								resId = -1;
							}
						}
					}
					
					// In a closed row the icon and its container are hidden whatever resId was
					// chosen.
					if (resId != -1) {
						if (isDropdown) {
							breadcrumbItemIcon.setBackgroundResource(resId);
						}
						breadcrumbItemIcon.setVisibility(isDropdown ? View.VISIBLE : View.GONE);
						bookmarkView.findViewById(R.id.breadcrumb_list_icon_container).setVisibility(isDropdown ? View.VISIBLE : View.GONE);
					}
				}
				
				//Here is for showing device name when select the "Shares" item
				if (bookmarkTitle != null) {
					// The device name is displayed in place of the literal Shares title.
					if (StringUtils.isEquals("Shares", bookmarkTitle) && mActivity.getCurrentDevice() != null) {
						bookmarkTitle = mActivity.getCurrentDevice().getDeviceName(mActivity);
					}
					breadcrumbItemTitle.setText(bookmarkTitle);
					if (isDropdown) {
						breadcrumbItemTitle.setTextColor(mActivity.getResources().getColorStateList(R.drawable.text_selector_font1));
					} else {
						breadcrumbItemTitle.setTextColor(ContextCompat.getColor(mActivity,android.R.color.white));
						// The up arrow shows only when there is more than one entry to pick; with
						// one entry no drawable is set.
						breadcrumbItemTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, getCount() > 1?R.drawable.ic_menu_breadcrumb_spinner_up:0, 0);
					}
				}
		} catch (Exception e) {
			Log.e(tag, "getView", e);
		}
		return bookmarkView;
	}



	@Override
	public long getItemId(int position) {
		// Each row reports id 0, so positions are the only identity.
		return 0;
	}

	@Override
	public WdFile getItem(int position) {
		try {
			if (mBreadcrumbArrayList == null) {
				return null;
			}
			return mBreadcrumbArrayList.get(position);
		} catch (Exception e) {
			Log.e(tag, "getItem", e);
			return null;
		}
	}

	@Override
	public int getCount() {
		try {
			if (mBreadcrumbArrayList == null) {
				return 0;
			}
			return mBreadcrumbArrayList.size();
		} catch (Exception e) {
			Log.e(tag, "getItem", e);
			return 0;
		}
	}
	
	/**
	 * Same positioning as the toggle listener, but it only opens and does nothing if the popup is
	 * already showing.
	 */
	public void show() {
		if (mBreadcrumbWindow != null && !mBreadcrumbWindow.isShowing()) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mBreadcrumbView.getLayoutParams();
			params.leftMargin = mParentGroupView.getLeft();
			mBreadcrumbView.setLayoutParams(params);
			mBreadcrumbWindow.showAsDropDown(mParentGroupView, 0, 2);
		}
	}
	
	public void dismiss() {
		if (mBreadcrumbWindow != null && mBreadcrumbWindow.isShowing()) {
			mBreadcrumbWindow.dismiss();
		}
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		mBookMarkListener.onItemClick(parent, view, position, id);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

}
