/*
 * Holds the user and device state of one device setup run and starts background loaders that add a
 * NAS to an account, refresh the device list for an email login, pull device info and create a
 * share. Each request hides its loader's progress and reports through mStateListener from
 * onPostExecute, so callers set the listener first and continue in its callbacks.
 * requestCreateShare also adjusts and stores the admin flag of mDeviceWithNewlyCreatedUser on a
 * pool thread. mWdFileManager must be set before requestUpdateDeviceInfoFromCs or
 * requestCreateShare runs.
 */
package com.selrovik.wd2go.ui.activity.setup;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.LocalDevice;
import com.selrovik.wd2go.ui.activity.AbstractActivity;
import com.selrovik.wd2go.ui.loader.EmailLoginLoader;
import com.selrovik.wd2go.ui.loader.devicesetup.AddDeviceToAccountLoader;
import com.selrovik.wd2go.ui.loader.devicesetup.CreateShareLoader;
import com.selrovik.wd2go.ui.loader.share.UpdateDeviceInfoFromCSLoader;
import com.selrovik.wd2go.util.AesCryptoUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;
import com.selrovik.wd2go.util.ThreadPool;

import java.util.List;

public class BaseSetupManager<L extends BaseSetupManager.BaseManagerStateListener, A extends Activity> {
    private static final String TAG = Log.getTag(BaseSetupManager.class);

    protected String mUserName;
    protected String mUserFullName;
    /**
     * Device record whose admin flag requestCreateShare adjusts and then saves as the guest
     * device; null skips that adjustment.
     */
    protected Device mDeviceWithNewlyCreatedUser;
    /**
     * Non-null marks the create-new-account flow, in which requestCreateShare deletes the device
     * row instead of touching admin flags.
     */
    protected LocalDevice mSelectedLocalDevice;
    protected Handler mMainHandler;
    protected A mActivity;
    protected L mStateListener;
    /**
     * Picks which listener callback requestCreateShare fires.
     */
    protected boolean mNewAccountCreated;
    protected WdFileManager mWdFileManager;

    private boolean mIsEulaAccepted, mIsFromShare = false;

    public BaseSetupManager(final A activity) {
        mActivity = activity;
        // The no-argument Handler binds to the looper of the constructing thread, so the manager
        // must be built on a thread that has one, normally the main thread.
        mMainHandler = new Handler();
    }

    public interface BaseManagerStateListener {
        void onAddNasToMyCloudAccountResponse(Device device, Boolean result);

        void onRequestUpdateDeviceInfoFromCsResponse();

        void onRefreshEmailDevicesResponse(List<Device> result, String userName, String password);

        void onCreateAccountResponse(boolean result);
    }

    public void addNasToMyCloudAccount(final Device device) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // Credentials are stored encrypted in the default preferences; if either decrypts to null
        // or empty, no loader starts and the listener gets no callback.
        String userName = AesCryptoUtils.decrypt(prefs.getString("wdmycloud.input1", ""));
        String password = AesCryptoUtils.decrypt(prefs.getString("wdmycloud.input2", ""));

        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
            AddDeviceToAccountLoader addDeviceToAccountLoader = new AddDeviceToAccountLoader(mActivity, device, device.deviceUserName, userName) {
                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    if(mStateListener != null) {
                        mStateListener.onAddNasToMyCloudAccountResponse(device, result);
                    }
                }
            };
            addDeviceToAccountLoader.setShowProgress(false);
            addDeviceToAccountLoader.execute();
        }
    }

    public void requestRefreshEmailDevices(final String userName, final String password) {
        // The cast requires the activity to be an AbstractActivity, otherwise a ClassCastException
        // is thrown before any loader starts; mIsFromShare is read here, so set it first.
        EmailLoginLoader emailLoginLoader = new EmailLoginLoader((AbstractActivity) mActivity, userName, password, mIsFromShare) {
            @Override
            protected void onPostExecute(List<Device> devices) {
                if(mStateListener != null) {
                    mStateListener.onRefreshEmailDevicesResponse(devices, userName, password);
                }
            }
        };

        emailLoginLoader.setShowProgress(false);
        emailLoginLoader.execute();
    }

    public void requestUpdateDeviceInfoFromCs(String userName, String password) {
        // Once INITIAL_SHARING_SETUP_DONE is set, the listener is called at once on the caller's
        // thread and no loader starts, so either path ends in exactly one callback.
        if (initialSharingDone()) {
            if (mStateListener != null) {
                mStateListener.onRequestUpdateDeviceInfoFromCsResponse();
            }
            return;
        }

        UpdateDeviceInfoFromCSLoader updateDeviceInfoFromCSLoader = new UpdateDeviceInfoFromCSLoader(mActivity, userName, password) {
            @Override
            protected void onPostExecute(Boolean deviceWithNewAdminUser) {
                super.onPostExecute(deviceWithNewAdminUser);
                if (mStateListener != null) {
                    mStateListener.onRequestUpdateDeviceInfoFromCsResponse();
                }
            }
        };
        updateDeviceInfoFromCSLoader.setShowProgress(false);
        updateDeviceInfoFromCSLoader.execute();
    }

    private boolean initialSharingDone() {
        SharedPreferences prefs = mWdFileManager.getConfiguration().getDefaultSharedPreferences();
        return prefs.getBoolean("INITIAL_SHARING_SETUP_DONE", false);
    }

    public void requestCreateShare(final Device device,
                                   final String username, final String password) {
        CreateShareLoader createShareLoader = new CreateShareLoader(mActivity, device, username, password) {
            @Override
            protected void onPostExecute(final Boolean result) {
                super.onPostExecute(result);
                // The listener must be set before this request; it runs before the pool task
                // below, so it still sees mNewAccountCreated and the admin flag unchanged.
                if (mNewAccountCreated) {
                    mStateListener.onCreateAccountResponse(result);
                } else {
                    mStateListener.onAddNasToMyCloudAccountResponse(device, result);
                }

                ThreadPool.excuteShortTask(new Runnable() {
                    @Override
                    public void run() {
                        // In the create-new-account flow only the shared device's database row is
                        // deleted.
                        if(isCreateNewAccountFlow()) {
                            mWdFileManager.getDatabaseAgent().delete(device);
                        } else if(mDeviceWithNewlyCreatedUser != null) {
                            boolean hasChanges = false;
                            // Example: same localUUID, mNewAccountCreated true and mIsEulaAccepted
                            // false give isAdmin true; if the EULA was accepted or no account was
                            // created, nothing changes.
                            if (StringUtils.isEquals(device.localUUID, mDeviceWithNewlyCreatedUser.localUUID)) {
                                if (mNewAccountCreated && !mIsEulaAccepted) {
                                    mDeviceWithNewlyCreatedUser.isAdmin = true;
                                    hasChanges = true;
                                }
                            } else {
                                // For a different device, its name, model, LAN URL and UUID form a
                                // LocalDevice to query the EULA state; a ResponseException is
                                // logged and counts as not accepted, leaving isAdmin as it was.
                                LocalDevice localDevice = new LocalDevice(device.deviceName, device.deviceType.modelName, device.getLanUrl(), device.localUUID);
                                boolean isEulaAccepted = false;
                                try {
                                    isEulaAccepted = mWdFileManager.isEulaAccepted(localDevice, device.deviceType);
                                } catch (ResponseException e) {
                                    Log.e(TAG, e.getMessage());
                                }
                                if (isEulaAccepted) {
                                    mDeviceWithNewlyCreatedUser.isAdmin = false;
                                    hasChanges = true;
                                }
                            }

                            // Only a changed flag is written back and passed to DeviceManager as
                            // the guest device.
                            if (hasChanges) {
                                mWdFileManager.getDatabaseAgent().update(mDeviceWithNewlyCreatedUser);
                                DeviceManager.getInstance().setGuestDevice(mDeviceWithNewlyCreatedUser);
                            }

                            // Reset so a later share reports through
                            // onAddNasToMyCloudAccountResponse; this only happens when
                            // mDeviceWithNewlyCreatedUser is non-null.
                            if (mNewAccountCreated) {
                                mNewAccountCreated = false;
                            }
                        }
                    }
                });
            }
        };
        createShareLoader.setShowProgress(false);
        createShareLoader.execute();
    }

    public void setIsEulaAccepted(boolean isEulaAccepted) {
        mIsEulaAccepted = isEulaAccepted;
    }

    public void setIsFromShare(boolean isFromShare) {
        mIsFromShare = isFromShare;
    }

    public boolean isEulaAccepted() {
        return mIsEulaAccepted;
    }

    public boolean isNewAccountCreated() {
        return mNewAccountCreated;
    }

    public Device getDeviceWithNewlyCreatedUser() {
        return mDeviceWithNewlyCreatedUser;
    }

    /**
     * True whenever a local device was selected.
     */
    public boolean isCreateNewAccountFlow() {
        return mSelectedLocalDevice != null;
    }
}
