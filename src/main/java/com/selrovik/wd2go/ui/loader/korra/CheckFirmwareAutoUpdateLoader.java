/*
 * Calls the Korra agent's getFirmwareUpdate for a device in the background, with false as its
 * second argument and no progress indicator. It returns null if the manager or device is missing
 * or if any exception is thrown.
 */
package com.selrovik.wd2go.ui.loader.korra;

import android.app.Activity;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.ui.activity.AbstractFragmentActivity;
import com.selrovik.wd2go.util.Log;

public class CheckFirmwareAutoUpdateLoader extends AsyncLoader<Void,Void,Boolean> {
    static final String TAG = Log.getTag(CheckFirmwareAutoUpdateLoader.class);

    private Device device;

    public CheckFirmwareAutoUpdateLoader(Activity activity, Device device) {
        super(activity);
        this.device = device;
        super.setShowProgress(false);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean ret = null;
        try {
            // The fallback cast requires the activity to be an AbstractFragmentActivity, unlike
            // the other Korra loaders; a ClassCastException from a wrong type is caught below and
            // turns into null.
            if (mWdFileManager == null) {
                mWdFileManager = ((AbstractFragmentActivity) mActivity).getWdFileManager();
            }

            if (mWdFileManager != null && device != null) {
                ret = mWdFileManager.getKorraDeviceAgent().getFirmwareUpdate(device, false);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return ret;
    }
}
