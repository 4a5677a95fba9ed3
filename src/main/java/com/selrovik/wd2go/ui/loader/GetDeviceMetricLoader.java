/*
 * Collects the connection mode for a device fixed at construction, and its firmware version when
 * the device has none stored, into one DeviceMetrics object. The varargs passed to execute are
 * ignored.
 */
package com.selrovik.wd2go.ui.loader;

import android.app.Activity;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.DeviceMetrics;
import com.selrovik.wd2go.util.StringUtils;

public class GetDeviceMetricLoader extends AsyncLoader<Device, Integer, DeviceMetrics> {

	private Device currentDevice;
	private DeviceMetrics deviceMetrics;
	
	public GetDeviceMetricLoader(Activity activity, Device currentDevice) {
		super(activity);
		this.currentDevice = currentDevice;
		this.deviceMetrics = new DeviceMetrics();
	}

	@Override
	protected DeviceMetrics doInBackground(Device... params) {
		
		deviceMetrics.setConnectionMode(mWdFileManager.getConnectionMode(currentDevice)); //Get connection mode
		// When firmwareVersion is already set on the device, the metrics firmware is left unset
		// rather than copied.
		if ( StringUtils.isEmpty(currentDevice.firmwareVersion) ) { //Get firmware
			deviceMetrics.setFirmware(mWdFileManager.getFirmwareVersion(currentDevice));
		}
		
		return deviceMetrics;
		
	}

}
