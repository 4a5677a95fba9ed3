/*
 * Fetches the WiFi client list for the avatar device and shows it on NetworkFragment or
 * AvatarOnBoardingFragment. doInBackground records a login-required flag or the exception message.
 * onPostExecute picks one of four outcomes from the list and those fields, and loadWifiList routes
 * the result by fragment type.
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
import com.selrovik.wd2go.ui.fragment.avatar.AvatarOnBoardingFragment;
import com.selrovik.wd2go.ui.fragment.avatar.NetworkFragment;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.util.List;

public class GetWiFiClientListLoader extends AsyncLoader<Integer, Integer, List<WiFiClientAccessPoint>>
{
    Fragment mFragment;
    static final String tag = Log.getTag(GetWiFiClientListLoader.class);
    boolean force2Login = false;
    String error;

    public GetWiFiClientListLoader(Fragment fragment)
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
                // No device or no media support returns null without setting error, which
                // onPostExecute turns into a loadWifiList(null) call.
                if (device!=null && device.isMediaSupported()) {
                    return mWdFileManager.getAvatarDeviceAgent().getWiFiClientList(device);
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
                // Outcomes: the login flag starts a local login; a list goes to the fragment; null
                // with a message shows only a toast and leaves the fragment untouched; null
                // without a message still calls loadWifiList with null, for example when media is
                // unsupported.
                if (wiFiClientAccessPoints!=null) {
                    loadWifiList(wiFiClientAccessPoints);
                }
                else if (!StringUtils.isEmpty(error)) Toast.makeText(mActivity, error, Toast.LENGTH_SHORT).show();
                else loadWifiList(null);
            }

            // Runs on every path, after any login redirect, display or toast.
            super.onPostExecute(wiFiClientAccessPoints);
        }catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }

    }

    /**
     * Dispatches on the runtime type of the fragment given to the constructor; either show method
     * can be handed null, and other fragment types are ignored.
     */
    private void loadWifiList(List<WiFiClientAccessPoint> wiFiClientAccessPoints) {
        if (mFragment instanceof NetworkFragment) {
            ((NetworkFragment) mFragment).showWiFiClientList(wiFiClientAccessPoints);
        }
        else if (mFragment instanceof AvatarOnBoardingFragment) {
            ((AvatarOnBoardingFragment) mFragment).showWiFiClientList(wiFiClientAccessPoints);
        }
    }
}
