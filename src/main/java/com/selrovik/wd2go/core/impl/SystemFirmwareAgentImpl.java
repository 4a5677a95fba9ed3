/*
 * Reads and starts firmware updates on a device through its firmware_update and firmware_info REST
 * endpoints. getFirmwareUpdateStatus polls progress either through a RetryTask or by calling the
 * device's LAN URL directly with set timeouts, and maps the status text through toStatus.
 * startFirmwareUpdate first asks getImagefileLocation for the upgrade image name and then sends it
 * in a PUT. Each method releases any response it received in a finally block.
 */
package com.selrovik.wd2go.core.impl;

import android.text.TextUtils;

import com.selrovik.wd2go.UrlConstant;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.SystemFirmwareAgent;
import com.selrovik.wd2go.http.WdHttpClient;
import com.selrovik.wd2go.http.WdHttpResponse;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.FirmwareUpdate;
import com.selrovik.wd2go.util.Log;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class SystemFirmwareAgentImpl extends Orion35GDeviceAgentImpl implements SystemFirmwareAgent {

    private static final String tag = Log.getTag(SystemFirmwareAgentImpl.class);

    public SystemFirmwareAgentImpl(WdFilesApplication application) {
        super(application);

    }

    /**
     * Returns null for a missing device, no connectivity, thread interruption or no response;
     * otherwise returns a FirmwareUpdate, which keeps whatever was set before any exception.
     */
    @Override
    public FirmwareUpdate getFirmwareUpdateStatus(final Device device, boolean isRemote) {
        if (device == null) {
            return null;
        }

        if (mNetworkManager.hasConnectivity() == false) {
            return null;
        }

        // Built for both paths: the remote path executes it, while the LAN path only borrows its
        // HTTP client.
        AbstractOrionDeviceAgent.RetryTask task = new AbstractOrionDeviceAgent.RetryTask(device) {
            @Override
            public WdHttpResponse doExecute(WdHttpClient httpClient, final Device d, String lanUrl,
                    boolean authenticatedSessionRequired) throws IOException {

                String url = UrlConstant
                        .format("%s/api/2.1/rest/firmware_update?format=${FORMAT}&device_user_id=%s&device_user_auth_code=%s", lanUrl, d.deviceUserId, d.deviceUserAuth);
                return httpClient.executeGet(url, authenticatedSessionRequired);
            }
        };
        boolean isSuccess = true;
        WdHttpResponse response = null;
        FirmwareUpdate DeviceData = null;

        try {
            if (isRemote == true) {
                response = task.execute();
            } else {

                // LAN CASE
                String lanUrl = device.getLanUrl();

                WdHttpClient httpClient = task.getWdHttpClient();

                // WebServices call in LAN
                String url = UrlConstant.format("%s/api/2.1/rest/firmware_update?format=${FORMAT}&device_user_id=%s&device_user_auth_code=%s",
                        lanUrl, device.deviceUserId, device.deviceUserAuth);

                // Both timeouts are set to 10000 through updateTimeout before the LAN call, which
                // is a single executeGet outside the RetryTask.
                int connectPollTimeout = 10000;
                int socketPollTimeout = 10000;
                updateTimeout(connectPollTimeout, socketPollTimeout);

                response = httpClient.executeGet(url, true);
            }

            // Interruption is checked on both sides of the null check so a cancelled poll returns
            // null; the finally block still releases the response.
            if (Thread.currentThread().isInterrupted()) {
                return null;
            }

            if (response == null) {
                Log.w(tag, "getFirmwareUpdateStatus response is null");
                return null;
            }

            if (Thread.currentThread().isInterrupted()) {
                return null;
            }

            // Created before the status check, so a failed or unparsable reply still returns a
            // non-null object with its default fields.
            DeviceData = new FirmwareUpdate();

            // For codes 500 to 599 the check is skipped and isSuccess stays true, so the body is
            // still parsed; any other code is checked and sets isSuccess.
            if (response.getStatusCode() < 500 || response.getStatusCode() >= 600) {
                response.getAndCheckStatusWithErrorCode(CONNECTION_TYPE, "firmware_info");
                isSuccess = response.isSuccess();
            }

            if (isSuccess == true) {
                String json = response.getSimpleString();
                if (TextUtils.isEmpty(json) == false) {

                    JSONObject jsonObjectFirmware = new JSONObject(json).getJSONObject("firmware_update");

                    // optInt gives 0 for a missing completion_percent or error_code, while
                    // getString throws on a missing status and jumps to the catch. The percent is
                    // narrowed to a byte, so 45 stays 45.
                    int completionPercent = jsonObjectFirmware.optInt("completion_percent");
                    String strStatus = jsonObjectFirmware.getString("status");
                    int errorCode = jsonObjectFirmware.optInt("error_code");
                    String errorDescription = jsonObjectFirmware.optString("error_description");

                    DeviceData.setStatus(toStatus(strStatus));
                    DeviceData.setCompletionPercent((byte) completionPercent);
                    DeviceData.setErrorCode(errorCode);
                    DeviceData.setErrorDescription(errorDescription);
                } else {
                    Log.w(tag, "JSON string is null!");
                    DeviceData.setStatus(FirmwareUpdate.Status.FAILED);
                }
            }

        } catch (Exception e) {
            // Exceptions are only logged, and the object as filled so far is returned.
            Log.e(tag, e.getMessage());
        } finally {

            if (response != null) {
                response.release();
            }

        }

        return DeviceData;
    }

    /**
     * Sends no request when the device or connectivity is missing or no upgrade image is listed.
     * The image name is URL-encoded into the PUT query. Non-success replies are only logged and
     * exceptions are swallowed, so the caller learns nothing from this method.
     */
    @Override
    public void startFirmwareUpdate(final Device device) {
        if (device == null || mNetworkManager.hasConnectivity() == false) {
            Log.d(tag, "device, network is null.");
            return;
        }

        final String imageFile = getImagefileLocation(device);

        if (imageFile == null) {
        	return;
        }
        
        WdHttpResponse response = null;

        try {
            response = new AbstractOrionDeviceAgent.RetryTask(device) {
                @Override
                public WdHttpResponse doExecute(WdHttpClient httpClient, final Device d, String lanUrl,
                        boolean authenticatedSessionRequired) throws IOException {

                    if (d.deviceUserId == null || d.deviceUserAuth == null) {
                        return null;
                    }
                    String url = UrlConstant
                            .format("%s/api/2.1/rest/firmware_update?format=${FORMAT}&device_user_id=%s&device_user_auth_code=%s&image=%s", lanUrl, d.deviceUserId,
                                    d.deviceUserAuth, URLEncoder.encode(imageFile, "UTF-8"));
                    return httpClient.executePut(url, null, authenticatedSessionRequired);
                }
            }.execute();

            if (response == null) {
                Log.d(tag, "response == null");
                return;
            }
            if (response.isSuccess()) {
                Log.d(tag, "response.isSuccess()");
            } else {
                int statusCode = response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
                if (statusCode != 200) {
                    Log.e(tag, "Firmware Update status code " + statusCode);
                }
            }

        } catch (Exception e) {
            // a failed request is ignored
        } finally {

            if (response != null) {
                response.release();
            }

        }

        return;
    }

    /**
     * Reads firmware_info and walks firmware_info.upgrades.upgrade.image. getJSONObject throws on
     * any missing level, so a reply without that chain ends in the catch and returns null, as does
     * a null response.
     */
    private String getImagefileLocation(final Device device) {
        String lineupsXmlBody = null;
        WdHttpResponse response = null;
        try {
            response = new AbstractOrionDeviceAgent.RetryTask(device) {
                @Override
                public WdHttpResponse doExecute(WdHttpClient httpClient, final Device d, String lanUrl,
                        boolean authenticatedSessionRequired) throws IOException {

                    if (d.deviceUserId == null || d.deviceUserAuth == null) {
                        return null;
                    }
                    String url = UrlConstant
                            .format("%s/api/2.1/rest/firmware_info?format=${FORMAT}&device_user_id=%s&device_user_auth_code=%s", lanUrl, d.deviceUserId, d.deviceUserAuth);

                    return httpClient.executeGet(url, null, authenticatedSessionRequired);

                }
            }.execute();

            if (response == null) {
                return null;
            }

            lineupsXmlBody = response.getSimpleString();
            JSONObject jsonTempObjectFile = new JSONObject(lineupsXmlBody);

            // firmware_info
            JSONObject jsonObjectFirmware = jsonTempObjectFile.getJSONObject("firmware_info");

            if (jsonObjectFirmware == null) {
                return null;
            }

            // get upgrades
            JSONObject jsonObjectUpgrade = jsonObjectFirmware.getJSONObject("upgrades");
            if (jsonObjectUpgrade != null) {

                // get upgrade
                JSONObject jsonObjectUgradeStuffs = jsonObjectUpgrade.getJSONObject("upgrade");
                if (jsonObjectUgradeStuffs != null) {
                    return jsonObjectUgradeStuffs.getString("image");
                }
            }

        } catch (Exception e) {
            Log.e(tag, "getDeviceUpgradePer exception ", e);
            return null;
        } finally {
            if (response != null) {
                response.release();
            }
        }

        return null;
    }

    /**
     * Matches case-insensitively; null and any unrecognised text, e.g. done, map to IDLE.
     */
    private FirmwareUpdate.Status toStatus(String strStatus) {
        if (strStatus == null) {
            return FirmwareUpdate.Status.IDLE;
        }

        if (strStatus.equalsIgnoreCase("DOWNLOADING")) {
            return FirmwareUpdate.Status.DOWNLOADING;
        } else if (strStatus.equalsIgnoreCase("UPGRADING")) {
            return FirmwareUpdate.Status.UPGRADING;
        } else if (strStatus.equalsIgnoreCase("FAILED")) {
            return FirmwareUpdate.Status.FAILED;
        } else {
            return FirmwareUpdate.Status.IDLE;
        }
    }
}
