/*
 * Drives the first-time device setup screens: the activity and its fragments call this controller,
 * which passes each step to the setup manager, and the manager's callbacks (this class is its
 * listener) decide which screen the activity shows next. Account creation is a callback chain:
 * createAccount looks up the device type, then checks the EULA, logs in as local admin (first with
 * a null password), checks whether the Linux user exists, and either requests the account or shows
 * the existing-account page. Adding a NAS runs onAddNasToMyCloudAccountResponse, then the
 * firmware-required check, then auto backup or the device carousel. Korra devices found during
 * discovery can start their own onboarding after a delay.
 */
package com.selrovik.wd2go.ui.activity.setup;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.analytics.WDAnalytics;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.DeviceMetrics;
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.model.FirmwareUpdate;
import com.selrovik.wd2go.model.LocalDevice;
import com.selrovik.wd2go.model.SystemState;
import com.selrovik.wd2go.ui.activity.AvatarOnBoardingActivity;
import com.selrovik.wd2go.ui.fragment.setup.AppOnBoardingFragment;
import com.selrovik.wd2go.ui.fragment.setup.CreateAccountFragment;
import com.selrovik.wd2go.ui.fragment.setup.DeviceCarouselFragment;
import com.selrovik.wd2go.ui.fragment.setup.SignInFragment;
import com.selrovik.wd2go.ui.loader.GetDeviceMetricLoader;
import com.selrovik.wd2go.util.AesCryptoUtils;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;
import com.selrovik.wd2go.util.ThreadPool;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DeviceFirstSetupController implements DeviceFirstSetupManager.ManagerStateListener {
    private static final String TAG = Log.getTag(DeviceFirstSetupController.class);
    private static final String INTERACTION_CREATE_ACCOUNT = "ftns_create_account";
    private static final String INTERACTION_SIGN_IN = "ftns_sign_in";

    /**
     * Delay in milliseconds passed to startKorraOnboarding by both the discovery path and the
     * sign-in screen path, so the two routes start onboarding with the same wait.
     */
    private static final int KORRA_ONBOARDING_START_DELAY_MS = 1000;

    private DeviceFirstSetupManager mManager;
    private DeviceFirstSetupActivity mActivity;

    /**
     * Set only by connectDevice; onConnectResponse and onActivateAvatarResponse hand it to the
     * local login screen, so those callbacks see null if they arrive before any connectDevice
     * call.
     */
    private LocalDevice mLocalDevice;


    /**
     * Registers this controller as the manager's listener, so manager responses route here from
     * construction onward.
     */
    public DeviceFirstSetupController(DeviceFirstSetupManager mgr, DeviceFirstSetupActivity activity) {
        mManager = mgr;
        mManager.setListener(this);
        mActivity = activity;
    }

    /**
     * Forwards each discovery to the create-account and carousel fragments only while they are
     * attached, then records the fresh-install flag, and for a Korra device may start Korra
     * onboarding on a short background task.
     */
    public void onLocalDeviceDiscovered(final LocalDevice discoveredLocalDevice) {
        CreateAccountFragment createAccountFragment = mActivity.getCreateAccountFragment();
        if (createAccountFragment != null && createAccountFragment.isAdded()) {
            createAccountFragment.onLocalDeviceDiscovered(discoveredLocalDevice);
        }

        DeviceCarouselFragment deviceCarouselFragment = mActivity.getDeviceCarouselFragment();
        if (deviceCarouselFragment != null && deviceCarouselFragment.isAdded()) {
            deviceCarouselFragment.onLocalDeviceDiscovered(discoveredLocalDevice);
        }

        //Saving a value indicating that this is a fresh install of the app
        SharedPreferences mqtPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        Log.d(TAG, "onLocalDeviceDiscovered IS_FRESH_INSTALL making true");
        mqtPreferences.edit().putBoolean("fresh.install.modelnumber", true).apply();

        // only for the first discovered Korra device, while none is selected yet
        if (discoveredLocalDevice.isKorraDevice() && mManager.getSelectedLocalDevice() == null) {
            // Builds a Device from the discovered data off the UI thread, because getDeviceType
            // can throw ResponseException and is handled here by logging only.
            ThreadPool.excuteShortTask(new Runnable() {
                @Override
                public void run() {

                    Device device = new Device();
                    // Korra Plus keeps its own type; every other Korra value is looked up as plain
                    // Korra.
                    int deviceType = discoveredLocalDevice.getDeviceType() == LocalDevice.DEVICE_TYPE_KORRA_PLUS ? LocalDevice.DEVICE_TYPE_KORRA_PLUS : LocalDevice.DEVICE_TYPE_KORRA;
                    try {
                        device.deviceType = mActivity.getWdFileManager().getDeviceType(deviceType);
                    } catch (ResponseException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                    device.orionDeviceId = discoveredLocalDevice.orionDeviceId;
                    device.deviceTypeId = device.deviceType.id;
                    device.localAddress = discoveredLocalDevice.getHost();
                    device.localUUID = discoveredLocalDevice.getUuid();
                    device.deviceUserId = discoveredLocalDevice.userName;
                    device.deviceUserName = discoveredLocalDevice.userName;
                    device.deviceUserAuth = discoveredLocalDevice.password;

                    // The "not onboarded" flag is true when the EULA is not yet accepted for this
                    // device; shouldShowSpinner, shouldGoToKorraOnboarding and
                    // onSignInScreenEntered all read it.
                    mManager.setNotOnboardedKorraDeviceFound(!mManager.isEulaAccepted(device));

                    // Selecting the device here makes the null check above fail for later Korra
                    // discoveries while this selection stays in place.
                    mManager.setSelectedLocalDevice(discoveredLocalDevice);
                    // The spinner goes on the app-onboarding sign-in fragment if present, else on
                    // the plain sign-in fragment; onKorraOnboardingStarted turns it off again.
                    if (shouldShowSpinner()) {
                        SignInFragment signInFragment = mActivity.getAppOnboardingSignInFragment();
                        if (signInFragment == null) {
                            signInFragment = mActivity.getSignInFragment();
                        }

                        if (signInFragment != null) {
                            signInFragment.setShowSpinner(true);
                        }
                    }

                    if (shouldGoToKorraOnboarding()) {
                        mManager.startKorraOnboarding(KORRA_ONBOARDING_START_DELAY_MS);
                    }
                }
            });
        }
    }

    /**
     * True only when an un-onboarded Korra device was found, at least one sign-in fragment exists,
     * and the activity was not entered by a back transition, add-device, email login or share.
     */
    private boolean shouldShowSpinner() {
        SignInFragment signInFragment = mActivity.getAppOnboardingSignInFragment();
        SignInFragment signInFragment2 = mActivity.getSignInFragment();
        boolean isSignInBackTransition = mActivity.isSignInBackTransition();

        boolean isFromAddDevice = mActivity.isFromAddDevice();
        boolean isFromEmailLogin = mActivity.isFromEmailLogin();
        boolean isFromShare = mActivity.isFromShare();

        boolean shouldShowSpinner = mManager.isNotOnboardedKorraDeviceFound()
                && (signInFragment != null || signInFragment2 != null)
                && !isSignInBackTransition
                && !isFromAddDevice
                && !isFromEmailLogin
                && !isFromShare;

        return shouldShowSpinner;
    }

    /**
     * Decides whether discovery should start Korra onboarding at once; as a side effect it hides
     * the soft keyboard of the plain sign-in fragment when that is the one in use.
     */
    private boolean shouldGoToKorraOnboarding() {
        boolean result = false;

        SignInFragment signInFragment = mActivity.getAppOnboardingSignInFragment();
        // "Planet" is true when the app-onboarding sign-in fragment exists and false when falling
        // back to the plain sign-in fragment.
        boolean isOnSignInPlanet = true;
        if (signInFragment == null) {
            signInFragment = mActivity.getSignInFragment();
            if (signInFragment != null) {
                signInFragment.hideSoftInput();
            }
            isOnSignInPlanet = false;
        }

        boolean isOnSetupIntroPage = false;
        if (signInFragment != null && mActivity != null) {
            AppOnBoardingFragment appOnboardingFragment = mActivity.getAppOnboardingFragment();
            if (appOnboardingFragment != null) {
                ViewPager viewPager = appOnboardingFragment.getViewPager();
                // Page index 1 counts as the setup intro page, the same index
                // onAppOnboardingIntroPageEntered reacts to.
                if (viewPager != null) isOnSetupIntroPage = viewPager.getCurrentItem() == 1;
            }
        }
        boolean isStartedForKorraAutoBackup = mActivity.isStartedForKorraAutoBackup();

        boolean isSignInBackTransition = mActivity.isSignInBackTransition();
        boolean isFromAddDevice = mActivity.isFromAddDevice();
        boolean isFromEmailLogin = mActivity.isFromEmailLogin();

        boolean isFromShare = mActivity.isFromShare();

        // Example: app-onboarding sign-in present and pager on page 1 gives true; the same
        // fragment on page 0 gives false. With only the plain sign-in fragment, the result is true
        // unless the activity was started for Korra auto backup. All of this also needs the
        // not-onboarded flag and none of the back, add-device, email-login or share flags.
        if (mManager.isNotOnboardedKorraDeviceFound() //only if Korra onboarding wasn't previously run
                && ((!isOnSignInPlanet && !isStartedForKorraAutoBackup) || isOnSetupIntroPage)
                && !isSignInBackTransition
                && !isFromAddDevice
                && !isFromEmailLogin
                && !isFromShare
                ) {
            result = true;
        }
        return result;
    }

    /**
     * Passes the end of discovery to whichever of the two discovery fragments is attached.
     */
    public void onDiscoveryFinished() {
        CreateAccountFragment createAccountFragment = mActivity.getCreateAccountFragment();
        if (createAccountFragment != null && createAccountFragment.isAdded()) {
            createAccountFragment.onDiscoveryFinished();
        }

        DeviceCarouselFragment deviceCarouselFragment = mActivity.getDeviceCarouselFragment();
        if (deviceCarouselFragment != null && deviceCarouselFragment.isAdded()) {
            deviceCarouselFragment.onDiscoveryFinished();
        }
    }

    /**
     * connected may be null; a null or false value restarts nothing and tells the carousel it is
     * disconnected.
     */
    public void onConnectionChanged(Boolean connected, String reason) {

        //restarting discovery once connected
        if (null != connected && connected) {
            mActivity.onDiscoveryRequested();
        }

        CreateAccountFragment createAccountFragment = mActivity.getCreateAccountFragment();
        if (createAccountFragment != null && createAccountFragment.isAdded()) {
            mActivity.getCreateAccountFragment().onConnectionChanged(connected, reason);
        }

        DeviceCarouselFragment deviceCarouselFragment = mActivity.getDeviceCarouselFragment();
        if (deviceCarouselFragment != null && deviceCarouselFragment.isAdded()) {
            if (null != connected && connected) {
                deviceCarouselFragment.onConnected();
            } else {
                deviceCarouselFragment.onDisConnected();
            }
        }
    }

    public void onDeviceSelected(LocalDevice localDevice) {
        mManager.setSelectedLocalDevice(localDevice);
    }

    /**
     * Stores the device for the later connect callbacks, then branches by kind: Avatar devices ask
     * for activation, other non-Korra devices connect through the manager.
     */
    public void connectDevice(LocalDevice localDevice) {
        mLocalDevice = localDevice;
        if (mLocalDevice.isAvatarDevice()) {
            mManager.requestActivateAvatar(localDevice);

        } else if (mLocalDevice.isKorraDevice()) {
            // For a Korra device only the slide animation is set; no manager request is made here.
            mActivity.overridePendingTransition(R.anim.slide_left_in_medium, R.anim.slide_left_out_medium);
        } else {
            mManager.connectDevice(mLocalDevice);
        }
    }

    /**
     * Only the device is passed on; the outcome arrives in onAddNasToMyCloudAccountResponse.
     */
    public void addNasToMyCloudAccount(Device hostDevice, boolean needUpgrade) {
        mManager.addNasToMyCloudAccount(hostDevice);
    }

    /**
     * The answer comes back in onIfPossibleFirmwareUpgrade, which starts the upgrade when no
     * reason blocks it.
     */
    public void canUpdateFirmware(Device hostDevice) {
        mManager.requestIfPossibleFirmwareUpgrade(hostDevice);
    }

    public void startFirmwareUpgrade(Device hostDevice) {
        mManager.requestFirmwareUpgrade(hostDevice, mActivity.getSharingNewFeaturesFragment());
    }

    /**
     * Does nothing without a selected device; the name fields are read later from the activity in
     * onCheckIfLinuxUserExistsResponse.
     */
    public void createAccount(String email, String firstName, String lastName) {
        final LocalDevice localDevice = mManager.getSelectedLocalDevice();

        if (localDevice != null) {
            ThreadPool.excuteLongTask(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Uses the selected device's own type value, unlike the Korra mapping done
                        // at discovery.
                        final DeviceType deviceType = mActivity.getWdFileManager().getDeviceType(localDevice.getDeviceType());
                        if (deviceType != null) {
                            // Returns to the UI thread before starting the EULA check and showing
                            // the progress bar; the result arrives in
                            // onCheckIfEulaAcceptedResponse.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mManager.requestCheckIfEulaAccepted(localDevice, deviceType);
                                    mActivity.changeProgressBar(true);
                                }
                            });
                        }
                    } catch (ResponseException ex) {
                        ex.printStackTrace();
                        Log.e(TAG, ex.getMessage(), ex);
                    }
                }
            });
        }
    }

    /**
     * The three firmware helper methods forward only when a manager is set.
     */
    public void pauseFirmwareHelper() {
        if (mManager != null) {
            mManager.requestPauseFirmwareHelper();
        }
    }

    public void resumeFirmwareHelper() {
        if (mManager != null) {
            mManager.requestResumeFirmwareHelper();
        }
    }

    public void stopFirmwareHelper() {
        if (mManager != null) {
            mManager.requestStopFirmwareHelper();
        }
    }

    /**
     * Retry path after the admin password page: selects the device and logs in with the typed
     * password, and the result returns to onLocalLoginAdminResponse like the first try.
     */
    public void loginWithAdminPassword(LocalDevice localDevice, String adminPassword) {
        mActivity.changeProgressBar(true);
        mManager.setSelectedLocalDevice(localDevice);
        mManager.requestLocalLoginAdmin(localDevice, adminPassword);
    }

    public void checkIfFirmwareUpgradeRequired(Device hostDevice) {
        mManager.requestIfFirmwareUpgradeRequired(hostDevice);
    }

    @Override
    public void onCreateAccountResponse(boolean success) {
    }

    @Override
    public void onConnectResponse() {
        // A connected non-Avatar device goes to local login with the device stored by
        // connectDevice and ends the add-device state.
        mActivity.setIsPaused(true);
        mActivity.goToLocalLoginFragment(mLocalDevice);
        mActivity.setAddDeviceInProgress(false);
    }

    @Override
    public void onActivateAvatarResponse(boolean success) {
        if (success) {
            // The extra marks the Avatar onboarding activity as part of the main setup flow.
            Intent intent = new Intent(mActivity, AvatarOnBoardingActivity.class);
            intent.putExtra("com.selrovik.wd2go.extra.EXTRA_PART_OF_FTNS_MAIN", Boolean.TRUE);
            mActivity.startActivity(intent);
            mActivity.overridePendingTransition(R.anim.slide_left_in_medium, R.anim.slide_left_out_medium);

        } else {
            mActivity.setIsPaused(true);
            mActivity.goToLocalLoginFragment(mLocalDevice);
            mActivity.setAddDeviceInProgress(false);
        }
    }

    @Override
    public void onAddNasToMyCloudAccountResponse(Device hostDevice, Boolean success) {
        // In the share flows success goes straight to the share screen; otherwise the device is
        // listed as attached and the firmware-required check continues the flow.
        if (success) {
            if (mActivity.isFromShare()) {
                mActivity.changeProgressBar(false);
                mActivity.goToShareActivity();
            } else if (mActivity.isFromShareInfo()) {
                mActivity.changeProgressBar(false);
                mActivity.goToShareInfoActivity();
            } else {
                mActivity.addDeviceToAttachedList(hostDevice);
                mManager.requestIfFirmwareUpgradeRequired(hostDevice);
            }

        } else {
            // On failure the share flows stay on screen with a warning dialog, while the plain add
            // flow goes back.
            if (mActivity.isFromShare() || mActivity.isFromShareInfo()) {
                mActivity.changeProgressBar(false);
                DialogUtils.warn(mActivity, mActivity.getString(R.string.warn), mActivity.getString(R.string.warn_add_nas_to_account), null);

            } else {
                mActivity.onBackButton();
            }
        }
    }

    @Override
    public void onRefreshEmailDevicesResponse(List<Device> devices, String userName, String password) {
        // A null list means sign-in failed: the progress bar is hidden and the sign-in error
        // shown.
        if (null != devices) {
            SharedPreferences mqtPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
            if (!StringUtils.isEmpty(userName) && !StringUtils.isEmpty(password)) {
                // Credentials are stored encrypted, and only when both user name and password are
                // non-empty; the device count below is stored in every non-null case, zero
                // included.
                mqtPreferences.edit().putString("wdmycloud.input1", AesCryptoUtils.encrypt(userName)).apply();
                mqtPreferences.edit().putString("wdmycloud.input2", AesCryptoUtils.encrypt(password)).apply();
                Log.d(TAG, "onRefreshEmailDevicesResponse IS_FRESH_INSTALL making true");
                mqtPreferences.edit().putBoolean("fresh.install.modelnumber", true).apply();
            }
            mqtPreferences.edit().putInt("email_device_count", devices.size()).apply();
            if (mActivity.isFromEmailLogin()) {
                mActivity.changeProgressBar(false);
                // Example: three devices with the EOS flag off go to auto backup; a single device,
                // or any count with the flag on, goes to the device list activity.
                if (devices.size() > 1 && !mActivity.getWdFileManager().getConfiguration().getEOSEnabledFlag()) {
                    mActivity.goToAutoBackupFragment();
                } else {
                    mActivity.goToMyDeviceActivity();
                }
            } else if (mActivity.isFromShare() || mActivity.isFromShareInfo()) {
                // Share flows merge the cloud data into the current host device; the answer
                // arrives in onUpdateCurrentDeviceWithCsDataResponse.
                Device hostDevice = DeviceManager.getInstance().getHostDevice();
                mManager.requestUpdateCurrentDeviceWithCsData(devices, hostDevice);
            } else {
                //Update directly from Cs to get updated devices in the list
                mManager.requestUpdateDeviceInfoFromCs(userName, password);

                mActivity.updateAttachedDevices();
            }

            // Runs for every non-null list, whichever screen was chosen above.
            fireAnalyticsForOnboarding(devices, userName);

        } else {
            mActivity.changeProgressBar(false);
            mActivity.showSignInError();
        }
    }

    /**
     * Starts one metrics loader per device on HTTP port 80 and logs one SignInType event per
     * loaded device.
     */
    private void fireAnalyticsForOnboarding(final List<Device> deviceList, final String userEmail) {
        for (final Device device : deviceList) {
            // Example: a list of three devices with two on port 80 logs two events, each with
            // DeviceCount "3".
            if (device.httpPort == 80) {
                new GetDeviceMetricLoader(mActivity, device) {
                    @Override
                    protected void onPostExecute(DeviceMetrics deviceMetrics) {
                        super.onPostExecute(deviceMetrics);
                        Map<String, String> attribute = new HashMap<String, String>();
                        boolean isMyCloudAcc = !StringUtils.isEmpty(userEmail);
                        attribute.put("SignInType", isMyCloudAcc ? "MyCloud" : "Local");
                        if (device != null) {
                            attribute.put("DeviceType", device.deviceType.modelName);
                            attribute.put("DeviceModelNumber", device.deviceType.modelNumber);
                        }
                        // The user ID is an MD5 hash of the email for cloud sign-in, or of the
                        // fixed "PASSPORT" text for local sign-in.
                        attribute.put("UserID", StringUtils.getMD5HashCode(isMyCloudAcc ? userEmail : "PASSPORT"));
                        attribute.put("ConnectionMode", deviceMetrics.getConnectionMode());
                        attribute.put("FirmwareVersion", deviceMetrics.getFirmware());
                        attribute.put("DeviceCount", String.valueOf(deviceList.size()));
                        WDAnalytics.logEvent("SignInType", attribute);

                        if (null != mActivity) {
                            // Records in preferences that model analytics were collected.
                            PreferenceManager.getDefaultSharedPreferences(mActivity).edit()
                                    .putBoolean(mActivity.getString(R.string.analytics_collected_model), true).apply();
                        }
                    }
                }.execute();
            }
        }
    }

    private boolean isNASOrKorra(Device device) {
        boolean isNasOrKorra = false;
        if (device != null) {
            isNasOrKorra = device.isKorraDevice() || device.isAvatarDevice() || device.isOrionDevice();
        }
        return isNasOrKorra;
    }

    @Override
    public void onRequestUpdateDeviceInfoFromCsResponse() {
        mActivity.changeProgressBar(false);
        mActivity.goToDeviceCarouselFragment();
    }

    @Override
    public void onCheckIfEulaAcceptedResponse(LocalDevice localDevice, Boolean eulaAccepted) {
        // Null means no answer on the EULA state: only the progress bar is hidden and the chain
        // stops here.
        if (eulaAccepted == null) {
            mActivity.changeProgressBar(false);

        } else {
            mManager.setIsEulaAccepted(eulaAccepted);
            String adminPassword = null;
            // The first login attempt uses no admin password; if it fails,
            // onLocalLoginAdminResponse shows the password page.
            mManager.requestLocalLoginAdmin(localDevice, adminPassword);
        }
    }

    @Override
    public void onLocalLoginAdminResponse(boolean success, Device hostDevice) {
        if (success) {
            // Expects the create-account fragment to exist, since this response belongs to its
            // flow.
            String emailAddress = mActivity.getCreateAccountFragment().getEmailAddress();
            mManager.requestCheckIfLinuxUserExists(hostDevice, emailAddress);
            // Both requests are sent without waiting for each other; the user check answers in
            // onCheckIfLinuxUserExistsResponse.
            mManager.requestTryAcceptNasEula(hostDevice);

        } else {
            mActivity.getCreateAccountFragment().showAdminPasswordPage();
            mActivity.changeProgressBar(false);
        }
    }

    @Override
    public void onCheckIfLinuxUserExistsResponse(boolean userExists, Device hostDevice, String emailAddress) {
        if (userExists) {
            // Keeps the email so the existing-account page can read it back through
            // getLastEnteredEmail.
            mManager.setLastEnteredEmail(emailAddress);

            mActivity.goToCreateAccountFragmentAccountExistsPage();
            mActivity.changeProgressBar(false);

        } else {
            String firstName = mActivity.getNewUserFirstName();
            String lastName = mActivity.getNewUserLastName();

            // Empty name parts become empty text, so "Ann" and null give "Ann " and then "Ann"
            // after trimming.
            String fullName = String.format(Locale.getDefault(), "%s %s",
                    StringUtils.isEmpty(firstName) == true ? "" : firstName,
                    StringUtils.isEmpty(lastName) == true ? "" : lastName);
            if (!StringUtils.isEmpty(fullName)) {
                fullName = fullName.trim();
            }

            mManager.requestCreateAccount(emailAddress, firstName, fullName, hostDevice);

            // The created page is shown right after the request is sent, without waiting for a
            // create-account response.
            mActivity.changeProgressBar(false);
            CreateAccountFragment createAccountFragment = mActivity.getCreateAccountFragment();
            if (createAccountFragment != null) {
                createAccountFragment.showAccountCreatedPage();
            }
        }
    }

    @Override
    public void onIfFirmwareUpgradeRequiredResponse(boolean updateRequired, Device hostDevice) {
        mActivity.changeProgressBar(false);
        // A required upgrade shows the new-features screen; otherwise a device with a newly
        // created user goes to auto backup unless a device is being added to an account, and every
        // other case returns to the carousel and clears the adding flag.
        if (updateRequired) {
            mActivity.goToSharingNewFeaturesFragment(hostDevice);

        } else if (mManager.getDeviceWithNewlyCreatedUser() != null && !mActivity.isAddingDeviceToAccount()) {
            mActivity.goToAutoBackupFragment();

        } else {
            mActivity.setNavigationForward(false);
            mActivity.goToDeviceCarouselFragment();
            mActivity.setAddingDeviceToAccount(false);
        }
    }

    @Override
    public void onStatusChanged(FirmwareUpdate firmwareUpdate, SystemState systemState) {
        mActivity.changeUpdateFirmwareProgress(firmwareUpdate, systemState);
    }

    @Override
    public void onIfPossibleFirmwareUpgrade(Device hostDevice, Integer reason) {
        // A null reason means an upgrade is possible: it is started at once and the activity told;
        // any other value is shown as the reason it can't.
        if (reason == null) {
            startFirmwareUpgrade(hostDevice);
            mActivity.firmwareUpdateIsPossible(hostDevice);

        } else {
            mActivity.showFirmwareUpdateNotPossibleMessage(reason);
        }
    }

    @Override
    public void onUpdateCurrentDeviceWithCsDataResponse(boolean finished, boolean userFound) {
        // When finished only the share flows move on; when not finished the host device is added
        // to the cloud account, which continues in onAddNasToMyCloudAccountResponse.
        if (finished) {
            if (mActivity.isFromShare()) {
                mActivity.changeProgressBar(false);
                mActivity.goToShareActivity();

            } else if (mActivity.isFromShareInfo()) {
                mActivity.changeProgressBar(false);
                mActivity.goToShareInfoActivity();
            }

        } else {
            Device hostDevice = DeviceManager.getInstance().getHostDevice();
            mManager.addNasToMyCloudAccount(hostDevice);
        }
    }

    public void onUpdateFinished(int result, String errDescription) {
    }

    @Override
    public void onKorraOnboardingStarted() {
        SignInFragment signInFragment = mActivity.getAppOnboardingSignInFragment();
        if (signInFragment == null) {
            signInFragment = mActivity.getSignInFragment();
        }

        if (signInFragment != null) {
            final SignInFragment finalSignInFragment = signInFragment;
            // The spinner set during discovery is hidden on the main thread 5000 ms after
            // onboarding starts.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    finalSignInFragment.setShowSpinner(false);
                }
            }, 5000);
        }
    }

    @Override
    public void onUpdateIpAddressForKorraResponse() {
        // Posts to the UI thread so the progress bar can be hidden whatever thread delivers this
        // callback.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.changeProgressBar(false);
            }
        });
    }

    /**
     * These three getters read state the manager holds, such as the email saved when the account
     * already existed.
     */
    public boolean isNewAccountCreated() {
        return mManager.isNewAccountCreated();
    }

    public Device getDeviceWithNewlyCreatedUser() {
        return mManager.getDeviceWithNewlyCreatedUser();
    }

    public String getLastEnteredEmail() {
        return mManager.getLastEnteredEmail();
    }

    public void onAppOnboardingIntroPageEntered(int targetPagePosition) {
        // Only page 1 of the onboarding pager counts as the sign-in screen, matching the check in
        // shouldGoToKorraOnboarding.
        if (targetPagePosition == 1) {
            onSignInScreenEntered();
        }
    }

    /**
     * Starts Korra onboarding when the selected device is a Korra device that still needs
     * onboarding, so entering sign-in can trigger it as discovery does.
     */
    public void onSignInScreenEntered() {
        LocalDevice localDevice = mManager.getSelectedLocalDevice();
        if (localDevice != null && localDevice.isKorraDevice() && mManager.isNotOnboardedKorraDeviceFound()) {
            mManager.startKorraOnboarding(KORRA_ONBOARDING_START_DELAY_MS);

            // lock the onboarding pager while Korra onboarding runs
            AppOnBoardingFragment appOnBoardingFragment = mActivity.getAppOnboardingFragment();
            if (appOnBoardingFragment != null) {
                appOnBoardingFragment.setCanViewPagerScroll(false);
            }
        }
    }

    /**
     * Only a Korra device with its auto-backup step done starts the IP update;
     * onUpdateIpAddressForKorraResponse hides the progress bar shown here.
     */
    public void onKorraOnboardingFinished(Device korraDevice, boolean isAutoBackupSubCompleted) {
        if (korraDevice.isKorraDevice() && isAutoBackupSubCompleted) {
            mActivity.changeProgressBar(true);
            mManager.requestUpdateIpAddressForKorra(mActivity.getWdApplication(), korraDevice);
        }
    }
}
