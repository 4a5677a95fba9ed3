/*
 * Waits for a device discovery scan to report the login device's current local address, then, for
 * a remote login, signs in and preloads the data the login listener needs. onDeviceUpdata matches
 * discovered devices against mLoginDevice.localUUID and sets the volatile flag getNewIP, which
 * doInBackground polls. The static instacne keeps one loader alive at a time: a new loader cancels
 * the previous one, and finishing or cancelling clears it. doInBackground yields LOGIN_SUCC or
 * null and leaves any failure in ex, which onPostExecute uses to choose between an upgrade alert,
 * an error plus the device list, or a return to AddDeviceActivity. The discovery service opened in
 * the constructor is closed on both cancel and completion.
 */
package com.selrovik.wd2go.ui.loader;

import android.app.Activity;
import android.content.Intent;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.ReleasableList;
import com.selrovik.wd2go.core.WdFileSystem;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.DeviceUpgradeInfo;
import com.selrovik.wd2go.model.LocalDevice;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.pagelist.PageList;
import com.selrovik.wd2go.service.ScanDeviceService;
import com.selrovik.wd2go.service.nflcDevice;
import com.selrovik.wd2go.ui.activity.AbstractAvatarActivity;
import com.selrovik.wd2go.ui.activity.AddDeviceActivity;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.CompareUtils;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.util.List;

public class AvatarDeviceGetIpLoader extends AsyncLoader<Device, Integer, Integer> {

	private final static String tag = Log.getTag(AvatarDeviceGetIpLoader.class);
	
	public static volatile AvatarDeviceGetIpLoader instacne;
	private Activity mActivity;
	private Device mLoginDevice;
	private DeviceLoginLoader.OnLoginResultListener mListener;
	private String mFirmwareVersion;
	private ReleasableList<WdFile> mWdFiles;
	private List<Device> mDevices;
	private ResponseException ex;

	/**
	 * onDeviceUpdata writes this flag and the polling loop in doInBackground reads it. volatile
	 * makes the write visible to the polling thread.
	 */
	private volatile boolean getNewIP;
	/**
	 * The loop runs for times 0 through 5, so it makes at most six checks of 5000 ms each, about
	 * 30 seconds of waiting.
	 */
	private static final int WAITING_TIMES = 5;
	private static final int CHECK_INTERVAL = 5000;
	private ScanDeviceService mService;
	private boolean mLocalLogin;

	public void onDeviceUpdata(nflcDevice[] device) {
		// Once an address has been found, later scan reports are ignored.
		if (device != null && !getNewIP && !isCancelled()) {
			for (int i = 0; i < device.length; i++) {
				nflcDevice dev = device[i];
				if (dev != null) {
					if (dev.propModelName() != null) {
						String avatarModelUUID = dev.deviceUUID();
						// UUIDs longer than five characters lose their first five before matching,
						// so "abcdeXYZ" is compared as "XYZ"; shorter ones are compared unchanged.
						if (avatarModelUUID != null && avatarModelUUID.length() > 5)
							avatarModelUUID = avatarModelUUID.substring(5);

						if (dev.isMediaSupported() && avatarModelUUID.equalsIgnoreCase(mLoginDevice.localUUID)) {
							String deviceIconUrl = dev.deviceIconURL();
							if (deviceIconUrl != null) {
								String newIP = LocalDevice.getDeviceHost(deviceIconUrl);
								if (!StringUtils.isEmpty(newIP)) {
									String avatarIp = newIP;
									if (!mLocalLogin)
										avatarIp = newIP.substring(newIP.indexOf("//") + 2);
									mLoginDevice.localAddress = avatarIp;
									getNewIP = true;
									if (!mLocalLogin)
										mWdFileManager.updateDevice(mLoginDevice);
									break;
								}
							}
						}
					}
				}
			}
		}
	}

	public AvatarDeviceGetIpLoader(Activity activity, Device loginDevice, DeviceLoginLoader.OnLoginResultListener listener, boolean localLogin) {
		super(activity);
		// Cancelling the old loader also stops its polling loop and closes its discovery session
		// through onCancelled.
		if (instacne != null) {
			instacne.cancel(true);
			instacne = null;
		}
		mActivity = activity;
		mLoginDevice = loginDevice;
		mListener = listener;
		mService = ScanDeviceService.getInstance();
		// Discovery must be open before doInBackground starts waiting, or no updates can arrive to
		// set getNewIP.
		if (mService != null)
			mService.openDmc((WdFilesApplication) mActivity.getApplication());
		instacne = this;

		mLocalLogin = localLogin;
		setMessage(R.string.Login);
	}

	@Override
	protected Integer doInBackground(Device... params) {
		Integer result = null;
		Integer loginResult = null;
		try {
			// The sorted device list is only needed for the remote success callback in
			// onPostExecute.
			if (!mLocalLogin) {
				mDevices = mWdFileManager.getDevices();
				CompareUtils.sortDeviceList(mDevices);
			}

			// The wait ends early on cancellation, when instacne is cleared, or as soon as
			// getNewIP is set.
			for (int times = 0; !isCancelled() && instacne != null && times <= WAITING_TIMES; times++) {
				if (!getNewIP) {
					Thread.sleep(CHECK_INTERVAL);
				} else
					break;
			}
			// If no address was found, result stays null and ex stays null, which onPostExecute
			// handles as a generic error.
			if (getNewIP) {
				if (mLocalLogin) {
					// A local login needs only the address, so it reports success without calling
					// login.
					return GlobalConstant.LOGIN_SUCC;
				}

				// The restore device stays set until the finally block of onPostExecute resets it
				// to null.
				mWdFileManager.setRestoreDevice(mLoginDevice);
				try {
					if (mLoginDevice.checkNewFirmwareNeeded() && !mApplication.mIsDemo.get()) {
						DeviceUpgradeInfo upgradeInfo = mWdFileManager.getDatabaseAgent().getDeviceUpgradeInfoById(mLoginDevice.id);
						if (upgradeInfo != null && !upgradeInfo.getDeclineCheck()) {
							if (!mWdFileManager.isDeviceUpgradeFinished(mLoginDevice)) {
								// Any ResponseException here, including this 444, reaches the
								// first catch below. The 444 is kept as is; other codes become
								// status 1004 for media-supported devices and are dropped otherwise.
								throw new ResponseException(GlobalConstant.StatusCodeConstant.BEING_UPGRADED);
							} else {
								// Once the upgrade has finished, its stored record is removed and
								// login proceeds normally.
								mWdFileManager.getDatabaseAgent().deleteDeviceUpgradeInfo(upgradeInfo.id);
							}
						}
					}
					loginResult = mWdFileManager.login(mLoginDevice);
					if (loginResult == GlobalConstant.LOGIN_SUCC) {
						WdFileSystem fileSystem = mWdFileManager.getWdFileSystem(mLoginDevice);
						if (fileSystem != null) {
							// PageList results keep their own order. Any other list is sorted here
							// with the cloud comparator before being passed to the listener.
							mWdFiles = fileSystem.openFolder(fileSystem.getCurrentFolder(), false, false);
							if (!(mWdFiles instanceof PageList)) {
								CompareUtils.sort(mWdFiles, CompareUtils.currentCloudComparator);
							}
						}
						if (isCancelled())
							return null;
						// The current folder is reset to the device root after its contents have
						// been loaded.
						mWdFileManager.getWdFileSystem(mLoginDevice).setCurrentFolder(mLoginDevice.getRootFile());
						if (mLoginDevice.isOrionDevice() && !mApplication.mIsDemo.get()) {
							DeviceUpgradeInfo upgradeInfo = mWdFileManager.getDatabaseAgent().getDeviceUpgradeInfoById(mLoginDevice.getId());
							// The firmware version is fetched only for non-demo Orion devices
							// whose upgrade check has not been declined.
							if (upgradeInfo == null || !upgradeInfo.getDeclineCheck())
								mFirmwareVersion = mWdFileManager.getFirmwareVersion(mLoginDevice);
						}
					}
				} catch (ResponseException e) {
					Log.e(tag, e.getMessage(), e);
					if (e.getStatusCode() == GlobalConstant.StatusCodeConstant.BEING_UPGRADED)
						ex = e;
					else if (mLoginDevice.isMediaSupported())
						ex = new ResponseException(GlobalConstant.StatusCodeConstant.AVATAR_EXCEPTION);
				} catch (Exception e) {
					Log.e(tag, e.getMessage(), e);
					ex = new ResponseException(e);
				} finally {
					// after a successful login the cached data of the stored devices is cleared
					try {
						// result is set only for LOGIN_SUCC, so any other login code still returns
						// null to onPostExecute.
						if (loginResult!=null && loginResult.intValue()==GlobalConstant.LOGIN_SUCC) {
							if (!mApplication.mIsDemo.get()) {
								mWdFileManager.getDatabaseAgent().setDBHelper(true);
								List<Device> devices = mWdFileManager.getDatabaseAgent().getAllDevices();
								if (devices != null && !devices.isEmpty() && devices.size() > 0) {
									mWdFileManager.clearCache(devices);
									mWdFileManager.getDatabaseAgent().clearDbData();
								}
								mWdFileManager.getDatabaseAgent().setDBHelper(false);
							}
							result = loginResult;
						}

					} catch (Exception e) {
						// Reached only on a successful login, so a failure while clearing caches
						// does not turn that login into an error.
						result = loginResult;
						Log.e(tag, "scaning avatar ip exception", e);
					}
				}

			}
		} catch (Exception e) {
			// An InterruptedException from sleep after cancel(true) lands here and leaves result
			// null.
			Log.e(tag, "scaning avatar ip exception", e);
		}

		return result;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (mService != null)
			mService.closeDmc();

		Log.e(tag, "onCancel");
		// A loader replaced by a newer one leaves the static instance to it.
		if (instacne == this)
			instacne = null;
		// A cancelled local login returns to AddDeviceActivity. FLAG_ACTIVITY_CLEAR_TOP removes
		// the activities above it.
		if (mLocalLogin) {
			Intent intent = new Intent(mActivity, AddDeviceActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mActivity.startActivity(intent);
			mActivity.finish();
		}
	}

	@Override
	protected void onPostExecute(Integer loginResult) {
		try {
			super.onPostExecute(loginResult);
			if (loginResult == null) {
				if (ex != null) {
					if (ex.getStatusCode() == GlobalConstant.StatusCodeConstant.BEING_UPGRADED) {
						DialogUtils.alert(mActivity, null, mActivity.getString(R.string.being_upgraded_firmware, mLoginDevice.deviceName), null);
					} else {
						if (mLocalLogin) {
							Intent intent = new Intent(mActivity, AddDeviceActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							mActivity.startActivity(intent);
							mActivity.finish();
						} else {
							((MyDeviceActivity) mActivity).showResponseError(ex);
							((MyDeviceActivity) mActivity).gotoDeviceList();
						}
					}
				} else {
					// With no recorded exception, for example when no address was found,
					// MyDeviceActivity gets a ResponseException with status 0.
					if (mActivity instanceof MyDeviceActivity) {
						((MyDeviceActivity) mActivity).showResponseError(new ResponseException(0));
						((MyDeviceActivity) mActivity).gotoDeviceList();
					} else {
						if (mLocalLogin) {
							Intent intent = new Intent(mActivity, AddDeviceActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							mActivity.startActivity(intent);
							mActivity.finish();
						}
					}
				}

			} else {
				if (mLocalLogin) {
					if (mActivity instanceof AbstractAvatarActivity)
						((AbstractAvatarActivity) mActivity).localLogin();
				} else {
					// A remote login hands the listener the device list, the preloaded files and
					// the firmware version gathered in doInBackground.
					mListener.onLoginSuccess(loginResult, mFirmwareVersion, mDevices, mWdFiles);
				}
			}

		} catch (Exception e) {
			Log.e(tag,e.getMessage(),e);
		} finally {
			// This cleanup runs even if the UI handling above throws, so the service, static
			// instance and restore device are always released.
			if (mService != null){
				mService.closeDmc();
				mService = null;
			}
			instacne = null;
			mWdFileManager.setRestoreDevice(null);
		}
	}
}
