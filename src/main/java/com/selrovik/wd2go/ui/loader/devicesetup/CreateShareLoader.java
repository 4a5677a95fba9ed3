/*
 * Creates a named share on a device and grants access to it, picking one of two request sequences
 * by whether the device is a legacy one. Legacy devices get a legacy share post followed by a
 * legacy access post. For other devices the loader first checks for an existing folder of that
 * name, which counts as success; otherwise it creates the share and grants the owner read-write
 * access. The Boolean result is true only when every step that ran succeeded.
 */
package com.selrovik.wd2go.ui.loader.devicesetup;

import android.app.Activity;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.ShareLinkingAgent;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.util.Log;

public class CreateShareLoader extends AsyncLoader<Void, Void, Boolean> {
    private static final String TAG = Log.getTag(CreateShareLoader.class);

    private Device mDeviceToCreateOn;
    private String mShareName;
    private String mUserNameOfOwner;

    public CreateShareLoader(Activity activity, Device deviceToCreateOn,
                             String shareName, String userName) {
        super(activity);
        mDeviceToCreateOn = deviceToCreateOn;
        mShareName = shareName;
        mUserNameOfOwner = userName;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean result = false;
        if (mDeviceToCreateOn.isLegacyDevice()) {
            // Create share on legacy device
            ShareLinkingAgent agent = mWdFileManager.getShareLinkAgent();
            try {
                final boolean createShareResult = agent.postLegacyDeviceShare(mDeviceToCreateOn, mShareName);
                if (createShareResult) {
                    result = agent.postLegacyDeviceShareAccess(mDeviceToCreateOn, mShareName);
                } else {
                    // A failed legacy share post ends the task at once, without trying the access
                    // post.
                    return false;
                }
            } catch (ResponseException e) {
                Log.d(TAG, e.getMessage(), e);
            }

        } else {
            // Create share on other types of devices
            WdFile fileToCheck = new WdFile();
            fileToCheck.fullPath = mShareName;
            fileToCheck.isFolder = true;
            fileToCheck.setDevice(mDeviceToCreateOn);
            boolean isShareExist = false;
            try {
                // A failing existence check is logged and treated as "not present", so creation is
                // still attempted.
                isShareExist = mWdFileManager.checkDestFileExist(fileToCheck);
            } catch (ResponseException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            if (isShareExist) {
                // The share already exists, return true so it can be selected.
                return isShareExist;
            }
            // Create new share
            ShareLinkingAgent agent = mWdFileManager.getShareLinkAgent();
            boolean isShareCreated = false;
            try {
                isShareCreated = agent.createShare(mDeviceToCreateOn, mShareName);
            } catch (ResponseException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            result = isShareCreated;

            if (isShareCreated) {
                // If the thread was interrupted after the share was made, the access grant is
                // skipped and true is returned, leaving the share without the owner's access.
                if (Thread.currentThread().isInterrupted()) {
                    return isShareCreated;
                }
                boolean isShareAccessCreated = false;
                try {
                    isShareAccessCreated = agent.postShareAccess(
                            mDeviceToCreateOn, mShareName, mUserNameOfOwner, "RW");
                } catch (ResponseException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                // Example: the share is created (true) but the access post returns false or
                // throws, giving true & false = false.
                result &= isShareAccessCreated;
            }
        }
        return result;
    }
}
