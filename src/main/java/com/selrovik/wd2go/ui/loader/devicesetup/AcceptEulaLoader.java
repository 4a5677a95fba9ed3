/*
 * Runs the EULA acceptance call for one device on a background thread through the inherited file
 * manager, and hands back its Boolean answer.
 */
package com.selrovik.wd2go.ui.loader.devicesetup;

import android.app.Activity;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.util.Log;

public class AcceptEulaLoader extends AsyncLoader<Void, Void, Boolean> {
    private static final String TAG = Log.getTag(AcceptEulaLoader.class);

    private Device mDevice;

    public AcceptEulaLoader(Activity activity, Device device) {
        super(activity);
        mDevice = device;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Starts as false, so a ResponseException, which is only logged, yields false rather than
        // null.
        Boolean result = false;
        try {
            result = mWdFileManager.acceptEula(mDevice);
        } catch (ResponseException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return result;
    }
}
