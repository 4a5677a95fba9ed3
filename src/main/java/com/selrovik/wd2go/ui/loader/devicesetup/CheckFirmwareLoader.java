/*
 * Asks the file manager in the background for a newer firmware version for one device, and returns
 * that string or null.
 */
package com.selrovik.wd2go.ui.loader.devicesetup;

import android.app.Activity;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.util.Log;

public class CheckFirmwareLoader extends AsyncLoader<Void, Void, String> {
    private static final String TAG = Log.getTag(CheckFirmwareLoader.class);

    private Device mDevice;

    public CheckFirmwareLoader(Activity activity, Device device) {
        super(activity);
        mDevice = device;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            return mWdFileManager.getNewFirmwareVersion(mDevice);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }
}
