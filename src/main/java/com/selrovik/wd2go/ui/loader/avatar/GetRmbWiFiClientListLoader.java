/*
 * Fetches the list from getRmbWiFiClientList for the avatar device and gives it to
 * NetworkFragment. doInBackground records a login-required flag or the exception message.
 * onPostExecute acts on them in that order of priority, and only then on the list.
 */
package com.selrovik.wd2go.ui.loader.avatar;

import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WiFiClientAccessPoint;
import com.selrovik.wd2go.ui.activity.AbstractAvatarActivity;
import com.selrovik.wd2go.ui.fragment.avatar.NetworkFragment;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.util.List;

public class GetRmbWiFiClientListLoader extends AsyncLoader<Integer, Integer, List<WiFiClientAccessPoint>>
{
    Fragment mFragment;
    static final String tag = Log.getTag(GetRmbWiFiClientListLoader.class);
    boolean force2Login = false;
    /**
     * Non-empty only after an exception; an exception with an empty message counts as no error.
     */
    String error;

    public GetRmbWiFiClientListLoader(Fragment fragment)
    {
        super(fragment.getActivity());
        mFragment=fragment;
        setShowProgress(false);
    }


    @Override
    protected List<WiFiClientAccessPoint> doInBackground(Integer... params) {
        try {
            if (mWdFileManager==null) {
                mWdFileManager = ((AbstractAvatarActivity) mActivity).getWdFileManager();
            }
            if (mWdFileManager!=null) {
                Device device = mWdFileManager.getAvatarDevice();
                // Devices without media support are skipped silently: the method returns null and
                // sets no error.
                if (device!=null && device.isMediaSupported()) {
                    return mWdFileManager.getAvatarDeviceAgent().getRmbWiFiClientList(device);
                }
            }
        }catch (Exception e) {
            force2Login= e instanceof ResponseException? (((ResponseException)e).getStatusCode()==GlobalConstant.StatusCodeConstant.AVATAR_LOCAL_LOGIN_FAIL):false;
            error=e.getMessage();
        }
        return null;
    }

    @Override
    protected void onPostExecute(List<WiFiClientAccessPoint> wiFiClientAccessPoints) {
        try {
            if (force2Login) {
                ((AbstractAvatarActivity) mActivity).localLogin();
            }
            else {
                // A null list with no error is still passed on, so showRmbWiFiClientList receives
                // null when there is no device or no media support.
                if (!StringUtils.isEmpty(error)) Toast.makeText(mActivity, error, Toast.LENGTH_SHORT).show();
                else if (mFragment instanceof NetworkFragment) ((NetworkFragment) mFragment).showRmbWiFiClientList(wiFiClientAccessPoints);
            }
            // Called on every path, including after a local login is started.
            super.onPostExecute(wiFiClientAccessPoints);
        }catch (Exception e) {
            // Exceptions from the fragment, the toast or the login call are logged and not
            // propagated.
            Log.e(tag, e.getMessage(), e);
        }
    }
}
