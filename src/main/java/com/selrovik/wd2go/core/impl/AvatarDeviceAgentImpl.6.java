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
import com.selrovik.wd2go.model.WiFiClientAccessPoint;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device agent that adds remembered Wi-Fi access point handling and SD card import tracking, using
 * REST 2.1 calls to the device's local address.
 */
public class AvatarDeviceAgentImpl extends Orion35GDeviceAgentImpl implements AvatarDeviceAgent {
    
    private static final String tag = Log.getTag(AvatarDeviceAgentImpl.class);
    
    /**
     * Milliseconds. This is both the pause between connection checks and the connect/read timeout
     * for each check.
     */
    private static int INTERVAL = 15000;
    
    @Override
    public List<WiFiClientAccessPoint> getRmbWiFiClientList(Device device) throws ResponseException {
        if (device == null) {
            return null;
        }

        List<WiFiClientAccessPoint> wiFiClientAccessPointList = null;

        if (mNetworkManager.hasConnectivity()) {
            // The second timeout is raised from 15000 to 60000 only for this listing. The finally
            // block restores 15000/15000 on every exit path, including early returns.
            updateTimeout(15000, 60000);
            WdHttpResponse response = null;
            try {
                WdHttpClient httpClient = getWirelessHttpConnector();
                if (httpClient == null) {
                    Log.w(tag, "httpClient is NULL!!!");
                    return null;
                }

                String getWiFiClientList = UrlConstant.format("%s/api/2.1/rest/wifi_client_access_points?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                        getLocalAddress(device), device.deviceUserId, device.deviceUserAuth);
                response = httpClient.executeGet(getWiFiClientList, true);
                if (response == null) {
                    return null;
                }

                response.getAndCheckStatusCode(2, device.deviceType);

                if (response.isSuccess()) {
                    final String jsonStr = response.getSimpleString();
                    if (TextUtils.isEmpty(jsonStr)) {
                        Log.w(tag, "JSON string is null!");
                        return null;
                    } else if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + jsonStr);
                    }

                    final JSONObject js = new JSONObject(jsonStr);
                    JSONObject accessPointObject = js.getJSONObject("wifi_client_access_points");
                    JSONArray wiFiClientArray = accessPointObject.getJSONArray("wifi_ap_client_access_point");

                    if (null != wiFiClientArray) {

                        wiFiClientAccessPointList = new ArrayList<WiFiClientAccessPoint>();

                        for (int i = 0; i < wiFiClientArray.length(); i++) {

                            JSONObject wiFiClientObject = wiFiClientArray.getJSONObject(i);

                            if (wiFiClientObject != null) {
                                // getString throws when the key is absent. One malformed entry
                                // sends the whole call to the catch block, which returns null
                                // instead of a partial list.
                                String remembered = wiFiClientObject.getString("remembered");

                                // Only entries the device marks as remembered are returned. An
                                // array with none of them yields an empty list, not null.
                                if (null != remembered && "true".equalsIgnoreCase(remembered)) {
                                    String ssid = wiFiClientObject.getString("ssid");
                                    String mac = wiFiClientObject.getString("mac");
                                    long signal_strength = wiFiClientObject.getLong("signal_strength");
                                    String security_mode = wiFiClientObject.getString("security_mode");

                                    WiFiClientAccessPoint wiFiClientAccessPoint = new WiFiClientAccessPoint(ssid, mac,
                                            signal_strength, security_mode, remembered);
                                    wiFiClientAccessPointList.add(wiFiClientAccessPoint);
                                }

                            }
                        }

                    }

                }
            } catch (Exception e) {
                Log.d(tag, "Failed to get WiFiClientList, Reason: " + e.getMessage());
                return null;
            } finally {
                if (response != null) {
                    response.release();
                }
                updateTimeout(15000, 15000);
            }
        }

        // This is null when there is no connectivity, and also when the request did not succeed.
        return wiFiClientAccessPointList;
    }

    @Override
    public boolean removeRmbWiFiAccessPoint(Device device, String ssid) throws ResponseException {        
        return forgetWiFiAccessPoint(device, ssid);
    }
    
    /**
     * Polls the URL up to 4 times, sleeping INTERVAL before each attempt, and returns the device's
     * "connected" flag from the first reply that has one. It returns false on a JSON error, a null
     * client or response, cancellation, or when no reply carries the flag.
     */
    private boolean checkWifiConnectionAgain(String url, AtomicBoolean continueCheckWifiConnectionCanceler) throws Exception {
        boolean result = false;

        if (!StringUtils.isEmpty(url)) {
            int NUM = 4 ;
            int retryCount = 0;
            int timeOut = INTERVAL;
            WdHttpResponse response = null;

            for (int attempt = 0; attempt < NUM; attempt++) {
                try {
                    // The sleep comes before every attempt, including the first, so the first
                    // request goes out 15 s after the call. With 15 s timeouts as well, four
                    // attempts can take roughly 4 × (15 s + 30 s) in the worst case.
                    Thread.sleep(timeOut);

                    // The canceler means "keep going" while true. Once it reads false the loop
                    // stops, and result is still false here, because a set result always breaks
                    // out first.
                    if (continueCheckWifiConnectionCanceler != null && !continueCheckWifiConnectionCanceler.get()) {
                        return result;
                    }
                    
                    WdHttpClient httpClient = getWirelessHttpConnector();
                    if (httpClient == null) {
                        Log.w(tag, "httpClient is NULL!!!");
                        return false;
                    }

                    // Both timeouts equal the wait interval, 15000 ms, for each probe.
                    httpClient.setConnectionTimeout(timeOut);
                    httpClient.setSoTimeout(timeOut);

                    response = httpClient.executeGet(url, true);
                    if (response == null) {
                        return false;
                    }

                    if (response.isSuccess()) {
                        final String jsonStr = response.getSimpleString();
                        if (TextUtils.isEmpty(jsonStr)) {
                            Log.w(tag, "JSON string is null!");
                        }
                        if (Log.DEBUG.get()) {
                            Log.d(tag, "JSON: " + jsonStr);
                        }

                        final JSONObject js = new JSONObject(jsonStr);
                        JSONObject currentWifiObject = js.getJSONObject("current_wifi_client_connection");

                        // A reply without a "connected" value is not final; the loop sleeps and
                        // tries again.
                        if (currentWifiObject != null && !currentWifiObject.isNull("connected")) {
                            result = currentWifiObject.getBoolean("connected");
                            
                            // This exception is not a JSONException, so the generic catch below
                            // rethrows it to the caller instead of retrying. A wrong key fails
                            // fast rather than costing the remaining attempts.
                            if(!result && "IncorrectKey".equalsIgnoreCase(currentWifiObject.optString("message"))) {
                                throw new Exception("IncorrectKey");
                            }
                            
                            break;
                        }
                    }

                } catch (JSONException e) {
                    return false;

                } catch (ConnectTimeoutException e) {
                    // Only connect timeouts and socket errors are counted, so the check after the
                    // loop sees all 4 attempts fail this way only when retryCount reaches NUM.
                    retryCount++;
                    Log.e(tag, "checkAgain excepiont " + e.getMessage());
                    continue;

                } catch (SocketException e) {
                    retryCount++;
                    Log.e(tag, "checkAgain excepiont " + e.getMessage());
                    continue;
                    
                } catch (Exception e) {
                    throw e;
                } finally {
                    try {
                        if (response != null) {
                            response.release();
                        }

                    } catch (Exception e) {
                    }
                }

            }
            
            // Every attempt failed on the network and connectivity is gone: treat as connected elsewhere
            if(retryCount >= NUM && !mNetworkManager.hasConnectivity()) {
                result = true;
            }
            
        }

        return result;
    }
    
    @Override
    public boolean getSDCardProgress(Device device, WdProgressBarListener listener, boolean startRWTransfer) throws ResponseException {
        
        // With startRWTransfer set on an Avatar device, a new import is started rather than
        // looking for one that is already running.
        if (startRWTransfer && device != null && device.isAvatarDevice()) {
            return startImportAndGetProgress(device, listener);
        } else {
            
            if (device == null) {
                return false;
            }

            if (mNetworkManager.hasConnectivity()) {

                if (listener == null) {
                    return false;
                }

                WdHttpResponse response = null;

                try {
                    WdHttpClient httpClient = getWirelessHttpConnector();
                    if (httpClient == null) {
                        Log.w(tag, "httpClient is NULL!!!");
                        return false;
                    }

                    long jobID = 0;

                    String sdCardProgressURL = UrlConstant.format("%s/api/2.1/rest/jobs?status=running&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                            getLocalAddress(device), device.deviceUserId, device.deviceUserAuth);
                    response = httpClient.executeGet(sdCardProgressURL, true);
                    if (response == null) {
                        return false;
                    }

                    response.getAndCheckStatusCode(2, device.deviceType);
                    if (!response.isSuccess()) {
                        return false;
                    }

                    final String jsonStr = response.getSimpleString();
                    if (TextUtils.isEmpty(jsonStr)) {
                        Log.w(tag, "JSON string is null!");
                        return false;
                    } else if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + jsonStr);
                    }
                    final JSONObject js = new JSONObject(jsonStr);
                    JSONObject jobsObject = js.getJSONObject("jobs");
                    if (jobsObject != null) {
                        JSONArray jobArray = jobsObject.getJSONArray("job");
                        if (jobArray != null && jobArray.length() > 0) {
                            // Only the first running job is followed.
                            JSONObject jobOject = jobArray.getJSONObject(0);
                            if (jobOject != null) {
                                // optLong gives 0 when job_id is missing, and 0 is treated as "no
                                // job", so the method falls through to return false.
                                jobID = jobOject.optLong("job_id");
                                if (jobID != 0) {
                                    // Progress 0 is reported before polling starts, so the
                                    // listener sees the job at once.
                                    listener.onProgress(new WdActivity(device.id), 0);
                                    return getSDCardPercentage(jobID, device, new WdActivity(device.id), listener);
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    // Device response errors reach the caller. Any other failure is logged and
                    // ends in false.
                    if (e instanceof OrionDeviceResponseException) {
                        throw (OrionDeviceResponseException) e;
                    }
                    Log.d(tag, "getSDCardProgress: " + e.getMessage());
                } finally {
                    if (response != null) {
                        response.release();
                    }
                }
            }
        }

        return false;
    }
    
    @Override
    public void checkOngoingImportJobInfo(Device device, WdProgressBarListener listener, String path) throws ResponseException {
        if (device == null) {
            return;
        }

        if (mNetworkManager.hasConnectivity()) {

            WdHttpResponse response = null;

            try {
                WdHttpClient httpClient = getWirelessHttpConnector();
                if (httpClient == null) {
                    Log.w(tag, "httpClient is NULL!!!");
                    return;
                }

                long jobID = 0;

                String sdCardProgressURL = UrlConstant.format("%s/api/2.1/rest/jobs?status=running&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                        getLocalAddress(device), device.deviceUserId, device.deviceUserAuth);
                response = httpClient.executeGet(sdCardProgressURL, true);

                if (response == null) {
                    return;
                }

                response.getAndCheckStatusCode(2, device.deviceType);

                if (response.isSuccess()) {

                    final String jsonStr = response.getSimpleString();
                    if (TextUtils.isEmpty(jsonStr)) {
                        Log.w(tag, "JSON string is null!");
                        return;
                    } else if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + jsonStr);
                    }
                    
                    final JSONObject js = new JSONObject(jsonStr);
                    
                    JSONObject jobsObject = js.getJSONObject("jobs");
                    
                    if (jobsObject != null) {
                        JSONArray jobArray = jobsObject.getJSONArray("job");
                        
                        if (jobArray != null && jobArray.length() > 0) {

                            int numJOBS = jobArray.length();

                            for (int i = 0; i < numJOBS; i++) {
                                JSONObject jobOject = jobArray.getJSONObject(i);
                                if (jobOject != null) {
                                    // Unlike the other job lookups, this uses getLong, so a job
                                    // without job_id throws and ends the whole scan through the
                                    // catch block.
                                    jobID = jobOject.getLong("job_id");

                                    JSONArray taskDetailsArray = jobOject.getJSONArray("task_details");
                                    String jobSourcePath = "";
                                    // Only the first task's source path is compared, and an empty
                                    // task_details array throws.
                                    JSONObject taskDetailsObject = taskDetailsArray.getJSONObject(0);

                                    if (taskDetailsObject != null && taskDetailsObject.getString("src_path") != null) {
                                        // The first character is dropped before matching, e.g.
                                        // "/SD/DCIM" becomes "SD/DCIM", which is then tested
                                        // against path with startsWith.
                                        jobSourcePath = taskDetailsObject.getString("src_path").substring(1);
                                    }

                                    WdActivity wdActivity = new WdActivity(device.id);
                                    
                                    // Non-Korra devices follow the first job whatever its path.
                                    // Only Korra devices pick the job whose source path matches.
                                    if(!device.isKorraDevice()) {
                                        listener.onProgress(wdActivity, 0);
                                        // Polling blocks here until getSDCardPercentage returns,
                                        // and the loop then stops, so at most one job is tracked.
                                        getSDCardPercentage(jobID, device, wdActivity, listener);
                                        break;
                                    }

                                    Log.d(tag, "path:" + path + " src_path:" + jobSourcePath);

                                    // A null path never matches, so on Korra devices no progress
                                    // is tracked.
                                    if (path != null && jobSourcePath.startsWith(path)) {
                                        listener.onProgress(wdActivity, 0);
                                        getSDCardPercentage(jobID, device, wdActivity, listener);
                                        break;
                                    }
                                }
                            }

                        }
                    }
                }

            } catch (Exception e) {

                Log.e(tag, "Exception in checkOngoingImportJobInfo:" + e + " Message:" + e.getMessage());
                // Device response errors are rethrown. Other failures are only logged, leaving the
                // listener without any progress call.
                if (e instanceof OrionDeviceResponseException) {
                    throw (OrionDeviceResponseException) e;
                }

            } finally {
                if (response != null) {
                    response.release();
                }
            }

        }

    }
    
    /**
     * Starts an asynchronous transfer with a POST and follows its progress. It returns the polling
     * result, or false when the reply has no nonzero job_id.
     */
    public boolean startImportAndGetProgress(Device device, WdProgressBarListener listener) throws ResponseException {
        if (device == null) {
            return false;
        }

        if (mNetworkManager.hasConnectivity()) {

            if (listener == null) {
                return false;
            }

            WdHttpResponse response = null;

            try {
                WdHttpClient httpClient = getWirelessHttpConnector();
                if (httpClient == null) {
                    Log.w(tag, "httpClient is NULL!!!");
                    return false;
                }

                long jobID = 0;

                String sdCardProgressURL = UrlConstant.format("%s/api/2.1/rest/storage_active_transfer?device_user_id=%s&device_user_auth_code=%s&rest_method=POST&async=true&format=${FORMAT}", getLocalAddress(device), device.deviceUserId, device.deviceUserAuth);
                response = httpClient.executePost(sdCardProgressURL, true);
                if (response == null) {
                    return false;
                }

                response.getAndCheckStatusCode(2, device.deviceType);
                if (!response.isSuccess()) {
                    return false;
                }

                final String jsonStr = response.getSimpleString();
                if (TextUtils.isEmpty(jsonStr)) {
                    Log.w(tag, "JSON string is null!");
                    return false;
                } else if (Log.DEBUG.get()) {
                    Log.d(tag, "JSON: " + jsonStr);
                }

                final JSONObject js = new JSONObject(jsonStr);
                JSONObject jobsObject = js.getJSONObject("storage_active_transfer");

                if (jobsObject != null) {

                    if (jobsObject != null) {
                        // A missing job_id reads as 0, which is taken to mean that no transfer was
                        // started.
                        jobID = jobsObject.optLong("job_id");
                        if (jobID != 0) {
                            WdActivity wdActivity = new WdActivity(device.id);
                            listener.onProgress(wdActivity, 0);
                            return getSDCardPercentage(jobID, device, wdActivity, listener);
                        }
                    }
                }

            } catch (Exception e) {
                // As in getSDCardProgress, only device response errors escape. All other
                // exceptions become a false return.
                if (e instanceof OrionDeviceResponseException) {
                    throw (OrionDeviceResponseException) e;
                }
                Log.d(tag, "getSDCardProgress: " + e.getMessage());
            } finally {
                if (response != null) {
                    response.release();
                }
            }

        }

        return false;
    }
}
