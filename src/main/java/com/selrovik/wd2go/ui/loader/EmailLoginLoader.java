/*
 * Signs in with an e-mail and password in the background, fetches the account's devices, stores
 * them in the local database and then picks the next screen. doInBackground splits devices into
 * stored and new ones, copies stored ids into them, fills in missing Orion versions and returns
 * the list with new devices first. onPostExecute reads that list and the fields set in the
 * background: several devices with new ones among them open a device picker, otherwise the user
 * moves on to the device screen, and a 401 reopens e-mail sign-in. Navigation happens only when
 * the host activity is the add-device screen.
 */
package com.selrovik.wd2go.ui.loader;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.DatabaseAgent;
import com.selrovik.wd2go.core.OrionDeviceAgent;
import com.selrovik.wd2go.core.impl.Orion35GDeviceAgentImpl;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.notification.NotificationManager;
import com.selrovik.wd2go.ui.activity.AbstractActivity;
import com.selrovik.wd2go.ui.activity.AddDeviceActivity;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.activity.setup.DeviceFirstSetupActivity;
import com.selrovik.wd2go.ui.widget.DeviceListWindow;
import com.selrovik.wd2go.util.CompareUtils;
import com.selrovik.wd2go.util.Log;

import java.util.ArrayList;
import java.util.List;

public class EmailLoginLoader extends AsyncLoader<String, Integer, List<Device>> {
	private final static String tag = Log.getTag(EmailLoginLoader.class);
	private AbstractActivity mActivity;
	private boolean mIsFromShare = false;
	private String mPassword = null;
	private String mEmail = null;
	private View mAddDeviceLayout = null;
	/**
	 * Devices already stored, filled during a multi-device sign-in and handed to the device
	 * picker.
	 */
	private List<Device> mDbDevices = new ArrayList<Device>();
	/**
	 * Set when sign-in fails with HTTP 401; onPostExecute uses it to reopen the e-mail sign-in
	 * page.
	 */
	protected boolean mHas401Exception = false;
	protected boolean mResponseException;
    /**
     * Devices not yet in the database at sign-in; a non-empty list makes onPostExecute show the
     * picker instead of moving on.
     */
    List<Device> unselectedDevices = new ArrayList<Device>();

	/**
	 * Any response error is read as not shared.
	 */
	private boolean isSharedWithMe(Device device, String email) {
		try {
			return mWdFileManager.getShareLinkAgent().isDeviceSharedWithMe(device, email);
		} catch (ResponseException e) {
			Log.e(tag, e.getMessage(), e);
		}
		return false;
	}

    public EmailLoginLoader(AbstractActivity activity, String email, String password) {
        this(activity, null, email, password);
    }

    /**
     * Share flow: devices are fetched and returned without being written to the database or
     * marking setup done.
     */
    public EmailLoginLoader(AbstractActivity activity, String email, String password, boolean isFromShare) {
        this(activity, null, email, password);
        mIsFromShare = isFromShare;
    }

    public EmailLoginLoader(AbstractActivity activity, View addDeviceLayout, String email, String password) {
        super(activity, false);
        mActivity = activity;
        mEmail = email;
        mPassword = password;
        mAddDeviceLayout = addDeviceLayout;
    }

	@Override
	protected void onPostExecute(List<Device> data) {
		super.onPostExecute(data);
		boolean isAddDeviceView = (mActivity != null && (mActivity instanceof AddDeviceActivity));
		if (data != null) {
			// An empty list means sign-in worked but the account has no devices.
			if (data.size() == 0) {
				if(isAddDeviceView)
	                Toast.makeText(mApplication, R.string.no_device_account, Toast.LENGTH_LONG).show();
			} else if (data.size() == 1) {
				Toast.makeText(mApplication, R.string.login_successfully, Toast.LENGTH_LONG).show();
                if(isAddDeviceView){
                    Intent intent = new Intent(mActivity, MyDeviceActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mActivity.startActivity(intent);
                    mActivity.finish();
                }
			} else {
				Toast.makeText(mApplication, R.string.login_successfully, Toast.LENGTH_LONG).show();
                // Every device was already stored, so there is nothing to pick.
                if(unselectedDevices.size()==0){
                    if(isAddDeviceView){
                        Intent intent = new Intent(mActivity, MyDeviceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mActivity.startActivity(intent);
                        mActivity.finish();
                    }
                }else {
                    // The picker gets the full list plus the stored subset; the anchor view is
                    // null when a shorter constructor was used.
                    DeviceListWindow mDeviceListWindow = new DeviceListWindow(mActivity);
                    mDeviceListWindow.showDeviceList(mAddDeviceLayout, data, mDbDevices);
                }
			}
		} else {
			// A null result with the 401 flag means the credentials were refused.
			if (mHas401Exception) {
				if(isAddDeviceView){
	                Intent email = new Intent(mActivity, DeviceFirstSetupActivity.class);
					email.putExtra("com.selrovik.wd2go.ui.activity.DeviceFirstSetupActivity.EXT_SHOW_PAGE",
							"com.selrovik.wd2go.ui.activity.DeviceFirstSetupActivity.EXT_SHOW_EMAIL_SIGNIN");
	                email.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                mActivity.startActivity(email);
	                mActivity.finish();
	                mActivity.overridePendingTransition(R.anim.slide_left_in_medium, R.anim.slide_left_out_medium);
				}
			} else {
				if(isAddDeviceView)
	                Toast.makeText(mApplication, R.string.no_device_account, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected List<Device> doInBackground(String... params) {
        List<Device> devices = null;
		try {
			// Missing credentials or file manager skip all work and return null, which
			// onPostExecute treats as a failure without 401.
			if (!TextUtils.isEmpty(mEmail) && !TextUtils.isEmpty(mPassword) && mWdFileManager != null) {
				/*
				 * if create by login email account Resign
				 * all device including shared one s into database
				 */
				devices = mWdFileManager.getEmailDevices(mEmail, mPassword, !mIsFromShare, false);
                Log.d(tag, "Retrieved email devices " +devices.size());

                if(devices == null)
                    return null;
				if(devices != null && devices.size() > 0) {
                    NotificationManager.getInstance(mActivity).setDeviceList(devices);
                    NotificationManager.getInstance(mActivity).checkAndRemoveEOSDevices();
                }

                // The list is replaced by the manager's full device list, and that list is what
                // gets stored and returned from here on.
                devices = mWdFileManager.getDevices();

                // Share flow stops here: nothing is written to the database and setup is not
                // marked done.
                if(mIsFromShare)
					return devices;

                List<Device> selectDevices = new ArrayList<Device>();
                DatabaseAgent databaseAgent = mWdFileManager.getDatabaseAgent();

				setInitialSetupFinished();

				if(devices != null && devices.size() > 0){
					// A single device is saved directly. Its stored record, matched by
					// orionDeviceId, supplies the id, local UUID, admin flag and Orion version, so
					// the update keeps them.
					if (devices.size() == 1) {
						Device device = devices.get(0);
						Device deviceNoshare = databaseAgent.getDeviceByOrionDeviceId(device.orionDeviceId);
						if (deviceNoshare != null) {
							device.id = deviceNoshare.id;
							device.localUUID = deviceNoshare.localUUID;
							device.isAdmin = deviceNoshare.isAdmin;
                            device.deviceOrionVersion = deviceNoshare.deviceOrionVersion;
							databaseAgent.update(device);
						} else {
							databaseAgent.insert(device);
						}
					} else {
						// With several devices, stored ones go to mDbDevices and are refreshed the
						// same way, while new ones go to unselectedDevices and are inserted;
						// contains checks avoid duplicates. Stored A and C plus new B give B
						// first, then A and C, each group in the order sortDeviceList sets.
						unselectedDevices.clear();
						for (Device device : devices) {
							if(device.isInDB()){
								if(!mDbDevices.contains(device)) {
                                    mDbDevices.add(device);
                                }
								Device deviceNoShare = databaseAgent.getDeviceByOrionDeviceId(device.orionDeviceId);
								if (deviceNoShare != null) {
									device.id = deviceNoShare.id;
									device.isAdmin = deviceNoShare.isAdmin;
                                    device.deviceOrionVersion = deviceNoShare.deviceOrionVersion;
									device.localUUID = deviceNoShare.localUUID;
									databaseAgent.update(device);
								}
							}
							else{
                                if(!unselectedDevices.contains(device)) {
                                    unselectedDevices.add(device);
                                }
								databaseAgent.insert(device);
							}
						}

						CompareUtils.sortDeviceList(mDbDevices);
						CompareUtils.sortDeviceList(unselectedDevices);
						devices.clear();
						devices.addAll(unselectedDevices);
						devices.addAll(mDbDevices);
					}
					if(devices != null) {
                        OrionDeviceAgent deviceAgent;
						for (Device device : devices) {
                            try {
                                // Devices without a known Orion version ask their device agent for
                                // it and are saved again; a failure on one device is logged and
                                // the loop goes on.
                                if (TextUtils.isEmpty(device.deviceOrionVersion)) {
                                    deviceAgent = mWdFileManager.getDeviceAgent(device);
                                    if(deviceAgent!=null) {
                                        device.deviceOrionVersion = ((Orion35GDeviceAgentImpl) deviceAgent).getOrionVersion(device);
                                        databaseAgent.update(device);
                                    }
                                }
                            }catch (Exception e){
                                Log.e(tag, e.getMessage(),e);
                            }
						}
					}
				}
				else if(devices !=null && devices.size() == 0){
					return devices;
				}
			}
		} catch (ResponseException e) {
			Log.e(tag, e.getMessage(), e);
            // On a response error the result is whatever devices held at that point, which is null
            // when sign-in itself failed; a 401 status sets the flag read in onPostExecute.
            mHas401Exception = e.getStatusCode() == 401;
            mResponseException = true;
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
		return devices;
	}

	private void setInitialSetupFinished() {
		SharedPreferences prefs = mWdFileManager.getConfiguration().getDefaultSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		// commit writes at once and blocks; it is reached only from doInBackground, off the UI
		// thread.
		editor.putBoolean("INITIAL_SHARING_SETUP_DONE", true);
		editor.commit();
	}
}
