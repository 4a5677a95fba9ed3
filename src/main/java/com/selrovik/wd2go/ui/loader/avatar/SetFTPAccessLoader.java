/*
 * Saves the FTP access on or off state on the device in a background step. If the save fails, it
 * restores the admin screen's switch and shows a toast. The worker step gets the file manager from
 * the activity if needed and calls the agent only for a media-supported device. It flags
 * force2Login when the exception carries the local-login status, and the result step checks that
 * flag first.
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

public class SetFTPAccessLoader extends AsyncLoader<Integer, Integer, Boolean> {
    private static final String tag = Log.getTag(SetFTPAccessLoader.class);
    /**
     * Shared between the two steps: doInBackground writes it and onPostExecute reads it to choose
     * local login over the failure handling.
     */
    boolean force2Login = false;
    AdminFragment mFragment;
    private boolean mFTPAccessState;

    public SetFTPAccessLoader(AdminFragment fragment, boolean ftpAccessState) {
        super(fragment.getActivity());
        super.setShowProgress(false);
        mFragment = fragment;
        mFTPAccessState = ftpAccessState;
    }

    @Override
    protected Boolean doInBackground(Integer... i) {
        try {
            if (mWdFileManager == null) {
                mWdFileManager = ((AbstractAvatarActivity) mActivity).getWdFileManager();
            }
            Device dev = mWdFileManager.getAvatarDevice();
            if (dev != null && dev.isMediaSupported()) {
                return mWdFileManager.getAvatarDeviceAgent().setFTPAccessState(dev,
                        mFTPAccessState);
            }
        } catch (Exception e) {
            // status 714 sends the user back to the login
            force2Login = e instanceof ResponseException
                    && (((ResponseException) e).getStatusCode() == GlobalConstant.StatusCodeConstant.AVATAR_LOCAL_LOGIN_FAIL);
            Log.i(tag, e.getMessage(), e);
        }
        // Reached when the device is null or not media-supported, or after any caught exception,
        // so each of these counts as a failed save.
        return false;
    }

    protected void onPostExecute(Boolean result) {
        try {
            if (force2Login) {
                ((AbstractAvatarActivity) mActivity).localLogin();
            } else {
                if (!result) {
                    // Passes the inverse of the requested state to restore the switch. For
                    // example, requesting access on (true) and failing shows it off (false) again.
                    // A success leaves the switch as the user set it.
                    mFragment.updateFTPAccessUI(!mFTPAccessState);
                    Toast.makeText(mActivity, R.string.save_ftp_access_failed,
                            Toast.LENGTH_SHORT).show();
                    Log.e(tag, "Restored FTP Access UI state as setting is failed");
                } else {
                    Log.d(tag, "Successfully stored FTP Access state");
                }
            }
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }
}
