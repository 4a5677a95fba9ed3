/*
 * Adds a user account to a device on a background thread and reports the outcome to the hosting
 * activity, which must implement UsersFragment.UserEventListener. The shorter constructor targets
 * the host device from DeviceManager, and the longer one takes the device explicitly.
 */
package com.selrovik.wd2go.ui.loader.share;

import android.app.Activity;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.ui.fragment.UsersFragment;
import com.selrovik.wd2go.util.Log;

public class AddUserLoader extends AsyncLoader<Integer, Integer, Boolean> {
    private static final String tag = Log.getTag(AddUserLoader.class);

    private Device mDevice;

    private String mUserName;

    private String mEmail;

    private String mFirstName;

    /**
     * Set only when adding failed with HTTP status 403, and then holds the server message; it
     * stays null after success and after any other failure.
     */
    private String mErrString = null;

    public AddUserLoader(Activity activity, String userName, String email, String firstName) {
        this(activity, DeviceManager.getInstance().getHostDevice(), userName, email, firstName);
    }

    public AddUserLoader(Activity activity, Device device, String userName, String email, String firstName) {
        super(activity);
        this.mDevice = device;
        this.mUserName = userName;
        this.mEmail = email;
        this.mFirstName = firstName;
    }

    @Override
    protected Boolean doInBackground(Integer... arg0) {
        try {
            return mWdFileManager.addUser(mDevice, mUserName, mEmail, mFirstName);
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
            // Only a ResponseException with status 403 keeps its message; every other failure is
            // logged and yields false.
            if (e instanceof ResponseException && ((ResponseException) e).getStatusCode() == 403) { //ERR_FORBIDDEN 
                mErrString = e.getMessage();
            }
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        try {
            if (!result && mErrString != null && !mErrString.isEmpty()) {
            }
            // If the activity does not implement the listener, the cast throws, the catch logs the
            // exception and super.onPostExecute is skipped.
            UsersFragment.UserEventListener l = (UsersFragment.UserEventListener) mActivity;
            l.onAddUser(result);

            super.onPostExecute(result);
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }

}
