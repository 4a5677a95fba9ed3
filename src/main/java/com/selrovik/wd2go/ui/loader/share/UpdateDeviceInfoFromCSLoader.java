/*
 * Signs in with an email and password to get the devices of that account and saves sharing setup
 * data for them in the default shared preferences. doInBackground returns true only when at least
 * one device comes back, after setInitialSharingSetup has stored everything. Any exception leaves
 * the result false and keeps a ResponseException with code 0 in ex. onPostExecute then asks the
 * base class to show collected exceptions against the host device from DeviceManager.
 */
package com.selrovik.wd2go.ui.loader.share;

import android.app.Activity;
import android.content.SharedPreferences;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.ShareLinkingAgent;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.util.List;

public class UpdateDeviceInfoFromCSLoader extends AsyncLoader<Void, Integer, Boolean> {
	
	private static final String tag = Log.getTag(UpdateDeviceInfoFromCSLoader.class);
	
	private Activity mActivity;
	private ResponseException ex;
	String mEmailAddress;
	String mPassword;
	
	public UpdateDeviceInfoFromCSLoader(Activity context, String emailAddress,
			String password) {
		super(context, false);
		mActivity = context;
		mEmailAddress = emailAddress;
		mPassword = password;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		Boolean result = false;
		
		try {
			List<Device> deviceList = mWdFileManager.getEmailDevices(mEmailAddress, mPassword,
					true, false);
			if(deviceList != null && deviceList.size()>0){
				setInitialSharingSetup(true, deviceList, mEmailAddress);
				result = true;
			}
		} catch (Exception e) {
			ex = new ResponseException(0);
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		try {
			super.onPostExecute(result);
			Device hostDevice = DeviceManager.getInstance().getHostDevice();
			showExceptions(hostDevice, mActivity);
		} catch (Exception e) {
			Log.i(tag, e.getMessage(), e);
		}
	}
	
	/**
	 * <code>setInitialSharingSetup</code> stores the initial sharing setup flag and the
	 * user credentials and full name of each device
	 * @param deviceList 
	 * @param emailAddress 
	 */
	private void setInitialSharingSetup(boolean isDone, List<Device> deviceList, String emailAddress){
		// All values go into one editor and are committed together at the end, so an exception
		// that escapes the loop writes nothing.
		SharedPreferences.Editor preferenceEditor = mWdFileManager.getConfiguration().getDefaultSharedPreferences().edit();
		preferenceEditor.putBoolean("INITIAL_SHARING_SETUP_DONE", isDone);
		 for (Device device : deviceList) {
			 // Keys are built from the device's orion id; for id abc the keys are abc_USERID,
			 // abc_AUTHCODE and abcSHARING_USER_FULL_NAME, the last without an underscore.
			 preferenceEditor.putString(device.orionDeviceId+"_USERID",
						device.deviceUserId);
			 preferenceEditor.putString(device.orionDeviceId+"_AUTHCODE",
						device.deviceUserAuth);
				ShareLinkingAgent agent = mWdFileManager.getShareLinkAgent();
				String fname  = null;
				// A failed name lookup only logs, so the remaining devices are still stored; an
				// empty name stores no name key.
				try {
					fname = agent.getUsersFullName(device, emailAddress);
					if (!StringUtils.isEmpty(fname)) {
						preferenceEditor.putString(device.orionDeviceId+"SHARING_USER_FULL_NAME", fname);
					} else {
						Log.d(tag, "FullName for "+emailAddress+" not found");
					}
				} catch (ResponseException e) {
					Log.e(tag, e.getMessage());
				}
				
		}
		preferenceEditor.commit();
	}//setInitialSharingSetup
}
