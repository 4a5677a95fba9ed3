/*
 * Clears a user's password on the avatar device by setting it to an empty string through the
 * device agent, then reports the outcome with a short toast. Any path that does not reach the
 * agent, including an exception, returns false, so onPostExecute shows set_admin_pw_failed. The
 * exception is a login-failure status, which sets force2Login and starts the activity's local
 * login instead.
 */
package com.selrovik.wd2go.ui.loader.avatar;

import android.widget.Toast;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.ui.activity.AbstractAvatarActivity;
import com.selrovik.wd2go.ui.activity.AvatarSettingsActivity;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.util.Locale;

public class ForgetUserPasswordLoader extends AsyncLoader<Integer, Integer, Boolean> {

    private static final String tag = Log.getTag(ForgetUserPasswordLoader.class);

    private boolean force2Login;
    private String mUserName;

    /**
     * The host is typed AbstractAvatarActivity, matching the casts to that type below.
     */
    public ForgetUserPasswordLoader( AbstractAvatarActivity activity, String username ) {
        super(activity);
        this.mUserName = username;
    }

    @Override
    protected Boolean doInBackground(Integer... params) {
        try {
            if (mWdFileManager == null) {
                mWdFileManager = ((AbstractAvatarActivity) mActivity).getWdFileManager();
            }
            // An empty user name skips the agent call; the name is lower-cased with the default
            // locale before it is sent.
            if (mWdFileManager != null && !StringUtils.isEmpty(mUserName) && mUserName.length() > 0) {                
                Device device = mWdFileManager.getAvatarDevice();
                if (device != null && device.isMediaSupported()) {
                    return mWdFileManager.getAvatarDeviceAgent().setAvatarUserPassword(device, mUserName.toLowerCase(Locale.getDefault()), "");
                }
            }
        } catch (Exception e) {
            force2Login = e instanceof ResponseException
                && ((ResponseException) e).getStatusCode() == GlobalConstant.StatusCodeConstant.AVATAR_LOCAL_LOGIN_FAIL;
            Log.e(tag, e.getMessage(), e);
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        try {
            if (force2Login) {
                ((AbstractAvatarActivity) mActivity).localLogin();
            } else {
                if (result != null && result) {
                    // The success toast appears only on the settings screen; elsewhere a success
                    // shows no message here.
                    if (mActivity instanceof AvatarSettingsActivity) {
                        Toast.makeText(mActivity, R.string.avatar_forget_psw_successful, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mActivity, R.string.set_admin_pw_failed, Toast.LENGTH_SHORT).show();
                }
            }
            super.onPostExecute(result);
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }

}
