/*
 * Drives the first-time setup of a device for its activity. It connects local devices, checks and
 * runs firmware upgrades, logs in as the local admin, checks and accepts the EULA, creates
 * accounts, and onboards Korra devices. Each request starts a loader or a thread-pool task, and
 * its result comes back through the single ManagerStateListener set with setListener. Results
 * produced on pool threads are posted to mMainHandler before they reach the listener. A firmware
 * helper created in the constructor reports status changes to this class, which forwards them the
 * same way.
 */
package com.selrovik.wd2go.ui.activity.setup;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.widget.CardView;
import android.view.View;

import com.selrovik.ui.elevatedflatbutton.ElevatedFlatButton;
import com.selrovik.ui.progresscloud.ProgressCloud;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.WdFilesDeviceFirstSetupFirmwareHelper;
import com.selrovik.wd2go.core.WdProgressBarListener;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.model.FirmwareUpdate;
import com.selrovik.wd2go.model.LocalDevice;
import com.selrovik.wd2go.model.LocalUser;
import com.selrovik.wd2go.model.SystemState;
import com.selrovik.wd2go.service.ScanDeviceService;
import com.selrovik.wd2go.ui.loader.LocalLoginLoader;
import com.selrovik.wd2go.ui.loader.SelectLocalDeviceLoader;
import com.selrovik.wd2go.ui.loader.avatar.IsAcceptedEulaLoader;
import com.selrovik.wd2go.ui.loader.devicesetup.AcceptEulaLoader;
import com.selrovik.wd2go.ui.loader.devicesetup.CheckFirmwareLoader;
import com.selrovik.wd2go.ui.loader.devicesetup.EulaAcceptedLoader;
import com.selrovik.wd2go.ui.loader.devicesetup.UserExistenceLoader;
import com.selrovik.wd2go.ui.loader.share.CreateAccountLoader;
import com.selrovik.wd2go.util.AesCryptoUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;
import com.selrovik.wd2go.util.ThreadPool;

import java.util.List;

public class DeviceFirstSetupManager extends
		BaseSetupManager<DeviceFirstSetupManager.ManagerStateListener, DeviceFirstSetupActivity>
		implements WdFilesDeviceFirstSetupFirmwareHelper.FirmwareHelperListener {

	private static final String TAG = Log.getTag(DeviceFirstSetupManager.class);

	/**
	 * Callbacks for each request method. The listener must be set with setListener before any
	 * request is made, because most result paths call mStateListener without a null check.
	 */
	public interface ManagerStateListener extends BaseSetupManager.BaseManagerStateListener {
		/**
		 * message is the string resource returned by the firmware helper's isUpgradePossible and
		 * may be null.
		 */
		void onIfPossibleFirmwareUpgrade(@Nullable Device deviceToUpgrade,
                                         @StringRes @Nullable Integer message);

		/**
		 * isRequired is true only for an admin device whose firmware check returned a non-empty
		 * version string.
		 */
		void onIfFirmwareUpgradeRequiredResponse(boolean isRequired,
				@Nullable Device deviceToUpgrade);

		void onConnectResponse();

		void onLocalLoginAdminResponse(boolean success, @Nullable Device updatedDevice);

		void onCheckIfLinuxUserExistsResponse(boolean success,
											  @Nullable Device device,
											  @Nullable String email);

		void onKorraOnboardingStarted();

		void onActivateAvatarResponse(boolean success);

		/**
		 * success is true, false or null; null means the check failed with errors that were
		 * already shown.
		 */
		void onCheckIfEulaAcceptedResponse(@Nullable LocalDevice updatedLocalDevice,
                                           @Nullable Boolean success);

		void onUpdateCurrentDeviceWithCsDataResponse(boolean isFound, boolean isDbDevUpdated);

        void onUpdateIpAddressForKorraResponse();

        void onStatusChanged(FirmwareUpdate mUpdateStatus, SystemState mSystemStatus);
	}

	/**
	 * Set by requestCreateAccount to the email it was given, whether or not account creation
	 * succeeds.
	 */
	private String mLastEnteredEmail;
	private WdFilesDeviceFirstSetupFirmwareHelper mFirmwareHelper;
	/**
	 * Changed only through its setter; nothing in this class reads it for its own decisions.
	 */
	private boolean mNotOnboardedKorraDeviceFound;
	/**
	 * A re-entry guard for startKorraOnboarding, written from the main thread and from loader
	 * callbacks, so it is volatile.
	 */
	private volatile boolean mIsKorraOnboardingRequested;

	public DeviceFirstSetupManager(
			@NonNull DeviceFirstSetupActivity activity) {
		super(activity);
		// The helper is initialised and this manager is registered as its listener, so helper
		// status changes arrive in onStatusChanged.
		mFirmwareHelper = new WdFilesDeviceFirstSetupFirmwareHelper(activity.getWdFileManager());
        mFirmwareHelper.init();
        mFirmwareHelper.addStateListener(this);
		mWdFileManager = activity.getWdFileManager();
	}

	public void setListener(@NonNull ManagerStateListener listener) {
		mStateListener = listener;
	}

	/**
	 * Either branch answers asynchronously, so callers can rely on the callback arriving after
	 * this method returns.
	 */
	public void requestIfFirmwareUpgradeRequired(final Device finalDeviceBeingAdded) {
		if (finalDeviceBeingAdded.isAdmin) {
			CheckFirmwareLoader checkFirmwareLoader = new CheckFirmwareLoader(
					mActivity, finalDeviceBeingAdded) {
				@Override
				protected void onPostExecute(String firmwareVersion) {
					super.onPostExecute(firmwareVersion);
					// A non-empty firmware version from the loader means an upgrade is required;
					// null or an empty string means it is not.
					mStateListener.onIfFirmwareUpgradeRequiredResponse(
							!StringUtils.isEmpty(firmwareVersion),
							finalDeviceBeingAdded);
				}
			};
			checkFirmwareLoader.setShowProgress(false);
			checkFirmwareLoader.execute();
		} else {
			// Non-admin devices are never checked and always report false. The result is still
			// posted so it arrives on the main thread, as the loader result does.
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					mStateListener.onIfFirmwareUpgradeRequiredResponse(false, finalDeviceBeingAdded);
                }
            });
		}
	}

	public void requestIfPossibleFirmwareUpgrade(final Device device) {
		// isUpgradePossible runs on a pool thread. Its result goes back to the listener on the
		// main thread.
		ThreadPool.excuteShortTask(new Runnable() {
			@Override
			public void run() {
				final Integer errorStringId = mFirmwareHelper.isUpgradePossible(device);
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						mStateListener.onIfPossibleFirmwareUpgrade(device, errorStringId);
					}
				});
			}
		});
   	}

	/**
	 * Only a non-null device that is not yet activated is handled; in any other case nothing
	 * happens and no callback is made. Any exception is logged and swallowed.
	 */
	public void connectDevice(@Nullable final LocalDevice selectedLocalDevice) {
		try {
			if (selectedLocalDevice != null && !selectedLocalDevice.isActivedDevice) {
				if (selectedLocalDevice.isAvatarDevice()) {
					// An avatar device is copied into a Device record, with the user name used as
					// both id and name, and goes through the EULA loader instead of local
					// selection.
					Device avaDeviceBase = new Device();
						avaDeviceBase.deviceName = selectedLocalDevice.getName();
						avaDeviceBase.deviceType = mActivity.getWdFileManager().getDeviceType(LocalDevice.DEVICE_TYPE_AVATAR);
						avaDeviceBase.orionDeviceId = selectedLocalDevice.orionDeviceId;
				        avaDeviceBase.deviceTypeId = avaDeviceBase.deviceType.id;
				        avaDeviceBase.localAddress = selectedLocalDevice.getHost();
				        avaDeviceBase.localUUID = selectedLocalDevice.getUuid();
				        avaDeviceBase.deviceUserId = selectedLocalDevice.userName;
				        avaDeviceBase.deviceUserName = selectedLocalDevice.userName;
				        avaDeviceBase.deviceUserAuth = selectedLocalDevice.password;

					new IsAcceptedEulaLoader(mActivity, selectedLocalDevice, avaDeviceBase, new IsAcceptedEulaLoader.IsAcceptedEulaLoaderListener() {
						@Override
						public void onLoadFinished() {
							mStateListener.onConnectResponse();
						}
					}).execute();
				} else {
					SelectLocalDeviceLoader loader = new SelectLocalDeviceLoader(
							mActivity, selectedLocalDevice, new SelectLocalDeviceLoader.SelectLocalDeviceLoaderListener() {
								@Override
								public void onLoadFinished() {
									mStateListener.onConnectResponse();
								}
							});
					loader.setMessage(R.string.empty_string);
					// Resets every add-to-account button and card to the off state, hides the
					// current card and starts the progress cloud. This inner try keeps a UI
					// failure from stopping loader.execute() below.
					try {
						List<ElevatedFlatButton> elevatedFlatButtonList = mActivity.getDeviceCarouselFragment().getCarouselArrayAdapter().getAddToMyAccountButtonList();
						List<CardView> cardViewList = mActivity.getDeviceCarouselFragment().getCarouselArrayAdapter().getAddToMyAccountCardViewList();
						// The button list and card list are read as parallel lists by index, so
						// the card list must be at least as long as the button list.
						for (int i = 0; i < elevatedFlatButtonList.size(); i++) {
							mActivity.getCreateAccountFragment().setState(false, elevatedFlatButtonList.get(i), cardViewList.get(i));
						}
						mActivity.getDeviceCarouselFragment().getCarouselArrayAdapter().getCurrentAddToMyAccountButtonCardView().setVisibility(View.GONE);
						ProgressCloud progressCloud =  mActivity.getDeviceCarouselFragment().getCarouselArrayAdapter().getProgressCloud();
						progressCloud.setVisibility(View.VISIBLE);
						progressCloud.start();
					} catch (Exception e) {
						Log.e(TAG, e.getMessage());
					}
					loader.execute();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	public void requestFirmwareUpgrade(
			@NonNull final Device deviceToUpgrade, @NonNull WdProgressBarListener progressBarListener) {
		// The update runs on a pool thread. Failures are only logged, and progress is reported
		// through onStatusChanged rather than through a return value.
		ThreadPool.excuteShortTask(new Runnable() {
			@Override
			public void run() {
		        try {
		            mFirmwareHelper.update(mActivity.getWdFileManager(), deviceToUpgrade);
				} catch (Exception e) {
					Log.e(TAG, "requestFirmwareUpgrade", e);
				}
		    }});
	}

	public void requestFirmwareUpgradeState() {
		FirmwareUpdate mUpdateStatus = mFirmwareHelper.getUpdateStatus();
		SystemState mSystemStatus =  mFirmwareHelper.getSystemStatus();
		FirmwareUpdate.Status firmwareUpdateStatus = FirmwareUpdate.Status.FAILED;
		if (mUpdateStatus != null) {
			firmwareUpdateStatus = mUpdateStatus.getStatus();
		}
	}

	/**
	 * Builds the same avatar Device record as connectDevice. If the device type lookup fails, the
	 * exception is logged and the code goes on.
	 */
	public void requestActivateAvatar(final LocalDevice theDevice) {
		Device avaDeviceBase = new Device();
		avaDeviceBase.deviceName = theDevice.getName();
		try {
			avaDeviceBase.deviceType = mWdFileManager.getDeviceType(LocalDevice.DEVICE_TYPE_AVATAR);
		} catch (ResponseException e) {
			Log.e(TAG, e.getMessage());
		}
		avaDeviceBase.orionDeviceId = theDevice.orionDeviceId;
        avaDeviceBase.deviceTypeId = avaDeviceBase.deviceType.id;
        avaDeviceBase.localAddress = theDevice.getHost();
        avaDeviceBase.localUUID = theDevice.getUuid();
        avaDeviceBase.deviceUserId = theDevice.userName;
        avaDeviceBase.deviceUserName = theDevice.userName;
        avaDeviceBase.deviceUserAuth = theDevice.password;

		new IsAcceptedEulaLoader(mActivity, theDevice, avaDeviceBase, null) {
			@Override
			protected void onPostExecute(Boolean isAccepted) {
				try {
					if (mActivity != null) {
						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
						boolean isOnboarding = preferences.getBoolean(
								"show.onboarding",
								false);
						// force2Login overrides the loader result, and a null result counts as not
						// accepted.
						boolean isEulaAccepted = force2Login ? true : (isAccepted == null ? false : isAccepted);
						// Accepted and not in the onboarding flow: select the device locally
						if (isEulaAccepted && !isOnboarding) {
							// When the EULA is accepted and the onboarding preference is false,
							// the device is selected locally and the listener gets false after
							// selection. In every other case the listener gets true at once.
							SelectLocalDeviceLoader loader = new SelectLocalDeviceLoader(
									mActivity, theDevice, null) {
								@Override
								protected void onPostExecute(Device device) {
									if (mStateListener != null) {
										mStateListener.onActivateAvatarResponse(false);
									}
								}
							};
							loader.setShowProgress(false);
							loader.execute();
						} else if (mStateListener != null) {
							mStateListener.onActivateAvatarResponse(true);
						}
					}
		        } catch(Exception ex) {
		        		Log.i(tag, ex.getMessage(), ex);
		        }
			}
		}.execute();
	}

	public void requestCheckIfEulaAccepted(final LocalDevice theDevice, final DeviceType deviceType) {
		EulaAcceptedLoader loader = new EulaAcceptedLoader(mActivity, theDevice, deviceType) {
			@Override
			protected void onPostExecute(Boolean isAccepted) {
				super.onPostExecute(isAccepted);
				// Outcomes: accepted with no errors gives true, accepted with errors gives false,
				// and not accepted or null with errors shows the errors and gives null. Not
				// accepted or null with no errors is passed on unchanged.
				if (isAccepted != null && isAccepted) {
					if (mExceptions != null && !mExceptions.isEmpty()) {
						isAccepted = false;
					}
				} else if (mExceptions != null && !mExceptions.isEmpty()) {
					showExceptions();
					isAccepted = null;
				}
				mStateListener.onCheckIfEulaAcceptedResponse(theDevice, isAccepted);
			}
		};
		loader.setShowProgress(false);
		loader.execute();
	}

	public void requestLocalLoginAdmin(final LocalDevice theDevice, @Nullable final String password) {
		// Users are fetched on a pool thread because getLocalUsers talks to the device. A failed
		// fetch leaves the list null, so no admin is found.
		ThreadPool.excuteShortTask(new Runnable() {
			@Override
			public void run() {
				List<LocalUser> localUsers = null;
				LocalUser adminUser = null;
				try {
					localUsers = mActivity.getWdFileManager().getLocalUsers(theDevice);
				} catch (ResponseException e) {
					Log.e(TAG, e.getMessage());
				}
				if (localUsers != null) {
					// Only the first user marked as admin is used for the login.
					for (LocalUser localUser : localUsers) {
						if (localUser.is_admin) {
							adminUser = localUser;
							break;
						}
					}
				}
				if (theDevice != null) {
					// With no admin user, or a null device, the call only logs and the listener is
					// never called.
					if (adminUser != null) {
						// The base-class result handling runs only when a non-empty password was
						// given. A login attempted with an empty password therefore reports its
						// result silently.
						final boolean needToShowErrorDialog = !StringUtils.isEmpty(password);
						LocalLoginLoader loader = new LocalLoginLoader(mActivity, theDevice, adminUser.username, password == null ? "" : password, false) {
							@Override
							protected void onPostExecute(Device updatedDevice) {
								if (needToShowErrorDialog) {
									super.onPostExecute(updatedDevice);
								}
								// Success needs both a returned device and no recorded exceptions.
								boolean isSuccess = updatedDevice != null && (mExceptions == null || mExceptions.isEmpty());
								mStateListener.onLocalLoginAdminResponse(isSuccess, updatedDevice);
							}
						};
						loader.setShowProgress(false);
						loader.execute();
					} else {
						Log.d(TAG, "Admin user is null");
					}
				}
			}
		});
	}

	public void requestCheckIfLinuxUserExists(final Device theDevice, String email) {
		 final String  emailToCheck = email;
		UserExistenceLoader loader = new UserExistenceLoader(
				mActivity, theDevice, email) {
			@Override
			protected void onPostExecute(Boolean isExists) {
				super.onPostExecute(isExists);
				// A null result makes no callback, so the listener hears only of a definite true
				// or false.
				if (isExists != null) {
					mStateListener.onCheckIfLinuxUserExistsResponse(isExists, theDevice, emailToCheck);
				}
			}
		};
		loader.setShowProgress(false);
		loader.execute();
	}

	public void requestCreateAccount(
			final String email,
			String shareNameInput,
			 String mUserFullName,
			final Device deviceToAdd) {
		// The user name comes from the email without its domain. A null or empty email leaves
		// formedUserName null and mUserName unchanged.
		String formedUserName = !StringUtils.isEmpty(email) ? StringUtils
				.getEmailWithoutDomain(email) : null;
		if (!StringUtils.isEmpty(formedUserName)) {
			// Keep only characters allowed in a user name; it must not start with a digit
			formedUserName = formedUserName
					.toLowerCase().replaceAll(
							"[^A-Za-z0-9_-]", "");
			if (!StringUtils.isEmpty(formedUserName)
					&& Character.isDigit(formedUserName.charAt(0))) {
				// For example, "9Tom.X" becomes "9tomx" and then "_9tomx". A name made only of
				// removed characters ends as an empty string and is still stored in mUserName.
				formedUserName = "_" + formedUserName;
			}
			mUserName = formedUserName;
		}
		final String shareName = shareNameInput.toLowerCase();
		setLastEnteredEmail(email);
		this.mUserFullName = mUserFullName;
		// The fields are the user name, full name, email, group and a flag. The group and flag
		// depend on the inherited no-argument isEulaAccepted(), not on the overload below. When it
		// is false the group is "administrators" and the flag is "true"; otherwise the group is
		// "cloudholders" and the flag is null.
		final String[] accountFields = new String[] {
				formedUserName,
				mUserFullName,
				email,
				(!isEulaAccepted()) ? "administrators"
						: "cloudholders",
				(!isEulaAccepted()) ? Boolean.TRUE.toString() : null, };
		CreateAccountLoader createAccountLoader = new CreateAccountLoader(
				mActivity, accountFields, deviceToAdd) {
			@Override
			protected void onPostExecute(Boolean isReachable) {
				super.onPostExecute(isReachable);
				// A non-null result starts share creation under mUserName and marks the account as
				// created.
				if (isReachable != null) {
					requestCreateShare(deviceToAdd, shareName, mUserName);
					mNewAccountCreated = true;
				}
				if (mDeviceWithCreatedUser != null) {
					mDeviceWithNewlyCreatedUser = mDeviceWithCreatedUser;
				}
				// The email is encrypted and saved to the default preferences after every attempt,
				// whether it succeeded or failed.
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
				pref.edit().putString(
						"wdmycloud.input1",
						AesCryptoUtils.encrypt(email)
						).apply();
			}
		};
		createAccountLoader.setShowProgress(false);
		createAccountLoader.execute();
	}

	/**
	 * Runs on the caller's thread and calls the listener directly. It matches deviceToAdd against
	 * the old list with equals and stops at the first match.
	 */
	public void requestUpdateCurrentDeviceWithCsData(List<Device> oldDeviceList, Device deviceToAdd) {
		boolean isFound = false;
		boolean isDbDevUpdated = false;
		if (oldDeviceList != null) {
			for (Device dev : oldDeviceList) {
				if (deviceToAdd.equals(dev)) {
					// For example, if deviceToAdd has a null CS user id and the stored device has
					// "abc", the id is copied over, isDbDevUpdated becomes true and the database
					// row is updated once after both fields are checked.
					if (!StringUtils.isEquals(deviceToAdd.deviceCSUserId, dev.deviceCSUserId)) {
						deviceToAdd.deviceCSUserId = dev.deviceCSUserId;
						isDbDevUpdated = true;
					}
					if (!StringUtils.isEquals(deviceToAdd.deviceCSUserAuth, dev.deviceCSUserAuth)) {
						deviceToAdd.deviceCSUserAuth = dev.deviceCSUserAuth;
						isDbDevUpdated = true;
					}
					isFound = true;
					if (isDbDevUpdated) {
						mActivity.getWdFileManager().getDatabaseAgent().update(deviceToAdd);
					}
					break;
				}
			}
		}
		mStateListener.onUpdateCurrentDeviceWithCsDataResponse(isFound, isDbDevUpdated);
	}

	/**
	 * Starts the EULA acceptance without progress UI. No listener callback reports its result.
	 */
	public void requestTryAcceptNasEula(Device deviceToAdd) {
		AcceptEulaLoader loader = new AcceptEulaLoader(
				mActivity, deviceToAdd);
		loader.setShowProgress(false);
		loader.execute();
	}

	/**
	 * The pause, resume and stop methods below forward lifecycle changes to the firmware helper
	 * and do nothing when it is null.
	 */
	public void requestPauseFirmwareHelper() {
		if (mFirmwareHelper != null) {
			mFirmwareHelper.pause();
		}
	}

	public void requestResumeFirmwareHelper() {
		if (mFirmwareHelper != null) {
			mFirmwareHelper.resume();
		}
	}

	public void requestStopFirmwareHelper() {
		if (mFirmwareHelper != null) {
			mFirmwareHelper.stop();
		}
	}

	@Override
	public void onStatusChanged() {
		if (mStateListener != null) {
			final FirmwareUpdate firmwareUpdate = mFirmwareHelper.getUpdateStatus();
			final SystemState systemState = mFirmwareHelper.getSystemStatus();

			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					mStateListener.onStatusChanged(firmwareUpdate, systemState);
				}
			});

		}
	}

	@Override
	public void onUpdateFinished(int state, String error) {

	}

	public void startKorraOnboarding(final int timeToWaitForMilis) {
		// The flag is cleared only in the loader's onLoadFinished when the activity is still
		// present. Until then, repeated calls are ignored. If no local device is selected, nothing
		// is scheduled and the flag stays set.
		if (!mIsKorraOnboardingRequested) {
			mIsKorraOnboardingRequested = true;
			Handler handler = new Handler(Looper.getMainLooper());
			final LocalDevice localDevice = getSelectedLocalDevice();
			if (localDevice != null) {
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						Device device = new Device();
						device.deviceName = localDevice.getName();
						int deviceNumber;
						// Avatar devices use the avatar type. Other devices use Korra Plus only
						// when they report that type, and plain Korra otherwise.
						if (localDevice.isAvatarDevice()) {
							deviceNumber = LocalDevice.DEVICE_TYPE_AVATAR;
						} else {
							deviceNumber = LocalDevice.DEVICE_TYPE_KORRA_PLUS;
							if (localDevice.getDeviceType() != LocalDevice.DEVICE_TYPE_KORRA_PLUS) {
								deviceNumber = LocalDevice.DEVICE_TYPE_KORRA;
							}
						}
						try {
							device.deviceType = mActivity.getWdFileManager().getDeviceType(deviceNumber);
						} catch (ResponseException e) {
							Log.e(TAG, e.getMessage());
						}

						device.orionDeviceId = localDevice.orionDeviceId;
						device.deviceTypeId = device.deviceType.id;
						device.localAddress = localDevice.getHost();
						device.localUUID = localDevice.getUuid();
						device.deviceUserId = localDevice.userName;
						device.deviceUserName = localDevice.userName;
						device.deviceUserAuth = localDevice.password;

						IsAcceptedEulaLoader loader = new IsAcceptedEulaLoader(mActivity, localDevice, device, new IsAcceptedEulaLoader.IsAcceptedEulaLoaderListener() {
							@Override
							public void onLoadFinished() {
								// After the EULA check, the activity is marked as switched from
								// account creation and from device connection. The device is
								// stored as the Korra device before moving to the auto-backup
								// screen.
								DeviceFirstSetupActivity activity = mActivity;
								if (activity != null) {
									activity.setIsSwitchFromCreateAccountFragment(true);
									activity.setIsSwitchFromConnectDevice(true);
									mWdFileManager.setKorraDevice(localDevice);
									activity.goToAutoBackupFragmentForKorra();
									mIsKorraOnboardingRequested = false;
								}
							}
						}) {
							@Override
							protected void onPostExecute(Boolean aBoolean) {
								super.onPostExecute(aBoolean);
							}
						};
						loader.setShowProgress(false);
						loader.execute();
					}
				}, timeToWaitForMilis);
			}
		}
	}

	public void setSelectedLocalDevice(@NonNull LocalDevice localDevice) {
		mSelectedLocalDevice = localDevice;
	}

	@Nullable
	public LocalDevice getSelectedLocalDevice() {
		return mSelectedLocalDevice;
	}

	public String getLastEnteredEmail() {
		return mLastEnteredEmail;
	}

	public void setLastEnteredEmail(String lastEnteredEmail) {
		mLastEnteredEmail = lastEnteredEmail;
	}

	public boolean isNotOnboardedKorraDeviceFound() {
		return mNotOnboardedKorraDeviceFound;
	}

	public void setNotOnboardedKorraDeviceFound(boolean isFound) {
		this.mNotOnboardedKorraDeviceFound = isFound;
	}

	public void requestUpdateIpAddressForKorra(final WdFilesApplication app, final Device device) {
		ThreadPool.excuteShortTask(new Runnable() {
			@Override
			public void run() {
				if (device != null) {
					// With no domain address, the scan service is polled for the device's new
					// address. Otherwise the domain address is used directly.
					if (StringUtils.isEmpty(device.domainAddress)) {
						ScanDeviceService service = null;
						try {
							DeviceFirstSetupActivity activity = mActivity;
							// The activity's own service is used when present, and the shared
							// instance is used otherwise.
							service = activity.mService;
							if (service == null) {
								service = ScanDeviceService.getInstance();
							}
							if (service != null) {
								service.openDmc(app);
							}
							// Poll the scan service until the device reports its new address
							int i = 0;
							// i runs from 0 to 5, so there are at most six polls. Each poll sleeps
							// 5 seconds first, giving up to 30 seconds. The first non-null address
							// is saved to the device and persisted.
							while (i <= 5) {
								Thread.sleep(5000);
								i++;
								String res = service.getAvatarNewIPAddress(device.localUUID);
								if (res != null) {
									device.localAddress = res;
		                            app.getWdFileManager().updateDevice(device);
		                            break;
								}
							}
						} catch (Exception e) {
							Log.e(TAG, e.getMessage());
						} finally {
							// The scan service is closed and the listener is notified whether
							// polling found an address, timed out or threw. A null device gets no
							// callback at all.
							if (service != null) {
								service.closeDmc();
							}
							mStateListener.onUpdateIpAddressForKorraResponse();
						}
					} else {
						device.localAddress = device.domainAddress;
                        app.getWdFileManager().updateDevice(device);
                        mStateListener.onUpdateIpAddressForKorraResponse();
					}
				}
			}
		});
	}

	/**
	 * Only Korra devices are queried. Any other device, or a failed query, gives false.
	 */
	public boolean isEulaAccepted(Device device) {
		boolean isEulaAccepted = false;
		if (device.isKorraDevice()) {
			try {
				isEulaAccepted = mWdFileManager.getKorraDeviceAgent().isAvatarEulaAccepted(device);
			} catch (ResponseException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		return isEulaAccepted;
	}
}
