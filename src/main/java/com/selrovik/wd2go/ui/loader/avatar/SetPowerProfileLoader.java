/*
 * Saves a named power profile on the device in a background step and reports the result with a
 * toast. The worker step gets the file manager from the activity when none is set and sends the
 * profile only for a media-supported device. A login-failure status is noted in force2Login. The
 * result step uses that flag to start local login instead of showing a toast, and then calls the
 * base class.
 */
package com.selrovik.wd2go.ui.loader.avatar;

import android.widget.Toast;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.ui.activity.AbstractAvatarActivity;
import com.selrovik.wd2go.ui.fragment.avatar.HardwareFragment;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

public class SetPowerProfileLoader extends AsyncLoader<Integer, Integer, Boolean> {
    private static final String tag = Log.getTag(SetPowerProfileLoader.class);
    private String mProfile;
    HardwareFragment mFragment;

    boolean force2Login = false;
    
    public SetPowerProfileLoader(HardwareFragment fragment, String profile) {
        super(fragment.getActivity());
        super.setShowProgress(false);
        mFragment = fragment;
        mProfile = profile;
    }

    @Override
    protected Boolean doInBackground(Integer... i) {
        try {
            if (mWdFileManager == null) {
                mWdFileManager = ((AbstractAvatarActivity) mActivity).getWdFileManager();
            }
            // A null or empty profile skips the request and yields false, which leads to the
            // failure toast.
            if (mWdFileManager != null && !StringUtils.isEmpty(mProfile) && mProfile.length() > 0) {
                Device dev = mWdFileManager.getAvatarDevice();
                if (dev != null && dev.isMediaSupported()) {
                    return mWdFileManager.getAvatarDeviceAgent().setPowerProfile(dev, mProfile);
                }
            }
        } catch (Exception e) {
            // status 714 sends the user back to the login
            force2Login = e instanceof ResponseException
                    && (((ResponseException) e).getStatusCode() == GlobalConstant.StatusCodeConstant.AVATAR_LOCAL_LOGIN_FAIL);
            Log.i(tag, e.getMessage(), e);
        }
        // Also the value after any caught exception, so the failure toast covers network and
        // device errors as well.
        return false;
    }

    protected void onPostExecute(Boolean result) {
        try {
            if (force2Login) {
                ((AbstractAvatarActivity) mActivity).localLogin();
            } else {
                // False and null both select save_power_profile_failed, and only true selects the
                // success text.
                int errorMsgId = ((result == null) || !result) ? R.string.save_power_profile_failed
                    : R.string.save_power_profile_successfully;
                Toast.makeText(mActivity, errorMsgId, Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }
}
