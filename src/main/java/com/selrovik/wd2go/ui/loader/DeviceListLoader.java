/*
 * Loads the device list in the background. Demo mode uses only the demo device; otherwise the
 * manager's devices are sorted and, the first time, checked for firmware upgrades. A non-empty
 * list goes to the activity with the drawer flag. An empty or null list shows the stored error, or
 * if there is none, opens the add-device screen and closes this one.
 */
package com.selrovik.wd2go.ui.loader;

import android.content.Intent;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.ui.activity.AddDeviceActivity;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.CompareUtils;

import java.util.ArrayList;
import java.util.List;

public class DeviceListLoader extends AsyncLoader<Boolean, Integer, List<Device>> {
	private MyDeviceActivity mActivity;
	private List<Device> mDevices;
	private ResponseException ex;
	private boolean mNeedOpenDrawer;

	public DeviceListLoader(MyDeviceActivity activity) {
		super(activity, false);
		mActivity = activity;
		setShowProgress(true);
	}

	@Override
	protected List<Device> doInBackground(Boolean... params) {
		List<Device> devices = null;
		try {
			// Without parameters the drawer flag defaults to true.
			if (params == null || params.length == 0) {
				mNeedOpenDrawer = true;
			} else {
				mNeedOpenDrawer = params[0];
			}
			
			if (mApplication.mIsDemo.get()) {
				Device demoDevice = mWdFileManager.getDemoDevice();
				devices = new ArrayList<Device>();
				devices.add(demoDevice);
			} else {
				devices = mWdFileManager.getDevices();
				CompareUtils.sortDeviceList(devices);
		
				if(!mWdFileManager.hasCheckedDeviceUpgrade())
				{//check the devices for firmware upgrades if not yet done
					checkForUpgradeDeviceFirmware(devices);
				}
			}
		} catch (Exception e) {
			// devices may still be null or hold a list fetched before the failure; the error is
			// shown only when that list is empty.
			ex = new ResponseException(0);
		}
		
		return devices;
	}

	@Override
	protected void onPostExecute(List<Device> devices) {
		super.onPostExecute(devices);
		if (devices != null && devices.size() > 0) {	
			mDevices = devices;
			mActivity.refreshAfterDeviceListLoad(mDevices, mNeedOpenDrawer);
		} else {
			if (ex != null) {	
				mActivity.showResponseError(ex);
			} else {
				Intent intent = new Intent();
				intent.setClass(mActivity, AddDeviceActivity.class);
				mActivity.startActivity(intent);				
				mActivity.finish();
			}
		}
	}
}
