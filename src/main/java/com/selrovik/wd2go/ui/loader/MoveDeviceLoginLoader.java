/*
 * Logs into one chosen device on a background thread and reports the outcome to a login listener
 * on the UI thread. doInBackground stores the outcome in its return value and in the ex and
 * mHasDeviceLeft fields, and onPostExecute reads all three afterwards to pick a callback or an
 * error display. On a successful login the device's root becomes the current folder, and outside
 * demo mode the cached data of every device stored in the database is cleared. Only a successful
 * login code reaches onLoginSuccess; any other outcome takes one of the error branches.
 */
package com.selrovik.wd2go.ui.loader;

import android.app.Activity;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.Log;

import java.util.List;

/**
 * Takes Device arguments and publishes Integer progress; the Integer result is the success code,
 * or null for every other outcome.
 */
public class MoveDeviceLoginLoader extends AsyncLoader<Device, Integer, Integer> {
    private static final String tag = Log.getTag(MoveDeviceLoginLoader.class);

    private Activity mActivity;
    private DeviceLoginLoader.OnLoginResultListener mListener;
    /**
     * Error from the background step. It stays null when login returned a non-success code without
     * throwing.
     */
    private ResponseException ex;
    /**
     * Set only while handling a 401: true when a device is still available (the demo device in
     * demo mode, otherwise a non-empty device list). onPostExecute passes it to on401Exception.
     */
    private boolean mHasDeviceLeft;

    public MoveDeviceLoginLoader(Activity activity, DeviceLoginLoader.OnLoginResultListener listener) {
        super(activity, R.string.logining, true);
        this.mActivity = activity;
        this.mListener = listener;
    }

    @Override
    protected Integer doInBackground(Device... devices) {
        Device device = devices[0];
        mWdFileManager.setRestoreDevice(device);

        try {
            Device logindDevice = DeviceManager.getInstance().getGuestDevice();
            if (logindDevice != null) {
                @SuppressWarnings("unused")
                boolean isSameDevice = logindDevice.equals(device);
            }
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
        Integer loginResult = null;
        try {
            // The login code is kept even when it is not LOGIN_SUCC, but the final return then
            // turns it into null and ex stays null.
            loginResult = mWdFileManager.login(device);
            if (loginResult.intValue() == GlobalConstant.LOGIN_SUCC) {
                mWdFileManager.getWdFileSystem(device).setCurrentFolder(device.getRootFile());
            }

        } catch (ResponseException ex2) {
            Log.e(tag, ex2.getMessage(), ex2);
            // On a 401 the code probes whether any device remains. Any failure during the probe
            // counts as none left.
            if ((ex2).getStatusCode() == 401) {
                try {
                    if (mApplication.mIsDemo.get()) {
                        Device demoDevice = mWdFileManager.getDemoDevice();
                        if (demoDevice != null) {
                            mHasDeviceLeft = true;
                        }
                    } else {
                        List<Device> deviceList = mWdFileManager.getDevices();
                        if (deviceList != null && deviceList.size() > 0) {
                            mHasDeviceLeft = true;
                        }
                    }
                } catch (Exception e) {
                    mHasDeviceLeft = false;
                }
                // For media-supported devices the 401 is replaced by an exception with the
                // AVATAR_EXCEPTION status, so onPostExecute routes it by that code rather than by
                // 401.
                if (device.isMediaSupported()) {
                    ex2 = new ResponseException(GlobalConstant.StatusCodeConstant.AVATAR_EXCEPTION);
                }
            }
            ex = ex2;
        } catch (Exception ex2) {
            Log.e(tag, ex2.getMessage(), ex2);
            ex = new ResponseException(ex2);
        } finally {
            // The finally block also runs after exceptions, but it only acts when login returned
            // the success code and the app is not in demo mode.
            if (loginResult != null && loginResult.intValue() == GlobalConstant.LOGIN_SUCC && !mApplication.mIsDemo.get()) {
                mWdFileManager.getDatabaseAgent().setDBHelper(true);
                // The device list is read before clearDbData empties the stored data, so
                // clearCache gets every stored device.
                List<Device> allDevices = mWdFileManager.getDatabaseAgent().getAllDevices();
                if (allDevices != null && !allDevices.isEmpty() && allDevices.size() > 0) {
                    mWdFileManager.clearCache(allDevices);
                    mWdFileManager.getDatabaseAgent().clearDbData();
                }
                mWdFileManager.getDatabaseAgent().setDBHelper(false);
            }
        }

        // only a successful login (0) is passed on as a result
        return loginResult != null && loginResult.intValue() == GlobalConstant.LOGIN_SUCC ? loginResult : null;
    }

    @Override
    protected void onPostExecute(Integer result) {
        try {
            super.onPostExecute(result);

            if (result == null) {
                if (ex != null) {
                    if (ex.getStatusCode() == 401) {
                        // The listener decides what to do with a 401, using mHasDeviceLeft from
                        // the background probe.
                        mListener.on401Exception(ex, mHasDeviceLeft);
                    } else { // other exceptions
                        // For any other error, MyDeviceActivity shows the exception itself. Every
                        // other activity gets a fixed unauthorized alert, whatever the status
                        // code.
                        if (mActivity instanceof MyDeviceActivity) {
                            ((MyDeviceActivity) mActivity).showResponseError(ex);
                        } else {
                            DialogUtils.alert(mActivity, mActivity.getString(R.string.new_app_name),
                                    mActivity.getString(R.string.unauthorized), null);
                        }
                    }
                } else {
                    // A non-success code with no exception is shown as a status-0 error, and only
                    // in MyDeviceActivity. Other activities show nothing.
                    if (mActivity instanceof MyDeviceActivity) {
                        ((MyDeviceActivity) mActivity).showResponseError(new ResponseException(0));
                    }
                }
            } else {
                // Success passes the login code and null for the other three arguments.
                mListener.onLoginSuccess(result, null, null, null);
            }

        } catch (Exception ex) {
            // A failure in any of the UI callbacks is logged and swallowed, so no further branch
            // runs.
            Log.e(tag, ex.getMessage(), ex);
        }
    }

    @Override
    protected void dismissDialog() {
        super.dismissDialog();
    }

}
