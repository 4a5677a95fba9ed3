/*
 * Runs the onboarding flow as pages of a view pager. It reads the device UUID, URL and name from
 * the starting intent into a DeviceModel, which the pages then fill with home network details.
 * Back, menu and timed moves shift the pager by page-dependent steps, and onPageSelected updates
 * the title bar from each page's title resources. While the activity lives it asks for Wi-Fi to be
 * the preferred network. On the setup-complete or Wi-Fi-failed page, a connectivity change to a
 * matching SSID finishes it with RESULT_OK and the UUID.
 */
package com.selrovik.android.korraonboarding.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.selrovik.android.domain.internal.di.HasComponent;
import com.selrovik.android.domain.model.UUID;
import com.selrovik.android.domain.model.WiFiClientAccessPoint;
import com.selrovik.android.domain.util.ConnectivityUtils;
import com.selrovik.android.domain.util.StringUtils;
import com.selrovik.android.korraonboarding.R;
import com.selrovik.android.korraonboarding.internal.di.components.DaggerKorraOnboardingActivityComponent;
import com.selrovik.android.korraonboarding.internal.di.components.KorraOnboardingActivityComponent;
import com.selrovik.android.korraonboarding.internal.di.modules.KorraOnboardingActivityModule;
import com.selrovik.android.korraonboarding.model.DeviceModel;
import com.selrovik.android.korraonboarding.presenter.KorraOnboardingPresenter;
import com.selrovik.android.korraonboarding.view.fragment.KorraOnBoardingFragment;
import com.selrovik.android.korraonboarding.view.fragment.KorraOnBoardingFragment.KorraFragmentAdapter;
import com.selrovik.android.korraonboarding.view.fragment.KorraOnBoardingFragment.PageType;
import com.selrovik.android.korraonboarding.view.fragment.KorraTitleBarFragment;
import com.selrovik.android.korraonboarding.view.widget.CustomViewPager;

public class KorraOnBoardingActivity extends AbstractFragmentActivity implements ViewPager.OnPageChangeListener, HasComponent<KorraOnboardingActivityComponent> {

    // Extras for the Intent that starts this activity
    public static final String KORRA_DEVICE_UUID = "com.selrovik.android.extra.KORRA_DEVICE_UUID";
    public static final String KORRA_PLUS_DEVICE_NAME = "com.selrovik.android.extra.KORRA_PLUS_DEVICE_NAME";
    public static final String KORRA_DEVICE_URL = "com.selrovik.android.extra.KORRA_DEVICE_URL";
    public static final String MOVE_TASK_TO_BACK = "com.selrovik.android.extra.MOVE_TASK_TO_BACK";

    protected KorraOnboardingPresenter mPresenter;

    private static final String TAG = "KorraOnBoardingActivity";
    /**
     * Constructed with the activity on the main thread, so runnables posted to it run there;
     * showLoading and hideLoading rely on this so they can be called from any thread.
     */
    private Handler mHandler = new Handler();
    private WiFiClientAccessPoint mCurrentWifi;
    private DeviceModel mDeviceModel;
    /**
     * Static, so setShowConnectedPageLengthMs changes the delay for every instance, and the change
     * outlives this activity.
     */
    private static int mShowConnectedPageLengthMs = 2000;

    private CustomViewPager mContentPager;
    private KorraFragmentAdapter mFragmentAdapter;
    private LinearLayout mProgressLayout;
    private UUID mUUID;
    private String mLocalDeviceUrl;
    private boolean mMoveTaskToBack;
    /**
     * Set only through setComponent, and then used by every later activity in place of the
     * component that each activity otherwise builds with its own module.
     */
    private static KorraOnboardingActivityComponent sComponent;
    private KorraOnboardingActivityComponent mComponent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.korra_on_boarding);

        // The component is built or reused on this first getComponent call.
        getComponent().inject(this);

        // prefer wifi network
        ConnectivityUtils.preferWifiNetwork(this);

        // If the device is a Tablet, set the Activity screen orientation
        if (!isPhone()) {
            // Overrides the orientation chosen in the base onCreate: tablets are locked to
            // landscape, in either direction.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        Intent intent = getIntent();

        if (intent != null) {
            // Set the UUID if it was passed in
            String uuid = intent.getStringExtra(KORRA_DEVICE_UUID);
            // A missing or empty extra leaves mUUID null.
            if (!TextUtils.isEmpty(uuid)) {
                mUUID = new UUID(uuid);
            }

            // Set up the local device URL if available
            String deviceName = intent.getStringExtra(KORRA_PLUS_DEVICE_NAME);
            mLocalDeviceUrl = intent.getStringExtra(KORRA_DEVICE_URL);
            // A DeviceModel exists only when a URL extra is given. Otherwise mDeviceModel stays
            // null until setDeviceModel is called, and methods that dereference it without a check
            // need one set first.
            if (!TextUtils.isEmpty(mLocalDeviceUrl)) {
                mDeviceModel = new DeviceModel();
                mDeviceModel.setLocalDeviceUrl(mLocalDeviceUrl);
                mDeviceModel.setUuid(mUUID);
                if (!TextUtils.isEmpty(deviceName)) {
                    mDeviceModel.setDeviceName(deviceName);
                }
            }

            // Whether the app should be moved to the background
            mMoveTaskToBack = intent.getBooleanExtra(MOVE_TASK_TO_BACK, false);
        }

        // initialize header and menu
        mTitleBar = new KorraTitleBarFragment();
        mTitleBar.init(this);

        // add header bar
        replaceFragment(R.id.title_bar, getTitleBar());
        // The bar stays hidden until onPageSelected reaches a page that has a title.
        toggleToolBar(false);

        // add pager view
        mContentPager = (CustomViewPager) findViewById(R.id.main_content);
        mFragmentAdapter = new KorraFragmentAdapter(getSupportFragmentManager());
        mContentPager.setAdapter(mFragmentAdapter);

        // register page listener
        mContentPager.setOnPageChangeListener(this);

        // set progress bar
        mProgressLayout = (LinearLayout) findViewById(R.id.progressbar_layout);

        mProgressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideLoading();
            }
        });

        if (mMoveTaskToBack) {
            // Passing true moves the task back even when this activity is not the task's root.
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guards against a presenter that was never set.
        if(mPresenter != null) {
            mPresenter.destroy();
        }
        // Undoes the Wi-Fi preference requested in onCreate and onConnectivityChange.
        ConnectivityUtils.disablePreferingWifiNetwork(this);
    }

    @Override
    public void onBackClick() {

        // clear wifi choice when back to wifi list
        if (mContentPager.getCurrentItem() == PageType.WIFI_PASSWORD.ordinal()) {
            // Requires mDeviceModel to be set, since the next lines dereference it without a
            // check.
            this.clearWiFiListAdapterSelection();

            // Reset home network SSID and password
            mDeviceModel.setHomeNetworkSsid(null);
            mDeviceModel.setHomeNetworkPassword(null);
        }

        goToPreviousPage();
    }

    public void clearWiFiListAdapterSelection() {
        // Looks up the page by its PageType ordinal, which assumes pager positions equal PageType
        // ordinals, as every page lookup in this class does.
        KorraOnBoardingFragment fragment = (KorraOnBoardingFragment) mFragmentAdapter.getItem(PageType.WIFI_LIST.ordinal());
        if (fragment != null) {
            fragment.clearWiFiListAdapterSelection();
        }
    }

    public void goToPreviousPage() {
        int prevItem;

        // From IMPORT_CONFIG the pager steps back 1 if a home SSID with internet access is stored,
        // else 3; from REGISTER_DEVICE it steps back 2; from any other page it steps back 1. For
        // example, with no home SSID set, IMPORT_CONFIG goes to the page three positions earlier.
        if (mContentPager.getCurrentItem() == PageType.IMPORT_CONFIG.ordinal()) {
            if (!StringUtils.isEmpty(getDeviceModel().getHomeNetworkSsid()) &&
                    getDeviceModel().isHomeNetworkHaveInternetAccess()) {
                prevItem = 1;
            } else {
                prevItem = 3;
            }
        } else if (mContentPager.getCurrentItem() == PageType.REGISTER_DEVICE.ordinal()) {
            prevItem = 2;
        } else {
            prevItem = 1;
        }

        mContentPager.setCurrentItem(mContentPager.getCurrentItem() - prevItem, true);
    }

    public void saveKorraConfig() {
        // Always advances exactly one page, without the jump rules of goToNextPage.
        mContentPager.setCurrentItem(mContentPager.getCurrentItem() + 1, true);
    }

    @Override
    public void onMenuClick() {
        // On the import-config and Wi-Fi-list pages the menu acts as a skip: the page handles the
        // skip first, then the pager advances.
        if (mContentPager.getCurrentItem() == PageType.IMPORT_CONFIG.ordinal()
                || mContentPager.getCurrentItem() == PageType.WIFI_LIST.ordinal()) {
            ((KorraOnBoardingFragment) mFragmentAdapter.getItem(mContentPager.getCurrentItem())).onSkipButtonClick();
        }

        goToNextPage();
    }

    public void goToNextPage() {
        int nextItem;

        // From WIFI_LIST the pager jumps 2 when a home SSID with internet access is stored, else
        // 3; every other page, WIFI_PASSWORD included, moves 1. The step is added to the current
        // position, so WIFI_LIST at position p with no usable home network lands on p + 3.
        if (mContentPager.getCurrentItem() == PageType.WIFI_LIST.ordinal()) {
            if (!StringUtils.isEmpty(getDeviceModel().getHomeNetworkSsid()) &&
                    getDeviceModel().isHomeNetworkHaveInternetAccess()) {
                nextItem = 2;
            } else {
                nextItem = 3;
            }
        } else if (mContentPager.getCurrentItem() == PageType.WIFI_PASSWORD.ordinal()) {
            nextItem = 1;
        } else {
            nextItem = 1;
        }
        nextItem += mContentPager.getCurrentItem();
        mContentPager.setCurrentItem(nextItem, true);
    }

    // onBackPressed method is called when the activity is active and overrides the hardware back button when active
    public void onBackPressed() {
        // At the first page this finishes without setting a result; elsewhere it steps back
        // through onBackClick.
        if (mContentPager.getCurrentItem() > 0) {
            onBackClick();
        } else {
            finish();
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {}

    @Override
    public void onPageSelected(int i) {

        // The title array holds the title string resource at index 1 and the right-hand menu text
        // at index 2; 0 means none.
        Fragment fg = this.mFragmentAdapter.getItem(i);

        if (fg instanceof KorraOnBoardingFragment) {

            KorraTitleBarFragment header = (KorraTitleBarFragment) this
                    .getTitleBar();

            KorraOnBoardingFragment onBoardingFragment = (KorraOnBoardingFragment) fg;

            int[] titlesResId = onBoardingFragment.getPageType().getTitle();

            // A page without a title resource hides the whole bar.
            if (titlesResId[1] > 0) {
                toggleToolBar(true);

                if (fg instanceof KorraOnBoardingFragment) {
                    header.showBack(true);
                }

                header.showTitle(true);

                header.setTitle(titlesResId[1] == 0 ? "" : getString(titlesResId[1]));

                header.showMenu(true);

                // INVISIBLE, rather than GONE, keeps the menu's space in the bar when there is no
                // right-hand text.
                if (header.mMenuLayout != null) {
                    header.mMenuLayout
                            .setVisibility(titlesResId[2] == 0 ? View.INVISIBLE
                                    : View.VISIBLE);
                }

                header.setRight(titlesResId[2] == 0 ? "" : getString(titlesResId[2]));
            } else {
                toggleToolBar(false);
            }

        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {}

    public void onWifiConnectFailed() {
        mContentPager.setCurrentItem(7);
    }

    public void onConnectivityChanged() {}

    /**
     * Posting keeps show and hide calls in the order they were made, whatever thread they come
     * from.
     */
    public void showLoading() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mProgressLayout != null) {
                    mProgressLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void finishActivityWith(boolean isKorraPlus) {
        Intent i = null;
        // The result carries the UUID only when both the model and its UUID exist; otherwise the
        // result data is null.
        if (getDeviceModel() != null && getDeviceModel().getUuid() != null) {
            i = new Intent();
            // Add the information into the intent even if the UUID was set previously
            i.putExtra(KORRA_DEVICE_UUID, getDeviceModel().getUuid().getId());
        }
        // isKorraPlus true reports RESULT_OK; false reports RESULT_CANCELED.
        setResult(isKorraPlus ? Activity.RESULT_OK : Activity.RESULT_CANCELED, i);
        finish();
    }

    public void hideLoading() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mProgressLayout != null) {
                    mProgressLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Getter for the Korra+ UUID passed in the starting intent
     *
     * @return Korra+ UUID
     */
    public UUID getUUID() {
        return mUUID;
    }

    /**
     * Getter for the object related holding relevant information about the device
     *
     * @return: Korra+ device
     */
    public DeviceModel getDeviceModel() {
        return mDeviceModel;
    }

    /**
     * Setter for the object related holding relevant information about the device
     *
     * @param mDeviceModel new Korra+ object
     */
    public void setDeviceModel(DeviceModel mDeviceModel) {
        this.mDeviceModel = mDeviceModel;
    }

    public void gotoRegistrationPage() {
        // Keeps the current page on screen for mShowConnectedPageLengthMs (2000 ms by default),
        // then applies goToNextPage to whichever page is current at that moment.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                goToNextPage();
            }
        }, mShowConnectedPageLengthMs);
    }

    public void gotoImportConfigPage() {
        mContentPager.setCurrentItem(PageType.IMPORT_CONFIG.ordinal(), true);
    }

    public void gotoWiFiPasswordPage(WiFiClientAccessPoint accessPoint, boolean isSSIDSecured) {

        // Order matters: the SSID is stored before the page switch, and the non-secured flag is
        // set before the page either shows the SSID or connects. accessPoint must be non-null and
        // mDeviceModel must be set.
        this.setCurrentWifi(accessPoint);

        mDeviceModel.setHomeNetworkSsid(accessPoint.getSSID());

        mContentPager.setCurrentItem(PageType.WIFI_PASSWORD.ordinal(), true);

        KorraOnBoardingFragment passwordPage = (KorraOnBoardingFragment) mFragmentAdapter.getItem(PageType.WIFI_PASSWORD.ordinal());

        setPasswordScreenParams(!isSSIDSecured);
        // A secured network waits for the user's password; an open one clears any stored password
        // and connects at once using the model.
        if (isSSIDSecured) {
            passwordPage.updateHomeNetworkSsidForPasswordPage();
        } else {
            // non secured wifi
            mDeviceModel.setHomeNetworkPassword(null);
            passwordPage.connectToNetwork(mDeviceModel);
        }
    }

    public int getCurrentItem() {
        return mContentPager.getCurrentItem();
    }

    public WiFiClientAccessPoint getCurrentWifi() {
        return mCurrentWifi;
    }

    public void setCurrentWifi(WiFiClientAccessPoint mCurrentWifi) {
        this.mCurrentWifi = mCurrentWifi;
    }

    @Override
    public KorraOnboardingActivityComponent getComponent() {
        // setComponent can install a different component before onCreate; otherwise one is built
        // here for this activity.
        if (mComponent == null){
            mComponent = sComponent != null ? sComponent : DaggerKorraOnboardingActivityComponent.builder()
                    .korraOnboardingActivityModule(new KorraOnboardingActivityModule(this))
                    .build();
        }
        return mComponent;
    }

    /**
     * Must be called before an activity's first getComponent, normally before its onCreate; it
     * affects every later instance until reset with null.
     */
    public static void setComponent(KorraOnboardingActivityComponent component){
        KorraOnBoardingActivity.sComponent = component;
    }

    private void toggleToolBar(boolean show) {
        View v = findViewById(R.id.title_bar);
        // GONE removes the bar's space from the layout entirely.
        v.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void toggleRightTitle(boolean show) {
        ((KorraTitleBarFragment) getTitleBar()).toggleRightTitle(show);
    }

    public void onConnectivityChange() {
        // lock connection to wifi network when connectivity changes on app levels
        ConnectivityUtils.preferWifiNetwork(this);

        // The below code is part of the process to make sure onboarding finished successfully
        // It will listen on Wi-Fi connectivity changes and finish onboarding activity when connection to home network is established
        if (mContentPager.getCurrentItem() == PageType.SETUP_COMPLETE.ordinal()
                || mContentPager.getCurrentItem() == PageType.WIFI_FAILED.ordinal()) {
            // Only these two final pages react. getDeviceModel() must be non-null by this point
            // for the SSID comparison.
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifi.isConnected()) {
                WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = manager.getConnectionInfo();
                if (info != null) {
                    // WifiInfo may wrap the name in quotes, so they are stripped before comparing
                    // it with the model's plain SSIDs.
                    String SSIDWithoutQuotations = removeQuotationsInCurrentSSIDForJellyBean(info.getSSID());
                    if (!TextUtils.isEmpty(SSIDWithoutQuotations) &&
                            // check if the connection is to the 2.4G or 5G network of the same Korra+ or to initial home network
                            (TextUtils.equals(SSIDWithoutQuotations, getDeviceModel().getSsidFreq24())
                                    || TextUtils.equals(SSIDWithoutQuotations, getDeviceModel().getSsidFreq5())
                                    || TextUtils.equals(SSIDWithoutQuotations, getDeviceModel().getHomeNetworkSsid()))) {
                        finishActivityWith(true);
                    }
                }
            }
        }
    }

    /**
     * On API 17 or later, Home wrapped in double quotes becomes plain Home. A name lacking either
     * quote, or any name on older versions, is returned unchanged. SSID must not be null.
     */
    public String removeQuotationsInCurrentSSIDForJellyBean(String SSID) {
        // JellyBean onwards, current SSID will be in quotations and hence we will be stripping out to correctly compare SSIDs
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && SSID.startsWith("\"") && SSID.endsWith("\"")) {
            SSID = SSID.substring(1, SSID.length() - 1);
        }
        return SSID;
    }

    // Sets how long the connected page is shown before moving on
    public void setShowConnectedPageLengthMs(int newMillisecondsWaitToFinish) {
        // Writes the static delay, so it applies to later gotoRegistrationPage calls on every
        // instance.
        mShowConnectedPageLengthMs = newMillisecondsWaitToFinish;
    }

    public void setPasswordScreenParams(boolean isConnectingNonSecuredNetwork) {
        // Does nothing when the adapter returns no password page.
        KorraOnBoardingFragment passwordPage = (KorraOnBoardingFragment) mFragmentAdapter.getItem(PageType.WIFI_PASSWORD.ordinal());
        if (passwordPage != null) {
            passwordPage.setIsConnectingNonSecuredNetwork(isConnectingNonSecuredNetwork);
        }
    }

}
