/*
 * Logs in to a local device with the given user name and password and, on success, activates it to
 * obtain a Device, all on a background thread. onPostExecute either saves the device id and starts
 * activateDeviceUpload, or turns the failure into an alert. A 404 status gives the device-specific
 * auto-connect message, 401 gives the password or login error, and anything else gives the generic
 * auto-connect failure. Cancelling deletes any stored device matching the local device's
 * orionDeviceId, and the manager's restore device is cleared whenever onPostExecute runs.
 */
package com.selrovik.wd2go.ui.loader;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.LocalDevice;
import com.selrovik.wd2go.ui.activity.AbstractFragmentActivity;
import com.selrovik.wd2go.ui.activity.LocalLoginActivity;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.Log;

public class LocalLoginLoader extends AsyncLoader<Void, Integer, Device> {

    /**
     * The tag is derived from SelectLocalDeviceLoader, so log entries from this class appear under
     * that tag.
     */
    private final static String    tag = Log.getTag(SelectLocalDeviceLoader.class);

    private AbstractFragmentActivity mActivity;
    protected LocalDevice mLocalDevice;
    private ResponseException responseException;
    private boolean login_success = false;
    private String userName;
    private String password;
    /**
     * Chooses the wording for a 401 failure: the login error when the user typed a user name, the
     * password error otherwise.
     */
    private boolean mIsUsernameInput = false;

    public LocalLoginLoader(AbstractFragmentActivity activity, LocalDevice localDevice, String userName, String password, boolean isUserNameInput) {
        super(activity, true);
        mActivity = activity;
        mLocalDevice = localDevice;
        this.userName = userName;
        this.password = password;
        mIsUsernameInput = isUserNameInput;
        setMessage(R.string.ActivateInfo);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // A null local device or a null orionDeviceId skips the database lookup entirely.
        if (mLocalDevice != null && mLocalDevice.orionDeviceId != null) {
            Device d = mWdFileManager.getDatabaseAgent().getDeviceByOrionDeviceId(
                    mLocalDevice.orionDeviceId);
            if (d != null) {
                mWdFileManager.getDatabaseAgent().delete(d);
            }
        }

    }

    @Override
    protected Device doInBackground(Void... params) {
        Device device = null;
        try {
                login_success = mWdFileManager.localLogin(mLocalDevice, userName, password);
            // Activation runs only after a successful login; a rejected login with no exception
            // leaves both device and responseException null.
            if (login_success) {
                    device = mWdFileManager.active(mLocalDevice, mActivity);
            }
        } catch (ResponseException e) {
            Log.e(tag, "mLocalDeviceGrid -> onItemClick", e);
            responseException = e;
        } catch (Exception e) {
            Log.e(tag, "mLocalDeviceGrid -> onItemClick", e);
            // Other exceptions are wrapped, so onPostExecute handles every failure through the
            // single responseException field.
            responseException = new ResponseException(e);
        }
        return device;
    }

    @Override
    protected void onPostExecute(Device result) {

        try {
            super.onPostExecute(result);
            if (result == null) {

                String title = mActivity.getString(R.string.new_app_name);

                // login_success is false when the login failed or threw; a true value with a null
                // result means activation failed.
                if (!login_success) {
                    String pwdError = mActivity.getString(R.string.local_login_password_error);
                    if (mIsUsernameInput) {
                        pwdError = mActivity.getString(R.string.login_error);
                    }
                    // With no exception recorded, a rejected login shows no alert but still clears
                    // the password field on LocalLoginActivity.
                    if (responseException != null) {
                        String localError;
                        // For example, status 401 with mIsUsernameInput true shows the login_error
                        // string rather than the password error.
                        if (responseException.getStatusCode() == 404) {
                            localError = mActivity.getString(R.string.AutoConnectFailureMBL, mLocalDevice.getName());
                        } else if (responseException.getStatusCode() == 401) {
                            localError = pwdError;
                        } else {
                            localError = mActivity.getString(R.string.AutoConnectFailureOther, mLocalDevice.getName());
                        }
                        DialogUtils.alert(mActivity, title, localError, null);
                    }
                    if (mActivity instanceof LocalLoginActivity) {
                        ((LocalLoginActivity) mActivity).cleanErrorPwd();
                    }
                } else {
                    if (responseException != null) {
                        DialogUtils.alert(mActivity, title, responseException.getMessage(), null);
                    }
                }

            } else {
                // mActivity is declared as AbstractFragmentActivity, so this check holds for any
                // non-null activity.
                if (mActivity instanceof AbstractFragmentActivity) {
                    mActivity.saveLoginDeviceId(result.getId());
                }
                activateDeviceUpload(result);
            }
        } catch (Exception e) {
            Log.e(tag, "onPostExecute", e);
        } finally {
            // This runs even when building or showing the alert throws.
            mWdFileManager.setRestoreDevice(null);
        }
    }
}
