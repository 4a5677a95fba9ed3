/*
 * Links a username and email address to a device through the share-link agent in the background.
 * On success it marks the device as email-linked and writes that flag to the local database.
 */
package com.selrovik.wd2go.ui.loader.devicesetup;

import android.app.Activity;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.util.Log;

public class AddDeviceToAccountLoader extends AsyncLoader<Void, Void, Boolean> {
    private static final String TAG = Log.getTag(AddDeviceToAccountLoader.class);

    private Device mDevice;
    private String mUserName;
    private String mEmail;

    public AddDeviceToAccountLoader(Activity activity, Device device, String username, String email) {
        super(activity);
        mDevice = device;
        mUserName = username;
        mEmail = email;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean success = false;
        try {
            success = mWdFileManager.getShareLinkAgent().updateUserWithEmail(mDevice, mUserName, mEmail);
            // The flag is changed and saved only when the server call returns true; a
            // ResponseException is logged without its stack trace.
            if (success) {
                mDevice.emailAccount = true;
                mWdFileManager.getDatabaseAgent().update(mDevice);
            }
        } catch (ResponseException e) {
            Log.e(TAG, e.getMessage());
        }
        return success;
    }
}
