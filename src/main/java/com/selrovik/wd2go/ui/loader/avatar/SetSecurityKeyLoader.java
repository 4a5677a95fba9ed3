/*
 * Sends a new Wi-Fi name, key and security mode to the device in the background. On success it
 * either moves the user to a reconnect page or shows a success toast; on failure it shows a
 * failure toast. The worker step gets the file manager from the activity if needed and calls the
 * agent only for a media-supported device with a non-empty name. force2Login carries the
 * login-failure status to the result step, which then starts local login instead.
 */
package com.selrovik.wd2go.ui.loader.avatar;

import android.widget.Toast;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.ui.activity.AbstractAvatarActivity;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

public class SetSecurityKeyLoader extends AsyncLoader<Integer, Integer, Boolean> {
    private final static String tag = Log.getTag(SetSecurityKeyLoader.class);
    private String mSSIdKey, mSecurityMode, mSSIdName;
    
    /**
     * When true, a successful save opens goToResetPage with the new name, key and mode instead of
     * showing a success toast.
     */
    boolean mNeedReConnectWifi;
    boolean force2Login = false;

    public SetSecurityKeyLoader(AbstractAvatarActivity activity, String name, String password,
    		String mode, boolean needReConnectWifi) {
        super(activity);
        mSSIdName = name;
        mSSIdKey = password;
        mSecurityMode = mode;
        mNeedReConnectWifi = needReConnectWifi;
    }

    @Override
    protected Boolean doInBackground(Integer... i) {
        try {
            if (mWdFileManager == null) {
                mWdFileManager = ((AbstractAvatarActivity) mActivity).getWdFileManager();
            }
            // Only the name is checked here. The key and mode go to the agent as given, even when
            // empty or null.
            if (mWdFileManager != null && !StringUtils.isEmpty(mSSIdName)
                    && mSSIdName.length() > 0) {
                Device dev = mWdFileManager.getAvatarDevice();
                if (dev != null && dev.isMediaSupported()) {
                    return mWdFileManager.getAvatarDeviceAgent().setSecurityInfo(dev,
                            mSSIdName, mSSIdKey, mSecurityMode);
                }
            }
        } catch (Exception e) {
            // status 714 sends the user back to the login
            force2Login = e instanceof ResponseException
                    && (((ResponseException) e).getStatusCode() == GlobalConstant.StatusCodeConstant.AVATAR_LOCAL_LOGIN_FAIL);
            Log.i(tag, e.getMessage(), e);
        }
        // Reached for a missing or unsupported device and after any caught exception, so each
        // gives the set_network_pw_failed toast.
        return false;
    }

    protected void onPostExecute(Boolean result) {
        try {
            if (force2Login) {
                ((AbstractAvatarActivity) mActivity).localLogin();
            } else if (result != null && result) {
                // The reconnect page and the success toast exclude each other, so a save that
                // needs a reconnect shows no toast.
                if (mNeedReConnectWifi) {
                    ((AbstractAvatarActivity) mActivity).goToResetPage(mSSIdName, mSSIdKey,
                            mSecurityMode, mNeedReConnectWifi);
                } else {
                    Toast.makeText(mActivity, R.string.set_avatar_ssid_password_successfully,
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                // Reached when the result is false or null.
                Toast.makeText(mActivity, R.string.set_network_pw_failed, Toast.LENGTH_SHORT)
                        .show();
            }
            super.onPostExecute(result);
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }
}
