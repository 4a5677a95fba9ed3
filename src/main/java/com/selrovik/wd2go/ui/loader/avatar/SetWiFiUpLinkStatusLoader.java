/*
 * Turns the device's Wi-Fi uplink on or off in the background. When a turn-off succeeds, it also
 * clears the stored home network details. The worker step gets the file manager from the activity
 * if needed and calls the agent only for a media-supported device. A login-failure status goes
 * into force2Login, and onPostExecute then sends the user to local login. No toast is shown here
 * for success or failure.
 */
package com.selrovik.wd2go.ui.loader.avatar;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.ui.activity.AbstractAvatarActivity;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

public class SetWiFiUpLinkStatusLoader extends AsyncLoader<Integer, Integer, Boolean> {
    private static final String tag = Log.getTag(SetWiFiUpLinkStatusLoader.class);
    private String mStatus;
    boolean force2Login = false;

    public SetWiFiUpLinkStatusLoader(AbstractAvatarActivity activity, String status) {
        super(activity);
        super.setShowProgress(false);
        mStatus = status;
    }

    @Override
    protected Boolean doInBackground(Integer... i) {
        try {
            if (mWdFileManager == null) {
                mWdFileManager = ((AbstractAvatarActivity) mActivity).getWdFileManager();
            }
            // An empty status skips the request, and the method falls through to false.
            if (mWdFileManager != null && !StringUtils.isEmpty(mStatus)) {
                Device dev = mWdFileManager.getAvatarDevice();
                // Starting at false means a null or non-media device returns false without an
                // agent call. Because result is checked before dev is used below, the clean-up is
                // skipped for such a device.
                boolean result = false;
                if (dev != null && dev.isMediaSupported()) {
                    result = mWdFileManager.getAvatarDeviceAgent().setWiFiUpLinkStatus(dev,
                            mStatus);
                }
                
                // Boolean.parseBoolean is true only for "true" in any letter case. So after a
                // successful call with, for example, "false" or "off", the home SSID and password
                // are cleared and the device is saved through updateDevice.
                if (result && !Boolean.parseBoolean(mStatus)) {
                    dev.mHomeSsid = null;
                    dev.mHomePassword = null;
                    mWdFileManager.updateDevice(dev);
                }
                return result;
            }
        } catch (Exception e) {
            // status 714 sends the user back to the login
            force2Login = e instanceof ResponseException
                    && (((ResponseException) e).getStatusCode() == GlobalConstant.StatusCodeConstant.AVATAR_LOCAL_LOGIN_FAIL);
            Log.i(tag, e.getMessage(), e);
        }
        return false;
    }

    protected void onPostExecute(Boolean result) {
        try {
            // The login case is the only one acted on here. Every other result goes straight to
            // the base class.
            if (force2Login) {
                ((AbstractAvatarActivity) mActivity).localLogin();
            }
            super.onPostExecute(result);
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }
}
