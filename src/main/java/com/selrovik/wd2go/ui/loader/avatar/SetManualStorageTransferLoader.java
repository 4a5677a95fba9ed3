/*
 * Asks the device agent in the background to start a manual storage transfer in the given mode,
 * then reports the outcome with a toast. The worker step gets the file manager from the activity
 * if needed. It calls the agent only when a mode is set and the device is media-supported. A
 * login-failure status is stored in force2Login, so the result step sends the user to local login
 * instead of showing a toast.
 */
package com.selrovik.wd2go.ui.loader.avatar;

import android.widget.Toast;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.ui.activity.AbstractAvatarActivity;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

public class SetManualStorageTransferLoader extends AsyncLoader<Integer, Integer, Boolean> 
{
    private final static String tag = Log.getTag(SetManualStorageTransferLoader.class);
    private String mTransferMode;
    boolean force2Login = false;
    
    public SetManualStorageTransferLoader(AbstractAvatarActivity activity, String transferMode) {
        super(activity);
        mTransferMode = transferMode;
        super.setShowProgress(false);
    }

    @Override
    protected Boolean doInBackground(Integer... i) {
        try {
            if (mWdFileManager == null) {
                mWdFileManager = ((AbstractAvatarActivity) mActivity).getWdFileManager();
            }
            // An empty mode skips the request, so the loader returns false and the user sees the
            // failure toast.
            if (mWdFileManager != null
                    && !StringUtils.isEmpty(mTransferMode)) {
                Device dev = mWdFileManager.getAvatarDevice();
                if (dev != null && dev.isMediaSupported()) {
                    return mWdFileManager.getAvatarDeviceAgent().startManualStorageTransfer(dev,
                            mTransferMode);
                }
            }
        } catch (Exception e) {
            // status 714 sends the user back to the login
            force2Login = e instanceof ResponseException
                    && (((ResponseException) e).getStatusCode() == GlobalConstant.StatusCodeConstant.AVATAR_LOCAL_LOGIN_FAIL);
            Log.i(tag, e.getMessage(), e);
        }
        return false;
    }

    protected void onPostExecute(Boolean result) {
        try {
            if (force2Login) {
                ((AbstractAvatarActivity) mActivity).localLogin();
            } else {
                // Null counts as failure just like false, and only true picks the success message.
                // The login path and the toast path both go on to the base class's onPostExecute.
                int errorMsgId = ((result == null) || !result) ? R.string.start_storage_transfer_failed
                    : R.string.start_storage_transfer_successfully;
                Toast.makeText(mActivity, errorMsgId, Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }
}
