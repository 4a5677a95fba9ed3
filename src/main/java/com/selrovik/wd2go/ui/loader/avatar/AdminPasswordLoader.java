/*
 * Checks, without a progress indicator, whether the first local user on a device is an admin with
 * a password set. doInBackground builds a LocalDevice from the device's name, model, local address
 * and UUID and asks the file manager for its users. onPostExecute only forwards the result to the
 * base class and logs anything it throws.
 */
package com.selrovik.wd2go.ui.loader.avatar;

import android.app.Activity;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.LocalDevice;
import com.selrovik.wd2go.model.LocalUser;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.util.List;

public class AdminPasswordLoader extends AsyncLoader<Integer, Integer, Boolean> {
	
	private Activity mActivity;
	private Device mDevice;
	private static final String tag = Log.getTag(AdminPasswordLoader.class);
	
	public AdminPasswordLoader( Activity activity, Device device ) {
		super(activity);
		mActivity = activity;
		mDevice = device;
		this.setShowProgress(false);
	}
	
	@Override
	protected Boolean doInBackground(Integer... params) {
		if (mDevice == null) {
			return false;
		}
		
		String DeviceName = mDevice.getDeviceName(mApplication);
		// An empty name or model falls back to the same fixed default.
		if (StringUtils.isEmpty(DeviceName)) {
			DeviceName = "My Passport";
		}
		String modelName = "My Passport";
		if (mDevice.deviceType != null && !StringUtils.isEmpty(mDevice.deviceType.modelName)) {
			modelName = mDevice.deviceType.modelName;
		}
		LocalDevice localDevice = new LocalDevice(DeviceName, modelName, mDevice.localAddress, mDevice.localUUID);
		try {
			List<LocalUser> users = mWdFileManager.getLocalUsers(localDevice);
			if (users != null && !users.isEmpty() && users.size() > 0) {
				// Only the first user counts; a null or empty list or a lookup exception yields
				// false.
				LocalUser localUser = users.get(0);
				return localUser.is_admin && localUser.is_password;
			}					
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
		
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		try {
			super.onPostExecute(result);
		} catch (Exception e) {
			Log.e(tag, "onPostExecute", e);
		}
	}

}
