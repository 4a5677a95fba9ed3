/*
 * Sends one drive-lock on or off request to the device in the background and, if it fails, puts
 * the admin screen's switch back and tells the user. doInBackground gets the file manager from the
 * activity when none is set and calls the device agent only for a media-supported device. If the
 * failure was the local-login status, it records this in force2Login. onPostExecute reads that
 * flag later and either starts local login or runs the failure handling.
 */
package com.selrovik.wd2go.ui.loader.avatar;

import android.widget.Toast;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.ui.activity.AbstractAvatarActivity;
import com.selrovik.wd2go.ui.fragment.avatar.AdminFragment;
import com.selrovik.wd2go.util.Log;

public class SetDriveLockLoader extends AsyncLoader<Integer, Integer, Boolean> {
    private static final String tag = Log.getTag(SetDriveLockLoader.class);
    /**
     * Set in doInBackground and read in onPostExecute, so it carries the login-failure outcome
     * from the worker step to the result step.
     */
    boolean force2Login = false;
    AdminFragment mFragment;
    private boolean mLockState;
    
    public SetDriveLockLoader(AdminFragment fragment, boolean lockState) {
        super(fragment.getActivity());
        super.setShowProgress(false);
        mFragment = fragment;
        mLockState = lockState;
    }

    @Override
    protected Boolean doInBackground(Integer... i) {
        try {
            if (mWdFileManager == null) {
                mWdFileManager = ((AbstractAvatarActivity) mActivity).getWdFileManager();
            }
            Device dev = mWdFileManager.getAvatarDevice();
            if (dev != null && dev.isMediaSupported()) {
                return mWdFileManager.getAvatarDeviceAgent().setDriveLockState(dev,
                        mLockState);
            }
        } catch (Exception e) {
            // status 714 sends the user back to the login
            force2Login = e instanceof ResponseException
                    && (((ResponseException) e).getStatusCode() == GlobalConstant.StatusCodeConstant.AVATAR_LOCAL_LOGIN_FAIL);
            Log.i(tag, e.getMessage(), e);
        }
        // A null or non-media device and any caught exception all end here, so the caller gets a
        // plain false.
        return false;
    }

    protected void onPostExecute(Boolean result) {
        try {
            if (force2Login) {
                ((AbstractAvatarActivity) mActivity).localLogin();
            } else {
                if (!result) {
                    // Puts the switch back to its state before the request. For example, asking to
                    // lock (true) and failing redraws the switch as unlocked (false). The login
                    // path skips this.
                    mFragment.updateDriveLockUI(!mLockState);
                    Toast.makeText(mActivity, R.string.save_drive_lock_failed,
                            Toast.LENGTH_SHORT).show();
                    Log.e(tag, "Restored Drive Lock UI state as setting is failed");
                } else {
                    Log.d(tag, "Successfully stored Drive Lock state");
                }
            }
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }
}
