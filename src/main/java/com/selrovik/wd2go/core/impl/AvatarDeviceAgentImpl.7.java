package com.selrovik.wd2go.core.impl;

import android.text.TextUtils;
import com.selrovik.wd2go.OrionDeviceResponseException;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.UrlConstant;
import com.selrovik.wd2go.core.AvatarDeviceAgent;
import com.selrovik.wd2go.core.WdProgressBarListener;
import com.selrovik.wd2go.http.WdHttpClient;
import com.selrovik.wd2go.http.WdHttpResponse;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.util.Log;
import java.io.IOException;
import java.net.HttpURLConnection;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Device agent adding Avatar REST calls on top of the Orion 3.5G agent. Each call pins its own API
 * version in the path (2.1, 2.4.1 or 2.6), so moving one endpoint to a new version does not move
 * the others.
 */
public class AvatarDeviceAgentImpl extends Orion35GDeviceAgentImpl implements AvatarDeviceAgent {
	private static final String tag = Log.getTag(AvatarDeviceAgentImpl.class);

	/**
	 * Polls the device's job resource for jobId and reports through progressBarListener. activity
	 * and progressBarListener must be non-null once the device answers with a job. Returns false
	 * when there is no device, client, response or body, and true on completion or cancellation.
	 */
	protected boolean getSDCardPercentage(final long jobId, final Device device, final WdActivity activity, final WdProgressBarListener progressBarListener) throws Exception {
		if (device == null) {
			return false;
		}

		WdHttpResponse resp = null;
		try {
			final WdHttpClient httpClient = getWirelessHttpConnector();
			if (httpClient == null) {
				Log.w(tag, "httpClient is NULL!!!");
				return false;
			}
			
			// jobId is sent as its decimal text in the URL path.
			final String migrationID = String.valueOf(jobId);
			// Poll the job until it completes, is canceled or fails
			while (true) {
				resp = httpClient.executeGet(UrlConstant.format("%s/api/2.1/rest/jobs/%s?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}", 
						getLocalAddress(device), migrationID, device.deviceUserId, device.deviceUserAuth), true);
	
				if (resp == null) {
					return false;
				}
	
				resp.getAndCheckStatusCode(2, device.deviceType);
				if (resp.isSuccess()) {
					final String text = resp.getSimpleString();
	
					if (TextUtils.isEmpty(text)) {
						Log.w(tag, "JSON string is null!");
						return false;
					}
	
					if (Log.DEBUG.get()) {
						Log.d(tag, "JSON: " + text);
					}
	
					final JSONObject jsonObject = new JSONObject(text);
					final JSONObject jsonArray = jsonObject.getJSONObject("jobs");
					if (jsonArray == null) {
						return false;
					}
	
					final JSONArray arr = jsonArray.getJSONArray("job");
					if (arr == null) {
						return false;
					}
	
					// Only the first job in the array is read. An empty array makes getJSONObject
					// throw a JSONException out of this method.
					final JSONObject jobs = arr.getJSONObject(0);
					if (jobs == null) {
						continue;
					}
	
					// optLong yields 0 for a missing or non-numeric field, so an absent total_work
					// reads as an empty job rather than an error.
					long curSize = jobs.optLong("complete_work");
					long size = jobs.optLong("total_work");
					long finishTime = jobs.optLong("complete_time");
					final String statusStr = jobs.optString("status");
	
					if (TextUtils.equals(statusStr, "running")) {
						// A running job has its status set to -2 and falls through to the progress
						// update below. An unrecognised status also falls through, leaving
						// activity.status unchanged.
						activity.status = -2;
					} else if (TextUtils.equals(statusStr, "completed")) {
						// A completed job reporting a total_work of 0 is treated as 100
						if (size == 0) {
							size = 100;
						}
						activity.size = size;
						activity.downloadSize = size;
						activity.activityDate = finishTime;
						activity.status = 0;
						progressBarListener.onCompleted(activity);
						return true;
					} else if (TextUtils.equals(statusStr, "failed")) {
						// A failed job ends the poll by throwing a 400-coded
						// OrionDeviceResponseException to the caller; the finally block still
						// releases the response.
						throw new OrionDeviceResponseException(HttpURLConnection.HTTP_BAD_REQUEST);
					} else if (TextUtils.equals(statusStr, "canceled")) {
						// A canceled job also fires onCompleted and returns true. Callers tell it
						// apart from success only by activity.status being -1 instead of 0.
						activity.status = -1;
						activity.size = size;
						activity.downloadSize = size;
						activity.activityDate = finishTime;
						progressBarListener.onCompleted(activity);
						return true;
					}
	
					activity.size = size;
					activity.downloadSize = curSize;
	
					// Progress needs both counters and a finish time. With complete_work 40 and
					// total_work 100 the listener gets onProgress(activity, 40). At 100 of 100 it
					// completes only once complete_time is above 0; otherwise polling goes on.
					if (activity.downloadSize < size) {
						progressBarListener.onProgress(activity, activity.downloadSize);
					} else {
						if (finishTime > 0) {
							activity.activityDate = finishTime;
							progressBarListener.onCompleted(activity);
							// Leaving the loop here reaches the final return true, the same result
							// as the completed and canceled branches.
							break;
						}
					}
	
					// One-second pause between polls after a response has been processed.
					Thread.sleep(1000);
				}
			}
	
			return true;
		} finally {
			if (resp != null) {
				resp.release();
			}
		}
	}

	@Override
	public boolean getWiFiUpLinkStatus(final Device device) throws ResponseException {
		boolean enabled = false;
		
		if ((device == null) || !mNetworkManager.hasConnectivity()) {
			return enabled;
		}
		
		WdHttpResponse resp = null;
		try {
			final WdHttpClient client = getWirelessHttpConnector();

			if(null == client){
				Log.w(tag, "httpClient is NULL!!!");
				return enabled;
			}

			final String url;
			//authentication needed
			if (device.deviceUserId != null && device.deviceUserAuth != null){
				url = UrlConstant.format("%s/api/2.4.1/rest/wifi_client_configuration?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
						getLocalAddress(device), device.deviceUserId, device.deviceUserAuth);
			}
			//authentication not needed
			else {
				url = UrlConstant.format("%s/api/2.4.1/rest/wifi_client_configuration?format=${FORMAT}", getLocalAddress(device));
			}

			resp = client.executeGet(url, true);
			if(null == resp){
				return enabled;
			}
			resp.getAndCheckStatusCode(2, device.deviceType);
			if (resp.isSuccess()) {
				String text = resp.getSimpleString();
				
				if (TextUtils.isEmpty(text)) {
					Log.w(tag, "JSON string is null!");
					return enabled;
				}
				
				if(Log.DEBUG.get()){
					Log.d(tag, "JSON: " + text);
				}
				
				final JSONObject jsonObject = new JSONObject(text);
				JSONObject wifiClientConfig = jsonObject.getJSONObject("wifi_client_configuration");
				if(null == wifiClientConfig)
					return enabled;
			    String status = wifiClientConfig.getString("enabled");
			    if(status != null)
			    {
				    // Compared ignoring case, so "TRUE" also counts as enabled; any other value
				    // means disabled.
				    if("true".equalsIgnoreCase(status)){
				    	enabled = true;
				    }
				    else{
				    	enabled = false;
				    }
			    }
			}
		}
		catch(Exception ex){
			Log.d(tag, "Failed to getWiFiUpLinkStatus" + ex.getMessage());
			enabled = false;
		}
		finally {
			if (resp != null) {
				resp.release();
			}
		}
		
		return enabled;
	}

	@Override
	public boolean setWiFiUpLinkStatus(final Device device, final String status) throws ResponseException {
		boolean success = false;
		
		if ((device == null) || !mNetworkManager.hasConnectivity()) {
			return success;
		}
		
		WdHttpResponse resp = null;
		try {
			final WdHttpClient client = getWirelessHttpConnector();

			if(null == client){
				Log.w(tag, "httpClient is NULL!!!");
				return success;
			}

			final String url;
			//authentication needed
			if (device.deviceUserId != null && device.deviceUserAuth != null){
				url = UrlConstant.format("%s/api/2.4.1/rest/wifi_client_configuration?enable=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
						getLocalAddress(device), status, device.deviceUserId, device.deviceUserAuth);
			}
			//authentication not needed
			else {
				url = UrlConstant.format("%s/api/2.4.1/rest/wifi_client_configuration?enable=%s&format=${FORMAT}", getLocalAddress(device), status);
			}

			resp = client.executePut(url, true);
			if(null == resp){
				return success;
			}
			resp.getAndCheckStatusCode(2, device.deviceType);
			if (resp.isSuccess()) {
				String text = resp.getSimpleString();
				
				if (TextUtils.isEmpty(text)) {
					Log.w(tag, "JSON string is null!");
					return success;
				}
				
				if(Log.DEBUG.get()){
					Log.d(tag, "JSON: " + text);
				}
				
				final JSONObject jsonObject = new JSONObject(text);
				JSONObject wifiClientConfig = jsonObject.getJSONObject("wifi_client_configuration");
				if(null == wifiClientConfig)
					return success;
				String putStatus = wifiClientConfig.getString("status");
				if("success".equalsIgnoreCase(putStatus)){
					success = true;
				}
				else{
					success = false;
				}
			}
		}
		catch(Exception ex){
			Log.d(tag, "Failed to set WiFiUpLinkStatus" + ex.getMessage());
			success = false;
		}
		finally{
			if (resp != null) {
				resp.release();
			}
		}
		
		return success; 
	}

	@Override
	public boolean haveInternetAccess(final Device device) {
	    boolean hasInternetAccess = false;
	    
	    if (device == null) {
	        return hasInternetAccess;
	    }
	    
	    WdHttpResponse resp = null;

	    try {
	        final WdHttpClient client = getHttpConnector();
	        
	        if (null == client) {
	            Log.w(tag, "httpClient is NULL!!!");
	            return hasInternetAccess;
	        }

	        resp = new RetryTask(device) {
	            @Override
	            public WdHttpResponse doExecute(final WdHttpClient client, final Device device, final String url, final boolean dispatch) throws IOException {
	                    // authentication needed; without it there is no URL
	                    return client.executeGet(device.deviceUserId != null && device.deviceUserAuth != null
	                            ? UrlConstant.format("%s/api/2.1/rest/internet_access?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
	                                    AvatarDeviceAgentImpl.this.getLocalAddress(device), device.deviceUserId, device.deviceUserAuth)
	                            : null, true);
	            }       
	        }.execute();
	        
	        if (null == resp) {
	            return hasInternetAccess;
	        }
	        resp.getAndCheckStatusCode(2, device.deviceType);
	        if (resp.isSuccess()) {
	            String text = resp.getSimpleString();
	            
	            if (TextUtils.isEmpty(text)) {
	                Log.w(tag, "JSON string is null!");
	                return hasInternetAccess;
	            }
	            
	            if (Log.DEBUG.get()) {
	                Log.d(tag, "JSON: " + text);
	            }
	            
	            if (TextUtils.isEmpty(text)) {
	                Log.w(tag, "JSON string is null!");
	                return hasInternetAccess;
	            }
	            
	            if (Log.DEBUG.get()) {
	                Log.d(tag, "JSON: " + text);
	            }
	            
	            final JSONObject jsonObject = new JSONObject(text);
	            JSONObject internetAccessJSON = jsonObject.getJSONObject("internet_access");
	            if(null == internetAccessJSON)
	                return hasInternetAccess;
	            String resultStr =  internetAccessJSON.getString("connectivity");
	            if ("true".equalsIgnoreCase(resultStr)) {
	                hasInternetAccess = true;
	            } else {
	                hasInternetAccess = false;
	            }
	        }
	    } catch (Exception ex) {
	        Log.d(tag, "Failed to haveInternetAccess" + ex.getMessage());
	        hasInternetAccess = false;
	    }
	    finally {
	        if (resp != null) {
	            resp.release();
	        }
	    }
	    
	    return hasInternetAccess;   
	}

    /* (non-Javadoc)
     * @see com.selrovik.wd2go.core.AvatarDeviceAgent#getDriveLockStatus(com.selrovik.wd2go.model.Device)
     */
    @Override
    public boolean getDriveLockStatus(Device device) throws ResponseException {
        boolean enabled = false;
        
        if ((device == null) || !mNetworkManager.hasConnectivity()) {
            return enabled;
        }
        
        WdHttpResponse resp = null;
        try {
            final WdHttpClient client = getWirelessHttpConnector();

            if(null == client){
                Log.w(tag, "get Drive Lock status - httpClient is NULL!!!");
                return enabled;
            }

            //authentication needed
            resp = client.executeGet(UrlConstant.format(
                                    "%s/api/2.6/rest/device_security?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                                    getLocalAddress(device), device.deviceUserId, device.deviceUserAuth), true);
            
            if(null == resp){
                return enabled;
            }
            resp.getAndCheckStatusCode(2, device.deviceType);
            if (resp.isSuccess()) {
                String text = resp.getSimpleString();
                
                if (TextUtils.isEmpty(text)) {
                    Log.w(tag, "JSON string is null!");
                    return enabled;
                }
                
                if(Log.DEBUG.get()){
                    Log.d(tag, "JSON: " + text);
                }
                
                final JSONObject jsonObject = new JSONObject(text);
                JSONObject deviceSecurity = jsonObject.getJSONObject("device_security");
                if(null == deviceSecurity)
                    return enabled;
                // Case-sensitive: only the exact text "true" counts as locked.
                enabled = deviceSecurity.getString("locked").equals("true");
            }
        }
        catch(Exception ex){
            throw new ResponseException(ex);
        }
        finally {
            if (resp != null) {
                resp.release();
            }
        }
        
        return enabled;
    }

    /* (non-Javadoc)
     * @see com.selrovik.wd2go.core.AvatarDeviceAgent#setDriveLockState(com.selrovik.wd2go.model.Device, boolean)
     */
    @Override
    public boolean setDriveLockState(Device device, final boolean state) throws ResponseException {
        boolean success = false;
        
        if ((device == null) || !mNetworkManager.hasConnectivity()) {
            return success;
        }
        
        WdHttpResponse resp = null;
        try {
            final WdHttpClient client = getWirelessHttpConnector();

            if(null == client){
                Log.w(tag, "Setting Drive Lock state - httpClient is NULL!!!");
                return success;
            }

            //authentication needed
            resp = client.executePut(UrlConstant.format(
                                    "%s/api/2.6/rest/device_security?locked=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                                    getLocalAddress(device), state, device.deviceUserId, device.deviceUserAuth), true);
            
            if(null == resp){
                return success;
            }
            resp.getAndCheckStatusCode(2, device.deviceType);
            if (resp.isSuccess()) {
                String text = resp.getSimpleString();
                
                if (TextUtils.isEmpty(text)) {
                    Log.w(tag, "JSON string is null!");
                    return success;
                }
                
                if(Log.DEBUG.get()){
                    Log.d(tag, "JSON: " + text);
                }
                
                final JSONObject jsonObject = new JSONObject(text);
                JSONObject deviceSecurity = jsonObject.getJSONObject("device_security");
                if(null == deviceSecurity)
                    return success;
                String status = deviceSecurity.getString("status");
                success = "success".equalsIgnoreCase(status);
            }
        }
        catch(Exception ex){
            Log.d(tag, "Failed to set Drive Lock state" + ex.getMessage());
            throw new ResponseException(ex);
        }
        finally {
            if (resp != null) {
                resp.release();
            }
        }
        
        return success;
    }

    /* (non-Javadoc)
     * @see com.selrovik.wd2go.core.AvatarDeviceAgent#getFTPAccessStatus(com.selrovik.wd2go.model.Device)
     */
    @Override
    public boolean getFTPAccessStatus(Device device) throws ResponseException {
        boolean enabled = false;
        
        if ((device == null) || !mNetworkManager.hasConnectivity()) {
            return enabled;
        }
        
        WdHttpResponse resp = null;
        try {
            final WdHttpClient client = getWirelessHttpConnector();

            if(null == client){
                Log.w(tag, "get FTP Access status - httpClient is NULL!!!");
                return enabled;
            }

            //authentication needed
            resp = client.executeGet(UrlConstant.format(
                                    "%s/api/2.6/rest/network_services_configuration?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                                    getLocalAddress(device), device.deviceUserId, device.deviceUserAuth), true);
            
            if(null == resp){
                return enabled;
            }
            resp.getAndCheckStatusCode(2, device.deviceType);
            if (resp.isSuccess()) {
                String text = resp.getSimpleString();
                
                if (TextUtils.isEmpty(text)) {
                    Log.w(tag, "JSON string is null!");
                    return enabled;
                }
                
                if(Log.DEBUG.get()){
                    Log.d(tag, "JSON: " + text);
                }
                
                final JSONObject jsonObject = new JSONObject(text);
                JSONObject networkServicesConfiguration = jsonObject.getJSONObject("network_services_configuration");
                if(null == networkServicesConfiguration)
                    return enabled;
                // Case-sensitive match on enable_ftp, unlike the case-insensitive checks in the
                // Wi-Fi calls.
                enabled = networkServicesConfiguration.getString("enable_ftp").equals("true");
            }
        }
        catch(Exception ex){
            throw new ResponseException(ex);
        }
        finally {
            if (resp != null) {
                resp.release();
            }
        }
        
        return enabled;
    }

    /* (non-Javadoc)
     * @see com.selrovik.wd2go.core.AvatarDeviceAgent#setFTPAccessState(com.selrovik.wd2go.model.Device, boolean)
     */
    @Override
    public boolean setFTPAccessState(Device device, boolean state) throws ResponseException {
        boolean success = false;
        
        if ((device == null) || !mNetworkManager.hasConnectivity()) {
            return success;
        }
        
        WdHttpResponse resp = null;
        try {
            final WdHttpClient client = getWirelessHttpConnector();

            if(null == client){
                Log.w(tag, "Setting FTP Access state - httpClient is NULL!!!");
                return success;
            }

            //authentication needed
            resp = client.executePut(UrlConstant.format(
                                    "%s/api/2.6/rest/network_services_configuration?enable_ftp=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                                    getLocalAddress(device), state, device.deviceUserId, device.deviceUserAuth), true);
            
            if(null == resp){
                return success;
            }
            resp.getAndCheckStatusCode(2, device.deviceType);
            if (resp.isSuccess()) {
                String text = resp.getSimpleString();
                
                if (TextUtils.isEmpty(text)) {
                    Log.w(tag, "JSON string is null!");
                    return success;
                }
                
                if(Log.DEBUG.get()){
                    Log.d(tag, "JSON: " + text);
                }
                
                final JSONObject jsonObject = new JSONObject(text);
                JSONObject networkServicesConfiguration = jsonObject.getJSONObject("network_services_configuration");
                if(null == networkServicesConfiguration)
                    return success;
                String status = networkServicesConfiguration.getString("status");
                success = "success".equalsIgnoreCase(status);
            }
        }
        catch(Exception ex){
            Log.d(tag, "Failed to set FTP Access state" + ex.getMessage());
            throw new ResponseException(ex);
        }
        finally {
            if (resp != null) {
                resp.release();
            }
        }
        
        return success;
    }

}
