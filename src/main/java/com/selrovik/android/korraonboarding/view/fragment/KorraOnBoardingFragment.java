/*
 * Builds and runs one page of a multi-step device onboarding pager, with the page chosen by a
 * PageType value. onCreateView inflates that page's layout, findViews stores its widgets in
 * fields, and assignListeners wires only the widgets that were found. onActivityCreated then
 * injects the presenter, caches the host activity and starts the page's data load. Click handlers
 * and text watchers copy user input into the DeviceModel the activity owns and call the presenter
 * or the activity's navigation methods. The presenter answers through the render and on callbacks,
 * which swap the spinner, form and result views with fade animations. The activity-dependent calls
 * need onCreateView to run first and onActivityCreated second.
 */
package com.selrovik.android.korraonboarding.view.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovik.android.domain.internal.di.HasComponent;
import com.selrovik.android.domain.model.WiFiClientAccessPoint;
import com.selrovik.android.domain.util.Log;
import com.selrovik.android.domain.util.StringUtils;
import com.selrovik.android.environment.ConnectWIFILoader;
import com.selrovik.android.korraonboarding.R;
import com.selrovik.android.korraonboarding.internal.di.components.KorraOnboardingActivityComponent;
import com.selrovik.android.korraonboarding.model.DeviceModel;
import com.selrovik.android.korraonboarding.presenter.KorraOnboardingPresenter;
import com.selrovik.android.korraonboarding.view.KorraOnboardingView;
import com.selrovik.android.korraonboarding.view.activity.KorraOnBoardingActivity;
import com.selrovik.android.korraonboarding.view.adapter.WiFiListAdapter;
import com.selrovik.android.korraonboarding.view.widget.CropImageView;
import com.selrovik.android.korraonboarding.view.widget.CustomToggleView;
import com.selrovik.android.korraonboarding.view.widget.ValidationTextWatcher;
import com.selrovik.android.korraonboarding.view.widget.font.RobotoRegularTextView;
import com.selrovik.android.service.core.ResponseException;
import com.selrovik.ui.elevatedflatbutton.ElevatedFlatButton;
import com.selrovik.ui.validationedittext.ValidationEditText;

import java.util.List;

/**
 * One class serves every page, so each instance fills only the fields of its own page and leaves
 * the rest null. That is why most methods null-check a view before touching it.
 */
public class KorraOnBoardingFragment extends Fragment
        implements View.OnClickListener, AdapterView.OnItemClickListener,
        HasComponent<KorraOnboardingActivityComponent>, KorraOnboardingView,
        CustomToggleView.CustomToggleOnCheckedChangeListener {

    /**
     * Tag passed to every Log call in this class.
     */
    private static final String TAG = Log.getTag(KorraOnBoardingFragment.class);
    /**
     * Bundle key under which newInstance stores the PageType, so a recreated fragment can rebuild
     * the same page.
     */
    private static final String ARG_PAGE_TYPE = "page_type";

    //region Fields
    protected KorraOnboardingPresenter mPresenter;
    /**
     * Assigned only in onActivityCreated, so it is null during onCreateView and findViews.
     * setUserVisibleHint, showLoading and hideLoading check it for that reason.
     */
    protected KorraOnBoardingActivity mActivity;

    private boolean mLite = false;

    /**
     * Selects the layout, the widgets to look up and the data to load. It comes from newInstance
     * or from the arguments bundle.
     */
    private PageType mPageType;
    protected ElevatedFlatButton mIntroNextButton;

    // Intro page View
    protected RobotoRegularTextView mTitleView;

    // WiFi List page Views
    protected View mEmptyViewForListView;
    protected ListView mListView;
    protected View mRefreshButton;
    protected View mSpinnerPage;
    private WiFiListAdapter mWiFiListAdapter;
    protected View mWifiListLayout;

    // WiFi config screen page Views
    protected ElevatedFlatButton mConnectButton;
    protected CardView mConnectButtonCard;
    protected ValidationEditText mWifiPassword;
    /**
     * Set by the password text watcher. It alone decides whether the connect button is enabled.
     */
    private boolean mWifiPasswordValid;
    protected View mWifiConfigPage;
    protected View mConnectedPage;
    protected TextView mConnectedNetworkName;
    protected TextView mSpinnerNetworkName;
    protected TextView mKowpTvConnectToNetwork;
    /**
     * When true, the password page skips the form and goes straight to the connecting spinner. It
     * is set through setIsConnectingNonSecuredNetwork.
     */
    private boolean mIsConnectingNonSecuredNetwork;

    // Register page views
    protected ElevatedFlatButton mRegisterNextButton;
    protected ValidationEditText mFirstNameEditText;
    protected ValidationEditText mLastNameEditText;
    protected ValidationEditText mEmailEditText;
    private boolean mFirstNameValid;
    private boolean mLastNameValid;
    private boolean mEmailValid;

    // WiFi frequency page
    protected ValidationEditText mKorra2GWifiName;
    protected ValidationEditText mNetwork2GPwd;
    protected ValidationEditText mKorra5GWifiName;
    protected ValidationEditText mNetwork5GPwd;
    protected ElevatedFlatButton mNextButton;
    protected CardView mNextButtonCard;
    /**
     * These four flags are combined with & in updateStateOfNextButton. The button is enabled only
     * when all four are true.
     */
    private boolean m2GWifiNameValid;
    private boolean m2GWifiPasswordValid;
    private boolean m5GWifiNameValid;
    private boolean m5GWifiPasswordValid;
    private CustomToggleView mLiteBand;
    protected LinearLayout mKorraLayout24;
    private LinearLayout mKorraLayout5;

    // Backup page views
    protected CustomToggleView mSdCardToggle;
    protected CustomToggleView mUsbToggle;
    protected CustomToggleView mAutoUpdate;
    protected ElevatedFlatButton mBackupContinueButton;
    protected CardView mBackupContinueButtonCard;

    // wifi connect failed
    private TextView mKorraConnectWifiFailedInfo;
    private TextView mSsidNetworkListItemTextView;
    private TextView mStep2ExplainTextView;
    private TextView mStep3ExplainTextView;
    private TextView mFooterTextView;
    private TextView mConnectFailedTopTitleTextView;

    //endregion

    public static KorraOnBoardingFragment newInstance(PageType pageType) {
        KorraOnBoardingFragment fragment = new KorraOnBoardingFragment();
        // The page type is stored in this field and in the arguments bundle. A fragment the
        // framework recreates through its no-argument constructor reads it back in onCreateView.
        fragment.mPageType = pageType;
        Bundle args = new Bundle();
        args.putSerializable(ARG_PAGE_TYPE, pageType);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // The field is null after the framework recreates the fragment through its no-argument
        // constructor, so the type is read back from the arguments.
        if (mPageType == null && getArguments() != null) {
            mPageType = (PageType) getArguments().getSerializable(ARG_PAGE_TYPE);
        }
        // If pageType is null then fallback to super class implementation
        if (mPageType == null) {
            // With no page type there is no layout to choose, so the base Fragment implementation
            // supplies the view.
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        View v = null;
        try {
            switch (mPageType) {
                case INTRO:
                    v = inflater.inflate(R.layout.fragment_intro, container, false);

                    // Only the intro layout has this widget. Fixed offsets are passed to it when
                    // it is found.
                    CropImageView cropImageView = (CropImageView) v.findViewById(R.id.background_image);
                    if (cropImageView != null) {
                        cropImageView.setOffset(1.0f, 0.9f);
                    }
                    break;
                case WIFI_LIST:
                    v = inflater.inflate(R.layout.korra_onboarding_wifi_list, container, false);
                    break;
                case WIFI_PASSWORD:
                    v = inflater.inflate(R.layout.korra_onboarding_wifi_password, container, false);
                    break;
                case REGISTER_DEVICE:
                    v = inflater.inflate(R.layout.korra_onboarding_register_device, container, false);
                    break;
                case IMPORT_CONFIG:
                    v = inflater.inflate(R.layout.korra_onboarding_backup, container, false);
                    break;
                case SETUP_COMPLETE:
                    v = inflater.inflate(R.layout.korra_onboarding_complete, container, false);
                    break;
                case WIFI_FAILED:
                    v = inflater.inflate(R.layout.korra_connect_wifi_failed_phone, container, false);
                    // findViews has no case for this page, so its text views are looked up here.
                    // initWifiConnectFailed fills them later.
                    mKorraConnectWifiFailedInfo = v.findViewById(R.id.connect_wifi_failed_info);
                    mSsidNetworkListItemTextView = v.findViewById(R.id.ssid_network_list_item_text_view);
                    mFooterTextView = v.findViewById(R.id.footer_text);
                    mStep2ExplainTextView = v.findViewById(R.id.add_korra_manual_step2_explain);
                    mStep3ExplainTextView = v.findViewById(R.id.add_korra_manual_step3_explain);
                    mConnectFailedTopTitleTextView = v.findViewById(R.id.top_title);
                    break;

                default:
                    break;
            }

            // findViews must run before assignListeners, because listeners are attached only to
            // the fields findViews has just set.
            findViews(v, mPageType);
            assignListeners();

            return v;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mPresenter is set only by this injection, so it must come before setView.
        // getComponent(Class) uses getActivity() because mActivity is not yet assigned at this
        // point.
        getComponent(KorraOnboardingActivityComponent.class).inject(this);
        mActivity = (KorraOnBoardingActivity) getActivity();
        mPresenter.setView(this);

        DeviceModel deviceModel = mActivity.getDeviceModel();
        // Without a device model the page is left showing its layout defaults, and no data is
        // requested.
        if (deviceModel == null || mPageType == null) {
            return;
        }

        switch (mPageType) {
            case INTRO:
                // An empty device name leaves the title text from the layout in place.
                if (!TextUtils.isEmpty(deviceModel.getDeviceName())) {
                    mTitleView.setText(deviceModel.getDeviceName());
                }
                break;

            case WIFI_LIST:
                // The ListView shows the empty view while the adapter has no items. The request
                // below is answered through renderWifiNetworks, which fills the adapter.
                mListView.setEmptyView(mEmptyViewForListView);
                mSpinnerPage.setVisibility(View.GONE);
                mWiFiListAdapter = new WiFiListAdapter(mActivity);
                mListView.setAdapter(mWiFiListAdapter);
                mPresenter.getWifiNetworks(deviceModel);
                break;

            case WIFI_PASSWORD:
                // The connect button starts disabled and flat. onTextChanged enables it once the
                // password validates.
                setState(false, mConnectButton, mConnectButtonCard);
                mSpinnerPage.setVisibility(View.GONE);
                mConnectedPage.setVisibility(View.GONE);
                mConnectedNetworkName.setText(deviceModel.getHomeNetworkSsid());
                mSpinnerNetworkName.setText(deviceModel.getHomeNetworkSsid());
                updateHomeNetworkSsidForPasswordPage();
                // A flag set before the activity existed is applied here. findViews could not
                // apply the true case because it needs mActivity.
                if (mIsConnectingNonSecuredNetwork) {
                    updatePasswordScreenForParams(true);
                }
                break;

            case IMPORT_CONFIG:
                // The presenter answers through renderImportConfig, which sets the three toggles.
                mPresenter.getImportConfig(deviceModel);
                break;
            case WIFI_FAILED:
                if (deviceModel != null) {
                    // The failed page starts with the model's getSsidFreq5 value.
                    // onWifiConnectionChanged later refills it with the 2.4 GHz SSID.
                    initWifiConnectFailed(deviceModel.getSsidFreq5());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // Dispatches on the clicked view's id. The device model can be null, and only some
            // branches check for that.
            int i = v.getId();
            DeviceModel deviceModel = mActivity.getDeviceModel();
            if (i == R.id.intro_next) {
                mActivity.goToNextPage();

            } else if (i == R.id.network_next) {
                // 判断输入内容是否合法
                boolean inputValid = deviceModel != null && isEditTextValid(mKorra2GWifiName) && isEditTextValid(mNetwork2GPwd) && isEditTextValid(mKorra5GWifiName) && isEditTextValid(mNetwork5GPwd);
                // Because && short-circuits, validation stops at the first field that fails, and
                // later fields are not checked on that click.
                if (inputValid) {
                    // Each getter returns null for an empty field, so blank input is stored as
                    // null rather than as an empty string.
                    deviceModel.setSsidFreq24(getSsidFreq24());
                    deviceModel.setPasswordFreq24(getPasswordFreq24());
                    deviceModel.setSsidFreq5(getSsidFreq5());
                    deviceModel.setPasswordFreq5(getPasswordFreq5());

                    mActivity.hideSoftInput();
                    mActivity.goToNextPage();
                    // The button stays disabled until a text watcher recomputes its state.
                    setState(false, mNextButton, mNextButtonCard);
                }
            } else if (i == R.id.backup_next) {
                if (deviceModel != null) {
                    deviceModel.setSDCardSlurpEnabled(mSdCardToggle.isChecked());
                    deviceModel.setUsbSlurpEnabled(mUsbToggle.isChecked());
                    deviceModel.setAutoUpdate(mAutoUpdate.isChecked());
                }

                // The EULA acceptance is always sent. Registration is sent only when an email was
                // entered earlier. The config save is sent last, and its result arrives in
                // onSaveKorraConfig.
                mPresenter.setEulaAccepted(deviceModel);

                if (deviceModel != null && !StringUtils.isEmpty(deviceModel.getEmail())) {
                    mPresenter.registerDevice(deviceModel);
                }

                mPresenter.saveKorraConfig(deviceModel);
                // The button is disabled while the save runs. onSaveKorraConfig re-enables it only
                // if the save fails.
                setState(false, mBackupContinueButton, mBackupContinueButtonCard);

            } else if (i == R.id.wifi_connect) {
                mActivity.hideSoftInput();
                mWifiPassword.resetError();

                // The access point picked on the list page supplies the SSID. The password is null
                // when the field is empty, because getWifiPassword returns null then.
                WiFiClientAccessPoint connectWifi = mActivity.getCurrentWifi();
                if (deviceModel != null && connectWifi != null) {
                    deviceModel.setHomeNetworkSsid(connectWifi.getSSID());
                    deviceModel.setHomeNetworkPassword(getWifiPassword());
                }
                connectToNetwork(deviceModel);

                // The spinner is made visible before its fade-in so the animation can be seen. The
                // form fades out and ends GONE. The result arrives in renderConnected.
                mSpinnerPage.setVisibility(View.VISIBLE);
                fade(mSpinnerPage, true);
                fade(mWifiConfigPage, false);

                // The activity's right title is turned off while connecting. Both connected and
                // not-connected outcomes in renderConnected turn it back on.
                mActivity.toggleRightTitle(false);

                mSpinnerNetworkName.setText(deviceModel.getHomeNetworkSsid());
                mConnectedNetworkName.setText(deviceModel.getHomeNetworkSsid());

            } else if (i == R.id.refresh) {
                // The refresh button fades out quickly and ends INVISIBLE, so it keeps its layout
                // space. renderWifiNetworks swaps the spinner back and fades the button in.
                fade(mRefreshButton, false, false, true);
                swap(mWifiListLayout, mSpinnerPage, true);

                mPresenter.getWifiNetworks(deviceModel);
            } else if (i == R.id.register_next) {
                // The text is copied exactly as typed. The only gate is the button state, which
                // the three registration text watchers keep up to date.
                deviceModel.setFirstName(mFirstNameEditText.getText().toString());
                deviceModel.setLastName(mLastNameEditText.getText().toString());
                deviceModel.setEmail(mEmailEditText.getText().toString());

                mActivity.goToNextPage();
            }
        } catch (ResponseException e) {
            // Only ResponseException is caught here. Any other exception from a branch propagates
            // to the caller.
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the password page leaves the screen, its password and error are cleared and the
        // SSID label is refreshed. Returning to the page then shows an empty field.
        if (!isVisibleToUser) {
            // This callback can arrive before onActivityCreated, when mActivity is still null.
            DeviceModel deviceModel = mActivity != null ? mActivity.getDeviceModel() : null;
            if (mPageType == PageType.WIFI_PASSWORD) {
                if (mWifiPassword != null) {
                    mWifiPassword.setText("");
                    mWifiPassword.resetError();
                }
                if (deviceModel != null) {
                    updateHomeNetworkSsidForPasswordPage();
                }
            }
        }
    }

    public void onWifiConnectFailed(String ssid) {
        // The activity is told about the failure first, then this page's texts are refilled for
        // the given SSID.
        mActivity.onWifiConnectFailed();
        initWifiConnectFailed(ssid);
    }

    public void initWifiConnectFailed(String ssid) {

        // On any page other than WIFI_FAILED these views are null, so each block is skipped.
        if (mKorraConnectWifiFailedInfo != null) {
            mKorraConnectWifiFailedInfo.setText(getString(R.string.phone_connect_wifi_failed,
                    ssid));
        }
        if (mSsidNetworkListItemTextView != null) {
            // With an SSID, the list item shows it and the top title names it. With an empty or
            // null SSID, the list item shows the my_korra_wifi string and the top title is
            // cleared.
            if (!StringUtils.isEmpty(ssid)) {
                mSsidNetworkListItemTextView.setText(ssid);
                mConnectFailedTopTitleTextView.setText(getString(R.string.phone_connect_wifi_failed, ssid));
            } else {
                mSsidNetworkListItemTextView.setText(R.string.my_korra_wifi);
                mConnectFailedTopTitleTextView.setText("");
            }
        }

        if (mFooterTextView != null) {
            // The footer and the two step texts use the SSID when present, and otherwise the
            // korra_wifi string. For example, an SSID of "Lab" puts "Lab" into each format, while
            // "" puts the korra_wifi text there instead.
            if (!StringUtils.isEmpty(ssid)) {
                mFooterTextView.setText(
                        getString(R.string.korra_onboarding_failed_footer, ssid));
            } else {
                mFooterTextView.setText(
                        getString(R.string.korra_onboarding_failed_footer, getString(R.string.korra_wifi)));
            }
        }


        if (mStep2ExplainTextView != null) {
            if (!StringUtils.isEmpty(ssid)) {
                mStep2ExplainTextView.setText(
                        getString(R.string.add_korra_manual_step2_explain, ssid));
            } else {
                mStep2ExplainTextView.setText(
                        getString(R.string.add_korra_manual_step2_explain, getString(R.string.korra_wifi)));
            }
        }
        if (mStep3ExplainTextView != null) {
            if (!StringUtils.isEmpty(ssid)) {
                mStep3ExplainTextView.setText(
                        getString(R.string.add_korra_manual_step3_explain, ssid));
            } else {
                mStep3ExplainTextView.setText(
                        getString(R.string.add_korra_manual_step3_explain, getString(R.string.korra_wifi)));
            }
        }
    }

    @Override
    public void onAcceptEula(boolean accepted) {
        // Only a rejection produces UI, as a long toast.
        if (!accepted) {
            showError(mActivity.getString(R.string.accept_eula_failed));
        }
    }

    @Override
    public void onDeviceRegistration(boolean accepted) {
    }

    @Override
    public void renderWifiConfig(DeviceModel deviceModel) {
        // Each field is written only when this page has it, so the call does nothing for widgets
        // that were not set.
        if (mKorra2GWifiName != null) {
            mKorra2GWifiName.setText(deviceModel.getSsidFreq24());
        }
        if (mNetwork2GPwd != null) {
            mNetwork2GPwd.setText(deviceModel.getPasswordFreq24());
        }
        if (mKorra5GWifiName != null) {
            mKorra5GWifiName.setText(deviceModel.getSsidFreq5());
        }
        if (mNetwork5GPwd != null) {
            mNetwork5GPwd.setText(deviceModel.getPasswordFreq5());
        }
    }

    @Override
    public void renderWifiNetworks(List<WiFiClientAccessPoint> wifiClientAccessPoints) {
        // The adapter exists only on the list page after onActivityCreated. Results that arrive
        // before that, or on another page, are dropped.
        if (mWiFiListAdapter != null) {
            // The spinner fades out and the list fades in, both fast. The refresh button is then
            // made visible and fades back in.
            swap(mSpinnerPage, mWifiListLayout, true);
            mRefreshButton.setVisibility(View.VISIBLE);
            fade(mRefreshButton, true, false, true);

            mWiFiListAdapter.setData(wifiClientAccessPoints);
        }
    }

    @Override
    public void renderConnected(boolean passwordCorrect, boolean connectedToWifiAp, boolean isInternetAccessible) {
        // The parameters are copied into final locals so the Runnable below can read them.
        final boolean passwordAccepted = passwordCorrect;
        final boolean connectedToWifiApSuccessfully = connectedToWifiAp;
        final boolean haveInternetAccess = isInternetAccessible;

        // The view changes go through runOnUiThread, so this callback may be invoked from any
        // thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // There are three outcomes. A wrong password shows an error on the field and
                // returns to the form. A correct password that did not connect shows a toast, goes
                // back one page and clears the list selection. A successful connection records
                // internet access and moves on.
                if (passwordAccepted) {
                    if (connectedToWifiApSuccessfully) {
                        DeviceModel deviceModel = mActivity.getDeviceModel();
                        if (deviceModel != null) {
                            //Connected to SSID
                            deviceModel.setHomeNetworkHaveInternetAccess(haveInternetAccess);
                        }
                        fade(mSpinnerPage, false);
                        fade(mConnectedPage, true);
                        // With internet access the flow continues to registration. Without it,
                        // registration is skipped and the flow goes to the import-config page.
                        if (haveInternetAccess) {
                            mActivity.gotoRegistrationPage();
                        } else {
                            mActivity.gotoImportConfigPage();
                        }
                        mActivity.toggleRightTitle(true);
                    } else {
                        fade(mSpinnerPage, false);
                        fade(mWifiConfigPage, true);
                        mConnectedPage.setVisibility(View.GONE);
                        showError(mActivity.getString(R.string.ko_device_not_access, mActivity.getString(R.string.ko_wifi_network)));
                        setState(true, mConnectButton, mConnectButtonCard);
                        mActivity.toggleRightTitle(true);
                        mActivity.goToPreviousPage();
                        mActivity.clearWiFiListAdapterSelection();
                    }
                } else {
                    fade(mSpinnerPage, false);
                    fade(mWifiConfigPage, true);
                    mConnectedPage.setVisibility(View.GONE);
                    // Only this branch puts the error on the password field itself. The other
                    // failure uses a toast.
                    mWifiPassword.showError(mActivity.getString(R.string.incorrect_password));
                    setState(true, mConnectButton, mConnectButtonCard);
                }
            }
        });
    }

    @Override
    public void renderImportConfig(DeviceModel deviceModel) {
        if (mSdCardToggle != null) {
            mSdCardToggle.setChecked(deviceModel.isSDCardSlurpEnabled());
        }

        if (mUsbToggle != null) {
            mUsbToggle.setChecked(deviceModel.isUsbSlurpEnabled());
        }

        if (mAutoUpdate != null) {
            mAutoUpdate.setChecked(deviceModel.getAutoUpdate());
        }
    }

    @Override
    public void onSaveKorraConfig(boolean accepted, boolean popToHome) {
        // On failure the continue button is re-enabled so the user can retry, and nothing else
        // runs.
        if (!accepted) {
            setState(true, mBackupContinueButton, mBackupContinueButtonCard);
            showError(mActivity.getString(R.string.save_config_failed));
            return;
        }

        try {
            // With popToHome, the activity saves the config and the phone is reconnected through
            // the loader. Otherwise onboarding finishes at once.
            if (popToHome) {
                mActivity.saveKorraConfig();
                ConnectWIFILoader connectWIFILoader = new ConnectWIFILoader(mActivity) {
                    @Override
                    protected void onPostExecute(Boolean connectResult) {
                        // A null loader result counts as failure. Only Boolean.TRUE gives success.
                        boolean isSuccess = connectResult != null && Boolean.TRUE.equals(connectResult);
                        KorraOnBoardingFragment.this.onWifiConnectionChanged(isSuccess);
                    }
                };
                DeviceModel deviceModel = mActivity.getDeviceModel();
                if (deviceModel != null) {
                    // The order is 5 GHz SSID, 5 GHz password, 2.4 GHz SSID, 2.4 GHz password. If
                    // a home network SSID is set, it and its password replace the first two. For
                    // example, a home network "Home" with password "pw" gives ["Home", "pw",
                    // ssid24, pwd24].
                    String[] result = new String[]{deviceModel.getSsidFreq5(), deviceModel.getPasswordFreq5(), deviceModel.getSsidFreq24(), deviceModel.getPasswordFreq24()};
                    if (!StringUtils.isEmpty(deviceModel.getHomeNetworkSsid())) {
                        result[0] = deviceModel.getHomeNetworkSsid();
                        result[1] = deviceModel.getHomeNetworkPassword();
                    }
                    connectWIFILoader.execute(result);
                }
            } else {
                // accepted is always true here, because false returned above.
                onFinishOnboarding(accepted);
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onWifiConnectionChanged(boolean connected) {
        // Only a failed connection changes the UI. The failed page is shown with the 2.4 GHz SSID.
        if (!connected) {
            DeviceModel deviceModel = mActivity.getDeviceModel();
            if (deviceModel != null) {
                onWifiConnectFailed(deviceModel.getSsidFreq24());
            }
        }
    }

    @Override
    public void onFinishOnboarding(boolean accepted) {
        if (accepted) {
            mActivity.finishActivityWith(accepted);
        } else {
            showError(mActivity.getString(R.string.local_login_failed));
        }
    }

    @Override
    public void onConnectivityChange() {
        mActivity.onConnectivityChange();
    }

    public boolean isSdCardSlurpEnabled() {
        // Returns false when the toggle is absent, that is, on any page other than import config.
        return mSdCardToggle != null && mSdCardToggle.isChecked();
    }

    public boolean isAutoUpdate() {
        return mAutoUpdate != null && mAutoUpdate.isChecked();
    }

    public String getSsidFreq24() {
        // The helper returns true only when the field exists and holds text. An empty field
        // therefore yields null, not "".
        if (isEditTextEmpty(mKorra2GWifiName)) {
            return mKorra2GWifiName.getText().toString();
        }
        return null;
    }

    public String getPasswordFreq24() {
        if (isEditTextEmpty(mNetwork2GPwd)) {
            return mNetwork2GPwd.getText().toString();
        }
        return null;
    }

    public String getSsidFreq5() {
        if (isEditTextEmpty(mKorra5GWifiName)) {
            return mKorra5GWifiName.getText().toString();
        }
        return null;
    }

    public String getPasswordFreq5() {
        if (isEditTextEmpty(mNetwork5GPwd)) {
            return mNetwork5GPwd.getText().toString();
        }
        return null;
    }

    public String getWifiPassword() {
        if (isEditTextEmpty(mWifiPassword)) {
            return mWifiPassword.getText().toString();
        }
        return null;
    }

    @Override
    public void showLoading() {
        if (mActivity != null) {
            mActivity.showLoading();
        }
    }

    @Override
    public void hideLoading() {
        if (mActivity != null) {
            mActivity.hideLoading();
        }
    }

    @Override
    public void showError(String error) {
        // The toast is built with mActivity as its context, which is set in onActivityCreated.
        Toast.makeText(mActivity, error, Toast.LENGTH_LONG).show();
    }

    /**
     * The declaration order is the pager order, because KorraFragmentAdapter maps position i to
     * values()[i]. Reordering the constants therefore reorders the pages.
     */
    public enum PageType {
        INTRO(0, 0, 0),
        WIFI_LIST(0, R.string.ko_connect_to_internet, R.string.ko_skip_short),
        WIFI_PASSWORD(0, R.string.ko_connect_to_internet, 0),
        REGISTER_DEVICE(0, R.string.ko_registration_title, R.string.ko_skip_short),
        IMPORT_CONFIG(R.string.btn_back, R.string.import_config_title, 0),
        SETUP_COMPLETE(0, R.string.setup_complete_success_title, 0),
        WIFI_FAILED(0, R.string.setup_complete_failure_title, 0),;

        private int leftButton;
        private int rightButton;
        private int title;

        /**
         * The constructor takes (left, title, right), while the fields are declared as left,
         * right, title. Keep the arguments in constructor order.
         */
        PageType(int leftButton, int title, int rightButton) {
            this.leftButton = leftButton;
            this.rightButton = rightButton;
            this.title = title;
        }

        /**
         * Returns the resource ids as [left, title, right], and 0 marks a slot with no resource.
         * For example, WIFI_LIST gives [0, ko_connect_to_internet, ko_skip_short].
         */
        public int[] getTitle() {
            return new int[]{leftButton, title, rightButton};
        }
    }

    public PageType getPageType()

    {
        return mPageType;
    }

    public KorraOnboardingPresenter getPresenter() {
        return mPresenter;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, final View view, final int position, long id) {
        // The selection is shown at once, and navigation is posted 500 ms later on a Handler tied
        // to the current thread's looper.
        mWiFiListAdapter.setSelectedIndex(view, position);
        Handler perfHandler = new Handler();

        final WiFiClientAccessPoint ap = (WiFiClientAccessPoint) mWiFiListAdapter.getItem(position);
        // A null security mode, or "NONE" in any letter case, counts as open. For example, "none"
        // is open and "WPA2" is secured.
        final boolean isSecured = ap.getSecurityMode() != null && !"NONE".equalsIgnoreCase(ap.getSecurityMode());
        final boolean isConnectedNetwork = Boolean.valueOf(ap.getIsConnected());
        perfHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A network the device is already connected to skips the password page and goes
                // straight to registration.
                if (isConnectedNetwork) {
                    mActivity.gotoRegistrationPage();
                } else {
                    mActivity.gotoWiFiPasswordPage(ap, isSecured);
                }
            }
        }, 500L);
    }

    @Override
    public void onCheckedChanged(View rootView, boolean isLite) {
        // Lite mode hides the 2.4 GHz layout and shows the 5 GHz layout. Non-lite mode does the
        // reverse.
        mKorraLayout24.setVisibility(isLite ? View.GONE : View.VISIBLE);
        mKorraLayout5.setVisibility(isLite ? View.VISIBLE : View.GONE);
    }

    @Override
    public KorraOnboardingActivityComponent getComponent() {
        // This reads mActivity, which is null before onActivityCreated. The injection there uses
        // getComponent(Class) instead, which reads getActivity().
        return mActivity.getComponent();
    }

    public static class KorraFragmentAdapter extends FragmentStatePagerAdapter {

        /**
         * Caches one fragment per position, so getItem returns the same instance each time. The
         * field is public, which lets the activity reach the page fragments.
         */
        public SparseArray<Fragment> mFragmentArray = new SparseArray<>();

        public KorraFragmentAdapter(FragmentManager fm) {

            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment = mFragmentArray.get(i);
            if (null == fragment) {
                // Positions run from 0 to getCount() - 1, so values()[i] always stays in range.
                fragment = KorraOnBoardingFragment.newInstance(PageType.values()[i]);
                mFragmentArray.put(i, fragment);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return PageType.values().length;
        }
    }

    public void clearWiFiListAdapterSelection() {
        if (mWiFiListAdapter != null) {
            // A null view with index -1 clears the selection, and the notify call redraws the
            // rows.
            mWiFiListAdapter.setSelectedIndex(null, -1);
            mWiFiListAdapter.notifyDataSetChanged();
        }
    }

    private boolean isEditTextEmpty(EditText editText) {
        // True when the field exists and holds non-empty text. The getters use this to choose
        // between returning the text and returning null.
        return editText != null && editText.getText() != null && !TextUtils.isEmpty(editText.getText().toString());
    }

    private boolean isEditTextValid(ValidationEditText editText) {
        // A missing field counts as invalid.
        return editText != null && editText.validateSubmit();
    }

    protected void onTextChanged2GWifiName(CharSequence s) {
        m2GWifiNameValid = mKorra2GWifiName.validateSubmit(false);
        // This enables the button directly and leaves the card elevation unchanged. The other
        // three watchers go through setState, which also sets the elevation.
        mNextButton.setEnabled(m2GWifiNameValid & m2GWifiPasswordValid & m5GWifiNameValid & m5GWifiPasswordValid);
    }

    public void onTextChanged2GPassword(CharSequence s) {
        m2GWifiPasswordValid = mNetwork2GPwd.validateSubmit(false);
        // Each watcher updates its own flag, then recomputes the button from all four flags.
        updateStateOfNextButton();
    }

    public void onTextChanged5GWifiName(CharSequence s) {
        m5GWifiNameValid = mKorra5GWifiName.validateSubmit(false);
        updateStateOfNextButton();
    }

    public void onTextChanged5GPassword(CharSequence s) {
        m5GWifiPasswordValid = mNetwork5GPwd.validateSubmit(false);
        updateStateOfNextButton();
    }

    public void onTextChanged(CharSequence s) {
        mWifiPasswordValid = mWifiPassword.validateSubmit(false);
        // On the password page the connect button follows this single flag.
        setState(mWifiPasswordValid, mConnectButton, mConnectButtonCard);
    }

    public void onTextChangedFirstName(CharSequence s) {
        mFirstNameValid = mFirstNameEditText.validateSubmit(false);
        updateStateOfRegistrationNextButton();
    }

    public void onTextChangedLastName(CharSequence s) {
        mLastNameValid = mLastNameEditText.validateSubmit(false);
        updateStateOfRegistrationNextButton();
    }

    public void onTextChangedEmail(CharSequence s) {
        mEmailValid = mEmailEditText.validateSubmit(false);
        updateStateOfRegistrationNextButton();
    }

    private void updateStateOfNextButton() {
        // On booleans, & evaluates every operand but gives the same result as &&.
        boolean state = m2GWifiNameValid & m2GWifiPasswordValid & m5GWifiNameValid & m5GWifiPasswordValid;
        setState(state, mNextButton, mNextButtonCard);
    }

    private void updateStateOfRegistrationNextButton() {
        // On the registration page, mNextButton and mNextButtonCard point at the register button
        // and its card. All three flags must be true to enable it.
        boolean state = mFirstNameValid & mLastNameValid & mEmailValid;
        setState(state, mNextButton, mNextButtonCard);
    }


    /**
     * An enabled button gets the elevation from the cardview_elevation dimension. A disabled
     * button lies flat at 0.
     */
    public void setState(boolean isEnabled, ElevatedFlatButton elevatedFlatButton, CardView buttonCard) {
        elevatedFlatButton.setEnabled(isEnabled);
        if (isEnabled) {
            buttonCard.setCardElevation(getResources().getDimension(R.dimen.cardview_elevation));
        } else {
            buttonCard.setCardElevation(0);
        }
    }

    public void onSkipButtonClick() {
        // On import config, Skip accepts the EULA and saves the config. The save still runs if the
        // EULA call throws, because only that call is inside the try. On the WiFi list, Skip tells
        // the presenter to skip the internet step. On every other page, Skip does nothing.
        if (PageType.IMPORT_CONFIG.equals(mPageType)) {
            try {
                mPresenter.setEulaAccepted(mActivity.getDeviceModel());
            } catch (ResponseException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            mPresenter.saveKorraConfig(mActivity.getDeviceModel());
        } else if (PageType.WIFI_LIST.equals(mPageType)) {
            try {
                mPresenter.skipConnectToInternet(mActivity.getUUID());
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    // HasConmponent method
    protected <C> C getComponent(Class<C> componentType) {
        // Throws ClassCastException if the activity does not implement HasComponent, or if its
        // component is not of the requested type.
        return componentType.cast(((HasComponent) getActivity()).getComponent());
    }


    //region Animation

    private void fade(final View view, final boolean fadeIn) {

        // By default the fade runs at medium speed and a faded-out view ends GONE.
        fade(view, fadeIn, true, false);
    }

    /**
     * Does nothing for a null view. Visibility is changed only when the animation ends, so callers
     * must make a view visible before fading it in.
     */
    private void fade(final View view, final boolean fadeIn, final boolean makeGone, boolean fast) {
        if (view != null) {
            Animation anim;
            int fadeInAnimId = R.anim.ko_fade_in_med;
            int fadeOutAnimId = R.anim.ko_fade_out_med;
            if (fast) {
                fadeInAnimId = R.anim.ko_fade_in_fast;
                fadeOutAnimId = R.anim.ko_fade_out_fast;
            }

            if (fadeIn) {
                anim = AnimationUtils.loadAnimation(view.getContext(), fadeInAnimId);
            } else {
                anim = AnimationUtils.loadAnimation(view.getContext(), fadeOutAnimId);
            }

            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    int visibility;
                    if (fadeIn) {
                        visibility = View.VISIBLE;
                    } else {
                        // GONE frees the view's layout space, while INVISIBLE keeps it, which the
                        // refresh button relies on.
                        visibility = makeGone ? View.GONE : View.INVISIBLE;
                    }
                    view.setVisibility(visibility);
                }
            });
            view.startAnimation(anim);
        }
    }

    private void swap(final View oldView, final View newView) {
        // Uses the medium-speed animations.
        swap(oldView, newView, false);
    }

    private void swap(final View oldView, final View newView, boolean fast) {
        // The new view is made visible first so its fade-in can be seen. The old view ends GONE.
        newView.setVisibility(View.VISIBLE);
        fade(newView, true, true, fast);
        fade(oldView, false, true, fast);
    }

    //endregion

    //region Views

    private void findViews(View v, PageType pageType) {
        // SETUP_COMPLETE and WIFI_FAILED have no case here. The WIFI_FAILED views are looked up in
        // onCreateView instead.
        switch (pageType) {
            case INTRO:
                mIntroNextButton = (ElevatedFlatButton) v.findViewById(R.id.intro_next);
                mTitleView = (RobotoRegularTextView) v.findViewById(R.id.title);
                break;
            case WIFI_LIST:
                mListView = (ListView) v.findViewById(R.id.connect_wifi_list);
                mEmptyViewForListView = v.findViewById(R.id.empty);
                mRefreshButton = v.findViewById(R.id.refresh);
                // The list and password layouts both use the spinner_page id, so mSpinnerPage
                // points at whichever page this instance shows.
                mSpinnerPage = v.findViewById(R.id.spinner_page);
                mWifiListLayout = v.findViewById(R.id.connect_wifi_list_layout);
                break;
            case WIFI_PASSWORD:
                mConnectButton = (ElevatedFlatButton) v.findViewById(R.id.wifi_connect);
                mConnectButtonCard = (CardView) v.findViewById(R.id.wifi_connect_card);
                mWifiPassword = (ValidationEditText) v.findViewById(R.id.korra_wifi_password);
                mWifiConfigPage = v.findViewById(R.id.wifi_config_page);
                mSpinnerPage = v.findViewById(R.id.spinner_page);
                mConnectedPage = v.findViewById(R.id.connected_page);
                mConnectedNetworkName = (TextView) v.findViewById(R.id.con_network_name);
                mSpinnerNetworkName = (TextView) v.findViewById(R.id.spinner_network_name);
                mKowpTvConnectToNetwork = v.findViewById(R.id.kowp_tv_connect_to_network);
                // On first creation mActivity is null, so this returns without changes.
                // onActivityCreated calls it again once the activity is set.
                updateHomeNetworkSsidForPasswordPage();
                // This reapplies a flag set through setIsConnectingNonSecuredNetwork before the
                // view existed. With false, the password form fades in and the spinner stays
                // hidden. With true it needs the activity, so on first creation onActivityCreated
                // applies it instead.
                if (mActivity != null || !mIsConnectingNonSecuredNetwork) {
                    updatePasswordScreenForParams(mIsConnectingNonSecuredNetwork);
                }
                break;
            case REGISTER_DEVICE:
                mRegisterNextButton = v.findViewById(R.id.register_next);
                mFirstNameEditText = v.findViewById(R.id.first_name_edit_text);
                mLastNameEditText = v.findViewById(R.id.last_name_edit_text);
                mEmailEditText = v.findViewById(R.id.email_edit_text);
                // Both button fields point at the same register button. setOnClickListener
                // replaces any earlier listener, so that button ends up with one listener.
                mNextButton = (ElevatedFlatButton) v.findViewById(R.id.register_next);
                mNextButtonCard = (CardView) v.findViewById(R.id.register_next_card);
                break;
            case IMPORT_CONFIG:
                mSdCardToggle = (CustomToggleView) v.findViewById(R.id.sd_card_toggle);
                mAutoUpdate = (CustomToggleView) v.findViewById(R.id.auto_update_toggle);
                mUsbToggle = (CustomToggleView) v.findViewById(R.id.usb_toggle);
                mBackupContinueButton = (ElevatedFlatButton) v.findViewById(R.id.backup_next);
                mBackupContinueButtonCard = (CardView) v.findViewById(R.id.backup_next_card);
                break;
        }
    }

    private void assignListeners() {
        // Listeners are attached only to non-null fields, so each page wires just its own widgets.
        if (mIntroNextButton != null) {
            mIntroNextButton.setOnClickListener(this);
        }
        if (mRegisterNextButton != null) {
            mRegisterNextButton.setOnClickListener(this);
        }

        // WiFi Frequency page listeners
        if (mNextButton != null) {
            mNextButton.setOnClickListener(this);
        }

        // Backup page listeners
        if (mBackupContinueButton != null) {
            mBackupContinueButton.setOnClickListener(this);
        }

        // WiFi password page listeners
        if (mConnectButton != null) {
            mConnectButton.setOnClickListener(this);
        }

        // WiFi List page listeners
        if (mRefreshButton != null) {
            mRefreshButton.setOnClickListener(this);
        }
        if (mListView != null) {
            // List taps are forwarded to onItemClick, which selects the row and navigates after a
            // delay.
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    KorraOnBoardingFragment.this.onItemClick(parent, view, position, id);
                }
            });
        }

        if (mKorra2GWifiName != null) {
            mKorra2GWifiName.addTextChangedListener(new ValidationTextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    KorraOnBoardingFragment.this.onTextChanged2GWifiName(s);
                }
            });
        }
        if (mNetwork2GPwd != null) {
            mNetwork2GPwd.addTextChangedListener(new ValidationTextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    KorraOnBoardingFragment.this.onTextChanged2GPassword(s);
                }
            });
        }
        if (mKorra5GWifiName != null) {
            mKorra5GWifiName.addTextChangedListener(new ValidationTextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    KorraOnBoardingFragment.this.onTextChanged5GWifiName(s);
                }
            });
        }
        if (mNetwork5GPwd != null) {
            mNetwork5GPwd.addTextChangedListener(new ValidationTextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    KorraOnBoardingFragment.this.onTextChanged5GPassword(s);
                }
            });
        }
        if (mWifiPassword != null) {
            mWifiPassword.addTextChangedListener(new ValidationTextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    KorraOnBoardingFragment.this.onTextChanged(s);
                }
            });
        }

        if (mFirstNameEditText != null) {
            mFirstNameEditText.addTextChangedListener(new ValidationTextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    KorraOnBoardingFragment.this.onTextChangedFirstName(s);
                }
            });
        }

        if (mLastNameEditText != null) {
            mLastNameEditText.addTextChangedListener(new ValidationTextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    KorraOnBoardingFragment.this.onTextChangedLastName(s);
                }
            });
        }

        if (mEmailEditText != null) {
            mEmailEditText.addTextChangedListener(new ValidationTextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    KorraOnBoardingFragment.this.onTextChangedEmail(s);
                }
            });
        }
    }

    public void updateHomeNetworkSsidForPasswordPage() {
        // Returns silently until the label exists, the fragment is added and the activity is
        // known.
        if (mKowpTvConnectToNetwork == null || !isAdded() || mActivity == null) {
            return;
        }
        DeviceModel deviceModel = mActivity.getDeviceModel();
        // An empty SSID leaves the label text from the layout in place.
        if (deviceModel == null || StringUtils.isEmpty(deviceModel.getHomeNetworkSsid())) {
            return;
        }
        // The string is passed through Html.fromHtml, so markup in the ko_common_connect_to_bold
        // resource is rendered.
        mKowpTvConnectToNetwork.setText(Html.fromHtml(mActivity.getString(R.string.ko_common_connect_to_bold, deviceModel.getHomeNetworkSsid())));
    }

    /**
     * The flag is stored so findViews can reapply it when the view is created. The immediate call
     * touches the password-page views, so it runs only once they and the activity exist.
     */
    public void setIsConnectingNonSecuredNetwork(boolean mIsConnectingNonSecuredNetwork) {
        this.mIsConnectingNonSecuredNetwork = mIsConnectingNonSecuredNetwork;
        if (mSpinnerPage != null && mActivity != null) {
            updatePasswordScreenForParams(mIsConnectingNonSecuredNetwork);
        }
    }

    public void updatePasswordScreenForParams(boolean isConnectingNonSecuredNetwork) {
        // Both branches need the password-page views, and the true branch also needs mActivity and
        // a device model.
        if (isConnectingNonSecuredNetwork) {
            DeviceModel deviceModel = mActivity.getDeviceModel();
            // The spinner is made visible before its fade-in. The form fades out to GONE and the
            // right title is turned off, as in the connect click.
            mSpinnerPage.setVisibility(View.VISIBLE);
            fade(mSpinnerPage, true);
            fade(mWifiConfigPage, false);
            mActivity.toggleRightTitle(false);
            mSpinnerNetworkName.setText(deviceModel.getHomeNetworkSsid());
            mConnectedNetworkName.setText(deviceModel.getHomeNetworkSsid());
        } else {
            // The spinner is hidden with INVISIBLE, without an animation, and the form fades in.
            mSpinnerPage.setVisibility(View.INVISIBLE);
            fade(mWifiConfigPage, true);
        }
        // The connected view is hidden in both cases. renderConnected fades it in after a
        // successful connection.
        mConnectedPage.setVisibility(View.INVISIBLE);
    }

    public void connectToNetwork(DeviceModel deviceModel) {
        // Every page calls setView in onActivityCreated. Calling it again here makes this fragment
        // the presenter's view just before connectNetwork, so the result comes back through
        // renderConnected.
        mPresenter.setView(this);
        mPresenter.connectNetwork(deviceModel);
    }
    //endregion
}
