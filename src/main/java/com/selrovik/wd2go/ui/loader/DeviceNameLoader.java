/*
 * Fetches a device's name in the background through mWdFileManager's device agent. It returns null
 * when no device is given, or when the request throws a ResponseException, which is logged as a
 * warning.
 */
package com.selrovik.wd2go.ui.loader;

import android.app.Activity;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.util.Log;

public class DeviceNameLoader extends AsyncLoader<Device, Void, String> {
	public static final String TAG = Log.getTag(DeviceNameLoader.class);

	public DeviceNameLoader(Activity context) {
		super(context);
	}

	@Override
	protected String doInBackground(Device... params) {
		String name = null;
		Device device = null;
		if (params != null && params.length > 0) {
			device = params[0];
		}
		try {
			if (device != null) {
				name = mWdFileManager.getDeviceAgent(device).getDeviceName(device);
			}
		} catch (ResponseException responseException) {
			Log.w(TAG, responseException.getMessage(), responseException);
		}
		return name;
	}
}
