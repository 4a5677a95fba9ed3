/*
 * Fetches the Wi-Fi access points of a Korra device in the background with progress shown;
 * ChangeActiveNetworkLoader makes the same agent call to read band state in battery-save mode.
 */
package com.selrovik.wd2go.ui.loader.korra;

import android.app.Activity;

import com.selrovik.android.service.core.WiFiAP;
import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.ui.activity.AbstractAvatarActivity;
import com.selrovik.wd2go.util.Log;

public class GetWiFiApsLoader extends AsyncLoader<Void, Void, WiFiAP[]> {
    static final String TAG = Log.getTag(GetWiFiApsLoader.class);

    private Device mDevice;

    public GetWiFiApsLoader(Activity activity, Device device) {
        super(activity);
        super.setShowProgress(true);
        mDevice = device;
    }

    @Override
    protected WiFiAP[] doInBackground(Void... params) {
        try {
            if (mWdFileManager == null) {
                mWdFileManager = ((AbstractAvatarActivity) mActivity).getWdFileManager();
            }

            // Null is returned for a non-Korra device, a missing manager or device, or any
            // exception, so callers must handle null as well as an array.
            if (mWdFileManager != null && mDevice != null) {
                if (mDevice.isKorraDevice()) {
                    return mWdFileManager.getKorraDeviceAgent().getWifiAps(mDevice);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }
}
