package com.selrovik.wd2go.core.impl;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import com.selrovik.wd2go.Configuration;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.analytics.WDAnalytics;
import com.selrovik.wd2go.core.ConnectionListener;
import com.selrovik.wd2go.core.IPushServerAgent;
import com.selrovik.wd2go.core.OrionDeviceAgent;
import com.selrovik.wd2go.core.ScreenRefreshListener;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.http.AbstractHttpClient;
import com.selrovik.wd2go.http.StreamProxyServer;
import com.selrovik.wd2go.http.ThreadSafeClientHttpClient;
import com.selrovik.wd2go.model.ActionDoingSet;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.model.LocalDevice;
import com.selrovik.wd2go.model.LocalUser;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.model.camera.Camera;
import com.selrovik.wd2go.util.DisplayUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;
import com.selrovik.wd2go.util.ThreadPool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Also serves as the configuration listener and the network-type listener; the constructor
 * registers it with Configuration and NetworkManagerImpl.
 */
public class WdFileManagerImpl implements Configuration.ConfigListener,WdFileManager,NetworkManagerImpl.NetworkTypeChangeListener {

	private static final String tag = Log.getTag(WdFileManagerImpl.class);

	private WdActivity castVideoActivity;
	private WdActivity fileOpening;
	private boolean hasCheckedDeviceUpgrade;
	private ActionDoingSet mCurrentAction;
	private String mCurrentChildActivityId;
	private String mCurrentChildLocalFolderId;
	private String mCurrentSDCardFullPath;
	private WdActivity mCurrentShare;
	protected volatile Future<?> mFuture;
	private LocalDevice mKorraDevice;
	private int mMoveListCurrentPosition;
	private int mMoveListParentPosition;
	private int mParentSDCardPosition;
	private Device mRestoreDevice;
	private StreamProxyServer mStreamProxyServer;
	private Map<Integer, String> responseErrorInfo;
	private ScreenRefreshListener screenRefreshListener;
	private WdFile sharePhotoFile;
	private WdActivity showWarningActivity;
	private AtomicInteger mLoginStatus = new AtomicInteger(-1);
	private String mCurrentLocalFolderId = "root";
	private String mCurrentActivityId = "root";
	private long cachedFileModifyDate = 0L;
	/**
	 * A single permit lets only one holder into the clipping section at a time.
	 */
	private final Semaphore mClippingSemaphore = new Semaphore(1);
	private List<WdFile> mSelectedWdFiles = new ArrayList<>();
	private List<WdActivity> mSelectedLocals = new ArrayList<>();
	private List<WdActivity> mSelectedWdActivities = new ArrayList<>();
	private List<Camera> mSelectedPhotos = new ArrayList<>();
	private List<WdActivity> mFailedWdActivities = new ArrayList<>();
	private List<WdActivity> mSelectedSDCardFiles = new ArrayList<>();
	private List<Device> mSelectedUpgradeDevices = new ArrayList<>();
	private List<Device> mUpgradeDevices = new ArrayList<>();
	private List<Device> mSelectedDevices = new ArrayList<>();
	private List<Device> mSingInDevices = new ArrayList<>();
	private List<LocalDevice> mScanedLocalDevices = new ArrayList<>();
	private ConcurrentHashMap<String, List<WdFile>> mNeedCheckTotalSizeMap = new ConcurrentHashMap<>();
	private List<WdActivity> mAssignTaskList = new ArrayList<>();
	private AtomicInteger mMoveType = new AtomicInteger(-1);
	private AtomicInteger mCurrentList = new AtomicInteger(919);
	private long mLatestAddDate = -1L;
	private int mAddFileType = -1;
	private AvatarDeviceAgentImpl mAvatarDeviceAgent = null;
	private MediaAgentImpl mMediaAgent = null;
	private SearchAgentImpl mSearchAgent = null;
	private ShareLinkingAgentImpl mShareLinkAgent = null;
	public Orion36GAgentImpl orion36Agent = null;
	private SystemFirmwareAgentImpl mSystemFirmwareAgent = null;
	private SystemReportingAgentImpl mSystemReportingAgent = null;
	/**
	 * ConcurrentHashMap rejects null keys and null values.
	 */
	private final Map<String, File> tempFileMap = new ConcurrentHashMap<>();
	protected final AtomicBoolean mContinueSyncFile = new AtomicBoolean(false);
	int count = 0;
	private boolean forceResync = false;
	/**
	 * Entries drop out once a Device is no longer strongly referenced elsewhere.
	 */
	private WeakHashMap<Device, Runnable> deviceUpgradeMap = new WeakHashMap<>();

	private final WdFilesApplication mContext;
	private DeviceManager deviceManager;
	private final Configuration mConfiguration;

	private AbstractHttpClient mDefaultHttpClient;// 一般接口为 60s

	NetworkManagerImpl mNetworkManager;
	DatabaseAgentImpl mDatabaseAgent;
	WdActivityManagerImpl mCacheManager;
	private WdPhotoServerAgentImpl mWdPhotoServerAgent;
	private OrionServerAgentImpl mOrionServerAgent;
	private IPushServerAgent mPushServerAgent;
	WdActivityTaskManagerImpl mTaskManager;

	private Locale mCurrentLocal;
	private DeviceAgentFactory mDeviceAgentFactory;
	
	private List<ConnectionListener> mConnectionListeners;
	private KorraUtilAgent mKorraDeviceAgent;

	public WdFileManagerImpl(WdFilesApplication mContext) {
		this.mContext = mContext;
		deviceManager = DeviceManager.getInstance();
		mConfiguration = new Configuration(this.mContext, this);
		// Both the connect and the socket timeout are 60000 ms, that is 60 s.
		mDefaultHttpClient = generateHttpClient(60000, 60000);
		mNetworkManager = new NetworkManagerImpl(this.mContext);
		mNetworkManager.setNetworkTypeChangeListener(this);
		mDatabaseAgent = new DatabaseAgentImpl(this.mContext);
		mCacheManager = new WdActivityManagerImpl(this.mContext, mDatabaseAgent);
		mWdPhotoServerAgent = new WdPhotoServerAgentImpl(mDatabaseAgent);
		mOrionServerAgent = new OrionServerAgentImpl(this.mContext);
		mPushServerAgent = new PushServerAgentImpl(this.mContext);
		mOrionServerAgent.setCacheDbAgent(mDatabaseAgent);
		mTaskManager = new WdActivityTaskManagerImpl(this.mContext);
		mTaskManager.setCacheDbAgent(mDatabaseAgent);
		// Server configuration is set up before the local device and agents are initialised.
		mConfiguration.setupServerConfiguration();
		initLocalDevice();
		initialize();
		orion36Agent = new Orion36GAgentImpl(this.mContext);
		orion36Agent.setNetworkManager(mNetworkManager);
		mCurrentLocal = Locale.getDefault();
		mDeviceAgentFactory = new DeviceAgentFactory();
		mDeviceAgentFactory.createDeviceAgent();
		generateCloudDevice("SDCard");
		mTaskManager.setWdFileManager(this);
		mConnectionListeners = new ArrayList<>();
		mAvatarDeviceAgent = new AvatarDeviceAgentImpl(this.mContext);
		mAvatarDeviceAgent.setNetworkManager(mNetworkManager);
		mKorraDeviceAgent = new KorraUtilAgent();
		mKorraDeviceAgent.setNetworkManager(mNetworkManager);
		mMediaAgent = new MediaAgentImpl(this.mContext);
		mMediaAgent.setDatabaseAgent(mDatabaseAgent);
		mMediaAgent.setNetworkManager(mNetworkManager);
		mMediaAgent.setCacheManager(mCacheManager);
		mSearchAgent = new SearchAgentImpl(this.mContext);
		mSearchAgent.setDatabaseAgent(mDatabaseAgent);
		mSearchAgent.setNetworkManager(mNetworkManager);
		mShareLinkAgent = new ShareLinkingAgentImpl(this.mContext);
		mShareLinkAgent.setNetworkManager(mNetworkManager);
		mShareLinkAgent.setDatabaseAgent(mDatabaseAgent);
		mShareLinkAgent.setOrionServerAgent(mOrionServerAgent);
		mSystemFirmwareAgent = new SystemFirmwareAgentImpl(this.mContext);
		mSystemFirmwareAgent.setNetworkManager(mNetworkManager);
		mSystemReportingAgent = new SystemReportingAgentImpl(this.mContext);
		mSystemReportingAgent.setNetworkManager(mNetworkManager);
	}

	private AbstractHttpClient generateHttpClient(int connectionTimeout,
			int soTimeout) {
		return new ThreadSafeClientHttpClient(connectionTimeout, soTimeout);
	}

	@Override
	public synchronized void initialize() {
		// Synchronized so that two callers cannot re-initialise the agents and local device at the
		// same time.
		initAgents();
		mCacheManager.setConfiguration(mConfiguration);
		initLocalDevice();
	}

	@Override
	public OrionDeviceAgent getDeviceAgent(String modelName) {
		// In demo mode every model gets the "orion" agent.
		if (mContext.mIsDemo.get()) {
			return mDeviceAgentFactory.getDeviceAgent("orion");
		}
		// && binds tighter than ||, so each name is null-checked on its own. These three model
		// names all share the "orion" agent.
		if (modelName != null && modelName.equalsIgnoreCase("My Passport Wireless")
				|| modelName != null && modelName.equalsIgnoreCase("My Passport Wireless_2.7")
				|| modelName != null && modelName.equalsIgnoreCase("My Passport Wireless SSD_2.7")) {
			return mDeviceAgentFactory.getDeviceAgent("orion");
		}
		return mDeviceAgentFactory.getDeviceAgent(modelName);
	}

	@Override
	public OrionDeviceAgent getDeviceAgent(Device device) {
		if (mContext.mIsDemo.get()) {
			return mDeviceAgentFactory.getDeviceAgent("orion");
		}
		// Avatar and Korra devices are routed to the "orion" agent, whatever their model.
		if (device.isAvatarDevice()) {
			return mDeviceAgentFactory.getDeviceAgent("orion");
		}
		
		if (device.isKorraDevice()) {
			return mDeviceAgentFactory.getDeviceAgent("orion");
		}
		
		return mDeviceAgentFactory.getDeviceAgent(device);
	}

	@Override
	public List<DeviceType> getDeviceTypes() throws ResponseException {
		// 获取可使用设备信息
		try {
			List<DeviceType> typeList = mWdPhotoServerAgent
					.getDeviceTypeList();
			initDeviceIcon(typeList);
			return typeList;
		} catch (ResponseException e) {
			// Only network errors are logged, but every ResponseException is rethrown unchanged.
			if (e.isNetworkError()) {
				Log.w(tag, e.getMessage(), e);
			}
			throw e;
		}
	}

	public void initDeviceIcon(List<DeviceType> typeList) {
		if (typeList == null || typeList.isEmpty()) {
			return;
		}
		for (final DeviceType type : typeList) {
			type.generateBitmap(isExternalStorageAvailable());
			// image state 1: icon already available
			if (type.getImageState() == 1
					|| !isExternalStorageWriteable()) {
				continue;
			}
			saveIcon(type);
		}
	}

	@Override
	public void saveIcon(final DeviceType type) {
		// The file and database work runs on the short-task pool instead of the caller's thread.
		ThreadPool.excuteShortTask(new Runnable() {

			@Override
			public void run() {
				saveIconImage(type);
			}
		});
	}

	public void saveIconImage(final DeviceType type) {
		File iconDir = mCacheManager.getIconDir();
		File iconFile = new File(iconDir, type.fileName);
		FileOutputStream fos = null;
		IOException ioException = null;

		try {
			fos = new FileOutputStream(iconFile);
			// PNG is lossless, so Bitmap.compress ignores the quality value of 70.
			if (type.image.compress(Bitmap.CompressFormat.PNG, 70, fos)) {
				fos.flush();
			} else {
				Log.d(tag, "saveIconImage return false :", new Exception());
			}
		} catch (FileNotFoundException e) {
			ioException = e;
			e.printStackTrace();
		} catch (IOException e) {
			ioException = e;
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					ioException = e;
					e.printStackTrace();
				}
			}
			// iconPath is set only when opening, flushing and closing the file raised no
			// IOException; otherwise it is cleared.
			if (ioException == null) {
				type.iconPath = iconFile.getAbsolutePath();
			} else {
				type.iconPath = null;
			}
			DeviceType deviceType = mDatabaseAgent.getDeviceTypeById(type.id);

			// An existing row takes the fresh help link, type, tips and icon path from the
			// downloaded type.
			if (deviceType != null) {
				deviceType.helpLink = type.helpLink;
				deviceType.type = type.type;
				deviceType.tips = type.tips;
				deviceType.iconPath = type.iconPath;
				mDatabaseAgent.update(deviceType);
			} else {
				// image state 2: icon not found
				if (type.getImageState() == 2) {
					Log.d(tag, "-->>>>insert device type into db");
				} else {
					Log.d(tag, "-->>>>update device type to db");
					mDatabaseAgent.update(type);
				}
			}
		}
	}

	private String getMobileDeviceName() {
		// This yields the first account name, or Build.MODEL when there are no accounts.
		return getMobileDeviceName("");
	}

	private String getMobileDeviceName(String deviceName) {
		Account[] accounts = getAccounts();
		if (accounts != null) {
			// getAccounts returns either null or a non-empty array, so index 0 always exists here.
			return accounts[0].name + deviceName;
		}
		return Build.MODEL + deviceName;
	}

	private String getMailAddress() {
		Account[] accounts = getAccounts();
		if (accounts != null) {
			// The first account name containing "@" is used; without one, the fixed placeholder
			// address is returned.
			for (int i = 0; i < accounts.length; i++)
				if (accounts[i].name.contains("@"))
					return accounts[i].name;
		}
		return "unknow@vendor.example";
	}

	@Override
	public Account[] getAccounts() {
		AccountManager accountManager = AccountManager.get(mContext);
		// Google accounts come first. Any other accounts are used only when there are none, and
		// null is returned when the device has no accounts at all.
		Account[] gmailAccount = accountManager
				.getAccountsByType("com.google");
		if (gmailAccount != null && gmailAccount.length > 0) {
			return gmailAccount;
		}
		Account[] allAccount = accountManager.getAccounts();
		if (allAccount != null && allAccount.length > 0) {
			return allAccount;
		}
		return null;
	}

	@Override
	public Map<String, String> generateProperties(Device device) {
		String deviceName = getMobileDeviceName();

		// 4: phone, 5: tablet
		int type = DisplayUtils.isPhone(mContext) ? 4 : 5;

		Map<String, String> deviceProperties = new HashMap<String, String>();
		deviceProperties.put("type", "" + type);
		deviceProperties.put("type_name", Build.MODEL);
		deviceProperties.put("application",
				mContext.getString(R.string.app_name_legacy));
		deviceProperties.put("name", deviceName);
		deviceProperties.put("email", getMailAddress());
		// username repeats name, and alias repeats email.
		deviceProperties.put("username", deviceName);
		deviceProperties.put("alias", getMailAddress());

		return deviceProperties;
	}

	@Override
	public Device active(String dacCode) throws ResponseException {
		// Without connectivity, activation fails with code 1000 before any server call.
		if (!mNetworkManager.hasConnectivity()) {
			throw new ResponseException(1000);
		}

		List<DeviceType> deviceTypes = getDeviceTypes();
		// Activation is refused with code 905 when no device types can be fetched.
		if (deviceTypes == null || deviceTypes.isEmpty()) {
			throw new ResponseException(905);
		}

		Device device = null;
		try {
			device = mOrionServerAgent.activate(dacCode);
			if (device != null) {
				Device dbDevice = mDatabaseAgent
						.getDeviceByOrionDeviceId(device.orionDeviceId);
				// Any stored row with the same orionDeviceId is removed first, so one Orion device
				// never ends up with two rows.
				if (dbDevice != null) {
					deleteDevice(dbDevice);
					Log.d(tag, "We have a same device in database. device.id = "
							+ dbDevice.id);
				}
				try {
					mOrionServerAgent.getAddressInfo(device);

					// device type id 1 is WDTV
					if (device.orionDeviceTypeId == 1) {
						throw new ResponseException(
								R.string.orion_server_status_code_401,
								"You have entered DAC Code from WDTV. Please enter DAC from supported Devices");
					}

					device.deviceType = getDeviceType(device.orionDeviceTypeId);
					device.deviceTypeId = device.deviceType.id;
					device.iconPath = device.deviceType.iconPath;
				} catch (ResponseException e) {
					// Only the WDTV rejection escapes. Any other failure in address or type lookup
					// is logged, and the device is kept without type details.
					if (device != null
							&& device.orionDeviceTypeId == 1) {
						throw e;
					}
					Log.w(tag, e.getMessage(), e);
				} catch (Exception e) {
					Log.w(tag, e.getMessage(), e);
				}
			}
		} finally {
			// This block also runs when the WDTV error is thrown, so the device is still stored
			// before that exception reaches the caller.
			if (device != null) {
				// An empty id means the device has no database row yet, so it is inserted;
				// otherwise the existing row is updated.
				if (TextUtils.isEmpty(device.id)) {
					mDatabaseAgent.insert(device);
				} else {
					mDatabaseAgent.update(device);
				}

				// The anonymous Runnable needs a final reference to capture.
				final Device deviceForRegist = device;
				Runnable registerRunnable = new Runnable() {
					@Override
					public void run() {
						try {
							registDevice(deviceForRegist);

							// The admin flag and the analytics event are handled only after
							// registration succeeds.
							if (deviceForRegist.registed) {
								String firmwareVersion = getDeviceAgent(
										deviceForRegist).getFirmwareVersion(
										deviceForRegist);

								for (LocalUser user : getDeviceUsers(deviceForRegist)) {
									if (StringUtils.isEquals(user.username,
											deviceForRegist.deviceUserName)) {
										// The flag comes from the first user whose name matches.
										// The database is written only when the flag actually
										// changed.
										if (deviceForRegist.isAdmin != user.is_admin) {
											deviceForRegist.isAdmin = user.is_admin;
											getDatabaseAgent().update(
													deviceForRegist);
										}
										break;
									}
								}

								Map<String, String> params = new HashMap<String, String>();
								params.put(
										"DeviceType",
										deviceForRegist.deviceType.modelName);
								params.put(
										"DeviceModelNumber",
										deviceForRegist.deviceType.modelNumber);
								params.put("SignInType", "DAC");
								params.put("UserID", "PASSPORT");
								params.put("ConnectionMode", "disabled");
								params.put("DeviceCount", "1");
								if (firmwareVersion != null) {
									params.put("FirmwareVersion",
											firmwareVersion);
								}

								// Devices of type "BaiduNetdisk" are left out of the sign-in
								// event.
								boolean isBaiduDevice = deviceForRegist.deviceType != null && deviceForRegist.deviceType.typeName.equalsIgnoreCase("BaiduNetdisk");

								if (!isBaiduDevice){
									WDAnalytics.logEvent("SignInType", params);
								}
							}
						} catch (ResponseException e) {
							Log.e(tag, e.getMessage(), e);
						}
					}
				};
				// Registration is queued only for devices not yet registered. It runs on the
				// long-task pool, so active() returns without waiting for it.
				if (!device.registed) {
					ThreadPool.excuteLongTask(registerRunnable);
				}
			}
		}
		return device;
	}
    
}
