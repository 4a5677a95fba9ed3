/*
 * Reports in the background whether the avatar device's current Wi-Fi client connection is marked
 * as connected. The loader takes its activity from the given fragment and shows no progress.
 */
package com.selrovik.wd2go.ui.loader.korra;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WiFiClientAccessPoint;
import com.selrovik.wd2go.ui.activity.AvatarSettingsActivity;
import com.selrovik.wd2go.ui.fragment.avatar.FirmwareFragment;
import com.selrovik.wd2go.util.Log;

public class CheckInternetConnectionLoader extends AsyncLoader<Void, Void, Boolean> {
    private static final String tag = Log.getTag(CheckInternetConnectionLoader.class);

    public CheckInternetConnectionLoader(FirmwareFragment fragment) {
        super(fragment.getActivity());
        super.setShowProgress(false);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (mWdFileManager == null) {
            // The fallback takes the manager from the host activity, which must be an
            // AvatarSettingsActivity.
            mWdFileManager = ((AvatarSettingsActivity) mActivity).getWdFileManager();
        }
        if (mWdFileManager != null) {
            Device device = mWdFileManager.getAvatarDevice();
            if (device != null) {
                try {
                    WiFiClientAccessPoint wiFiAccessPoint = mWdFileManager.getAvatarDeviceAgent().getCurrentWiFiConnection(device);
                    // There are three outcomes. No current connection or a ResponseException gives
                    // false, and an isConnected string equal to "true" in any letter case gives
                    // true. Any other string, a null manager or no avatar device gives null.
                    if (wiFiAccessPoint == null) {
                        return false;
                    } else if ("true".equalsIgnoreCase(wiFiAccessPoint.getIsConnected())) {
                        return true;
                    }
                } catch (ResponseException e) {
                    Log.i(tag, e.getMessage(), e);
                    return false;
                }
            }
        }
        return null;
    }
}
