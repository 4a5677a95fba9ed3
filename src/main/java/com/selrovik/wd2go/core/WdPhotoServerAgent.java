/*
 * Holds a settable server address and fetches the list of DeviceType, which may throw
 * ResponseException.
 */
package com.selrovik.wd2go.core;

import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.DeviceType;

import java.util.List;

public interface WdPhotoServerAgent {

	public String getServerAddress();
	public void setServerAddress(String serverAddress);
	public List<DeviceType> getDeviceTypeList()throws ResponseException;
}
