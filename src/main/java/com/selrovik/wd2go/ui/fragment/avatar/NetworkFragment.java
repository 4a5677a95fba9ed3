package com.selrovik.wd2go.ui.fragment.avatar;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovik.android.domain.util.ConnectivityUtils;
import com.selrovik.android.service.core.WiFiAP;
import com.selrovik.ui.validationedittext.ValidationEditText;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WiFiClientAccessPoint;
import com.selrovik.wd2go.service.ScanDeviceService;
import com.selrovik.wd2go.ui.activity.AddAvatarManualActivity;
import com.selrovik.wd2go.ui.activity.AvatarSettingsActivity;
import com.selrovik.wd2go.ui.adapter.WiFiListAdapter;
import com.selrovik.wd2go.ui.loader.avatar.ConnectWiFiAccessPointLoader;
import com.selrovik.wd2go.ui.loader.avatar.DisconnectWiFiAccessPointLoader;
import com.selrovik.wd2go.ui.loader.avatar.GetRmbWiFiClientListLoader;
import com.selrovik.wd2go.ui.loader.avatar.GetWiFiClientListLoader;
import com.selrovik.wd2go.ui.loader.avatar.RemoveRmbWiFiLoader;
import com.selrovik.wd2go.ui.loader.avatar.SetWiFiUpLinkStatusLoader;
import com.selrovik.wd2go.ui.loader.korra.ChangeActiveNetworkLoader;
import com.selrovik.wd2go.ui.loader.korra.GetWiFiApsLoader;
import com.selrovik.wd2go.ui.widget.CustomToggleView;
import com.selrovik.wd2go.ui.widget.CustomViewFlipper;
import com.selrovik.wd2go.ui.widget.RefreshListView;
import com.selrovik.wd2go.ui.widget.ValidationTextWatcher;
import com.selrovik.wd2go.ui.widget.font.RobotoMediumTextView;
import com.selrovik.wd2go.ui.widget.font.RobotoRegularTextView;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MathUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NetworkFragment extends AbstractAvatarFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener,
        CustomToggleView.CustomToggleOnCheckedChangeListener {

    static final String tag = Log.getTag(NetworkFragment.class);

    /**
     * Prefixes matched against a raw security string in initSSIDName and returned by
     * getSecurityTypeByOrdinal. WPA2 has to be tested before WPA wherever both are checked,
     * because every WPA2 string also starts with WPA.
     */
    public static final String WPA = "WPA";
    public static final String WPA2 = "WPA2";

    public static final String NONE = "NONE";

    /**
     * Korra band settings filled by assignFromArguments. SSIDs are kept as given. Security modes
     * hold the SECURITY_TYPE label found at the index of the raw SECURITY_VALUE entry. Passwords
     * stay empty unless that index is above 0. These values are the baseline that the band-changed
     * checks compare the edit fields against, and the baseline that back navigation restores.
     */
    public String ssidFreq24;
    public String ssidFreq5;
    public String passwordFreq24 = "";
    public String passwordFreq5 = "";
    public String securityModeFreq24;
    public String securityModeFreq5;

    View mNetworkConfirmLayout = null;
    View mShowPasswordSsidLayout = null;

    /**
     * mNetworkPsw and mNetworkPswConfirm hold the device's own WiFi password on the secure network
     * page. mLoginPsw is the password typed on the older login page for a chosen network.
     */
    EditText mNetworkPsw = null;
    EditText mNetworkPswConfirm = null;
    EditText mLoginPsw = null;

    TextView mLabelNetworkPsw = null;
    TextView mLabelNetworkPswConfirm = null;
    TextView mLabelShowPwd = null;

    private ScrollView mScrollView;

    TextView mLoginWiFiName = null;
    TextView mAvailableNetwork1 = null;
    TextView mAvailableNetwork2 = null;

    /**
     * The text shows the connection type to the user. The tag holds the type string (Home Network,
     * Hotspot or Direct Connect) that most handlers read as the current state.
     */
    TextView mNetworkType = null;
    EditText mAvatarWiFiName = null;

    /**
     * Sections of the newer and Korra layout. The detail layout shows the current connection, the
     * list container shows the scan list with its own progress, and the name and password layouts
     * belong to the join flow.
     */
    View mConnectWiFiLayout = null;
    View mConnectWiFiDetailLayout = null;
    View mConnectWiFiListContainer = null;
    View mConnectWiFiListLayout = null;
    View mConnectWiFiNameLayout = null;
    View mShareContentLayout = null;
    View mConnectWiFiPasswordLayout = null;

    /**
     * mConnectWiFiSwitch turns the device's WiFi uplink on or off on the newer layout. The two
     * share switches carry the trusted flag used when a network is joined or rejoined.
     */
    CustomToggleView mConnectWiFiSwitch = null;
    CustomToggleView mShareContentSwitch = null;
    CustomToggleView mShareContentLoginSwitch = null;

    /**
     * All four lists share mWiFiListAdapter, so a selection made in any of them is the one onClick
     * reads back. List 1 holds the hotspot candidates, list 2 the home candidates and list 3 the
     * newer connect list. Each list has a progress container of the same suffix, and the
     * unnumbered list pairs with the unnumbered container.
     */
    RefreshListView mHotspotList = null;
    RefreshListView mHotspotList1 = null;
    RefreshListView mHotspotList2 = null;
    RefreshListView mHotspotList3 = null;
    ViewGroup mProgressContainer = null;
    ViewGroup mProgressContainer1 = null;
    ViewGroup mProgressContainer2 = null;
    ViewGroup mProgressContainer3 = null;
    WiFiListAdapter mWiFiListAdapter = null;

    /**
     * Remembered networks shown on page 9 for removal. They use a separate adapter, so their
     * selection stays apart from the join lists.
     */
    RefreshListView mRmbWiFiList = null;
    ViewGroup mRmbProgressContainer = null;
    View mRmbProgress = null;
    TextView mRmbProgressTitle;
    WiFiListAdapter mRmbWiFiListAdapter = null;
    /**
     * Set true when Home Network is applied. updateConnectFailedInfo uses it to choose the home
     * wording.
     */
    boolean mIsTrusted = false;
    /**
     * Records which info link opened page 10. Outside the settings activity, back from page 10
     * returns to page 2 when true and to page 6 when false.
     */
    boolean mShowInfo4List;
    private CustomToggleView mShowPassword = null;
    private CustomToggleView mNetworkTypeSwitch;

    /**
     * The network the device is currently joined to, taken from the arguments or set later; it is
     * null for direct connect. Handlers compare a tapped network with it, and they use its SSID,
     * MAC and security mode to rejoin or disconnect.
     */
    private WiFiClientAccessPoint selectedWiFiAccessPoint = null;

    /**
     * Index into GlobalConstant.SECURITY_TYPE, from 0 to 2. It is set by the popup items NONE_ID,
     * WPA_ID and WPA2_ID and by initSSIDName. The same index picks the child of the security
     * popup.
     */
    private int mCurrentSecurityMode = 0;
    /**
     * Holds one of the FREQUENCY_ ids once the band state is known, and 0 before that. Only
     * updateActiveNetworks or a successful change loader sets it.
     */
    private int mCurrentFrequencyType = 0;
    /**
     * Security mode read in initSSIDName. checkParamsChanged counts any difference from it as a
     * change.
     */
    private int mInitSecurityMode = 0;
    private String mAvatarSSID;
    private String mAvatarName;
    /**
     * Baseline SSID for checkParamsChanged. onActivityCreated sets it to the generic device WiFi
     * name, and initSSIDName replaces it with the SSID from the arguments.
     */
    private String initAvatarSSID;
    /**
     * Page to return to when leaving the secure network, reset and remembered-network pages.
     */
    private int mLastPage = 0;

    private TextView mToConnect = null;
    private TextView mSsidNetworkListItemTextView = null;
    private TextView mSecurityType;

    /**
     * SSID of the device's home network, set through setHomeSSID. It starts empty, so
     * onConnectionChanged matches no SSID until it is set.
     */
    private String avHomeSSID = "";

    private RelativeLayout mAvatarRestPage;
    private LinearLayout mAvatarRestPanel;
    private TextView mAvatarConnectInfo;
    private ViewGroup mAvatarWifiConnectFailedPage;
    private TextView mAvatarWifiConnectFailedInfo;

    private RadioButton mDirectSwitch;
    private RadioButton mHotspotSwitch;
    private RadioButton mHomeNetworkSwitch;
    private RelativeLayout mHotspotSwitchLayout;
    private RelativeLayout mHomeNetworkSwitchLayout;
    private TextView mHotspotChange;
    private TextView mHomeNetworkChange;

    private View mHotspotChangeLayout;
    private View mHomeNetworkChangeLayout;

    private ImageView mAvatarIcon;
    private ImageView mAvatarIconSetup;
    private ImageView mInternetIcon;
    private ImageView mInternetIconSetup;
    private ImageView mConnectionIcon;
    private ImageView mConnectionIconSetup;

    private View mInternetLayout;
    private View mInternetLayoutSetup;
    private TextView mHomeRouterName;
    private TextView mInternetName;

    private RobotoMediumTextView mConnectWiFiLogin = null;
    private RobotoMediumTextView mAvatarConnect = null;

    private View mRemoveConnectionsLayout;
    private View mRemoveConnectionsDivider;

    private View mChangeNetworkSetup;
    private View mChangeNetworkSetupDivider;

    private TextView mSaveView;

    private EditText mConnectWiFiPsw = null;

    /**
     * Set true around every setChecked made by code, so the checked-change listeners return at
     * once and do not treat the change as a user action. Each block that sets it must reset it to
     * false, or later user taps would be ignored.
     */
    private boolean isChecking;
    private TextView mNetworkTypeTitle;
    /**
     * Records whether the last older-layout changeNetwork targeted the home network. The
     * network_type case of switchConnection restores the toggle to this value.
     */
    private boolean isChangingHomeNetwork;
    /**
     * True while the device password fields hold the pwd_holder placeholder rather than a typed
     * password. Focusing the field, revealing the password or choosing a new mode clears both the
     * fields and this flag. checkParamsChanged does not count an untouched placeholder as a
     * change.
     */
    private boolean hasInitPwd;

    /**
     * Defaults used before any arguments are read. assignFromArguments overwrites both from the
     * bundle, where a missing key reads as false.
     */
    private boolean isKorra = false;
    private boolean isKorraLite = true;

    /**
     * Korra active-band rows. Layout 2 holds a toggle for the Lite model and layout 3 holds the
     * frequency drop-down for the full model; onActivityCreated hides the row that does not apply.
     */
    LinearLayout mSettingNetworkLayout2;
    LinearLayout mSettingNetworkLayout3;
    CustomToggleView mSettingNetworkView2;

    /**
     * Korra per-band edit fields. Each one has a watcher that refreshes the validity flags and the
     * Korra save view.
     */
    ValidationEditText mEdit2gName, mEdit2gPwd, mEdit5gName, mEdit5gPwd;
    TextView mText2gSecurity, mText5gSecurity, mSelectFreqTextView, mKorraSaveView;
    LinearLayout mLayout5glayout, mLayout2glayout;
    RobotoRegularTextView mText2gTitle, mText5gTitle;

    /**
     * Frequency drop-down, built on first use and then reused. The item labels and highlight it
     * shows are therefore the ones from that first build.
     */
    private PopupWindow mFrequencyPopupWin;

    /**
     * Packs the values that assignFromArguments and onActivityCreated read back. Null or empty
     * strings are left out, so the reader gets null for them; the three booleans are always
     * stored. Example: an empty ssidFreq5 leaves ssidFreq5 null after parsing, and a null point
     * stores no WiFi Point entry, so setWiFiAccessPoint later receives null.
     */
    public static final NetworkFragment newInstance(String avatarSSID,
                                                    String avatarName, String security, String connection,
                                                    WiFiClientAccessPoint point, boolean wifiUpLinkStatus,
                                                    boolean isKorra, boolean isKorraLite,
                                                    String ssidFreq24, String ssidFreq5,
                                                    String passwordFreq24, String passwordFreq5,
                                                    String securityModeFreq24, String securityModeFreq5) {
        NetworkFragment networkFragment = new NetworkFragment();
        final Bundle bundle = new Bundle();
        if (!StringUtils.isEmpty(avatarSSID)) {
            bundle.putString("WiFi SSID", avatarSSID);
        }
        if (!StringUtils.isEmpty(avatarName)) {
            bundle.putString("Device Name", avatarName);
        }
        if (!StringUtils.isEmpty(security)) {
            bundle.putString("Security Mode", security);
        }
        if (!StringUtils.isEmpty(connection)) {
            bundle.putString("Connection", connection);
        }
        if (point != null) {
            bundle.putParcelable("WiFi Point", point);
        }
        bundle.putBoolean("WiFi Up Link Status", wifiUpLinkStatus);
        bundle.putBoolean("Is Korra", isKorra);
        bundle.putBoolean("Is Korra Lite", isKorraLite);
        if (!StringUtils.isEmpty(ssidFreq24)) {
            bundle.putString("ssidFreq24", ssidFreq24);
        }
        if (!StringUtils.isEmpty(ssidFreq5)) {
            bundle.putString("ssidFreq5", ssidFreq5);
        }
        if (!StringUtils.isEmpty(passwordFreq24)) {
            bundle.putString("passwordFreq24", passwordFreq24);
        }
        if (!StringUtils.isEmpty(passwordFreq5)) {
            bundle.putString("passwordFreq5", passwordFreq5);
        }
        if (!StringUtils.isEmpty(securityModeFreq24)) {
            bundle.putString("securityModeFreq24", securityModeFreq24);
        }
        if (!StringUtils.isEmpty(securityModeFreq5)) {
            bundle.putString("securityModeFreq5", securityModeFreq5);
        }
        networkFragment.setArguments(bundle);

        return networkFragment;
    }

    /**
     * Finishes setup once the activity exists. It adjusts labels for phones or tablets, attaches
     * adapters to the lists, chooses the newer or older layout, applies the arguments and, for
     * Korra, asks the device which bands are on. All of this is skipped when mFlipper is null.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (mFlipper != null) {
            // Placeholder baseline that initSSIDName replaces with the real SSID when the
            // arguments carry one.
            initAvatarSSID = mActivity.getString(R.string.my_avatar_wifi);
            if (mActivity.isPhone()) {
                ((ImageView) mFlipper.findViewById(R.id.connect_tablet_home))
                        .setImageResource(R.drawable.connect_phone);
                ((ImageView) mFlipper.findViewById(R.id.connect_tablet_hotspot))
                        .setImageResource(R.drawable.connect_phone);
                ((TextView) mFlipper.findViewById(R.id.connect_title_home))
                        .setText(R.string.this_phone);
                ((TextView) mFlipper.findViewById(R.id.connect_title_hotspot))
                        .setText(R.string.this_phone);
                showNetworkTypeTitle(true);
            } else {
                mAvatarRestPage.setPadding(10, 10, 10, 10);
                mAvatarRestPanel.setPadding(5, 5, 5, 5);
                mAvatarWifiConnectFailedPage.setPadding(10, 10, 10, 10);
                final int orientation = mActivity.getResources()
                        .getConfiguration().orientation;
                // The network type title shows on phones. On large tablets it shows only in
                // portrait, and on other tablets only in landscape.
                showNetworkTypeTitle(mActivity.isLargePad() ? orientation == Configuration.ORIENTATION_PORTRAIT
                        : orientation == Configuration.ORIENTATION_LANDSCAPE);
            }

            mAvailableNetwork1 = (TextView) mFlipper
                    .findViewById(R.id.available_network1);
            mAvailableNetwork2 = (TextView) mFlipper
                    .findViewById(R.id.available_network2);
            mAvailableNetwork1.setVisibility(View.GONE);
            mAvailableNetwork2.setVisibility(View.GONE);

            // Lists are looked up only when they are not already held, so a repeated call reuses
            // the existing views.
            if (mHotspotList == null)
                mHotspotList = (RefreshListView) mFlipper
                        .findViewById(R.id.hotspot_list);
            if (mHotspotList1 == null)
                mHotspotList1 = (RefreshListView) mFlipper
                        .findViewById(R.id.hotspot_list1);
            if (mHotspotList2 == null)
                mHotspotList2 = (RefreshListView) mFlipper
                        .findViewById(R.id.hotspot_list2);
            if (mHotspotList3 == null)
                mHotspotList3 = (RefreshListView) mFlipper
                        .findViewById(R.id.connect_wifi_list);

            mHotspotList.setRefreshEnable(false);
            mHotspotList.setOnItemClickListener(this);
            mHotspotList1.setRefreshEnable(false);
            mHotspotList1.setOnItemClickListener(this);
            mHotspotList2.setRefreshEnable(false);
            mHotspotList2.setOnItemClickListener(this);
            mHotspotList3.setRefreshEnable(false);
            mHotspotList3.setOnItemClickListener(this);

            // One adapter feeds the four join lists, so a row selected in any of them is what
            // getSelectedWiFi returns in onClick and onItemClick.
            mWiFiListAdapter = new WiFiListAdapter(mActivity, this);
            mHotspotList.setAdapter(mWiFiListAdapter);
            mHotspotList1.setAdapter(mWiFiListAdapter);
            mHotspotList2.setAdapter(mWiFiListAdapter);
            mHotspotList3.setAdapter(mWiFiListAdapter);

            if (mRmbWiFiList == null)
                mRmbWiFiList = (RefreshListView) mFlipper
                        .findViewById(R.id.rmb_wifi_list);
            mRmbWiFiList.setRefreshEnable(false);
            mRmbWiFiList.setOnItemClickListener(this);
            mRmbWiFiListAdapter = new WiFiListAdapter(mActivity);
            mRmbWiFiList.setAdapter(mRmbWiFiListAdapter);

            // Shows the label for the current mode. initSSIDName below replaces it when the
            // arguments carry a security mode.
            mSecurityType.setText(GlobalConstant.SECURITY_TYPE[mCurrentSecurityMode]);

            mNetworkTypeSwitch.setOffText("Hotspot");
            mNetworkTypeSwitch.setOnText("Home Network");

            mToConnect.setText(mActivity.getString(R.string.to_connect,
                    mActivity.getString(R.string.my_avatar)));

            // Newer and Korra devices use the connect-WiFi switch section and hide the
            // change-network and remove-connections rows. Older devices use those rows instead.
            if (isNewerAvatarVersionOrKorra()) {
                mActivity.setVisibility(mConnectWiFiLayout, View.VISIBLE);
                mActivity.setVisibility(mConnectWiFiDetailLayout, View.VISIBLE);
                mActivity.setVisibility(mConnectWiFiListContainer, View.GONE);
                mActivity.setVisibility(mChangeNetworkSetup, View.GONE);
                mActivity.setVisibility(mChangeNetworkSetupDivider, View.GONE);
                mActivity.setVisibility(mRemoveConnectionsLayout, View.GONE);
                mActivity.setVisibility(mRemoveConnectionsDivider, View.GONE);
                mActivity.setVisibility(mConnectWiFiLogin, View.VISIBLE);
            } else {
                mActivity.setVisibility(mConnectWiFiLayout, View.GONE);
                mActivity.setVisibility(mChangeNetworkSetup, View.VISIBLE);
                mActivity.setVisibility(mChangeNetworkSetupDivider, View.VISIBLE);
                mActivity.setVisibility(mRemoveConnectionsDivider, View.VISIBLE);
                mActivity.setVisibility(mRemoveConnectionsLayout, View.VISIBLE);
            }

            // Order matters here. The SSID and selected network are set before changeNetworkType,
            // so its layout update uses them, and that call also moves to page 0. The arguments
            // are parsed before initViews, because initViews copies the stored band names into the
            // fields.
            Bundle bundle = getArguments();
            if (bundle != null) {
                initSSIDName(bundle
                        .getString("WiFi SSID"),
                        bundle.getString("Device Name"),
                        bundle.getString("Security Mode"));
                setWiFiAccessPoint((WiFiClientAccessPoint) bundle
                        .getParcelable("WiFi Point"));
                changeNetworkType(bundle
                        .getString("Connection"));

                if (isNewerAvatarVersionOrKorra()) {
                    initConnectWiFiSwitch(bundle
                            .getBoolean("WiFi Up Link Status"));
                }

                //parse the arguments
                assignFromArguments(bundle);
                //init views
                initViews();

                // The frequency label shows the 2.4 GHz name only when that name equals the device
                // SSID. Otherwise the label waits for the band query below.
                if (ssidFreq24 != null && ssidFreq24.equalsIgnoreCase(mAvatarSSID)) {
                    mSelectFreqTextView.setText(ssidFreq24);
                }

                initPasswordsForKorra(securityModeFreq24, securityModeFreq5, passwordFreq24, passwordFreq5);

            }

            // Korra shows one of the two active-band rows: Lite keeps the toggle and the full
            // model keeps the drop-down. It also always shows the connect-WiFi section and hides
            // the older rows.
            if (isKorra) {
                if (isKorraLite) {
                    mActivity.setVisibility(mSettingNetworkLayout3, View.GONE);
                } else {
                    mActivity.setVisibility(mSettingNetworkLayout2, View.GONE);
                }
                mActivity.setVisibility(mConnectWiFiLayout, View.VISIBLE);
                mActivity.setVisibility(mRemoveConnectionsLayout, View.GONE);
                mActivity.setVisibility(mChangeNetworkSetup, View.GONE);

                //get the access points and find out which bands are enabled
                new GetWiFiApsLoader(getActivity(), mActivity.getWdFileManager().getAvatarDevice()) {
                    @Override
                    protected void onPostExecute(WiFiAP[] aps) {
                        super.onPostExecute(aps);

                        // Each access point reports its band as 2.4 or 5, and when several report
                        // the same band the last one wins. Example: a 2.4 AP that is enabled and a
                        // 5 AP that is disabled give updateActiveNetworks(true, false), which
                        // selects the 2.4 GHz label.
                        boolean ison24 = false;
                        boolean ison5 = false;
                        for (WiFiAP ap : aps) {
                            if ("2.4".equals(ap.getIsmBand())) {
                                ison24 = ap.isEnabled();
                            }
                            if ("5".equals(ap.getIsmBand())) {
                                ison5 = ap.isEnabled();
                            }
                        }

                        NetworkFragment.this.updateActiveNetworks(ison24, ison5);
                    }
                }.execute();

            } else {
                mActivity.setVisibility(mSettingNetworkLayout3, View.GONE);
                mActivity.setVisibility(mSettingNetworkLayout2, View.GONE);
            }
        }
    }

    boolean isNewerAvatarVersion() {
        return mActivity.isNewerAvatarVersion();
    }

    /**
     * True for newer firmware or for any Korra device. Most layout choices in this class branch on
     * it.
     */
    boolean isNewerAvatarVersionOrKorra() {
        return isNewerAvatarVersion() || isKorra;
    }

    /**
     * Inflates the flipper, finds every view and attaches the listeners. The arguments are parsed
     * first, so isKorra is known before the login share switch default and the Korra fields are
     * set. Any exception is logged and the parent's view is returned instead; view fields not
     * reached before the exception stay null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstance) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            assignFromArguments(bundle);
        }

        try {
            mFlipper = (CustomViewFlipper) inflater.inflate(
                    R.layout.avatar_setting_network_fragment, null);
            mMain = (ViewGroup) mFlipper.findViewById(R.id.avatar_setting_network);
            mScrollView = (ScrollView) mFlipper.findViewById(R.id.connection_setup_scroll);

            mConnectWiFiLayout = mFlipper.findViewById(R.id.connect_wifi_layout);
            mConnectWiFiDetailLayout = mFlipper.findViewById(R.id.connect_wifi_detail_layout);
            mConnectWiFiListContainer = mFlipper.findViewById(R.id.connect_wifi_list_container);
            mConnectWiFiNameLayout = mFlipper.findViewById(R.id.connect_wifi_name_layout);
            mConnectWiFiListLayout = mFlipper.findViewById(R.id.connect_wifi_list_layout);
            mConnectWiFiSwitch = (CustomToggleView) mFlipper.findViewById(R.id.connect_wifi_switch);
            mConnectWiFiSwitch.setOnCheckedChangeListener(this);

            mShareContentLayout = mFlipper.findViewById(R.id.share_content_layout);
            mConnectWiFiPasswordLayout = mFlipper.findViewById(R.id.connect_wifi_password_layout);
            mShareContentSwitch = (CustomToggleView) mFlipper.findViewById(R.id.share_content_switch);
            mShareContentSwitch.setOnCheckedChangeListener(this);

            mShareContentLoginSwitch = (CustomToggleView) mFlipper.findViewById(R.id.share_content_switch_login);
            // Korra devices start with the login share switch on. Joins from the newer connect
            // page are therefore sent trusted unless the user turns the switch off.
            mShareContentLoginSwitch.setChecked(isKorra);
            mShareContentLoginSwitch.setOnCheckedChangeListener(this);

            mHotspotSwitchLayout = (RelativeLayout) mFlipper.findViewById(R.id.hotspot_switch_layout);
            mHomeNetworkSwitchLayout = (RelativeLayout) mFlipper.findViewById(R.id.home_network_switch_layout);

            mChangeNetworkSetup = mFlipper.findViewById(R.id.avatar_change_network_type_layout);
            mChangeNetworkSetup.setOnClickListener(this);

            mSettingNetworkView2 = (CustomToggleView) mFlipper.findViewById(R.id.select_custom_2);
            mSettingNetworkLayout2 = (LinearLayout) mFlipper.findViewById(R.id.active_network_layout_2);
            mSettingNetworkLayout3 = (LinearLayout) mFlipper.findViewById(R.id.active_network_layout_3);

            mEdit2gName = (ValidationEditText) mFlipper.findViewById(R.id.korra_setting_network_2gname);
            mEdit2gName.addTextChangedListener(m2GWifiNameTextWatcher);

            mEdit2gPwd = (ValidationEditText) mFlipper.findViewById(R.id.korra_setting_network_2gpwd);
            mEdit2gPwd.addTextChangedListener(m2GWifiPasswordTextWatcher);
            // Clicking a Korra password field clears it while it still holds the stored password,
            // so the user types a new password instead of editing the old one.
            mEdit2gPwd.setOnClickListener(this);

            mEdit5gName = (ValidationEditText) mFlipper.findViewById(R.id.korra_setting_network_5gname);
            mEdit5gName.addTextChangedListener(m5GWifiNameTextWatcher);

            mEdit5gPwd = (ValidationEditText) mFlipper.findViewById(R.id.korra_setting_network_5gpwd);
            mEdit5gPwd.addTextChangedListener(m5GWifiPasswordTextWatcher);
            mEdit5gPwd.setOnClickListener(this);

            mText2gSecurity = (TextView) mFlipper.findViewById(R.id.korra_setting_network_2gsecurity);
            // Both band security labels start as SECURITY_TYPE[1]. initPasswordsForKorra then sets
            // them from the stored modes.
            mText2gSecurity.setText(GlobalConstant.SECURITY_TYPE[1]);
            mText2gSecurity.setOnClickListener(this);

            mText5gSecurity = (TextView) mFlipper.findViewById(R.id.korra_setting_network_5gsecurity);
            mText5gSecurity.setText(GlobalConstant.SECURITY_TYPE[1]);
            mText5gSecurity.setOnClickListener(this);

            mLayout5glayout = (LinearLayout) mFlipper.findViewById(R.id.korra_setting_network_5glayout);
            mLayout2glayout = (LinearLayout) mFlipper.findViewById(R.id.korra_setting_network_2glayout);

            mText2gTitle = (RobotoRegularTextView) mFlipper.findViewById(R.id.korra_setting_network_2gtitle);
            mText5gTitle = (RobotoRegularTextView) mFlipper.findViewById(R.id.korra_setting_network_5gtitle);

            mKorraSaveView = (TextView) mFlipper.findViewById(R.id.korra_network_save_pwd);
            mKorraSaveView.setOnClickListener(this);

            // Korra only: fills the band passwords and security labels, then wires the frequency
            // drop-down, which is looked up only on this path.
            if (isKorra) {
                if (TextUtils.isEmpty(ssidFreq24)) {
                    mEdit2gName.setText(ssidFreq24);
                }
                if (TextUtils.isEmpty(ssidFreq5)) {
                    mEdit5gName.setText(ssidFreq5);
                }
                initPasswordsForKorra(securityModeFreq24, securityModeFreq5,
                        passwordFreq24, passwordFreq5);
                mSelectFreqTextView = (TextView) mFlipper.findViewById(R.id.select_custom_3);
                mSelectFreqTextView.setOnClickListener(this);
            }


            mChangeNetworkSetupDivider = mFlipper.findViewById(R.id.avatar_change_network_type_layout_divider);

            mFlipper.findViewById(R.id.secure_network_layout).setOnClickListener(this);
            mFlipper.findViewById(R.id.secure_network_layout_home).setOnClickListener(this);
            mFlipper.findViewById(R.id.secure_network_layout_hotspot).setOnClickListener(this);
            mRemoveConnectionsLayout = mFlipper.findViewById(R.id.remove_connections_layout);
            mRemoveConnectionsLayout.setOnClickListener(this);
            mRemoveConnectionsDivider = mFlipper.findViewById(R.id.remove_connections_layout_divider);
            mFlipper.findViewById(R.id.remove_connections_layout_home).setOnClickListener(this);
            mFlipper.findViewById(R.id.remove_connections_layout_hotspot).setOnClickListener(this);
            mAvatarConnect = (RobotoMediumTextView) mFlipper.findViewById(R.id.connect);
            mAvatarConnect.setOnClickListener(this);
            mFlipper.findViewById(R.id.forget_wifi_network).setOnClickListener(this);
            mConnectWiFiLogin = (RobotoMediumTextView) mFlipper.findViewById(R.id.connect_wifi_login);
            mConnectWiFiLogin.setOnClickListener(this);
            mShowPassword = (CustomToggleView) mFlipper.findViewById(R.id.show_password_ssid);
            mShowPassword.setOnCheckedChangeListener(this);
            mNetworkConfirmLayout = mFlipper.findViewById(R.id.network_pwd_confirm_layout);
            mShowPasswordSsidLayout = mFlipper.findViewById(R.id.show_password_ssid_layout);
            mConnectWiFiPsw = (EditText) mFlipper.findViewById(R.id.connect_wifi_password);
            mNetworkPsw = (EditText) mFlipper.findViewById(R.id.network_pwd);
            mNetworkPsw.addTextChangedListener(pwdTextWatcher);
            mNetworkPsw.setOnFocusChangeListener(pwdTextFocusLis);
            mNetworkPswConfirm = (EditText) mFlipper.findViewById(R.id.network_pwd_confirm);
            mLabelNetworkPsw = (TextView) mFlipper.findViewById(R.id.tv_network_pwd);
            mLabelNetworkPswConfirm = (TextView) mFlipper.findViewById(R.id.tv_network_pwd_confirm);
            mLabelShowPwd = (TextView) mFlipper.findViewById(R.id.tv_show_password_ssid);

            mAvatarWiFiName = (EditText) mFlipper.findViewById(R.id.ssid_avatar_wifi_name);
            mSecurityType = (TextView) mFlipper.findViewById(R.id.ssid_security_type);
            mSecurityType.setOnClickListener(this);
            mNetworkType = (TextView) mFlipper.findViewById(R.id.current_setup_network_title);
            // Starts as direct connect until changeNetworkType stores the type from the arguments.
            mNetworkType.setTag("Direct Connect");

            ((CustomToggleView) mFlipper.findViewById(R.id.show_password_login))
                    .setOnCheckedChangeListener(this);
            ((CustomToggleView) mFlipper.findViewById(R.id.connect_wifi_password_switch))
                    .setOnCheckedChangeListener(this);

            mLoginWiFiName = (TextView) mFlipper.findViewById(R.id.login_wifi_name);
            mLoginPsw = (EditText) mFlipper.findViewById(R.id.network_login_pwd);

            mSaveView = (TextView) mFlipper.findViewById(R.id.avatar_network_save_pwd);
            mSaveView.setOnClickListener(this);
            // The device save view starts unclickable. checkParamsChanged enables it once
            // something differs from the initial values.
            updateSaveView(false);

            mProgressContainer = (ViewGroup) mFlipper.findViewById(R.id.hotspot_list_progress_container);
            mProgressContainer1 = (ViewGroup) mFlipper.findViewById(R.id.hotspot_list_progress_container1);
            mProgressContainer2 = (ViewGroup) mFlipper.findViewById(R.id.hotspot_list_progress_container2);
            mProgressContainer3 = (ViewGroup) mFlipper.findViewById(R.id.connect_wifi_progress_layout);
            mRmbProgressContainer = (ViewGroup) mFlipper
                    .findViewById(R.id.rmb_wifi_list_progress_container);
            mRmbProgress = mFlipper.findViewById(R.id.rmb_wifi_list_progress);
            mRmbProgressTitle = (TextView) mFlipper.findViewById(R.id.rmb_wifi_list_title);

            mFlipper.findViewById(R.id.current_setup_network_home_layout)
                    .setOnClickListener(this);
            ((TextView) mFlipper.findViewById(R.id.current_setup_network_home))
                    .setText("Home Network");
            mFlipper.findViewById(R.id.current_setup_network_hotspot_layout)
                    .setOnClickListener(this);
            ((TextView) mFlipper.findViewById(R.id.current_setup_network_hotspot))
                    .setText("Hotspot");
            mFlipper.findViewById(R.id.footer_text).setOnClickListener(this);
            mHomeRouterName = (TextView) mFlipper.findViewById(R.id.home_router_text);
            mInternetName = (TextView) mFlipper.findViewById(R.id.internet_name);
            mToConnect = (TextView) mFlipper.findViewById(R.id.footer_text);
            mSsidNetworkListItemTextView = (TextView) mFlipper
                    .findViewById(R.id.ssid_network_list_item_text_view);

            mAvatarRestPage = (RelativeLayout) mFlipper.findViewById(R.id.avatar_setting_reset);
            mAvatarConnectInfo = (TextView) mAvatarRestPage
                    .findViewById(R.id.avatar_connect_info);
            mAvatarRestPanel = (LinearLayout) mAvatarRestPage
                    .findViewById(R.id.reset_layout);
            mAvatarWifiConnectFailedPage = (ViewGroup) mFlipper.findViewById(R.id.avatar_connect_wifi_failed);
            mAvatarWifiConnectFailedInfo = (TextView) mAvatarWifiConnectFailedPage
                    .findViewById(R.id.connect_wifi_failed_info);

            mNetworkTypeSwitch = (CustomToggleView) mFlipper
                    .findViewById(R.id.network_type);
            mNetworkTypeSwitch.setOnCheckedChangeListener(this);

            mFlipper.findViewById(R.id.network_type_info).setOnClickListener(this);
            mFlipper.findViewById(R.id.home_network_type_info).setOnClickListener(this);
            mFlipper.findViewById(R.id.connect_wifi_info).setOnClickListener(this);
            mNetworkTypeTitle = (TextView) mFlipper.findViewById(R.id.network_type_title);

            mDirectSwitch = (RadioButton) mFlipper
                    .findViewById(R.id.direct_switch);
            mDirectSwitch.setOnCheckedChangeListener(this);

            mHotspotSwitch = (RadioButton) mFlipper
                    .findViewById(R.id.hotspot_switch);
            mHotspotSwitch.setOnCheckedChangeListener(this);

            mHomeNetworkSwitch = (RadioButton) mFlipper
                    .findViewById(R.id.home_network_switch);
            mHomeNetworkSwitch.setOnCheckedChangeListener(this);

            mHotspotChange = (TextView) mFlipper.findViewById(R.id.hotspot_change);
            mHotspotChange.setOnClickListener(this);

            mHomeNetworkChange = (TextView) mFlipper.findViewById(R.id.home_network_change);
            mHomeNetworkChange.setOnClickListener(this);

            mHotspotChangeLayout = mFlipper.findViewById(R.id.hotspot_change_layout);
            mHomeNetworkChangeLayout = mFlipper.findViewById(R.id.home_network_change_layout);

            mAvatarIcon = (ImageView) mFlipper
                    .findViewById(R.id.avatar_icon_network);
            mAvatarIconSetup = (ImageView) mFlipper
                    .findViewById(R.id.avatar_icon_connection_setup);

            mInternetIcon = (ImageView) mFlipper
                    .findViewById(R.id.internet_icon);
            mInternetIconSetup = (ImageView) mFlipper
                    .findViewById(R.id.internet_icon_connection_setup);

            mConnectionIcon = (ImageView) mFlipper
                    .findViewById(R.id.connection_icon_network);
            mConnectionIconSetup = (ImageView) mFlipper
                    .findViewById(R.id.connection_icon_setup);

            mInternetLayout = mFlipper.findViewById(R.id.internet_layout);
            mInternetLayoutSetup = mFlipper.findViewById(R.id.internet_layout_setup);

            TextView tvConnectWiFiTitle = (TextView) mFlipper
                    .findViewById(R.id.connect_wifi_title);
            if (tvConnectWiFiTitle != null) {
                if (mActivity != null) {
                    WdFileManager wdFileManager = mActivity.getWdFileManager();
                    if (wdFileManager != null) {
                        Device avatarDevice = wdFileManager.getAvatarDevice();
                        if (avatarDevice != null && avatarDevice.isNewerAvatarVersion())
                            tvConnectWiFiTitle.setText(R.string.connect_wifi_network_new);
                    }
                }
                tvConnectWiFiTitle.setSelected(true);
            }

            return mFlipper;
        } catch (Exception e) {
            Log.e(tag, "onCreateView()", e);
            return super.onCreateView(inflater, container, savedInstance);
        }
    }

    /**
     * Both showChild variants update the activity title after the page changes.
     */
    @Override
    public void showChild(int to, boolean animation) {
        super.showChild(to, animation);
        changeTitle(to);
    }

    @Override
    public void showChild(int to) {
        super.showChild(to);
        changeTitle(to);
    }

    /**
     * Sets the activity title for page index to. Page 0 is network, 1 connection setup with the
     * info button, 2 device connection setup, 3 home or hotspot login, 4 and 13 secure network, 5
     * Hotspot, 6 Home Network, 7 reset and 10 connection types. Any other page keeps the network
     * title. mMain is visible only on page 0.
     */
    private void changeTitle(int to) {
        mActivity.setVisibility(mMain, to == 0 ? View.VISIBLE : View.GONE);
        String title = getString(R.string.network);
        boolean bInfo = false;
        switch (to) {
            case 0:
                title = getString(R.string.network);
                mActivity.startAnimation(mMain);
                break;
            case 1:
                title = getString(R.string.connection_setup);
                bInfo = true;
                break;
            case 2:
                title = getString(R.string.avatar_connection_setup);
                break;
            case 3:
                if (isHomeNetwork()) {
                    title = getString(R.string.home_login);
                } else {
                    title = getString(R.string.hotspot_login);
                }
                break;
            case 4:
                title = getString(R.string.secure_network);
                break;
            case 5:
                title = "Hotspot";
                break;
            case 6:
                title = "Home Network";
                break;
            case 7:
                title = getString(R.string.network_reset);
                break;
            case 10:
                title = getString(R.string.network_connection_types);
                break;
            case 13:
                title = getString(R.string.secure_network);
                break;
        }
        mActivity.showTitle(false, true, false);
        mActivity.setTitle("", title, "");
        if (bInfo) {
            mActivity.showInfo();
        }
    }

    public boolean isTrusted() {
        return mIsTrusted;
    }

    /**
     * One click handler for layout views and for the popup items. The popup items carry the small
     * constant IDs NONE_ID, WPA_ID, WPA2_ID and the FREQUENCY_ ids, so they are handled in the
     * same switch as layout IDs.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.avatar_change_network_type_layout:
                // While a WiFi connect is in progress, page 1 opens without resetting the radio
                // state or hiding the candidate lists.
                if (!mActivity.getWdApplication().connectWiFiIsDoing.get()) {
                    resetWhenFailed();
                    mAvailableNetwork1.setVisibility(View.GONE);
                    mActivity.setVisibility(mProgressContainer1, View.GONE);
                    mActivity.setVisibility(mHotspotList1, View.GONE);
                    mAvailableNetwork2.setVisibility(View.GONE);
                    mActivity.setVisibility(mProgressContainer2, View.GONE);
                    mActivity.setVisibility(mHotspotList2, View.GONE);
                }
                showChild(1, true);
                break;
            case R.id.secure_network_layout:
                // Korra opens page 13 showing only the bands that apply. On Lite, the checked
                // toggle shows 5 GHz and the unchecked toggle shows 2.4 GHz. On the full model,
                // the current frequency choice decides, and Both or an unknown state shows both
                // bands. Other devices fall through to page 4.
                mLastPage = getCurrentPage();
                if (isKorra) {
                    if (isKorraLite) {
                        if (mSettingNetworkView2.isChecked()) {
                            mActivity.setVisibility(mLayout2glayout, View.GONE);
                            mActivity.setVisibility(mLayout5glayout, View.VISIBLE);
                        } else {
                            mActivity.setVisibility(mLayout5glayout, View.GONE);
                            mActivity.setVisibility(mLayout2glayout, View.VISIBLE);
                        }
                    } else {
                        if (mCurrentFrequencyType == FREQUENCY_50_ID) {
                            mActivity.setVisibility(mLayout2glayout, View.GONE);
                            mActivity.setVisibility(mLayout5glayout, View.VISIBLE);
                        } else if (mCurrentFrequencyType == FREQUENCY_24_ID) {
                            mActivity.setVisibility(mLayout2glayout, View.VISIBLE);
                            mActivity.setVisibility(mLayout5glayout, View.GONE);
                        } else {
                            mActivity.setVisibility(mLayout2glayout, View.VISIBLE);
                            mActivity.setVisibility(mLayout5glayout, View.VISIBLE);
                        }
                    }
                    showChild(13, true);
                    break;
                }
                // non-Korra devices fall through to the common secure network page
            case R.id.secure_network_layout_home:
            case R.id.secure_network_layout_hotspot:
                mLastPage = getCurrentPage();
                showChild(4, true);
                break;
            // A frequency popup item requests the band change, then closes the popup.
            case FREQUENCY_24_ID:
            case FREQUENCY_50_ID:
            case FREQUENCY_BOTH_ID:
                setSelectedFrequencyForKorra(v.getId());
                if (mFrequencyPopupWin != null) {
                    mFrequencyPopupWin.dismiss();
                }
                break;
            case R.id.select_custom_3:
                showDropdownMenu(mSelectFreqTextView);
                break;
            case R.id.ssid_security_type:
                showSelectSecurityView((TextView) v, 0);
                break;
            case R.id.korra_setting_network_2gsecurity:
                showSelectSecurityView((TextView) v, 1);
                break;
            case R.id.korra_setting_network_5gsecurity:
                showSelectSecurityView((TextView) v, 2);
                break;
            case R.id.korra_setting_network_2gpwd:
                if (TextUtils.equals(mEdit2gPwd.getText(), passwordFreq24)) {
                    mEdit2gPwd.setText("");
                }
                break;
            case R.id.korra_setting_network_5gpwd:
                if (TextUtils.equals(mEdit5gPwd.getText(), passwordFreq5)) {
                    mEdit5gPwd.setText("");
                }
                break;
            // Security popup items set the mode index and apply it to the label chosen by
            // mSecurityViewType, which the last showSelectSecurityView call recorded.
            case NONE_ID:
                mCurrentSecurityMode = 0;
                onSecuritySelect(mSecurityViewType);
                break;
            case WPA_ID:
                mCurrentSecurityMode = 1;
                onSecuritySelect(mSecurityViewType);
                break;
            case WPA2_ID:
                mCurrentSecurityMode = 2;
                onSecuritySelect(mSecurityViewType);
                break;
            // Saves the device's own network. Mode 0 clears both password fields. When the
            // password is shown, the confirm field is hidden, so only the first field is validated
            // and its text is copied into the confirm field before setSecurityKey reads both.
            case R.id.avatar_network_save_pwd:
                boolean legalPwd = true;
                if (mCurrentSecurityMode == 0) {
                    mNetworkPsw.setText("");
                    mNetworkPswConfirm.setText("");
                } else {
                    if (mShowPassword.isChecked()) {
                        legalPwd = mActivity.validateNetworkPassword(mNetworkPsw);
                        mNetworkPswConfirm.setText(mNetworkPsw.getText().toString());
                    } else {
                        legalPwd = mActivity.validateNetworkPassword(mNetworkPsw,
                                mNetworkPswConfirm);
                    }
                }
                // mode is true for every type except Home Network, including when the tag or the
                // view is missing.
                boolean mode = (mNetworkType == null
                        || mNetworkType.getTag() == null || !StringUtils.isEquals(
                        (String) mNetworkType.getTag(),
                        "Home Network"));
                if (legalPwd) {
                    mActivity.setSecurityKey(mNetworkPsw, mNetworkPswConfirm,
                            mAvatarWiFiName, mSecurityType.getText().toString(), mode, hasInitPwd);
                }
                break;
            case R.id.korra_network_save_pwd:
                saveChangedWiFi();
                break;
            case R.id.current_setup_network_home_layout:
                // Both rows open page 2 with a progress indicator and reload the client list, but
                // only when prepareGoToNetworkConnectionSetup allows it.
                if (prepareGoToNetworkConnectionSetup()) {
                    mActivity.setVisibility(mProgressContainer, View.VISIBLE);
                    mActivity.setVisibility(mHotspotList, View.GONE);
                    new GetWiFiClientListLoader(this).execute();
                    showChild(2, true);
                }
                break;
            case R.id.current_setup_network_hotspot_layout:
                if (prepareGoToNetworkConnectionSetup()) {
                    mActivity.setVisibility(mProgressContainer, View.VISIBLE);
                    mActivity.setVisibility(mHotspotList, View.GONE);
                    new GetWiFiClientListLoader(this).execute();
                    showChild(2, true);
                }
                break;
            case R.id.connect_wifi_login:
            case R.id.connect:
                // b is true for the newer connect page, whose password is in mConnectWiFiPsw. The
                // older login page uses mLoginPsw.
                boolean b = v.getId() == R.id.connect_wifi_login;
                if (mWiFiListAdapter != null) {
                    final WiFiClientAccessPoint selectedWiFi = mWiFiListAdapter
                            .getSelectedWiFi();
                    if (mLoginPsw != null && mConnectWiFiPsw != null
                            && selectedWiFi != null) {
                        String ssid = selectedWiFi.getSSID();
                        String password = mLoginPsw.getText().toString();
                        if (b) {
                            password = mConnectWiFiPsw.getText().toString();
                        }
                        // A remembered network is joined with a fixed marker string in place of a
                        // password, so an empty field is accepted for it.
                        if ("true".equalsIgnoreCase(selectedWiFi
                                .getRemembered())) {
                            password = "remembered_network";
                        }
                        // An empty password blocks the join unless the network's security mode is
                        // NONE. Example: a WPA network that is not remembered, with an empty
                        // field, shows the attention dialog and sends nothing.
                        if ("".equals(password)
                                && !"NONE"
                                .equals(selectedWiFi.getSecurityMode())) {
                            String alertMsg = mActivity
                                    .getString(R.string.password_empty_attention);
                            DialogUtils.alert(mActivity, null, alertMsg, null);
                        } else {
                            if (b) {
                                mActivity.hideSoftInput(mConnectWiFiPsw);
                            } else {
                                mActivity.hideSoftInput(mLoginPsw);
                            }
                            waiting(ssid);
                            boolean isTrusted;
                            // On newer devices the trusted flag comes from the login share switch.
                            // On older ones it is true when the home list is showing or the home
                            // radio is checked.
                            if (isNewerAvatarVersionOrKorra()) {
                                isTrusted = mShareContentLoginSwitch.isChecked();
                            } else {
                                if (mHotspotList2.getVisibility() == View.VISIBLE
                                        || mHomeNetworkSwitch.isChecked()) {
                                    isTrusted = true;
                                } else {
                                    isTrusted = false;
                                }
                            }
                            final boolean isWiFiLogin = b;
                            ConnectWiFiAccessPointLoader loader = new ConnectWiFiAccessPointLoader(
                                    this, password, selectedWiFi.getSecurityMode(),
                                    selectedWiFi.getMAC(), isTrusted) {
                                @Override
                                protected void onPostExecute(Boolean result) {
                                    // A failure or a null result marks the network as not
                                    // remembered, shows any loader error and shows page 11 with
                                    // its password section. It then asks the device to forget the
                                    // network; that removal's empty onPostExecute skips the base
                                    // class result handling.
                                    if (result == null || !result) {
                                        selectedWiFi.setRemembered("false");
                                        if (!StringUtils.isEmpty(error)) {
                                            Toast.makeText(mActivity, error,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                        if (NetworkFragment.this.getCurrentPage() != 11) {
                                            NetworkFragment.this.showChild(11);
                                        }
                                        NetworkFragment.this.mActivity.setVisibility(
                                                mConnectWiFiPasswordLayout, View.VISIBLE);
                                        new RemoveRmbWiFiLoader(NetworkFragment.this,
                                                selectedWiFi, false) {
                                            @Override
                                            protected void onPostExecute(Boolean result) {
                                            }
                                        }.execute();
                                        return;
                                    }
                                    // On success the base handling runs. The newer login path then
                                    // returns to page 0, and the older path returns to page 1.
                                    super.onPostExecute(result);
                                    NetworkFragment.this.showChild(isWiFiLogin ? 0 : 1, false);
                                }
                            };
                            loader.setShowProgress(true);
                            loader.execute(ssid);
                        }
                    }
                }
                break;
            case R.id.network_type_info:
                mShowInfo4List = true;
                showChild(10);
                break;
            case R.id.connect_wifi_info:
                showChild(12);
                break;
            case R.id.home_network_type_info:
                mShowInfo4List = false;
                showChild(10);
                break;
            case R.id.jump_to_setting:
                if (mActivity != null) {
                    mActivity.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
                }
                break;
            // Asks before forgetting the joined network. On yes, when setup may proceed, the
            // device disconnects using the selected network's trusted flag, the page shows direct
            // connect and goes back. Otherwise the connect switch is turned back on without firing
            // its listener.
            case R.id.forget_wifi_network:
                if (selectedWiFiAccessPoint != null) {
                    final String ssid = selectedWiFiAccessPoint.getSSID();
                    if (!StringUtils.isEmpty(ssid)) {
                        AlertDialog aldLogout = DialogUtils.confirm(mActivity, null,
                                mActivity.getString(R.string.forget_wifi_network),
                                mActivity.getString(
                                        R.string.forget_network_confirmation,
                                        ssid), null, null, -1, -1, true, false);
                        aldLogout.setButton(AlertDialog.BUTTON_NEGATIVE,
                                mActivity.getString(R.string.no),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.cancel();
                                    }

                                });
                        final NetworkFragment self = this;
                        aldLogout.setButton(AlertDialog.BUTTON_POSITIVE,
                                mActivity.getString(R.string.yes),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        if (prepareGoToNetworkConnectionSetup()) {
                                            WiFiClientAccessPoint wiFiClientAccessPoint = getWiFiAccessPoint();
                                            if (wiFiClientAccessPoint != null) {
                                                boolean isTrusted = selectedWiFiAccessPoint != null && "true"
                                                        .equalsIgnoreCase(selectedWiFiAccessPoint
                                                                .getIsTrusted());
                                                new DisconnectWiFiAccessPointLoader(self,
                                                        wiFiClientAccessPoint.getMAC(), wiFiClientAccessPoint.getSSID(),
                                                        isTrusted).execute();
                                            }
                                            switchConnection(mDirectSwitch);
                                            onBackPressed();
                                        } else {
                                            isChecking = true;
                                            mConnectWiFiSwitch.setChecked(true);
                                            isChecking = false;
                                        }
                                    }
                                });
                        aldLogout.show();
                    }
                }
                break;
            case R.id.hotspot_change:
                changeNetwork(false);
                break;
            case R.id.home_network_change:
                changeNetwork(true);
                break;
            // Opens page 9 in a loading state and fetches the remembered networks. The loading
            // state stays until showRmbWiFiClientList receives a result.
            case R.id.remove_connections_layout:
            case R.id.remove_connections_layout_home:
            case R.id.remove_connections_layout_hotspot:
                mRmbProgressTitle.setText(R.string.rmb_networks_loading);
                mActivity.setVisibility(mRmbProgressContainer, View.VISIBLE);
                mActivity.setVisibility(mRmbProgressTitle, View.VISIBLE);
                mActivity.setVisibility(mRmbProgress, View.VISIBLE);
                mActivity.setVisibility(mRmbWiFiList, View.GONE);
                mLastPage = getCurrentPage();
                showChild(9);
                new GetRmbWiFiClientListLoader(this).execute();
                break;
        }
    }

    /**
     * Builds the access point list for the Korra bands whose name, password or security label
     * differ from the stored values. OTA is the id of the changed band whose stored name matches
     * the device SSID, or Both otherwise. Example: only 2.4 changed and ssidFreq24 equals
     * mAvatarSSID gives one entry and FREQUENCY_24_ID, so setKorraWiFi receives true. Example:
     * both changed and neither name matches gives two entries and Both, so the request alert
     * shows, the page goes back and setKorraWiFi receives false.
     */
    private void saveChangedWiFi() {
        int OTA = FREQUENCY_BOTH_ID;
        List<WiFiAP> wifiAPs = new ArrayList<>();
        if (isKorra24BandChanged() && !isKorra5BandChanged()) {
            WiFiAP wiFiAP = new WiFiAP("2.4",
                    mEdit2gName.getText().toString(),
                    mEdit2gPwd.getText().toString());
            wiFiAP.setEnabled(true);
            wifiAPs.add(wiFiAP);
            if (ssidFreq24 != null && ssidFreq24.equalsIgnoreCase(mAvatarSSID)) {
                OTA = FREQUENCY_24_ID;
            }
        } else if (!isKorra24BandChanged() && isKorra5BandChanged()) {
            WiFiAP wiFiAP = new WiFiAP("5",
                    mEdit5gName.getText().toString(),
                    mEdit5gPwd.getText().toString());
            wiFiAP.setEnabled(true);
            wifiAPs.add(wiFiAP);
            if (ssidFreq5 != null && ssidFreq5.equalsIgnoreCase(mAvatarSSID)) {
                OTA = FREQUENCY_50_ID;
            }
        } else {
            boolean isChange24 = isKorra24BandChanged();
            boolean isChange5 = isKorra5BandChanged();
            if (isChange24) {
                WiFiAP wiFiAP = new WiFiAP("2.4",
                        mEdit2gName.getText().toString(),
                        mEdit2gPwd.getText().toString());
                wiFiAP.setEnabled(true);
                wifiAPs.add(wiFiAP);
            }
            if (isChange5) {
                WiFiAP wiFiAP = new WiFiAP("5",
                        mEdit5gName.getText().toString(),
                        mEdit5gPwd.getText().toString());
                wiFiAP.setEnabled(true);
                wifiAPs.add(wiFiAP);
            }
            if (isChange24 && ssidFreq24 != null && ssidFreq24.equalsIgnoreCase(mAvatarSSID)) {
                OTA = FREQUENCY_24_ID;
            } else {
                if (isChange5 && ssidFreq5 != null && ssidFreq5.equalsIgnoreCase(mAvatarSSID)) {
                    OTA = FREQUENCY_50_ID;
                } else {
                    OTA = FREQUENCY_BOTH_ID;
                }
            }
        }

        if (wifiAPs.size() > 0) {
            if (OTA == FREQUENCY_BOTH_ID) {
                DialogUtils.alert(mActivity, null, getString(R.string.send_request_passport), null);
                onBackPressed();
            }
            mActivity.setKorraWiFi(wifiAPs, OTA != FREQUENCY_BOTH_ID);
        }
    }

    /**
     * Reports whether any 2.4 GHz field differs from the stored values. shouldEnableSaveButton and
     * saveChangedWiFi both depend on it.
     */
    private boolean isKorra24BandChanged() {
        String ssid2g = mEdit2gName.getText().toString();
        String pwd2g = mEdit2gPwd.getText().toString();
        // The SSID is compared ignoring case, so a change of its letter case alone does not
        // count as a change. The password and security label are compared exactly. A null stored
        // value always counts as changed.
        if (ssid2g != null && !ssid2g.equalsIgnoreCase(ssidFreq24)) {
            return true;
        }
        if (pwd2g != null && !pwd2g.equals(passwordFreq24)) {
            return true;
        }
        if (mText2gSecurity != null && !TextUtils.equals(mText2gSecurity.getText(), securityModeFreq24)) {
            return true;
        }
        return false;
    }

    /**
     * The same test as the 2.4 GHz check, applied to the 5 GHz fields and stored values. The name
     * is compared ignoring case, and a null stored value counts as a change.
     */
    private boolean isKorra5BandChanged() {
        String ssid5g = mEdit5gName.getText().toString();
        String pwd5g = mEdit5gPwd.getText().toString();
        if (ssid5g != null && !ssid5g.equalsIgnoreCase(ssidFreq5)) {
            return true;
        }
        if (pwd5g != null && !pwd5g.equals(passwordFreq5)) {
            return true;
        }
        if (mText5gSecurity != null && !TextUtils.equals(mText5gSecurity.getText(), securityModeFreq5)) {
            return true;
        }
        return false;
    }

    /**
     * Puts the connection diagram into its pending state while a join runs. Both name labels read
     * waiting, the link icon turns gray, the icons follow home or hotspot, the candidate lists
     * close, and the radios are set to the target type without firing their listeners.
     */
    private void waiting(String ssid) {

        if (mFlipper != null) {
            ((TextView) mFlipper.findViewById(R.id.avatar_name_connection_setup))
                    .setText(R.string.waiting);
            ((TextView) mFlipper.findViewById(R.id.avatar_setting_network_name))
                    .setText(R.string.waiting);
        }

        mActivity.setVisibility(mInternetLayout, View.VISIBLE);
        mActivity.setVisibility(mInternetLayoutSetup, View.VISIBLE);

        mActivity.setVisibility(mConnectionIcon, View.VISIBLE);
        mActivity.setVisibility(mConnectionIconSetup, View.VISIBLE);
        mConnectionIcon.setImageResource(R.drawable.avatar_connection_landscape_gray);
        mConnectionIconSetup.setImageResource(R.drawable.avatar_connection_landscape_gray);

        // For home, the internet label shows the device name. For hotspot, it shows the SSID being
        // joined, and the home change row is hidden.
        if (isHomeNetwork()) {
            mActivity.setVisibility(mHotspotChangeLayout, View.GONE);
            mAvatarIcon
                    .setImageResource(R.drawable.ic_network_avatar_home);
            mAvatarIconSetup
                    .setImageResource(R.drawable.ic_network_avatar_home);
            mInternetIcon
                    .setImageResource(R.drawable.ic_network_my_passport_wireless);
            mInternetIconSetup
                    .setImageResource(R.drawable.ic_network_my_passport_wireless);
            if (mFlipper != null) {
                ((TextView) mFlipper
                        .findViewById(R.id.internet_name_connection_setup))
                        .setText(mAvatarName);
                ((TextView) mFlipper
                        .findViewById(R.id.internet_name))
                        .setText(mAvatarName);
            }
        } else {
            mActivity.setVisibility(mHomeNetworkChangeLayout, View.GONE);
            mAvatarIcon
                    .setImageResource(R.drawable.ic_network_my_passport_wireless);
            mAvatarIconSetup
                    .setImageResource(R.drawable.ic_network_my_passport_wireless);
            mInternetIcon
                    .setImageResource(R.drawable.ic_avatar_internet);
            mInternetIconSetup
                    .setImageResource(R.drawable.ic_avatar_internet);
            if (mFlipper != null) {
                ((TextView) mFlipper
                        .findViewById(R.id.internet_name_connection_setup))
                        .setText(ssid);
                ((TextView) mFlipper
                        .findViewById(R.id.internet_name))
                        .setText(ssid);
            }
        }
        mAvailableNetwork1.setVisibility(View.GONE);
        mActivity.setVisibility(mProgressContainer1, View.GONE);
        mActivity.setVisibility(mHotspotList1, View.GONE);
        mAvailableNetwork2.setVisibility(View.GONE);
        mActivity.setVisibility(mProgressContainer2, View.GONE);
        mActivity.setVisibility(mHotspotList2, View.GONE);
        isChecking = true;
        mDirectSwitch.setChecked(false);
        mHotspotSwitch.setChecked(!isHomeNetwork());
        mHomeNetworkSwitch.setChecked(isHomeNetwork());
        isChecking = false;
    }

    /**
     * Sets the switch silently from the uplink status. When the switch is on, it starts a network
     * change for the stored type.
     */
    public void initConnectWiFiSwitch(boolean isChecked) {
        isChecking = true;
        mConnectWiFiSwitch.setChecked(isChecked);
        isChecking = false;
        if (isChecked) {
            boolean isTrusted = isHomeNetwork();
            changeNetwork(isTrusted);
        }
    }

    /**
     * Which security label the popup edits: 0 is the device's own network, 1 the 2.4 GHz band and
     * 2 the 5 GHz band.
     */
    int mSecurityViewType = 0;

    /**
     * Builds and shows a three-item security popup under view, with the current mode highlighted.
     * The items route back through onClick.
     */
    public void showSelectSecurityView(TextView view, int viewType) {

        mSecurityViewType = viewType;

        // the popup is rebuilt on every call
        mSecurityPopupWin = null;
        if (mSecurityPopupWin != null
                && mSecurityPopupWin.isShowing()) {
            mSecurityPopupWin.dismiss();
            return;
        } else {
            if (mSecurityPopupWin == null) {
                LinearLayout layout = new LinearLayout(mActivity);
                layout.setOrientation(LinearLayout.VERTICAL);
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layout.setLayoutParams(layoutParams);

                // Item sizes come from the anchor view, so the popup lines up with the label it
                // drops from.
                SecuritySelectItemView noneItem = new SecuritySelectItemView(mActivity, view.getWidth(), view.getHeight());
                noneItem.setText(getString(R.string.disabled));
                noneItem.setOnClickListener(this);
                noneItem.setId(NONE_ID);
                if (mCurrentSecurityMode == 0)
                    noneItem.setSelected(true);
                SecuritySelectItemView wpaItem = new SecuritySelectItemView(mActivity, view.getWidth(), view.getHeight());
                wpaItem.setText(GlobalConstant.SECURITY_TYPE[1]);
                wpaItem.setOnClickListener(this);
                wpaItem.setId(WPA_ID);
                if (mCurrentSecurityMode == 1)
                    wpaItem.setSelected(true);
                SecuritySelectItemView wpa2Item = new SecuritySelectItemView(
                        mActivity, mSecurityType.getWidth(),
                        mSecurityType.getHeight());
                wpa2Item.setText(GlobalConstant.SECURITY_TYPE[2]);
                wpa2Item.setOnClickListener(this);
                wpa2Item.setId(WPA2_ID);
                if (mCurrentSecurityMode == 2)
                    wpa2Item.setSelected(true);
                layout.addView(noneItem);
                layout.addView(wpaItem);
                layout.addView(wpa2Item);

                mSecurityPopupWin = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                mSecurityPopupWin.setTouchable(true);
                mSecurityPopupWin.setOutsideTouchable(true);
                // The empty bitmap drawable gives the popup a background. PopupWindow on older
                // platform releases reacts to outside touches only when it has one.
                mSecurityPopupWin.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
            }
            mSecurityPopupWin.showAsDropDown(view);
        }
    }

    /**
     * Expects at least two entries: index 0 is the 2.4 GHz band and index 1 the 5 GHz band. Fewer
     * entries throw. Calling this also marks the fragment as Korra. The bands are read as the
     * page's arguments are, and a page already shown (made before the list was read, as for the
     * WiFi page launch) gets the names, security modes and passwords into its fields.
     */
    public void initWifiList(List<WiFiAP> result, boolean isKorraLite) {
        // A throwaway instance from newInstance packs the values exactly as page arguments are
        // packed. assignFromArguments therefore maps raw security values and drops empty strings
        // the same way. Example: a 5 GHz entry with an empty SSID leaves ssidFreq5 null.
        assignFromArguments(newInstance(null, null, null, null, null, false, true, isKorraLite,
                result.get(0).getSsid(), result.get(1).getSsid(),
                result.get(0).getSecurityKey(), result.get(1).getSecurityKey(),
                result.get(0).getSecurityMode(), result.get(1).getSecurityMode()).getArguments());
        // mEdit2gName is set only once onCreateView has run, so the fields are refreshed only when
        // the view exists.
        if (mEdit2gName != null) {
            initViews();
            initPasswordsForKorra(securityModeFreq24, securityModeFreq5, passwordFreq24, passwordFreq5);
        }
    }

    /**
     * Applies mCurrentSecurityMode to the label chosen by viewType and closes the popup. For one
     * band, the other band is passed as null so initPasswordsForKorra leaves it alone, and the
     * edited band's field is refilled from its stored password.
     */
    public void onSecuritySelect(int viewType) {
        if (viewType == 1) {

            mText2gSecurity.setText(GlobalConstant.SECURITY_TYPE[mCurrentSecurityMode]);
            initPasswordsForKorra(GlobalConstant.SECURITY_TYPE[mCurrentSecurityMode],
                    null, passwordFreq24, null);
            if (mSecurityPopupWin != null) {
                mSecurityPopupWin.dismiss();
            }
        } else if (viewType == 2) {
            mText5gSecurity.setText(GlobalConstant.SECURITY_TYPE[mCurrentSecurityMode]);
            initPasswordsForKorra(null,
                    GlobalConstant.SECURITY_TYPE[mCurrentSecurityMode], null, passwordFreq5);
            if (mSecurityPopupWin != null) {
                mSecurityPopupWin.dismiss();
            }
        } else {
            // Device network: updates the label, shows or hides the password widgets for the mode,
            // then rechecks whether save should be clickable.
            mSecurityType.setText(GlobalConstant.SECURITY_TYPE[mCurrentSecurityMode]);

            resetPswEditText(mCurrentSecurityMode);
            checkParamsChanged();
            if (mSecurityPopupWin != null) {
                mSecurityPopupWin.dismiss();
                LinearLayout layout = (LinearLayout) mSecurityPopupWin.getContentView();
                // Child i of the popup is mode i. If the newly chosen item was not highlighted,
                // the mode really changed, so the placeholder flag and both password fields are
                // cleared. The highlight then moves to the chosen item.
                for (int i = 0; i < layout.getChildCount(); i++) {
                    SecuritySelectItemView view = (SecuritySelectItemView) layout.getChildAt(i);
                    if (!view.isSelected()) {
                        if (i == mCurrentSecurityMode) {
                            hasInitPwd = false;
                            mNetworkPsw.setText("");
                            mNetworkPswConfirm.setText("");
                        }
                    }
                    view.setSelected(i == mCurrentSecurityMode);
                }
            }
        }
    }

    /**
     * Tells the user to join the device's WiFi first and opens the manual add screen with the
     * SSID, after hiding the share layout.
     */
    public void connectWiFi1st() {
        Toast.makeText(mActivity, mActivity.getString(R.string.avatar_onboarding_failed_footer, mAvatarSSID), Toast.LENGTH_LONG).show();
        mActivity.setVisibility(mShareContentLayout, View.GONE);
        Intent intent = new Intent(mActivity, AddAvatarManualActivity.class);
        intent.putExtra("WiFi SSID", mAvatarSSID);
        startActivity(intent);
    }

    /**
     * Handles the custom toggles. For the password toggles, checked shows plain text and hides the
     * confirm layout, and unchecked masks the text again. After each change the caret moves to the
     * end of the field.
     */
    @Override
    public void onCheckedChanged(View v, boolean isChecked) {
        int visibility = isChecked ? View.INVISIBLE : View.VISIBLE;
        TransformationMethod method = isChecked ? HideReturnsTransformationMethod.getInstance()
                : PasswordTransformationMethod.getInstance();
        switch (v.getId()) {
            // Turning the switch off applies direct connect when setup may proceed; otherwise the
            // switch is silently turned back on. Turning it on starts changeNetwork for the
            // current type and reverts if that fails. isChecked is corrected in both revert paths,
            // so the uplink status sent below matches the switch.
            case R.id.connect_wifi_switch:
                if (isChecking) {
                    return;
                }
                if (!isChecked) {
                    mActivity.setVisibility(mConnectWiFiLayout, View.VISIBLE);
                    mActivity.setVisibility(mConnectWiFiDetailLayout, View.VISIBLE);
                    mActivity.setVisibility(mConnectWiFiListContainer, View.GONE);

                    if (prepareGoToNetworkConnectionSetup()) {
                        switchConnection(mDirectSwitch);
                    } else {
                        isChecking = true;
                        mConnectWiFiSwitch.setChecked(true);
                        isChecking = false;
                        isChecked = true;
                    }
                } else {
                    if (!changeNetwork(isHomeNetwork())) {
                        isChecking = true;
                        mConnectWiFiSwitch.setChecked(false);
                        isChecking = false;
                        isChecked = false;
                    }
                }
                new SetWiFiUpLinkStatusLoader(mActivity, String.valueOf(isChecked)).execute();
                break;
            case R.id.share_content_switch_login:
            case R.id.share_content_switch:
                final boolean isConnectSwitch = v.getId() == R.id.share_content_switch;
                if (isChecking) {
                    return;
                }
                // Turning a share switch on asks first: yes keeps it on and no turns it off. For
                // the connection share switch, each answer, and turning it off without a dialog,
                // rejoins the selected network with the remembered marker and the new trusted
                // flag. The login switch only changes state, which onClick reads when joining.
                if (isChecked) {
                    String dialogMsg = mActivity.getString(R.string.share_content_info);
                    AlertDialog aldLogout = DialogUtils.confirm(mActivity, null,
                            mActivity.getString(R.string.avatar_setting),
                            dialogMsg, null, null, -1, -1,
                            true, false);
                    final boolean isShareSwitch = isConnectSwitch;
                    aldLogout.setButton(AlertDialog.BUTTON_POSITIVE,
                            mActivity.getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    isChecking = true;
                                    if (isShareSwitch) {
                                        mShareContentSwitch.setChecked(true);
                                        if (selectedWiFiAccessPoint != null) {
                                            new ConnectWiFiAccessPointLoader(
                                                    NetworkFragment.this,
                                                    "remembered_network",
                                                    selectedWiFiAccessPoint.getSecurityMode(),
                                                    selectedWiFiAccessPoint.getMAC(),
                                                    true, true
                                            ) {
                                            }.execute(selectedWiFiAccessPoint.getSSID());
                                        }
                                    } else {
                                        mShareContentLoginSwitch.setChecked(true);
                                    }
                                    isChecking = false;
                                    dialog.cancel();
                                }
                            });
                    aldLogout.setButton(AlertDialog.BUTTON_NEGATIVE,
                            mActivity.getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog, int which) {
                                    isChecking = true;
                                    if (isShareSwitch) {
                                        mShareContentSwitch.setChecked(false);
                                        if (selectedWiFiAccessPoint != null) {
                                            new ConnectWiFiAccessPointLoader(
                                                    NetworkFragment.this,
                                                    "remembered_network",
                                                    selectedWiFiAccessPoint.getSecurityMode(),
                                                    selectedWiFiAccessPoint.getMAC(),
                                                    false, true
                                            ) {
                                            }.execute(selectedWiFiAccessPoint.getSSID());
                                        }
                                    } else {
                                        mShareContentLoginSwitch.setChecked(false);
                                    }
                                    isChecking = false;
                                }
                            });
                    aldLogout.show();
                } else {
                    isChecking = true;
                    final boolean isShareSwitch = isConnectSwitch;
                    if (isShareSwitch) {
                        mShareContentSwitch.setChecked(false);
                        if (selectedWiFiAccessPoint != null) {
                            new ConnectWiFiAccessPointLoader(
                                    NetworkFragment.this,
                                    "remembered_network",
                                    selectedWiFiAccessPoint.getSecurityMode(),
                                    selectedWiFiAccessPoint.getMAC(),
                                    false, true
                            ) {
                            }.execute(selectedWiFiAccessPoint.getSSID());
                        }
                    } else {
                        mShareContentLoginSwitch.setChecked(false);
                    }
                    isChecking = false;
                }
                break;
            case R.id.show_password_ssid:
                // A placeholder is cleared before the field is revealed, so the user never sees it
                // or edits it as a password.
                if (hasInitPwd) {
                    hasInitPwd = false;
                    mNetworkPsw.setText("");
                    mNetworkPswConfirm.setText("");
                }
                if (mActivity != null) {
                    mActivity
                            .setVisibility(mNetworkConfirmLayout, visibility);
                }
                if (mNetworkPsw != null) {
                    mNetworkPsw.setTransformationMethod(method);
                    mNetworkPsw.setSelection(mNetworkPsw.length());
                }
                if (mNetworkPswConfirm != null) {
                    mNetworkPswConfirm
                            .setSelection(mNetworkPswConfirm.length());
                }
                break;
            case R.id.show_password_login:
                if (mLoginPsw != null) {
                    mLoginPsw.setTransformationMethod(method);
                    mLoginPsw.setSelection(mLoginPsw.length());
                }
                break;
            case R.id.connect_wifi_password_switch:
                if (mConnectWiFiPsw != null) {
                    mConnectWiFiPsw.setTransformationMethod(method);
                    mConnectWiFiPsw.setSelection(mConnectWiFiPsw.length());
                }
                break;
            // A user change of the network type toggle goes through switchConnection, which sets
            // the toggle back to isChangingHomeNetwork.
            case R.id.network_type:
                if (isChecking) {
                    return;
                }
                switchConnection(mNetworkTypeSwitch);
                break;
        }
    }

    /**
     * Starts moving the device to a hotspot (isTrusted false) or to the home network (true). It
     * returns false without changes when the phone has no network or when setup may not proceed.
     * Otherwise it shows a loading state, requests the client list and returns true.
     */
    public boolean changeNetwork(boolean isTrusted) {
        if (!mActivity.mNetworkConnected.get()) {
            // The activity keeps one no-network dialog. It is created on first need and shown
            // again later whenever it is not already showing.
            AlertDialog networkDialog = ((AvatarSettingsActivity) mActivity).getNetworkDialog();
            if (networkDialog == null) {
                networkDialog = DialogUtils.error(mActivity,
                        getString(R.string.avatar_setting),
                        getString(R.string.alert_no_network_msg), null);
                ((AvatarSettingsActivity) mActivity).setNetworkDialog(networkDialog);
            } else if (!networkDialog.isShowing()) {
                networkDialog.show();
            }
            return false;
        }

        if (prepareGoToNetworkConnectionSetup()) {

            // Newer and Korra layout: shows the list container with its progress and hides the
            // current details. The network name is hidden for direct connect, and the connect
            // switch is set silently.
            if (isNewerAvatarVersionOrKorra()) {
                mActivity.setVisibility(mConnectWiFiLayout, View.VISIBLE);
                mActivity.setVisibility(mConnectWiFiListContainer, View.VISIBLE);
                mActivity.setVisibility(mConnectWiFiListLayout, View.GONE);
                mActivity.setVisibility(mProgressContainer3, View.VISIBLE);
                mActivity
                        .setVisibility(mConnectWiFiDetailLayout, View.GONE);
                mActivity.setVisibility(mConnectWiFiNameLayout, isDirectConnec() ? View.GONE : View.VISIBLE);
                isChecking = true;
                mConnectWiFiSwitch.setChecked(true);
                isChecking = false;
            } else {
                // Older layout: sets the radios and the matching candidate list to loading and
                // scrolls to it. The target is recorded in isChangingHomeNetwork.
                mActivity.setVisibility(mProgressContainer, View.VISIBLE);
                mActivity.setVisibility(mHotspotList, View.GONE);
                isChecking = true;
                mDirectSwitch.setChecked(false);
                if (isTrusted) {
                    mHotspotSwitch.setChecked(false);
                    mHomeNetworkSwitch.setChecked(true);
                    mAvailableNetwork2.setVisibility(View.VISIBLE);
                    mActivity.setVisibility(mProgressContainer2, View.VISIBLE);
                    mActivity.setVisibility(mHotspotList2, View.GONE);
                    mAvailableNetwork1.setVisibility(View.GONE);
                    mActivity.setVisibility(mProgressContainer1, View.GONE);
                    mActivity.setVisibility(mHotspotList1, View.GONE);
                    scrollTo(mHomeNetworkSwitchLayout);
                } else {
                    mHomeNetworkSwitch.setChecked(false);
                    mHotspotSwitch.setChecked(true);
                    mAvailableNetwork1.setVisibility(View.VISIBLE);
                    mActivity.setVisibility(mProgressContainer1, View.VISIBLE);
                    mActivity.setVisibility(mHotspotList1, View.GONE);
                    mAvailableNetwork2.setVisibility(View.GONE);
                    mActivity.setVisibility(mProgressContainer2, View.GONE);
                    mActivity.setVisibility(mHotspotList2, View.GONE);
                    scrollTo(mHotspotSwitchLayout);
                }
                mNetworkTypeSwitch.setChecked(isTrusted);
                isChecking = false;
                isChangingHomeNetwork = isTrusted;
            }

            new GetWiFiClientListLoader(this).execute();
            return true;
        }
        return false;
    }

    /**
     * Lays out the page for the radio or toggle in v, setting the radios silently. Direct hides
     * the internet side of the diagram. Hotspot and home show it with the selected network's SSID.
     * The network_type case only restores the toggle.
     */
    public void switchConnection(View v) {
        switch (v.getId()) {
            case R.id.direct_switch:
                isChecking = true;
                mHotspotSwitch.setChecked(false);
                mHomeNetworkSwitch.setChecked(false);
                mDirectSwitch.setChecked(true);
                mActivity.setVisibility(mHotspotChangeLayout, View.GONE);
                mActivity.setVisibility(mHomeNetworkChangeLayout, View.GONE);
                mActivity.setVisibility(mInternetLayout, View.GONE);
                mActivity.setVisibility(mInternetLayoutSetup, View.GONE);
                mActivity.setVisibility(mConnectionIcon, View.GONE);
                mActivity.setVisibility(mConnectionIconSetup, View.GONE);

                if (isNewerAvatarVersionOrKorra()) {
                    mActivity.setVisibility(mConnectWiFiNameLayout,
                            View.GONE);
                } else {
                    mActivity.setVisibility(mConnectWiFiLayout, View.GONE);
                    mActivity.setVisibility(mChangeNetworkSetup, View.VISIBLE);
                    mActivity.setVisibility(mChangeNetworkSetupDivider, View.VISIBLE);
                    mActivity.setVisibility(mRemoveConnectionsDivider,
                            View.VISIBLE);
                    mActivity.setVisibility(mRemoveConnectionsLayout,
                            View.VISIBLE);
                }

                mAvailableNetwork2.setVisibility(View.GONE);
                mActivity.setVisibility(mProgressContainer2, View.GONE);
                mActivity.setVisibility(mHotspotList2, View.GONE);
                mAvailableNetwork1.setVisibility(View.GONE);
                mActivity.setVisibility(mProgressContainer1, View.GONE);
                mActivity.setVisibility(mHotspotList1, View.GONE);

                mAvatarIcon
                        .setImageResource(R.drawable.ic_network_my_passport_wireless);
                mAvatarIconSetup
                        .setImageResource(R.drawable.ic_network_my_passport_wireless);
                mConnectionIcon
                        .setImageResource(R.drawable.avatar_connection_landscape_gray);
                mConnectionIconSetup
                        .setImageResource(R.drawable.avatar_connection_landscape_gray);

                if (mHomeRouterName != null) {
                    mHomeRouterName
                            .setText(R.string.internet);
                }
                if (mInternetName != null) {
                    mInternetName
                            .setText(R.string.internet);
                }
                if (mFlipper != null) {
                    ((TextView) mFlipper
                            .findViewById(R.id.current_setup_network_type))
                            .setText(R.string.network_connection_setup);
                    ((TextView) mFlipper
                            .findViewById(R.id.internet_name_disconnect))
                            .setText(R.string.internet);
                    ((TextView) mFlipper
                            .findViewById(R.id.internet_name_connection_setup))
                            .setText(R.string.internet);
                    ((TextView) mFlipper
                            .findViewById(R.id.avatar_name_connection_setup))
                            .setText(mAvatarName);
                    ((TextView) mFlipper
                            .findViewById(R.id.avatar_setting_network_name))
                            .setText(mAvatarSSID);
                }
                isChecking = false;
                break;
            case R.id.hotspot_switch:
                isChecking = true;
                mDirectSwitch.setChecked(false);
                mHotspotSwitch.setChecked(true);
                mActivity.setVisibility(mHotspotChangeLayout, View.VISIBLE);
                mHomeNetworkSwitch.setChecked(false);
                mActivity.setVisibility(mHomeNetworkChangeLayout, View.GONE);
                mActivity.setVisibility(mInternetLayout, View.VISIBLE);
                mActivity.setVisibility(mInternetLayoutSetup, View.VISIBLE);

                mActivity.setVisibility(mConnectionIcon, View.VISIBLE);
                mActivity.setVisibility(mConnectionIconSetup, View.VISIBLE);

                if (isNewerAvatarVersionOrKorra()) {
                    mActivity.setVisibility(mConnectWiFiLayout, View.VISIBLE);
                    mActivity.setVisibility(mConnectWiFiDetailLayout, View.GONE);
                    mActivity.setVisibility(mConnectWiFiListContainer, View.VISIBLE);
                    mActivity.setVisibility(mConnectWiFiNameLayout,
                            View.VISIBLE);
                    mActivity.setVisibility(mChangeNetworkSetup, View.GONE);
                    mActivity.setVisibility(mChangeNetworkSetupDivider, View.GONE);
                    mActivity.setVisibility(mRemoveConnectionsDivider,
                            View.GONE);
                    mActivity.setVisibility(mRemoveConnectionsLayout,
                            View.GONE);
                } else {
                    mActivity.setVisibility(mConnectWiFiLayout, View.GONE);
                    mActivity.setVisibility(mChangeNetworkSetup, View.VISIBLE);
                    mActivity.setVisibility(mChangeNetworkSetupDivider, View.VISIBLE);
                    mActivity.setVisibility(mRemoveConnectionsDivider,
                            View.VISIBLE);
                    mActivity.setVisibility(mRemoveConnectionsLayout,
                            View.VISIBLE);
                }

                mAvatarIcon
                        .setImageResource(R.drawable.ic_network_my_passport_wireless);
                mAvatarIconSetup
                        .setImageResource(R.drawable.ic_network_my_passport_wireless);
                mInternetIcon
                        .setImageResource(R.drawable.ic_avatar_internet);
                mInternetIconSetup
                        .setImageResource(R.drawable.ic_avatar_internet);
                mConnectionIcon
                        .setImageResource(R.drawable.avatar_connection_landscape);
                mConnectionIconSetup
                        .setImageResource(R.drawable.avatar_connection_landscape);

                if (mFlipper != null) {
                    ((TextView) mFlipper
                            .findViewById(R.id.avatar_name_connection_setup))
                            .setText(mAvatarName);
                    ((TextView) mFlipper
                            .findViewById(R.id.avatar_setting_network_name))
                            .setText(mAvatarSSID);
                    // The SSID labels are filled only when a network is selected; otherwise they
                    // keep their previous text.
                    if (selectedWiFiAccessPoint != null) {
                        ((TextView) mFlipper
                                .findViewById(R.id.internet_name_connection_setup))
                                .setText(selectedWiFiAccessPoint.getSSID());
                        ((TextView) mFlipper
                                .findViewById(R.id.internet_name))
                                .setText(selectedWiFiAccessPoint.getSSID());
                        ((TextView) mFlipper
                                .findViewById(R.id.internet_name_disconnect))
                                .setText(selectedWiFiAccessPoint.getSSID());
                        ((TextView) mFlipper
                                .findViewById(R.id.connect_wifi_name))
                                .setText(selectedWiFiAccessPoint.getSSID());
                        ((TextView) mFlipper
                                .findViewById(R.id.current_setup_network_type))
                                .setText(R.string.avatar_change_network_type_setup);
                    }
                }
                isChecking = false;
                break;
            case R.id.home_network_switch:
                isChecking = true;
                mActivity.setVisibility(mHomeNetworkChangeLayout, View.VISIBLE);
                mHomeNetworkSwitch.setChecked(true);
                mDirectSwitch.setChecked(false);
                mHotspotSwitch.setChecked(false);
                mActivity.setVisibility(mHotspotChangeLayout, View.GONE);
                mActivity.setVisibility(mInternetLayout, View.VISIBLE);
                mActivity.setVisibility(mInternetLayoutSetup, View.VISIBLE);
                mActivity.setVisibility(mConnectionIcon, View.VISIBLE);
                mActivity.setVisibility(mConnectionIconSetup, View.VISIBLE);

                if (isNewerAvatarVersionOrKorra()) {
                    mActivity.setVisibility(mConnectWiFiLayout, View.VISIBLE);
                    mActivity.setVisibility(mConnectWiFiDetailLayout, View.GONE);
                    mActivity.setVisibility(mConnectWiFiListContainer, View.VISIBLE);
                    mActivity.setVisibility(mConnectWiFiNameLayout,
                            View.VISIBLE);
                    mActivity.setVisibility(mChangeNetworkSetup, View.GONE);
                    mActivity.setVisibility(mChangeNetworkSetupDivider, View.GONE);
                    mActivity.setVisibility(mRemoveConnectionsDivider,
                            View.GONE);
                    mActivity.setVisibility(mRemoveConnectionsLayout,
                            View.GONE);
                } else {
                    mActivity.setVisibility(mConnectWiFiLayout, View.GONE);
                    mActivity.setVisibility(mChangeNetworkSetup, View.VISIBLE);
                    mActivity.setVisibility(mChangeNetworkSetupDivider, View.VISIBLE);
                    mActivity.setVisibility(mRemoveConnectionsDivider,
                            View.VISIBLE);
                    mActivity.setVisibility(mRemoveConnectionsLayout,
                            View.VISIBLE);
                }

                // Whether the phone is on the same WiFi as the selected network decides which side
                // gets the home icon. Any exception while reading, such as a null selected
                // network, is swallowed and leaves isHomeConnected true.
                String wifiSSID = "";
                boolean isHomeConnected = true;
                try {
                    wifiSSID = ((WdFilesApplication) getActivity().getApplication())
                            .getCurrentSsid();
                    isHomeConnected = (wifiSSID.equalsIgnoreCase(selectedWiFiAccessPoint
                            .getSSID()));
                } catch (Exception e) {
                }
                if (isHomeConnected) {
                    mAvatarIcon
                            .setImageResource(R.drawable.ic_network_avatar_home);
                    mAvatarIconSetup
                            .setImageResource(R.drawable.ic_network_avatar_home);
                    mInternetIcon
                            .setImageResource(R.drawable.ic_network_my_passport_wireless);
                    mInternetIconSetup
                            .setImageResource(R.drawable.ic_network_my_passport_wireless);
                } else {
                    mAvatarIcon
                            .setImageResource(R.drawable.ic_network_my_passport_wireless);
                    mAvatarIconSetup
                            .setImageResource(R.drawable.ic_network_my_passport_wireless);
                    mInternetIcon
                            .setImageResource(R.drawable.ic_network_avatar_home);
                    mInternetIconSetup
                            .setImageResource(R.drawable.ic_network_avatar_home);
                }
                mConnectionIcon
                        .setImageResource(R.drawable.avatar_connection_landscape);
                mConnectionIconSetup
                        .setImageResource(R.drawable.avatar_connection_landscape);

                if (selectedWiFiAccessPoint != null) {
                    if (mHomeRouterName != null) {
                        mHomeRouterName
                                .setText(selectedWiFiAccessPoint.getSSID());
                    }
                    if (mInternetName != null) {
                        mInternetName
                                .setText(selectedWiFiAccessPoint.getSSID());
                    }
                    if (mFlipper != null) {
                        ((TextView) mFlipper
                                .findViewById(R.id.internet_name_disconnect))
                                .setText(selectedWiFiAccessPoint.getSSID());
                        ((TextView) mFlipper
                                .findViewById(R.id.avatar_name_connection_setup))
                                .setText(selectedWiFiAccessPoint.getSSID());
                        ((TextView) mFlipper
                                .findViewById(R.id.internet_name_connection_setup))
                                .setText(mAvatarName);
                        ((TextView) mFlipper
                                .findViewById(R.id.connect_wifi_name))
                                .setText(selectedWiFiAccessPoint.getSSID());
                        // When connected, the network-name label shows the home SSID. Otherwise it
                        // shows the phone's current SSID, and the internet label shows the home
                        // SSID.
                        if (isHomeConnected) {
                            ((TextView) mFlipper
                                    .findViewById(R.id.avatar_setting_network_name))
                                    .setText(selectedWiFiAccessPoint.getSSID());
                            ((TextView) mFlipper
                                    .findViewById(R.id.internet_name))
                                    .setText(mAvatarName);
                        } else {
                            ((TextView) mFlipper
                                    .findViewById(R.id.avatar_setting_network_name))
                                    .setText(wifiSSID);
                            ((TextView) mFlipper
                                    .findViewById(R.id.internet_name))
                                    .setText(selectedWiFiAccessPoint.getSSID());
                        }
                    }
                }
                isChecking = false;
                break;
            case R.id.network_type:
                isChecking = true;
                mNetworkTypeSwitch.setChecked(isChangingHomeNetwork);
                isChecking = false;
                break;
        }
    }

    /**
     * Handles taps in the join lists and in the remembered-network list. The tapped row's tag
     * becomes the adapter selection, and that selection decides which path runs.
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, View view, int position,
                            long id) {
        switch (parent.getId()) {
            case R.id.hotspot_list:
            case R.id.hotspot_list1:
            case R.id.hotspot_list2:
            case R.id.connect_wifi_list:
                if (mWiFiListAdapter == null)
                    return;
                if (view.getTag() != null)
                    mWiFiListAdapter.setSelectedWiFi((WiFiClientAccessPoint) view
                            .getTag());
                WiFiClientAccessPoint wifi = mWiFiListAdapter.getSelectedWiFi();
                // A network that is not yet remembered: an open one, whose security equals
                // SECURITY_TYPE[0], joins at once through the matching connect button. Any other
                // opens a password page, 11 on newer devices and 3 on older ones, with an empty
                // field that is enabled only for a secured mode.
                if (wifi != null && "false".equalsIgnoreCase(wifi.getRemembered())) {

                    boolean isNewerAvatarVersion = isNewerAvatarVersionOrKorra();

                    if (wifi != null && wifi.getSecurityMode() != null
                            && GlobalConstant.SECURITY_TYPE[0].equalsIgnoreCase(wifi.getSecurityMode()))
                        onClick(isNewerAvatarVersion ? mConnectWiFiLogin
                                : mAvatarConnect);
                    else {
                        if (isNewerAvatarVersion) {
                            mActivity.setVisibility(mConnectWiFiPasswordLayout, View.VISIBLE);
                            if (mConnectWiFiPsw != null) {
                                mConnectWiFiPsw.setText("");
                                mConnectWiFiPsw.setEnabled(wifi.getSecurityMode() != null
                                        && !GlobalConstant.SECURITY_VALUE[0].equalsIgnoreCase(wifi.getSecurityMode()));
                            }
                            showChild(11);
                        } else {
                            showChild(3);
                            if (mLoginWiFiName != null)
                                mLoginWiFiName.setText(wifi.getSSID());
                            if (mLoginPsw != null) {
                                mLoginPsw.setText("");
                                mLoginPsw.setEnabled(wifi.getSecurityMode() != null
                                        && !GlobalConstant.SECURITY_TYPE[0].equalsIgnoreCase(wifi.getSecurityMode()));
                            }
                        }
                    }
                } else {
                    // A remembered network on newer devices: a network other than the joined one
                    // opens page 11 with the password section hidden, and the network already
                    // joined opens page 12.
                    if (isNewerAvatarVersionOrKorra()) {
                        boolean z = true;
                        if (selectedWiFiAccessPoint != null && wifi != null) {
                            z = !TextUtils.equals(wifi.getSSID(), selectedWiFiAccessPoint.getSSID());
                        }
                        if (z) {
                            mActivity.setVisibility(mConnectWiFiPasswordLayout, View.GONE);
                            showChild(11);
                        } else {
                            showChild(12);
                        }
                        return;
                    }
                    final String security = wifi.getSecurityMode();
                    final String mac = wifi.getMAC();
                    final String ssid = wifi.getSSID();
                    final boolean currentWIFIisHome = isHomeNetwork();
                    // A tap in the home list asks the device to mark the network trusted.
                    final boolean needChangeTrusted = parent.getId() == R.id.hotspot_list2;
                    if (selectedWiFiAccessPoint != null
                            && ssid.equalsIgnoreCase(selectedWiFiAccessPoint.getSSID())) {
                        // Same network: when its trusted flag already matches the current type, an
                        // info dialog says so. Otherwise the user confirms switching between home
                        // and hotspot, and the device rejoins with the new trusted flag. A
                        // different network is rejoined at once with the remembered marker.
                        if (selectedWiFiAccessPoint.getIsTrusted().equalsIgnoreCase(Boolean.toString(currentWIFIisHome))) {
                            String msg = mActivity.getString(R.string.already_connected_wifi);
                            DialogUtils.info(mActivity,
                                    mActivity.getString(R.string.avatar_change_network_type_setup), msg, null);
                        } else {
                            String msg;

                            if (parent.getId() == R.id.hotspot_list1) {
                                msg = getString(R.string.change_home_to_hotspot, ssid);
                            } else {
                                msg = getString(R.string.change_hotspot_to_home, ssid);
                            }

                            DialogUtils.confirm(mActivity, null,
                                    mActivity.getString(R.string.avatar_change_network_type_setup),
                                    msg, null, null, R.string.ok, R.string.nevermind)
                                    .setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.ok),
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    String msg = mActivity
                                                            .getString(R.string.send_request_passport);
                                                    DialogUtils.alert(mActivity, null, msg, null);
                                                    waiting(ssid);
                                                    new ConnectWiFiAccessPointLoader(
                                                            NetworkFragment.this,
                                                            "remembered_network", security,
                                                            mac, needChangeTrusted, true
                                                    ) {
                                                    }.execute(ssid);
                                                }

                                            });
                        }
                    } else {
                        String msg = mActivity.getString(R.string.send_request_passport);
                        DialogUtils.alert(mActivity, null, msg, null);
                        waiting(ssid);
                        new ConnectWiFiAccessPointLoader(NetworkFragment.this,
                                "remembered_network", security, mac,
                                needChangeTrusted) {
                        }.execute(ssid);
                    }
                }
                break;
            case R.id.rmb_wifi_list:
                // Removes a remembered network, passing whether the home radio is on.
                if (view != null && view.getTag() != null) {
                    WiFiClientAccessPoint wiFi = (WiFiClientAccessPoint) view.getTag();
                    new RemoveRmbWiFiLoader(this, wiFi,
                            mHomeNetworkSwitch != null && mHomeNetworkSwitch.isChecked()
                    ) {
                    }.execute();
                }
                break;
        }
    }

    /**
     * On becoming visible, the stored type is reapplied, which also returns to page 0. On hiding,
     * an open frequency popup is closed.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if ((mNetworkType != null && mNetworkType.getTag() != null) && !hidden) {
            changeNetworkType((String) mNetworkType.getTag());
        }
        if (hidden && mFrequencyPopupWin != null && mFrequencyPopupWin.isShowing()) {
            mFrequencyPopupWin.dismiss();
        }
        super.onHiddenChanged(hidden);
    }

    /**
     * Applies the type, then returns to page 0 with animation.
     */
    public void changeNetworkType(String connection) {
        changeNetworkTypeCurrentPage(connection);
        showChild(0, true);
    }

    /**
     * Brings the activity, the switches and the layout in line with a type string. Home Network
     * also sets mIsTrusted and the share switch silently. Direct Connect clears the selected
     * network first, so the layout shows no SSID. The string is stored as the tag even when it
     * matches no case.
     */
    public void changeNetworkTypeCurrentPage(String connection) {
        if (mActivity instanceof AvatarSettingsActivity) {
            ((AvatarSettingsActivity) mActivity).initConnection(connection);
        }
        if (StringUtils.isEquals(connection,
                "Home Network")) {
            mIsTrusted = true;
            isChecking = true;
            mShareContentSwitch.setChecked(mIsTrusted);
            isChecking = false;
            switchConnection(mHomeNetworkSwitch);
        } else if (StringUtils.isEquals(connection,
                "Hotspot")) {
            switchConnection(mHotspotSwitch);
        } else if (StringUtils.isEquals(connection,
                "Direct Connect")) {
            setWiFiAccessPoint(null);
            switchConnection(mDirectSwitch);
        }
        if (mNetworkType != null) {
            mNetworkType.setTag(connection);
            mNetworkType.setText(getConnectType(connection));
        }
    }

    public void setHomeSSID(String ssid) {
        avHomeSSID = ssid;
    }

    /**
     * Shows a loaded list in the list that fits the layout. A null or empty list turns the connect
     * switch off silently and shows the current details instead.
     */
    public void showWiFiClientList(List<WiFiClientAccessPoint> list) {
        if (list != null && list.size() > 0) {
            if (mWiFiListAdapter == null) {
                mWiFiListAdapter = new WiFiListAdapter(mActivity, list, false);
            } else {
                mWiFiListAdapter.updateWiFiList(list, false);
                mWiFiListAdapter.notifyDataSetChanged();
            }
            // Each list is sized to hold all its rows at once: height = (row height + divider
            // height) × count. Example: 4 rows of 60 px with 1 px dividers give 244 px.
            int height = getResources().getDimensionPixelSize(R.dimen.avatar_wifi_list_item_height) * list.size()
                    + getResources().getDimensionPixelSize(R.dimen.list_divider_height) * list.size();
            // RelativeLayout parameters are used for the older lists and LinearLayout parameters
            // for the connect list, matching the layout type of each list's parent. An older list
            // keeps its place below its progress, as its layout puts it.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);

            if (isNewerAvatarVersionOrKorra()) {
                mActivity.setVisibility(mConnectWiFiLayout, View.VISIBLE);
                mActivity.setVisibility(mProgressContainer3, View.GONE);
                mActivity.setVisibility(mConnectWiFiListLayout, View.VISIBLE);
                mActivity.setVisibility(mConnectWiFiListContainer, View.VISIBLE);
                mHotspotList3.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            } else {
                mActivity.setVisibility(mProgressContainer, View.GONE);
                mActivity.setVisibility(mHotspotList, View.VISIBLE);

                // Older layout: the list under whichever radio is checked gets the height and a
                // scroll. With neither radio checked, only the general list is shown.
                if (mHomeNetworkSwitch.isChecked()) {
                    mActivity.setVisibility(mProgressContainer2, View.GONE);
                    mActivity.setVisibility(mHotspotList2, View.VISIBLE);

                    lp.addRule(RelativeLayout.BELOW, R.id.hotspot_list_progress_container2);
                    mHotspotList2.setLayoutParams(lp);
                    scrollTo(mHomeNetworkSwitchLayout);
                } else if (mHotspotSwitch.isChecked()) {
                    mActivity.setVisibility(mProgressContainer1, View.GONE);
                    mActivity.setVisibility(mHotspotList1, View.VISIBLE);

                    lp.addRule(RelativeLayout.BELOW, R.id.hotspot_list_progress_container1);
                    mHotspotList1.setLayoutParams(lp);
                    scrollTo(mHotspotSwitchLayout);
                }
            }
        } else {
            mActivity.setVisibility(mConnectWiFiLayout, View.VISIBLE);
            mActivity.setVisibility(mConnectWiFiListContainer, View.GONE);
            mActivity.setVisibility(mConnectWiFiDetailLayout, View.VISIBLE);
            isChecking = true;
            mConnectWiFiSwitch.setChecked(false);
            isChecking = false;
        }
    }

    /**
     * Posts the scroll to the current thread's handler, so it runs after the caller has finished
     * its visibility changes. A null scroll view or target skips it.
     */
    public void scrollTo(final View view) {
        Handler handler = new Handler();
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (mScrollView != null && view != null) {
                    mScrollView.smoothScrollTo(0, view.getTop());
                }
            }
        });
    }

    /**
     * A null or empty result shows the no-networks state instead of the list.
     */
    public void showRmbWiFiClientList(List<WiFiClientAccessPoint> list) {
        if (list != null && list.size() > 0) {
            if (mRmbWiFiListAdapter == null) {
                mRmbWiFiListAdapter = new WiFiListAdapter(mActivity, list, true);
            } else {
                mRmbWiFiListAdapter.updateWiFiList(list, true);
                mRmbWiFiListAdapter.notifyDataSetChanged();
            }
            mActivity.setVisibility(mRmbProgressContainer, View.GONE);
            mActivity.setVisibility(mRmbWiFiList, View.VISIBLE);
        } else {
            noRmbNetworksFound();
        }
    }

    /**
     * Keeps the title visible with the empty message, and hides the spinner and the list.
     */
    private void noRmbNetworksFound() {
        mRmbProgressTitle.setText(R.string.no_rmb_networks);
        mActivity.setVisibility(mRmbProgressContainer, View.VISIBLE);
        mActivity.setVisibility(mRmbProgressTitle, View.VISIBLE);
        mActivity.setVisibility(mRmbProgress, View.GONE);
        mActivity.setVisibility(mRmbWiFiList, View.GONE);
    }

    /**
     * Result of forgetting a remembered network. When removed is false, the view is rebuilt for
     * home or hotspot from the home flag and the selection is kept.
     */
    public void removeRmbWiFiAccessPoint(WiFiClientAccessPoint wiFiClientAccessPoint, boolean removed, boolean home) {
        if (!removed) {
            changeNetworkType(home ? "Home Network"
                    : "Hotspot");
            return;
        } else {
            if (mRmbWiFiListAdapter != null) {
                mRmbWiFiListAdapter.removeItem(wiFiClientAccessPoint);
                if (mRmbWiFiListAdapter.getCount() <= 0) {
                    noRmbNetworksFound();
                }
            }
            // When the removed SSID is the one now shown as the home router (Home Network) or as
            // the internet name (Hotspot), the current link was removed, so the page switches to
            // Direct Connect. For home it also returns to page 0 and passes the device SSID to the
            // application's listener. Any other removal only shows the success alert.
            if ((mNetworkType != null && mNetworkType.getTag() != null && wiFiClientAccessPoint != null)
                    && (wiFiClientAccessPoint.getSSID() != null)) {
                String ssid = wiFiClientAccessPoint.getSSID();
                String connection = (String) mNetworkType.getTag();
                boolean removeHome = false;
                boolean removeHotspot = false;
                if (StringUtils.isEquals(connection, "Home Network")) {
                    removeHome = mHomeRouterName != null && mHomeRouterName.getText() != null
                            && mHomeRouterName.getText().toString()
                            .equalsIgnoreCase(ssid);
                } else if (StringUtils.isEquals(connection,
                        "Hotspot")) {
                    removeHotspot = mInternetName != null
                            && mInternetName.getText() != null
                            && mInternetName.getText().toString()
                            .equalsIgnoreCase(ssid);
                }
                String msg = mActivity.getString(R.string.remove_wifi_success);
                if (removeHome || removeHotspot) {
                    if (removeHome) {
                        if (mActivity instanceof AvatarSettingsActivity) {
                            showChild(0);
                            WdFilesApplication.AvatarWifiConnectChangeListener lis = ((WdFilesApplication) mActivity
                                    .getApplication()).GetAvatarWifiChangedListener();
                            if (lis != null) {
                                lis.onWifiChanged(mAvatarSSID);
                            }
                        }
                    }
                    mNetworkType.setTag("Direct Connect");
                    mNetworkType
                            .setText(getConnectType("Direct Connect"));
                    mLastPage = 0;
                    if (mActivity instanceof AvatarSettingsActivity) {
                        ((AvatarSettingsActivity) mActivity)
                                .initConnection("Direct Connect");
                    }
                    switchConnection(mDirectSwitch);
                } else {
                    DialogUtils.alert(mActivity, null, msg, null);
                }
            }
        }
        // Both removed outcomes clear the selected network.
        setWiFiAccessPoint(null);
    }

    /**
     * Updates the page after the device leaves a network: home moves to direct connect, otherwise
     * to hotspot. If the phone is already on the device's WiFi and home is true, nothing is shown.
     * Otherwise a success message appears, with an extra sentence naming the device SSID when
     * trusted.
     */
    public void directWiFiAccessPoint(boolean isTrusted, boolean isHome) {
        if (isHome) {
            changeNetworkTypeCurrentPage("Direct Connect");
        } else {
            changeNetworkTypeCurrentPage("Hotspot");
        }
        if (TextUtils
                .equals(mActivity.getWdFileManager().getNetworkManager()
                        .getWifiSSID(), mAvatarSSID)) {
            if (isHome) {
                return;
            }
        }
        boolean isNewerVersion = false;
        if (mActivity != null) {
            WdFileManager wdFileManager = mActivity.getWdFileManager();
            if (wdFileManager != null) {
                Device avatarDevice = wdFileManager.getAvatarDevice();
                if (avatarDevice != null && (avatarDevice.isNewerAvatarVersion() || avatarDevice.isKorraDevice())) {
                    isNewerVersion = true;
                }
            }
        }
        String msg = mActivity.getString(isNewerVersion ? R.string.avatar_wifi_connect_direct_successful_new
                : R.string.avatar_wifi_connect_direct_successful);
        if (isTrusted) {
            msg += " "
                    + mActivity.getString(R.string.avatar_wifi_connect_direct_now,
                    mAvatarSSID);
        }
        DialogUtils.alert(mActivity, null, msg, null);
    }

    /**
     * Back handling by page. An open popup is closed first. Pages 0, 5 and 6 go to the parent. The
     * info, reset, secure, remembered, login, connect and Korra pages return to their origin.
     * Returns true when handled here.
     */
    @Override
    public boolean onBackPressed() {
        if (mSecurityPopupWin != null && mSecurityPopupWin.isShowing()) {
            mSecurityPopupWin.dismiss();
            return true;
        } else if (mFrequencyPopupWin != null && mFrequencyPopupWin.isShowing()) {
            mFrequencyPopupWin.dismiss();
            return true;
        } else if (getCurrentPage() == 0 || getCurrentPage() == 5
                || getCurrentPage() == 6) {
            return super.onBackPressed();
        } else if (getCurrentPage() == 10) {
            if (mActivity != null && mActivity instanceof AvatarSettingsActivity) {
                showChild(1);
            } else {
                showChild(mShowInfo4List ? 2 : 6);
            }
            return true;
        } else if (getCurrentPage() == 7) {
            showChild(mLastPage, false);
            return true;
        } else if (getCurrentPage() == 4 || getCurrentPage() == 9) {
            // Leaving the secure page drops an unsaved SSID edit by restoring the field to
            // mAvatarSSID.
            if (getCurrentPage() == 4 && mAvatarWiFiName != null
                    && !StringUtils.isEmpty(initAvatarSSID))
                mAvatarWiFiName.setText(mAvatarSSID);
            showChild(mLastPage, false);
            return true;
        } else if (getCurrentPage() == 3) {
            showChild(1, false);
            return true;
        } else if (getCurrentPage() == 1 || getCurrentPage() == 11 || getCurrentPage() == 12) {
            showChild(0, false);
            return true;
        } else if (getCurrentPage() == 13) {
            initPasswordsForKorra(securityModeFreq24, securityModeFreq5,
                    passwordFreq24, passwordFreq5);
            initViews();
            showChild(0, false);
            return true;
        } else if (getCurrentPage() == 2) {
            RadioButton radioBtn = mDirectSwitch;
            if ((mNetworkType != null && mNetworkType.getTag() != null && mNetworkTypeSwitch != null)) {
                if (TextUtils.equals("Home Network", (String) mNetworkType.getTag())) {
                    radioBtn = mHomeNetworkSwitch;
                } else if (TextUtils.equals("Hotspot", (String) mNetworkType.getTag())) {
                    radioBtn = mHotspotSwitch;
                }
            }
            boolean isDoing = mActivity.getWdApplication().connectWiFiIsDoing.get();
            if (!isDoing) {
                switchConnection(radioBtn);
            }
        } else if (getCurrentPage() == 8) {
            if (mAvatarConnectInfo != null && mActivity != null) {
                if (TextUtils.isEmpty(mAvatarSSID)) {
                    mAvatarConnectInfo.setText(mActivity.getString(R.string.avatar_connecting_wifi,
                            mActivity.getString(R.string.my_avatar)));
                } else {
                    mAvatarConnectInfo.setText(mActivity.getString(R.string.avatar_connecting_wifi,
                            mAvatarSSID));
                }
            }
            if (mActivity != null && mActivity instanceof AvatarSettingsActivity) {
                mActivity.finish();
            }
            return true;
        }
        showPrevious();

        return true;
    }

    private boolean onBackParent() {
        return super.onBackPressed();
    }

    /**
     * Stores the network. The list adapter's selection is cleared only when null is passed; a
     * non-null value is not selected in the list.
     */
    public void setWiFiAccessPoint(WiFiClientAccessPoint accessPoint) {
        selectedWiFiAccessPoint = accessPoint;
        if (mWiFiListAdapter != null && selectedWiFiAccessPoint == null) {
            mWiFiListAdapter.setSelectedWiFi(selectedWiFiAccessPoint);
        }
    }

    public WiFiClientAccessPoint getWiFiAccessPoint() {
        return selectedWiFiAccessPoint;
    }

    /**
     * True when the radio matches the stored type for home or hotspot. Direct Connect, a missing
     * tag or missing views give false.
     */
    public boolean isSameNetworkType() {
        if ((mNetworkType != null && mNetworkType.getTag() != null && mNetworkTypeSwitch != null)) {
            if (TextUtils.equals("Home Network", (String) mNetworkType.getTag())) {
                return mHomeNetworkSwitch.isChecked();
            } else if (TextUtils.equals("Hotspot", (String) mNetworkType.getTag())) {
                return mHotspotSwitch.isChecked();
            }
        }
        return false;
    }

    /**
     * Applies the device SSID, name and security from the arguments, skipping each one that is
     * empty.
     */
    public void initSSIDName(String ssid, String avatarName, String security) {
        if (!StringUtils.isEmpty(ssid)) {
            mAvatarSSID = ssid;
            initAvatarSSID = mAvatarSSID;
            if (mAvatarWiFiName != null) {
                mAvatarWiFiName.setText(ssid);
            }
            if (mLoginWiFiName != null) {
                mLoginWiFiName.setText(ssid);
            }
            if (mAvatarWiFiName != null) {
                // The watcher is attached after the text is set, so on the first call setting the
                // SSID does not run checkParamsChanged.
                mAvatarWiFiName.addTextChangedListener(ssidNameTextWatcher);
            }
        }
        // These labels need mFlipper, so the name is stored only once the view exists.
        if (!StringUtils.isEmpty(avatarName) && mFlipper != null) {
            mAvatarName = avatarName;
            ((TextView) mFlipper
                    .findViewById(R.id.avatar_setting_network_name)).setText(ssid);

            ((TextView) mFlipper
                    .findViewById(R.id.avatar_name_connection_setup)).setText(ssid);
            ((TextView) mFlipper
                    .findViewById(R.id.internet_name_connection_setup)).setText(ssid);
            ((TextView) mFlipper
                    .findViewById(R.id.avatar_setting_network_hotspot_name)).setText(ssid);
            ((TextView) mFlipper
                    .findViewById(R.id.avatar_setting_network_home_name)).setText(ssid);
            ((TextView) mFlipper
                    .findViewById(R.id.connect_wifi_name)).setText(ssid);
        }
        if (!StringUtils.isEmpty(security)) {
            if (mSecurityType != null) {
                // WPA2 is tested before WPA because any WPA2 string also starts with WPA.
                if (security.startsWith(NONE)) {
                    mCurrentSecurityMode = 0;
                } else if (security.startsWith(WPA2)) {
                    mCurrentSecurityMode = 1;
                } else if (security.startsWith(WPA)) {
                    mCurrentSecurityMode = 2;
                }
                // The mode read here becomes the baseline. The label and password widgets are then
                // updated through onSecuritySelect with the current view type.
                mInitSecurityMode = mCurrentSecurityMode;
                onSecuritySelect(mSecurityViewType);
                resetPswEditText(mCurrentSecurityMode);

            }
            // A secured network gets the placeholder in both fields and hasInitPwd set, so the
            // fields look filled although no password was passed in.
            if (mCurrentSecurityMode != 0) {
                hasInitPwd = true;
                mNetworkPsw.setText(R.string.pwd_holder);
                mNetworkPswConfirm.setText(R.string.pwd_holder);
            }
        }
    }

    /**
     * Maps the enabled bands to a frequency id. Both on gives Both, only 5 GHz gives the 5 GHz id,
     * and any other case, including neither on, gives 2.4 GHz.
     */
    public void updateActiveNetworks(boolean b24, boolean b5) {
        if (b24 && b5) {
            updateFrequencyLabelForKorra(FREQUENCY_BOTH_ID);
        } else if (b5) {
            updateFrequencyLabelForKorra(FREQUENCY_50_ID);
        } else {
            updateFrequencyLabelForKorra(FREQUENCY_24_ID);
        }
    }

    /**
     * A band is refreshed only when its security string is non-empty, so callers pass null to
     * leave a band untouched.
     */
    private void initPasswordsForKorra(String securityFreq24, String securityFreq5,
                                       String passwordFreq24, String passwordFreq5) {
        if (!TextUtils.isEmpty(securityFreq24)) {
            refreshSecurityModeAndPasswordForKorra(securityFreq24, passwordFreq24,
                    true);
        }

        if (!TextUtils.isEmpty(securityFreq5)) {
            refreshSecurityModeAndPasswordForKorra(securityFreq5, passwordFreq5,
                    false);
        }
    }

    /**
     * Sets one band's label and password field. A mode starting with SECURITY_TYPE[0] disables and
     * clears the field, resets its error and shows the disabled label. Any other mode shows
     * SECURITY_TYPE[1] or [2] by prefix and enables the field, filled with pwd or left empty.
     */
    private void refreshSecurityModeAndPasswordForKorra(String currentMode,
                                                        String pwd, boolean is24) {
        if (!TextUtils.isEmpty(currentMode)) {
            ValidationEditText mEdit = is24 ? mEdit2gPwd : mEdit5gPwd;
            TextView mSecurity = is24 ? mText2gSecurity : mText5gSecurity;
            if (mEdit != null && mSecurity != null) {
                if (currentMode.startsWith(GlobalConstant.SECURITY_TYPE[0])) {
                    mEdit.setEnabled(false);
                    mEdit.setText("");

                    mEdit.clearFocus();
                    mEdit.resetError();

                    mSecurity.setText(getString(R.string.disabled));
                } else {
                    mSecurity.setText(currentMode.startsWith(GlobalConstant.SECURITY_TYPE[1])
                            ? GlobalConstant.SECURITY_TYPE[1] : GlobalConstant.SECURITY_TYPE[2]);
                    mEdit.setEnabled(true);
                    if (TextUtils.isEmpty(pwd)) {
                        mEdit.setText("");
                    } else {
                        mEdit.setText(pwd);
                    }
                }
            }
        }
    }

    /**
     * Example: abcd gives four stars. A null or empty pwd gives the pwd_holder string.
     */
    private String generatePasswordPlaceholder(String pwd) {
        if (!TextUtils.isEmpty(pwd)) {
            int pwdLen = pwd.length();
            //one star character for each character of the source pwd
            StringBuilder star = new StringBuilder(pwdLen);
            for (int i = 0; i < pwdLen; i++) {
                star.append("*");
            }

            return star.toString();
        }

        return getString(R.string.pwd_holder);
    }

    /**
     * IDs given to the security popup items so onClick can tell them apart from layout views.
     */
    private static final int NONE_ID = 16;
    private static final int WPA_ID = 17;
    private static final int WPA2_ID = 18;

    /**
     * Frequency ids. They serve as popup item IDs, as values of mCurrentFrequencyType, and as the
     * states passed to the label and loader methods.
     */
    private static final int FREQUENCY_24_ID = 1;
    private static final int FREQUENCY_50_ID = 2;
    private static final int FREQUENCY_BOTH_ID = 3;

    private PopupWindow mSecurityPopupWin;
    private PopupWindow mSecurityPopupWin2;
    private PopupWindow mSecurityPopupWin5;

    /**
     * Mode 0 hides every password widget of the secure page; any other mode shows them.
     */
    private void resetPswEditText(int mCurrentSecurityMode) {
        int visibility = mCurrentSecurityMode == 0 ? View.GONE : View.VISIBLE;
        if (mNetworkPsw != null) {
            mNetworkPsw.setVisibility(visibility);
        }
        if (mNetworkPswConfirm != null) {
            mNetworkPswConfirm.setVisibility(visibility);
        }
        if (mLabelNetworkPsw != null) {
            mLabelNetworkPsw.setVisibility(visibility);
        }
        if (mLabelNetworkPswConfirm != null) {
            mLabelNetworkPswConfirm.setVisibility(visibility);
        }
        if (mLabelShowPwd != null) {
            mLabelShowPwd.setVisibility(visibility);
        }
        if (mShowPassword != null) {
            mShowPassword.setVisibility(visibility);
        }
        if (mShowPasswordSsidLayout != null) {
            mShowPasswordSsidLayout.setVisibility(visibility);
        }
    }

    /**
     * Row used in both popups: a text view the size of the anchor, with a thin blue bar on its
     * left that shows only when selected. The selected state lives on the inner text view, and
     * isSelected reads it back.
     */
    class SecuritySelectItemView extends RelativeLayout {
        private TextView tv;
        View lineView;
        private Context mContext;
        private int mWidth, mHeight;

        public SecuritySelectItemView(Context context, int width, int height) {
            super(context);
            mContext = context;
            mWidth = width;
            mHeight = height;

            init();

        }

        public void init() {
            LinearLayout.LayoutParams mLayoutParam1 = new LinearLayout.LayoutParams(mWidth, mHeight);
            // Pulls each row up by 1 dp onto the row above it.
            mLayoutParam1.topMargin = -MathUtils.dip2px(mContext, 1);
            this.setLayoutParams(mLayoutParam1);

            // The bar is 2 dp wide and inset 1 dp at the top and bottom.
            RelativeLayout.LayoutParams mLayoutParam2 = new RelativeLayout.LayoutParams(MathUtils.dip2px(mContext, 2), mHeight);
            mLayoutParam2.topMargin = MathUtils.dip2px(mContext, 1);
            mLayoutParam2.bottomMargin = MathUtils.dip2px(mContext, 1);
            lineView = new View(mContext);
            lineView.setLayoutParams(mLayoutParam2);
            lineView.setBackgroundResource(R.color.blue);
            lineView.setVisibility(View.GONE);

            RelativeLayout.LayoutParams mLayoutParam3 = new RelativeLayout.LayoutParams(mWidth, mHeight);
            tv = new TextView(new ContextThemeWrapper(mContext, R.style.setting_security_select));
            tv.setLayoutParams(mLayoutParam3);
            tv.setPadding(MathUtils.dip2px(mContext, 5), 0, 0, 0);
            this.addView(tv);
            this.addView(lineView);
        }

        @Override
        public void setSelected(boolean selected) {
            tv.setSelected(selected);
            lineView.setVisibility(selected ? View.VISIBLE : View.GONE);
        }

        @Override
        public boolean isSelected() {
            return tv.isSelected();
        }

        public void setText(String text) {
            tv.setText(text);
        }
    }

    /**
     * The first focus on the password field clears the placeholder, so typing starts from an empty
     * field.
     */
    private View.OnFocusChangeListener pwdTextFocusLis = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                if (hasInitPwd) {
                    hasInitPwd = false;
                    mNetworkPsw.setText("");
                    mNetworkPswConfirm.setText("");
                }
            }
        }
    };

    /**
     * After each password edit, the save view state is recomputed.
     */
    private TextWatcher pwdTextWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            checkParamsChanged();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    /**
     * SSID edits recompute the save view state in the same way.
     */
    private TextWatcher ssidNameTextWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            checkParamsChanged();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }
    };
    /**
     * The four Korra watchers each refresh their own validity flag. Save is enabled only when all
     * four flags hold and a band differs from the stored values, while clickability needs only the
     * flags. The flags start false and change only here, so save stays off until every watcher has
     * run at least once.
     */
    private ValidationTextWatcher m2GWifiNameTextWatcher = new ValidationTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            m2GWifiNameValid = mEdit2gName.validateSubmit(false);
            boolean kEnabled
                    = m2GWifiNameValid & m5GWifiNameValid
                    & m2GWifiPasswordValid & m5GWifiPasswordValid;
            mKorraSaveView.setEnabled(kEnabled && shouldEnableSaveButton());
            mKorraSaveView.setClickable(kEnabled);
        }
    };
    private ValidationTextWatcher m5GWifiNameTextWatcher = new ValidationTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            m5GWifiNameValid = mEdit5gName.validateSubmit(false);
            boolean kEnabled
                    = m2GWifiNameValid & m5GWifiNameValid
                    & m2GWifiPasswordValid & m5GWifiPasswordValid;
            mKorraSaveView.setEnabled(kEnabled && shouldEnableSaveButton());
            mKorraSaveView.setClickable(kEnabled);
        }
    };
    /**
     * A disabled password field, as for an open band, always counts as valid.
     */
    private ValidationTextWatcher m5GWifiPasswordTextWatcher = new ValidationTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            m5GWifiPasswordValid = !mEdit5gPwd.isEnabled() || mEdit5gPwd.validateSubmit(false);

            boolean kEnabled
                    = m2GWifiNameValid & m5GWifiNameValid
                    & m2GWifiPasswordValid & m5GWifiPasswordValid;
            mKorraSaveView.setEnabled(kEnabled && shouldEnableSaveButton());
            mKorraSaveView.setClickable(kEnabled);
        }
    };
    private boolean m2GWifiNameValid;
    private boolean m5GWifiNameValid;
    private boolean m5GWifiPasswordValid;
    private boolean m2GWifiPasswordValid;
    private ValidationTextWatcher m2GWifiPasswordTextWatcher = new ValidationTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            m2GWifiPasswordValid = !mEdit2gPwd.isEnabled() || mEdit2gPwd.validateSubmit(false);

            boolean kEnabled = m2GWifiNameValid & m5GWifiNameValid & m2GWifiPasswordValid & m5GWifiPasswordValid;
            mKorraSaveView.setEnabled(kEnabled && shouldEnableSaveButton());
            mKorraSaveView.setClickable(kEnabled);
        }
    };

    /**
     * Makes save clickable when any of these holds: the SSID was changed to a non-empty value, the
     * mode differs from the initial one, a password was typed, or the password field is empty.
     */
    private void checkParamsChanged() {
        boolean isChangedSecurity = mInitSecurityMode != mCurrentSecurityMode;

        boolean isChangedSsid = false;
        if (mAvatarWiFiName != null) {
            String ssid = mAvatarWiFiName.getEditableText().toString();
            isChangedSsid = !StringUtils.isEmpty(ssid) && !StringUtils.isEquals(initAvatarSSID, ssid);
        }

        boolean isChangedPsw = false;
        if (mNetworkPsw != null && mActivity != null) {
            String psw = mNetworkPsw.getEditableText().toString();
            // Parsed as (hasInitPwd and the text equals the placeholder) ? false : text is
            // non-empty. Example: an untouched placeholder gives false; once the flag is cleared,
            // typing abc gives true.
            isChangedPsw = hasInitPwd && TextUtils.equals(psw, mActivity.getString(R.string.pwd_holder)) ? false : !StringUtils.isEmpty(psw);
        }
        boolean isPswEmpty = true;
        if (mNetworkPsw != null) {
            String psw = mNetworkPsw.getEditableText().toString();
            if (!TextUtils.isEmpty(psw)) {
                isPswEmpty = false;
            } else {
                isPswEmpty = true;
            }
        }

        updateSaveView(isChangedSsid || isChangedPsw || isChangedSecurity || isPswEmpty);
    }

    /**
     * Only clickability changes; the view's enabled state is left as it is.
     */
    private void updateSaveView(boolean isEnable) {
        if (mSaveView != null) {
            mSaveView.setClickable(isEnable);
        }
    }

    /**
     * Rebuilds the layout for the stored type. Unlike changeNetworkType, it does not change the
     * page.
     */
    public void resetWhenFailed() {
        if (mNetworkType != null && mNetworkType.getTag() != null)
            changeNetworkTypeCurrentPage(mNetworkType.getTag().toString());
    }

    /**
     * Reacts to the phone joining a WiFi network. It first updates the connection type, then acts
     * on the resulting type by saving the device's address or searching for it.
     */
    public void onConnectionChanged(final String ssid, final boolean isTrusted) {
        if (mNetworkType != null) {
            // A match with the home SSID sets Home Network; otherwise a trusted connection sets
            // Hotspot. runOnUiThread runs the update at once on the UI thread but queues it from
            // any other thread, so the tag check below may still see the earlier type.
            if (avHomeSSID.equalsIgnoreCase(ssid)) {
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (mActivity instanceof AvatarSettingsActivity) {
                            ((AvatarSettingsActivity) mActivity)
                                    .initConnection("Home Network");
                            mNetworkType.setTag("Home Network");
                            changeNetworkTypeCurrentPage("Home Network");
                        }
                    }
                });
            } else if (isTrusted) {
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (mActivity instanceof AvatarSettingsActivity) {
                            ((AvatarSettingsActivity) mActivity)
                                    .initConnection("Hotspot");
                            mNetworkType.setTag("Hotspot");
                            changeNetworkTypeCurrentPage("Hotspot");
                        }
                    }
                });
            }
        }

        if (mNetworkType == null || mNetworkType.getTag() == null)
            return;

        if (StringUtils.isEquals((String) mNetworkType.getTag(),
                "Hotspot")
                || StringUtils.isEquals((String) mNetworkType.getTag(),
                "Direct Connect")) {
            // Only a connection to the SSID held in the device name field counts.
            if (mAvatarWiFiName == null
                    || mAvatarWiFiName.getText().toString() == null || ssid == null
                    || !ssid.equalsIgnoreCase(mAvatarWiFiName.getText().toString())) {
                return;
            }

            WdFilesApplication application = (WdFilesApplication) mActivity
                    .getApplication();

            WdFileManager wdFileManager = application.getWdFileManager();
            Device mDevice = wdFileManager.getAvatarDevice();
            // The device record gets a fixed local address and is saved, and the pending-WiFi
            // marker is cleared.
            mDevice.localAddress = "http://192.168.60.1";
            wdFileManager.getDatabaseAgent().update(mDevice);

            application.cleanNeedConnectWifi();
        } else if (StringUtils.isEquals((String) mNetworkType.getTag(),
                "Home Network")) {
            final WdFilesApplication application = (WdFilesApplication) mActivity.getApplication();
            String needWifi = application.getNeedConnectWifi();
            // Only the WiFi the application is waiting for counts. The marker is cleared before
            // the search, so each pending join triggers the search once.
            if (!StringUtils.isEquals(needWifi, ssid)) {
                return;
            }
            application.cleanNeedConnectWifi();
            // Background thread: up to six polls, 5 s apart (about 30 s in all), ask the scan
            // service for the device's new IP by its UUID. The first non-null IP is saved to the
            // device record. Any exception ends the search and is logged, and closeDmc runs
            // whenever a service was obtained.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    Device device = application.getWdFileManager().getAvatarDevice();
                    ScanDeviceService service = null;
                    try {
                        service = ScanDeviceService.getInstance();
                        if (service != null) {
                            service.openDmc(application);
                        }
                        String ip;
                        // poll for the new address of the device on the home network
                        for (int index = 0; index <= 5; index++) {
                            Thread.sleep(5000);
                            ip = service.getAvatarNewIPAddress(device.localUUID);
                            if (ip != null) {
                                device.localAddress = ip;
                                application.getWdFileManager().getDatabaseAgent().update(device);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        Log.i(tag, e.getMessage());
                    } finally {
                        if (service != null)
                            service.closeDmc();
                    }
                }
            }).start();
        }
    }

    /**
     * Chooses the home or direct wording according to mIsTrusted.
     */
    public void updateConnectFailedInfo(String ssid) {
        if (mAvatarWifiConnectFailedInfo != null) {
            if (mIsTrusted)
                mAvatarWifiConnectFailedInfo
                        .setText(getString(
                                R.string.phone_connect_wifi_home_successfull,
                                ssid));
            else
                mAvatarWifiConnectFailedInfo
                        .setText(getString(
                                R.string.phone_connect_wifi_direct_successfull,
                                ssid));
        }
    }

    /**
     * The older layout reads the home radio; newer and Korra devices read the stored type tag.
     */
    private boolean isHomeNetwork() {
        if (!isNewerAvatarVersionOrKorra()) {
            return mHomeNetworkSwitch.isChecked();
        }
        return (mNetworkType != null && mNetworkType.getTag() != null && StringUtils
                .isEquals(mNetworkType.getTag().toString(),
                        "Home Network"));
    }

    private boolean isDirectConnec() {

        return (mNetworkType != null && mNetworkType.getTag() != null && StringUtils
                .isEquals(mNetworkType.getTag().toString(),
                        "Direct Connect"));
    }

    public String getAvatarSSID() {
        return mAvatarSSID;
    }

    public void updateSSID(String ssid) {
        mAvatarSSID = ssid;
    }

    /**
     * Does nothing before the activity is attached.
     */
    public void showNetworkTypeTitle(boolean show) {
        if (mActivity != null) {
            mActivity.setVisibility(mNetworkTypeTitle, show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Handles user changes of the three radio buttons. Changes made by code are ignored through
     * isChecking.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            // Direct connect: any user change applies direct connect when setup may proceed;
            // otherwise the radio is unchecked silently.
            case R.id.direct_switch:
                if (isChecking) {
                    return;
                }
                if (prepareGoToNetworkConnectionSetup()) {
                    switchConnection(mDirectSwitch);
                } else {
                    isChecking = true;
                    mDirectSwitch.setChecked(false);
                    isChecking = false;
                }
                break;
            case R.id.hotspot_switch:
                if (isChecking) {
                    return;
                }
                // Unchecking hotspot asks the device to forget the current network and hides the
                // hotspot list. Checking it starts a hotspot change, reverts the radio silently if
                // that fails, and otherwise hides the home list.
                if (!isChecked) {
                    WiFiClientAccessPoint accessPoint = getWiFiAccessPoint();
                    if (accessPoint != null) {
                        new RemoveRmbWiFiLoader(this, accessPoint, false) {
                        }.execute();
                    }
                    mAvailableNetwork1.setVisibility(View.GONE);
                    mActivity.setVisibility(mProgressContainer1, View.GONE);
                    mActivity.setVisibility(mHotspotList1, View.GONE);
                } else {
                    if (!changeNetwork(false)) {
                        isChecking = true;
                        mHotspotSwitch.setChecked(false);
                        isChecking = false;
                        return;
                    }
                    mAvailableNetwork2.setVisibility(View.GONE);
                    mActivity.setVisibility(mProgressContainer2, View.GONE);
                    mActivity.setVisibility(mHotspotList2, View.GONE);
                }
                break;
            case R.id.home_network_switch:
                if (isChecking) {
                    return;
                }
                // Home mirrors hotspot, with the trusted flag set and the two lists swapped.
                if (!isChecked) {
                    WiFiClientAccessPoint accessPoint = getWiFiAccessPoint();
                    if (accessPoint != null) {
                        new RemoveRmbWiFiLoader(this, accessPoint, true) {
                        }.execute();
                    }
                    mAvailableNetwork2.setVisibility(View.GONE);
                    mActivity.setVisibility(mProgressContainer2, View.GONE);
                    mActivity.setVisibility(mHotspotList2, View.GONE);
                } else {
                    if (!changeNetwork(true)) {
                        isChecking = true;
                        mHomeNetworkSwitch.setChecked(false);
                        isChecking = false;
                        return;
                    }
                    mAvailableNetwork1.setVisibility(View.GONE);
                    mActivity.setVisibility(mProgressContainer1, View.GONE);
                    mActivity.setVisibility(mHotspotList1, View.GONE);
                }
                break;
        }
    }

    /**
     * Reads the Korra settings from an argument bundle. A raw security string is looked up in
     * SECURITY_VALUE, and the SECURITY_TYPE label at the same index is stored; an unknown or empty
     * value keeps the previous label. Example: a raw value at index 2 stores SECURITY_TYPE[2] and
     * reads the band password, while index 0 stores SECURITY_TYPE[0] and keeps the previous
     * password.
     */
    private void assignFromArguments(Bundle bundle) {
        isKorra = bundle.getBoolean("Is Korra");
        isKorraLite = bundle.getBoolean("Is Korra Lite");

        ssidFreq24 = bundle.getString("ssidFreq24");
        ssidFreq5 = bundle.getString("ssidFreq5");
        String securityMode24 = bundle.getString("securityModeFreq24");
        List<String> securityModeValues = Arrays.asList(GlobalConstant.SECURITY_VALUE);
        if (!TextUtils.isEmpty(securityMode24)) {
            int index = securityModeValues.indexOf(securityMode24);
            if (index >= 0) {
                securityModeFreq24 = GlobalConstant.SECURITY_TYPE[index];
                if (index > 0) {
                    passwordFreq24 = bundle.getString("passwordFreq24");
                }
            }
        }
        String securityMode5 = bundle.getString("securityModeFreq5");
        if (!TextUtils.isEmpty(securityMode5)) {
            int index = securityModeValues.indexOf(securityMode5);
            if (index >= 0) {
                securityModeFreq5 = GlobalConstant.SECURITY_TYPE[index];
                if (index > 0) {
                    passwordFreq5 = bundle.getString("passwordFreq5");
                }
            }
        }
    }

    /**
     * Copies the stored band names into the fields and clears the validation errors on both
     * password fields. Passwords and security labels are left to initPasswordsForKorra.
     */
    private void initViews() {
        mEdit2gName.setText(ssidFreq24);
        mEdit5gName.setText(ssidFreq5);
        mEdit2gPwd.resetError();
        mEdit5gPwd.resetError();
    }

    /**
     * Save is enabled only when at least one band differs from its stored values.
     */
    private boolean shouldEnableSaveButton() {
        return isKorra24BandChanged() || isKorra5BandChanged();
    }

    /**
     * Toggles the frequency popup: a call while it is shown only closes it.
     */
    public void showDropdownMenu(TextView view) {
        if (mFrequencyPopupWin != null && mFrequencyPopupWin.isShowing()) {
            mFrequencyPopupWin.dismiss();
            return;
        } else {
            if (mFrequencyPopupWin == null) {
                LinearLayout layout = new LinearLayout(mActivity);
                layout.setOrientation(LinearLayout.VERTICAL);
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layout.setLayoutParams(layoutParams);

                SecuritySelectItemView freq24Item = new SecuritySelectItemView(mActivity, view.getWidth(), view.getHeight());
                freq24Item.setText(ssidFreq24);
                freq24Item.setOnClickListener(this);
                freq24Item.setId(FREQUENCY_24_ID);
                if (mCurrentFrequencyType == FREQUENCY_24_ID) {
                    freq24Item.setSelected(true);
                }

                SecuritySelectItemView freq5Item = new SecuritySelectItemView(mActivity, view.getWidth(), view.getHeight());
                freq5Item.setText(ssidFreq5);
                freq5Item.setOnClickListener(this);
                freq5Item.setId(FREQUENCY_50_ID);
                if (mCurrentFrequencyType == FREQUENCY_50_ID) {
                    freq5Item.setSelected(true);
                }

                SecuritySelectItemView bothItem = new SecuritySelectItemView(
                        mActivity, view.getWidth(),
                        view.getHeight());
                bothItem.setText(getString(R.string.both));
                bothItem.setOnClickListener(this);
                bothItem.setId(FREQUENCY_BOTH_ID);
                if (mCurrentFrequencyType == FREQUENCY_BOTH_ID) {
                    bothItem.setSelected(true);
                }

                layout.addView(freq24Item);
                layout.addView(freq5Item);
                layout.addView(bothItem);

                mFrequencyPopupWin = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                mFrequencyPopupWin.setTouchable(true);
                mFrequencyPopupWin.setOutsideTouchable(true);
                mFrequencyPopupWin.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
            }
            mFrequencyPopupWin.showAsDropDown(view);
        }
    }

    /**
     * Requests a band change after confirmation; choosing the current state does nothing. The
     * loader shows the requested label while it runs. It commits the new state only on success and
     * then shows the committed label, so a failure returns the label to the old state.
     */
    private void setSelectedFrequencyForKorra(@IdRes final int state) {
        if (mCurrentFrequencyType == state) {
            return;
        }

        boolean state24 = false, state5 = false;
        switch (state) {
            case FREQUENCY_24_ID:
                state24 = true;
                state5 = false;
                break;
            case FREQUENCY_50_ID:
                state24 = false;
                state5 = true;
                break;
            case FREQUENCY_BOTH_ID:
                state24 = true;
                state5 = true;
                break;
        }

        final ChangeActiveNetworkLoader loader = new ChangeActiveNetworkLoader(getActivity(),
                mActivity.getWdFileManager().getAvatarDevice(), state24, state5) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mSelectFreqTextView.setText(getFrequencyLabelForKorra(state));
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                if (success != null && success) {
                    mCurrentFrequencyType = state;
                }

                mSelectFreqTextView.setText(getFrequencyLabelForKorra(mCurrentFrequencyType));
            }
        };

        final Handler handler = new Handler();
        boolean doChange = true;
        // Only a 5 GHz-only choice on a phone without 5 GHz support gets the warning dialog; every
        // other choice gets the plain confirmation. In both cases the loader runs only after OK,
        // posted to the handler.
        if (state24 || !state5 || ConnectivityUtils.supports5GhzBand(getActivity())) {
            doChange = true;

        } else {
            doChange = false;
            DialogUtils.confirm(getActivity(), android.R.color.transparent, getString(R.string.ap_settings),
                    getString(R.string.ap_change_no_5ghz_band_warning),
                    new Runnable() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    loader.execute();
                                }
                            });
                        }
                    }, null, R.string.ok, R.string.cancel);
        }

        if (doChange) {
            DialogUtils.confirm(getActivity(), android.R.color.transparent, getString(R.string.ap_settings),
                    getString(R.string.ap_change_confirm, getFrequencyLabelForKorra(state)),
                    new Runnable() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    loader.execute();
                                }
                            });
                        }
                    }, null, R.string.ok, R.string.cancel);
        }
    }

    /**
     * Sets the state without asking the device, for values already read from it.
     */
    private void updateFrequencyLabelForKorra(@IdRes int state) {
        mCurrentFrequencyType = state;
        mSelectFreqTextView.setText(getFrequencyLabelForKorra(state));
    }

    /**
     * An unknown state gives null.
     */
    private String getFrequencyLabelForKorra(final @IdRes int state) {
        String label = null;
        switch (state) {
            case FREQUENCY_24_ID:
                label = ssidFreq24;
                break;
            case FREQUENCY_50_ID:
                label = ssidFreq5;
                break;
            case FREQUENCY_BOTH_ID:
                label = getString(R.string.both);
                break;
        }

        return label;
    }

    /**
     * Maps 0, 1 and 2 to NONE, WPA and WPA2; any other value gives NONE.
     */
    private String getSecurityTypeByOrdinal(int ordinal) {
        String result = NONE;
        switch (ordinal) {
            case 0:
                result = NONE;
                break;
            case 1:
                result = WPA;
                break;
            case 2:
                result = WPA2;
                break;
        }
        return result;
    }

}
