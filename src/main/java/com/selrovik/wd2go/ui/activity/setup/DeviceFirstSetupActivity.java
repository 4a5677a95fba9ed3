/*
 * Runs the first-time setup flow for storage devices: sign-in, app onboarding, account creation,
 * local device login, firmware update, the device carousel and auto backup, each shown as a
 * fragment inside resize_layout. initFragments builds every page once and opens the one named by
 * the EXT_SHOW_PAGE extra. Fragment callbacks arrive here and either swap pages or hand work to a
 * controller built around a DeviceFirstSetupManager. mCurrentFragment records the page on screen,
 * and back handling, layout margins and error display all compare against it. mActionType and
 * several "switch from" flags decide where a finished local login leads. Connection-change events
 * are throttled, and each new discovery service gets one finished listener.
 */
package com.selrovik.wd2go.ui.activity.setup;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selrovik.discovery.threading.events.EventTask;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.UrlConstant;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.FirmwareUpdate;
import com.selrovik.wd2go.model.LocalDevice;
import com.selrovik.wd2go.model.SystemState;
import com.selrovik.wd2go.notification.NotificationManager;
import com.selrovik.wd2go.service.ScanDeviceService_multiScan;
import com.selrovik.wd2go.ui.activity.AddDeviceActivity;
import com.selrovik.wd2go.ui.activity.UpdatedEulaActivity;
import com.selrovik.wd2go.ui.activity.WelcomeActivity;
import com.selrovik.wd2go.ui.activity.share.ShareInfoActivity;
import com.selrovik.wd2go.ui.activity.share.SharePrivateActivity;
import com.selrovik.wd2go.ui.fragment.setup.AbsSetupFragment;
import com.selrovik.wd2go.ui.fragment.setup.AppOnBoardingFragment;
import com.selrovik.wd2go.ui.fragment.setup.AutoBackupFragment;
import com.selrovik.wd2go.ui.fragment.setup.CreateAccountFragment;
import com.selrovik.wd2go.ui.fragment.setup.DeviceCarouselFragment;
import com.selrovik.wd2go.ui.fragment.setup.FirmwareUpdateFragment;
import com.selrovik.wd2go.ui.fragment.setup.ForgetPasswordFragment;
import com.selrovik.wd2go.ui.fragment.setup.LocalLoginFragment;
import com.selrovik.wd2go.ui.fragment.setup.SharingNewFeaturesFragment;
import com.selrovik.wd2go.ui.fragment.setup.SignInFragment;
import com.selrovik.wd2go.ui.widget.ProgressDialog;
import com.selrovik.wd2go.ui.widget.ResizeLayout;
import com.selrovik.wd2go.util.CompareUtils;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.PermissionsUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is the listener for every setup fragment, so all page-to-page navigation goes
 * through the switch methods below rather than through the fragments themselves.
 */
public class DeviceFirstSetupActivity extends AddDeviceActivity implements AbsSetupFragment.SetupFragmentEventListener,
        AppOnBoardingFragment.Listener, CreateAccountFragment.CreateAccountFragmentListener,
        DeviceCarouselFragment.DeviceCarouselFragmentListener, FirmwareUpdateFragment.FirmwareUpdateListener,
        LocalLoginFragment.LocalLoginFragmentListener, SharingNewFeaturesFragment.SharingNewFeaturesFragmentListener,
        SignInFragment.SignInFragmentListener {

    private static final String TAG = Log.getTag(DeviceFirstSetupActivity.class);

    /**
     * Key of the extra whose string value is one of the EXT_SHOW_* page constants below.
     * initFragments reads it once to pick the first page, and the isFrom* checks read it again at
     * any later point, so it steers behaviour for the whole life of the activity.
     */
    public static final String EXT_SHOW_PAGE = "com.selrovik.wd2go.ui.activity.DeviceFirstSetupActivity.EXT_SHOW_PAGE";

    /**
     * Passed as the EXT_SHOW_PAGE value rather than as a key, as are the other EXT_SHOW_*
     * constants except EXT_SHOW_KORRA. This one opens the create account page.
     */
    public static final String EXT_SHOW_CREATE_ACCOUNT = "com.selrovik.wd2go.ui.activity.DeviceFirstSetupActivity.EXT_SHOW_CREATE_ACCOUNT";

    /**
     * Opens the device carousel. That also rebuilds mAttachedDevices from the email device list.
     */
    public static final String EXT_SHOW_DEVICE_CAROUSEL = "com.selrovik.wd2go.ui.activity.DeviceFirstSetupActivity.EXT_SHOW_DEVICE_CAROUSEL";

    public static final String EXT_SHOW_APP_ONBOARDING = "com.selrovik.wd2go.ui.activity.DeviceFirstSetupActivity.EXT_SHOW_APP_ONBOARDING";

    /**
     * Opens auto backup without a back-stack entry. isFromActivateDacDevice tests for this value,
     * which limits the backup list to the device whose id arrives in EXT_LOGIN_DEVICE_UUID.
     */
    public static final String EXT_SHOW_AUTO_BACKUP = "com.selrovik.wd2go.ui.activity.DeviceFirstSetupActivity.EXT_SHOW_AUTO_BACKUP";

    /**
     * Opens auto backup through goToAutoBackupFragmentForKorra, which builds a Device from the
     * manager's Korra local device.
     */
    public static final String EXT_SHOW_AUTO_BACKUP_FOR_KORRA = "com.selrovik.wd2go.ui.activity.DeviceFirstSetupActivity.EXT_SHOW_AUTO_BACKUP_FOR_KORRA";

    /**
     * Opens sign-in. Later, this value makes auto backup use the email device list, sends back
     * from sign-in to the add device screen, and sends back from local login to the create account
     * page.
     */
    public static final String EXT_SHOW_EMAIL_SIGNIN = "com.selrovik.wd2go.ui.activity.DeviceFirstSetupActivity.EXT_SHOW_EMAIL_SIGNIN";

    /**
     * Opens sign-in like the email case, and isFromShare passes the match on to the manager in
     * onClickSignIn.
     */
    public static final String EXT_SHOW_SIGNIN_FOR_SHARE = "com.selrovik.wd2go.ui.activity.DeviceFirstSetupActivity.EXT_SHOW_SIGNIN_FOR_SHARE";

    public static final String EXT_SHOW_SIGN_IN = "com.selrovik.wd2go.ui.activity.DeviceFirstSetupActivity.EXT_SHOW_SIGN_IN";

    /**
     * The only page value that calls switchToSignInFragment with a null direction and turns the
     * first-page animation suppression back off.
     */
    public static final String EXT_SHOW_SIGN_IN_BACK_TRANSITION = "com.selrovik.wd2go.ui.activity.DeviceFirstSetupActivity.EXT_SHOW_SIGN_IN_BACK_TRANSITION";

    public static final String EXT_SHOW_SIGN_IN_FOR_SHARE_INFO = "com.selrovik.wd2go.ui.activity.DeviceFirstSetupActivity.EXT_SHOW_SIGN_IN_FOR_SHARE_INFO";

    /**
     * Opens local login for the device in EXT_LOGIN_DEVICE_UUID. It also sets both the
     * create-account and connect-device flags, so a completed login goes straight to auto backup.
     */
    public static final String EXT_SHOW_LOGIN_FOR_ADD_DEVICE = "com.selrovik.wd2go.ui.activity.DeviceFirstSetupActivity.EXT_SHOW_LOGIN_FOR_ADD_DEVICE";

    /**
     * A boolean extra, not a page value. It defaults to false and is read when the create account
     * page is shown.
     */
    public static final String EXT_SHOW_KORRA = "com.selrovik.wd2go.ui.activity.DeviceFirstSetupActivity.EXT_SHOW_KORRA";

    /**
     * Key for a device uuid string, used by the add-device local login page and by the activate
     * branch of goToAutoBackupFragment.
     */
    public static final String EXT_LOGIN_DEVICE_UUID = "com.selrovik.wd2go.ui.activity.DeviceFirstSetupActivity.EXT_LOGIN_DEVICE_UUID";

    public static final String EXT_SHOW_FORGET_PASSWORD = "com.selrovik.wd2go.ui.activity.DeviceFirstSetupActivity.EXT_SHOW_FORGET_PASSWORD";

    /**
     * Boolean key inside the EXTRA_BUNDLE bundle. It defaults to true, and goToShareActivity
     * starts the share screen only while it is true.
     */
    public static final String EXTRA_CLASS = "com.selrovik.wd2go.ui.activity.extra.CLASS";

    /**
     * Key of a Bundle extra that onCreate copies into mBundleToStartNextActivity.
     */
    public static final String EXTRA_BUNDLE = "com.selrovik.wd2go.ui.activity.extra.BUNDLE";

    public static final String EXTRA_SHOW_WHAT_PAGE = "com.selrovik.wd2go.ui.activity.extra.what_page";

    public static final String EXTRA_SIGN_IN_ONLY = "com.selrovik.wd2go.ui.activity.setup.DeviceSetupActivity.extra.EXTRA_SIGN_IN_ONLY";

    public static final String EXT_UUID = "uuid";

    /**
     * Minimum time between CONNECTION_CHANGED events, in milliseconds
     */
    private static final short CONNECTION_CHANGED_EVENT_DELAY_MILLIS = 200;

    public final static String STARTED_BY_SHARE_COLLABORATIVE_ACTIVITY = "STARTED_BY_SHARE_COLLABORATIVE_ACTIVITY";
    /**
     * Null when the starting intent has no EXTRA_BUNDLE; goToShareActivity then just finishes
     * without starting anything.
     */
    private Bundle mBundleToStartNextActivity;

    /**
     * Set by a create-account submit and by the add-device login start. While true, a finished
     * local login or a skipped firmware update moves on toward auto backup instead of the
     * carousel.
     */
    private boolean mIsSwitchFromCreateAccountFragment = false;

    /**
     * Set when the user continues from the check email or account exists pages. It stops back on
     * sign-in from finishing, and sends a completed firmware update to auto backup.
     */
    private boolean mIsSwitchFromCheckEmailPage = false;

    private AppOnBoardingFragment mAppOnboardingFragment;

    private CreateAccountFragment mCreateAccountFragment;

    private DeviceCarouselFragment mDeviceCarouselFragment;

    private ForgetPasswordFragment mPasswordFragment;

    private SignInFragment mSignInFragment;

    private FirmwareUpdateFragment mFirmwareUpdateFragment;

    private AutoBackupFragment mAutoBackupFragment;

    private SharingNewFeaturesFragment mSharingNewFeaturesFragment;

    private LocalLoginFragment mLocalLoginFragment;

    /**
     * The page last committed into resize_layout by one of the switch methods. Each switch removes
     * it in the next transaction. popBackStack does not update it, so the back handler assigns it
     * by hand after popping.
     */
    private Fragment mCurrentFragment;

    private LinearLayout mMainLayout;

    private LinearLayout mLeftLayout;

    private LinearLayout mRightLayout;

    private LinearLayout mCenterLayout;

    private ResizeLayout mResizeLayout;

    /**
     * Built before the controller, which takes it as a constructor argument; onClickSignIn talks
     * to it directly.
     */
    private DeviceFirstSetupManager mManager;

    private DeviceFirstSetupController mController;

    private ProgressDialog mProgressDialog;

    /**
     * True only while initFragments opens the first page, so switchToSignInFragment adds no slide
     * animation to it. The back transition page is the exception.
     */
    private boolean mRemoveAnimationOnCreated = false;

    /**
     * Tri-state direction: null before any direction is known, true for forward and false for
     * backward. Backward moves set it to false just before switching pages.
     */
    private Boolean mNavigationForward = null;

    /**
     * Devices offered to the carousel and, in several branches, to auto backup.
     * updateAttachedDevices rebuilds it from the email devices. A local login, an activity result
     * or the Korra path replaces it with a single device.
     */
    private List<Device> mAttachedDevices = new ArrayList<>();

    private LocalDevice mKorraDevice;

    /**
     * True only for the add-device login started from initFragments. A completed login then stores
     * the device as host and opens auto backup, and the flag is cleared afterwards.
     */
    private boolean mIsSwitchFromConnectDevice;

    /**
     * Permissions still to request. The storage permission is added before each request and
     * removed once it is granted.
     */
    private List<String> mRequiredPermissions = new ArrayList<>();

    /**
     * Null, ADD_TO_ACCOUNT or ACTIVATE, chosen when the user taps to add a device.
     * onLocalLoginCompleted checks it before any of the boolean flags.
     */
    private ActionType mActionType;

    /**
     * System.nanoTime value of the last connection change that was let through. It starts at zero
     * and is written only when an event passes the throttle.
     */
    private volatile long mLastConnectionChangedEventReceivedNano;

    /**
     * The service instance that already carries this activity's discovery finished listener.
     */
    private Object mListenedService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {

            // When the application's registered add device activity is in its stopped state, the
            // whole task is moved to the back before this activity sets itself up.
            if(getApplication() != null){
                AddDeviceActivity addDeviceActivity = ((WdFilesApplication) getApplication()).getAddDeviceActivity();
                if(addDeviceActivity != null && addDeviceActivity.isActivityCycleInStoppedState()){
                    moveTaskToBack(true);
                }
            }

            // The parent's onCreate runs before any view lookup, because the layout and fields
            // such as mOrientation and mApplication are used right after.
            super.onCreate(savedInstanceState);

            hideActionBar();

            // Phones keep free rotation, while every other form factor is locked to sensor
            // landscape.
            if (!isPhone()) {
                //only allow landscape orientation for pads.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }

            setContentView(R.layout.device_1st_setup_pad, -66);


            //setup the state machine
            mManager = new DeviceFirstSetupManager(DeviceFirstSetupActivity.this);
            // The controller must exist before initFragments, because opening the sign-in page
            // reads the last entered email from it.
            mController = new DeviceFirstSetupController(mManager,this);

            mMainLayout = (LinearLayout) findViewById(R.id.main_layout);
            mLeftLayout = (LinearLayout) findViewById(R.id.left_layout);
            mRightLayout = (LinearLayout) findViewById(R.id.right_layout);
            mCenterLayout = (LinearLayout)findViewById(R.id.center_layout);

            mResizeLayout = (ResizeLayout)findViewById(R.id.resize_layout);
            // Lays out the rails for the current orientation before any page exists.
            // mCurrentFragment is still null here, so the full-screen flag is false.
            onConfigurationChangedFullScreen(mOrientation);

            // Registers this activity in the same application slot that is checked at the top of
            // onCreate.
            mApplication.setAddDeviceActivity(this);

            if (getIntent().hasExtra(EXTRA_BUNDLE)) {
                mBundleToStartNextActivity = getIntent().getParcelableExtra(EXTRA_BUNDLE);
            }

            // Must follow the view lookups, because it registers resize listeners on mResizeLayout
            // and commits the first page into resize_layout.
            initFragments();

        } catch (Exception ex) {
            Log.e(TAG, "onCreate", ex);
            finish();
        } catch(Throwable thr){
            Log.e(TAG, "onCreate", thr);
        }

        // Runs even after a failed setup, so the application's local device list is emptied on
        // every creation. A create account page opened from initFragments has already scanned that
        // list by this point.
        mApplication.mLocalDevices.clear();

    }

    /**
     * Show the EULA dialog until the user accepts.
     */
    private void checkIfEula10Accepted() {
        // Called on every resume, so the dialog keeps coming back until the configuration records
        // acceptance; tapping it opens the EULA screen with CLEAR_TOP.
        if (!mWdFileManager.getConfiguration().getEulaAccepted()) {
            DialogUtils.showAcceptEulaDialog(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent i = new Intent(DeviceFirstSetupActivity.this, UpdatedEulaActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("callingActivity", 17);
                    startActivity(i);
                }
            });
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The EULA check runs first, then the discovery listener is re-armed. Repeating this on
        // each resume adds nothing while the same service instance is current.
        checkIfEula10Accepted();
        setDiscoveryFinishedListener();
    }

    @Override
    public void refreshLocalDevice(LocalDevice localDevice) {
        boolean shouldNotContinue = false;
        List<Device> emailDevices = mWdFileManager.getEmailDevices();

        if (emailDevices != null && !emailDevices.isEmpty()) {
            for (Device dev : emailDevices) {
                if (localDevice != null && TextUtils.equals(localDevice.getSerialNumber(), dev.serial_no)) {
                    //device is already in the email device list, don't continue
                    shouldNotContinue = true;
                    break;
                }
            }
        }

        if (!shouldNotContinue) {
            // The parent records the device first, then the controller is told about it.
            super.refreshLocalDevice(localDevice);
            //notify controller of changes to local device list
            if (mController != null) {
                mController.onLocalDeviceDiscovered(localDevice);
            }
        }
    }

    /**
     * Picks between two layouts. Full screen hides the side rails and sets zero margins. Otherwise
     * the rails show and the centre column gets margins and a layout weight. Any failure is only
     * logged, leaving the previous layout in place.
     */
    private void changeForFullScreen(int screenOrientation, boolean isFullscreen) {
        try {
            boolean isPortrait = screenOrientation == Configuration.ORIENTATION_PORTRAIT;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

            // Full screen applies when asked for, on any phone, and on a large pad in portrait.
            if (isFullscreen || isPhone() || (isLargePad() && isPortrait)) {
                mMainLayout.setBackgroundResource(R.color.ao_sign_in_background);

                Intent intent = getIntent();

                //handle fragments that are not starting from the beginning - sign in page

                if (intent != null
                        && EXT_SHOW_SIGN_IN.equals(intent.getStringExtra(EXT_SHOW_PAGE))) {
                    mMainLayout.setBackgroundResource(R.color.ao_sign_in_background);
                }

                setVisibility(mLeftLayout, View.GONE);
                setVisibility(mRightLayout, View.GONE);

                params.topMargin = 0;
                params.bottomMargin = 0;

                if (mCenterLayout != null) {
                    mCenterLayout.setLayoutParams(params);
                }

            } else {
                mMainLayout.setBackgroundResource(R.color.ao_sign_in_background);

                Intent intent = getIntent();

                if (intent != null
                        && EXT_SHOW_SIGN_IN.equals(intent.getStringExtra(EXT_SHOW_PAGE))) {
                    mMainLayout.setBackgroundResource(R.color.ao_sign_in_background);
                }

                setVisibility(mLeftLayout, View.VISIBLE);
                setVisibility(mRightLayout, View.VISIBLE);

                // In landscape, the top and bottom margins both equal the setup margin dimension,
                // and the centre weight is 1.4 on large pads and 1.5 otherwise.
                if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    params.topMargin = mResources.getDimensionPixelOffset(R.dimen.ao_device_1st_setup_margin);
                    params.bottomMargin = params.topMargin;
                    if (isLargePad()) {
                        params.weight = 1.4f;
                    } else {
                        params.weight = 1.5f;
                    }
                } else {
                    //in portrait, we want to vertically center the fragment, this is why we need to calculate the rails based on the height and the width.
                    int margin = (getWdApplication().getHeight() - getWdApplication().getWidth()) * 2 / 3;
                    // The margin is two thirds of the height–width difference, made positive. For
                    // example, height 1280 and width 800 give 480 × 2 / 3 = 320 px; the reverse
                    // sizes give −320, flipped to 320.
                    if (margin < 0) {
                        margin = -margin;
                    }
                    params.topMargin = margin;
                    params.bottomMargin = params.topMargin;
                    // Portrait uses a fixed centre weight of 1.2 against the visible rails.
                    params.weight = 1.2f;
                }

                if (mCenterLayout != null) {
                    mCenterLayout.setLayoutParams(params);
                }

            }

        } catch (Exception ex) {
            Log.e(TAG, "screenOrientationChanged", ex);
        }
    }

    @Override
    public void onConfigurationChangedFullScreen(int orientation) {
        // Only the onboarding and sign-in pages count as full screen; every other page, or no
        // page, gets the railed layout.
        changeForFullScreen(orientation, mCurrentFragment != null
                && (mCurrentFragment == mAppOnboardingFragment || mCurrentFragment == mSignInFragment));
    }

    @Override
    public void onConnectionChanged(Boolean isSetupMode, String subAction) {
        //ignore connection changes while the create account page holds a Korra device
        if (mCreateAccountFragment != null) {
            LocalDevice localDevice = mCreateAccountFragment.getLocalDevice();
            if (localDevice != null && localDevice.isKorraDevice()) {
                return;
            }
        }

        long nanoTime = System.nanoTime();
        long connectionChangedDueMillis = nanoTime
                - mLastConnectionChangedEventReceivedNano;
        // 200 ms is compared as 200 × 10^6 = 200,000,000 ns against the nanoTime difference.
        // Because the timestamp moves only on accepted events, a burst arriving every 150 ms lets
        // through every other event: 0 passes, 150 is dropped, 300 passes, 450 is dropped.
        if (connectionChangedDueMillis > CONNECTION_CHANGED_EVENT_DELAY_MILLIS * Math.pow(10, 6)) {
            // The parent reacts to the change first; the controller is told only afterwards, once
            // the discovery listener has been re-armed.
            super.onConnectionChanged(isSetupMode, subAction);

            mLastConnectionChangedEventReceivedNano = nanoTime;

            //make sure the discovery finished listener is set
            setDiscoveryFinishedListener();

            if (mController != null) {
                mController.onConnectionChanged(isSetupMode, subAction);
            }
        }
    }

    @Override
    public void goToLocalLoginFragment(LocalDevice device) {
        // A device with an empty uuid is ignored and the page does not change.
        if (!StringUtils.isEmpty(device.getUuid())) {
            switchToLocalLoginPage(device.getUuid());
        }
    }

    public void setIsSwitchFromCreateAccountFragment(boolean isSwitchFromCreateAccountFragment) {
        this.mIsSwitchFromCreateAccountFragment = isSwitchFromCreateAccountFragment;
    }

    public boolean isSwitchFromCreateAccountFragment() {
        return mIsSwitchFromCreateAccountFragment;
    }

    public void setIsSwitchFromCheckEmailPage(boolean isSwitchFromCheckEmailPage) {
        this.mIsSwitchFromCheckEmailPage = isSwitchFromCheckEmailPage;
    }

    public boolean isSwitchFromCheckEmailPage() {
        return mIsSwitchFromCheckEmailPage;
    }

    /**
     * Sets the uuid on the page before committing it. Every page switch below follows the same
     * pattern: remove the current page, replace resize_layout with the new page under its class
     * tag, push a back-stack entry with that same tag, then record the page as current.
     * onBackButton finds the previous page by these tags.
     */
    public void switchToLocalLoginPage(String deviceUUID) {
        if (mLocalLoginFragment != null) {
            mLocalLoginFragment.setDeviceUuid(deviceUUID);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();

            //notify to remove current fragment
            if (mCurrentFragment != null) {
                transaction.remove(mCurrentFragment);
            }
            transaction.replace(R.id.resize_layout, mLocalLoginFragment, Log.getTag(LocalLoginFragment.class));

            transaction.addToBackStack(Log.getTag(LocalLoginFragment.class));

            // Allows the commit after state is saved, so switching from a callback does not throw,
            // though the change can be lost if the activity is later restored.
            transaction.commitAllowingStateLoss();

            mCurrentFragment = mLocalLoginFragment;
        }
    }

    /**
     * isFrwd is true for a forward slide, false for a backward slide, and null for no animation.
     * When onboarding has not been accepted, the onboarding page is shown in place of sign-in.
     */
    public void switchToSignInFragment(final Boolean isFrwd) {
        boolean isAccepted = false;
        SharedPreferences no_backup = getSharedPreferences("APP_ON_BOARDING", MODE_PRIVATE);
        if (no_backup != null) {
            // Acceptance lives in the private APP_ON_BOARDING preferences file and defaults to
            // false, so a fresh install always gets onboarding first.
            isAccepted = no_backup.getBoolean("APP_ON_BOARDING_ACCEPTED_23", false);
        }

        if (mSignInFragment != null && mAppOnboardingFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();

            // Slides are used only after onboarding was accepted, outside initFragments' first
            // page, and when a direction was given.
            if (isAccepted && !mRemoveAnimationOnCreated && isFrwd != null) {
                if (isFrwd) {
                    transaction.setCustomAnimations(R.anim.push_left_in_setup, R.anim.push_left_out_setup);
                } else {
                    transaction.setCustomAnimations(R.anim.push_right_in_setup, R.anim.push_right_out_setup);
                }
            }

            if (mCurrentFragment != null) {
                transaction.remove(mCurrentFragment);
            }

            Fragment switchTo = isAccepted ? mSignInFragment : mAppOnboardingFragment;
            String tag = Log.getTag(isAccepted ? SignInFragment.class : AppOnBoardingFragment.class);

            transaction.replace(R.id.resize_layout, switchTo, tag);

            transaction.addToBackStack(tag);

            transaction.commitAllowingStateLoss();

            mCurrentFragment = switchTo;

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The default preferences serve only as a null guard here; the remembered email comes
            // from the controller.
            if (sharedPreferences != null) {
                String username = mController.getLastEnteredEmail();
                if (!StringUtils.isEmpty(username)) {

                    // A page already attached receives the email directly. Otherwise the email is
                    // stored as an initial value for when the just-committed page attaches, since
                    // the commit runs asynchronously.
                    if (mSignInFragment.isAdded()) {
                        mSignInFragment.setUsername(username);
                    } else if (mAppOnboardingFragment.isAdded()) {
                        mAppOnboardingFragment.getSignInFragment().setUsername(username);
                    } else if (mCurrentFragment == mAppOnboardingFragment && mAppOnboardingFragment.getSignInFragment() != null) {
                        mAppOnboardingFragment.getSignInFragment().setUsernameInitialValue(username);
                    } else if (mCurrentFragment == mSignInFragment) {
                        mSignInFragment.setUsernameInitialValue(username);
                    }

                }
            }
            // Posted with a 200 ms delay so the queued transaction can run first. The sign-in
            // pages always end in the full-screen layout, whatever the device.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    changeForFullScreen(getResources().getConfiguration().orientation, true);
                }
            }, 200);
        }
    }

    @Override
    public void goToMyDeviceActivity() {
        gotoDeviceActivity();
    }

    @Override
    public void addNasToMyCloudAccount(Device device, boolean isShared) {
        // All account work is done by the controller; isShared is passed through unchanged.
        mController.addNasToMyCloudAccount(device, isShared);
    }

    @Override
    public void goToDemoDrive() {
        // The network state known to the parent is handed over so the demo drive handler can act
        // on it.
        WelcomeActivity.processDemoDriveTap(mApplication, this, mApplication.getWdFileManager(), mNetworkConnected);
    }

    @Override
    public void goToForgetPasswordFragment() {
        //open the forgot password page in a browser
        String webUrlMask = mApplication.getWdFileManager().getConfiguration().orionServer;
        String url = String.format(
                UrlConstant.WDMyCloudUrl.FORGOT_PASSWORD_FTNS_MASK,
                webUrlMask);

        Intent internetIntent = new Intent(Intent.ACTION_VIEW);
        internetIntent.setData(Uri.parse(url));
        startActivity(internetIntent);

    }

    @Override
    public void goToSharingNewFeaturesFragment(Device device) {
        if (mSharingNewFeaturesFragment != null) {
            // The device is set before the commit so the page has it when its view is created.
            mSharingNewFeaturesFragment.setDevice(device);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();

            if (mCurrentFragment != null) {
                transaction.remove(mCurrentFragment);
            }

            transaction.replace(R.id.resize_layout, mSharingNewFeaturesFragment, Log.getTag(SharingNewFeaturesFragment.class));

            transaction.addToBackStack(Log.getTag(SharingNewFeaturesFragment.class));

            transaction.commitAllowingStateLoss();

            mCurrentFragment = mSharingNewFeaturesFragment;
        }
    }

    /**
     * Chooses the device list by how the activity was opened. The email sign-in uses the email
     * devices. Add device uses mAttachedDevices. Activate uses the single device from the intent.
     * Otherwise the database decides: a lone SD card device falls back to mAttachedDevices, and
     * for example a NAS and an avatar device leave just the NAS, the only entry that is an Orion
     * device but not an avatar.
     */
    public void goToAutoBackupFragment(boolean addToStack) {
        if (mAutoBackupFragment != null) {
            List<Device> allDevices = mWdFileManager.getDatabaseAgent().getAllDevices();
            List<Device> filterList = new ArrayList<>();
            //from email - just pass the email device list in
            if (isFromEmailLogin()) {
                // Hands the manager's own email list to the page instead of a new list.
                filterList = mWdFileManager.getEmailDevices();
            } else if (isFromAddDevice()) {
                filterList = mAttachedDevices;
            } else if (isFromActivateDacDevice()) {
                //use only the device given in the intent
                String uuid = getIntent().getStringExtra(DeviceFirstSetupActivity.EXT_LOGIN_DEVICE_UUID);

                filterList.add(mWdFileManager.getDatabaseAgent().getDeviceById(uuid));
            } else {
                if (allDevices != null && !allDevices.isEmpty()) {
                    //filter sd card device
                    if (allDevices.size() == 1 && allDevices.get(0).isSDCard()){
                        filterList = mAttachedDevices;
                    } else {
                        for (Device device : allDevices) {
                            if (device.isOrionDevice() && !device.isAvatarDevice()) {
                                filterList.add(device);
                            }
                        }
                    }
                } else {
                    filterList = mAttachedDevices;
                }
            }

            mAutoBackupFragment.setDeviceList(filterList);

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();

            if (mCurrentFragment != null) {
                transaction.remove(mCurrentFragment);
            }

            transaction.replace(R.id.resize_layout, mAutoBackupFragment, Log.getTag(AutoBackupFragment.class));
            // Pages opened without a back-stack entry leave no previous page behind. Back on the
            // backup layout then takes the path that picks a device and goes to My Devices.
            if (addToStack) {
                transaction.addToBackStack(Log.getTag(AutoBackupFragment.class));
            }
            transaction.commitAllowingStateLoss();

            mCurrentFragment = mAutoBackupFragment;

            // Posted with a 400 ms delay, after the transaction, and always restores the railed
            // layout.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    changeForFullScreen(getResources().getConfiguration().orientation, false);
                }
            }, 400);
        }
    }

    @Override
    public void goToAutoBackupFragment() {
        // The listener version always records a back-stack entry.
        goToAutoBackupFragment(true);
    }

    @Override
    public void goToSignInFragment() {
        // A backward slide is used because this is reached from back navigation and from
        // initFragments, where the animation is suppressed anyway.
        switchToSignInFragment(false);
    }

    @Override
    public void goToUpdateFirmwareFragment(Device device) {
        if (mFirmwareUpdateFragment != null) {
            // Sets the device, then shows the firmware page with a back-stack entry.
            mFirmwareUpdateFragment.setDevice(device);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();

            if (mCurrentFragment != null) {
                transaction.remove(mCurrentFragment);
            }

            transaction.replace(R.id.resize_layout, mFirmwareUpdateFragment, Log.getTag(FirmwareUpdateFragment.class));

            transaction.addToBackStack(Log.getTag(FirmwareUpdateFragment.class));

            transaction.commitAllowingStateLoss();

            mCurrentFragment = mFirmwareUpdateFragment;
        }
    }

    @Override
    public void goToDeviceCarouselFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // When the create account page is on screen, the carousel is skipped and the user goes
        // straight to the device activity.
        if (mCreateAccountFragment != null && mCreateAccountFragment == mCurrentFragment) {
            gotoDeviceActivity();
        } else {
            FragmentTransaction transaction = fm.beginTransaction();

            if (mCurrentFragment != null) {
                transaction.remove(mCurrentFragment);
            }

            transaction.replace(R.id.resize_layout, mDeviceCarouselFragment, Log.getTag(DeviceCarouselFragment.class));

            transaction.addToBackStack(Log.getTag(DeviceCarouselFragment.class));

            transaction.commitAllowingStateLoss();

            mCurrentFragment = mDeviceCarouselFragment;

            // Rebuilds the attached list after the commit is queued. This hands the list to the
            // carousel and restarts discovery.
            updateAttachedDevices();


            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    changeForFullScreen(getResources().getConfiguration().orientation, false);
                }
            }, 400);
        }
    }

    public void goToCreateAccountFragmentAccountExistsPage() {
        if (mCreateAccountFragment != null) {
            mCreateAccountFragment.showAccountExistsPage();
        }
    }

    /**
     * On the first call, returns no animation and marks the direction as forward. Later calls load
     * an enter or exit slide for the current direction, and the listener sets the direction back
     * to forward once the slide ends.
     */
    private Animation defaultOnCreateAnimationCallback(boolean enter) {
        Animation anim = null;
        if (mNavigationForward == null) {
            mNavigationForward = true;
        } else {
            anim = AnimationUtils.loadAnimation(this, enter ?
                    (mNavigationForward ? R.anim.push_left_in_setup : R.anim.push_right_in_setup)
                    : (mNavigationForward ? R.anim.push_left_out_setup : R.anim.push_right_out_setup));

            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    mNavigationForward = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }

        return anim;
    }

    @Override
    public void goToCreateAccountFragment() {
        if (mCreateAccountFragment != null && mApplication != null) {
            // The demo entry is hidden when any discovered local device reports type 6, and shown
            // otherwise or when the list is empty.
            boolean mediBe = false;
            for (LocalDevice ld : mApplication.mLocalDevices) {
                if (ld.getDeviceType() == 6) {
                    mediBe = true;
                }
            }

            mCreateAccountFragment.setShowDemo(!mediBe);
            // The Korra option follows the EXT_SHOW_KORRA boolean extra, which defaults to false.
            mCreateAccountFragment.setShowKorra(getIntent().getBooleanExtra(EXT_SHOW_KORRA, false));
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();

            if (mCurrentFragment != null) {
                transaction.remove(mCurrentFragment);
            }
            transaction.replace(R.id.resize_layout, mCreateAccountFragment, Log.getTag(CreateAccountFragment.class));

            // Unlike the other page switches, this one pushes no back-stack entry, so back on this
            // page goes to the fragment's own handler.
            transaction.commitAllowingStateLoss();

            mCurrentFragment = mCreateAccountFragment;

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    changeForFullScreen(getResources().getConfiguration().orientation, false);
                }
            }, 400);
        }
    }

    @Override
    public void onClickCreateAccount(String firstname, String lastname, String username) {
        // The flag is set before the controller starts, so a local login that later completes
        // takes the create-account path.
        setIsSwitchFromCreateAccountFragment(true);
        mController.createAccount(firstname, lastname, username);
    }

    @Override
    public void onClickAdminPasswordContinue(String adminPassword) {
        LocalDevice detail = null;
        // When no create account page exists, a null device is passed to the controller.
        if (mCreateAccountFragment != null) {
            detail = mCreateAccountFragment.getLocalDevice();
        }

        mController.loginWithAdminPassword(detail, adminPassword);
    }

    @Override
    public void onClickCheckEmailPageContinue() {
        // Both the check email and account exists pages mark the check-email path, then slide
        // forward to sign-in.
        setIsSwitchFromCheckEmailPage(true);
        switchToSignInFragment(true);
    }

    @Override
    public void onAccountExistsPageContinue() {
        setIsSwitchFromCheckEmailPage(true);
        switchToSignInFragment(true);
    }

    @Override
    public void onAddDeviceToAccountClick(LocalDevice device) {
        if (device != null && device.isKorraDevice()) {
            // Only Korra devices are remembered here; the connect request below covers every
            // device type.
            mKorraDevice = device;
        }
        // Clears the connect-device path and marks an add in progress before the action type is
        // chosen.
        setIsSwitchFromConnectDevice(false);
        setAddDeviceInProgress(true);
        //Connect to device.  Request to add a nas device to an existing MyCloud account.
        // - will the device need activating after connecting?
        boolean needsActivation = AbsSetupFragment.isStorageDeviceTypeSupported(device.getDeviceType()) &&
                AbsSetupFragment.isAddToAccountSupported(device.getDeviceType()) &&
                !AbsSetupFragment.isCreateAccountSupported(device.getDeviceType());
        // ACTIVATE applies only to types that support storage and add-to-account but not
        // create-account. A type that also supports create-account gets ADD_TO_ACCOUNT, and so
        // does any type failing the first two checks.
        if (needsActivation) {
            mActionType = ActionType.ACTIVATE;
        } else {
            mActionType = ActionType.ADD_TO_ACCOUNT;
        }
        mController.connectDevice(device);
    }

    @Override
    public void onCarouselOkClick() {
        // If the carousel added no device, the user goes to My Devices. Otherwise, the device
        // holding the newly created user decides the next page: none goes to auto backup, an admin
        // goes to the firmware check, and any other user goes to auto backup.
        if (mDeviceCarouselFragment.carouselHasAddedDevice()) {
            Device firstDevice = mController.getDeviceWithNewlyCreatedUser();

            if (firstDevice == null) {
                goToAutoBackupFragment();
            } else {
                if (firstDevice.isAdmin) {
                    //checkfirst if can update firmware
                    mController.checkIfFirmwareUpgradeRequired(firstDevice);
                } else {
                    goToAutoBackupFragment();
                }
            }

        } else {
            goToMyDeviceActivity();
        }
    }

    @Override
    public void onDeviceSelected(LocalDevice localDevice) {
        mController.onDeviceSelected(localDevice);
    }

    @Override
    public void onSoftInputChange(boolean shown) {
        // The sign-in pages keep their zero-margin full-screen layout, so the keyboard does not
        // change it.
        if (mCurrentFragment != null
                && (mCurrentFragment == mAppOnboardingFragment
                || mCurrentFragment == mSignInFragment)) {
            return;
        }

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mCenterLayout.getLayoutParams();

        // While the keyboard is shown, both margins drop to 0 to free vertical space; when it is
        // hidden, they return to the setup margin dimension.
        int dimens = shown ? 0 : mResources.getDimensionPixelOffset(R.dimen.ao_device_1st_setup_margin);
        params.topMargin = dimens;
        params.bottomMargin = dimens;

        if (mCenterLayout != null) {
            mCenterLayout.setLayoutParams(params);
        }
    }

    @Override
    public void onClickContinueFirmwareUpgrade(Device device) {
        // The controller decides whether an update can run; it answers through
        // firmwareUpdateIsPossible or showFirmwareUpdateNotPossibleMessage.
        mController.canUpdateFirmware(device);
    }

    @Override
    public void onLocalLoginCompleted(Device device) {
        // A null device leaves every flag and the sign-in preference untouched.
        if (device == null) {
            return;
        }

        SharedPreferences no_backup = getSharedPreferences("APP_ON_BOARDING", MODE_PRIVATE);
        // Records that the sign-in page need not be shown again, before any branch is taken.
        no_backup.edit().putBoolean("SHOW_SIGN_IN", false).apply();

        // The action type is checked first: add-to-account hands the device to the controller, and
        // activate goes back to the carousel. Only with no action type do the flags decide. From
        // create account with connect device, the device becomes the host and auto backup opens
        // with no back-stack entry; from create account without it, the carousel opens. With none
        // of these set, nothing happens.
        if (mActionType == ActionType.ADD_TO_ACCOUNT) {
            addNasToMyCloudAccount(device, true);
        } else if (mActionType == ActionType.ACTIVATE) {
            setNavigationForward(false);
            goToDeviceCarouselFragment();
        } else if (mIsSwitchFromCreateAccountFragment) {
            if (mIsSwitchFromConnectDevice) {
                if (isFromAddDevice()) {
                    // For add device, the list is replaced by just the logged-in device, so auto
                    // backup offers only that one.
                    mAttachedDevices.clear();
                    mAttachedDevices.add(device);
                }

                DeviceManager.getInstance().setHostDevice(device);
                goToAutoBackupFragment(false);

                mIsSwitchFromConnectDevice = false;
            } else {
                setNavigationForward(false);
                goToDeviceCarouselFragment();
            }
        }


    }


    @Override
    public void onFirmwareUpgradeComplete(Device device) {
        // After the check-email path, a finished update goes to auto backup; otherwise it returns
        // to the carousel.
        if (isSwitchFromCheckEmailPage()) {
            goToAutoBackupFragment();
        } else {
            goToDeviceCarouselFragment();
        }
    }

    @Override
    public void onClickSkipFirmwareUpgrade() {
        // Skipping follows the create-account path to auto backup; otherwise it slides back to the
        // carousel.
        if (mIsSwitchFromCreateAccountFragment) {
            goToAutoBackupFragment();
        } else {
            setNavigationForward(false);
            goToDeviceCarouselFragment();
        }
    }

    @Override
    public void onFragmentStopped() {
        // The fragment's stop, restart and destroy are mapped one to one onto pausing, resuming
        // and stopping the controller's firmware helper.
        if (mController != null) {
            mController.pauseFirmwareHelper();
        }
    }

    @Override
    public void onFragmentRestarted() {
        if (mController != null) {
            mController.resumeFirmwareHelper();
        }
    }

    @Override
    public void onFragmentDestroyed() {
        if (mController != null) {
            mController.stopFirmwareHelper();
        }
    }



    @Override
    public void onClickSignIn(String username, String password) {
        // The spinner is shown before the request starts. The share flag is set on the manager
        // before the email device refresh is requested.
        changeProgressBar(true);
        mManager.setIsFromShare(isFromShare());
        mManager.requestRefreshEmailDevices(username, password);
    }

    /**
     * Always finishes. It starts the share screen only when a bundle was passed and its
     * EXTRA_CLASS boolean is not false, and it carries over the bundle's share data, which may be
     * null.
     */
    public void goToShareActivity() {
        Intent mainScreen = new Intent();
        mainScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (mBundleToStartNextActivity != null) {
            boolean startShareActivity = mBundleToStartNextActivity.getBoolean(EXTRA_CLASS, true);
            SharePrivateActivity.ShareIntentData shareData = (SharePrivateActivity.ShareIntentData) mBundleToStartNextActivity
                    .getSerializable("com.selrovik.wd2go.ui.activity.extra.EXTRA_SHARE_INTENT_DATA");
            if (startShareActivity) {
                mainScreen.setClass(DeviceFirstSetupActivity.this, SharePrivateActivity.class);
                mainScreen.putExtra("com.selrovik.wd2go.ui.activity.extra.EXTRA_SHARE_INTENT_DATA", shareData);

                startActivity(mainScreen);
            }
        }

        finish();
    }

    public void goToShareInfoActivity() {
        // Returns the sign-in success code to the share info screen that started this one.
        setResult(ShareInfoActivity.SIGN_IN_SUCCESS_RESULT_CODE);
        finish();
    }

    /*
    Override parent implementation to set discovery finished listener.
     */
    @Override
    public void onDiscoveryRequested() {
        // The listener is set after the restart, so it attaches to whatever service mService holds
        // afterwards.
        restartDiscoveryService(true);
        setDiscoveryFinishedListener();
    }

    @Override
    public void onBackButton() {
        // Every back press counts as backward navigation, whatever page handles it.
        setNavigationForward(false);

        Fragment previous = null;

        // The previous page is the fragment tagged by the second-from-top back-stack entry. For
        // example, with a stack of SignIn then LocalLogin, it is the sign-in page. With fewer than
        // two entries, it stays null.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            String previousTag = getSupportFragmentManager().getBackStackEntryAt(
                    getSupportFragmentManager().getBackStackEntryCount() - 2).getName();
            previous = getSupportFragmentManager().findFragmentByTag(previousTag);
        }
        if (mAutoBackupFragment == mCurrentFragment) {
            if (mAutoBackupFragment.isBackupLayoutShowing()) {
                restartDiscoveryService(true);
                // With no previous page, auto backup was the starting page. The first device of
                // the sorted list becomes the current backup device and the guest, and also the
                // host when none is set. Its id is saved, and the user goes to My Devices. With an
                // empty list, only the navigation happens.
                if (previous == null && mAutoBackupFragment != null) {
                    Toast.makeText(DeviceFirstSetupActivity.this, R.string.setup_auto_backup_prompt,
                            Toast.LENGTH_SHORT).show();

                    List<Device> devices = mAutoBackupFragment.getDeviceList();


                    if (devices != null && !devices.isEmpty()) {
                        CompareUtils.sortDeviceList(devices);
                        Device dev = devices.get(0);
                        mAutoBackupFragment.setCurrentDevice(dev);

                        if (DeviceManager.getInstance().getHostDevice() == null) {
                            DeviceManager.getInstance().setHostDevice(dev);
                            DeviceManager.getInstance().setGuestDevice(dev);
                        }else{
                            DeviceManager.getInstance().setGuestDevice(dev);
                        }

                        saveLoginDeviceId(dev.getId());
                    }

                    gotoDeviceActivity();
                }
            } else if (mAutoBackupFragment.isDeviceListShowing()) {
                mAutoBackupFragment.showAutoBackupLayout();
            } else {
                mAutoBackupFragment.onBackPressed();
            }
        } else if (mSharingNewFeaturesFragment == mCurrentFragment) {
            if (mSharingNewFeaturesFragment != null) {
                updateAttachedDevices();
                // Popping returns to the page underneath, which is assumed to be the carousel, and
                // the attached list is refreshed first.
                getSupportFragmentManager().popBackStack();
                mCurrentFragment = mDeviceCarouselFragment;
            }
        } else if (mLocalLoginFragment == mCurrentFragment) {
            if (mLocalLoginFragment != null) {

                //kill the activity if coming from the add device activity
                if (isFromAddDevice()) {
                    setNavigationForward(false);
                    goToAddDeviceActivity();
                } else if (isFromEmailLogin()) {
                    getSupportFragmentManager().popBackStack();
                    mCurrentFragment = mCreateAccountFragment;
                    setAddingDeviceToAccount(false);
                    updateAttachedDevices();
                } else {

                    if (mIsSwitchFromConnectDevice) {
                        // On the connect-device path, a non-empty back stack leads to create
                        // account. Otherwise the onboarding page is recorded as current before the
                        // sign-in switch, so that switch's transaction removes the onboarding
                        // page.
                        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                            goToCreateAccountFragment();
                        } else {
                            mCurrentFragment = mAppOnboardingFragment;
                            goToSignInFragment();
                        }
                    } else {
                        // Outside the connect-device path, back returns to the carousel and clears
                        // any add or activate action.
                        goToDeviceCarouselFragment();
                        setAddingDeviceToAccount(false);
                    }

                }

            }
        } else if (mPasswordFragment == mCurrentFragment) {
            mPasswordFragment.onBackClick();
        } else if (mCreateAccountFragment == mCurrentFragment) {
            mCreateAccountFragment.onBackClick();
        } else if (mAppOnboardingFragment == mCurrentFragment) {
            // Back on onboarding closes the setup activity, and back on the carousel does nothing.
            finish();
        } else if (mDeviceCarouselFragment == mCurrentFragment) {
            //nothing to do on the device carousel
        } else if (mSignInFragment == mCurrentFragment) {
            //return to the add device activity when signing in by email
            if (isFromEmailLogin()) {
                goToAddDeviceActivity();
            } else if (!isSwitchFromCheckEmailPage()) {
                finish();
            }
        } else {
            //go back to my device list.
            gotoDeviceActivity();
        }
    }

    public void addDeviceToAttachedList(Device device) {
        if (device != null) {
            if (mWdFileManager.getEmailDevices() != null) {
                // Adds the device to the manager's own email list, then rebuilds from it. With no
                // email list, the device is not kept anywhere.
                mWdFileManager.getEmailDevices().add(device);
            }
            updateAttachedDevices();
        }
    }

    public void changeUpdateFirmwareProgress(FirmwareUpdate firmwareUpdate, SystemState systemState) {
        // Progress is forwarded only while the firmware page is current; otherwise it is dropped.
        if (mCurrentFragment == mFirmwareUpdateFragment) {
            mFirmwareUpdateFragment.changeProgress(firmwareUpdate, systemState);
        }
    }

    public void showFirmwareUpdateNotPossibleMessage(int messageId) {
        Toast.makeText(this, getString(messageId), Toast.LENGTH_LONG).show();
    }

    public void firmwareUpdateIsPossible(Device dev) {
        // From the sharing page, the firmware page opens; on the firmware page itself, it switches
        // to the updating layout. On any other page nothing happens.
        if (mCurrentFragment == mSharingNewFeaturesFragment) {
            goToUpdateFirmwareFragment(dev);
        } else if (mCurrentFragment == mFirmwareUpdateFragment) {
            mFirmwareUpdateFragment.showUpdatingLayout();
        }
    }

    /**
     * Rebuilds the attached list from the email devices, sorts it and pushes it to the carousel.
     * It then restarts discovery on every call, including when the list is empty.
     */
    public void updateAttachedDevices() {
        this.mAttachedDevices.clear();
        List<Device> emailDevices = mWdFileManager.getEmailDevices();

        if (emailDevices != null && !emailDevices.isEmpty()) {
            // With the EOS flag on, the notification manager checks the email devices and its
            // updated list is used. If that list is empty, the carousel is told discovery
            // finished, and the attached list stays empty.
            if (getWdFileManager().getConfiguration().getEOSEnabledFlag()) {
                NotificationManager.getInstance(this).setDeviceList(emailDevices);
                NotificationManager.getInstance(this).checkForEOSDevices();
                if (NotificationManager.getInstance(this).getUpdatedDeviceList(getWdFileManager()).isEmpty()) {
                    mDeviceCarouselFragment.onDiscoveryFinished();
                }
                this.mAttachedDevices.addAll(NotificationManager.getInstance(this).getUpdatedDeviceList(getWdFileManager()));
            } else {
                this.mAttachedDevices.addAll(emailDevices);
            }
        }

        CompareUtils.sortDeviceList(this.mAttachedDevices);

        // An empty result is not pushed, so the carousel keeps whatever list it showed before.
        if (mDeviceCarouselFragment != null && this.mAttachedDevices.size() > 0) {
            mDeviceCarouselFragment.onEmailDeviceRefreshed(this.mAttachedDevices);
        }

        restartDiscoveryService(true);
    }

    public SharingNewFeaturesFragment getSharingNewFeaturesFragment() {
        return mSharingNewFeaturesFragment;
    }

    public CreateAccountFragment getCreateAccountFragment() {
        return mCreateAccountFragment;
    }

    public DeviceCarouselFragment getDeviceCarouselFragment() {
        return mDeviceCarouselFragment;
    }

    public SignInFragment getAppOnboardingSignInFragment() {
        // The onboarding page may have no embedded sign-in page, so callers should expect null.
        return mAppOnboardingFragment.getSignInFragment();
    }

    public SignInFragment getSignInFragment() {
        return mSignInFragment;
    }

    public AppOnBoardingFragment getAppOnboardingFragment() {
        return mAppOnboardingFragment;
    }

    public String getNewUserFirstName() {
        // The name getters return null only when no create account page was created.
        if (mCreateAccountFragment != null) {
            return mCreateAccountFragment.getFirstName();
        }

        return null;
    }

    public String getNewUserLastName() {
        if (mCreateAccountFragment != null) {
            return mCreateAccountFragment.getLastName();
        }

        return null;
    }

    /**
     * Each isFrom* check compares the EXT_SHOW_PAGE value with one constant. TextUtils.equals
     * accepts null, so a missing extra makes every check false, and at most one check is true at a
     * time.
     */
    public boolean isFromEmailLogin() {
        return TextUtils.equals(DeviceFirstSetupActivity.EXT_SHOW_EMAIL_SIGNIN,
                getIntent().getStringExtra(DeviceFirstSetupActivity.EXT_SHOW_PAGE));
    }

    public boolean isFromShare() {
        return TextUtils.equals(DeviceFirstSetupActivity.EXT_SHOW_SIGNIN_FOR_SHARE,
                getIntent().getStringExtra(DeviceFirstSetupActivity.EXT_SHOW_PAGE));
    }

    public boolean isFromAddDevice(){
        return TextUtils.equals(DeviceFirstSetupActivity.EXT_SHOW_LOGIN_FOR_ADD_DEVICE,
                getIntent().getStringExtra(DeviceFirstSetupActivity.EXT_SHOW_PAGE));
    }

    public boolean isFromActivateDacDevice(){
        // The activate check is true exactly when the activity was opened with
        // EXT_SHOW_AUTO_BACKUP.
        return TextUtils.equals(DeviceFirstSetupActivity.EXT_SHOW_AUTO_BACKUP,
                getIntent().getStringExtra(DeviceFirstSetupActivity.EXT_SHOW_PAGE));
    }

    public boolean isStartedForKorraAutoBackup(){
        return TextUtils.equals(DeviceFirstSetupActivity.EXT_SHOW_AUTO_BACKUP_FOR_KORRA,
                getIntent().getStringExtra(DeviceFirstSetupActivity.EXT_SHOW_PAGE));
    }

    public boolean isFromCreateAccount() {
        return TextUtils.equals(DeviceFirstSetupActivity.EXT_SHOW_CREATE_ACCOUNT,
                getIntent().getStringExtra(DeviceFirstSetupActivity.EXT_SHOW_PAGE));
    }

    public boolean isFromShareInfo() {
        return TextUtils.equals(DeviceFirstSetupActivity.EXT_SHOW_SIGN_IN_FOR_SHARE_INFO,
                getIntent().getStringExtra(DeviceFirstSetupActivity.EXT_SHOW_PAGE));
    }

    public boolean isSignInBackTransition() {
        return TextUtils.equals(DeviceFirstSetupActivity.EXT_SHOW_SIGN_IN_BACK_TRANSITION,
                getIntent().getStringExtra(DeviceFirstSetupActivity.EXT_SHOW_PAGE));
    }

    public void setIsPaused(boolean paused) {
        this.mIsPaused = paused;
    }

    public void setAddDeviceInProgress(boolean addingDevice) {
        this.mAddDeviceInProgress = addingDevice;
    }

    /**
     * Registers one listener per service instance; later calls for the same service add nothing.
     * The listener closes the DMC and clears mService if still set, then notifies the controller
     * on the UI thread after the device pages discovery posted there. When mService is null,
     * nothing is registered.
     */
    public void setDiscoveryFinishedListener() {
        if (mService != null && mService != mListenedService) {
            mListenedService = mService;
            mService.FinishedEvent.AddListener(new EventTask<ScanDeviceService_multiScan.DiscoveryFinishedArgs>() {

                @Override
                public void run(ScanDeviceService_multiScan.DiscoveryFinishedArgs args) {
                    // The finished service is closed and mService is cleared, but mListenedService
                    // keeps pointing at it, so a different service assigned later gets its own
                    // listener.
                    if (mService != null) {
                        mService.closeDmc();
                        mService = null;
                    }

                    if (mController != null) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                mController.onDiscoveryFinished();
                            }
                        });
                    }
                }
            });
        }
    }

    public void setIsSwitchFromConnectDevice(boolean mIsSwitchFromConnectDevice) {
        this.mIsSwitchFromConnectDevice = mIsSwitchFromConnectDevice;
    }

    public void setNavigationForward(Boolean navigationForward) {
        this.mNavigationForward = navigationForward;
    }

    /**
     * Create the setup fragments and show the page requested in the intent,
     * or go to the "My Devices" screen when no page is given.
     */
    private void initFragments() {


        // Each page is created only while its field is null, and gets this activity as its
        // listener. Only the local login, create account and auto backup pages also follow
        // keyboard resizes of mResizeLayout.
        if (mLocalLoginFragment == null) {
            mLocalLoginFragment = LocalLoginFragment.newInstance();
            mLocalLoginFragment.setStateListener(this);
            mResizeLayout.addOnResizeListener(mLocalLoginFragment);
        }

        if (mSharingNewFeaturesFragment == null) {
            mSharingNewFeaturesFragment = SharingNewFeaturesFragment.newInstance();
            mSharingNewFeaturesFragment.setStateListener(this);
        }
        if (mAppOnboardingFragment == null) {
            mAppOnboardingFragment = new AppOnBoardingFragment();
            mAppOnboardingFragment.setListener(this);
        }
        if (mSignInFragment == null) {
            mSignInFragment = SignInFragment.newInstance();
            mSignInFragment.setStateListener(this);
        }
        if (mCreateAccountFragment == null) {
            mCreateAccountFragment = CreateAccountFragment.newInstance();
            mCreateAccountFragment.setStateListener(this);
            mResizeLayout.addOnResizeListener(mCreateAccountFragment);
        }

        if (mAutoBackupFragment == null) {
            mAutoBackupFragment = AutoBackupFragment.newInstance();
            // Auto backup's resize listener is registered with the large-pad flag; it gets no
            // state listener here.
            mResizeLayout.addOnResizeListener(mAutoBackupFragment, isLargePad());
        }

        if (mPasswordFragment == null) {
            mPasswordFragment = ForgetPasswordFragment.newInstance();
        }

        if (mFirmwareUpdateFragment == null) {
            mFirmwareUpdateFragment = FirmwareUpdateFragment.newInstance();
            mFirmwareUpdateFragment.setStateListener(this);
        }
        if (mDeviceCarouselFragment == null) {
            mDeviceCarouselFragment = DeviceCarouselFragment.newInstance();
            mDeviceCarouselFragment.setStateListener(this);
        }

        // Set before dispatching, so the first page opens without a slide; it is cleared again at
        // the end.
        mRemoveAnimationOnCreated = true;

        // An EXT_SHOW_PAGE value that matches no branch commits no page and leaves
        // mCurrentFragment null. A missing extra sends the user straight to My Devices.
        if (getIntent().hasExtra(DeviceFirstSetupActivity.EXT_SHOW_PAGE)) {
            String showPage = getIntent().getStringExtra(DeviceFirstSetupActivity.EXT_SHOW_PAGE);
            if (DeviceFirstSetupActivity.EXT_SHOW_CREATE_ACCOUNT.equals(showPage)) {
                goToCreateAccountFragment();
            } else if (DeviceFirstSetupActivity.EXT_SHOW_DEVICE_CAROUSEL.equals(showPage)) {
                goToDeviceCarouselFragment();
            } else if (EXT_SHOW_FORGET_PASSWORD.equals(showPage)) {
                // Opens the browser page only, so no fragment is shown behind it.
                goToForgetPasswordFragment();
            } else if (DeviceFirstSetupActivity.EXT_SHOW_SIGN_IN.equals(showPage) ||
                    DeviceFirstSetupActivity.EXT_SHOW_SIGN_IN_FOR_SHARE_INFO.equals(showPage)) {
                goToSignInFragment();
            } else if (DeviceFirstSetupActivity.EXT_SHOW_SIGN_IN_BACK_TRANSITION.equals(showPage)) {
                // The back transition alone switches with no direction and with suppression off,
                // so the sign-in page appears without a slide.
                mRemoveAnimationOnCreated = false;
                switchToSignInFragment(null);
            } else if (DeviceFirstSetupActivity.EXT_SHOW_AUTO_BACKUP.equals(showPage)) {
                // Opens without a back-stack entry, so back from the backup layout takes the
                // pick-a-device path.
                goToAutoBackupFragment(false);
            } else if(DeviceFirstSetupActivity.EXT_SHOW_AUTO_BACKUP_FOR_KORRA.equals(showPage)) {
                goToAutoBackupFragmentForKorra();
            } else if (DeviceFirstSetupActivity.EXT_SHOW_APP_ONBOARDING.equals(showPage)) {
                goToSignInFragment();
            } else if (DeviceFirstSetupActivity.EXT_SHOW_EMAIL_SIGNIN.equals(showPage)
                    || DeviceFirstSetupActivity.EXT_SHOW_SIGNIN_FOR_SHARE.equals(showPage)) {
                goToSignInFragment();
            } else if(EXT_SHOW_LOGIN_FOR_ADD_DEVICE.equals(showPage)){
                // Both flags are set before the switch, so a completed login stores the device and
                // opens auto backup.
                setIsSwitchFromCreateAccountFragment(true);
                setIsSwitchFromConnectDevice(true);
                String deviceUUID = getIntent().getStringExtra(EXT_LOGIN_DEVICE_UUID);
                switchToLocalLoginPage(deviceUUID);
            }
        } else {
            //go straight to the "My Devices" screen.
            goToMyDeviceActivity();
        }

        mRemoveAnimationOnCreated = false;
    }

    public boolean isAddingDeviceToAccount() {
        return mActionType == ActionType.ADD_TO_ACCOUNT;
    }

    public boolean isActivating() {
        return mActionType == ActionType.ACTIVATE;
    }

    /**
     * Passing false clears ACTIVATE as well as ADD_TO_ACCOUNT, leaving no action.
     */
    public void setAddingDeviceToAccount(boolean addingDeviceToAccount) {
        if (addingDeviceToAccount) {
            mActionType = ActionType.ADD_TO_ACCOUNT;
        } else {
            mActionType = null;
        }
    }

    /**
     * Adds the storage permission at most once, then requests the whole pending list with the
     * caller's code, which comes back in onRequestPermissionsResult.
     */
    public void checkAndRequestPermission(final int permissionRequestCode) {
        //make sure the storage permission is in the request list
        if (!mRequiredPermissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            mRequiredPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        ActivityCompat.requestPermissions(
                this, mRequiredPermissions.toArray(new String[mRequiredPermissions.size()]),
                permissionRequestCode);

    }

    @Override
    public void onRequestPermissionsResult(
            final int permissionRequestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(permissionRequestCode, permissions, grantResults);
        // Handles each permission in turn. A grant removes it from the pending list, and a storage
        // grant under the auto-backup code resumes the backup button action. A denial that may
        // still be explained shows a retry dialog, for storage only. A denial that may not offers
        // the app settings screen.
        if (grantResults.length > 0) {
            for (int i = 0; i < grantResults.length; i++) {
                switch (grantResults[i]) {

                    case PackageManager.PERMISSION_DENIED:
                        if (ActivityCompat.shouldShowRequestPermissionRationale(
                                this, permissions[i])) {
                            if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                CharSequence message = PermissionsUtils.getMessage(this, GlobalConstant.PermissionConstant.REQUEST_CODE_PERMISSION_AUTOBACKUP);

                                // The retry dialog requests the same pending list again with the
                                // same code, so the result returns here.
                                new AlertDialog.Builder(this)
                                        .setTitle(R.string.permission_required)
                                        .setMessage(message)
                                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ActivityCompat.requestPermissions(
                                                        DeviceFirstSetupActivity.this,
                                                        mRequiredPermissions.toArray(new String[mRequiredPermissions.size()]),
                                                        permissionRequestCode);
                                            }
                                        })
                                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            }

                        } else {
                            //user choose never ask.  send user to app settings page
                            //instead.
                            new AlertDialog.Builder(this)
                                    .setTitle(R.string.permission_required)
                                    .setMessage(getText(R.string.navigate_to_settings_info_storage))
                                    .setPositiveButton(getString(R.string.settings_tab), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                                            intent.setData(uri);
                                            // The settings screen is started with the original
                                            // code, so onActivityResult can check the storage
                                            // permission when the user comes back.
                                            startActivityForResult(intent, permissionRequestCode);
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();

                        }
                        break;
                    case PackageManager.PERMISSION_GRANTED:
                        mRequiredPermissions.remove(permissions[i]);
                        if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE) && permissionRequestCode == GlobalConstant.PermissionConstant.REQUEST_CODE_PERMISSION_AUTOBACKUP) {

                            mAutoBackupFragment.onAutoBackupBtnClicked();

                        }
                        break;
                }
            }
        }
    }

    @Override
    public void goToAddDeviceActivity() {
        // The listener version slides backward.
        goToAddDeviceActivity(false);
    }

    public void goToAddDeviceActivity(boolean forward) {
        Intent intent = new Intent(this, AddDeviceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // The slide matches the direction: forward enters from the right, backward from the left.
        // This activity then finishes.
        overridePendingTransition(forward ? R.anim.push_left_in_setup : R.anim.push_right_in_setup,
                forward ? R.anim.push_left_out_setup : R.anim.push_right_out_setup);
        finish();
    }

    @Override
    public void onConnectToLocalDeviceClick() {
        List<Device> devices = mWdFileManager.getDatabaseAgent().getAllDevices();
        //   IF more than one device in the list:
        //        Launch to "My Devices" fragment-- User selects from list
        //   ELSE
        //        Launch to Add WD Device activity screen
        boolean hasExistingDevices = devices != null && devices.size() > 1 ? true : false;
        if (hasExistingDevices) {
            gotoDeviceActivity();
        } else {
            goToAddDeviceActivity(true);
        }
    }

    public void showSignInError() {
        // The error goes to whichever sign-in page is current, standalone or embedded in
        // onboarding; on other pages it is not shown.
        if (mCurrentFragment != null) {
            if (mCurrentFragment == mSignInFragment) {
                mSignInFragment.showSignInError(true);
            } else if (mCurrentFragment == mAppOnboardingFragment
                    && mAppOnboardingFragment.getSignInFragment() != null) {
                mAppOnboardingFragment.getSignInFragment().showSignInError(true);
            }
        }
    }

    @Override
    public void changeProgressBar(boolean show){
        // Ignored while finishing. The dialog is created once and afterwards only shown or hidden.
        if(!isFinishing()) {
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER_ONLY);
            }
            if (show) {
                mProgressDialog.show();
            } else {
                mProgressDialog.hide();
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The onboarding pager's page index goes straight to the controller.
        mController.onAppOnboardingIntroPageEntered(position);
    }

    private enum ActionType {
        ADD_TO_ACCOUNT, ACTIVATE
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After returning from settings, a now-granted storage permission under the auto-backup
        // code resumes the backup button action.
        if (requestCode == GlobalConstant.PermissionConstant.REQUEST_CODE_PERMISSION_AUTOBACKUP && isPermissionGranted()) {
            mAutoBackupFragment.onAutoBackupBtnClicked();
        }
        try {
            // The rest handles a Korra onboarding result; without a create account page, it is
            // skipped.
            if (mCreateAccountFragment == null) {
                return;
            }
            // A null result intent throws here; the exception is caught and logged, and nothing
            // else changes.
            String korraUuid = data.getStringExtra("com.selrovik.android.extra.KORRA_DEVICE_UUID");
            Device device = getWdFileManager().getDatabaseAgent().getDeviceById(korraUuid);
            if (device != null) {
                if (device.isKorraDevice()) {
                    // The controller is told whether the stored device has a non-empty home SSID.
                    mController.onKorraOnboardingFinished(device, !StringUtils.isEmpty(device.mHomeSsid));
                }

                // The returned device becomes the only attached device, the host and the guest
                // before auto backup opens with a back-stack entry.
                mAttachedDevices.clear();
                mAttachedDevices.add(device);

                DeviceManager.getInstance().setHostDevice(device);
                DeviceManager.getInstance().setGuestDevice(device);

                goToAutoBackupFragment();
            }

        } catch (Exception err) {
            Log.e(TAG, "onActivityResult", err);
        }
    }

    private boolean isPermissionGranted(){
        int granted = ContextCompat.checkSelfPermission(
                this, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Checking also removes the storage permission from the pending list when it is granted.
        if(granted == PackageManager.PERMISSION_GRANTED){
            //remove this permission and allow the normal login to complete
            mRequiredPermissions.remove(Manifest.permission.READ_EXTERNAL_STORAGE);
            return true;
        }
        return false;
    }

    protected void goToAutoBackupFragmentForKorra() {
        try {
            LocalDevice localDevice = mWdFileManager.getKorraDevice();

            // Builds a Device from the manager's Korra local device. The plus variant gets its own
            // device type, and every other Korra type gets the plain one. If there is no Korra
            // device, nothing happens.
            if(localDevice != null && localDevice.isKorraDevice()){
                Device korraDevice = new Device();
                korraDevice.deviceName = localDevice.getName();
                if (localDevice.getDeviceType() == LocalDevice.DEVICE_TYPE_KORRA_PLUS) {
                    korraDevice.deviceType = mWdFileManager.getDeviceType(LocalDevice.DEVICE_TYPE_KORRA_PLUS);
                } else {
                    korraDevice.deviceType = mWdFileManager.getDeviceType(LocalDevice.DEVICE_TYPE_KORRA);
                }

                korraDevice.orionDeviceId = localDevice.orionDeviceId;
                korraDevice.deviceTypeId = korraDevice.deviceType.id;
                korraDevice.localAddress = localDevice.getHost();
                korraDevice.localUUID = localDevice.getUuid();
                // The local user name fills both the user id and the user name, and the local
                // password fills the auth field.
                korraDevice.deviceUserId = localDevice.userName;
                korraDevice.deviceUserName = localDevice.userName;
                korraDevice.deviceUserAuth = localDevice.password;
                mAttachedDevices.clear();
                mAttachedDevices.add(korraDevice);
                // goToAutoBackupFragment applies its own list rules. With
                // EXT_SHOW_AUTO_BACKUP_FOR_KORRA, none of its first three cases match, so this
                // one-device list is used only when the database has no devices or only a single
                // SD card device.
                goToAutoBackupFragment();
            }

        } catch (Exception err) {
            Log.e(TAG, "goToAutoBackupFragmentForKorra", err);
        }
    }

    public void addOnResizeListener(ResizeLayout.OnResizeListener listener) {
    }

}
