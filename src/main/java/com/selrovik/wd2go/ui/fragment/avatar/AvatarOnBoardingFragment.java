/*
 * Runs the device's network onboarding and settings screens inside a view flipper whose pages are
 * picked by index through showChild and showNext. onCreateView inflates a phone or tablet layout
 * and caches its views. onActivityCreated then uses those cached views to fit panels to screen
 * size and orientation, and to whether the activity reports the newer avatar version. User actions
 * start loaders that read the device's SSID, list nearby Wi-Fi access points, connect to one, or
 * change the device's own SSID and key. Public methods such as changAvatarSSIDName,
 * showWiFiClientList, connectWiFiCompleted and onConnectionChanged let callers push results back
 * into the views. The isChecking flag is shared by the two switch handlers to tell programmatic
 * toggle changes from user ones.
 */
package com.selrovik.wd2go.ui.fragment.avatar;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WiFiClientAccessPoint;
import com.selrovik.wd2go.ui.activity.AbstractActivity;
import com.selrovik.wd2go.ui.activity.AbstractFragmentActivity;
import com.selrovik.wd2go.ui.activity.AvatarOnBoardingActivity;
import com.selrovik.wd2go.ui.activity.AvatarSettingsActivity;
import com.selrovik.wd2go.ui.adapter.WiFiListAdapter;
import com.selrovik.wd2go.ui.loader.AvatarDeviceGetIpLoader;
import com.selrovik.wd2go.ui.loader.avatar.ConnectWiFiAccessPointLoader;
import com.selrovik.wd2go.ui.loader.avatar.GetAvatarSSIDLoader;
import com.selrovik.wd2go.ui.loader.avatar.GetWiFiClientListLoader;
import com.selrovik.wd2go.ui.loader.avatar.SetWiFiUpLinkStatusLoader;
import com.selrovik.wd2go.ui.widget.CustomToggleView;
import com.selrovik.wd2go.ui.widget.CustomViewFlipper;
import com.selrovik.wd2go.ui.widget.RefreshListView;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.util.List;

/**
 * Implements click, list-item, spinner-selection and toggle listeners itself, so a single onClick
 * and a single onCheckedChanged dispatch on view id for every control registered with this.
 */
public class AvatarOnBoardingFragment extends AbstractAvatarFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener, CustomToggleView.CustomToggleOnCheckedChangeListener {

    /**
     * Log tag derived from this class and used by each Log.e call below.
     */
    static final String tag = Log.getTag(AvatarOnBoardingFragment.class);

    private LinearLayout mWifiConfigPanel;
    View mNetworkConfirmLayout = null;
    View mShowPasswordTitle = null;
    EditText mNetworkPsw = null;
    EditText mNetworkPswConfirm = null;
    EditText mWiFiName = null;
    TextView mAvatarName = null;
    /**
     * Baseline SSID recorded by changAvatarSSIDName. isWiFiNameChanged compares the edit field
     * against it, and while it is null or empty no rename is reported.
     */
    String mCurrentWiFiName = null;
    LinearLayout mResetPage = null;
    RelativeLayout mStuffPage = null;
    RelativeLayout mWifiConnectBackPage = null;
    RefreshListView mHotspotList = null;
    ViewGroup mProgressContainer = null;
    View mProgress = null;
    View mConnectProgress = null;
    WiFiListAdapter mWiFiListAdapter = null;
    TextView mLoginWiFiName = null;
    EditText mLoginPsw = null;
    View mConnectWiFiLayout = null;
    View mProgressContainer3 = null;
    View mConnectWiFiDetailLayout = null;
    View mConnectWiFiListContainer = null;
    View mConnectWiFiListLayout = null;
    CustomToggleView mShareContentLoginSwitch = null;
    EditText mWiFiLoginPsw = null;
    View mLeftNetwork = null;
    View mRightNetwork = null;
    private LinearLayout mSecuritySelectPanel;
    private Button mSaveAvatarInfoButton;
    CustomToggleView mShowPassword = null;
    CustomToggleView mShowPasswordLogin = null;
    CustomToggleView mNetworkType = null;
    /**
     * Index into GlobalConstant.SECURITY_VALUE of the security type the device reported; it stays
     * 0 when nothing matches.
     */
    int mCurrentSecurityMode = 0;
    /**
     * Raised around programmatic setChecked calls so the switch cases of onCheckedChanged skip
     * their dialogs, loaders and status updates if the toggle reports those changes to its
     * listener.
     */
    boolean isChecking = false;
    Spinner mSecurityType = null;
    ArrayAdapter<String> mTypeAdapter = null;
    private Button mGotoNetWorksetting;
    private Button mActvityDevice;
    private TextView mAvatarConnect, mConnectWiFiLogin;
    private TextView mAvatarConnectInfo;
    private TextView mAvatarConnectWifiFailedInfo;
    private TextView mSsidNetworkListItemTextView;
    private TextView mStep2ExplainTextView;
    private TextView mStep3ExplainTextView;
    private TextView mFooterTextView;
    private TextView mAvatarSSIDInfo;
    private TextView mWifiFailedHeader;
    RelativeLayout mLeftPanelHotspot, mLeftPanelLogin, mLeftPanelInfo, mLeftPanelWiFiLogin, mLeftPanelWiFiNew;
    View mRightPanelHotspot, mRightPanelLogin, mRightPanelInfo, mRightPanelWiFiLogin, mRightPanelWiFiNew;
    ImageView mRightImageViewHotspot, mRightImageViewLogin, mRightImageViewInfo, mRightImageViewWiFiLogin, mRightImageViewWiFiNew;
    LinearLayout mAvatarNetworkContent;
    ViewGroup mShowPwdLayout;
    TextView mNetworkTypeTitle;
    /**
     * Read from the activity in onActivityCreated and used to choose which list, toggle and
     * password views are live, so anything running before that point sees false.
     */
    boolean isNewerAvatarVersion = false;
    /**
     * Created lazily on the first tap of the network container and cleared in onDestroy, so a
     * pending delayed validation does not run after teardown.
     */
    private Handler mHandler;
    private View mChangeNetworkSetup;
    private View mRemoveConnectionsLayout;
    private LinearLayout mSettingNetworkLayout2;
    private LinearLayout mSettingNetworkLayout3;
    /**
     * Initialised to false; the blocks guarded by !mIsKorra in onCreateView and onActivityCreated
     * run while it keeps that value.
     */
    private boolean mIsKorra=false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mFlipper is null when onCreateView failed, and then none of the setup below runs.
        if (mFlipper != null) {
            final boolean isPhone = mActivity.isPhone();
            // Phones hide both side network panels outright and lay out no orientation-dependent
            // margins.
            if (isPhone) {
                mActivity.setVisibility(mFlipper.findViewById(R.id.avatar_network_left), View.GONE);
                mActivity.setVisibility(mFlipper.findViewById(R.id.avatar_network_right), View.GONE);
                showNetworkTypeTitle(true);
            } else {
                // Tablets apply margins and weights for the current orientation now, because
                // onConfigurationChanged only covers later rotations.
                final int screenOrientation = mActivity.getResources().getConfiguration().orientation;
                onConfigurationChangedFullScreen(screenOrientation);
                // Large pads pass true in portrait; other tablets pass true in landscape.
                showNetworkTypeTitle(mActivity.isLargePad() ? screenOrientation == Configuration.ORIENTATION_PORTRAIT
                        : screenOrientation == Configuration.ORIENTATION_LANDSCAPE);
            }
            // Must be read before the list and toggle lookups below, which choose view ids from
            // it.
            isNewerAvatarVersion = mActivity.isNewerAvatarVersion();

            if (mActivity.isLargePad() || mActivity.isPhone()) {
                LinearLayout.LayoutParams rightLp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                rightLp.weight = 1.2f;
                if (mShowPasswordTitle != null) {
                    if (mActivity.isLargePad()) {
                        LinearLayout.LayoutParams rightLp1 = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        rightLp1.weight = 0.7f;
                    }
                }

            }
            // Phones keep only the left panels; tablets give every right panel the same image and
            // let changeWeight decide visibility and weights.
            if (mActivity.isPhone()) {
                mActivity.setVisibility(mRightPanelHotspot, View.GONE);
                mActivity.setVisibility(mRightPanelLogin, View.GONE);
                mActivity.setVisibility(mRightPanelInfo, View.GONE);
                mActivity.setVisibility(mRightPanelWiFiLogin, View.GONE);
                mActivity.setVisibility(mRightPanelWiFiNew, View.GONE);
            } else {
                if (mRightImageViewHotspot != null) {
                    mRightImageViewHotspot.setImageResource(R.drawable.ic_right_panel_all);
                }
                if (mRightImageViewLogin != null) {
                    mRightImageViewLogin.setImageResource(R.drawable.ic_right_panel_all);
                }
                if (mRightImageViewInfo != null) {
                    mRightImageViewInfo.setImageResource(R.drawable.ic_right_panel_all);
                }
                if (mRightImageViewWiFiLogin != null) {
                    mRightImageViewWiFiLogin.setImageResource(R.drawable.ic_right_panel_all);
                }
                if (mRightImageViewWiFiNew != null) {
                    mRightImageViewWiFiNew.setImageResource(R.drawable.ic_right_panel_all);
                }

                Configuration config = getResources().getConfiguration();
                int orientation = config.orientation;
                changeWeight(orientation);
            }

            // Reuses a list found earlier; otherwise looks up the list that belongs to the current
            // version's layout.
            if (mHotspotList == null) {
                mHotspotList = (RefreshListView) mFlipper.findViewById(isNewerAvatarVersion ? R.id.connect_wifi_list : R.id.hotspot_list);
            }
            // Pull-to-refresh is off; lists are reloaded by starting GetWiFiClientListLoader
            // elsewhere in this class.
            mHotspotList.setRefreshEnable(false);
            mHotspotList.setOnItemClickListener(this);
            // A fresh adapter on each activity creation, so any earlier selection is dropped until
            // showWiFiClientList fills it.
            mWiFiListAdapter = new WiFiListAdapter(mActivity);
            mHotspotList.setAdapter(mWiFiListAdapter);
            // Spinner items come from GlobalConstant.SECURITY_TYPE; an adapter built earlier is
            // kept.
            if (mTypeAdapter == null) {
                mTypeAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item, GlobalConstant.SECURITY_TYPE);
            }
            mActivity.setVisibility(mConnectWiFiDetailLayout, View.VISIBLE);

            if (mFlipper != null) {
                // One field serves as the uplink switch in the newer flow and as the
                // hotspot/home-network toggle in the older one, so isHomeNetwork and the
                // connect_wifi_switch case both read this object.
                mNetworkType = (CustomToggleView) mFlipper.findViewById(isNewerAvatarVersion ? R.id.connect_wifi_switch : R.id.network_type);
                // Newer flow: hides the legacy rows and their dividers, then caches the
                // connect-list views and wires the share-content switch, the password switch and
                // the login button to this fragment.
                if (isNewerAvatarVersion) {
                    mNetworkType.setOnCheckedChangeListener(this);

                    mFlipper.findViewById(R.id.connection_icon_network).setVisibility(View.GONE);
                    mFlipper.findViewById(R.id.internet_layout).setVisibility(View.GONE);
                    mFlipper.findViewById(R.id.secure_network_layout).setVisibility(View.GONE);
                    mFlipper.findViewById(R.id.avatar_change_network_type_layout).setVisibility(View.GONE);
                    mFlipper.findViewById(R.id.connect_wifi_detail_layout).setVisibility(View.GONE);
                    mFlipper.findViewById(R.id.remove_connections_layout).setVisibility(View.GONE);

                    mFlipper.findViewById(R.id.avatar_change_network_type_layout_divider).setVisibility(View.GONE);
                    mFlipper.findViewById(R.id.remove_connections_layout_divider).setVisibility(View.GONE);
                    mFlipper.findViewById(R.id.connect_wifi_layout_divider).setVisibility(View.GONE);

                    mConnectWiFiLayout = mFlipper.findViewById(R.id.connect_wifi_layout);
                    mProgressContainer3 = mFlipper.findViewById(R.id.connect_wifi_progress_layout);
                    mConnectWiFiDetailLayout = mFlipper.findViewById(R.id.connect_wifi_detail_layout);
                    mConnectWiFiListContainer = mFlipper.findViewById(R.id.connect_wifi_list_container);
                    mConnectWiFiListLayout = mFlipper.findViewById(R.id.connect_wifi_list_layout);
                    mShareContentLoginSwitch = (CustomToggleView) mFlipper.findViewById(R.id.share_content_switch_login);
                    mShareContentLoginSwitch.setOnCheckedChangeListener(this);
                    ((CustomToggleView) mFlipper.findViewById(R.id.connect_wifi_password_switch)).setOnCheckedChangeListener(this);


                    mConnectWiFiLogin = (TextView) mFlipper.findViewById(R.id.connect_wifi_login);
                    mConnectWiFiLogin.setOnClickListener(this);
                    mWiFiLoginPsw = (EditText) mFlipper.findViewById(R.id.connect_wifi_password);
                } else {
                    // Older flow: the info button jumps to page 7, and the toggle reads hotspot
                    // when off and home network when on.
                    mFlipper.findViewById(R.id.network_type_info).setOnClickListener(this);
                    mNetworkType.setOffText(getString(R.string.hotspot));
                    mNetworkType.setOnText(getString(R.string.home_network));
                }
                // Only the hotspot page that matches the version is shown; the other one is
                // hidden.
                mActivity.setVisibility(mFlipper.findViewById(R.id.flipper_hotspot_new), isNewerAvatarVersion ? View.VISIBLE : View.GONE);
                mActivity.setVisibility(mFlipper.findViewById(R.id.flipper_hotspot_old), isNewerAvatarVersion ? View.GONE : View.VISIBLE);

            }

            // Collapses the extra network layouts and the change/remove rows while keeping the
            // connect layout visible.
            if(!mIsKorra){
                mActivity.setVisibility(mSettingNetworkLayout2, View.GONE);
                mActivity.setVisibility(mSettingNetworkLayout3, View.GONE);
                mActivity.setVisibility(mConnectWiFiLayout, View.VISIBLE);
                mActivity.setVisibility(mRemoveConnectionsLayout, View.GONE);
                mActivity.setVisibility(mChangeNetworkSetup, View.GONE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any exception while inflating or wiring views is logged, and null is returned as the
        // fragment view.
        try {
            final boolean isPhone = ((AvatarOnBoardingActivity) getActivity()).isPhone();
            // Chooses the phone or tablet layout; the two jump-to-settings buttons are wired only
            // on tablets.
            mFlipper = (CustomViewFlipper) inflater.inflate(isPhone ? R.layout.avatar_on_boarding_fragment : R.layout.avatar_on_boarding_fragment_pad,
                    null);

            mStuffPage = (RelativeLayout) mFlipper.findViewById(R.id.avatar_stuff_layout);
            if (!isPhone) {
                View view = mFlipper.findViewById(R.id.jump_to_setting);
                view.setOnClickListener(this);
                view = mFlipper.findViewById(R.id.jump_to_setting_2);
                view.setOnClickListener(this);
            }
            mWifiConfigPanel = (LinearLayout) mFlipper.findViewById(R.id.wifi_config_panel);

            mNetworkConfirmLayout = mFlipper.findViewById(R.id.network_pwd_confirm_layout);
            mNetworkPsw = (EditText) mFlipper.findViewById(R.id.network_pwd);
            // Both password fields share one watcher, so an edit in either one refreshes the
            // activity title state through updateRightMenu.
            mNetworkPsw.addTextChangedListener(pwsChangeTextWatcher);
            mNetworkPswConfirm = (EditText) mFlipper.findViewById(R.id.network_pwd_confirm);
            mNetworkPswConfirm.addTextChangedListener(pwsChangeTextWatcher);
            // A focus change on the confirm field runs only the length check (neutral), so a
            // mismatch is not flagged while the user moves between the fields.
            mNetworkPswConfirm.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    validatePassword(true);
                }
            });
            // Both show-password toggles route to onCheckedChanged, which swaps the text
            // transformation and, for the network one, the confirm field's visibility.
            mShowPassword = (CustomToggleView) mFlipper.findViewById(R.id.show_password_network);
            mShowPassword.setOnCheckedChangeListener(this);
            mShowPasswordLogin = (CustomToggleView) mFlipper.findViewById(R.id.show_password_login);
            mShowPasswordLogin.setOnCheckedChangeListener(this);
            mWiFiName = (EditText) mFlipper.findViewById(R.id.avatar_wifi_name);
            mAvatarName = (TextView) mFlipper.findViewById(R.id.avatar_setting_network_name);
            mSecuritySelectPanel = (LinearLayout) mFlipper.findViewById(R.id.security_select_panel);
            // The security spinner panel and the left network panel both start hidden.
            mSecuritySelectPanel.setVisibility(View.GONE);
            mSecurityType = (Spinner) mFlipper.findViewById(R.id.security_type);
            mLeftNetwork = mFlipper.findViewById(R.id.avatar_network_left);
            mLeftNetwork.setVisibility(View.GONE);
            mRightNetwork = mFlipper.findViewById(R.id.avatar_network_right);


            mResetPage = (LinearLayout) mFlipper.findViewById(R.id.reset_layout);
            mAvatarConnect = (TextView) mFlipper.findViewById(R.id.connect);
            mAvatarConnect.setOnClickListener(this);
            mProgressContainer = (ViewGroup) mFlipper.findViewById(R.id.hotspot_list_progress_container);
            mProgress = mFlipper.findViewById(R.id.hotspot_list_progress);
            mConnectProgress = mFlipper.findViewById(R.id.connecting_progressbar);
            mLoginWiFiName = (TextView) mFlipper.findViewById(R.id.login_wifi_name);
            mLoginPsw = (EditText) mFlipper.findViewById(R.id.network_login_pwd);
            // Buttons on the connect-back page: go_to_wifi_setting opens the list page and
            // activity_avatar_device starts a local login.
            mWifiConnectBackPage = (RelativeLayout) mFlipper.findViewById(R.id.wifi_connect_back);
            mGotoNetWorksetting = (Button) mWifiConnectBackPage.findViewById(R.id.go_to_wifi_setting);
            mActvityDevice = (Button) mWifiConnectBackPage.findViewById(R.id.activity_avatar_device);
            mGotoNetWorksetting.setOnClickListener(this);
            mActvityDevice.setOnClickListener(this);
            mAvatarConnectInfo = (TextView) mFlipper.findViewById(R.id.avatar_connect_info);
            mAvatarConnectWifiFailedInfo = (TextView) mFlipper.findViewById(R.id.connect_wifi_failed_info);
            mSsidNetworkListItemTextView = (TextView) mFlipper.findViewById(R.id.ssid_network_list_item_text_view);
            mStep2ExplainTextView = (TextView) mFlipper.findViewById(R.id.add_avatar_manual_step2_explain);
            mStep3ExplainTextView = (TextView) mFlipper.findViewById(R.id.add_avatar_manual_step3_explain);

            mFooterTextView = (TextView) mFlipper.findViewById(R.id.footer_text);
            mAvatarSSIDInfo = (TextView) mFlipper.findViewById(R.id.avatar_ssid_info);

            mSaveAvatarInfoButton = (Button) mFlipper.findViewById(R.id.avatar_network_save_change);
            mSaveAvatarInfoButton.setOnClickListener(this);
            mShowPasswordTitle = mFlipper.findViewById(R.id.show_password_network_title);
            mLeftPanelHotspot = (RelativeLayout) mFlipper.findViewById(R.id.left_panel_hotspot);
            mRightPanelHotspot = mFlipper.findViewById(R.id.right_panel_hotspot);
            mRightImageViewHotspot = (ImageView) mFlipper.findViewById(R.id.avatar_setting_right_image_hotspot);
            mLeftPanelLogin = (RelativeLayout) mFlipper.findViewById(R.id.left_panel_login);
            mRightPanelLogin = mFlipper.findViewById(R.id.right_panel_login);
            mRightImageViewLogin = (ImageView) mFlipper.findViewById(R.id.avatar_setting_right_image_login);
            mLeftPanelInfo = (RelativeLayout) mFlipper.findViewById(R.id.left_panel_info);
            mRightPanelInfo = mFlipper.findViewById(R.id.right_panel_info);
            mRightImageViewInfo = (ImageView) mFlipper.findViewById(R.id.avatar_setting_right_image_info);
            mLeftPanelWiFiLogin = (RelativeLayout) mFlipper.findViewById(R.id.left_panel_wifi_login);
            mRightPanelWiFiLogin = mFlipper.findViewById(R.id.right_panel_wifi_login);
            mRightImageViewWiFiLogin = (ImageView) mFlipper.findViewById(R.id.avatar_setting_right_image_wifi_login);
            mLeftPanelWiFiNew = (RelativeLayout) mFlipper.findViewById(R.id.left_panel_hotspot_new);
            mRightPanelWiFiNew = mFlipper.findViewById(R.id.right_panel_hotspot_new);
            mRightImageViewWiFiNew = (ImageView) mFlipper.findViewById(R.id.avatar_setting_right_image_hotspot_new);
            mAvatarNetworkContent = (LinearLayout) mFlipper.findViewById(R.id.avatar_network_content);
            mShowPwdLayout = (ViewGroup) mFlipper.findViewById(R.id.show_password_network_layout);
            mNetworkTypeTitle = (TextView) mFlipper.findViewById(R.id.network_type_title);
            mWifiFailedHeader = (TextView) mFlipper.findViewById(R.id.wifi_failed_header);

            View v = mFlipper.findViewById(R.id.avatar_network_container);
            if (v != null) {
                // Tapping empty space closes the soft keyboard and, after a 700 ms delay on the
                // shared handler, runs the full validation so length and mismatch errors show on
                // the fields.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mFlipper.getWindowToken(), 0);
                        if (mHandler == null) {
                            mHandler = new Handler();
                        }
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                validatePassword(false);
                            }
                        }, 700);
                    }
                });
            }
            View connectWifiTitle = mFlipper.findViewById(R.id.connect_wifi_title);
            if (connectWifiTitle != null) {
                connectWifiTitle.setSelected(true);
            }
            if (mSaveAvatarInfoButton != null) {
                mSaveAvatarInfoButton.setSelected(true);
            }

            // These views are cached only while mIsKorra is false; onActivityCreated then hides
            // most of them.
            if(!mIsKorra) {
                mSettingNetworkLayout2 = (LinearLayout) mFlipper.findViewById(R.id.active_network_layout_2);
                mSettingNetworkLayout3 = (LinearLayout) mFlipper.findViewById(R.id.active_network_layout_3);

                mRemoveConnectionsLayout = mFlipper.findViewById(R.id.remove_connections_layout);
                mChangeNetworkSetup = mFlipper.findViewById(R.id.avatar_change_network_type_layout);
            }

        } catch (Exception e) {
            Log.e(tag, "onCreateView()", e);
            return null;
        }
        return mFlipper;
    }

    /**
     * Only afterTextChanged does work; the other two callbacks are required by TextWatcher.
     */
    private TextWatcher pwsChangeTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateRightMenu();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Dispatches button taps by view id. Several cases fall back to the activity's local login
        // when there is nothing to connect or apply.
        switch (v.getId()) {
            case R.id.connect:
            case R.id.connect_wifi_login:
                if (mWiFiListAdapter != null) {
                    // The older flow takes the home flag from the network toggle. The newer flow
                    // replaces it below with the share-content switch, since isHomeNetwork returns
                    // false there.
                    boolean isHomeNetwork = isHomeNetwork();
                    String password = null;
                    if (isNewerAvatarVersion) {
                        if (mWiFiLoginPsw != null && mWiFiLoginPsw.getText() != null) {
                            password = mWiFiLoginPsw.getText().toString();
                        }
                        if (mShareContentLoginSwitch != null) {
                            isHomeNetwork = mShareContentLoginSwitch.isChecked();
                        }
                    } else {
                        // Older flow: shows the inline spinner and blanks and disables the connect
                        // button; resetConnectView, also reached through
                        // connectWiFiCompleted(false), restores it.
                        if (mConnectProgress != null) {
                            mConnectProgress.setVisibility(View.VISIBLE);
                        }
                        if (mConnectProgress != null) {
                            mAvatarConnect.setText("");
                            mAvatarConnect.setClickable(false);
                        }
                        if (mLoginPsw != null && mLoginPsw.getText() != null) {
                            password = mLoginPsw.getText().toString();
                        }
                    }
                    // The selection comes from onItemClick. A present EditText yields "" rather
                    // than null, so an empty password still reaches the loader; password stays
                    // null only when the field or its text is missing.
                    WiFiClientAccessPoint wiFiClientAccessPoint = mWiFiListAdapter.getSelectedWiFi();

                    if (wiFiClientAccessPoint != null && password != null) {
                        // Hands the password, security mode, MAC and home flag to the loader and
                        // passes the SSID as the execute argument.
                        new ConnectWiFiAccessPointLoader(this, password, wiFiClientAccessPoint.getSecurityMode(), wiFiClientAccessPoint.getMAC(), isHomeNetwork)
                                .execute(wiFiClientAccessPoint.getSSID());
                    } else {
                        // With no selected access point or no password the tap becomes a local
                        // login instead.
                        AvatarOnBoardingFragment.this.mActivity.localLogin();
                    }
                } else {
                    AvatarOnBoardingFragment.this.mActivity.localLogin();
                }
                break;

            case R.id.avatar_network_save_change:
                // Full validation, covering length and confirmation, must pass before the confirm
                // dialog appears; failures leave error marks on the fields.
                if (validatePassword(false)) {
                    showSecurityConnectDialog();
                }
                break;

            case R.id.jump_to_setting:
            case R.id.jump_to_setting_2:
                if (mActivity != null) {
                    // Opens the system Wi-Fi settings screen.
                    mActivity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
                break;

            case R.id.go_to_wifi_setting:
                // Shows page 2 with the flag set. Only the older flow fetches the list here; the
                // newer flow loads it when the uplink switch is turned on.
                showChild(2, true);
                if (!isNewerAvatarVersion) {
                    new GetWiFiClientListLoader(this).execute();
                }
                break;
            case R.id.activity_avatar_device:
                AbstractFragmentActivity.AbstractFragmentActivityListener listener = null;

                // Inside first setup without an account, a completed login makes the device the
                // host, releases the view flow and finishes with a slide animation; in other cases
                // a null listener is passed to localLogin.
                boolean addAvatarAlone = getActivity() instanceof AvatarOnBoardingActivity && ((AvatarOnBoardingActivity) getActivity()).isPartOfDeviceFirstSetupDontHaveAccount();

                if (addAvatarAlone) {
                    listener = new AbstractFragmentActivity.AbstractFragmentActivityListener() {
                        @Override
                        public void onLocalLoginCompleted(Device device) {

                            DeviceManager.getInstance().setHostDevice(device);
                            if (getActivity() instanceof AbstractActivity) {
                                ((AbstractActivity) getActivity()).releaseViewFlow();
                            }
                            mActivity.finish();
                            mActivity.overridePendingTransition(R.anim.slide_left_in_medium, R.anim.slide_left_out_medium);
                        }
                    };
                }
                mActivity.localLogin(listener);
                break;

            case R.id.network_type_info:
                showChild(7);
                break;


        }

    }

    @Override
    public void onCheckedChanged(View v, boolean isChecked) {

        // Checked means show the password as plain text. The confirm field is then hidden with
        // INVISIBLE, which keeps its space, because validateNetworkPassword copies the password
        // into it.
        int visibility = isChecked ? View.INVISIBLE : View.VISIBLE;
        TransformationMethod transFormationMethod = isChecked ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance();
        switch (v.getId()) {

            case R.id.show_password_network:
                if (mActivity != null) {
                    mActivity.setVisibility(mNetworkConfirmLayout, visibility);
                }
                if (mNetworkPsw != null) {
                    mNetworkPsw.setTransformationMethod(transFormationMethod);
                    // Places the cursor at the end of the text after the transformation changes.
                    mNetworkPsw.setSelection(mNetworkPsw.length());
                }
                break;

            case R.id.show_password_login:
                if (mLoginPsw != null) {
                    mLoginPsw.setTransformationMethod(transFormationMethod);
                    mLoginPsw.setSelection(mLoginPsw.length());
                }
                break;

            case R.id.connect_wifi_password_switch:
                if (mWiFiLoginPsw != null) {
                    mWiFiLoginPsw.setTransformationMethod(transFormationMethod);
                    mWiFiLoginPsw.setSelection(mWiFiLoginPsw.length());
                }
                break;

            // Uplink switch in the newer flow. Whatever state the switch ends in after any forced
            // revert below is what SetWiFiUpLinkStatusLoader sends, as "true" or "false".
            case R.id.connect_wifi_switch:
                if (!isChecking) {
                    // Switched off: shows the detail layout and hides the list. If
                    // prepareGoToNetworkConnectionSetup refuses, the switch is forced back on and
                    // true is sent.
                    if (!isChecked) {
                        mActivity.setVisibility(mConnectWiFiLayout, View.VISIBLE);
                        mActivity.setVisibility(mConnectWiFiDetailLayout, View.VISIBLE);
                        mActivity.setVisibility(mConnectWiFiListContainer, View.GONE);

                        if (!prepareGoToNetworkConnectionSetup()) {
                            isChecking = true;
                            mNetworkType.setChecked(true);
                            isChecking = false;
                            isChecked = true;
                        }
                    } else {
                        // Switched on without a network connection: shows the stored no-network
                        // dialog, or creates and stores one. The method then returns before any
                        // uplink status is sent.
                        if (!mActivity.mNetworkConnected.get()) {
                            AlertDialog networkDialog = ((AvatarSettingsActivity) mActivity).getNetworkDialog();
                            if (networkDialog == null) {
                                ((AvatarSettingsActivity) mActivity).setNetworkDialog(DialogUtils.error(mActivity, getString(R.string.avatar_setting),
                                        getString(R.string.alert_no_network_msg), null));
                            } else {
                                if (!networkDialog.isShowing()) {
                                    networkDialog.show();
                                }
                            }
                            return;
                        }
                        // Allowed: shows the list container with its progress view and starts
                        // fetching; showWiFiClientList later swaps the progress for the list.
                        if (prepareGoToNetworkConnectionSetup()) {
                            mActivity.setVisibility(mConnectWiFiLayout, View.VISIBLE);
                            mActivity.setVisibility(mConnectWiFiListContainer, View.VISIBLE);
                            mActivity.setVisibility(mConnectWiFiListLayout, View.GONE);
                            mActivity.setVisibility(mConnectWiFiDetailLayout, View.GONE);
                            mActivity.setVisibility(mProgressContainer3, View.VISIBLE);
                            isChecking = true;
                            mNetworkType.setChecked(true);
                            isChecking = false;
                            new GetWiFiClientListLoader(this).execute();
                        } else {
                            // Refused: the switch is forced back off and false is sent.
                            isChecking = true;
                            mNetworkType.setChecked(false);
                            isChecking = false;
                            isChecked = false;
                        }

                    }

                    new SetWiFiUpLinkStatusLoader(mActivity, String.valueOf(isChecked)).execute();
                }
                break;

            case R.id.share_content_switch_login:
                if (!isChecking) {

                    // Turning sharing on asks for confirmation. The positive button, labelled no,
                    // keeps the switch on, and the negative button, labelled yes, turns it off.
                    // Turning it off needs no prompt.
                    if (isChecked) {

                        AlertDialog dialog = DialogUtils.confirm(mActivity, null,
                                mActivity.getString(R.string.avatar_setting), mActivity.getString(R.string.share_content_info), null, null, -1, -1);
                        dialog.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                isChecking = true;
                                mShareContentLoginSwitch.setChecked(true);
                                isChecking = false;
                                dialog.cancel();
                            }
                        });
                        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, mActivity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                isChecking = true;
                                mShareContentLoginSwitch.setChecked(false);
                                isChecking = false;
                            }
                        });

                    } else {
                        // Re-sets the off state inside the isChecking guard so this case is not
                        // re-entered.
                        isChecking = true;
                        mShareContentLoginSwitch.setChecked(false);
                        isChecking = false;
                    }
                }
                break;
        }

    }


    /**
     * Index of the flipper page on screen. It returns 0 when there is no flipper or the lookup
     * throws, so callers such as updateRightMenu cannot tell that case from page 0.
     */
    @Override
    public int getCurrentPage() {
        try {
            if (mFlipper != null) {
                return mFlipper.getDisplayedChild();
            }
        } catch (Exception e) {
            Log.e(tag, "getCurrentPage()", e);
        }
        return 0;
    }

    /**
     * The message depends on whether both password fields are empty. The negative button only
     * closes the dialog.
     */
    public void showSecurityConnectDialog() {
        final boolean isEmptySecurity = validateNetworkPasswordIsNull();
        AlertDialog dialog = DialogUtils.confirm(mActivity, null, mActivity.getString(R.string.new_app_name),
                isEmptySecurity ? mActivity.getString(R.string.avatar_security_waring) : mActivity.getString(R.string.confirm_change_waring), null,
                null, R.string.ok, R.string.cancel);
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, mActivity.getString(R.string.go_to_network_setup), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.continue_to_my_cloud), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A non-empty, valid password applies the new key. Otherwise a changed SSID is
                // applied alone, and with neither the flipper moves to page 6; a non-empty but
                // invalid password also takes this else path. Example: with no password and the
                // name edited from Home to Home2, only the SSID change is sent.
                if (!isEmptySecurity && validateNetworkPassword()) {
                    setSecurityKey(true);
                } else {
                    if (isWiFiNameChanged()) {
                        setSecurityKeyOnlyChangeSSIDNanme();
                    } else {
                        showChild(6);
                    }
                }

            }
        });
        dialog.show();
    }

    /**
     * Loads the device's reported SSID, security type, mode and name into the form and records
     * ssid as the rename baseline.
     */
    public void changAvatarSSIDName(String ssid, String securityType, boolean isHomemode, String avatarName) {
        if (mWiFiName != null) {
            mWiFiName.setText(ssid);
            mCurrentWiFiName = ssid;
            mAvatarSSIDInfo.setText(ssid);
        }
        if ((!StringUtils.isEmpty(securityType)) && mSecurityType != null) {
            // Compares against every SECURITY_VALUE entry; if several match, the last one wins,
            // and an unmatched type leaves mCurrentSecurityMode and the spinner as they were.
            for (int i = 0; i < GlobalConstant.SECURITY_VALUE.length; i++) {
                if (StringUtils.isEquals(securityType, GlobalConstant.SECURITY_VALUE[i])) {
                    mCurrentSecurityMode = i;
                    mSecurityType.setSelection(mCurrentSecurityMode, true);
                }
            }
        }
        // Password fields are emptied and their errors cleared, so reloaded settings show no
        // earlier key or error mark.
        if (mNetworkPsw != null) {
            mNetworkPsw.setText("");
            mNetworkPsw.setError(null);
        }
        if (mNetworkPswConfirm != null) {
            mNetworkPswConfirm.setText("");
            mNetworkPswConfirm.setError(null);
        }
        // The older flow stops here, so the switch state and the avatar name label are set only in
        // the newer flow.
        if (!isNewerAvatarVersion) {
            return;
        }
        if (mNetworkType != null) {
            // Syncs the switch to the reported mode inside the isChecking guard. Home mode then
            // starts loading the client list, just as the switch handler does on a user tap.
            isChecking = true;
            mNetworkType.setChecked(isHomemode);
            isChecking = false;
            if (mActivity != null) {
                if (isHomemode) {
                    mActivity.setVisibility(mConnectWiFiLayout, View.VISIBLE);
                    mActivity.setVisibility(mConnectWiFiListContainer, View.VISIBLE);
                    mActivity.setVisibility(mConnectWiFiListLayout, View.GONE);
                    mActivity.setVisibility(mConnectWiFiDetailLayout, View.GONE);
                    mActivity.setVisibility(mProgressContainer3, View.VISIBLE);
                    new GetWiFiClientListLoader(this).execute();
                } else {
                    mActivity.setVisibility(mConnectWiFiDetailLayout, View.VISIBLE);
                }
            }
        }
        if (mAvatarName != null) {
            mAvatarName.setText(avatarName);
        }
    }

    public void getAvatarSSIDName() {
        new GetAvatarSSIDLoader(this).execute();
    }

    /**
     * An empty password with an unchanged name leaves nothing to apply and goes straight to local
     * login. Otherwise the activity applies the password, confirmation and name with
     * SECURITY_TYPE[2].
     */
    public void setSecurityKey(boolean showSpinner) {

        if (mNetworkPsw.getText().length() < 1 && !isWiFiNameChanged()) {
            AvatarOnBoardingFragment.this.mActivity.localLogin();
        } else {
            mActivity.setSecurityKey(mNetworkPsw, mNetworkPswConfirm, mWiFiName,
                    GlobalConstant.SECURITY_TYPE[2], showSpinner, false);
        }
    }

    /**
     * Hands all three fields to the activity with SECURITY_TYPE[0] and true for the last argument.
     */
    public void setSecurityKeyOnlyChangeSSIDNanme() {
        mActivity.setSecurityKeyOnlyChageSSIDName(mNetworkPsw, mNetworkPswConfirm, mWiFiName,
                GlobalConstant.SECURITY_TYPE[0], true);
    }

    public void onConnectionChanged(final String ssid) {
        // Acts only on pages 3 to 5. In home-network mode it reacts when the newly connected ssid
        // matches the selected access point, ignoring case. In the other mode it reacts when ssid
        // matches the edited device name, shows that name and moves to page 6.
        if (getCurrentPage() == 3 || getCurrentPage() == 4 || getCurrentPage() == 5) {
            //filter ssid
            if (isHomeNetwork()) {
                if (mWiFiListAdapter != null) {
                    WiFiClientAccessPoint selectWiFi = mWiFiListAdapter.getSelectedWiFi();
                    if (selectWiFi != null && selectWiFi.getSSID() != null && ssid != null && ssid.equalsIgnoreCase(selectWiFi.getSSID())) {
                        final Device device = mActivity.getWdFileManager().getAvatarDevice();
                        if (device != null) {
                            String deviceName = device.getDeviceName(mActivity.getWdApplication());
                            // An empty device name or model name falls back to one fixed default
                            // string before the IP lookup starts.
                            device.deviceName = StringUtils.isEmpty(deviceName) ? "My Passport" : deviceName;
                            String modelName = device.deviceType != null && !StringUtils.isEmpty(device.deviceType.modelName) ? device.deviceType.modelName : "My Passport";
                            if (device.deviceType != null) {
                                device.deviceType.modelName = modelName;
                            }
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new AvatarDeviceGetIpLoader(mActivity, device, null, true).execute();
                                }
                            });
                        }
                        // Unregistering the activity as connection listener stops later connection
                        // events from repeating this work.
                        mActivity.getWdFileManager().removeConnectionListener(AvatarOnBoardingFragment.this.mActivity);
                    }
                }
            } else {
                if (mWiFiName != null && mWiFiName.getText().toString() != null && ssid != null && ssid.equalsIgnoreCase(mWiFiName.getText().toString())) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAvatarSSIDInfo.setText(ssid);
                            showChild(6);
                        }
                    });
                    // Same unregistration after the rename has been matched.
                    mActivity.getWdFileManager().removeConnectionListener(AvatarOnBoardingFragment.this.mActivity);
                }

            }

        }
    }

    /**
     * The negative button advances one page, retitles and fetches the client list. The positive
     * button applies the key when validation passes, or else logs in locally.
     */
    public void showConnectDialog() {
        AlertDialog dialog = DialogUtils.confirm(mActivity, null, mActivity.getString(R.string.new_app_name),
                mActivity.getString(R.string.connect_to_network), null, null, R.string.continue_to_my_cloud, R.string.go_to_network_setup);
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, mActivity.getString(R.string.go_to_network_setup), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AvatarOnBoardingFragment.this.showNext();
                ((AvatarOnBoardingActivity) mActivity).changeTitle();
                new GetWiFiClientListLoader(AvatarOnBoardingFragment.this).execute();
            }
        });
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.continue_to_my_cloud), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (validateNetworkPassword()) {
                    AvatarOnBoardingFragment.this.setSecurityKey(true);
                } else {
                    AvatarOnBoardingFragment.this.mActivity.localLogin();
                }
            }
        });
        dialog.show();
    }

    public boolean isWiFiNameChanged() {
        // Example: with baseline Home, a field holding Home gives false and Home2 gives true. A
        // null or empty baseline gives false whatever was typed.
        if (mWiFiName != null && mWiFiName.getText() != null && mCurrentWiFiName != null && mCurrentWiFiName.length() > 0) {
            return !StringUtils.isEquals(mCurrentWiFiName, mWiFiName.getText().toString());
        }
        return false;
    }

    public boolean validateNetworkPassword() {
        // With show-password on, the confirm field is hidden, so it is overwritten with the
        // password and only the first field is checked; otherwise the activity checks both.
        if (mShowPassword.isChecked()) {
            mNetworkPswConfirm.setText(mNetworkPsw.getText().toString());
            return mActivity.validateNetworkPassword(mNetworkPsw);
        } else {
            return mActivity.validateNetworkPassword(mNetworkPsw, mNetworkPswConfirm);
        }

    }

    /**
     * True when both password fields are empty, and also when either view is missing.
     */
    private boolean validateNetworkPasswordIsNull() {
        if (mNetworkPsw != null && mNetworkPswConfirm != null) {
            String security = mNetworkPsw.getEditableText().toString();
            String confirmSecurity = mNetworkPswConfirm.getEditableText().toString();
            return StringUtils.isEmpty(security) && StringUtils.isEmpty(confirmSecurity);
        }
        return true;
    }

    /**
     * Rotation re-applies the tablet margins and weights; phones skip changeWeight.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        onConfigurationChangedFullScreen(newConfig.orientation);

        if (mActivity != null && !mActivity.isPhone()) {
            changeWeight(newConfig.orientation);

        }
    }

    /**
     * A large pad in portrait hides all right panels. In other cases they are shown and each left
     * panel gets weight 1.5 in portrait or 2.0 in landscape, with one params object shared by all
     * five panels.
     */
    void changeWeight(int orientation) {
        if (mActivity.isLargePad() && orientation == Configuration.ORIENTATION_PORTRAIT) {
            mActivity.setVisibility(mRightPanelHotspot, View.GONE);
            mActivity.setVisibility(mRightPanelLogin, View.GONE);
            mActivity.setVisibility(mRightPanelInfo, View.GONE);
            mActivity.setVisibility(mRightPanelWiFiLogin, View.GONE);
            mActivity.setVisibility(mRightPanelWiFiNew, View.GONE);
        } else {
            mActivity.setVisibility(mRightPanelHotspot, View.VISIBLE);
            mActivity.setVisibility(mRightPanelLogin, View.VISIBLE);
            mActivity.setVisibility(mRightPanelInfo, View.VISIBLE);
            mActivity.setVisibility(mRightPanelWiFiLogin, View.VISIBLE);
            mActivity.setVisibility(mRightPanelWiFiNew, View.VISIBLE);
            LinearLayout.LayoutParams leftLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, orientation == Configuration.ORIENTATION_PORTRAIT ? 1.5f : 2.0f);
            if (mLeftPanelHotspot != null) {
                mLeftPanelHotspot.setLayoutParams(leftLp);
            }
            if (mLeftPanelLogin != null) {
                mLeftPanelLogin.setLayoutParams(leftLp);
            }
            if (mLeftPanelInfo != null) {
                mLeftPanelInfo.setLayoutParams(leftLp);
            }
            if (mLeftPanelWiFiLogin != null) {
                mLeftPanelWiFiLogin.setLayoutParams(leftLp);
            }
            if (mLeftPanelWiFiNew != null) {
                mLeftPanelWiFiNew.setLayoutParams(leftLp);
            }

        }

    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The row's tag carries its access point; a row without a tag keeps the earlier selection.
        if (mWiFiListAdapter != null) {
            mWiFiListAdapter.getSelectedWiFi();
            if (view.getTag() != null) {
                mWiFiListAdapter.setSelectedWiFi((WiFiClientAccessPoint) view.getTag());
            }
            WiFiClientAccessPoint wiFiClientAccessPoint = mWiFiListAdapter.getSelectedWiFi();
            if (wiFiClientAccessPoint != null) {
                if (mLoginWiFiName != null) {
                    mLoginWiFiName.setText(wiFiClientAccessPoint.getSSID());
                }
                if (mLoginPsw != null) {
                    mLoginPsw.setText("");
                }
                ((AvatarOnBoardingActivity) mActivity).changeTitle();

                // Restores the connect button in case an earlier attempt left it disabled.
                resetConnectView();

                // open networks connect right away, secured ones ask for a password first
                if (wiFiClientAccessPoint != null && wiFiClientAccessPoint.getSecurityMode() != null
                        && GlobalConstant.SECURITY_VALUE[0].equalsIgnoreCase(wiFiClientAccessPoint
                        .getSecurityMode())) {
                    // Calls onClick with the flow's login button, so the connect path runs as if
                    // that button had been tapped.
                    onClick(isNewerAvatarVersion ? mConnectWiFiLogin : mAvatarConnect);
                } else {
                    // Secured networks need a password first: the newer flow shows page 8 and the
                    // older one advances one page.
                    if (isNewerAvatarVersion) {
                        showChild(8);
                    } else {
                        AvatarOnBoardingFragment.this.showNext();
                    }
                }
            }
        }
    }

    public void showWiFiClientList(List<WiFiClientAccessPoint> dataList) {
        // Ignored in the newer flow while the switch is off, for example when it was turned off
        // before the list arrived.
        if (isNewerAvatarVersion && !mNetworkType.isChecked()) {
            return;
        }
        if (dataList != null && dataList.size() > 0) {
            if (mWiFiListAdapter == null) {
                mWiFiListAdapter = new WiFiListAdapter(mActivity, dataList, false);
            } else {
                mWiFiListAdapter.updateWiFiList(dataList, false);
                mWiFiListAdapter.notifyDataSetChanged();
            }
            // Height fits every row: for instance, 3 networks with 48 px rows and 1 px dividers
            // give 3*48 + 3*1 = 147 px, and only the newer flow applies it to the list.
            int height = (getResources().getDimensionPixelSize(R.dimen.avatar_wifi_list_item_height)) * dataList.size()
                    + getResources().getDimensionPixelSize(R.dimen.list_divider_height) * dataList.size();
            if (isNewerAvatarVersion) {
                mActivity.setVisibility(mConnectWiFiLayout, View.VISIBLE);
                mActivity.setVisibility(mProgressContainer3, View.GONE);
                mActivity.setVisibility(mConnectWiFiDetailLayout, View.GONE);
                mActivity.setVisibility(mConnectWiFiListLayout, View.VISIBLE);
                mActivity.setVisibility(mConnectWiFiListContainer, View.VISIBLE);

                mHotspotList.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, height));
            }
        } else {
            // Null or empty result: a toast, and in the newer flow the switch is forced off inside
            // the isChecking guard, so no uplink status is sent.
            Toast.makeText(mActivity, mActivity.getString(R.string.no_wifi_found), Toast.LENGTH_LONG).show();
            if (isNewerAvatarVersion) {
                isChecking = true;
                mNetworkType.setChecked(false);
                isChecking = false;
            }
        }
        // The older flow swaps its progress view for the list whether or not any networks were
        // found.
        if (!isNewerAvatarVersion) {
            mActivity.setVisibility(mProgressContainer, View.GONE);
            mActivity.setVisibility(mHotspotList, View.VISIBLE);
        }
    }

    public void hideProgressBar() {
        mActivity.setVisibility(mProgressContainer, View.GONE);
    }

    /**
     * On tablets the Wi-Fi panel gets a top margin of 30 in landscape or 100 otherwise, plus a
     * left margin from resources. The left and right network panels share one params object, with
     * weight 1 in landscape or 4 in portrait. Failures, such as a cast error on the panel's
     * params, are logged.
     */
    public void onConfigurationChangedFullScreen(int orientation) {
        try {
            if (!mActivity.isPhone() && mWifiConfigPanel != null) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mWifiConfigPanel.getLayoutParams();
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    lp.topMargin = 30;
                } else {
                    lp.topMargin = 100;
                }
                lp.leftMargin = (int) getResources()
                        .getDimension(R.dimen.avatar_onboarding_network_wifi_panel_margin_left);
                mWifiConfigPanel.setLayoutParams(lp);
            }


            if (mLeftNetwork != null && mRightNetwork != null) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    lp.weight = 1f;
                } else {
                    lp.weight = 4f;
                }
                mLeftNetwork.setLayoutParams(lp);
                mRightNetwork.setLayoutParams(lp);

            }

        } catch (Exception e) {
            Log.e(tag, "screenOrientationChanged", e);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Spinner position 0 disables both password fields and any other position enables them;
        // isSecurityTypeChange uses the same position-0 rule.
        switch (parent.getId()) {
            case R.id.security_type:

                if (mNetworkPsw != null) {
                    mNetworkPsw.setEnabled(position == 0 ? false : true);
                }
                if (mNetworkPswConfirm != null) {
                    mNetworkPswConfirm.setEnabled(position == 0 ? false : true);
                }
                break;

        }

    }

    /**
     * Only the older flow can report home network. The newer flow returns false, and onClick reads
     * the share-content switch there instead.
     */
    public boolean isHomeNetwork() {
        return !isNewerAvatarVersion && mNetworkType != null && mNetworkType.isChecked();
    }

    public boolean isSecurityTypeChange() {
        return mSecurityType != null && mSecurityType.getSelectedItemPosition() != 0;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    private void updateRightMenu() {
        // Only on page 1: asks the activity for the specified title with true when both fields are
        // empty or a view is missing, and with false once either field holds text.
        if (getCurrentPage() == 1) {
            if (mNetworkPsw != null && mNetworkPswConfirm != null) {
                String security = mNetworkPsw.getEditableText().toString();
                String confirmSecurity = mNetworkPswConfirm.getEditableText().toString();
                if (StringUtils.isEmpty(security) && StringUtils.isEmpty(confirmSecurity)) {
                    mActivity.changeSpecifiedTitle(true);
                } else {
                    mActivity.changeSpecifiedTitle(false);
                }
            } else {
                mActivity.changeSpecifiedTitle(true);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Drops any pending delayed validation so it cannot touch views after teardown.
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
            }
            // Empties and releases the flipper, then removes dialogs and requests garbage
            // collection; any failure is only logged.
            if (mFlipper != null) {
                mFlipper.removeAllViews();
                mFlipper = null;
            }
            DialogUtils.removeDialog(mActivity);
            DialogUtils.clearDialogs();
            System.gc();
        } catch (Exception e) {
            Log.e(tag, "avatar on boarding fragment relase memory exception ", e);
        }
    }

    public void updateConnectInfo(String ssid) {
    }

    /**
     * Fills each failure text with ssid, or with the my_avatar_wifi string when ssid is empty. The
     * SSID info label keeps its previous text when ssid is empty.
     */
    public void updateConnectFailedInfo(String ssid) {
        if (mAvatarConnectWifiFailedInfo != null) {
            mAvatarConnectWifiFailedInfo.setText(getString(R.string.phone_connect_wifi_failed, ssid));
        }

        if (mSsidNetworkListItemTextView != null) {
            if (!StringUtils.isEmpty(ssid)) {
                mSsidNetworkListItemTextView.setText(ssid);
            } else {
                mSsidNetworkListItemTextView.setText(R.string.my_avatar_wifi);
            }
        }

        if (mFooterTextView != null) {
            if (!StringUtils.isEmpty(ssid)) {
                mFooterTextView.setText(getString(R.string.avatar_onboarding_failed_footer, ssid));
            } else {
                mFooterTextView.setText(getString(R.string.avatar_onboarding_failed_footer, getString(R.string.my_avatar_wifi)));
            }
        }

        if (mStep2ExplainTextView != null) {
            if (!StringUtils.isEmpty(ssid)) {
                mStep2ExplainTextView.setText(getString(R.string.add_avatar_manual_step2_explain, ssid));
            } else {
                mStep2ExplainTextView.setText(getString(R.string.add_avatar_manual_step2_explain, getString(R.string.my_avatar_wifi)));
            }
        }

        if (mStep3ExplainTextView != null) {
            if (!StringUtils.isEmpty(ssid)) {
                mStep3ExplainTextView.setText(getString(R.string.add_avatar_manual_step3_explain, ssid));
            } else {
                mStep3ExplainTextView.setText(getString(R.string.add_avatar_manual_step3_explain, getString(R.string.my_avatar_wifi)));
            }
        }
        if (mWifiFailedHeader != null) {
            // The header is hidden with INVISIBLE, keeping its space, when no password was
            // entered.
            mWifiFailedHeader.setVisibility(validateNetworkPasswordIsNull() ? View.INVISIBLE : View.VISIBLE);
        }
        if (mAvatarSSIDInfo != null && !StringUtils.isEmpty(ssid)) {
            mAvatarSSIDInfo.setText(ssid);
        }
    }

    public void showNetworkTypeTitle(boolean show) {
        // Sets the title view to GONE through the activity's visibility helper when an activity is
        // attached.
        if (mActivity != null) {
            mActivity.setVisibility(mNetworkTypeTitle, View.GONE);
        }

    }

    public void connectWiFiCompleted(boolean completed) {
        // On success the connect button is left as it is; on failure it is restored.
        if (!completed) {
            resetConnectView();
        }
    }

    public void resetConnectView() {
        // Uses the three views without null checks, so it relies on onCreateView having completed.
        mAvatarConnect.setText(R.string.connect);
        mAvatarConnect.setClickable(true);
        mConnectProgress.setVisibility(View.GONE);
    }

    /**
     * With neutral true only the length is checked. With false, the confirm field is also compared
     * when show-password is off. An empty password passes the length rule. Examples: "abc12" gives
     * a length error and false. With neutral false and the toggle off, "abcdefgh" against
     * "abcdefgx" gives a mismatch error and false. With neutral true, "abcdefgh" gives true
     * whatever is in the confirm field.
     */
    private boolean validatePassword(boolean neutral) {
        boolean validresult = false;
        String password = null, lengthError = null, confirmError = null;
        if (mNetworkPsw != null) {
            Editable pwd = mNetworkPsw.getText();
            if (pwd != null) {
                password = pwd.toString();
                if (!StringUtils.isEmpty(password) && password.length() < 8) {
                    lengthError = getString(R.string.validation_field_length, getString(R.string.Password), 8);
                }
            }
        }
        if (!StringUtils.isEmpty(lengthError)) {
            // Set before the neutral branch so that focus-change checks show the length error too.
            mNetworkPsw.setError(lengthError);
        }
        if (!neutral) {
            if (!mShowPassword.isChecked()) {
                Editable pwd = mNetworkPswConfirm.getText();
                if (pwd != null && !StringUtils.isEquals(password, pwd.toString())) {
                    confirmError = getString(R.string.set_security_code_error4);
                }
            }
            if (!StringUtils.isEmpty(lengthError)) {
                mNetworkPsw.setError(lengthError);
            }
            if (!StringUtils.isEmpty(confirmError)) {
                mNetworkPswConfirm.setError(confirmError);
            }
        }
        // The result is true only when neither the length error nor the mismatch error was
        // produced.
        if (StringUtils.isEmpty(lengthError) && StringUtils.isEmpty(confirmError)) {
            validresult = true;
        }
        return validresult;
    }
}
