/*
 * Exposes the multi-scan discovery service. Each getInstance call returns a new instance.
 */
package com.selrovik.wd2go.service;

public class ScanDeviceService extends ScanDeviceService_multiScan {

	protected ScanDeviceService() {
	}

	public static ScanDeviceService getInstance() {
		return new ScanDeviceService();
	}
}
