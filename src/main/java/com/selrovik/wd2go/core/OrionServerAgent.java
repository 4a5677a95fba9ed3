package com.selrovik.wd2go.core;

import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.Device;

/**
 * Talks to the server rather than a device, and does not extend OrionDeviceAgent.
 */
public interface OrionServerAgent {

	/**
	 * get server
	 */
	public String getOrionServer();
	
	/**
	 * set server
	 */
	public void setOrionServer(String server);

	/**
	 * active a device on the Cloud Device Management System
	 */
	public Device activate(String orionServerDeviceId) throws ResponseException;
	
	/**
	 * Get the address info of a device
	 */
	public Device getAddressInfo(Device device) throws ResponseException;

	/**
	 * Checking whether device has been deleted or not online by device id
	 */
	public void checkDeviceDeleted(Device device) throws ResponseException;

}
