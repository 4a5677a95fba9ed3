/*
 * Runs a background check for a device being added from AddDeviceActivity. While force2Login is
 * true, the step only waits three seconds and yields false. When force2Login is false, it reads
 * the device's firmware version through the activity's file manager and gives the device the
 * avatar type if it has none. It then sets that type's API version from the firmware and inserts
 * or updates the type in the database. The result goes to an IsDeviceOnboardedLoader listener and
 * then to the base loader's post step.
 */
package com.selrovik.wd2go.ui.loader.share;

import android.app.Activity;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.LocalDevice;
import com.selrovik.wd2go.ui.activity.AddDeviceActivity;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

public class IsEmailExistLoader extends AsyncLoader<Integer, Integer, Boolean> {

    private static final String tag = Log.getTag(IsEmailExistLoader.class);

    LocalDevice mLocalDevice = null;
    Device mDevice = null;
    /**
     * Starts true, so a run begins with the three-second wait. The catch block clears it, and sets
     * it again only for a local login failure.
     */
    boolean force2Login = true;

    public IsEmailExistLoader(Activity activity) {
        super(activity);
    }


    public IsEmailExistLoader(AddDeviceActivity activity, LocalDevice localDevice, Device device, IsDeviceOnboardedLoader.onPostListener listener) {
        super(activity);

        mLocalDevice = localDevice;
        mDevice = device;

        DeviceManager.getInstance().setHostDevice(mDevice);
        setShowProgress(true);
        mListener = listener;
        setShowProgress(mListener == null);
    }

    private IsDeviceOnboardedLoader.onPostListener mListener = null;

    public void setListener(IsDeviceOnboardedLoader.onPostListener listener) {
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(final Integer... pathID) {
        try {
            if (force2Login) {
                Thread.sleep(3000);
                return false;
            }

            // The file manager is fetched lazily from the activity. The cast requires the base
            // loader's activity to be an AddDeviceActivity.
            if (mWdFileManager == null) {
                mWdFileManager = ((AddDeviceActivity)mActivity).getWdFileManager();
            }

            if (mWdFileManager != null)

            {
                if (null != mDevice) {
                    String firmwareVersion = mWdFileManager.getDeviceAgent(mDevice).getFirmwareVersion(mDevice);
                    // Only a device without a type gets the avatar type. Its id is copied into
                    // deviceTypeId so both fields agree.
                    if (mDevice.deviceType == null)
                    {
                        // Device Type
                        mDevice.deviceType = mWdFileManager.getDeviceType(LocalDevice.DEVICE_TYPE_AVATAR);
                        mDevice.deviceTypeId = mDevice.deviceType.id;
                    }
                    // The firmware version decides which API version the device type uses
                    if (StringUtils.versionCompare(firmwareVersion, "1.01.09") > 0) {
                        mDevice.deviceType.version = "2.4.1";
                    } else {
                        mDevice.deviceType.version = "2.1";
                    }
                    // Insert when no stored type has this id, otherwise overwrite it, so repeated
                    // runs do not add duplicate rows.
                    if (mWdFileManager.getDatabaseAgent().getDeviceTypeById(mDevice.deviceType.id) == null) {
                        mWdFileManager.getDatabaseAgent().insert(mDevice.deviceType);
                    } else {
                        mWdFileManager.getDatabaseAgent().update(mDevice.deviceType);
                    }
                }
                // Device Storage
                if (mDevice != null ) {
                    mDevice.isMediaSupported();
                }
            }
        } catch (Exception e) {
            // Any failure clears force2Login. Only a ResponseException with the avatar
            // local-login-fail status sets it back to true, and the method then returns null.
            force2Login = false;
            if (e instanceof ResponseException) {
                ResponseException re = (ResponseException) e;
                if(re.getStatusCode() == GlobalConstant.StatusCodeConstant.AVATAR_LOCAL_LOGIN_FAIL) {
                    force2Login = true;
                }
            }
            Log.i(tag, e.getMessage(), e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        try {
            // The listener is called before the base post step; exceptions from either are logged,
            // not rethrown.
            if (mListener != null) {
                mListener.onPostExecute(result);
            }
            super.onPostExecute(result);
        } catch (Exception e) {
            Log.i(tag, e.getMessage(), e);
        }
    }
}
