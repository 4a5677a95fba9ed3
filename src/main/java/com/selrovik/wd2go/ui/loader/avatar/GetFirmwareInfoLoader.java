/*
 * Fetches firmware details for the host device from DeviceManager and hands them to whichever
 * firmware screen created the loader. doInBackground gets the file manager from the activity if it
 * is not set yet. It queries the avatar device agent only when the host device supports device
 * settings, and on failure it records a login-required flag or the error message. onPostExecute
 * reads those fields: it starts a local login, passes the result to FirmwareFragment or
 * DeviceFirmwareFragment, or shows a toast.
 */
package com.selrovik.wd2go.ui.loader.avatar;

import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.FirmwareInfo;
import com.selrovik.wd2go.ui.activity.AbstractFragmentActivity;
import com.selrovik.wd2go.ui.fragment.avatar.DeviceFirmwareFragment;
import com.selrovik.wd2go.ui.fragment.avatar.FirmwareFragment;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

public class GetFirmwareInfoLoader extends AsyncLoader<Integer, Integer, FirmwareInfo>
{
    /**
     * Target screen; only FirmwareFragment and DeviceFirmwareFragment instances receive the
     * result, and any other fragment type gets nothing.
     */
    Fragment mFragment;
    static final String tag = Log.getTag(GetFirmwareInfoLoader.class);
    /**
     * Kept from doInBackground so onPostExecute can ask whether it is a Korra device; it is set
     * only once a file manager has been found.
     */
    Device device;
    boolean force2Login = false;
    String error;

    public GetFirmwareInfoLoader(Fragment fragment) {
        super(fragment.getActivity());
        mFragment=fragment;
        setShowProgress(false);
    }

    @Override
    protected FirmwareInfo doInBackground(Integer... params) {
        try {
            if (mWdFileManager==null) {
                mWdFileManager = ((AbstractFragmentActivity) mActivity).getWdFileManager();
            }
            if (mWdFileManager!=null) {
                device= DeviceManager.getInstance().getHostDevice();
                if (device!=null && device.isDeviceSettingsSupported()) {
                    return mWdFileManager.getAvatarDeviceAgent().getFirmwareInfo(device);
                }
            }
        }catch (Exception e) {
            // Only a ResponseException carrying the local-login-failure status sets the flag; any
            // other exception leaves it false and just keeps its message.
            force2Login= e instanceof ResponseException? (((ResponseException)e).getStatusCode()==GlobalConstant.StatusCodeConstant.AVATAR_LOCAL_LOGIN_FAIL):false;
            error=e.getMessage();
        }
        // Null covers failures and also the no-manager and unsupported-device cases, which leave
        // error unset.
        return null;
    }

    @Override
    protected void onPostExecute(FirmwareInfo firmwareInfo) {
        try {
            if (force2Login) {
                ((AbstractFragmentActivity) mActivity).localLogin();
            }
            else {
                if (firmwareInfo!=null) {
                    if (mFragment instanceof FirmwareFragment) {
                        ((FirmwareFragment) mFragment).show(firmwareInfo, device.isKorraDevice());
                    }
                    else if (mFragment instanceof DeviceFirmwareFragment) {
                        ((DeviceFirmwareFragment) mFragment).show(firmwareInfo);
                    }
                }
                else {
                    // A captured exception message takes precedence; otherwise, including when the
                    // device was missing or unsupported, a generic failure string is shown for
                    // longer.
                    if (!StringUtils.isEmpty(error)) Toast.makeText(mActivity, error, Toast.LENGTH_SHORT).show();
                        else Toast.makeText(mActivity, mActivity.getString(R.string.get_firmware_info_failed), Toast.LENGTH_LONG).show();
                }
            }
            super.onPostExecute(firmwareInfo);
        }catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }
}
