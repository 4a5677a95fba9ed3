/*
 * Checks in the background, through the share-link agent, whether a user with a given email
 * address exists on a device.
 */
package com.selrovik.wd2go.ui.loader.devicesetup;

import android.app.Activity;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.ShareLinkingAgent;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.util.Log;

import java.net.ConnectException;

public class UserExistenceLoader extends AsyncLoader<Void, Void, Boolean> {
    private static final String TAG = Log.getTag(UserExistenceLoader.class);

    private Device mDeviceToCheck;
    private String mEmailAddressToCheck;

    public UserExistenceLoader(Activity activity, Device deviceToCheck,
                               String emailAddressToCheck) {
        super(activity);
        mDeviceToCheck = deviceToCheck;
        mEmailAddressToCheck = emailAddressToCheck;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Null rather than false is returned when the call fails with a ConnectException or
        // ResponseException, so callers can tell "unknown" apart from "does not exist".
        Boolean result = null;
        ShareLinkingAgent agent = mWdFileManager.getShareLinkAgent();
        try {
            result = agent.isUserExists(mDeviceToCheck, mEmailAddressToCheck);
        } catch (ConnectException | ResponseException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return result;
    }
}
