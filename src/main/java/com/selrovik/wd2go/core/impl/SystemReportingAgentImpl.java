/*
 * Fetches a device's system state from its REST system_state endpoint and turns the JSON reply
 * into a SystemState. Remote requests go through a RetryTask whose doExecute builds the URL from
 * the device credentials. LAN requests build the same URL from the device's LAN address and call
 * the task's HTTP client directly. The parsed result is kept in the systemState field and returned
 * from it, and the response is released on every path.
 */
package com.selrovik.wd2go.core.impl;

import com.selrovik.wd2go.UrlConstant;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.SystemReportingAgent;
import com.selrovik.wd2go.http.WdHttpClient;
import com.selrovik.wd2go.http.WdHttpResponse;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.SystemState;
import com.selrovik.wd2go.util.Log;

import java.io.IOException;

import org.json.JSONObject;

public class SystemReportingAgentImpl extends Orion35GDeviceAgentImpl implements SystemReportingAgent {
	private static final String tag = Log.getTag(SystemReportingAgentImpl.class);
	/**
	 * Shared across calls. A null response returns null without touching it, while an exception
	 * resets it to null.
	 */
	SystemState systemState = null;

	public SystemReportingAgentImpl(WdFilesApplication wdFilesService) {
		super(wdFilesService);
	}
	
	@Override
	public SystemState getSystemState(Device device, boolean isRemote) { 
		WdHttpResponse response = null;
		try {
			RetryTask task = new RetryTask(device) {
				@Override
				public WdHttpResponse doExecute(WdHttpClient wdHttpClient,
						Device dvc, String url, boolean isR) throws IOException {
					WdHttpResponse response = null;
					// Without both the user id and the auth code, no request is sent and null is
					// returned.
					if(dvc.deviceUserId!=null && dvc.deviceUserAuth!=null){
						url = UrlConstant.format("%s/api/2.1/rest/system_state?format=${FORMAT}&device_user_id=%s&device_user_auth_code=%s",
								url, dvc.deviceUserId, dvc.deviceUserAuth);
						SystemReportingAgentImpl.this.updateTimeout(10000, 10000);
						response = wdHttpClient.executeGet(url, null, isR);
					}
					return response;
				}
			};
			if(isRemote){
				response = task.execute();
			}
			else{
				// The LAN path does not check the credentials, and it passes true as the third
				// executeGet argument where the remote path passes isR.
				String url = device.getLanUrl();
				WdHttpClient wdHttpClient = task.getWdHttpClient();
				url = UrlConstant.format("%s/api/2.1/rest/system_state?format=${FORMAT}&device_user_id=%s&device_user_auth_code=%s",
						url, device.deviceUserId, device.deviceUserAuth);
				updateTimeout(10000, 10000);
				response = wdHttpClient.executeGet(url, null, true);
			}		
			
			if (response != null) {
				String responseString = response.getSimpleString();
				JSONObject systemStateObject = new JSONObject(responseString);
				systemStateObject = systemStateObject.getJSONObject("system_state");
				if(systemStateObject==null){
					return null;
				}
				systemState = new SystemState();
				// org.json's getString throws when a key is missing, so any absent field ends in
				// the catch below and the method returns null.
				String value = systemStateObject.getString("status");
				systemState.setStatus(toSystemStatus(value));
				value = systemStateObject.getString("temperature");
				systemState.setTemparatureStatus(toStatus(value));
				value = systemStateObject.getString("smart");
				systemState.setSmartStatus(toStatus(value));
				value = systemStateObject.getString("volume");
				systemState.setVolumeStatus(toStatus(value));
				value = systemStateObject.getString("free_space");
				systemState.setFreespaceStatus(toStatus(value));
				value = systemStateObject.getString("reported_status");
				systemState.setReportedStatus(toStatus(value));
			} else {
				return null;
			}
		} 
		catch (Exception e) {
			Log.e(tag, "getSystemState exception ", e);
			systemState = null;
		} 
		finally {
			if (response != null) {
				response.release();
			}
		}
		return systemState;
	}
	
	private SystemState.SystemStatus toSystemStatus(String value){
		// Only "READY", in any letter case, maps to READY; every other value, such as "starting",
		// becomes INITIALIZING.
		if(value.equalsIgnoreCase("READY")){
			return SystemState.SystemStatus.READY;
		}else{
			return SystemState.SystemStatus.INITIALIZING;
		}
	}
	
	private SystemState.Status toStatus(String value){
		// Only "BAD", ignoring case, maps to BAD; any other value counts as GOOD.
		if(value.equalsIgnoreCase("BAD")){
			return SystemState.Status.BAD;
		}else{
			return SystemState.Status.GOOD;
		}
	}

}
