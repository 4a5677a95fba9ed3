/*
 * Backs a spinner-style breadcrumb control for the device-browsing activity. Each time the count
 * is asked, the list of WdFile entries is fetched again from the activity's file system. Each
 * entry is drawn with an icon chosen from its breadcrumbType and a label taken from fullPath or
 * name. The adapter is also the spinner's selection listener and hands each selection to
 * mBookMarkListener, which sets the file system's current folder, rebuilds the activity
 * breadcrumb, loads that folder from cache or from the cloud, and then trims the list. The closed
 * spinner face and the open dropdown rows are built by one private getView that differs only by
 * its dropdown flag.
 */
package com.selrovik.wd2go.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

 /**********
 *
 * 	breadcrumb adapter
 * 
 *
 *********/
public class BreadcrumbListAdapter extends BaseAdapter implements OnItemSelectedListener {

	/**
	 * Log tag used for every error and warning logged by this adapter.
	 */
	private static final String									tag				= Log.getTag(BreadcrumbListAdapter.class);
	private RelativeLayout										backgroundContainer;
	private MyDeviceActivity mActivity;
	/**
	 * Entries shown by the adapter. This reference is replaced on every getCount call, so it
	 * reflects whatever the file system returned most recently. Position 0 is always drawn as the
	 * current location.
	 */
	private List<WdFile>										mBreadcrumbArrayList;

	/**********
	 *
	 * 	Constructor
	 *
	 *********/
	public BreadcrumbListAdapter(MyDeviceActivity activity, View button) {
		mActivity 		 				= activity;
		int currentScreenWidth 			= mActivity.getWdApplication().getWidth();
		int currentScreenHeight 		= mActivity.getWdApplication().getHeight();
		int horizontalMenuCutOffWidth   = currentScreenWidth / 2;

		if (currentScreenHeight > currentScreenWidth) {
			int currentScreenCutOffHeight = currentScreenHeight / 2;
		}
		boolean isPhone 				= mActivity.isPhone();

		// Fills the list before the adapter is attached to any view, so getItem has data even
		// before getCount first runs.
		initPopupWindow();
	}

	public void clearList() {
				
		notifyDataSetChanged();
	}
	
	/**
	 * Takes the cloud-tab breadcrumb data from the activity's file system. When that data is null,
	 * a single "Folder" entry is used instead, so the first render has one row rather than none.
	 */
	private void initPopupWindow() {

		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Init Data ArrayList
		mBreadcrumbArrayList = mActivity.getWdFileSystem().getBreadcrumDataForCloudTab();
		if (mBreadcrumbArrayList == null) {
			mBreadcrumbArrayList = new ArrayList<WdFile>();
			WdFile tempFile = new WdFile();
			tempFile.breadcrumbType = "Folder";
			mBreadcrumbArrayList.add(tempFile);
		} 
	}

	public void enableBreadcrumbButton(boolean state) {
	}

	/*********
	 *
	 * 	delete breadcrum
	 *
	 ********/
	private void deleteBreadcrumb(int index) {
		if (index == 0) {
			return;
		}
		if (mBreadcrumbArrayList != null) {
			for (int i = 0; i < index; i++) {
				if (mBreadcrumbArrayList.size() == 1) {
					break;
				}
				mBreadcrumbArrayList.remove(0);
			}
		}
	}

	public void dismiss() {
	}

	public void show() {
	}

	/*************
	 *	
	 *	 Adapter's inner class
	 *
	 *************/
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		
			// The closed spinner face, built with the dropdown flag off.
			return getView(position, convertView, parent, false);		
		
		
	}

	@Override
	public WdFile getItem(int position) {
		// An empty or null list yields null. An out-of-range position throws inside the try, is
		// logged, and also yields null.
		try {
			if (mBreadcrumbArrayList != null && !mBreadcrumbArrayList.isEmpty()) {
				return mBreadcrumbArrayList.get(position);
			} else {
				return null;
			}
		} catch (Exception e) {
			Log.e(tag, "getItem", e);
		}

		return null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so the id passed to the listeners cannot tell entries apart; the
		// position is what identifies them.
		return 0;
	}

	@Override
	public int getCount() {
		// Re-fetches the list on every call, so the count and later getItem lookups follow the
		// file system's current breadcrumb. A null result gives a count of 0, which leaves the
		// spinner empty.
		mBreadcrumbArrayList = this.mActivity.getWdFileSystem().getBreadcrumDataForCloudTab();
		try {
			return mBreadcrumbArrayList == null ? 0 : mBreadcrumbArrayList.size();
		} catch (Exception e) {
			Log.e(tag, "getItem", e);
		}
		return 0;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {		
		// Rows of the open dropdown list, built with the dropdown flag on.
		return getView(position, convertView, parent, true);		
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {		
		// Forwards the spinner selection with the same arguments, so choosing an entry runs the
		// same navigation as a click. The field initializer has already run by the time any
		// selection can arrive.
		mBookMarkListener.onItemClick(parent, view, position, id);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Returns null when getItem finds no entry. A recycled convertView is reused; otherwise the
	 * row is inflated without a parent. Any exception is logged, and the possibly half-filled view
	 * is still returned.
	 */
	private View getView(int position, View convertView, ViewGroup parent, boolean isDropdown) {

		try {
			WdFile file = getItem(position);
			if (file == null)
				return null;
			if (convertView == null) {
				convertView = mActivity.getLayoutInflater().inflate(R.layout.breadcrumb_list_item, null);
			}

			ImageView icon = (ImageView) convertView.findViewById(R.id.breadcrumb_list_icon);
			TextView title = (TextView) convertView.findViewById(R.id.breadcrumb_list_title);

			String type = file.breadcrumbType;
			// The label defaults to fullPath. Folder and the three Korra storage types switch it
			// to name further down.
			String name = file.fullPath;
			// Set Image
			if (type != null) {
				// Used when type matches none of the literals below, unless the "Shares" branch
				// supplies a device bitmap.
				int resourceId = R.drawable.ic_breadcrumb_unknown;

				if (StringUtils.isEquals(type, "Device_List")) {
					resourceId = R.drawable.breadcrumb_device_list;
				} else if (StringUtils.isEquals(type, "Google Drive")) {
					resourceId = R.drawable.breadcrumb_google_drive;
				} else if (StringUtils.isEquals(type, "Dropbox")) {
					resourceId = R.drawable.breadcrumb_dropbox;
				} else if (StringUtils.isEquals(type, "SkyDrive")) {
					resourceId = R.drawable.breadcrumb_skydrive;
				} else if (StringUtils.isEquals(type, "Box")) {
					resourceId = R.drawable.breadcrumb_box;
				} else if (StringUtils.isEquals(type, "Baidu myCloud")) {
					resourceId = R.drawable.breadcrumb_baidu_netdisk;
				} else if (StringUtils.isEquals(type, "MY_NET_N900_ROUTER")) {
					resourceId = R.drawable.breadcrumb_my_net_n900_router;
				} else if (StringUtils.isEquals(type, "My_Book_Live_Duo")) {
					resourceId = R.drawable.breadcrumb_my_book_live_duo;
				} else if (StringUtils.isEquals(type, "My_Book_Live")) {
					resourceId = R.drawable.breadcrumb_my_book_live;
				} else if (StringUtils.isEquals(type, "MyCloud") || StringUtils.isEquals(type, "WDCloud")) {
					resourceId = R.drawable.breadcrumb_my_cloud;
				} else if (StringUtils.isEquals(type, "MyCloudEX4")) {
					resourceId = R.drawable.breadcrumb_my_cloud_ex4;
				} else if (StringUtils.isEquals(type, "MyCloudEX2")) {
					resourceId = R.drawable.breadcrumb_my_cloud_ex2;
				} else if (StringUtils.isEquals(type, "MyCloudMIRROR") || StringUtils.isEquals(type, "MyCloudMIRRORGen2")) {
					resourceId = R.drawable.breadcrumb_my_cloud_mirror;
				} else if (StringUtils.isEquals(type, "Avatar")) {
					resourceId = R.drawable.ic_breadcrumb_avatar;
				} else if (StringUtils.isEquals(type, "Korra")) {
					resourceId = R.drawable.ic_breadcrumb_korra_selector;
				} else if (StringUtils.isEquals(type, "Korra_plus")) {
					resourceId = R.drawable.ic_breadcrumb_korra_plus_selector;
				} else if (StringUtils.isEquals(type, "MyCloudDL2100")) {
					resourceId = R.drawable.ic_breadcrumb_aurora;
				} else if (StringUtils.isEquals(type, "MyCloudDL4100")) {
					resourceId = R.drawable.ic_breadcrumb_sprite;
				} else if (StringUtils.isEquals(type, "MyCloudEX4100")) {
					resourceId = R.drawable.ic_breadcrumb_yellowstone;
				} else if (StringUtils.isEquals(type, "MyCloudEX2100")) {
					resourceId = R.drawable.ic_breadcrumb_yosemite;
				} else if (StringUtils.isEquals(type, "SDCard")) {
					resourceId = R.drawable.ic_breadcrumb_sdcard_selector;
				} else if (StringUtils.isEquals(type, "Glacier")) {
					resourceId = R.drawable.ic_breadcrumb_glacier;
				} else if (StringUtils.isEquals(type, "Folder")) {
					resourceId = R.drawable.breadcrumb_folder;
					name = file.name;
				} else if (StringUtils.isEquals(type, "KorraStorage")) {
					resourceId = R.drawable.ic_breadcrumb_korra_storage_selector;
					name = file.name;
				} else if (StringUtils.isEquals(type, "KorraSDCard")) {
					resourceId = R.drawable.ic_breadcrumb_korra_sdcard_selector;
					name = file.name;
				} else if (StringUtils.isEquals(type, "KorraUSB")) {
					resourceId = R.drawable.ic_breadcrumb_korra_usb_selector;
					name = file.name;
				} else if (StringUtils.isEquals("Shares", name) && mActivity.getCurrentDevice() != null) {
					DeviceType deviceType = mActivity.getCurrentDevice().deviceType;
					if (deviceType != null && StringUtils.isEquals(type, deviceType.typeName)) {
						Bitmap bitmap = deviceType.getBitmap();
						if (icon != null && bitmap != null) {
							BitmapDrawable drawable = new BitmapDrawable(mActivity.getResources(), bitmap);
							icon.setBackgroundDrawable(drawable);
							// the icon is already set from the device bitmap
							resourceId = -1;
						}
					}
				}

				// The first entry always shows the current-location icon, which also overrides the
				// device-bitmap case.
				if (position == 0) {
					resourceId = R.drawable.breadcrumb_here;
				}
				// Icons are drawn only in the dropdown. On the closed face the icon and its
				// container are GONE, so only the title shows.
				if (resourceId != -1) {
					if (isDropdown) {
						icon.setBackgroundResource(resourceId);
					}
					icon.setVisibility(isDropdown ? View.VISIBLE : View.GONE);
					convertView.findViewById(R.id.breadcrumb_list_icon_container).setVisibility(isDropdown ? View.VISIBLE : View.GONE);
				}
			}

			// Set Text
			if (name != null) {
				// A "Shares" entry is labelled with the current device's name instead of the path.
				if (StringUtils.isEquals("Shares", name) && mActivity.getCurrentDevice() != null) {
					String deviceName = mActivity.getCurrentDevice().getDeviceName(mActivity);
					name = deviceName;
				}
				title.setText(name);
				// Dropdown rows take a color state list; the closed face always uses white text.
				if (isDropdown) {
					title.setTextColor(mActivity.getResources().getColorStateList(R.drawable.text_selector_font1));
				} else {
					title.setTextColor(ContextCompat.getColor(mActivity, android.R.color.white));
				}
			}

			// The closed face shows a trailing spinner arrow only when there is more than one
			// entry. Dropdown rows pass 0, which clears the end drawable. This getCount call
			// fetches the list again.
			int resId = !isDropdown  && getCount() != 1? R.drawable.ic_menu_breadcrumb_spinner_up : 0;
			title.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);

		} catch (Exception e) {
			Log.e(tag, "getView", e);
		}

		return convertView;
	}

	/*********
	 *
	 * 	 BookMark File Object
	 * 
	 *
	 ********/
	public OnItemClickListener mBookMarkListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

			try {

				// check the location 
				boolean isLocalChecked = mActivity.isAccessLocalResource();				
				// An out-of-range position throws here. The catch below logs a warning, and
				// neither navigation nor trimming happens.
				WdFile tempFile = mBreadcrumbArrayList.get(position);
				String name = tempFile.fullPath;
				if (StringUtils.isEquals("Shares", name) && mActivity.getCurrentDevice() != null) {
					String deviceName = mActivity.getCurrentDevice().getDeviceName(mActivity);
					name = deviceName;
				}

				// Start at device root level
				if (StringUtils.isEquals(tempFile.breadcrumbType, "Device_List")) {
					
					// Device_List returns to the current device's root. The current folder is set
					// before setBreadscrumb so that the breadcrumb is rebuilt from the new folder.
					// The drawer is then opened.
					WdFile toFile = mActivity.getCurrentDevice().getRootFile();
					mActivity.getWdFileSystem().setCurrentFolder(toFile);

					mActivity.setBreadscrumb();

					if(isLocalChecked){	
						mActivity.loadCloudFileSystemFromCache(true, toFile, toFile);

					}else {					
						// On the cloud path the root is set as the current folder again just
						// before loading.
						mActivity.getWdFileSystem().setCurrentFolder(mActivity.getCurrentDevice().getRootFile());			
						mActivity.loadCloudFileSystem(true, false, true, toFile, toFile);
					}					

					// open the drawer
					mActivity.openDrawer();
				} else if (StringUtils.isEquals(tempFile.breadcrumbType, "Google Drive") || StringUtils.isEquals(tempFile.breadcrumbType, "Dropbox")
						|| StringUtils.isEquals(tempFile.breadcrumbType, "SkyDrive") || StringUtils.isEquals(tempFile.breadcrumbType, "Box")
						|| StringUtils.isEquals(tempFile.breadcrumbType, "Baidu myCloud") || StringUtils.isEquals(tempFile.breadcrumbType, "My_Book_Live")
						|| StringUtils.isEquals(tempFile.breadcrumbType, "My_Book_Live_Duo") || StringUtils.isEquals(tempFile.breadcrumbType, "MyCloud")
						|| StringUtils.isEquals(tempFile.breadcrumbType, "WDCloud")
						|| StringUtils.isEquals(tempFile.breadcrumbType, "MY_NET_N900_ROUTER")
						|| StringUtils.isEquals(tempFile.breadcrumbType, "MyCloudEX4") ||  StringUtils.isEquals(tempFile.breadcrumbType, "MyCloudEX2")
						|| StringUtils.isEquals(tempFile.breadcrumbType, "MyCloudMIRROR") || StringUtils.isEquals(tempFile.breadcrumbType, "MyCloudMIRRORGen2")
						|| StringUtils.isEquals(tempFile.breadcrumbType, "Avatar") || StringUtils.isEquals(tempFile.breadcrumbType, "Korra") 
						|| StringUtils.isEquals(tempFile.breadcrumbType, "Korra_plus") || StringUtils.isEquals(tempFile.breadcrumbType, "KorraStorage") 
						|| StringUtils.isEquals(tempFile.breadcrumbType, "KorraSDCard") || StringUtils.isEquals(tempFile.breadcrumbType, "KorraUSB") 
						|| StringUtils.isEquals(tempFile.breadcrumbType, "SDCard") || StringUtils.isEquals(tempFile.breadcrumbType, "MyCloudDL2100")
						|| StringUtils.isEquals(tempFile.breadcrumbType, "MyCloudDL4100") || StringUtils.isEquals(tempFile.breadcrumbType, "MyCloudEX4100")
						|| StringUtils.isEquals(tempFile.breadcrumbType, "MyCloudEX2100") || StringUtils.isEquals(tempFile.breadcrumbType, "Glacier")
						|| (mActivity.getCurrentDevice() != null && mActivity.getCurrentDevice().deviceType != null && StringUtils.isEquals(tempFile.breadcrumbType, mActivity.getCurrentDevice().deviceType.typeName)) ) {
					
					// The drawer title uses the label computed above, which is the device name for
					// a "Shares" entry.
					mActivity.setDrawerTitle(name);
					WdFile parent = tempFile;
					// A Korra storage entry stays as the target folder; every other type in this
					// group jumps to the current device's root.
					if (StringUtils.isEquals(tempFile.breadcrumbType, "KorraStorage")
							|| StringUtils.isEquals(tempFile.breadcrumbType, "KorraSDCard")
							|| StringUtils.isEquals(tempFile.breadcrumbType, "KorraUSB")) {
						// keep the selected storage as the current folder
					} else {
						parent = mActivity.getCurrentDevice().getRootFile();
					}
					// For an Avatar device, the target's fullPath is overwritten with "/Public" on
					// that WdFile object before it becomes the current folder.
					if(parent!=null&&parent.getDevice()!=null&&parent.getDevice().isAvatarDevice()){
						parent.fullPath = "/Public";
					}
					mActivity.getWdFileSystem().setCurrentFolder(parent);

					mActivity.setBreadscrumb();

					if(isLocalChecked){	
						mActivity.loadCloudFileSystemFromCache(true, parent, parent);

					}else {						
						mActivity.getWdFileSystem().setCurrentFolder(parent);			
						mActivity.loadCloudFileSystem(true, false, true, parent, parent);
						
					}
				
				} else if (StringUtils.isEquals(tempFile.breadcrumbType, "Folder")) {
					// The previous child folder is captured before the current folder changes,
					// then passed as the second argument to the load call. In this branch the
					// breadcrumb is rebuilt only after loading starts.
					WdFile oldFile = mActivity.getWdFileSystem().getCurrentChildFolder();

					mActivity.getWdFileSystem().setCurrentFolder(tempFile);

					if(isLocalChecked){
						mActivity.loadCloudFileSystemFromCache(true, tempFile, oldFile);
					}else{
						mActivity.loadCloudFileSystem(true, false, true, tempFile, oldFile);					
					}


					mActivity.setBreadscrumb();

				}
				// Trims the entries before the clicked one so that it moves to index 0 and gets
				// the current-location icon. The redraw then shows whatever the next getCount
				// fetch returns.
				deleteBreadcrumb(position);
				notifyDataSetChanged();

			} catch (Exception e2) {
				Log.w(tag, "onItemClick -> mBreadcrumbWindow", e2);
			}

		}

	};

	public OnClickListener mBookMarkButtonListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
		}
	};

	/**
	 * Returning false leaves every touch unconsumed, so the view's normal touch handling still
	 * runs.
	 */
	private View.OnTouchListener	mOnTouchListener	= new View.OnTouchListener() {
															public boolean onTouch(View v, MotionEvent event) {
																return false;
															}
														};

}
