/*
 * Runs a setup wizard as a full-screen pager of pre-inflated pages for device discovery, the admin
 * password, the account form, a check-email notice and an account-exists notice, each at the slot
 * given by its PageType ordinal. The host pushes discovery events into onLocalDeviceDiscovered,
 * onDiscoveryFinished and onConnectionChanged. These fill an inner pager of found devices and move
 * the top button, connect link, progress bar and no-network image between discovering, found,
 * not-found and disconnected states. Button taps are forwarded to the
 * CreateAccountFragmentListener given to setStateListener. View changes go through
 * runOnMainThread, so callbacks from worker threads are posted to a Handler.
 */
package com.selrovik.wd2go.ui.fragment.setup;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selrovik.ui.convexbutton.ConvexButton;
import com.selrovik.ui.elevatedflatbutton.ElevatedFlatButton;
import com.selrovik.ui.validationedittext.ValidationEditText;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.DatabaseAgent;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.model.LocalDevice;
import com.selrovik.wd2go.ui.activity.AddAvatarManualActivity;
import com.selrovik.wd2go.ui.activity.setup.DeviceFirstSetupActivity;
import com.selrovik.wd2go.ui.loader.GetIconTask;
import com.selrovik.wd2go.ui.loader.SelectLocalDeviceLoader;
import com.selrovik.wd2go.ui.loader.avatar.IsAcceptedEulaLoader;
import com.selrovik.wd2go.ui.thumbs.Utils;
import com.selrovik.wd2go.ui.widget.CustomViewPager;
import com.selrovik.wd2go.ui.widget.ProgressDialog;
import com.selrovik.wd2go.ui.widget.ValidationTextWatcher;
import com.selrovik.wd2go.ui.widget.font.RobotoRegularTextView;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;
import com.selrovik.wd2go.util.ThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Also acts as the page-change listener of the inner storage-device pager, which is registered in
 * initPageView; the outer wizard pager has no listener.
 */
public class CreateAccountFragment extends AbsSetupFragment implements ViewPager.OnPageChangeListener {

    private static final String TAG = Log.getTag(CreateAccountFragment.class);

    /**
     * Outer wizard pager built in setContentView; its adapter serves the views held in
     * mPagerViews.
     */
    private ViewPager mRootView;
    /**
     * Stays null until initView calls showPage for the first time; onBackClick dereferences it
     * without a check, so it needs initView to have run.
     */
    private PageType mCurrentPage;

    /**
     * Device discovery page; it holds the cloud layout, the inner device pager, the top button and
     * the connect link.
     */
    private View mDeviceView;
    private View mEnterAdminPwdView;
    private View mAccountInputView;
    private View mCheckEmailView;
    private View mAccountExistsView;

    // Middle page
    private View mCloudDevice;
    /**
     * "See how it works" view; shown with the try-the-app look and hidden once a device is
     * selected.
     */
    private View mSeeHowWorks;

    /**
     * Its text switches between try_the_app and create_account, and onClick reads mShowDemo, not
     * the text, to decide what a tap does.
     */
    private Button mTopButton;
    private CardView mTopButtonCardView;
    /**
     * Link under the top button; its text is the device name while a device is found, search_again
     * while discovering and try_connecting_again when nothing was found.
     */
    private TextView mConnectNAS;

    /**
     * Spinner in the cloud layout; changeProgressBarSecondary toggles it between VISIBLE and GONE,
     * and the state methods also set it directly.
     */
    private ProgressBar mStorageDeviceProgressBar;
    private ImageView mNoNetworkConnectionView;
    /**
     * Inner pager with one page per discovered device, or one stub page when there are none.
     */
    private ViewPager mStorageDevicePager;

    private StorageDeviceViewAdapter mDeviceViewAdapter;

    // Enter admin page
    private ValidationEditText mEnterAdminEditText;
    /**
     * Indicator shown whenever the admin password field is non-empty.
     */
    private View mEnterAdminPwdCorrect;
    private ConvexButton mCommitAdminPwdBtn;

    // Create account page
    private ValidationEditText mFirstNameEditText;
    private ValidationEditText mLastNameEditText;
    private ValidationEditText mEmailEditText;
    private TextView mCreateAccountTitle;
    private ElevatedFlatButton mCreateAccountButton;
    private CardView mCreateAccountButtonCardView;

    /**
     * The three validity flags start false and are updated by the text watchers; the create button
     * is put in its enabled state only when all three are true.
     */
    private boolean mFirstNameValid;
    private boolean mLastNameValid;
    private boolean mEmailValid;

    private CreateAccountFragmentListener mStateListener;
    /**
     * Device the buttons act on. It is set by the first supported discovery, by
     * changeUiWhenScanEnd, or by swiping the inner pager, and it is cleared on every connection
     * change.
     */
    private LocalDevice mLocalDevice;
    /**
     * When true, the top button opens the demo drive and the connect link starts a new discovery.
     * It is set true when no supported device is known and false once one is found.
     */
    private boolean mShowDemo = false;
    /**
     * When true, reaching the not-found state starts AddAvatarManualActivity.
     */
    private boolean mShowKorra = false;
    /**
     * True only while the account form is the current page; reported through getScreenResize.
     */
    private boolean mScreenResize = false;

    private PageArrowHolder mArrowHolder;

    /**
     * Sized by the enum's value count, so each page ordinal indexes its slot directly.
     */
    private View[] mPagerViews = new View[PageType.values().length];
    private ViewGroup.LayoutParams mLayoutParams = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    /**
     * Created in onCreate, so it is bound to the main Looper; getHandler creates one lazily if it
     * is needed earlier.
     */
    private Handler mHandler;

    /**
     * Replaced on every changeProgressBar call, and dismissed and nulled in onPause, onStop and
     * onDestroy.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Last inner page the device adapter instantiated. ViewPager also builds the pages next to the
     * visible one, so this can be a page that is not on screen.
     */
    private View mDeviceSetupDiscoveryView = null;


    public enum AdminPasswordInputElement {
        PASSWORD
    }

    public enum CreateAccountInputElement {
        FIRST_NAME,
        LAST_NAME,
        EMAIL
    }

    public static CreateAccountFragment newInstance() {
        return new CreateAccountFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A Handler made with no argument takes the current thread's Looper, which here is the
        // main thread.
        mHandler = new Handler();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // When no cached device was queued for display, discovery is still pending, so the spinner
        // is shown; changeUiWhenScanEnd then picks the button look from the cached devices.
        super.onActivityCreated(savedInstanceState);
        if (!restoreDiscoveredDevices()) {
            changeProgressBarSecondary(true);
        }
        changeUiWhenScanEnd();
        // Large pads in landscape show the form's placeholder view and hide the title; every other
        // case shows the title. onConfigurationChanged applies the same rule.
        if (mContext.isLargePad()) {
            Configuration configuration = getResources().getConfiguration();
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                View placeHolder = mAccountInputView.findViewById(R.id.place_holder);
                if (placeHolder != null) {
                    placeHolder.setVisibility(View.VISIBLE);
                }
                showTitle(false);
            } else {
                showTitle(true);
            }
        } else {
            showTitle(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The same dismiss-and-null step runs in onPause, onStop and onDestroy; nulling the field
        // makes the later calls do nothing.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * The inflated views are not rebuilt on rotation, so each dimension is read again, resolving
     * to the values for the new configuration, and pushed onto the existing views. The whole body
     * sits in one try block: any exception is logged, and the steps after it are skipped.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);

            int deviceSetupHeaderPadding = getPixelSize(R.dimen.account_head_padding);
            int deviceSetupHeaderHeight = getPixelSize(R.dimen.account_head_height);
            int deviceImagePadding = getPixelSize(R.dimen.account_device_image_padding);
            int progressBarPaddingTop = getPixelSize(R.dimen.account_progressbar_paddingTop);
            int textsPanePaddingTop = getPixelSize(R.dimen.account_texts_pane_paddingTop);
            int textsPanePaddingBottom = getPixelSize(R.dimen.account_texts_pane_paddingBottom);
            int textsPanePaddingLeft = getPixelSize(R.dimen.account_texts_pane_paddingLeft);
            int textsPanePaddingRight = getPixelSize(R.dimen.account_texts_pane_paddingRight);
            int pageTitleTextSize = getPixelSize(R.dimen.account_page_title_size);
            int pageTitleMarginBottom = getPixelSize(R.dimen.account_page_title_marginBottom);
            int deviceTextTextSize = getPixelSize(R.dimen.account_device_text_size);
            int buttonHeight = getPixelSize(R.dimen.account_button_height);
            int buttonTextSize = getPixelSize(R.dimen.account_button_text_size);
            int noNetworkConnectionPaddingTop = getPixelSize(R.dimen.account_no_network_image_paddingTop);
            int noNetworkConnectionPaddingBottom = getPixelSize(R.dimen.account_no_network_image_paddingBottom);

            // Resizes the most recently built inner device page, if one exists.
            if (mDeviceSetupDiscoveryView != null) {
                View deviceSetupHeader = mDeviceSetupDiscoveryView.findViewById(R.id.header);
                deviceSetupHeader.setPadding(deviceSetupHeaderPadding, deviceSetupHeaderPadding, deviceSetupHeaderPadding, deviceSetupHeaderPadding);
                ViewGroup.LayoutParams deviceSetupHeaderLayoutParams = deviceSetupHeader.getLayoutParams();
                deviceSetupHeaderLayoutParams.height = deviceSetupHeaderHeight;
                deviceSetupHeader.setLayoutParams(deviceSetupHeaderLayoutParams);

                View storageDeviceImageView = mDeviceSetupDiscoveryView.findViewById(R.id.storage_device_image);
                storageDeviceImageView.setPadding(deviceImagePadding, deviceImagePadding, deviceImagePadding, deviceImagePadding);

                View progressBarTop = mDeviceSetupDiscoveryView.findViewById(R.id.progress_bar_top);
                progressBarTop.setPadding(0, progressBarPaddingTop, 0, 0);

                View textsPane = mDeviceSetupDiscoveryView.findViewById(R.id.texts_pane);
                textsPane.setPadding(textsPanePaddingLeft, textsPanePaddingTop, textsPanePaddingRight, textsPanePaddingBottom);

                RobotoRegularTextView pageTitle = (RobotoRegularTextView)mDeviceSetupDiscoveryView.findViewById(R.id.page_title);
                pageTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, pageTitleTextSize);
                LinearLayout.LayoutParams pageTitleLayoutParams = (LinearLayout.LayoutParams)pageTitle.getLayoutParams();
                pageTitleLayoutParams.setMargins(0, 0, 0, pageTitleMarginBottom);
                pageTitle.setLayoutParams(pageTitleLayoutParams);

                RobotoRegularTextView deviceTextText = (RobotoRegularTextView)mDeviceSetupDiscoveryView.findViewById(R.id.device_text3);
                deviceTextText.setTextSize(TypedValue.COMPLEX_UNIT_PX, deviceTextTextSize);

                // Because the device adapter returns POSITION_NONE, this rebuilds every inner
                // page, so pages other than the one resized above also get fresh layout.
                mDeviceViewAdapter.notifyDataSetChanged();
            }

            // Applies the same header height and padding to the cloud and arrow rows of the
            // discovery page, so both rows stay the same size.
            if (mDeviceView != null) {

                View cloudLayout = mDeviceView.findViewById(R.id.cloud_layout);
                cloudLayout.setPadding(deviceSetupHeaderPadding, deviceSetupHeaderPadding, deviceSetupHeaderPadding, deviceSetupHeaderPadding);
                ViewGroup.LayoutParams cloudLayoutLayoutParams = cloudLayout.getLayoutParams();
                cloudLayoutLayoutParams.height = deviceSetupHeaderHeight;
                cloudLayout.setLayoutParams(cloudLayoutLayoutParams);

                View cloudImageView = mDeviceView.findViewById(R.id.cloud_image);
                cloudImageView.setPadding(deviceImagePadding, deviceImagePadding, deviceImagePadding, deviceImagePadding);

                View arrowLayout = mDeviceView.findViewById(R.id.arrow_layout);
                arrowLayout.setPadding(deviceSetupHeaderPadding, deviceSetupHeaderPadding, deviceSetupHeaderPadding, deviceSetupHeaderPadding);
                ViewGroup.LayoutParams arrowLayoutLayoutParams = arrowLayout.getLayoutParams();
                arrowLayoutLayoutParams.height = deviceSetupHeaderHeight;
                arrowLayout.setLayoutParams(arrowLayoutLayoutParams);

                View toLeftArrow = mDeviceView.findViewById(R.id.to_left_arrow);
                toLeftArrow.setPadding(deviceImagePadding, deviceImagePadding, deviceImagePadding, deviceImagePadding);
                View toRightArrow = mDeviceView.findViewById(R.id.to_right_arrow);
                toRightArrow.setPadding(deviceImagePadding, deviceImagePadding, deviceImagePadding, deviceImagePadding);

                Button middlePageTopBtn = (Button)mDeviceView.findViewById(R.id.top_btn);
                ViewGroup.LayoutParams middlePageTopBtnLayoutParams = middlePageTopBtn.getLayoutParams();
                middlePageTopBtnLayoutParams.height = buttonHeight;
                middlePageTopBtn.setLayoutParams(middlePageTopBtnLayoutParams);
                middlePageTopBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);

                TextView connectTxt = (TextView)mDeviceView.findViewById(R.id.connect_to_device);
                connectTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);

                ImageView noNetworkImgView = (ImageView) mDeviceView.findViewById(R.id.no_network_connection);
                noNetworkImgView.setPadding(0, noNetworkConnectionPaddingTop, 0, noNetworkConnectionPaddingBottom);
            }

            if (mCreateAccountButton != null) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)mCreateAccountButton.getLayoutParams();
                layoutParams.setMargins(0, getPixelSize(R.dimen.create_account_btn_margin_top), 0, 0);
                mCreateAccountButton.setLayoutParams(layoutParams);
            }

            if (mCreateAccountButton != null) {
                mCreateAccountTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPixelSize(R.dimen.create_account_title_text_size));
            }

            // Title visibility follows the new orientation: hidden only on a large pad in
            // landscape.
            if (mContext.isLargePad()) {
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    showTitle(false);
                } else {
                    showTitle(true);
                }
            } else {
                showTitle(true);
            }
        } catch (Exception ex) {
            Log.e(TAG, "onConfigurationChanged", ex);
        }
    }

    @Override
    public boolean getScreenResize() {
        return mScreenResize;
    }

    /**
     * Dispatches taps from all wizard pages; the base class sees each click first.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.top_btn:
                // The top button needs connectivity. In demo mode it opens the demo drive.
                // Otherwise it moves to the account form and reports the selected device, which
                // requires mStateListener to be set.
                if (mApplication.getWdFileManager().getNetworkManager().hasConnectivity()) {
                    if (mShowDemo) {
                        mEventListener.goToDemoDrive();
                    } else {
                        showPage(PageType.CREATE_ACCOUNT_PAGE);
                        mStateListener.onDeviceSelected(mLocalDevice);
                    }
                } else {
                    showToast(R.string.alert_no_network_msg);
                }
                break;
            // Connect link. In demo mode it restarts discovery. Avatar and Korra devices build a
            // Device record and check the EULA before the local login page opens; other devices go
            // through SelectLocalDeviceLoader.
            case R.id.connect_to_device: {
                if (mShowDemo) {
                    onDiscoveryRequested();
                    break;
                }

                if (mLocalDevice.isAvatarDevice() || mLocalDevice.isKorraDevice()) {
                    Device device = new Device();
                    device.deviceName = mLocalDevice.getName();
                    // Picks the device type id: Korra by default, Avatar if the device reports
                    // Avatar, Korra Plus if its deviceType field says so. For example, a Korra
                    // device whose deviceType equals DEVICE_TYPE_KORRA_PLUS gets the Korra Plus
                    // id.
                    int deviceId = LocalDevice.DEVICE_TYPE_KORRA;
                    if (mLocalDevice.isAvatarDevice()) {
                        deviceId = LocalDevice.DEVICE_TYPE_AVATAR;
                    } else if (mLocalDevice.deviceType == LocalDevice.DEVICE_TYPE_KORRA_PLUS) {
                        deviceId = LocalDevice.DEVICE_TYPE_KORRA_PLUS;
                    }

                    try {
                        // A ResponseException is only logged here, and deviceType keeps whatever
                        // value the new Device had.
                        device.deviceType = mApplication.getWdFileManager().getDeviceType(deviceId);
                    } catch (ResponseException e) {
                        Log.e(TAG, e.getMessage());
                    }

                    device.orionDeviceId = mLocalDevice.orionDeviceId;
                    device.deviceTypeId = device.deviceType.id;
                    device.localAddress = mLocalDevice.getHost();
                    device.localUUID = mLocalDevice.getUuid();
                    // The device's userName is used as both the user id and the user name; its
                    // password becomes the auth value.
                    device.deviceUserId = mLocalDevice.userName;
                    device.deviceUserName = mLocalDevice.userName;
                    device.deviceUserAuth = mLocalDevice.password;

                    // When the EULA check finishes, the activity is told the switch comes from
                    // this fragment's connect action, the progress dialog is hidden and the local
                    // login page opens for the device's UUID; all of this happens only while the
                    // fragment is attached.
                    IsAcceptedEulaLoader task = new IsAcceptedEulaLoader(
                            mContext,
                            mLocalDevice,
                            device,
                            new IsAcceptedEulaLoader.IsAcceptedEulaLoaderListener() {
                                        @Override
                                        public void onLoadFinished() {
                                            DeviceFirstSetupActivity activity = (DeviceFirstSetupActivity) getActivity();
                                            if(activity != null) {
                                                activity.setIsSwitchFromCreateAccountFragment(true);
                                                activity.setIsSwitchFromConnectDevice(true);
                                                changeProgressBar(false);
                                                activity.switchToLocalLoginPage(mLocalDevice.getUuid());
                                            }
                                        }
                            });
                    // The loader's own progress display is turned off, and the fragment's dialog
                    // is shown instead right after execute.
                    task.setShowProgress(false);
                    task.execute();
                    changeProgressBar(true);

                    break;
                }


                SelectLocalDeviceLoader task = new SelectLocalDeviceLoader(
                        mContext,
                        mLocalDevice,
                        new SelectLocalDeviceLoader.SelectLocalDeviceLoaderListener() {
                            @Override
                            public void onLoadFinished() {
                                // mLocalDevice is checked again because a connection change can
                                // clear it while the loader runs.
                                if (null != mLocalDevice) {
                                    DeviceFirstSetupActivity activity = (DeviceFirstSetupActivity) getActivity();
                                    if (activity != null) {
                                        activity.setIsSwitchFromCreateAccountFragment(true);
                                        activity.setIsSwitchFromConnectDevice(true);
                                        activity.switchToLocalLoginPage(mLocalDevice.getUuid());
                                    }
                                }
                            }
                        }) {
                            // Hides the dialog after the superclass's post-execute step, whatever
                            // device comes back, so the dialog does not depend on the listener
                            // path.
                            @Override
                            protected void onPostExecute(Device device) {
                                super.onPostExecute(device);
                                changeProgressBar(false);
                            }
                };

                task.setShowProgress(false);
                task.execute();
                changeProgressBar(true);

                break;
            }
            case R.id.continue_btn:
                onClickAdminPasswordContinue();
                break;
            case R.id.create_account_btn:
                onClickCreateAccount();
                break;
            case R.id.go_start_btn:
                onClickCheckEmailPageContinue();
                break;
            case R.id.go_start_account_exists_btn:
                onClickAccountExistsPageContinue();
                break;
        }
    }

    /**
     * Only the admin page reacts here: the continue button turns blue and the check mark shows as
     * soon as the password field has any text, and both revert when it is emptied.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        super.onTextChanged(s, start, before, count);
        if (mCurrentPage == PageType.ENTER_ADMIN_PAGE && mEnterAdminEditText != null) {
            updateAdminPwdButton(!TextUtils.isEmpty(mEnterAdminEditText.getText()));
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Swiping the inner pager refreshes the arrows and then selects the cached device whose UUID
     * and name both match the page. The stub page has no PageData, so swiping to it leaves the
     * selection unchanged.
     */
    @Override
    public void onPageSelected(int position) {
        mArrowHolder.onPageSelected(position);

        List<LocalDevice> availableNasList;

        PageData pageData = mDeviceViewAdapter.getItemAtPosition(position);
        if (null != pageData && null != mApplication.mLocalDevices) {
            // The cached list is copied first, and the loop walks the copy rather than the shared
            // application list.
            availableNasList = new ArrayList<>();
            availableNasList.addAll(mApplication.mLocalDevices);
            for (LocalDevice oneDevice : availableNasList) {
                if (null != oneDevice) {
                    String deviceUuid = oneDevice.getUuid();
                    if (StringUtils.isEquals(deviceUuid, pageData.uuid)) {
                        if (StringUtils.isEquals(oneDevice.getName(), pageData.deviceName)) {
                            mLocalDevice = oneDevice;
                            changeUiButtonsForDeviceFound();
                            break;
                        }
                    }
                }
            }
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * On the account form, scrolls the form's ScrollView toward the pager's bottom when the
     * keyboard opens or closes, keeping the fields and button reachable.
     */
    @Override
    public void onSoftInputChange(boolean open) {
        super.onSoftInputChange(open);
        if (PageType.CREATE_ACCOUNT_PAGE.equals(mCurrentPage)) {

            if (mAccountInputView == null)
                return;

            ScrollView rootScrollView = (ScrollView)mAccountInputView.findViewById(R.id.root_scrollview);
            if (rootScrollView == null)
                return;

            rootScrollView.smoothScrollTo((int)mRootView.getX(), mRootView.getBottom());
        }
    }

    /**
     * Builds the outer pager with the application context; its pages are attached later in
     * initView.
     */
    @Override
    public View setContentView() {

        mRootView = new CustomViewPager(WdFilesApplication.getAppContext());
        mRootView.setLayoutParams(mLayoutParams);

        return mRootView;
    }

    /**
     * Order matters: the page views must be inflated before the adapter is set, because the
     * adapter reads mPagerViews, and showPage then sets mCurrentPage.
     */
    @Override
    public void initView() {
        initPageView();
        mRootView.setAdapter(new PageViewAdapter());
        showPage(PageType.DEVICE_PAGE);
    }

    /**
     * Handles one discovery result. Devices whose UUID equals the localUUID of an already
     * registered Device are ignored. The first supported device becomes the selection, and a
     * demo-mode screen switches to the found look only while the fragment is attached. Every
     * supported device is mapped on the calling thread and offered to the adapter, which drops
     * duplicates.
     */
    public void onLocalDeviceDiscovered(LocalDevice device) {
        boolean isDeviceAlreadySet = false;
        for (Device deviceModel : mApplication.getWdFileManager().getDevices()) {
            String deviceUuid = device.getUuid();
            if ((deviceModel.localUUID != null) && StringUtils.isEquals(deviceUuid, deviceModel.localUUID)) {
                isDeviceAlreadySet = true;
                break;
            }
        }

        if (!isDeviceAlreadySet) {
            if (isStorageDeviceTypeSupported(device.getDeviceType())) {
                if (null == mLocalDevice) {
                    mLocalDevice = device;
                }

                if (mShowDemo) {
                    changeProgressBarSecondary(false);
                    if (isAdded()) {
                        changeUiButtonsForDeviceFound();
                        mShowDemo = false;
                    }
                }

                PageData pageData = new PageData();
                mapLocalDeviceToPageData(device, pageData);
                mDeviceViewAdapter.addData(pageData);
            } else {
                if (null == mLocalDevice) {
                    changeUiButtonsForDiscovering();
                }
            }
        } else if (null == mLocalDevice) {
            changeUiButtonsForDiscovering();
        }
    }

    /**
     * The stub page showing at the end of discovery means no device page was built. Online, the
     * list is reset with discovery marked finished, so the rebuilt stub shows no_found_device;
     * offline, the disconnected look is used. Otherwise the found look is applied and the pages
     * are refreshed.
     */
    public void onDiscoveryFinished() {
        if ((mDeviceViewAdapter != null) && mDeviceViewAdapter.isDisplayingStubPage()) {
            if (hasConnectivity()) {
                changeUiButtonsForNotFound();
                changeProgressBarSecondary(false);
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mDeviceViewAdapter.setDiscoveryInProgress(false);
                        mDeviceViewAdapter.removeData();
                    }
                });
            } else {
                changeUiButtonsForDisconnected();
            }
        } else {
            changeProgressBarSecondary(false);
            changeUiButtonsForDeviceFound();
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    mDeviceViewAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Any network change drops the selection. With Wi-Fi, which must be a non-null true, discovery
     * restarts from an empty list; with null or false, the list is emptied and the disconnected
     * look is shown. In both cases demo mode is set only when the adapter exists.
     */
    public void onConnectionChanged(
            Boolean hasWiFi,
            String ssid) {
        mLocalDevice = null;

        if (null != hasWiFi && hasWiFi) {
            changeProgressBarSecondary(true);
            changeUiButtonsForDiscovering();
            if (mDeviceViewAdapter != null) {
                mDeviceViewAdapter.setDiscoveryInProgress(true);
                mDeviceViewAdapter.removeData();
                mShowDemo = true;
            }
        } else {
            if (mDeviceViewAdapter != null) {
                mDeviceViewAdapter.setDiscoveryInProgress(false);
                mDeviceViewAdapter.removeData();
                changeProgressBarSecondary(false);
                mShowDemo = true;
                changeUiButtonsForDisconnected();
            }
        }
    }

    public void showAdminPasswordPage() {
        showPage(PageType.ENTER_ADMIN_PAGE);
    }

    public void showAccountCreatedPage() {
        showPage(PageType.CHECK_EMAIL_PAGE);
    }

    public void showAccountExistsPage() {
        showPage(PageType.ACCOUNT_EXISTS_PAGE);
    }

    /**
     * Always replaces the dialog. Dismissing the old one is what removes a visible dialog; with
     * show false, the new dialog is created and hidden without ever being shown.
     */
    public void changeProgressBar(boolean show) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        mProgressDialog = new ProgressDialog(mContext);
        if (show) {
            mProgressDialog.show();
        } else {
            mProgressDialog.hide();
        }
    }

    /**
     * Back from the first page goes to sign-in. On the check-email page it returns false, so the
     * host handles back itself. Any other page steps to the previous ordinal; for example, ordinal
     * 2 goes back to the page at ordinal 1.
     */
    public boolean onBackClick() {
        if (mCurrentPage.ordinal() == 0) {
            mEventListener.goToSignInFragment();
            return true;
        }

        if (mCurrentPage.ordinal() == PageType.CHECK_EMAIL_PAGE.ordinal()) {
            return false;
        }

        PageType nextPage = PageType.values()[mCurrentPage.ordinal() - 1];
        showPage(nextPage);

        return true;
    }

    public void setStateListener(CreateAccountFragmentListener listener) {
        mStateListener = listener;
    }

    public void setShowDemo(boolean isShowDemo) {
        mShowDemo = isShowDemo;
    }

    public void setShowKorra(boolean isShowKorra) {
        mShowKorra = isShowKorra;
    }


    /**
     * Returns the trimmed text, and null only when the field returns null text.
     */
    public String getFirstName() {
        String result = null;
        CharSequence firstName = mFirstNameEditText.getText();
        if (firstName != null) {
            result = firstName.toString().trim();
        }
        return result;
    }

    public String getLastName() {
        String result = null;
        CharSequence lastName = mLastNameEditText.getText();
        if (lastName != null) {
            result = lastName.toString().trim();
        }
        return result;
    }

    public String getEmailAddress() {
        String result = null;
        CharSequence emailAddress = mEmailEditText.getText();
        if (emailAddress != null) {
            result = emailAddress.toString().trim();
        }
        return result;
    }

    public LocalDevice getLocalDevice() {
        return mLocalDevice;
    }

    protected boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Runs the task inline on the main thread, so it takes effect before the caller continues;
     * from other threads it is posted and runs later, in posting order.
     */
    protected void runOnMainThread(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            getHandler().post(runnable);
        }
    }

    /**
     * Queues a display page for each cached device that is supported and not yet registered.
     * Holding the list's lock keeps the loop stable, while the mapping and adding run on a
     * short-task pool thread, and addData posts back to the main thread. Returns true as soon as
     * any device is queued, before those tasks have run.
     */
    private boolean restoreDiscoveredDevices() {
        boolean isFoundNewDevices = false;
        if (null != mApplication.mLocalDevices) {

            synchronized (mApplication.mLocalDevices) {

                for (final LocalDevice oneDevice : mApplication.mLocalDevices) {

                    boolean isDeviceAlreadySet = false;
                    for (Device deviceModel : mApplication.getWdFileManager().getDevices()) {
                        String deviceUuid = oneDevice.getUuid();
                        if ((deviceModel.localUUID != null) && StringUtils.isEquals(deviceUuid, deviceModel.localUUID)) {
                            isDeviceAlreadySet = true;
                            break;
                        }
                    }

                    if (!isDeviceAlreadySet) {
                        if (isStorageDeviceTypeSupported(oneDevice.getDeviceType())) {
                            final PageData pageData = new PageData();
                            ThreadPool.excuteShortTask(new Runnable() {
                                public void run() {
                                    mapLocalDeviceToPageData(oneDevice, pageData);
                                    mDeviceViewAdapter.addData(pageData);
                                }
                            });
                            isFoundNewDevices = true;
                        }
                    }
                }

            }
        }
        return  isFoundNewDevices;
    }

    /**
     * Assumes demo mode, then selects the first cached device of a supported type. If none is
     * supported, a device selected earlier stays selected, and without one the try-the-app look is
     * shown with the spinner still visible.
     */
    private void changeUiWhenScanEnd() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                mShowDemo = true;
                if (null != mApplication.mLocalDevices) {
                    for (LocalDevice oneDevice : mApplication.mLocalDevices) {
                        if (isStorageDeviceTypeSupported(oneDevice.getDeviceType())) {
                            mLocalDevice = oneDevice;
                            mShowDemo = false;
                            break;
                        }
                    }
                    if (null == mLocalDevice) {
                        Log.d(TAG, "No storage device found");
                    }
                }

                if (null != mLocalDevice) {
                    changeUiButtonsForDeviceFound();
                    changeProgressBarSecondary(false);
                } else {
                    mTopButton.setVisibility(View.VISIBLE);
                    mTopButtonCardView.setVisibility(View.VISIBLE);
                    mSeeHowWorks.setVisibility(View.VISIBLE);
                    mTopButton.setText(R.string.try_the_app);
                    mConnectNAS.setVisibility(View.INVISIBLE);
                    mNoNetworkConnectionView.setVisibility(View.GONE);
                    mStorageDeviceProgressBar.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Inflates each wizard page without a parent and stores it at its ordinal slot. Click ids are
     * registered with mViewController, and each page's title logo goes into the title list used by
     * showTitle.
     */
    private void initPageView() {
        mDeviceView = mInflater.inflate(R.layout.setup_middle_page, null);
        mPagerViews[PageType.DEVICE_PAGE.ordinal()] = mDeviceView;
        mViewController.setOnClickListener(mDeviceView, R.id.top_btn);

        mCloudDevice = mDeviceView.findViewById(R.id.cloud_layout);

        mStorageDevicePager = (ViewPager)mDeviceView.findViewById(R.id.storage_device_pager);
        // The device adapter starts in discovering mode, so its first stub page shows the
        // searching text until discovery ends.
        mDeviceViewAdapter = new StorageDeviceViewAdapter(getActivity());
        mDeviceViewAdapter.setDiscoveryInProgress(true);
        mStorageDevicePager.setAdapter(mDeviceViewAdapter);
        mStorageDevicePager.setOnPageChangeListener(this);
        mStorageDeviceProgressBar = (ProgressBar) mCloudDevice.findViewById(R.id.progress_bar_top);

        addToTitleList(mDeviceView.findViewById(R.id.title_logo));

        mConnectNAS = (TextView) mDeviceView.findViewById(R.id.connect_to_device);
        mTopButton = (Button) mDeviceView.findViewById(R.id.top_btn);
        mTopButtonCardView = (CardView) mDeviceView.findViewById(R.id.top_btn_cardview);
        mTopButton.setOnClickListener(this);
        mConnectNAS.setOnClickListener(this);

        View toLeftArrow = mDeviceView.findViewById(R.id.to_left_arrow);
        View toRightArrow = mDeviceView.findViewById(R.id.to_right_arrow);
        // The arrows step the inner pager one page at a time; their visibility follows the current
        // page and the page count.
        mArrowHolder = new PageArrowHolder(toLeftArrow, toRightArrow);
        mArrowHolder.setViewPager(mStorageDevicePager);
        mArrowHolder.changeArrowVisible();
        mSeeHowWorks = mDeviceView.findViewById(R.id.see_how_works);

        // Text only; onClick decides the action from mShowDemo at tap time.
        if (mShowDemo) {
            mTopButton.setText(getText(R.string.try_the_app));
        } else {
            mTopButton.setText(getText(R.string.create_account));
        }

        mEnterAdminPwdView = mInflater.inflate(R.layout.setup_enter_password, null);
        mPagerViews[PageType.ENTER_ADMIN_PAGE.ordinal()] = mEnterAdminPwdView;
        mViewController.setOnClickListener(mEnterAdminPwdView, R.id.continue_btn);

        addToTitleList(mEnterAdminPwdView.findViewById(R.id.title_logo));

        mEnterAdminEditText = (ValidationEditText) mEnterAdminPwdView.findViewById(R.id.pwd_edittext);
        mEnterAdminEditText.addTextChangedListener(this);
        mEnterAdminPwdCorrect = mEnterAdminPwdView.findViewById(R.id.pwd_correct);
        mCommitAdminPwdBtn = (ConvexButton) mEnterAdminPwdView.findViewById(R.id.continue_btn);

        mAccountInputView = mInflater.inflate(R.layout.create_account_layout, null);
        mPagerViews[PageType.CREATE_ACCOUNT_PAGE.ordinal()] = mAccountInputView;
        mViewController.setOnClickListener(mAccountInputView, R.id.create_account_btn);

        addToTitleList(mAccountInputView.findViewById(R.id.title_logo));

        mFirstNameEditText = (ValidationEditText) mAccountInputView.findViewById(R.id.firstName_edittext);
        mLastNameEditText = (ValidationEditText) mAccountInputView.findViewById(R.id.lastName_edittext);
        mEmailEditText = (ValidationEditText) mAccountInputView.findViewById(R.id.email_edittext);
        mCreateAccountTitle = (TextView) mAccountInputView.findViewById(R.id.create_account_title_text);
        mCreateAccountButton = (ElevatedFlatButton) mAccountInputView.findViewById(R.id.create_account_btn);
        mCreateAccountButtonCardView = (CardView) mAccountInputView.findViewById(R.id.create_account_btn_cardview);
        // Applied while all three validity flags are still false, so the create button starts in
        // its disabled state.
        setState(mFirstNameValid&mLastNameValid&mEmailValid, mCreateAccountButton, mCreateAccountButtonCardView);
        mFirstNameEditText.addTextChangedListener(mFirstNameTextWatcher);
        mLastNameEditText.addTextChangedListener(mLastNameTextWatcher);
        mEmailEditText.addTextChangedListener(mEmailTextWatcher);

        mCheckEmailView = mInflater.inflate(R.layout.check_email_prompts, null);
        mPagerViews[PageType.CHECK_EMAIL_PAGE.ordinal()] = mCheckEmailView;
        mViewController.setOnClickListener(mCheckEmailView, R.id.go_start_btn);

        addToTitleList(mCheckEmailView.findViewById(R.id.title_logo));

        mAccountExistsView = mInflater.inflate(R.layout.account_exists_fragment, null);
        mPagerViews[PageType.ACCOUNT_EXISTS_PAGE.ordinal()] = mAccountExistsView;
        mViewController.setOnClickListener(mAccountExistsView, R.id.go_start_account_exists_btn);

        addToTitleList(mAccountExistsView.findViewById(R.id.title_logo));

        mNoNetworkConnectionView = (ImageView)mCloudDevice.findViewById(R.id.no_network_connection);

    }

    /**
     * The non-short-circuit & runs validateSubmit on all three fields even after one fails, so
     * each field can report its own problem in one tap; && would stop at the first failure.
     */
    private void onClickCreateAccount() {

        if (!(mFirstNameEditText.validateSubmit() & mLastNameEditText.validateSubmit() & mEmailEditText.validateSubmit())) {
            return;
        }

        mStateListener.onClickCreateAccount(getFirstName(), getLastName(), getEmailAddress());
    }

    private void onClickAdminPasswordContinue() {
        // An invalid password stops here, and the listener is not called.
        if (!mEnterAdminEditText.validateSubmit()) {
            return;
        }
        mStateListener.onClickAdminPasswordContinue(getPassword());
    }

    private void onClickCheckEmailPageContinue() {
        mStateListener.onClickCheckEmailPageContinue();
    }

    private void onClickAccountExistsPageContinue() {
        mStateListener.onAccountExistsPageContinue();
    }

    /**
     * mCurrentPage still holds the page being left when it is checked, so the keyboard is hidden
     * when leaving the account form, or when it is shown again. mScreenResize is updated before
     * setSoftInputModel runs.
     */
    private void showPage(PageType targetPage) {
        mRootView.setCurrentItem(targetPage.ordinal());
        mScreenResize = targetPage.equals(PageType.CREATE_ACCOUNT_PAGE);
        if(mContext != null) {
            setSoftInputModel(mContext.getResources().getConfiguration().orientation);
        }

        if (PageType.CREATE_ACCOUNT_PAGE.equals(mCurrentPage)) {
            hideSoftInput();
        }

        mCurrentPage = targetPage;
    }

    /**
     * Returns the flags in the order first name, last name, email: the two names need to be
     * non-empty, and the email is checked by verifyEmail.
     */
    private boolean[] verifyCreateAccountInput(
            CharSequence firstName,
            CharSequence lastName,
            CharSequence emailAddress) {
        return new boolean[] {
                !TextUtils.isEmpty(firstName),
                !TextUtils.isEmpty(lastName),
                verifyEmail(emailAddress)
        };
    }

    /**
     * A non-empty password shows the check mark and makes the continue button blue; an empty one
     * hides the mark and disables the button.
     */
    private void updateAdminPwdButton(boolean enabled) {
        if (mEnterAdminPwdCorrect != null) {
            mEnterAdminPwdCorrect.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }

        if (mCommitAdminPwdBtn != null) {
            mCommitAdminPwdBtn.setState(!enabled ? ConvexButton.ButtonState.DISABLE : ConvexButton.ButtonState.BLUE);
        }
    }

    /**
     * Does nothing without a listener. Otherwise it asks the listener to rediscover and resets the
     * inner pager to an empty list in discovering mode, so its stub shows the searching text.
     */
    private void onDiscoveryRequested() {
        if (null != mStateListener) {
            mStateListener.onDiscoveryRequested();
            changeUiButtonsForDiscovering();
            changeProgressBarSecondary(true);
            mDeviceViewAdapter.setDiscoveryInProgress(true);
            mDeviceViewAdapter.removeData();
        }
    }

    /**
     * Serves the fixed wizard pages. destroyItem only detaches a view; the view stays in
     * mPagerViews and is re-added later, so typed text and state survive paging.
     */
    private class PageViewAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mPagerViews.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            View view = getPageView(position);
            container.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            mRootView.removeView((View) object);
        }

        /**
         * Any position outside the array yields null rather than an exception.
         */
        private View getPageView(int position) {
            try {
                return mPagerViews[position];
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Shows the spinner with VISIBLE or removes it with GONE, and writes the visibility only when
     * it differs from the current one.
     */
    private void changeProgressBarSecondary(final boolean visible) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (null != mStorageDeviceProgressBar) {
                    int visibility = mStorageDeviceProgressBar.getVisibility();
                    int shouldShow = visible ? View.VISIBLE : View.GONE;
                    if (visibility != shouldShow) {
                        mStorageDeviceProgressBar.setVisibility(shouldShow);
                    }
                }
            }
        });
    }

    /**
     * Discovering look: try-the-app button, hidden connect link whose text is already set to
     * search_again, see-how-it-works view and spinner visible, no-network image gone.
     */
    private void changeUiButtonsForDiscovering() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                mTopButton.setText(R.string.try_the_app);
                mTopButton.setVisibility(View.VISIBLE);
                mTopButtonCardView.setVisibility(View.VISIBLE);
                mConnectNAS.setText(R.string.search_again);
                mConnectNAS.setVisibility(View.INVISIBLE);
                mSeeHowWorks.setVisibility(View.VISIBLE);
                mNoNetworkConnectionView.setVisibility(View.GONE);
                mStorageDeviceProgressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Disconnected look: the button and link become invisible but keep their layout space, and the
     * no-network image replaces the spinner.
     */
    private void changeUiButtonsForDisconnected() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                mTopButton.setText(R.string.try_the_app);
                if (View.VISIBLE == mTopButton.getVisibility()) {
                    mTopButton.setVisibility(View.INVISIBLE);
                    mTopButtonCardView.setVisibility(View.INVISIBLE);
                }
                if (View.VISIBLE == mConnectNAS.getVisibility()) {
                    mConnectNAS.setVisibility(View.INVISIBLE);
                }
                mSeeHowWorks.setVisibility(View.INVISIBLE);
                mNoNetworkConnectionView.setVisibility(View.VISIBLE);
                mStorageDeviceProgressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Found look, applied only when a device is selected. The top button reads create_account and
     * shows only if account creation is supported for that device type. The connect link always
     * shows the device name.
     */
    private void changeUiButtonsForDeviceFound() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {

                if (mLocalDevice != null) {
                    boolean isCreateAccountSupported = isCreateAccountSupported(mLocalDevice.getDeviceType());

                    mSeeHowWorks.setVisibility(View.GONE);
                    if (isCreateAccountSupported) {
                        mTopButton.setText(R.string.create_account);
                        if (!mTopButton.isEnabled()) {
                            mTopButton.setEnabled(true);
                        }
                        if (mTopButton.getVisibility() != View.VISIBLE) {
                            mTopButton.setVisibility(View.VISIBLE);
                            mTopButtonCardView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (mTopButton.getVisibility() != View.INVISIBLE) {
                            mTopButton.setVisibility(View.INVISIBLE);
                            mTopButtonCardView.setVisibility(View.INVISIBLE);
                        }
                    }

                    if (mConnectNAS != null) {
                        updateConnectNasButton();
                        if (View.VISIBLE != mConnectNAS.getVisibility()) {
                            mConnectNAS.setVisibility(View.VISIBLE);
                        }
                    }
                    mNoNetworkConnectionView.setVisibility(View.GONE);
                    mStorageDeviceProgressBar.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Not-found look: try-the-app button and a try_connecting_again link. If mShowKorra is set,
     * the manual add activity starts each time this runs.
     */
    private void changeUiButtonsForNotFound() {

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                mTopButton.setText(R.string.try_the_app);
                mSeeHowWorks.setVisibility(View.VISIBLE);

                if (!mTopButton.isEnabled()) {
                    mTopButton.setEnabled(true);
                }
                if (View.VISIBLE != mTopButton.getVisibility()) {
                    mTopButton.setVisibility(View.VISIBLE);
                    mTopButtonCardView.setVisibility(View.VISIBLE);
                }
                mConnectNAS.setText(R.string.try_connecting_again);
                if (View.VISIBLE != mConnectNAS.getVisibility()) {
                    mConnectNAS.setVisibility(View.VISIBLE);
                }
                mNoNetworkConnectionView.setVisibility(View.GONE);
                mStorageDeviceProgressBar.setVisibility(View.INVISIBLE);
                if (mShowKorra) {
                    getActivity().startActivity(new Intent(getActivity(), AddAvatarManualActivity.class));
                }
            }
        });
    }

    /**
     * Callbacks for the wizard's actions; the fragment only collects input and reports it here.
     */
    public interface CreateAccountFragmentListener {

        void onDeviceSelected(LocalDevice localDevice);

        void onClickAdminPasswordContinue(String adminPassword);

        void onClickCreateAccount(String firstName, String lastName, String emailAddr);

        void onClickCheckEmailPageContinue();

        void onAccountExistsPageContinue();

        void onDiscoveryRequested();
    }

    /**
     * Display data for one discovered device. Equality uses the null-aware device name and the
     * UUID, which must be non-null for equals and hashCode. For example, two entries with the same
     * UUID but different names are kept as separate pages.
     */
    private static class PageData {
        public String deviceName;
        public String deviceDescription;
        public String networkName;
        public int deviceImageResourceId;
        public DeviceType deviceType;
        public String uuid;

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }

            if (!(other instanceof PageData)) {
                return false;
            }

            PageData pageData = (PageData) other;
            if (null != deviceName) {
                if (!deviceName.equals(pageData.deviceName)) {
                    return false;
                }
            } else if (null != pageData.deviceName) {
                return false;
            }

            if (!uuid.equals(pageData.uuid)) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            // Consistent with equals: the hash is 31 times the UUID hash plus the name hash, or 0
            // for a null name.
            int result = uuid.hashCode() * 31;
            result += null != deviceName ? deviceName.hashCode() : 0;
            return result;
        }
    }


    /**
     * Pager of discovered devices. It always has at least one page: with no data, a stub page
     * whose text depends on connectivity and mDiscoveryInProgress. The copy-on-write list lets
     * addData's contains check run on any thread while the main thread changes the list.
     */
    private class StorageDeviceViewAdapter extends PagerAdapter implements View.OnClickListener {

        private List<PageData> mData;

        /**
         * Set while the stub page was the last page built; onDiscoveryFinished reads it to tell
         * "nothing found" from "devices shown".
         */
        private boolean mStubPageDisplayed;
        private boolean mDiscoveryInProgress;

        private Activity mActivity;

        private StorageDeviceViewAdapter(Activity activity) {
            super();
            mActivity = activity;
            mData = new CopyOnWriteArrayList<PageData>();
        }

        @Override
        public int getCount() {
            // For example, an empty list gives 1 stub page, and three devices give 3 pages.
            int result = 1;
            if (mData != null && mData.size() > 0) {
                result = mData.size();
            }
            return result;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // On the no-network stub page, the expanded text opens the system Wi-Fi settings.
                case R.id.device_text3:
                    if (mActivity != null) {
                        mActivity.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page is treated as stale, so notifyDataSetChanged rebuilds all pages from the
            // current list and flags.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object other) {
            return view == other;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is built fresh and filled from the data at its position, or as the stub
            // when there is none.
            View view = mActivity.getLayoutInflater().inflate(R.layout.device_setup_discovery, container, false);
            mapDataToView(view, getItemAtPosition(position));
            container.addView(view);
            mDeviceSetupDiscoveryView = view;
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        /**
         * The caller-side contains check avoids posting a duplicate; the check on the main thread
         * repeats it because another post may have added the same entry in between. The arrows are
         * refreshed even when nothing is added.
         */
        public void addData(final PageData pageData) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (null != mData) {
                        if (!mData.contains(pageData)) {
                            mData.add(pageData);
                            Log.d(TAG, "#" + " " + pageData.deviceName + " added");
                            notifyDataSetChanged();
                        }
                    }
                    mArrowHolder.changeArrowVisible();
                }
            };

            if (null != pageData) {
                if (!mData.contains(pageData)) {
                    runOnMainThread(runnable);
                }
            }
        }

        /**
         * The stub flag is cleared at once; the list is cleared and the pages are rebuilt on the
         * main thread.
         */
        public void removeData() {
            mStubPageDisplayed = false;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (null != mData) {
                        mData.clear();
                        notifyDataSetChanged();
                    }
                    mArrowHolder.changeArrowVisible();
                }
            };

            runOnMainThread(runnable);
        }

        public boolean isDisplayingStubPage() {
            return mStubPageDisplayed;
        }

        public void setDiscoveryInProgress(boolean inProgress) {
            mDiscoveryInProgress = inProgress;
        }

        /**
         * Positions past the data return null, which builds the stub page; for example, position 0
         * with an empty list returns null.
         */
        private PageData getItemAtPosition(int position) {
            if (mData != null && mData.size() > position) {
                return mData.get(position);
            }
            return null;
        }

        /**
         * Fills one page and also updates the fragment's buttons, so the button state follows
         * whichever page was built last. Non-null data shows the found device; null data shows one
         * of three stub variants.
         */
        private void mapDataToView(View view, PageData pageData) {
            if (view==null) {
                return;
            }

            if (mStubPageDisplayed) {
                mStubPageDisplayed = false;
            }

            ImageView imageView = (ImageView)view.findViewById(R.id.storage_device_image);

            TextView pageTitle = (TextView)view.findViewById(R.id.page_title);
            TextView deviceText2 = (TextView)view.findViewById(R.id.device_text2);
            TextView deviceText3 = (TextView)view.findViewById(R.id.device_text3);

            if (pageData != null) {
                setDeviceImageByType(pageData.deviceType, imageView);
                pageTitle.setText(getString(R.string.found_device, pageData.deviceName));
                deviceText2.setVisibility(View.GONE);
                deviceText3.setText(getString(R.string.setup_device_network, pageData.deviceDescription, pageData.networkName));
                // Same found-look rules as changeUiButtonsForDeviceFound, applied inline because
                // this already runs during page building.
                if (null != mLocalDevice) {
                    boolean isCreateAccountSupported = isCreateAccountSupported(mLocalDevice.getDeviceType());

                    mSeeHowWorks.setVisibility(View.GONE);
                    if (isCreateAccountSupported) {
                        mTopButton.setText(R.string.create_account);
                        if (!mTopButton.isEnabled()) {
                            mTopButton.setEnabled(true);
                        }
                        if (mTopButton.getVisibility() != View.VISIBLE) {
                            mTopButton.setVisibility(View.VISIBLE);
                            mTopButtonCardView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (mTopButton.getVisibility() != View.INVISIBLE) {
                            mTopButton.setVisibility(View.INVISIBLE);
                            mTopButtonCardView.setVisibility(View.INVISIBLE);
                        }
                    }

                    if (mConnectNAS != null) {
                        updateConnectNasButton();
                        if (View.VISIBLE != mConnectNAS.getVisibility()) {
                            mConnectNAS.setVisibility(View.VISIBLE);
                        }
                    }
                    mNoNetworkConnectionView.setVisibility(View.GONE);
                    mStorageDeviceProgressBar.setVisibility(View.INVISIBLE);
                }
            } else {
                // Stub variants: online and discovering shows searching_your_drive with the
                // spinner; online and finished shows no_found_device with a try-again link;
                // offline shows the no-network text with a link to the Wi-Fi settings.
                mStubPageDisplayed = true;
                if (mApplication.getWdFileManager().getNetworkManager().hasConnectivity()) {
                    if (mDiscoveryInProgress) {
                        imageView.setImageResource(android.R.color.transparent);
                        pageTitle.setText(getString(R.string.searching_your_drive));
                        deviceText2.setText(getString(R.string.no_drive_found_description));
                        deviceText2.setVisibility(View.VISIBLE);
                        deviceText3.setText("");

                        mTopButton.setText(R.string.try_the_app);
                        mTopButton.setVisibility(View.VISIBLE);
                        mTopButtonCardView.setVisibility(View.VISIBLE);
                        mConnectNAS.setText(R.string.search_again);
                        mConnectNAS.setVisibility(View.INVISIBLE);
                        mSeeHowWorks.setVisibility(View.VISIBLE);
                        mNoNetworkConnectionView.setVisibility(View.GONE);
                        mStorageDeviceProgressBar.setVisibility(View.VISIBLE);
                    } else {
                        imageView.setImageResource(android.R.color.transparent);
                        pageTitle.setText(getString(R.string.no_found_device));
                        deviceText2.setText(getString(R.string.no_drive_found_description));
                        deviceText2.setVisibility(View.VISIBLE);
                        deviceText3.setText("");

                        mTopButton.setText(R.string.try_the_app);
                        mSeeHowWorks.setVisibility(View.VISIBLE);
                        if (!mTopButton.isEnabled()) {
                            mTopButton.setEnabled(true);
                        }
                        if (View.VISIBLE != mTopButton.getVisibility()) {
                            mTopButton.setVisibility(View.VISIBLE);
                            mTopButtonCardView.setVisibility(View.VISIBLE);
                        }
                        mConnectNAS.setText(R.string.try_connecting_again);
                        if (View.VISIBLE != mConnectNAS.getVisibility()) {
                            mConnectNAS.setVisibility(View.VISIBLE);
                        }
                        mNoNetworkConnectionView.setVisibility(View.GONE);
                        mStorageDeviceProgressBar.setVisibility(View.INVISIBLE);
                    }
                } else {
                    imageView.setImageResource(android.R.color.transparent);
                    pageTitle.setText(getString(R.string.no_network_connection));
                    deviceText2.setText(getString(R.string.no_network_connection_description));
                    deviceText2.setVisibility(View.VISIBLE);
                    // The expanded description is parsed as HTML, and the adapter becomes its
                    // click listener.
                    deviceText3.setText(Html.fromHtml(getString(R.string.no_network_connection_description_expand)));
                    deviceText3.setOnClickListener(this);

                    mStorageDeviceProgressBar.setVisibility(View.INVISIBLE);
                    mTopButton.setText(R.string.try_the_app);
                    if (View.VISIBLE == mTopButton.getVisibility()) {
                        mTopButton.setVisibility(View.INVISIBLE);
                        mTopButtonCardView.setVisibility(View.INVISIBLE);
                    }
                    if (View.VISIBLE == mConnectNAS.getVisibility()) {
                        mConnectNAS.setVisibility(View.INVISIBLE);
                    }
                    mSeeHowWorks.setVisibility(View.INVISIBLE);
                    mNoNetworkConnectionView.setVisibility(View.VISIBLE);
                }
            }

        }

        private String getString(int resId, Object... formatArgs) {
            return mActivity.getString(resId, formatArgs);
        }

        private String getCurrentWiFiName() {
            return ((WdFilesApplication)(mActivity.getApplication())).getWdFileManager().getNetworkManager().getWifiSSID();
        }

        /**
         * Resolves a device icon in three steps: the type's own drawable if it is not the unknown
         * icon; else a bitmap cached in the database for the same model name; else the unknown
         * icon followed by a background fetch, started only if the type is not already in
         * mGetIconList.
         */
        private void setDeviceImageByType(DeviceType deviceType, final ImageView targetImage) {
            int resId = deviceType != null ? deviceType.getIconDrawable() : R.drawable.ic_unknown;
            if (R.drawable.ic_unknown != resId) {
                targetImage.setImageResource(resId);
            } else {
                //get icon from DeviceType
                WdFilesApplication app = (WdFilesApplication)mContext.getApplication();
                DatabaseAgent databaseAgent = app.getWdFileManager().getDatabaseAgent();
                if (databaseAgent != null && deviceType != null) {
                    // Replaces the type with its database row; if there is no row, the fetch step
                    // below is skipped and the unknown icon stays.
                    deviceType = databaseAgent.getDeviceTypeByModelName(deviceType.modelName);
                    // Use the icon cached in the database if there is one
                    if (deviceType != null) {
                        Bitmap bitmap = deviceType.getBitmap();
                        if (bitmap != null) {
                            Utils.setupDeviceIconImageViewForCatalogServer(targetImage, true);
                            targetImage.setImageDrawable(new BitmapDrawable(mContext.getResources(), bitmap));
                            return;
                        }
                    }
                }
                targetImage.setImageResource(R.drawable.ic_unknown);
                if (deviceType != null && !isGettingIcon(deviceType)) {
                    add2GettingIconList(deviceType);
                    new GetIconTask(mContext, null, targetImage, deviceType, null) {

                        @Override
                        protected void onPostExecute(Bitmap result) {
                            // A null result puts back the unknown icon; a bitmap also gets the
                            // catalog-server image view setup.
                            if (result != null) {
                                Utils.setupDeviceIconImageViewForCatalogServer(targetImage, true);
                                targetImage.setImageBitmap(result);
                            } else {
                                targetImage.setImageResource(R.drawable.ic_unknown);
                            }
                        }
                    }.execute();
                }
            }

        }

        /**
         * Device types whose icon fetch has started; entries are never removed here, so a type is
         * not queued a second time.
         */
        private List<DeviceType> mGetIconList = new ArrayList<DeviceType>();
        public boolean isGettingIcon(DeviceType deviceType) {
            if (mGetIconList != null) {
                return mGetIconList.contains(deviceType);
            }
            return false;
        }

        public synchronized void add2GettingIconList(DeviceType deviceType) {
            if (mGetIconList == null) {
                mGetIconList = new ArrayList<DeviceType>();
            }
            if (mGetIconList != null && deviceType != null) {
                if (!mGetIconList.contains(deviceType)) {
                    mGetIconList.add(deviceType);
                }
            }
        }
    }

    /**
     * Drives the left and right arrows of the inner device pager. setViewPager must be called
     * before any click or visibility update, since both read mViewPager.
     */
    private class PageArrowHolder implements View.OnClickListener {

        private View mToLeftArrow;
        private View mToRightArrow;

        private ViewPager mViewPager;

        public PageArrowHolder(View toLeftArrow, View toRightArrow) {
            super();

            mToLeftArrow = toLeftArrow;
            mToRightArrow = toRightArrow;

            mToLeftArrow.setOnClickListener(this);
            mToRightArrow.setOnClickListener(this);
        }

        public void onPageSelected(int position) {
            changeArrowVisible();
        }

        /**
         * Moves one page in the tapped arrow's direction; ViewPager clamps out-of-range indexes to
         * its first or last page.
         */
        @Override
        public void onClick(View view) {
            int index = mViewPager.getCurrentItem();
            if (view.getId() == mToRightArrow.getId()) {
                index += 1;
            } else if (view.getId() == mToLeftArrow.getId()) {
                index -= 1;
            }
            mViewPager.setCurrentItem(index);
            changeArrowVisible();
        }

        public void setViewPager(ViewPager viewPager) {
            mViewPager = viewPager;
        }

        /**
         * getCount is at least 1, so the first branch runs whenever the adapter exists. For
         * example, with 3 pages: at index 0 only the right arrow shows, at index 2 only the left.
         */
        private void changeArrowVisible() {
            if (mDeviceViewAdapter != null && mDeviceViewAdapter.getCount() > 0) {
                int currIndex = mViewPager.getCurrentItem();
                mToLeftArrow.setVisibility(currIndex > 0 ? View.VISIBLE : View.GONE);
                mToRightArrow.setVisibility(currIndex < (mDeviceViewAdapter.getCount() - 1) ? View.VISIBLE : View.GONE);
            } else {
                mToLeftArrow.setVisibility(View.GONE);
                mToRightArrow.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each watcher recomputes its own field's flag with validateSubmit(false) on every change,
     * then re-applies the combined state to the create button.
     */
    private ValidationTextWatcher mFirstNameTextWatcher = new ValidationTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mFirstNameValid = mFirstNameEditText.validateSubmit(false);
            setState(mFirstNameValid&mLastNameValid&mEmailValid, mCreateAccountButton, mCreateAccountButtonCardView);
        }
    };

    private ValidationTextWatcher mLastNameTextWatcher = new ValidationTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mLastNameValid = mLastNameEditText.validateSubmit(false);
            setState(mFirstNameValid&mLastNameValid&mEmailValid, mCreateAccountButton, mCreateAccountButtonCardView);
        }
    };

    private ValidationTextWatcher mEmailTextWatcher = new ValidationTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mEmailValid = mEmailEditText.validateSubmit(false);
            setState(mFirstNameValid&mLastNameValid&mEmailValid, mCreateAccountButton, mCreateAccountButtonCardView);
        }
    };

    private void updateConnectNasButton() {
        if (mLocalDevice != null && mConnectNAS != null) {
            // Inserts the selected device's name into the connect_device_name format string.
            String connectValue = String.format(getString(R.string.connect_device_name), mLocalDevice.getName());
            mConnectNAS.setText(connectValue);
        }
    }

    private boolean hasConnectivity() {
        return mApplication.getWdFileManager().getNetworkManager().hasConnectivity();
    }

    /**
     * Lazily creates the handler when a post is needed before onCreate ran.
     */
    private Handler getHandler() {
        if (null == mHandler) {
            mHandler = new Handler();
        }
        return mHandler;
    }

    /**
     * Fills display data from a discovered device. The type is looked up by type id first and, if
     * that yields null, by the whole device; lookup failures are only logged. The network name is
     * the current Wi-Fi SSID at mapping time.
     */
    private void mapLocalDeviceToPageData(LocalDevice localDevice, PageData pageData) {
        pageData.deviceName = localDevice.getName();
        pageData.deviceDescription = localDevice.getModelDesc();

        WdFileManager fileManager = mApplication.getWdFileManager();
        DeviceType deviceType = null;
        try {
            deviceType = fileManager.getDeviceType(localDevice.getDeviceType());
        } catch (ResponseException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        if(deviceType == null) {
            try {
                deviceType = fileManager.getDeviceType(localDevice);
            } catch (ResponseException e) {
                Log.d(TAG, e.getMessage(), e);
            }
        }
        pageData.deviceType = deviceType;

        String connectedNetworkName = mApplication.getWdFileManager().getNetworkManager().getWifiSSID();
        pageData.networkName = connectedNetworkName;

        pageData.uuid = localDevice.getUuid();
    }

    /**
     * Returns the trimmed admin password, or null when the field returns null text.
     */
    private String getPassword() {
        String result = null;
        CharSequence pwd = mEnterAdminEditText.getText();
        if (pwd != null) {
            result = pwd.toString().trim();
        }
        return result;
    }
}
