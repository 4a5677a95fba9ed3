/*
 * Deletes a named user from a device in the background and shows a toast with the outcome. On
 * success it also notifies the hosting activity, which must implement
 * UsersFragment.UserEventListener. Without an explicit device, the host device from DeviceManager
 * is used.
 */
package com.selrovik.wd2go.ui.loader.share;

import android.app.Activity;
import android.widget.Toast;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.ui.fragment.UsersFragment;
import com.selrovik.wd2go.util.Log;

public class DeleteUserLoader extends AsyncLoader<Void, Void, Boolean> {
    private static final String tag = Log.getTag(DeleteUserLoader.class);

    private String mUserName;

    private Device mDevice;

    public DeleteUserLoader(Activity activity, String userName) {
        this(activity, DeviceManager.getInstance().getHostDevice(), userName);
    }

    public DeleteUserLoader(Activity activity, Device device, String userName) {
        super(activity);
        this.mDevice = device;
        this.mUserName = userName;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // Any exception is logged and turned into false, which leads to the failure toast.
            return mWdFileManager.deleteUser(mDevice, mUserName);
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        try {
            // A null result counts as failure, and the listener is called only on success, so
            // onDeleteUser always receives true.
            if (result == null || !result) {
                Toast.makeText(mActivity, mActivity.getString(R.string.delete_user_failed), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mActivity, mActivity.getString(R.string.delete_successfully), Toast.LENGTH_SHORT).show();
                // If the activity is not a listener, the cast throws after the success toast and
                // super.onPostExecute is skipped.
                UsersFragment.UserEventListener l = (UsersFragment.UserEventListener) mActivity;
                l.onDeleteUser(result);
            }

            super.onPostExecute(result);
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }

    }

}
