/*
 * Saves the storage transfer settings on the device in the background, choosing between two agents
 * by device type. A Korra device gets the settings through the Korra agent together with a storage
 * name taken from mIsUSB. Other media-supported devices use the avatar agent without a storage
 * name. force2Login carries a login-failure status from the worker step to onPostExecute, which
 * either starts local login or updates the screen and shows a failure toast before calling the
 * base class.
 */
package com.selrovik.wd2go.ui.loader.avatar;

import android.widget.Toast;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.ui.activity.AbstractAvatarActivity;
import com.selrovik.wd2go.ui.activity.AvatarSettingsActivity;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

public class SetStorageTransferLoader extends AsyncLoader<Integer, Integer, Boolean> 
{
    private final static String tag = Log.getTag(SetStorageTransferLoader.class);
    private String mAutoTransfer, mTransferMode;
    boolean force2Login = false;
    /**
     * Chooses the storage name for a Korra device: true sends usb and false sends sdcard. The
     * constructor without this argument leaves it false, so those requests go to sdcard.
     */
    boolean mIsUSB = false;

    public SetStorageTransferLoader(AbstractAvatarActivity activity, String autoTransfer,
            String transferMode) {
        super(activity);
        super.setShowProgress(false);
        mAutoTransfer = autoTransfer;
        mTransferMode = transferMode;
    }

    /**
     * Same as the other constructor, but it also sets which storage a Korra device is told to use.
     */
    public SetStorageTransferLoader(AbstractAvatarActivity activity, String autoTransfer,
            String transferMode, boolean isUSB) {
        super(activity);
        super.setShowProgress(false);
        mAutoTransfer = autoTransfer;
        mTransferMode = transferMode;
        mIsUSB = isUSB;
    }

    @Override
    protected Boolean doInBackground(Integer... i) {
        try {
            if (mWdFileManager == null) {
                mWdFileManager = ((AbstractAvatarActivity) mActivity).getWdFileManager();
            }
            // Both values must be non-empty. Otherwise no agent is called and false is returned.
            if (mWdFileManager != null && !StringUtils.isEmpty(mAutoTransfer)
                    && !StringUtils.isEmpty(mTransferMode)) {
                Device dev = mWdFileManager.getAvatarDevice();
                // The Korra check runs first, so a device that is both Korra and media-supported
                // takes this branch. Only the remaining media-supported devices reach the avatar
                // agent below.
                if (dev != null && dev.isKorraDevice()) {
                    if (mIsUSB) {
                        return mWdFileManager.getKorraDeviceAgent().setStorageTransfer(dev, "usb",
                                mAutoTransfer,
                                mTransferMode);
                    } else {
                        return mWdFileManager.getKorraDeviceAgent().setStorageTransfer(dev,
                                "sdcard", mAutoTransfer,
                                mTransferMode);
                    }
                } else if (dev != null && dev.isMediaSupported()) {
                    return mWdFileManager.getAvatarDeviceAgent().setStorageTransfer(dev,
                            mAutoTransfer,
                            mTransferMode);
                }
            }
        } catch (Exception e) {
            // status 714 sends the user back to the login
            force2Login = e instanceof ResponseException
                    && (((ResponseException) e).getStatusCode() == GlobalConstant.StatusCodeConstant.AVATAR_LOCAL_LOGIN_FAIL);
            Log.i(tag, e.getMessage(), e);
        }
        // Covers a null or unsupported device, empty input and any caught exception, so each of
        // these ends as a failed save.
        return false;
    }

    protected void onPostExecute(Boolean result) {
        try {
            if (force2Login) {
                ((AbstractAvatarActivity) mActivity).localLogin();
            } else {
                // Applies the requested values to the settings screen only when the save
                // succeeded. The 714 login path skips this, and so does any activity that is not
                // an AvatarSettingsActivity.
                if (result != null && result && mActivity instanceof AvatarSettingsActivity) {
                    ((AvatarSettingsActivity) mActivity).initTransfer(mAutoTransfer, mTransferMode);
                }
                // Success maps to 0, and Android resource ids are positive, so the check below
                // shows a toast only on failure. False or null gives save_storage_transfer_failed,
                // while true shows no toast.
                int errorMsgId = ((result == null) || !result) ? R.string.save_storage_transfer_failed
                        : 0;
                if (errorMsgId > 0) {
                    Toast.makeText(mActivity, errorMsgId, Toast.LENGTH_SHORT).show();
                }
            }
            super.onPostExecute(result);
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }
}
