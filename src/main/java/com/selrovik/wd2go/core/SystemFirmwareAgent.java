package com.selrovik.wd2go.core;

import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.FirmwareUpdate;

/**
 * Overloads the inherited one-argument getFirmwareUpdateStatus and, unlike it, declares no checked
 * exception.
 */
public interface SystemFirmwareAgent extends OrionDeviceAgent {
	/**
	 * Start firmware update on local device.
	 */
	public void startFirmwareUpdate(Device device) ;
	
	/**
	 * Get firmware updates on local device.
	 */
	public FirmwareUpdate getFirmwareUpdateStatus(Device device, boolean isRefresh) ;
}
