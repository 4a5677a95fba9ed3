/*
 * Adds a system state query to OrionDeviceAgent, with an isRefresh flag passed on each call.
 */
package com.selrovik.wd2go.core;

import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.SystemState;

public interface SystemReportingAgent extends OrionDeviceAgent {
	/**
	 * get system state
	 */
	public SystemState getSystemState(Device device, boolean isRefresh);

}
