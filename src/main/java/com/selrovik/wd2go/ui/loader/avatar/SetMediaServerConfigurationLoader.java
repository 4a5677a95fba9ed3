/*
 * Turns the device's media server on or off in the background and shows a success or failure
 * toast. doInBackground returns the agent's answer for a media-supported device and null in every
 * other case, including after an exception. On an exception it keeps the message in error and sets
 * force2Login for the login-failure status. onPostExecute then either starts local login or maps
 * the result to a toast, and in both cases calls the base class.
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
import com.selrovik.wd2go.ui.fragment.avatar.MediaFragment;
import com.selrovik.wd2go.util.Log;

public class SetMediaServerConfigurationLoader extends AsyncLoader<Integer, Integer, Boolean> {
    static final String tag = Log.getTag(SetMediaServerConfigurationLoader.class);
    boolean mOn;
    MediaFragment mFragment;
    String error;
    boolean config = false;
    boolean force2Login = false;

    public SetMediaServerConfigurationLoader(MediaFragment fragment, boolean on) {
        super(fragment.getActivity());
        mFragment = fragment;
        mOn = on;
        super.setShowProgress(false);
    }

    @Override
    protected Boolean doInBackground(Integer... i) {
        try {
            if (mWdFileManager == null) {
                // This cast requires the host to be an AvatarSettingsActivity. Any other activity
                // throws here; the catch takes it and null is returned.
                mWdFileManager = ((AvatarSettingsActivity) mActivity).getWdFileManager();
            }
            if (mWdFileManager != null) {
                Device dev = mWdFileManager.getAvatarDevice();
                if (dev != null && dev.isMediaSupported()) {
                    return mWdFileManager.getAvatarDeviceAgent().setMediaServerConfiguration(dev,
                            mOn);
                }
            }
        } catch (Exception e) {
            // status 714 sends the user back to the login
            force2Login = e instanceof ResponseException
                    && (((ResponseException) e).getStatusCode() == GlobalConstant.StatusCodeConstant.AVATAR_LOCAL_LOGIN_FAIL);
            error = e.getMessage();
        }
        // The failure value here is null, not false. onPostExecute treats null and false alike, so
        // both give the failure toast.
        return null;
    }

    protected void onPostExecute(Boolean result) {
        try {
            if (force2Login) {
                ((AbstractAvatarActivity) mActivity).localLogin();
            } else {
                // For example, a null result from an unsupported device gives
                // set_media_server_configuration_failed, and only true gives the success message.
                int errorMsgId = ((result == null) || !result) ? R.string.set_media_server_configuration_failed : 
                    R.string.set_media_server_configuration_successfully;
                Toast.makeText(mActivity, errorMsgId, Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }
}
