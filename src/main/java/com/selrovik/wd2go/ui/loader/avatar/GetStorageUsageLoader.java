/*
 * Fetches storage usage for the host device from DeviceManager and shows it on CapacityFragment or
 * DeviceCapacityFragment. doInBackground queries the avatar device agent only when the host device
 * supports device settings, and on failure it records a login flag or the error message.
 * onPostExecute acts on the flag, then hands the result to the fragment.
 */
package com.selrovik.wd2go.ui.loader.avatar;

import android.support.v4.app.Fragment;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.StorageUsage;
import com.selrovik.wd2go.ui.activity.AbstractFragmentActivity;
import com.selrovik.wd2go.ui.fragment.DeviceCapacityFragment;
import com.selrovik.wd2go.ui.fragment.avatar.CapacityFragment;
import com.selrovik.wd2go.util.Log;

public class GetStorageUsageLoader extends AsyncLoader<Integer, Integer, StorageUsage>
{
    Fragment mFragment;
    static final String tag = Log.getTag(GetStorageUsageLoader.class);
    boolean force2Login = false;
    String error;

    public GetStorageUsageLoader(Fragment fragment) {
        super(fragment.getActivity());
        mFragment=fragment;
        setShowProgress(false);
    }

    @Override
    protected void onPreExecute()
    {
        // Only delegates; no extra setup happens before the background work.
        super.onPreExecute();
    }

    @Override
    protected StorageUsage doInBackground(Integer... params)
    {
		try {
			if (mWdFileManager==null) {
				mWdFileManager = ((AbstractFragmentActivity) mActivity).getWdFileManager();
            }
            if (mWdFileManager!=null) {
                Device device = DeviceManager.getInstance().getHostDevice();
                if (device!=null && device.isDeviceSettingsSupported()) {
                    return mWdFileManager.getAvatarDeviceAgent().getStorageUsage(device);
                }
            }
        }catch (Exception e) {
            // True only for a ResponseException with the local-login-failure status.
            force2Login=e instanceof ResponseException? (((ResponseException)e).getStatusCode()==GlobalConstant.StatusCodeConstant.AVATAR_LOCAL_LOGIN_FAIL):false;
            error=e.getMessage();
        }
        // Null for failures and also for a missing manager or an unsupported device.
        return null;
    }

    @Override
    protected void onPostExecute(StorageUsage storageUsage)
    {
        try {
            if (force2Login) {
                ((AbstractFragmentActivity) mActivity).localLogin();
            }

            // This is not in an else branch: after a local login is started, the fragment still
            // receives the result, which is then null. Failures that do not require login also
            // pass null.
            if (mFragment instanceof CapacityFragment) {
                ((CapacityFragment) mFragment).show(storageUsage);
            }
            else if (mFragment instanceof DeviceCapacityFragment) {
                ((DeviceCapacityFragment) mFragment).show(storageUsage);
            }
            super.onPostExecute(storageUsage);
        }catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }
}
