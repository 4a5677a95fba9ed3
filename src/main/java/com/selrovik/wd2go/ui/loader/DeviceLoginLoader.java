/*
 * Logs into a device on a background thread and reports the outcome to an OnLoginResultListener.
 * doInBackground picks the device: the one passed in, or else the only device in the list when it
 * is not an SD card. It then checks connectivity and pending firmware upgrades, logs in, opens the
 * current folder and may fetch the firmware version. Failures are stored in the ex field instead
 * of being thrown. onPostExecute reads the fields set in the background (mLoginDevice, mDevices,
 * mWdFiles, ex, mHasDeviceLeft, mFirmwareVersion) to choose between the success callback, a
 * dialog, the 401 callback or a device list refresh, and always clears the restore device.
 */
package com.selrovik.wd2go.ui.loader;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.ReleasableList;
import com.selrovik.wd2go.core.WdFileSystem;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.DeviceUpgradeInfo;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.pagelist.PageList;
import com.selrovik.wd2go.ui.activity.AbstractFragmentActivity;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.CompareUtils;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The first execute argument is the device to log into, and the Integer result is the login code,
 * left non-null only for LOGIN_SUCC.
 */
public class DeviceLoginLoader extends AsyncLoader<Device, Integer, Integer> {
	private static final String tag = Log.getTag(DeviceLoginLoader.class);
	/**
	 * A device name fetched less than ten minutes (600000 ms) ago is not fetched again after
	 * login.
	 */
	private static final int DEVICE_NAME_MAX_AGE_MS = 10 * 60 * 1000; // 10
																		// minutes

	private List<Device> mDevices;
	private ReleasableList<WdFile> mWdFiles;
	private ResponseException ex;
	private Activity mActivity;
	private Device mLoginDevice;
	private OnLoginResultListener mListener;
	/**
	 * Set only on a 401: true when the device list, or the demo device in demo mode, is still
	 * available; passed to on401Exception.
	 */
	private boolean mHasDeviceLeft;
	/**
	 * Stays null unless an Orion device outside demo mode logs in and its upgrade check has not
	 * been declined.
	 */
	private String mFirmwareVersion;

	public DeviceLoginLoader(Activity activity, OnLoginResultListener listener) {
		super(activity);
		mActivity = activity;
		mListener = listener;
	}

	public DeviceLoginLoader(Activity activity, OnLoginResultListener listener, int selectedDeviceIndex) {
		super(activity);
		mActivity = activity;
		mListener = listener;
	}

	@Override
	protected Integer doInBackground(Device... devices) {
		Integer result = null;
		// With no argument, mLoginDevice stays null and the single-device fallback below decides.
		if (devices != null && devices.length > 0) {
			mLoginDevice = devices[0];
		}
		try {
			Device currentDevice = mWdFileManager.getCurrentDevice();
			if (currentDevice != null) {
				currentDevice.equals(mLoginDevice);
			}
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
		// In demo mode the list holds only the demo device; otherwise the full device list is
		// sorted.
		if (mApplication.mIsDemo.get()) {
			Device demoDevice = mWdFileManager.getDemoDevice();
			mDevices = new ArrayList<Device>();
			mDevices.add(demoDevice);
		} else {
			mDevices = mWdFileManager.getDevices();
			CompareUtils.sortDeviceList(mDevices);
		}
		if (mLoginDevice == null) {
			try {
				SharedPreferences sp = mActivity.getSharedPreferences("last_logind_evice_preference", Context.MODE_PRIVATE);
				if (sp != null) {
					sp.getString("last_login_device_id", "");
				}
				if (mLoginDevice == null) {
					// Exactly one device is picked automatically unless it is an SD card; with
					// zero or several devices mLoginDevice stays null and the method returns null.
					if (mDevices != null && mDevices.size() == 1) {
						mLoginDevice = mDevices.get(0);
						if (mLoginDevice != null && mLoginDevice.isSDCard()) {
							mLoginDevice = null;
						}
					}
				}
				checkForUpgradeDeviceFirmware(mDevices);
			} catch (Exception e) {
				Log.e(tag, "get Last login device exception " + e.getMessage());
			}
		}
		if (mLoginDevice != null) {
			// SD card devices skip the connectivity check; for other devices, no network is
			// reported through ex with a null result.
			if (!mWdFileManager.getNetworkManager().hasConnectivity() && !mLoginDevice.isSDCard()) {
				ex = new ResponseException(GlobalConstant.StatusCodeConstant.NETWORK_NOT_ACCESS);
				return result;
			}
			//set restore device
			mWdFileManager.setRestoreDevice(mLoginDevice);
			try {
				// If the device needs new firmware and has a stored upgrade record that was not
				// declined, login is blocked with BEING_UPGRADED until the upgrade finishes; once
				// it finishes, the record is deleted and login goes on.
				if (mLoginDevice.checkNewFirmwareNeeded()) {
					if (!mApplication.mIsDemo.get()) {
						DeviceUpgradeInfo deviceUpgradeInfo = mWdFileManager.getDatabaseAgent().getDeviceUpgradeInfoById(mLoginDevice.id);
						if (deviceUpgradeInfo != null && !deviceUpgradeInfo.getDeclineCheck()) {
							boolean upgraded = mWdFileManager.isDeviceUpgradeFinished(mLoginDevice);
							if (!upgraded) {
								throw new ResponseException(GlobalConstant.StatusCodeConstant.BEING_UPGRADED);
							} else {
								mWdFileManager.getDatabaseAgent().deleteDeviceUpgradeInfo(deviceUpgradeInfo.id);
							}
						}
					}
				}
				result = mWdFileManager.login(mLoginDevice);
				if (result == GlobalConstant.LOGIN_SUCC) {
					WdFileSystem wdfs = mWdFileManager.getWdFileSystem(mLoginDevice);
					if (wdfs != null) {
						WdFile wdf = wdfs.getCurrentFolder();
						mWdFiles = wdfs.openFolder(wdf, false, false);
						// Only the root folder of a Korra device is left unsorted; paged lists are
						// also never sorted here.
						boolean isStreamShareRoot = true;
						if (wdfs.getDevice().isKorraDevice() && wdf.isRoot()) {
							isStreamShareRoot = true;
						} else {
							isStreamShareRoot = false;
						}
						if (!isStreamShareRoot) {
							if (!(mWdFiles instanceof PageList)) {
								CompareUtils.sort(mWdFiles, CompareUtils.currentCloudComparator);
							}
						}
					}
					
					if (!isCancelled()) {
						// After listing, the file system's current folder is reset to the device
						// root.
						mWdFileManager.getWdFileSystem(mLoginDevice).setCurrentFolder(mLoginDevice.getRootFile());
						if (mLoginDevice.isOrionDevice()) {
							if (!mApplication.mIsDemo.get()) {
								DeviceUpgradeInfo deviceUpgradeInfo = mWdFileManager.getDatabaseAgent().getDeviceUpgradeInfoById(mLoginDevice.getId());
								if (deviceUpgradeInfo == null || !deviceUpgradeInfo.getDeclineCheck()) {
									mFirmwareVersion = mWdFileManager.getFirmwareVersion(mLoginDevice);
								}
							}
						}
					} else {
						// The finally block still sees result as LOGIN_SUCC, so cached device data
						// is cleared even on this cancelled return.
						return null;
					}
				}
			}
			catch (ResponseException e) {
				Log.e(tag, e.getMessage(), e);
				ex = e;
				int statusCode = e.getStatusCode();
				// On a 401, media-supported devices have ex replaced by AVATAR_EXCEPTION, so
				// on401Exception in onPostExecute is reached only while ex keeps code 401.
				if (statusCode == 401) {
					try {
						if (mApplication.mIsDemo.get()) {
							Device mDemoDevice = mWdFileManager.getDemoDevice();
							if (mDemoDevice != null) {
								mHasDeviceLeft = true;
							}
						} else {
							List<Device> deviceList = mWdFileManager.getDevices();
							if (deviceList != null && deviceList.size() > 0) {
								mHasDeviceLeft = true;
							}
						}
					} catch (Exception e1) {
						mHasDeviceLeft = false;
					}
					if (mLoginDevice.isMediaSupported())
						ex = new ResponseException(GlobalConstant.StatusCodeConstant.AVATAR_EXCEPTION);
				}
				// An exception thrown after a successful login leaves result as LOGIN_SUCC unless
				// it is a network error, so the login still counts as a success.
				if (ex.isNetworkError()) {
					result = null;
				}
			} catch (Exception e) {
				Log.e(tag, e.getMessage(), e);
				ex = new ResponseException(e);
			}
			finally {
				// after a successful login the cached data of all stored devices is cleared
				if (result != null && result == GlobalConstant.LOGIN_SUCC && !mApplication.mIsDemo.get()) {
					mWdFileManager.getDatabaseAgent().setDBHelper(true);
					List<Device> allDevices = mWdFileManager.getDatabaseAgent().getAllDevices();
					if (allDevices != null && !allDevices.isEmpty()) {
						mWdFileManager.clearCache(allDevices);
						mWdFileManager.getDatabaseAgent().clearDbData();
					}
					mWdFileManager.getDatabaseAgent().setDBHelper(false);
				}
			}
			// only a successful login code is returned
			if (result != null && result != GlobalConstant.LOGIN_SUCC) {
				result = null;
			}
			if (result != null && !mLoginDevice.isLegacyDevice()) {
				final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
				final String prefKey = "device.description.last.update.ms." + mLoginDevice.getId();
				Long deviceDescGotLastMillis = pref.getLong(prefKey, -1);
				final long currentMillis = System.currentTimeMillis();
				// The name is fetched when no timestamp is stored (-1) or the last one is stale;
				// for example, 11 minutes ago gives 660000 > 600000.
				if(null == deviceDescGotLastMillis || deviceDescGotLastMillis == -1 || (currentMillis - deviceDescGotLastMillis > DEVICE_NAME_MAX_AGE_MS)){
					// Stores a non-empty fetched name on the device and in the database. The
					// timestamp is written even when no name comes back, so a failed fetch also
					// waits ten minutes before the next try.
					DeviceNameLoader deviceNameLoader = new DeviceNameLoader(mActivity) {
						@Override
						protected String doInBackground(Device... params) {
							String name = super.doInBackground(params);
							if (!StringUtils.isEmpty(name)) {
								mLoginDevice.deviceName = name;
								mWdFileManager.getDatabaseAgent().update(mLoginDevice);
							}
							pref.edit().putLong(prefKey, currentMillis).apply();
							return name;
						}
					};
					deviceNameLoader.execute(mLoginDevice);
				}
			}
		} else {
			return null;
		}
		return result;
	}

	@Override
	protected void onCancelled() {
		try {
			super.onCancelled();
			((MyDeviceActivity) mActivity).refreshAfterDeviceListLoad(mDevices, true);
		} catch (Exception e) {
			Log.e(tag, "onCancelled");
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		try {
			super.onPostExecute(result);
			// A non-null result means success: the device id is saved unless it is the demo
			// device, and the device list is reloaded and sorted before onLoginSuccess.
			if (result != null) {
				if (mActivity instanceof AbstractFragmentActivity && !mLoginDevice.isDemoDevice(mApplication)) {
					((AbstractFragmentActivity) mActivity).saveLoginDeviceId(mLoginDevice.getId());
				}
				mDevices = mWdFileManager.getDevices();
				CompareUtils.sortDeviceList(mDevices);
				mListener.onLoginSuccess(result, mFirmwareVersion, mDevices, mWdFiles);
			} else if (ex == null) {
				if (mActivity instanceof MyDeviceActivity)
					((MyDeviceActivity) mActivity).refreshAfterDeviceListLoad(mDevices, true);
			} else {
				// A media-supported device flagged needGetNewIp is retried through
				// AvatarDeviceGetIpLoader instead of showing any error.
				if (mLoginDevice != null && mLoginDevice.isMediaSupported() && mLoginDevice.needGetNewIp) {
					new AvatarDeviceGetIpLoader(mActivity, mLoginDevice, mListener, false).execute();
				} else {
					if (ex.getStatusCode() == GlobalConstant.StatusCodeConstant.BEING_UPGRADED) {
						DialogUtils.alert(mActivity, null, mActivity.getString(R.string.being_upgraded_firmware, mLoginDevice.deviceName), null);
					} else if (ex.getStatusCode() == 401) {
						mListener.on401Exception(ex, mHasDeviceLeft);
					} else if (mActivity instanceof MyDeviceActivity) {
						((MyDeviceActivity) mActivity).showResponseError(ex);
						((MyDeviceActivity) mActivity).refreshAfterDeviceListLoad(mDevices, true);
					} else {
						DialogUtils.alert(mActivity, mActivity.getString(R.string.new_app_name),
								mActivity.getString(R.string.unauthorized), null);
					}
				}
			}
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}finally{
			// Runs for every outcome, including the early returns in doInBackground that never set
			// a restore device.
			mWdFileManager.setRestoreDevice(null);
		}
	}

	@Override
	protected void dismissDialog() {
		super.dismissDialog();
	}

	/**
	 * onLoginSuccess gets the login code, a firmware version that may be null, the sorted device
	 * list, and the opened folder contents, which stay null when no file system was returned.
	 */
	public interface OnLoginResultListener {
		void onLoginSuccess(int loginCode, String firmwareVersion, List<Device> devices, ReleasableList<WdFile> openedFolderContents);

		void on401Exception(ResponseException exception, boolean hasLeftDevice);
	}
}
