/*
 * Runs the settings screen for a connected storage device by swapping page fragments into one
 * container (R.id.main_content), each keyed by a numeric tag from 0 to 8 that is stored as the
 * fragment tag string. showChild is the navigation hub: it remembers the previous page, creates
 * the requested page on first use from cached fields, shows it with or without animation and
 * updates the title and the more-menu item. The public init and update methods cache incoming
 * device values in fields and push them into whichever pages already exist, so pages opened later
 * start from the latest values. Back handling reads both the page tag and the fragment's own
 * current sub-page, and on tablets a right-hand panel is shown, hidden or resized by orientation.
 */
package com.selrovik.wd2go.ui.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selrovik.android.service.core.KorraVolume;
import com.selrovik.android.service.core.StorageTransfer;
import com.selrovik.android.service.core.WiFiAP;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.core.WdProgressBarListener;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.LocalDevice;
import com.selrovik.wd2go.model.LocalUser;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WiFiClientAccessPoint;
import com.selrovik.wd2go.ui.fragment.avatar.AbstractAvatarFragment;
import com.selrovik.wd2go.ui.fragment.avatar.AdminFragment;
import com.selrovik.wd2go.ui.fragment.avatar.AvatarSettingsFragment;
import com.selrovik.wd2go.ui.fragment.avatar.CapacityFragment;
import com.selrovik.wd2go.ui.fragment.avatar.FirmwareFragment;
import com.selrovik.wd2go.ui.fragment.avatar.HardwareFragment;
import com.selrovik.wd2go.ui.fragment.avatar.MediaFragment;
import com.selrovik.wd2go.ui.fragment.avatar.NetworkFragment;
import com.selrovik.wd2go.ui.fragment.avatar.SDCardFragment;
import com.selrovik.wd2go.ui.fragment.avatar.USBFragment;
import com.selrovik.wd2go.ui.loader.avatar.GetDateTimeLoader;
import com.selrovik.wd2go.ui.loader.avatar.GetMediaServerDatabaseLoader;
import com.selrovik.wd2go.ui.loader.avatar.GetOngoingImportJobsLoader;
import com.selrovik.wd2go.ui.loader.avatar.GetStorageUsageLoader;
import com.selrovik.wd2go.ui.loader.avatar.InitAvatarSettingsLoader;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.util.List;

/**
 * Each page fragment field stays null until showChild first opens that page and is then reused for
 * the activity's lifetime, so a null field means the page was never opened and the init methods
 * skip it.
 */
public class AvatarSettingsActivity extends AbstractAvatarActivity implements HardwareFragment.OnPowerProfileChangeListener {
	/**
	 * Boolean intent extra: when true, onCreate opens the network page instead of the capacity
	 * page, and onMenuClick finishes the activity if initialisation did not succeed.
	 */
	public static final String EXTRA_WIFI_PAGE = "com.selrovik.wd2go.extra.EXTRA_WIFI_PAGE";
	public static final String EXTRA_DEVICE_NAME_CHANGED = "com.selrovik.wd2go.EXTRA_DEVICE_NAME_CHANGED";

	AvatarSettingsFragment mSettingsFragment;
	CapacityFragment mCapacityFragment;
	MediaFragment mMediaFragment;
	AdminFragment mAdminFragment;
	FirmwareFragment mFirmwareFragment;
	HardwareFragment mHardwareFragment;
	NetworkFragment mNetworkFragment;
	SDCardFragment mSDCardFragment;
	USBFragment mUSBFragment;

	/**
	 * The right panel only appears on tablets; changeWeight hides it on large pads in portrait and
	 * resizes the left panel otherwise.
	 */
	RelativeLayout mLeftPanel;
	View mRightPanel;
	ImageView mRightImageView;

	/**
	 * Stays null until onCreateOptionsMenu inflates the menu, which is why changeTitle checks it
	 * before toggling visibility.
	 */
	protected MenuItem mMoreMenuItem = null;
	/**
	 * The tag of these fragments is the page number as a string, set by addFragment, and
	 * onBackClick and showChild parse it back with Integer.valueOf.
	 */
	AbstractAvatarFragment mCurrentFragment; // fragment for showing content
	AbstractAvatarFragment mLastFragment; // previously shown fragment
	/**
	 * Holds the most recent import-job query so onBackClick can cancel it when the user leaves the
	 * SD card (7) or USB (8) page.
	 */
	GetOngoingImportJobsLoader ongoingJobImportsloader;
	/**
	 * Cached SD card transfer settings used to build MediaFragment and SDCardFragment; initConfig,
	 * initMoveCopyNow and initImport overwrite them.
	 */
	String mAutoTransfer = null;
	String mTransferMode = null;
	/**
	 * USB transfer settings, filled only from the second entry of the storage list in initConfig.
	 */
	String mAutoTransferUSB = null;
	String mTransferModeUSB = null;
	/**
	 * Network values cached here are passed to NetworkFragment.newInstance the first time page 2
	 * opens; later changes reach the page only through the init methods.
	 */
	WiFiClientAccessPoint mWiFiPoint;
	String mCurrentSSid = null;
	String mCurrentDeviceName = null;
	String mSecurityMode = null;
	String mPower = null;
	String mConnection = null;
	boolean mWiFiUpLinkStatus;
	boolean mHasAdminPassword;
	private boolean mIsStartedForWifiPage;
	/**
	 * Written by initFinished and read by onMenuClick and changeTitle; volatile makes the write
	 * visible to any thread that reads it.
	 */
	private volatile boolean mInitSuccessful;
	/**
	 * Set through the admin page listener; finishActivity turns it into result code 11.
	 */
	private boolean mDeviceNameChanged;
	/**
	 * Set by initVolumes and searched by checkOngoingImportStatus to find the share name for a
	 * storage type.
	 */
	private List<KorraVolume> mVolumes ;
	/**
	 * Stays false until initKorra runs, and it is passed to the fragment factories, so a page
	 * created before initKorra is built with false.
	 */
	private boolean isKorra = false;
	
	//Korra related variables
	private boolean isKorraLite = true;
	/**
	 * One no-network dialog, created on first loss of network and shown again on later losses
	 * instead of being rebuilt.
	 */
	AlertDialog mAlertDialog;
	/**
	 * Per-band access point values filled by initKorra, the 24 fields from list entry 0 and the 5
	 * fields from entry 1, and passed on to the network page when it is created.
	 */
	public String ssidFreq24;
	public String ssidFreq5;
	public String passwordFreq24;
	public String passwordFreq5;
	public String securityModeFreq24;
	public String securityModeFreq5;

	private static final String tag = Log.getTag(AvatarSettingsActivity.class);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any exception during setup is logged and swallowed, so the toolbar setup after the catch
		// still runs even if building the page failed.
		try
		{
			// Passing null instead of savedInstanceState stops the framework from restoring old
			// fragments, so the screen always starts from an empty container.
			super.onCreate(null);
			setContentView(R.layout.avatar_setting);
			mLeftPanel = (RelativeLayout) findViewById(R.id.left_panel);
			mRightPanel = findViewById(R.id.right_panel);

			mRightImageView =  (ImageView) mRightPanel.findViewById(R.id.avatar_setting_right_image);
			// Phones hide the right panel completely, while tablets set its image and apply the
			// weights for the current orientation.
			if(isPhone()){
				setVisibility(mRightPanel, View.GONE);
			}else{
				if(mRightImageView!=null){
					mRightImageView.setImageResource(R.drawable.ic_right_panel_all);
				}
				changeWeight(getResources().getConfiguration().orientation);
			}

			// WiFi page flag
			mIsStartedForWifiPage = getIntent().getBooleanExtra(EXTRA_WIFI_PAGE, false);

			// The loader is created before the first page is shown so the WiFi branch can turn on
			// its progress display before execute is called.
			InitAvatarSettingsLoader loader = new InitAvatarSettingsLoader(this);

			// Query firmware version
			queryFirmwareVersion(mWdFileManager.getAvatarDevice());

			// show main content of the screen
			if (mIsStartedForWifiPage) {
				// showChild(2) builds the network page from the cached fields, which still hold
				// their defaults here, because the loader has not run yet.
				showChild(2);

				// show the network page
				showFragment(null, mNetworkFragment, null, null);

				// With the progress display on, the progress dialog appears inside the network
				// page while the settings load.
				loader.setShowProgress(true); // Show progress dialog box inside network page
			} else {
				// The capacity page is added directly with tag "0" rather than through showChild,
				// so mLastFragment stays null and the title is set later by initTitle in onResume.
				mCapacityFragment = CapacityFragment.newInstance();
				mCurrentFragment = mCapacityFragment;
				// Show capacity page first time when initiated for capacity page.
				addFragment(R.id.main_content, mCurrentFragment, String.valueOf(0));
			}

			loader.execute();
		}
		catch (Exception e) {
			Log.e(tag, "onCreate()", e);
		}



		// Set the toolbar
		mToolBar = (Toolbar) findViewById(R.id.title_bar);
		setSupportActionBar(mToolBar);

		// Set the back button image
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
	}

	/**
	 * initTitle runs before super.onResume, and a new date-time query starts on every resume, not
	 * only the first.
	 */
	@Override
	protected void onResume() {
		// refresh the title of the capacity page
		initTitle();

		new GetDateTimeLoader(this).execute();

		super.onResume();
	}

	/**
	 * The settings page (4) opens only after a successful initialisation; otherwise a screen
	 * started for the WiFi page closes, and any other screen does nothing.
	 */
	@Override
	public void onMenuClick() {
		if (mInitSuccessful) {
			// Show more menu option.
			showChild(4);
		} else {
			if (mIsStartedForWifiPage) {
				finish();
			}
		}
	}

	@Override
	public void onBackPressed() {
		onBackClick();// click back button on the phone
	}

	/**
	 * Pages handle back themselves unless their own sub-page is 0, 5 or 6. In those cases the
	 * capacity (0) and settings (4) pages still fall through to the fragment, while network,
	 * battery, SD card and USB pages return to the previous page. Every other page returns to the
	 * settings page; for example, leaving page 7 opened from page 4 cancels the import query and
	 * calls showChild(4).
	 */
	@Override
	public void onBackClick() {
		// A missing fragment or tag skips the page rules and goes straight to the fallback at the
		// end.
		if (mCurrentFragment == null || mCurrentFragment.getTag() == null) {
		} else {

			int currentPage = mCurrentFragment.getCurrentPage();
			
			if(currentPage == 0 || currentPage == 5  || currentPage == 6 ){
				String tag = mCurrentFragment.getTag();
				
				if (ongoingJobImportsloader != null && (StringUtils.isEquals(tag, "7")  || StringUtils.isEquals(tag, "8"))) {
					ongoingJobImportsloader.cancel(true);
				}
				
				if (StringUtils.isEquals(tag, "0") || StringUtils.isEquals(tag, "4")) { // capacity fragment and main fragment
					//do nothing
				} else if (StringUtils.isEquals(tag, "2")  || StringUtils.isEquals(tag, "3") || StringUtils.isEquals(tag, "7")  || StringUtils.isEquals(tag, "8")) {// go back to the last page
					// showChild(lastTag) records the current page as the new last page, so a
					// second back from there can return here again.
					if (mLastFragment != null && mLastFragment.getTag() != null) {
						showChild(Integer.valueOf(mLastFragment.getTag())); // close current page and go back to last page.
						return;
					}
					onMenuClick(); // close current page
					return;
				} else { // more options menu
					onMenuClick(); // close current page
					return;
				}
				
			}
		}

		// Reached for pages 0 and 4, or when the fragment's sub-page is not 0, 5 or 6; with no
		// page at all the activity finishes.
		if (mCurrentFragment != null) {
			mCurrentFragment.onBackPressed(); // close avatar activity or fragment
		} else {
			finishActivity();
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// Query the firmware version of the box in the background
	public void queryFirmwareVersion(final Device device) {
		if(device == null || !device.isKorraDevice()){
			return;
		}
		final Runnable task = new Runnable() {
			@Override
			public void run() {
				device.firmwareVersion = mWdFileManager.getFirmwareVersion(device);
			}
		};
		new Thread(task).start();

	}

	/**
	 * Shows the page for the given tag and remembers the previous one.
	 * @param tag page tag
	 */
	public void showChild(int tag) {
		mLastFragment = mCurrentFragment;

		switch (tag) {
		case 0: {
			if (mLastFragment != null && mLastFragment.getTag() != null && StringUtils.isEquals(mLastFragment.getTag(), "0")) {
				finishActivity();
				return;
			}
			if (mCapacityFragment == null) {
				mCapacityFragment = CapacityFragment.newInstance();
			}
			mCurrentFragment = mCapacityFragment;
			break;
		}
		case 1: {
			if (mMediaFragment == null) {
				mMediaFragment = MediaFragment.newInstance(mAutoTransfer, mTransferMode,isKorra);
			}
			mCurrentFragment = mMediaFragment;
			break;
		}
		case 2: {
			if (mNetworkFragment == null) {
				mNetworkFragment = NetworkFragment.newInstance(mCurrentSSid, mCurrentDeviceName, mSecurityMode, mConnection, mWiFiPoint, mWiFiUpLinkStatus ,isKorra , isKorraLite,ssidFreq24,ssidFreq5,passwordFreq24,passwordFreq5,securityModeFreq24,securityModeFreq5);
			}
			mCurrentFragment = mNetworkFragment;
			break;
		}
		case 3: {
			if (mHardwareFragment == null) {
				mHardwareFragment = HardwareFragment.newInstance(mPower,isKorra);
			}
			mCurrentFragment = mHardwareFragment;
			break;
		}
		case 4: {
			if (mSettingsFragment == null) {
				mSettingsFragment = AvatarSettingsFragment.newInstance();
			}
			mCurrentFragment = mSettingsFragment;
			break;
		}
		case 5: {
			if (mAdminFragment == null) {
				mAdminFragment = AdminFragment.newInstance(mCurrentDeviceName, mHasAdminPassword, isKorra, new AdminFragment.AdminFragmentListener() {
					@Override
					public void onDeviceNameChanged(boolean isChanged) {
						mDeviceNameChanged = isChanged;
					}});
			}
			mCurrentFragment = mAdminFragment;
			break;
		}
		case 6: {
			if (mFirmwareFragment == null) {
				mFirmwareFragment = FirmwareFragment.newInstance();
			} else {
				if(mWdFileManager.getCurrentDevice().isKorraDevice()){
					mFirmwareFragment.queryInternetConnection();
				}
			}
			mCurrentFragment = mFirmwareFragment;
			break;
		}
		case 7: {
			if (mSDCardFragment == null) {
				mSDCardFragment = SDCardFragment.newInstance(mAutoTransfer, mTransferMode);
			} else {
				mSDCardFragment.checkOngoingImports();
			}
			mCurrentFragment = mSDCardFragment;
			break;
		}
		case 8: {
			if (mUSBFragment == null) {
				mUSBFragment = USBFragment.newInstance(mAutoTransferUSB, mTransferModeUSB);
			} else {
				mUSBFragment.checkOngoingImports();
			}
			mCurrentFragment = mUSBFragment;
			break;
		}
		}
		// -1 means no previous page, which matters only for the animation choice below.
		int lastTag = -1;
		if (mLastFragment != null && mLastFragment.getTag() != null) {
			lastTag = Integer.valueOf(mLastFragment.getTag());
		}

		// Page 0 always animates, and page 4 animates unless it is entered from page 0; for
		// example, 5 to 4 animates while 0 to 4 does not.
		boolean withAnim = false;
		if (tag == 0 || (tag == 4 && lastTag != 0)) {
			withAnim = true;
		}

		// The tag string passed here is what onBackClick, initTitle and the next showChild call
		// compare against.
		addFragment(R.id.main_content, mCurrentFragment, String.valueOf(tag), withAnim);
		showFragment(mCurrentFragment, mLastFragment, withAnim);

		changeTitle(tag);
	}

	@Override
	public void changeTitle(int tag) {
		int titleID = R.string.settings_tab;
		boolean isSettingsPage = false;
		switch (tag) {
		case 0:
			isSettingsPage = isInitSuccessful();
			break;
		case 1:
			titleID = R.string.media;
			break;
		case 2:
			titleID = R.string.network;
			break;
		case 3:
			titleID = R.string.battery;
			break;
		case 4:
			isSettingsPage = false;
			break;
		case 5:
			titleID = R.string.admin;
			break;
		case 6:
			titleID = R.string.firmware;
			break;
		case 7:
			titleID = R.string.sd_card_transfer;
			break;
		case 8:
			titleID = R.string.usb;
			break;
		}
		showTitle(false, true, isSettingsPage);
		if (mToolBar != null) {
			mToolBar.setTitle(titleID);
		}
		if (mMoreMenuItem != null) {
			mMoreMenuItem.setVisible(isSettingsPage);
		}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (!isPhone()) {
			changeWeight(newConfig.orientation);
		}
	}
	/**
	 * changeWeight based on orientation
	 * @param orientation
	 */
	void changeWeight(int orientation) {
		if (isLargePad() && orientation == Configuration.ORIENTATION_PORTRAIT) {
			setVisibility(mRightPanel, View.GONE);
		} else {
			setVisibility(mRightPanel, View.VISIBLE);

			if (mLeftPanel != null) {
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					mLeftPanel.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.MATCH_PARENT, 1.5f));
				} else {
					mLeftPanel.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.MATCH_PARENT, 2.f));
				}
			}
		}
		if (mNetworkFragment != null) {
			mNetworkFragment.showNetworkTypeTitle((isLargePad())? orientation == Configuration.ORIENTATION_PORTRAIT: orientation == Configuration.ORIENTATION_LANDSCAPE);
		}
	}
	
	//Initializing Korra specific features
	public void initKorra(String ssid , String deviceName ,String type , boolean hasAdminPwd , List<WiFiAP> korraAP , boolean korraLite){
		Log.d(tag, "init Korra called");
		isKorra = true;
		this.initSSIDName(ssid, deviceName, type,  hasAdminPwd);
		if(korraAP != null){
			this.isKorraLite = korraLite;
			ssidFreq24 = korraAP.get(0).getSsid();
			ssidFreq5 = korraAP.get(1).getSsid();
			passwordFreq24 = korraAP.get(0).getSecurityKey();
			passwordFreq5 = korraAP.get(1).getSecurityKey();
			securityModeFreq24 = korraAP.get(0).getSecurityMode();
			securityModeFreq5 = korraAP.get(1).getSecurityMode();
		}
		if(mNetworkFragment != null){
			mNetworkFragment.initWifiList(korraAP, korraLite);
		}
	}

	/**
	 * initSSIDName
	 * @param ssid
	 * @param deviceName
	 * @param type
	 * @param hasAdminPwd
	 */
	public void initSSIDName(String ssid , String deviceName ,String type , boolean hasAdminPwd) {
		mCurrentSSid = ssid;
		mCurrentDeviceName = deviceName;
		mSecurityMode = type;
		mHasAdminPassword = hasAdminPwd;
		if (mNetworkFragment != null) {
			mNetworkFragment.initSSIDName(ssid, deviceName, type);
		}
		if (mAdminFragment != null) {
			mAdminFragment.initSSIDName(deviceName, hasAdminPwd);
		}
	}

	/**
	 * initConfig
	 * @param power
	 * @param connection
	 * @param wiFiUpLinkStatus
	 * @param wifiPointInfo
	 * @param containerStorages
	 */
	public void initConfig(String power, String connection, boolean wiFiUpLinkStatus, WiFiClientAccessPoint wifiPointInfo, List<StorageTransfer> containerStorages) {
		String transfer = null, transferMode = null;
		if (containerStorages!=null && containerStorages.size()>0) {
			StorageTransfer storage = containerStorages.get(0);
			if (storage.getStorageType().equalsIgnoreCase("sdcard")) {
				transfer = storage.getAutoTransfer();
				transferMode = storage.getTransferMode();
			}
		}

		initConfig(power, connection, wiFiUpLinkStatus, wifiPointInfo, transfer, transferMode);

		if (containerStorages!=null && containerStorages.size()>1) {
			StorageTransfer storage = containerStorages.get(1);
			if (storage.getStorageType().equalsIgnoreCase("usb")) {
				mAutoTransferUSB = storage.getAutoTransfer();
				mTransferModeUSB = storage.getTransferMode();
				if (mUSBFragment != null) {
					mUSBFragment.initImport(mAutoTransferUSB, mTransferModeUSB);
				}
			}
		}
	}
	
	
	/**
	 * Stores the volume list reference that checkOngoingImportStatus later scans.
	 */
	public void initVolumes(List<KorraVolume> volumes){
		mVolumes = volumes;
	}

	/**
	 * initConfig
	 * @param power
	 * @param connection
	 * @param transfer
	 * @param transferMode
	 */
	public void initConfig(String power, String connection, boolean wiFiUpLinkStatus,  WiFiClientAccessPoint wifiPointInfo, String transfer, String transferMode) {
		mPower = power;
		mConnection = connection;
		mWiFiPoint = wifiPointInfo;
		mAutoTransfer = transfer;
		mTransferMode = transferMode;
		mWiFiUpLinkStatus = wiFiUpLinkStatus;
		if (mCapacityFragment != null) {
			mCapacityFragment.init(power, connection, transfer, transferMode);
		}
		if (mHardwareFragment != null) {
			mHardwareFragment.showPower(power);
		}
		if (mNetworkFragment != null) {
			if (wifiPointInfo != null) {
				mNetworkFragment.setWiFiAccessPoint(wifiPointInfo);
			}
			if (connection != null) {
				mNetworkFragment.changeNetworkType(connection);
			}
			// Handling the backward compatibility
			if(isNewerAvatarVersion()){
				// set connect to WiFi switch status
				mNetworkFragment.initConnectWiFiSwitch(wiFiUpLinkStatus);
			}
		}
		if (mMediaFragment != null) {
			mMediaFragment.show(transfer, transferMode);
		}
		if (mSDCardFragment != null) {
			mSDCardFragment.initImport(transfer, transferMode);
		}
	}

	/**
	 * initPower
	 * @param power
	 */
	public void initPower(String power) {
		// Power is stored in mPower, so a hardware page created afterwards starts from this
		// value.
		mPower = power;
		// The capacity and hardware pages get the new power value if they exist.
		if (mCapacityFragment != null) {
			mCapacityFragment.initPower(power);
		}
		if (mHardwareFragment != null) {
			mHardwareFragment.showPower(power);
		}
	}

	/**
	 * initMoveCopyNow
	 * @param transfer
	 * @param transferMode
	 */
	public void initMoveCopyNow(String transfer, String transferMode) {
		mAutoTransfer = transfer;
		mTransferMode = transferMode;
		if (mMediaFragment != null) {
			mMediaFragment.show(transfer, transferMode);
		}
	}

	/**
	 * reset import
	 * @param transfer
	 * @param transferMode
	 */
	public void initImport(String transfer, String transferMode) {
		mAutoTransfer = transfer;
		mTransferMode = transferMode;
		if (mSDCardFragment != null) {
			mSDCardFragment.initImport(transfer, transferMode);
		}
	}

	/**
	 * setAvatarDeviceName
	 * @param deviceName
	 */
	public void setAvatarDeviceName(String deviceName) {
		this.initSSIDName(mCurrentSSid, deviceName, mSecurityMode, mHasAdminPassword);
	}
	
	
	/**
	 * For Korra devices, the share name is the part of the first matching volume's base path after
	 * "/shares/", with the type matched case-insensitively. If no volume matches, the method
	 * returns without starting a query. Other devices query with a null share name. Only an exact
	 * "usb" selects the USB page, and any other type uses the SD card page, whose fragment must
	 * already exist.
	 */
	public void checkOngoingImportStatus(String type) {
		Log.d(tag, "checkOngoingImportStatus called");
		String shareName = null;
		
		if(isKorra){
			if(mVolumes != null && !mVolumes.isEmpty()){
				for(int i=0; i<mVolumes.size(); i++){
					KorraVolume volume = mVolumes.get(i);
					if(volume.getStorageType() != null && volume.getStorageType().equalsIgnoreCase(type)){
						String basePath = volume.getBasePath();
						if(basePath != null && basePath.startsWith("/shares/")){
							shareName = basePath.substring("/shares/".length());
							break;
						}
					}
				}
			}
			// no share found for this storage type
			if(shareName == null){
				return;
			}
		}
		
		if (type.equals("usb")) {
			ongoingJobImportsloader = new GetOngoingImportJobsLoader(mUSBFragment);
			ongoingJobImportsloader.execute(shareName,mUSBImportListener);
			mUSBFragment.showProgress(true);
		} else {
			ongoingJobImportsloader = new GetOngoingImportJobsLoader(mSDCardFragment);
			ongoingJobImportsloader.execute(shareName,mSDCardImportListener);
			mSDCardFragment.showProgress(true);
		}
	}

	// For Device Reset
	@Override
	public void goToResetPage(String ssid, String deviceName, String type, boolean hasAdminPwd) {
		mCurrentSSid = ssid;
		if (mNetworkFragment != null) {
			mNetworkFragment.updateSSID(mCurrentSSid);
		} 

		onWifiConnectFinished(false,mCurrentSSid);
	}

	/**
	 * Forwards to the capacity page only, without caching, so a capacity page created afterwards
	 * does not see these values.
	 */
	public void initTransfer(String transfer, String transferMode) {
		if (mCapacityFragment != null) {
			mCapacityFragment.initTransfer(transfer, transferMode);
		}
	}

	public void initConnection(String connection) {
		if (mCapacityFragment != null) {
			mCapacityFragment.initConnection(connection);
		}
	}

	/**
	 * Getter and setter let the UI-thread runnable in onConnectionChanged reuse one dialog.
	 */
	public AlertDialog getNetworkDialog() {
		return mAlertDialog;
	}

	public void setNetworkDialog(AlertDialog dialog) {
		this.mAlertDialog = dialog;
	}

	@Override
	public void onConnectionChanged(Boolean network, final String currentSSID) {
		super.onConnectionChanged(network, currentSSID);

		if (network == null || !network) {
			// show the no network dialog
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (getNetworkDialog() == null) {
						setNetworkDialog(DialogUtils.error(AvatarSettingsActivity.this, getString(R.string.avatar_setting), getString(R.string.alert_no_network_msg), null));
					} else {
						if (!getNetworkDialog().isShowing()) {
							getNetworkDialog().show();
						}
					}
				}
			});
		}

		if (mNetworkFragment != null) {
			if (network != null && network) {
				mNetworkFragment.onConnectionChanged(currentSSID, false);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mNetworkFragment.resetWhenFailed();
					}
				});
			}
		}
	}

	@Override
	public void onWifiConnectFinished(boolean success, String newSSID) {
		if (mNetworkFragment != null && !success) { // show network failure screen
			mNetworkFragment.updateConnectFailedInfo(newSSID);
			mNetworkFragment.showChild(8);
		}
	}

	/**
	 * initTitle
	 */
	public void initTitle() {
		// finished and just go back to capability fragment or start from capacity
		if (mCurrentFragment != null && mCurrentFragment.getTag() != null && StringUtils.isEquals(mCurrentFragment.getTag(), "0")) {
			changeTitle(0);
		}
	}

	/**
	 * initFinished
	 * @param success
	 */
	public void initFinished(boolean success) {
		mInitSuccessful = success;
		initTitle();

		if (mCapacityFragment != null && !success){
			mCapacityFragment.initFromPref();// read from pref
		}
		if (mIsStartedForWifiPage && success) {
			showFragment(mNetworkFragment, null, null, null);
		}
	}

	public boolean isInitSuccessful() {
		return mInitSuccessful;
	}

	@Override
	public void upgradeFirmware(WdActivity action, long userData) {
		if (mFirmwareFragment != null) {
			mFirmwareFragment.upgradeFirmware(action, userData);
		}

	}

	/* (non-Javadoc)
	 * @see com.selrovik.wd2go.ui.activity.AbstractAvatarActivity#updateSDCardProgress(com.selrovik.wd2go.model.WdActivity)
	 */
	@Override
	public void updateSDCardProgress(WdActivity action) {
		// refresh storage usage and media database when the transfer is complete
        if(action != null && action.downloadSize == action.size){
            if(mCapacityFragment != null && mCapacityFragment.getActivity() != null){
                new GetStorageUsageLoader(mCapacityFragment).execute();
            }
            if(mMediaFragment != null && mMediaFragment.getActivity() != null){
                new GetMediaServerDatabaseLoader(mMediaFragment).execute();
            }
        }
		if (mSDCardFragment != null && !isFinishing()) {
			mSDCardFragment.updateSDCardProgress(action);
		}
	}

	/* (non-Javadoc)
	 * @see com.selrovik.wd2go.ui.activity.AbstractAvatarActivity#updateSDCardFailed(com.selrovik.wd2go.model.WdActivity)
	 */
	@Override
	public void updateSDCardFailed(WdActivity action) {
		if (mSDCardFragment != null) {
			mSDCardFragment.updateSDCardFailed();
		}
	}

	/* (non-Javadoc)
	 * @see com.selrovik.wd2go.ui.activity.AbstractAvatarActivity#updateUSBProgress(com.selrovik.wd2go.model.WdActivity)
	 */
	@Override
	public void updateUSBProgress(WdActivity action) {
		// refresh storage usage and media database when the transfer is complete
        if(action != null && action.downloadSize == action.size){
            if(mCapacityFragment != null && mCapacityFragment.getActivity() != null){
                new GetStorageUsageLoader(mCapacityFragment).execute();
            }
            if(mMediaFragment != null && mMediaFragment.getActivity() != null){
                new GetMediaServerDatabaseLoader(mMediaFragment).execute();
            }
        }
		if (mUSBFragment != null && !isFinishing()) {
			mUSBFragment.updateUSBProgress(action);
		}
	}

	/* (non-Javadoc)
	 * @see com.selrovik.wd2go.ui.activity.AbstractAvatarActivity#updateUSBFailed(com.selrovik.wd2go.model.WdActivity)
	 */
	@Override
	public void updateUSBFailed(WdActivity action) {
		if (mUSBFragment != null) {
			mUSBFragment.updateUSBFailed();
		}
	}

	/**
	 * Exceptions from the upgrade are logged and not rethrown, so the caller learns of failure
	 * only through the listener, if at all.
	 */
	public void upgradeFirmware(Device device, WdProgressBarListener listener) {
		try {
			mWdFileManager.upgradeFirmware(device, false, listener);
		} catch (Exception e) {
			Log.e(tag, "upgradeFirmware", e);
		}
	}

	public boolean hasAdminPassword(Device device) {
		try {
			if (device != null && device.localAddress != null) {
				// Get user nickname
				String deviceName = device.getDeviceName(mApplication);
				String nickname = StringUtils.isEmpty(deviceName) ? "My Passport" : deviceName;

				String modelName = "My Passport";
				if (device.deviceType != null && !StringUtils.isEmpty(device.deviceType.modelName)) {
					modelName = device.deviceType.modelName;
				}

				String address = device.localAddress;
				if (!address.startsWith("http://")) {
					address = "http://" + address;
				}
				LocalDevice localDevice = new LocalDevice(nickname, modelName, address, device.localUUID);
				List<LocalUser> lstLocalUser = mWdFileManager.getLocalUsers(localDevice);
				if (lstLocalUser != null && !lstLocalUser.isEmpty()) {
					for (LocalUser user : lstLocalUser) {
						if (user.is_admin) {
							return user.is_password;
						}
					}
				}
			}
		} catch(Exception e) {
			Log.e(tag, "hasAdminPassword", e);
		}
		return false;
	}


	@Override
	public void onInfoClick() {
		if(mNetworkFragment != null){
			mNetworkFragment.showChild(10);
		}
	}

	/**
	 * Result code 11 signals a changed device name; otherwise the result is left as it was before
	 * finishing.
	 */
	private void finishActivity(){
		if(mDeviceNameChanged){
			setResult(11);
		}
		finish();
	}
	@Override
	public void onActiveNetworkChange(boolean wifiActive, boolean mobileActive){
		if(mNetworkFragment != null){
			mNetworkFragment.updateActiveNetworks(wifiActive, mobileActive);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(!mHideOptionsMenu){
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_avatar_setting, menu);

			mMoreMenuItem = menu.findItem(R.id.menu_more);
		}
		return !mHideOptionsMenu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_more) {
			onMenuClick();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected int getStatusBarColor() {
		return R.color.navbar_line;
	}
}
