/*
 * Sets the device user's password in a background step. On success it updates the admin screen and
 * leaves the settings page; otherwise it shows a failure toast. The worker step gets the file
 * manager, sends the lower-cased user name and the password for a media-supported device, and
 * flags force2Login for the login-failure status. onPostExecute checks that flag first and then
 * always calls the base class.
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
import com.selrovik.wd2go.ui.fragment.avatar.AdminFragment;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.util.Locale;

public class SetUserPasswordLoader extends AsyncLoader<Integer, Integer, Boolean> {
    private static final String tag = Log.getTag(SetUserPasswordLoader.class);
    private AdminFragment mFragment;
    private String mUserName;
    private String mPassword;
    private boolean force2Login = false;

    public SetUserPasswordLoader(AdminFragment fragment, String userName, String password) {
        super(fragment.getActivity());
        mFragment = fragment;
        mUserName = userName;
        mPassword = password;
    }

    @Override
    protected Boolean doInBackground(Integer... i) {
        try {
            if (mWdFileManager == null) {
                // This cast requires the fragment's activity to be an AvatarSettingsActivity.
                // Another activity throws, the catch logs it and false is returned.
                mWdFileManager = ((AvatarSettingsActivity) mActivity).getWdFileManager();
            }
            // A null or empty user name skips the request and returns false, which shows
            // set_admin_pw_failed.
            if (mWdFileManager != null && !StringUtils.isEmpty(mUserName)
                    && mUserName.length() > 0) {
                Device dev = mWdFileManager.getAvatarDevice();
                if (dev != null && dev.isMediaSupported()) {
                    // The name is lower-cased with the default locale before sending, for example
                    // Admin is sent as admin. The password is passed unchanged.
                    return mWdFileManager.getAvatarDeviceAgent().setAvatarUserPassword(dev,
                            mUserName.toLowerCase(Locale.getDefault()), mPassword);
                }
            }
        } catch (Exception e) {
            // status 714 sends the user back to the login
            force2Login = e instanceof ResponseException
                    && (((ResponseException) e).getStatusCode() == GlobalConstant.StatusCodeConstant.AVATAR_LOCAL_LOGIN_FAIL);
            Log.e(tag, e.getMessage(), e);
        }
        return false;
    }

    protected void onPostExecute(Boolean result) {
        try {
            if (force2Login) {
                ((AbstractAvatarActivity) mActivity).localLogin();
            } else if (result != null && result) {
                if (mFragment != null) {
                    // A null or empty password marks the admin password as unset (false), and any
                    // other value marks it as set.
                    mFragment.showAdminPassword(!StringUtils.isEmpty(mPassword));
                }
                // Leaves the settings screen only after a successful save and only when the host
                // is an AvatarSettingsActivity.
                if (mActivity instanceof AvatarSettingsActivity) {
                    ((AvatarSettingsActivity) mActivity).onBackClick();
                }
            } else {
                // Reached for false and for null.
                Toast.makeText(mActivity, R.string.set_admin_pw_failed, Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }
}
