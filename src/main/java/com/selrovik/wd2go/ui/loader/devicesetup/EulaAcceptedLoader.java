/*
 * Queries in the background whether the EULA has been accepted on a local device of a given type,
 * and returns the manager's Boolean answer.
 */
package com.selrovik.wd2go.ui.loader.devicesetup;

import android.app.Activity;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.model.LocalDevice;
import com.selrovik.wd2go.util.Log;

public class EulaAcceptedLoader extends AsyncLoader<Void, Void, Boolean> {
    private static final String TAG = Log.getTag(EulaAcceptedLoader.class);

    private LocalDevice mLocalDevice;
    private DeviceType mDeviceType;

    public EulaAcceptedLoader(Activity activity, LocalDevice device, DeviceType type) {
        super(activity);
        mLocalDevice = device;
        mDeviceType = type;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Starts as null, so a ResponseException yields null, distinct from an answer of false;
        // the exception is also passed to addNetworkErrorException.
        Boolean result = null;
        try {
            result = mWdFileManager.isEulaAccepted(mLocalDevice, mDeviceType);
        } catch (ResponseException e) {
            Log.e(TAG, e.getMessage(), e);
            addNetworkErrorException(e);
        }
        return result;
    }
}
