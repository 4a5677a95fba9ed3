/*
 * Acts as the application's central file manager. The constructor builds the database agent, cache
 * manager, task manager, server agents and per-type device agents and wires them together, and
 * most public methods either delegate to one of them or combine several. Device agents are chosen
 * by the device type's type string through DeviceAgentFactory; demo mode, avatar and Korra devices
 * and three model names all go to the agent stored under "orion". Building a clip, save-as, move
 * or folder upload takes one single-permit semaphore. The periodic auto-sync started by login and
 * relogin checks that permit and backs off while it is held. Browsing positions, selections and
 * the current action live in plain fields that reset() puts back to their start values.
 */
package com.selrovik.wd2go.core.impl;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import com.selrovik.wd2go.Configuration;
import com.selrovik.wd2go.GlobalConstant;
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
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebViewDatabase;
import com.selrovik.wd2go.UrlConstant;
import com.selrovik.wd2go.autobackup.AutoBackupManager;
import com.selrovik.wd2go.autobackup.service.AutoBackupJobSchedulerService;
import com.selrovik.wd2go.media.LocalMediaController;
import com.selrovik.wd2go.model.DeviceUpgradeInfo;
import com.selrovik.wd2go.network.OrionCentralServerHttpClient;
import com.selrovik.wd2go.ui.activity.AbstractActivity;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.NotificationUtils;
import java.net.URLEncoder;
import java.util.Date;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.selrovik.wd2go.core.NetworkManager;
import com.selrovik.wd2go.core.WdFileSystem;
import java.util.Iterator;
import com.selrovik.wd2go.core.WdProgressBarListener;
import com.selrovik.wd2go.http.WdHttpConnectionListener;
import com.selrovik.wd2go.util.MimeTypeUtils;
import java.io.FilenameFilter;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.selrovik.wd2go.core.DatabaseAgent;
import com.selrovik.wd2go.model.AutoSyncResultSet;
import com.selrovik.wd2go.util.CompareUtils;
import java.io.UnsupportedEncodingException;
import android.app.Activity;
import android.os.Process;
import com.selrovik.wd2go.core.AvatarDeviceAgent;
import com.selrovik.wd2go.core.MediaAgent;
import com.selrovik.wd2go.core.SearchAgent;
import com.selrovik.wd2go.core.ShareLinkingAgent;
import com.selrovik.wd2go.model.MediaData;
import com.selrovik.wd2go.model.MusicInfo;
import com.selrovik.wd2go.model.StorageUsage;
import com.selrovik.wd2go.model.SystemState;
import com.selrovik.wd2go.util.MP3InfoParserTools;
import java.io.InputStream;
import com.selrovik.wd2go.util.AesCryptoUtils;

/**
 * 
 * Content Manager for Android
 * 
 * file management system
 * 
 * Also serves as the configuration listener and the network-type listener; the constructor
 * registers it with Configuration and NetworkManagerImpl.
 */
public class WdFileManagerImpl implements Configuration.ConfigListener,WdFileManager,NetworkManagerImpl.NetworkTypeChangeListener {

	private static final String tag = Log.getTag(WdFileManagerImpl.class);

	private WdActivity castVideoActivity;
	/**
	 * The activity whose cache file was last opened; it is paired with cachedFileModifyDate to
	 * detect edits made while the file was open.
	 */
	private WdActivity fileOpening;
	/**
	 * Flag that callers set once firmware upgrades have been checked; reset() clears it.
	 */
	private boolean hasCheckedDeviceUpgrade;
	private ActionDoingSet mCurrentAction;
	private String mCurrentChildActivityId;
	private String mCurrentChildLocalFolderId;
	private String mCurrentSDCardFullPath;
	private WdActivity mCurrentShare;
	/**
	 * Holds the next scheduled run of the sync task. synchronizeFile writes it while holding
	 * mContinueSyncFile's lock, and cancelSync and reset cancel it with interruption.
	 */
	protected volatile Future<?> mFuture;
	private LocalDevice mKorraDevice;
	private int mMoveListCurrentPosition;
	private int mMoveListParentPosition;
	private int mParentSDCardPosition;
	/**
	 * Set and read only through its accessors; reset() clears it.
	 */
	private Device mRestoreDevice;
	/**
	 * Created by startStreamProxyServer, which each successful login calls, and set back to null
	 * by closeStreamProxyServer.
	 */
	private StreamProxyServer mStreamProxyServer;
	/**
	 * Null until the first non-empty setResponseErrorInfo, so getResponseErrorInfo can return
	 * null.
	 */
	private Map<Integer, String> responseErrorInfo;
	/** Notify to UI displayed of the refreshed screen. */
	private ScreenRefreshListener screenRefreshListener;
	private WdFile sharePhotoFile;
	private WdActivity showWarningActivity;
	/**
	 * Starts at LOGIN_FAIL. login sets it to LOGIN_FAIL on entry and raises it to LOGIN_SUCC only
	 * after the agent accepts the device, so an interrupted or failed login leaves it failed. The
	 * exception is the host network-error path, which sets LOGIN_ACCESS_LOCAL.
	 */
	private AtomicInteger mLoginStatus = new AtomicInteger(GlobalConstant.LOGIN_FAIL);
	/**
	 * The UI slots start at "root". The matching service slots (mCurrentChildLocalFolderId,
	 * mCurrentChildActivityId) start null until set with fromService true.
	 */
	// A common browsing path
	private String mCurrentLocalFolderId = "root";
	private String mCurrentActivityId = "root";
	/**
	 * The lastModified time of the opened file's cache copy, taken by setFileOpening. Zero means
	 * nothing was recorded, and isOpenedFileChanged then reports no change.
	 */
	private long cachedFileModifyDate = 0L;
	/**
	 * A single permit lets only one holder into the clipping section at a time.
	 * One permit, so at most one clip can hold it. autoSync never acquires it; it only reads
	 * availablePermits and backs off while a clip holds the permit.
	 */
	private final Semaphore mClippingSemaphore = new Semaphore(1);
	/**
	 * The selection and working lists are handed out by their getters as the live objects, so
	 * callers add and remove entries directly. reset() clears these lists in place rather than
	 * replacing them.
	 */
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
	/**
	 * Keyed lists for total-size checks. addTotalSizeList uses putIfAbsent, so a second list under
	 * the same key is dropped until removeTotalSizeList removes the first.
	 */
	private ConcurrentHashMap<String, List<WdFile>> mNeedCheckTotalSizeMap = new ConcurrentHashMap<>();
	private List<WdActivity> mAssignTaskList = new ArrayList<>();
	/**
	 * Callers change both counters through the objects that getMoveType and getCurrentList return.
	 * reset() swaps in new AtomicInteger objects, so references obtained before a reset no longer
	 * follow the manager's values.
	 */
	private AtomicInteger mMoveType = new AtomicInteger(-1);
	private AtomicInteger mCurrentList = new AtomicInteger(GlobalConstant.MoveType.DEVICE_LIST);
	// latest add date and the type of the added file
	private long mLatestAddDate = -1L;
	private int mAddFileType = -1;
	/**
	 * Feature agents built at the end of the constructor. Each gets the shared network manager
	 * and, where it takes them, the database agent, cache manager or Orion server agent.
	 */
	private AvatarDeviceAgentImpl mAvatarDeviceAgent = null;
	private MediaAgentImpl mMediaAgent = null;
	private SearchAgentImpl mSearchAgent = null;
	private ShareLinkingAgentImpl mShareLinkAgent = null;
	public Orion36GAgentImpl orion36Agent = null;
	private SystemFirmwareAgentImpl mSystemFirmwareAgent = null;
	private SystemReportingAgentImpl mSystemReportingAgent = null;
	/**
	 * Temporary files keyed by string. logout deletes every file and empties the map.
	 */
	private final Map<String, File> tempFileMap = new ConcurrentHashMap<>();
	/**
	 * True while the periodic sync loop is live. synchronizeFile starts the loop only on a
	 * false-to-true switch, and the sync task reschedules itself only while this stays true.
	 * Clearing it through cancelSync or reset ends the loop after the current run.
	 */
	protected final AtomicBoolean mContinueSyncFile = new AtomicBoolean(false);
	/**
	 * Counts consecutive sync runs that found no download task running. On the second such run it
	 * returns to zero and pending tasks are resumed.
	 */
	int count = 0;
	/**
	 * When true, the next non-null sync result in autoSync is marked for reset and the flag is
	 * cleared.
	 */
	private boolean forceResync = false;
	/**
	 * Entries drop out once a Device is no longer strongly referenced elsewhere.
	 * Weak keys let a device that is no longer referenced elsewhere drop out of the map without an
	 * explicit remove.
	 */
	private WeakHashMap<Device, Runnable> deviceUpgradeMap = new WeakHashMap<>();

	/** The application of this manager. */
	private final WdFilesApplication mContext;
	/**
	 * Source of the host and guest devices and of their file systems. login calls setHostDevice
	 * after a successful agent login.
	 */
	private DeviceManager deviceManager;
	/** The configuration of the application. */
	private final Configuration mConfiguration;

	/** The default http client. */
	private AbstractHttpClient mDefaultHttpClient;// 一般接口为 60s

	/** The network manager. */
	NetworkManagerImpl mNetworkManager;
	/** The manager for all of the databases. */
	DatabaseAgentImpl mDatabaseAgent;
	/** The activity cache manager. */
	WdActivityManagerImpl mCacheManager;
	private WdPhotoServerAgentImpl mWdPhotoServerAgent;
	private OrionServerAgentImpl mOrionServerAgent;
	private IPushServerAgent mPushServerAgent;
	/**
	 * Runs the queued transfer tasks; addFirstTask and addLastTask put work at the front or back
	 * of its queue.
	 */
	WdActivityTaskManagerImpl mTaskManager;

	/**
	 * The locale seen at construction, or at the last reload done by checkNeekLoadLocalData.
	 */
	private Locale mCurrentLocal;
	private DeviceAgentFactory mDeviceAgentFactory;
	
	/**
	 * Guarded by this manager's lock; notification iterates over a copy taken under that lock.
	 */
	private List<ConnectionListener> mConnectionListeners;
	private KorraUtilAgent mKorraDeviceAgent;

	/**
	 * Construction order matters here. The database agent is built before the cache, photo, Orion
	 * server and task managers that receive it, and setupServerConfiguration runs before
	 * initialize(), whose initAgents reads the configuration's server fields. The device agent
	 * factory is filled only after the network, cache, database and task managers exist, because
	 * each agent is handed all of them.
	 */
	public WdFileManagerImpl(WdFilesApplication mContext) {
		this.mContext = mContext;
		deviceManager = DeviceManager.getInstance();
		mConfiguration = new Configuration(this.mContext, this);
		// 60-second connect and socket timeouts; this is the client that abortAllRequest aborts.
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
		mConfiguration.setupServerConfiguration();
		// initLocalDevice inserts only rows that are missing, so the second call made inside
		// initialize() stores nothing new.
		initLocalDevice();
		initialize();
		orion36Agent = new Orion36GAgentImpl(this.mContext);
		orion36Agent.setNetworkManager(mNetworkManager);
		mCurrentLocal = Locale.getDefault();
		mDeviceAgentFactory = new DeviceAgentFactory();
		mDeviceAgentFactory.createDeviceAgent();
		// Needs the factory filled first, since the string lookup looks for an agent stored under
		// "SDCard" and calls generateCloudDevice on it.
		generateCloudDevice("SDCard");
		// The task manager gets this manager back only once the factory is ready. logout sets it
		// to null and login sets it again.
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

	/**
	 * Synchronized on this manager, like getCurrentDevice and getWdFileSystem. It pushes the
	 * configured server addresses into the photo, Orion and push agents, hands the configuration
	 * to the cache manager and makes sure the local device rows exist.
	 */
	@Override
	public synchronized void initialize() {
		initAgents();
		mCacheManager.setConfiguration(mConfiguration);
		initLocalDevice();
	}

	/**
	 * Demo mode and the three listed model names, matched without regard to case, all use the
	 * agent stored under "orion". Any other name is used directly as the factory key, so a name
	 * with no stored agent gives null and a null name makes the factory throw
	 * IllegalStateException. For example "My Passport Wireless_2.7" maps to "orion", while
	 * "SDCard" is looked up as is.
	 */
	@Override
	public OrionDeviceAgent getDeviceAgent(String modelName) {
		if (mContext.mIsDemo.get()) {
			return mDeviceAgentFactory.getDeviceAgent("orion");
		}
		if (modelName != null && modelName.equalsIgnoreCase("My Passport Wireless")
				|| modelName != null && modelName.equalsIgnoreCase("My Passport Wireless_2.7")
				|| modelName != null && modelName.equalsIgnoreCase("My Passport Wireless SSD_2.7")) {
			return mDeviceAgentFactory.getDeviceAgent("orion");
		}
		return mDeviceAgentFactory.getDeviceAgent(modelName);
	}

	/**
	 * Demo mode, avatar devices and Korra devices go to the "orion" agent; any other device is
	 * keyed by device.deviceType.type. A device with no type or no type string makes the factory
	 * throw IllegalStateException. Outside demo mode the device must be non-null, since its
	 * methods are called before the factory's own null case is reached.
	 */
	@Override
	public OrionDeviceAgent getDeviceAgent(Device device) {
		if (mContext.mIsDemo.get()) {
			return mDeviceAgentFactory.getDeviceAgent("orion");
		}
		if (device.isAvatarDevice()) {
			return mDeviceAgentFactory.getDeviceAgent("orion");
		}
		
		if (device.isKorraDevice()) {
			return mDeviceAgentFactory.getDeviceAgent("orion");
		}
		
		return mDeviceAgentFactory.getDeviceAgent(device);
	}

	/**
	 * Fetches the type list from the photo server agent and builds icons before returning. Network
	 * failures are logged as warnings, but every ResponseException is rethrown, so callers such as
	 * active, getEmailDevices and getDeviceType see the same error.
	 */
	@Override
	public List<DeviceType> getDeviceTypes() throws ResponseException {
		// 获取可使用设备信息
		try {
			List<DeviceType> typeList = mWdPhotoServerAgent
					.getDeviceTypeList();
			initDeviceIcon(typeList);
			return typeList;
		} catch (ResponseException e) {
			if (e.isNetworkError()) {
				Log.w(tag, e.getMessage(), e);
			}
			throw e;
		}
	}

	/**
	 * Generates each type's bitmap. A background save starts only for types whose image state is
	 * not IMAGE_DATA_NORMAL, and only when external storage is writable. A null or empty list does
	 * nothing.
	 */
	public void initDeviceIcon(List<DeviceType> typeList) {
		if (typeList == null || typeList.isEmpty()) {
			return;
		}
		for (final DeviceType type : typeList) {
			type.generateBitmap(isExternalStorageAvailable());
			// image state 1: icon already available
			if (type.getImageState() == DeviceType.IMAGE_DATA_NORMAL
					|| !isExternalStorageWriteable()) {
				continue;
			}
			saveIcon(type);
		}
	}

	/**
	 * Returns at once; saveIconImage runs on the short-task pool, so the icon path and the
	 * database row are updated later.
	 */
	@Override
	public void saveIcon(final DeviceType type) {
		ThreadPool.excuteShortTask(new Runnable() {

			@Override
			public void run() {
				saveIconImage(type);
			}
		});
	}

	/**
	 * Writes type.image as a PNG into the cache manager's icon directory under type.fileName. The
	 * finally block records the absolute path only when no IO error occurred, sets it to null
	 * otherwise, and copies help link, type, tips and icon path into the stored row with the same
	 * id when such a row exists.
	 */
	public void saveIconImage(final DeviceType type) {
		File iconDir = mCacheManager.getIconDir();
		File iconFile = new File(iconDir, type.fileName);
		FileOutputStream fos = null;
		IOException ioException = null;

		try {
			fos = new FileOutputStream(iconFile);
			// A false return from compress is only logged; no exception is set, so the finally
			// block still records the icon path.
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
			if (ioException == null) {
				type.iconPath = iconFile.getAbsolutePath();
			} else {
				type.iconPath = null;
			}
			// This runs even after a failed write, so a failure clears iconPath on an existing
			// stored row.
			DeviceType deviceType = mDatabaseAgent.getDeviceTypeById(type.id);

			if (deviceType != null) {
				deviceType.helpLink = type.helpLink;
				deviceType.type = type.type;
				deviceType.tips = type.tips;
				deviceType.iconPath = type.iconPath;
				mDatabaseAgent.update(deviceType);
			} else {
				// image state 2: icon not found
				if (type.getImageState() == DeviceType.IMAGE_DATA_INSERT) {
					Log.d(tag, "-->>>>insert device type into db");
				} else {
					Log.d(tag, "-->>>>update device type to db");
					mDatabaseAgent.update(type);
				}
			}
		}
	}

	private String getMobileDeviceName() {
		return getMobileDeviceName("");
	}

	/**
	 * Uses the name of the first account returned by getAccounts, or Build.MODEL when there is
	 * none, then appends deviceName. getAccounts never returns an empty array, so index 0 exists
	 * whenever the result is non-null.
	 */
	private String getMobileDeviceName(String deviceName) {
		Account[] accounts = getAccounts();
		if (accounts != null) {
			return accounts[0].name + deviceName;
		}
		return Build.MODEL + deviceName;
	}

	/**
	 * Returns the first account name that contains "@", scanning the same list getAccounts builds;
	 * with no such name it returns the fixed placeholder address.
	 */
	private String getMailAddress() {
		Account[] accounts = getAccounts();
		if (accounts != null) {
			for (int i = 0; i < accounts.length; i++)
				if (accounts[i].name.contains("@"))
					return accounts[i].name;
		}
		return "unknow@vendor.example";
	}

	/**
	 * Prefers accounts of type com.google and falls back to all accounts. It returns null rather
	 * than an empty array, and both name helpers rely on that.
	 */
	@Override
	public Account[] getAccounts() {
		AccountManager accountManager = AccountManager.get(mContext);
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

	/**
	 * Builds the registration properties sent with registDevice. name and username share the
	 * account-or-model name, email and alias share the first account name containing "@", and
	 * type_name is the phone model.
	 */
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
		deviceProperties.put("username", deviceName);
		deviceProperties.put("alias", getMailAddress());

		return deviceProperties;
	}

	/**
	 * Activates a device from its DAC code. It requires connectivity and a non-empty device type
	 * list, asks the Orion server to activate, and replaces any stored device with the same
	 * orionDeviceId. It then fills in address and type details, and in the finally block stores
	 * the device and, if it is not yet registered, registers it on the long-task pool.
	 */
	@Override
	public Device active(String dacCode) throws ResponseException {
		if (!mNetworkManager.hasConnectivity()) {
			throw new ResponseException(GlobalConstant.StatusCodeConstant.OFFLINE);
		}

		List<DeviceType> deviceTypes = getDeviceTypes();
		if (deviceTypes == null || deviceTypes.isEmpty()) {
			// An empty type list ends activation here with status 905, before the activation
			// request is sent.
			throw new ResponseException(905);
		}

		Device device = null;
		try {
			device = mOrionServerAgent.activate(dacCode);
			if (device != null) {
				Device dbDevice = mDatabaseAgent
						.getDeviceByOrionDeviceId(device.orionDeviceId);
				if (dbDevice != null) {
					// The old row goes through deleteDevice, which deletes it and starts
					// background cleanup of its clips, backup state, folder cache and cookies; the
					// new device is stored in the finally block below.
					deleteDevice(dbDevice);
					Log.d(tag, "We have a same device in database. device.id = "
							+ dbDevice.id);
				}
				try {
					mOrionServerAgent.getAddressInfo(device);

					// device type id 1 is WDTV
					if (device.orionDeviceTypeId == 1) {
						// Orion type id 1 is refused with this error. The catch below rethrows
						// only for that id; any other lookup failure is logged and activation
						// continues with the data it has.
						throw new ResponseException(
								R.string.orion_server_status_code_401,
								"You have entered DAC Code from WDTV. Please enter DAC from supported Devices");
					}

					// getDeviceType(int) may build a type, return a stored one, or throw status
					// 905. A throw here is logged by the catch and leaves the type fields unset.
					device.deviceType = getDeviceType(device.orionDeviceTypeId);
					device.deviceTypeId = device.deviceType.id;
					device.iconPath = device.deviceType.iconPath;
				} catch (ResponseException e) {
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
			// The device is stored even when the address or type lookup failed: inserted when it
			// has no id, updated otherwise. An exception from activate itself leaves device null,
			// so nothing is stored.
			if (device != null) {
				if (TextUtils.isEmpty(device.id)) {
					mDatabaseAgent.insert(device);
				} else {
					mDatabaseAgent.update(device);
				}

				final Device deviceForRegist = device;
				// Registers the device in the background. On success it reads the firmware
				// version, copies isAdmin from the user whose name equals deviceUserName, and logs
				// a SignInType analytics event unless isBaiduDevice holds for its type name.
				Runnable registerRunnable = new Runnable() {
					@Override
					public void run() {
						try {
							registDevice(deviceForRegist);

							if (deviceForRegist.registed) {
								String firmwareVersion = getDeviceAgent(
										deviceForRegist).getFirmwareVersion(
										deviceForRegist);

								for (LocalUser user : getDeviceUsers(deviceForRegist)) {
									if (StringUtils.isEquals(user.username,
											deviceForRegist.deviceUserName)) {
										// Only a changed admin flag causes a database write, and
										// the loop stops at the first matching user.
										if (deviceForRegist.isAdmin != user.is_admin) {
											deviceForRegist.isAdmin = user.is_admin;
											getDatabaseAgent().update(
													deviceForRegist);
										}
										break;
									}
								}

								// The event describes a DAC sign-in of one device; FirmwareVersion
								// is added only when the agent returned one.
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
				// An already registered device skips the background task entirely, so no analytics
				// event is logged for it.
				if (!device.registed) {
					ThreadPool.excuteLongTask(registerRunnable);
				}
			}
		}
		return device;
	}

    /**
     * Asks the device's agent to register this phone with the properties from generateProperties
     * and stores the flag it returns. Any exception is only logged. The finally block always
     * releases the agent and writes the device, so after a failed call the device is saved with
     * registed as it was before.
     */
    @Override
    public void registDevice(Device device) throws ResponseException {

        OrionDeviceAgent agent = null;
        try {
            agent = getDeviceAgent(device);
            device.registed = agent
                    .registDevice(device, generateProperties(device));
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        } finally {
            if (agent != null) {
                agent.release();
            }
            mDatabaseAgent.update(device);
        }
    }

    @Override
    public List<Device> getDevices() {
        return mDatabaseAgent.getAllDevices();
    }

    /**
     * Signs in with an e-mail account. After the same connectivity and type-list checks as active,
     * it calls the central server's device_users endpoint, turns each entry into a Device,
     * optionally stores it, resolves its DeviceType and keeps only devices whose type resolves.
     * The resulting list is also saved through setEmailDevices.
     */
    @Override
    public List<Device> getEmailDevices(String userName, String password,
            boolean persistent, boolean fetchOnly) throws ResponseException {
        if (!mNetworkManager.hasConnectivity()) {
            throw new ResponseException(GlobalConstant.StatusCodeConstant.OFFLINE);
        }

        List<DeviceType> deviceTypes = getDeviceTypes();
        if (deviceTypes == null || deviceTypes.isEmpty()) {
            throw new ResponseException(905);
        }

        OrionCentralServerHttpClient client = null;
        try {
            // 15-second connect and 60-second socket timeouts; the finally block closes the client
            // on every path.
            client = new OrionCentralServerHttpClient(15 * 1000, 60 * 1000);

            //encode user name and password
            userName = URLEncoder.encode(userName, "UTF-8");
            password = URLEncoder.encode(password, "UTF-8");

            String url = UrlConstant
                    .format("https://%s/api/2.0/rest/device_users?format=json&email=%s&password=%s",
                            mOrionServerAgent.getOrionServer(), userName, password);
            HttpGet httpRequest = new HttpGet(url);
            httpRequest.setHeader("Accept", "application/json");
            httpRequest.setHeader("Content-type", "application/json");

            HttpResponse httpResponse = client.getHttpClient().execute(httpRequest);
            // A null response, or any status of 400 and up, returns null without touching the
            // saved e-mail devices. A status below 400 other than 200 leaves list null, and that
            // null is saved and returned.
            if (httpResponse == null) {
                return null;
            }

            int statusCode = httpResponse.getStatusLine().getStatusCode();

            List<Device> list = null;
            if (statusCode >= 400) {
                return null;
            } else if (statusCode == 200) {
                HttpEntity httpEntity = httpResponse.getEntity();
                String json = EntityUtils.toString(httpEntity);
                // An empty body is reported as DEVICE_OFFLINE.
                if (TextUtils.isEmpty(json)) {
                    Log.w(tag, "JSON string is null!");
                    throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
                }

                list = new ArrayList<Device>();

                JSONObject jsonObj = new JSONObject(json);
                JSONArray jsonArray = jsonObj.getJSONArray("device_user");
                for (int i = 0; i < jsonArray.length(); i++) {
                    // An interrupted thread returns null at once and leaves the saved list
                    // unchanged.
                    if (Thread.currentThread().isInterrupted()) {
                        return null;
                    }

                    JSONObject jsonItem = jsonArray.getJSONObject(i);

                    String type = jsonItem.optString("device_user_type");
                    // With fetchOnly only REGULAR entries pass; without it REGULAR entries are
                    // skipped. For example an entry of any other type is used only when fetchOnly
                    // is false.
                    if (fetchOnly ?
                            !type.equalsIgnoreCase("REGULAR") :
                            type.equalsIgnoreCase("REGULAR")) {
                        continue;
                    }

                    Device device = new Device();
                    device.deviceUserId = jsonItem.getString("device_user_id");
                    device.deviceUserAuth = jsonItem.getString("device_user_auth_code");
                    // The CS user fields start as copies of the server credentials. For a device
                    // that is already stored they keep those server values, while deviceUserId and
                    // deviceUserAuth are later set back to the stored ones.
                    device.deviceCSUserId = device.deviceUserId;
                    device.deviceCSUserAuth = device.deviceUserAuth;
                    JSONObject jsonItemDevice = jsonItem.getJSONObject("device");
                    if (jsonItemDevice != null) {
                        device.deviceName = jsonItemDevice.getString("name");
                        device.serial_no = jsonItemDevice.getString("serial_no");
                        // The subdomain with its first "device" removed becomes orionDeviceId; for
                        // example "device123" gives "123".
                        device.orionDeviceId = jsonItemDevice.getString("user_sub_domain")
                                .replaceFirst("device", "");
                        // dns_name is used when it is present and non-empty. Otherwise the address
                        // is built from name, id and server domain: name N, id 7 and domain D give
                        // N.device7.D.
                        if (jsonItemDevice.has("dns_name") && !TextUtils
                                .isEmpty(jsonItemDevice.getString("dns_name"))) {
                            device.domainAddress = jsonItemDevice.getString("dns_name");
                        } else {
                            device.domainAddress = device.deviceName + ".device"
                                    + device.orionDeviceId + "." + jsonItemDevice
                                    .getString("server_domain");
                        }
                        device.httpPort = jsonItemDevice.getInt("http_port");
                        device.httpsPort = jsonItemDevice.getInt("https_port");
                        device.localAddress = jsonItemDevice.getString("local_ip");
                        String _deviceTypeId = jsonItemDevice.getString("type_name");
                        // Type names are lower-cased with the default locale, and
                        // wd_stingray_router is mapped to my_net_n900_central.
                        if (_deviceTypeId.toLowerCase(Locale.getDefault())
                                .equals("wd_stingray_router")) {
                            device.deviceTypeId = "my_net_n900_central";
                        } else {
                            device.deviceTypeId = _deviceTypeId
                                    .toLowerCase(Locale.getDefault());
                        }
                        device.orionDeviceTypeId = jsonItemDevice.getInt("type");
                        device.createdDate = new Date().getTime();
                        device.registed = true;
                        device.emailAccount = true;
                        device.mDatabaseAgent = mDatabaseAgent;
                        if (fetchOnly) {
                            device.isRegularUser = true;
                        }

                        boolean success = true;
                        // Storing looks up an existing row by orionDeviceId, which lends its id,
                        // localUUID, isAdmin and deviceOrionVersion; a type id of my_cloud is
                        // renamed wd_my_cloud before the write.
                        if (persistent) {
                            Device dbDevice = mDatabaseAgent
                                    .getDeviceByOrionDeviceId(device.orionDeviceId);
                            if (!StringUtils.isEmpty(device.deviceTypeId)) {
                                if (device.deviceTypeId.equalsIgnoreCase("my_cloud")) {
                                    device.deviceTypeId = "wd_my_cloud";
                                }
                            }
                            if (dbDevice != null) {
                                device.id = dbDevice.id;
                                device.localUUID = dbDevice.localUUID;
                                device.isAdmin = dbDevice.isAdmin;
                                device.deviceOrionVersion = dbDevice.deviceOrionVersion;
                                success = mDatabaseAgent.update(device);

                                // keep the stored credentials on the returned device
                                device.deviceUserAuth = dbDevice.deviceUserAuth;
                                device.deviceUserId = dbDevice.deviceUserId;
                            } else {
                                success = mDatabaseAgent.insert(device);
                            }
                        }

                        // A failed insert or update drops the device from the result.
                        if (success) {

                            String deviceTypeId = device.deviceTypeId;
                            if (!StringUtils.isEmpty(deviceTypeId)) {

                                DeviceType deviceType = null;
                                // The type is looked up by the id as is, then with a "wd_" prefix,
                                // then by the numeric Orion type id; for example x tries x, then
                                // wd_x, then the number. The prefixed id stays on the device and
                                // is written even when no type is found.
                                deviceType = mDatabaseAgent.getDeviceTypeById(deviceTypeId);
                                if (deviceType == null) {
                                    device.deviceTypeId = "wd_" + device.deviceTypeId;
                                    deviceType = mDatabaseAgent
                                            .getDeviceTypeById(device.deviceTypeId);
                                    if (deviceType == null) {
                                        deviceType = mDatabaseAgent
                                                .getDeviceTypeByTypeId(device.orionDeviceTypeId);
                                    }
                                    if (deviceType != null) {
                                        device.deviceType = deviceType;
                                    }
                                    mDatabaseAgent.update(device);
                                }

                                // Devices whose type cannot be resolved are left out of the list.
                                if (deviceType == null) {
                                    continue;
                                }

                                device.deviceType = deviceType;
                                list.add(device);
                            }
                        }
                    }
                }
            }

            setEmailDevices(list);

            return list;
        } catch (ResponseException e) {
            throw e;
        } catch (IOException e) {
            throw new ResponseException(e);
        } catch (Exception e) {
            throw new ResponseException(e);
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    /**
     * Deletes the device row synchronously and returns that result. Cleanup then runs on the
     * short-task pool: the agent-side delete for devices that are not e-mail accounts, clips moved
     * to a local path, backup state, folder cache, and all cookies and WebView data. The returned
     * value does not reflect the background cleanup.
     */
    @Override
    public boolean deleteDevice(final Device device) {
        boolean deleted = false;
        Runnable task = new Runnable() {

            @Override
            public void run() {
                OrionDeviceAgent agent = null;
                try {

                    // E-mail account devices have no agent-side delete.
                    if (!device.emailAccount) {
                        agent = getDeviceAgent(device);
                        agent.deleteDevice(device);
                    }

                    clearClippedByDeviceId(device);
                    AutoBackupManager.clearBackupDevice(device.id);
                    LocalMediaController
                            .getInstance(mContext).clearFolderCache(device.orionDeviceId);
                    clearAllCookies();
                } catch (ResponseException e) {
                    Log.w(tag, e.getMessage(), e);
                    e.isNetworkError();
                } catch (Exception e) {
                    Log.w(tag, e.getMessage(), e);
                } finally {
                    if (agent != null) {
                        agent.release();
                    }
                }

            }
        };

        Log.i(tag, "clear device cache for device=" + device.orionDeviceId);
        try {
            deleted = mDatabaseAgent.delete(device);
            ThreadPool.excuteShortTask(task);
        } catch (Exception e) {
            Log.w(tag, e.getMessage(), e);
        }

        return deleted;
    }

    /**
     * Clears web cookies, deletes the whole app cache directory and clears WebView form and
     * credential data. Each half catches its own errors, so a cookie failure does not skip the
     * file cleanup.
     */
    private void clearAllCookies() {
        if (mContext == null) {
            return;
        }
        try {
            // CookieSyncManager.getInstance throws unless createInstance has run first.
            CookieSyncManager.createInstance(mContext);
            CookieSyncManager.getInstance().startSync();
            CookieManager.getInstance().removeAllCookie();
            CookieManager.getInstance().removeSessionCookie();
        } catch (Exception e) {
            Log.w(tag, e.getMessage(), e);
        }
        try {
            String cookiePath = mContext.getCacheDir().getAbsolutePath();
            FileUtils.deleteAll(new File(cookiePath));

            clearWebViewDatabase();
        } catch (Exception e) {
            Log.w(tag, e.getMessage(), e);
        }
    }

    /**
     * Clears all WebView database.
     */
    private void clearWebViewDatabase() {
        try {
            WebViewDatabase.getInstance(mContext).clearFormData();
            WebViewDatabase.getInstance(mContext).clearHttpAuthUsernamePassword();
            WebViewDatabase.getInstance(mContext).clearUsernamePassword();
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }

    /**
     * Deletes the stored upgrade record for the device's id when one exists with a non-empty id;
     * errors are only logged.
     */
    @Override
    public void removeFirmwareSaveState(Device device) {
        try {
            DeviceUpgradeInfo deviceUpgradeInfo = getDatabaseAgent()
                    .getDeviceUpgradeInfoById(device.id);
            if (deviceUpgradeInfo == null || StringUtils.isEmpty(deviceUpgradeInfo.id)) {
                return;
            }
            getDatabaseAgent().deleteDeviceUpgradeInfo(deviceUpgradeInfo.id);
        } catch (Exception e) {
            Log.e(tag, "removeFirmwareSaveState exception ", e);
        }

    }

    /**
     * Refuses null and avatar devices. For any other device it unlinks the clips, clears the
     * folder cache and the firmware state, runs deleteDevice's background cleanup as well for
     * non-Orion devices, and returns the result of deleting the row.
     */
    @Override
    public boolean removeLocalDevice(Device device) {
        if (device == null || device.isAvatarDevice()) {
            return false;
        }

        clearClippedByDeviceId(device);
        LocalMediaController.getInstance(mContext).clearFolderCache(device.orionDeviceId);

        removeFirmwareSaveState(device);

        if (!device.isOrionDevice()) {
            deleteDevice(device);
        }

        return mDatabaseAgent.delete(device);
    }

    @Override
    public void setLoginSuccessForSharedDevice() {
        mLoginStatus.set(GlobalConstant.LOGIN_SUCC);
    }

    /**
     * Posts the auto-backup local notification when the host device has autoUpload on and the job
     * scheduler service reports that it is backing up.
     */
    @Override
    public void onAppPause(AbstractActivity activity) {
        Device device = DeviceManager.getInstance().getHostDevice();
        if (device != null && device.autoUpload && AutoBackupJobSchedulerService
                .isDeviceBackingUp(activity, device)) {
            // send the notification
            NotificationUtils.registerAutobackupLocalNotification(activity.getApplicationContext());
        }
    }

    /**
     * Only the Orion35G agent reports a connection mode; any other agent, and a null device, give
     * null.
     */
    @Override
    public String getConnectionMode(Device device) {
        if (device == null) {
            return null;
        }

        OrionDeviceAgent agent = getDeviceAgent(device);
        if (agent != null && agent instanceof Orion35GDeviceAgentImpl) {
            return agent.getConnectionMode(device);
        }

        return null;
    }

    /**
     * Classifies the connection path in order: LAN first, then any device whose HTTP port is not
     * 80 and HTTPS port is not 443 counts as port forwarding, and everything else is relay. For
     * example ports 8080 and 8443 give PortForward, while 80 with 8443 gives Relay. Any error
     * falls back to Relay.
     */
    @Override
    public String getClientConnectionMode(Device device) {
        try {
            if (mContext.getWdFileManager().isInLan()) {
                return "Lan";
            } else if (device.httpPort != 80 && device.httpsPort != 443) {
                return "PortForward";
            } else {
                return "Relay";
            }
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
            return "Relay";
        }
    }

    /**
     * A null device marks the login failed. When an agent exists for the device, it only restarts
     * work under the device's lock: pending tasks are resumed, and the sync loop is cancelled and
     * started again. The full login path runs only when no agent exists.
     */
    @Override
    public void relogin(Device device) throws ResponseException {
        if (device == null) {
            mLoginStatus.set(GlobalConstant.LOGIN_FAIL);
            return;
        }

        if (getDeviceAgent(device) != null) {
            synchronized (device) {
                try {
                    continueWdActivityTask(false);
                    // cancelSync clears mContinueSyncFile first, so synchronizeFile below passes
                    // its false-to-true check and starts a fresh loop.
                    cancelSync();
                    synchronizeFile(device);
                } catch (Exception e) {
                    Log.i(tag, e.getMessage(), e);
                }
            }
            return;
        }

        login(device);
    }

    /**
     * Logs in while holding the device's lock. Only devices for which isDropbox() is true call the
     * agent's login; all others are accepted at once. On success the device becomes the host,
     * caches are reset to it, an Orion device's root folder is reopened, the stream proxy is
     * started, and a background thread fixes the device type and starts syncing. Interrupts are
     * checked between steps; the one after the cache reset returns -1 instead of LOGIN_FAIL.
     */
    @Override
    public int login(Device device) throws ResponseException {
        // Local devices never log in: the status is set to failed and returned.
        if (device == null || device.isLocalDevice()) {
            mLoginStatus.set(GlobalConstant.LOGIN_FAIL);
            return mLoginStatus.get();
        }

        synchronized (device) {
            try {
                mLoginStatus.set(GlobalConstant.LOGIN_FAIL);
                final OrionDeviceAgent tempOrionDeviceAgent = getDeviceAgent(device);
                tempOrionDeviceAgent.setWdFilesApplication(mContext);

                if (Thread.currentThread().isInterrupted()) {
                    return GlobalConstant.LOGIN_FAIL;
                }

                boolean result = true;
                if (device.isDropbox()) {
                    result = tempOrionDeviceAgent.login(device);
                }

                if (Thread.currentThread().isInterrupted()) {
                    return GlobalConstant.LOGIN_FAIL;
                }

                if (result) {
                    //success
                    mLoginStatus.set(GlobalConstant.LOGIN_SUCC);
                } else {
                    return mLoginStatus.get();
                }

                // The host device changes only after a successful agent login, so a failed login
                // leaves the previous host in place.
                deviceManager.setHostDevice(device);

                mCacheManager.resetDevice(device);
                mTaskManager.setWdFileManager(this);

                if (Thread.currentThread().isInterrupted()) {
                    return -1;
                }

                // clear the target's file cache list and reopen the root folder
                if (device.isOrionDevice()) {
                    getWdFileSystem(device).clearCurrentData();
                    getWdFileSystem(device).openFolder(null, true, true);
                }

                startStreamProxyServer();

                // For a device whose deviceTypeId is "Cloud", the type is fixed from the numeric
                // Orion type. If it differs, the type list is refetched once when the stored row
                // is missing, and the device is updated. Then the sync loop starts. For an
                // unregistered Orion device with a domain address, registration runs on the
                // short-task pool.
                final Runnable syncTask = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (device.deviceTypeId != null && device.deviceTypeId
                                    .equalsIgnoreCase("Cloud")) {
                                DeviceType temp = getDeviceType(device.orionDeviceTypeId);
                                if (temp != null && temp.id != null && !StringUtils
                                        .isEquals(temp.id, device.deviceTypeId)) {
                                    DeviceType stored = mDatabaseAgent.getDeviceTypeById(temp.id);
                                    if (stored == null) {
                                        getDeviceTypes();
                                        stored = mDatabaseAgent.getDeviceTypeById(temp.id);
                                    }
                                    if (stored != null && stored.id != null) {
                                        device.deviceTypeId = stored.id;
                                        device.deviceType = stored;
                                        mDatabaseAgent.update(device);
                                    }
                                }
                            }
                            synchronizeFile(device);

                            if (device.isOrionDevice() && !device.registed) {
                                //if device is not registed, then we must regist it.
                                if (!TextUtils
                                        .isEmpty(device.domainAddress)) {
                                    Runnable task = new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                device.registed = tempOrionDeviceAgent
                                                        .registDevice(device,
                                                                generateProperties(device));
                                                if (device.registed) {
                                                    mDatabaseAgent.update(device);
                                                }
                                            } catch (Exception e) {
                                                Log.e(tag, e.getMessage(), e);
                                            }
                                        }
                                    };
                                    ThreadPool.excuteShortTask(task);
                                }
                            }
                        } catch (Exception e) {
                            Log.i(tag, e.getMessage(), e);
                        }
                    }
                };

                // A plain thread, so login returns before type fixing, syncing and registration
                // finish.
                new Thread(syncTask).start();
            } catch (ResponseException e) {
                Log.w(tag, e.getMessage(), e);
                // A 401 removes the device's local configuration through removeLocalDevice before
                // the error is rethrown.
                if (e.getStatusCode() == 401) {
                    //invalid authentication status, delete device configurations.
                    Log.w(tag,
                            "subdomain login unauthorized! the device will be deleted!");
                    removeLocalDevice(device);
                }
                if (e.getStatusCode() == GlobalConstant.StatusCodeConstant.AVATAR_EXCEPTION) {
                    device.needGetNewIp = true;
                }
                // isAvatar is true only when the failing device is the current host, compared by
                // id. For such a host a network error is replaced by AVATAR_EXCEPTION on avatar
                // devices. On other devices listeners hear connected=false and the status becomes
                // LOGIN_ACCESS_LOCAL, and then the original error is rethrown.
                Device hostDevice = deviceManager.getHostDevice();
                boolean isAvatar = false;
                if (hostDevice != null && !StringUtils.isEmpty(hostDevice.id) && device != null
                        && !StringUtils
                        .isEmpty(device.id) && StringUtils
                        .isEquals(hostDevice.id, device.id)) {
                    isAvatar = true;
                }
                if (e.isNetworkError() && isAvatar) {
                    if (device.isAvatarDevice()) {
                        throw new ResponseException(GlobalConstant.StatusCodeConstant.AVATAR_EXCEPTION);
                    } else {
                        fireConnectionChanged(false);
                        mLoginStatus.set(GlobalConstant.LOGIN_ACCESS_LOCAL);
                    }
                }
                throw e;
            }
        }
        return mLoginStatus.get();
    }

    @Override
    public Device getRestoreDevice() {
        return mRestoreDevice;
    }

    @Override
    public void setRestoreDevice(Device device) {
        mRestoreDevice = device;
    }

    /**
     * Clears the cached listing of the host device's file system, or of a local device's when
     * there is no host.
     */
    @Override
    public void clearSystemRotateCache() {
        WdFileSystem wdFileSystem = this.getWdFileSystem(this.getCurrentDevice());
        wdFileSystem.clearCurrentData();
    }

    /**
     * @deprecated
     */
    @Override
    @Deprecated
    public boolean logout() throws ResponseException {
        // Acts only when there is a current device with an agent, and calls the agent's logout
        // only when the status is LOGIN_SUCC. The finally block always resets state: status set to
        // failed, caches and task manager cleared and detached, agent released, device manager
        // closed, sync cancelled and temporary files deleted. A ResponseException from the agent
        // is rethrown after that cleanup.
        Device device = getCurrentDevice();
        OrionDeviceAgent deviceAgent = device != null ? getDeviceAgent(device) : null;
        if (deviceAgent == null || device == null) {
            Log.w(tag, "logout() mOrionDeviceAgent is NULL!");
            return false;
        }
        synchronized (device) {
            boolean ret = false;
            try {
                if (mLoginStatus.get() == GlobalConstant.LOGIN_SUCC) {
                    ret = deviceAgent.logout(device);
                }
            } catch (ResponseException e) {
                Log.w(tag, e.getMessage(), e);
                throw e;
            } finally {
                try {
                    mLoginStatus.set(GlobalConstant.LOGIN_FAIL);
                    mCacheManager.resetDevice(null);
                    clearSystemRotateCache();
                    mTaskManager.stopAndClear();
                    mTaskManager.resetCurrentDevice(null);
                    mTaskManager.setWdFileManager(null);
                    if (deviceAgent != null)
                        deviceAgent.release();
                    // Closing the device manager and cancelling sync happen under the manager's
                    // own lock, the same lock that guards getCurrentDevice and getWdFileSystem.
                    synchronized (WdFileManagerImpl.this) {
                        DeviceManager.getInstance().close();
                        cancelSync();
                    }
                    // Removing through the iterator keeps the map in step with the files; a file
                    // that fails to delete is still dropped from the map.
                    Iterator<File> it = tempFileMap.values().iterator();
                    while (it.hasNext()) {
                        File file = it.next();
                        file.delete();
                        it.remove();
                    }
                } catch (Exception e) {
                    Log.w(tag, e.getMessage(), e);
                }
            }
            return ret;
        }
    }

    /**
     * Stops and clears all tasks first, then clears the given devices' caches, the current file
     * system's LRU cache, and Fresco's image pipeline caches.
     */
    @Override
    public void clearCache(List<Device> devices) {
        mTaskManager.stopAndClear();
        mCacheManager.clearCache(devices);
        WdFileSystem wdFileSystem = this.getWdFileSystem(null);
        wdFileSystem.clearLruCache();
        Fresco.getImagePipeline().clearCaches();
    }

    @Override
    public void clearAndroidCache() {
        mCacheManager.clearAndroidCache();
    }

    @Override
    public void clearTaskQueue() {
        mTaskManager.cleanTaskQueue();
    }

    @Override
    public void clearRecent() {
        mDatabaseAgent.clearWdActivityTable();
    }

    /**
     * Builds the clip activity for a file or folder. It refreshes the file from the agent, checks
     * storage, and then, holding the clipping semaphore, asks the agent to parse a folder tree or
     * the cache manager to create a file clip. If nothing was generated for a folder, the finally
     * block removes the partial clip, or cancels its children when a root activity exists. A
     * permit that was taken is always released.
     */
    @Override
    public WdActivity verifyAndGenerateClip(WdFile wdFile, AtomicBoolean mIsCancelled, boolean isStream) throws ResponseException {
        WdFileSystem wdFileSystem = this.getWdFileSystem(wdFile.getDevice());
        if (wdFileSystem == null)
            return null;

        // A ResponseException from the refresh stops the method; any other error is logged and
        // generation goes on with the file as given.
        try {
            getDeviceAgent(wdFile.getDevice()).getFile(wdFile);
        } catch (ResponseException e) {
            Log.w(tag, e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }

        mCacheManager.updateExternalStorageState();
        boolean isExternalStorageAvailable = mCacheManager.isExternalStorageAvailable();
        // With no external storage available, generation goes on only if storage is still
        // writable; otherwise it fails with NO_SDCARD.
        if (!isExternalStorageAvailable) {
            if (!mCacheManager.isExternalStorageWriteable()) {
                throw new ResponseException(GlobalConstant.StatusCodeConstant.NO_SDCARD);
            }
        } else {
            long spaceLeft = mCacheManager.getSdcardFreeSize();
            // Below 1 MiB (1048576 bytes) free, cancelled clips are cleared once and the free
            // space is read again; if it is still below, NO_SPACE is thrown. For example 900000
            // bytes free that rises to 2000000 after clearing lets generation continue.
            if (spaceLeft < 1048576L) {
                mCacheManager.clearCancelledClipped();
                spaceLeft = mCacheManager.getSdcardFreeSize();
                if (spaceLeft < 1048576L) {
                    throw new ResponseException(GlobalConstant.StatusCodeConstant.NO_SPACE);
                }
            }
        }
        boolean generated = false;
        WdActivity wdActivity = null;
        boolean acquired = false;
        try {
            // acquire blocks until the single permit is free, so only one clip, save-as, move or
            // folder upload is generated at a time. acquired records whether finally must release
            // it.
            mClippingSemaphore.acquire();
            acquired = true;
            if (wdFile.isFolder) {

                Map<String, String> params = new HashMap<String, String>();
                // recursive=true asks the agent for the whole folder tree. A null result returns
                // null right away, and finally removes the clipped rows for the path.
                params.put("recursive", "true");

                wdActivity = getDeviceAgent(wdFile.getDevice()).parseAndGenerateClipped(wdFile, params, mIsCancelled, isStream);

                if (wdActivity == null) {
                    Log.w(tag, "failed to clip for path:" + wdFile.fullPath);
                    return wdActivity;
                }

                // Streamed clips, and runs without external storage, skip the folder size check.
                if (mCacheManager.isExternalStorageAvailable() && !isStream) {
                    mCacheManager.verifyAvailableSizeForFolderClip(wdActivity.size, false);
                }
            } else {
                long fileSize = wdFile.size;

                if (mCacheManager.isExternalStorageAvailable() && !isStream) {
                    mCacheManager.verifyAvailableSizeForFileClip(fileSize, false);
                }
            }
            // A cancel raised after the checks skips generation and leaves generated false, so
            // finally undoes a folder's partial clip. A folder keeps the activity already parsed;
            // a file gets a new IN_PROGRESS clip.
            if (!mIsCancelled.get()) {
                if (!wdFile.isFolder) {
                    wdActivity = mCacheManager.generateClip(wdFile.getWdActivity(), GlobalConstant.WdActivityStatus.IN_PROGRESS);
                }
                if (wdActivity != null) {
                    generated = true;
                }
                Log.d(tag, "generated clip --> " + wdActivity);
            }
        } catch (ResponseException e) {
            throw e;
        } catch (InterruptedException e) {
            /* interrupted: hand back the result without binding the device */
            return wdActivity;
        } finally {
            try {
                // Only folder runs are undone: with no activity the clipped rows for the path are
                // removed, and with one its children are cancelled.
                if (!generated && wdFile.isFolder) {
                    if (wdActivity == null) {
                        mDatabaseAgent.removeClipped(wdFile.getDevice(), wdFile.fullPath);
                    } else {
                        mDatabaseAgent.cancelAllChildren(wdActivity);
                    }
                }
            } catch (Exception e) {
                Log.w(tag, e.getMessage(), e);
            }

            if (acquired) {
                mClippingSemaphore.release();
            }
        }
        // Only the normal exit binds the source device to the returned activity.
        if (wdActivity != null) {
            wdActivity.setDevice(wdFile.getDevice());
        }
        return wdActivity;
    }

    /**
     * Same flow as verifyAndGenerateClip, but for saving to nextSavePath: folders are parsed with
     * parseAndGenerateSaveAs and files go through generateSaveAs. The size check throws
     * SIZE_GREATER unless free space is strictly larger than the file or tree; for example 500
     * bytes free for a 500-byte file fails. Folder cleanup uses removeSaveAs with the download
     * path.
     */
    @Override
    public WdActivity verifyAndGenerateSaveAs(WdFile wdFile, String nextSavePath, AtomicBoolean mIsCancelled) throws ResponseException {
        WdFileSystem wdFileSystem = this.getWdFileSystem(wdFile.getDevice());
        if (wdFileSystem == null)
            return null;

        try {
            getDeviceAgent(wdFile.getDevice()).getFile(wdFile);
        } catch (ResponseException e) {
            Log.w(tag, e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }

        mCacheManager.updateExternalStorageState();
        boolean isExternalStorageAvailable = mCacheManager.isExternalStorageAvailable();
        if (!isExternalStorageAvailable) {
            if (!mCacheManager.isExternalStorageWriteable()) {
                throw new ResponseException(GlobalConstant.StatusCodeConstant.NO_SDCARD);
            }
        } else {
            long spaceLeft = mCacheManager.getSdcardFreeSize();
            if (spaceLeft < 1048576L) {
                mCacheManager.clearCancelledClipped();
                spaceLeft = mCacheManager.getSdcardFreeSize();
                if (spaceLeft < 1048576L) {
                    throw new ResponseException(GlobalConstant.StatusCodeConstant.NO_SPACE);
                }
            }
        }
        boolean generated = false;
        WdActivity wdActivity = null;
        boolean acquired = false;
        try {
            mClippingSemaphore.acquire();
            acquired = true;
            if (wdFile.isFolder) {

                Map<String, String> params = new HashMap<String, String>();
                params.put("recursive", "true");
                wdActivity = getDeviceAgent(wdFile.getDevice()).parseAndGenerateSaveAs(wdFile, params, nextSavePath, mIsCancelled);
                if (wdActivity == null) {
                    Log.w(tag, "failed to clip for path:" + wdFile.fullPath);
                    return wdActivity;
                }
                // Unlike the clip path, there is no stream exemption: this check applies whenever
                // external storage is available.
                if (mCacheManager.isExternalStorageAvailable()) {
                    long size = mCacheManager.getSdcardFreeSize();
                    if (size <= wdActivity.size) {
                        throw new ResponseException(GlobalConstant.StatusCodeConstant.SIZE_GREATER);
                    }
                }

            } else {
                long fileSize = wdFile.size;
                if (mCacheManager.isExternalStorageAvailable()) {
                    long size = mCacheManager.getSdcardFreeSize();
                    if (size <= fileSize) {
                        throw new ResponseException(GlobalConstant.StatusCodeConstant.SIZE_GREATER);
                    }
                }
            }
            if (!mIsCancelled.get()) {
                if (!wdFile.isFolder) {
                    wdActivity = mCacheManager.generateSaveAs(wdFile.getWdActivity(), GlobalConstant.WdActivityStatus.IN_PROGRESS);
                }
                if (wdActivity != null) {
                    generated = true;
                }
                Log.d(tag, "generated clip --> " + wdActivity);
            }
        } catch (ResponseException e) {
            throw e;
        } catch (InterruptedException e) {
            /* interrupted: hand back the result without binding the device */
            return wdActivity;
        } finally {
            try {
                if (!generated && wdFile.isFolder) {
                    if (wdActivity == null) {
                        mDatabaseAgent.removeSaveAs(wdFile.getDevice(), wdFile.fullPath, wdFile.downloadPath);
                    } else {
                        mDatabaseAgent.cancelAllChildren(wdActivity);
                    }
                }
            } catch (Exception e) {
                Log.w(tag, e.getMessage(), e);
            }

            if (acquired) {
                mClippingSemaphore.release();
            }
        }
        if (wdActivity != null) {
            wdActivity.setDevice(wdFile.getDevice());
        }
        return wdActivity;
    }

    /**
     * Expands a local folder into upload activities. The path in downloadPath must exist or the
     * method throws 404; then, holding the clipping semaphore, GenerateUpload walks the folder and
     * writes a row for each file and subfolder. A non-folder activity returns null because nothing
     * is generated for it.
     */
    @Override
    public WdActivity verifyAndGenerateFolderUpload(WdActivity wdActivity, String rootParentId, AtomicBoolean mIsCancelled) throws ResponseException {

        // Only the 404 ends the method here; any other error raised by the check is logged.
        try {

            String path = wdActivity.downloadPath;
            File file = new File(path);

            if (!file.exists()) {
                throw new ResponseException(404);
            }
        } catch (ResponseException e) {
            Log.w(tag, e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }

        boolean generated = false;
        WdActivity generateUploadWdActivity = null;
        boolean acquired = false;
        try {
            mClippingSemaphore.acquire();
            acquired = true;
            if (wdActivity.isFolder) {
                generateUploadWdActivity = new GenerateUpload(wdActivity, mIsCancelled).parseAndGenerateUpload();

                // Returning here still runs finally, which deletes the generated upload rows
                // because generated is still false.
                if (generateUploadWdActivity == null) {
                    Log.w(tag, "failed to generate upload folder for path:" + wdActivity.downloadPath);
                    return generateUploadWdActivity;
                }

                generated = true;
            }
        } catch (ResponseException e) {
            throw e;
        } catch (InterruptedException e) {
            /* nothing need to do now */
        } finally {
            try {
                if (!generated && wdActivity.isFolder) {
                    if (generateUploadWdActivity == null) {
                        mDatabaseAgent.deleteGenerateUploadWdActivity(wdActivity);
                    } else {
                        mDatabaseAgent.cancelAllChildren(generateUploadWdActivity);
                    }
                }
            } catch (Exception e) {
                Log.w(tag, e.getMessage(), e);
            }

            if (acquired) {
                mClippingSemaphore.release();
            }
        }

        return generateUploadWdActivity;
    }


    /**
     * Builds a move activity. Only 404 and 401 from the source refresh stop it, and a 401 on an
     * avatar device becomes AVATAR_EXCEPTION; other errors are logged. The space check runs only
     * when external storage is available, and size checks use the cache-size variant. Folders are
     * parsed by the agent unless already cancelled, and files go through generateMove. On
     * interrupt the method falls through to return whatever was built, after finally's cleanup.
     */
    @Override
    public WdActivity verifyAndGenerateMove(WdActivity wdActivity, AtomicBoolean mIsCancelled, boolean isStream) throws ResponseException {
        WdFileSystem wdFileSystem = this.getWdFileSystem(wdActivity.getDevice());
        if (wdFileSystem == null)
            return null;

        try {
            getDeviceAgent(wdActivity.getDevice()).getFile(wdActivity.getWdFile());
        } catch (ResponseException e) {
            Log.w(tag, e.getMessage(), e);
            if (e.getStatusCode() == 404 || e.getStatusCode() == 401) {
                // avatar devices report an unauthorized source as a separate error
                if (e.getStatusCode() == 401 && wdActivity.getDevice().isAvatarDevice()) {
                    throw new ResponseException(GlobalConstant.StatusCodeConstant.AVATAR_EXCEPTION);
                }
                throw e;
            }
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }

        if (mCacheManager.isExternalStorageAvailable()) {
            long spaceLeft = mCacheManager.getSdcardFreeSize();
            if (spaceLeft < 1048576L) {
                mCacheManager.clearCancelledClipped();
                spaceLeft = mCacheManager.getSdcardFreeSize();
                if (spaceLeft < 1048576L) {
                    throw new ResponseException(GlobalConstant.StatusCodeConstant.NO_SPACE);
                }
            }
        }
        boolean generated = false;
        WdActivity moveWdActivity = null;
        boolean acquired = false;
        try {
            mClippingSemaphore.acquire();
            acquired = true;
            if (wdActivity.isFolder) {

                Map<String, String> params = new HashMap<String, String>();
                params.put("recursive", "true");
                if (!mIsCancelled.get()) {
                    moveWdActivity = getDeviceAgent(wdActivity.getDevice())
                            .parseAndGenerateMove(wdActivity, params, mIsCancelled, isStream);
                }
                if (moveWdActivity == null) {
                    Log.w(tag, "failed to clip for path:" + wdActivity.fullPath);
                    return moveWdActivity;
                }

                if (mCacheManager.isExternalStorageAvailable() && !isStream) {
                    mCacheManager.verifyAvailableCacheSizeForFileClip(moveWdActivity.size);
                }
            } else {
                long fileSize = wdActivity.size;

                if (mCacheManager.isExternalStorageAvailable() && !isStream) {
                    mCacheManager.verifyAvailableCacheSizeForFileClip(fileSize);
                }
            }
            if (!mIsCancelled.get()) {
                if (!wdActivity.isFolder) {
                    moveWdActivity = mCacheManager.generateMove(wdActivity, GlobalConstant.WdActivityStatus.IN_PROGRESS);
                }
                if (moveWdActivity != null) {
                    generated = true;
                    Log.d(tag, "generated clip --> " + moveWdActivity);
                }
            }
        } catch (ResponseException e) {
            throw e;
        } catch (InterruptedException e) {
            /* nothing need to do now */
        } finally {
            try {
                if (!generated && wdActivity.isFolder) {
                    if (moveWdActivity == null) {
                        // Removing a failed folder move needs both devices, the activity type and
                        // both paths to find its rows.
                        mDatabaseAgent.removeMoved(wdActivity.getDevice(), wdActivity.getUploadDevice(), wdActivity.activityType, wdActivity.fullPath, wdActivity.uploadPath);
                    } else {
                        mDatabaseAgent.cancelAllChildren(moveWdActivity);
                    }
                }
            } catch (Exception e) {
                Log.w(tag, e.getMessage(), e);
            }

            if (acquired) {
                mClippingSemaphore.release();
            }
        }
        return moveWdActivity;
    }


    /**
     * Queues the activity; for a folder that is not ASSIGNED, each stored child is queued first,
     * recursively.
     */
    @Override
    public void addTask(WdActivity activity) throws ResponseException {
        startRunTask(activity);
    }

    /**
     * ASSIGNED and CHECK_TOTAL_SIZE activities go to the front of the queue; every other status
     * goes to the back.
     */
    @Override
    public void addMoveTask(WdActivity activity) {
        if (activity.status != GlobalConstant.WdActivityStatus.ASSIGNED && activity.status != GlobalConstant.WdActivityStatus.CHECK_TOTAL_SIZE) {
            mTaskManager.addLastTask(activity);
        } else {
            mTaskManager.addFirstTask(activity);
        }
    }

    /**
     * Deletes always go to the front of the queue.
     */
    @Override
    public void addDeleteTask(WdActivity activity) {
        mTaskManager.addFirstTask(activity);
    }

    /**
     * Depth first: each stored child of a folder gets the folder's rootParentId, is saved, and is
     * queued before the folder itself. For example, for folder A holding file b, when both go to
     * the back b is queued before A. ASSIGNED folders are queued without walking their children.
     */
    private void startRunTask(WdActivity activity) {
        if (activity.isFolder && activity.status != GlobalConstant.WdActivityStatus.ASSIGNED) {
            List<WdActivity> children = mDatabaseAgent.getFolderChildrenById(activity.getDevice(), activity.id);
            if (children != null && children.size() > 0) {
                for (WdActivity temp : children) {
                    if (temp == null) {
                        Log.w(tag, "child is null!!!");
                        continue;
                    }
                    temp.rootParentId = activity.rootParentId;
                    mDatabaseAgent.update(temp);
                    startRunTask(temp);
                }
            }
        }
        if (activity.status != GlobalConstant.WdActivityStatus.ASSIGNED && activity.status != GlobalConstant.WdActivityStatus.CHECK_TOTAL_SIZE) {
            mTaskManager.addLastTask(activity);
        } else {
            mTaskManager.addFirstTask(activity);
        }
    }

    /**
     * Cancels the clip in the cache manager before removing the task from the queue. Errors are
     * only logged, so a failed cancel also skips the removal.
     */
    @Override
    public void removeTask(WdActivity mWdActivity) {
        try {
            mCacheManager.cancelClip(mWdActivity);
            mTaskManager.removeTask(mWdActivity, true);
        } catch (Exception e) {
            Log.i(tag, e.getMessage(), e);
        }
    }

    @Override
    public Configuration getConfiguration() {
        return mConfiguration;
    }

    @Override
    public NetworkManager getNetworkManager() {
        return mNetworkManager;
    }

    /**
     * Returns a copy taken under the manager's lock, so listeners run without the lock held and
     * can add or remove listeners during the callback.
     */
    private synchronized List<ConnectionListener> getConnectionListener() {
        return mConnectionListeners == null ? null : new ArrayList<ConnectionListener>(mConnectionListeners);
    }

	/**
	 * Duplicates are ignored. Every add immediately reports connected=true with the current Wi-Fi
	 * SSID to all listeners, not only the new one.
	 */
	@Override
	public synchronized void addConnectionListener(ConnectionListener connectionListener) {
		if (mConnectionListeners == null) {
			mConnectionListeners = new ArrayList<ConnectionListener>();
		}
		if (!mConnectionListeners.contains(connectionListener)) {
			mConnectionListeners.add(connectionListener);
		}
		fireConnectionChanged(true);
	}

	@Override
	public synchronized void removeConnectionListener(ConnectionListener connectionListener) {
		if (mConnectionListeners != null) {
			mConnectionListeners.remove(connectionListener);
		}
	}

	/**
	 * The SSID is passed only for a true value; false or null send a null SSID.
	 */
	private void fireConnectionChanged(Boolean connected) {
		List<ConnectionListener> connectionListeners = getConnectionListener();
		if (connectionListeners != null) {
			for (ConnectionListener listener : connectionListeners) {
				listener.onConnectionChanged(connected, (connected != null && connected) ? mNetworkManager.getWifiSSID() : null);
			}
		}
	}

	/**
	 * Called by NetworkManagerImpl once the constructor has registered this manager; the value is
	 * forwarded unchanged.
	 */
	@Override
	public void onNetworkTypeChanged(Boolean connected) {
		fireConnectionChanged(connected);
	}

	/**
	 * Registers the listener with the shared HTTP client state, flagged by whether the "orion"
	 * agent reports the current device as in the LAN; with no such agent the flag is false.
	 */
	@Override
	public void addHttpConnectionListener(WdHttpConnectionListener httpListener) {
		OrionDeviceAgent DeviceAgent = this.getDeviceAgent("orion");
		boolean isInlan = false;
		if (DeviceAgent != null) {
			isInlan = DeviceAgent.isInLan(this.getCurrentDevice());
		} else {
			isInlan = false;
		}
		AbstractHttpClient.addHttpConnectionListener(httpListener, isInlan);

	}

	@Override
	public void removeHttpConnectionListener(WdHttpConnectionListener httpListener) {
		AbstractHttpClient.removeHttpConnectionListener(httpListener);
	}

	@Override
	public synchronized void addCacheListener(WdProgressBarListener listener) {
		mTaskManager.addCacheListener(listener);
	}

	@Override
	public synchronized void removeCacheListener(WdProgressBarListener listener) {
		mTaskManager.removeCacheListener(listener);
	}

	/**
	 * Cache files are cleared before the database data is wiped.
	 */
	@Override
	public void clearDb() {
		mCacheManager.clearCache(null);
		mDatabaseAgent.clearDbData();
	}

	/**
	 * Synchronized on this manager; returns the device manager's host device, or null when there
	 * is none.
	 */
	@Override
	public synchronized Device getCurrentDevice() {
		return deviceManager.getHostDevice();
	}

	/**
	 * Falls back from the given device to the host device and then to a new local Device, so the
	 * device manager never receives null. For example, after logout with no host, it returns the
	 * file system for a new local Device.
	 */
	@Override
	public synchronized WdFileSystem getWdFileSystem(Device d) {
		if (d == null) {
			d = getCurrentDevice();
		}
		if (d == null) {
			d = getLocalDevice();
		}

		return DeviceManager.getInstance().getHostWdFileSystem(this, d);
	}

	/**
	 * Unlike getWdFileSystem, the only fallback is the guest device, and it returns null when
	 * there is none.
	 */
	@Override
	public synchronized WdFileSystem getMoveFileSystem(Device d) {
		if (d == null) {
			d = DeviceManager.getInstance().getGuestDevice();
		}
		if (d == null) {
			return null;
		}
		return DeviceManager.getInstance().getGuestWdFileSystem(this, d);
	}

	/**
	 * A 404 from the agent means the file was not found; other errors propagate. SDCard
	 * destinations ignore the agent's answer and check the local path, which must exist and match
	 * the folder flag. For example, a directory at the path gives false for a file destination.
	 */
	@Override
	public boolean checkDestFileExist(WdFile destFile) throws ResponseException {
		WdFile targetFile = null;
		try {
			targetFile = getDeviceAgent(destFile.getDevice()).getFile(destFile);
		} catch (ResponseException e) {
			if (e.getStatusCode() == 404) {
				targetFile = null;
			} else {
				throw e;
			}
		}
		Device device = destFile.getDevice();

		boolean result = false;

		if (device != null && destFile.getDevice().isSDCard()) {
			File file = new File(destFile.fullPath);
			if (file.exists() && file.isDirectory() == destFile.isFolder) {
				result = true;
			} else {
				result = false;
			}
		} else if (targetFile == null) {
			result = false;
		} else {
			result = true;
		}
		return result;
	}

	@Override
	public List<WdActivity> getDownloadsList(String deviceId) {
		return mDatabaseAgent.getDownloadsList(deviceId);

	}

	@Override
	public List<WdActivity> getSharedList(String groupId, String deviceId) {
		return mDatabaseAgent.getSharedList(groupId, deviceId);
	}

	@Override
	public boolean deleteSharedList(String groupId, String deviceId) {
		return mDatabaseAgent.deleteSharedList(groupId, deviceId);
	}

	@Override
	public List<WdActivity> getWdActivityList(String status) {
		return mDatabaseAgent.getWdActivityList(status);
	}
	
	@Override
	public List<WdActivity> getWdActivityListByGroupId(String groupId) {
		return mDatabaseAgent.getWdActivityListByGroupId(groupId);
	}

	@Override
	public WdActivity getClippedById(String id) {
		return mDatabaseAgent.getWdActivityById(null, id);
	}

	/**
	 * Stops the device's tasks, unlinks its clips in the database and refreshes the active count.
	 * When unlinkDevice returns an owner id, the cache folders are moved under that id and the
	 * result of that move is returned; otherwise the result is false.
	 */
	@Override
	public boolean clearClippedByDeviceId(Device device) {
		boolean result = false;
		try {
			mTaskManager.stopTaskBySpecificDeviceId(device.id);
			// Remove clipped from Device
			final String ownerId = mDatabaseAgent.unlinkDevice(device);
			mTaskManager.updateActiveCount(null);
			if (!StringUtils.isEmpty(ownerId)) {
				result = moveDeviceCacheToLocalPath(device.deviceName, device.id, ownerId);
			}
		} catch (Exception e) {
			Log.w(tag, e.getMessage(), e);
		}
		return result;
	}
	
	/**
	 * Moves the thumbnail folder named by the device id to one named by accountId, then the
	 * device's cache folder to a sibling named accountId. A cache folder with no entries apart
	 * from dot-prefixed names is deleted instead, and an existing target goes through
	 * FileUtils.renameTo. The download folder named by the MD5 of the device name is deleted only
	 * when neither branch has returned.
	 */
	private boolean moveDeviceCacheToLocalPath(String deviceName, String deviceId, String accountId) {
		try {
			File sourceDir = mCacheManager.getCacheDir(deviceName, false);
			File thumbDir = mCacheManager.getBaseThumbCacheDir();
			try {
				File thumbSource = new File(thumbDir, deviceId);
				File thumbTarget = new File(thumbDir, accountId);
				// A plain rename is used only when the target is absent; an existing target goes
				// through FileUtils.renameTo instead.
				if (thumbSource.exists() && !thumbSource.isFile()) {
					if (!thumbTarget.exists()) {
						thumbSource.renameTo(thumbTarget);
					} else {
						FileUtils.renameTo(thumbSource, thumbTarget);
					}
				}
			} catch (Exception e) {
				Log.e(tag, "moveDeviceThumbnailCacheToLocalPath exception ", e);
			}
			
			if (sourceDir != null) {
				if (sourceDir.exists()) {
					File[] files = sourceDir.listFiles(new FilenameFilter() {
						@Override
						public boolean accept(File dir, String filename) {
							if (filename.startsWith(".")) {
								return false;
							}
							return true;
						}
					});
					if (files.length <= 0) {
						return FileUtils.deleteAll(sourceDir);
					} else {
						String parent = FileUtils.getParent(sourceDir.getAbsolutePath());
						if (!StringUtils.isEmpty(parent)) {
							String destPath = parent + "/" + accountId;
							File destDir = new File(destPath);
							if (destDir.exists()) {
								return FileUtils.renameTo(sourceDir, destDir);
							} else {
								if (sourceDir.renameTo(destDir)) {
									return FileUtils.deleteAll(sourceDir);
								}
							}
						}
					}
				}
			}
			File cacheDirectory = new File(mCacheManager.getDownloadDir(),
					StringUtils.md5(deviceName));
			FileUtils.deleteAll(cacheDirectory);			
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
		return false;
	}

	/**
	 * 
	 * @param destFile
	 * @param listener
	 * @return the download activity, or null if the thread was interrupted
	 * @throws ResponseException
	 */
	@Override
	public WdActivity directlyDownload(WdFile destFile, WdProgressBarListener listener) throws ResponseException {
		// HD images reuse the clip activity and other files reuse the download activity. Cancelled
		// clips are cleared to make room for fileSize. If the activity's file lies inside the
		// download directory, or there is no activity, the cache size limit is checked. Otherwise
		// storage is checked only for ASSIGNED, CANCELED or FAILED activities. Without an existing
		// activity, a CANCELED cache clip is created.
		WdActivity wdActivity = null;
		long fileSize = destFile.size;
		WdActivity cancelledActivity ;
		if (destFile.isHDimage) {
			cancelledActivity = destFile.getWdActivity();
		} else {
			cancelledActivity = destFile.getWdActivityDownload();
		}
		// Each interrupt check returns null, as the Javadoc states; work already done, such as
		// clearing cancelled clips, is kept.
		if (Thread.currentThread().isInterrupted()) {
			return null;
		}
		mCacheManager.clearCancelledClipped(fileSize, cancelledActivity);
		if (cancelledActivity == null) {
			mCacheManager.verifyAvailableCacheSizeForFileClip(fileSize);
		} else {
			String downloadPath = cancelledActivity.downloadPath;
			if (!StringUtils.isEmpty(downloadPath)
					&& downloadPath.startsWith(mCacheManager.getDownloadDir().getAbsolutePath())) {
				mCacheManager.verifyAvailableCacheSizeForFileClip(fileSize);
			} else if (cancelledActivity.status == GlobalConstant.WdActivityStatus.ASSIGNED || cancelledActivity.status == GlobalConstant.WdActivityStatus.CANCELED || cancelledActivity.status == GlobalConstant.WdActivityStatus.FAILED) {
				mCacheManager.verifyAvailableSizeForFileClip(fileSize, false);
			}
		}

		if (Thread.currentThread().isInterrupted()) {
			return null;
		}
		if (cancelledActivity == null) {
			wdActivity = mCacheManager.generateCacheClip(destFile.getWdActivity(), GlobalConstant.WdActivityStatus.CANCELED);
		} else {
			// An existing activity is checked against destFile by verifyAndChangeClipped and then
			// reused.
			destFile.verifyAndChangeClipped(cancelledActivity);
			wdActivity = cancelledActivity;
		}

		if (Thread.currentThread().isInterrupted()) {
			return null;
		}

		// HD images are always downloaded again with transcoding turned off; other files are
		// downloaded only when they are not already on disk.
		if (destFile.isHDimage) {
			wdActivity.istranscodeImage = false;
			mTaskManager.directlyDownload(wdActivity, listener);
		} else {
			// downloaded, not download again
			if (!wdActivity.isFileDownloaded())
				mTaskManager.directlyDownload(wdActivity, listener);
		}

		// check if is cover art for seq device, then update database for the
		// activity
		try {
			// Cover-art images that are on disk are marked complete, with full progress reported
			// to the listener. An HD image in a Download activity is also set to CANCELED, and a
			// missing activity date gets the current time. Errors here are only logged.
			if (MimeTypeUtils.isCoverArtPhotoImage(wdActivity.getDevice(), wdActivity.fullPath)
					&& wdActivity.isFileDownloaded()) {
				wdActivity.downloadSize = wdActivity.size;
				listener.onProgress(wdActivity, wdActivity.downloadSize);
				wdActivity.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
				if (destFile.isHDimage && StringUtils.isEquals(wdActivity.activityType, "Download")) {
					wdActivity.status = GlobalConstant.WdActivityStatus.CANCELED;
				}
				if (wdActivity.activityDate <= 0)
					wdActivity.activityDate = new Date().getTime();
				mDatabaseAgent.update(wdActivity);
			}
		} catch (Exception e) {
			Log.e(tag, "direct download for seq device exception ", e);
		}

		if (Thread.currentThread().isInterrupted()) {
			return null;
		}
		return wdActivity;
	}

	@Override
	public int getLoginStatus() {
		return mLoginStatus.get();
	}

	@Override
	public Device getDeviceByOrionDeviceId(String deviceId) {
		return mDatabaseAgent.getDeviceByOrionDeviceId(deviceId);
	}
	
	/**
	 * A null id returns null without a database query.
	 */
	@Override
	public Device getDeviceById(String deviceId) {
		return deviceId != null ? mDatabaseAgent.getDeviceById(deviceId) : null;
	}

	/**
	 * Re-queues pending tasks after a 5-second sleep, either on the short-task pool or, with
	 * delay, after a further 60 seconds. Cancelled tasks and local tasks that are not uploads are
	 * skipped. When the per-device upload count map is empty, it is rebuilt first by counting
	 * autoUpload tasks per uploadDeviceId; for example three pending auto uploads to device X give
	 * X a count of 3.
	 */
	@Override
	public void continueWdActivityTask(boolean delay) {

		final Runnable runnable = new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(5000);
					List<WdActivity> processActivityByStatus = mDatabaseAgent.getWdActivityTaskList();
                   
					if (processActivityByStatus == null || processActivityByStatus.size() == 0 || processActivityByStatus.isEmpty())
						return;

					if (AutoBackupManager.deviceUploadCountMap.isEmpty()) {
						for (WdActivity task : processActivityByStatus) {
							if (task.status == GlobalConstant.WdActivityStatus.CANCELED) {
								continue;
							}
							// auto sync && manual upload/download
							boolean upload = task.isLocalFile() && StringUtils.isEquals("Upload", task.activityType);
							if (upload || !task.isLocalFile()) {
								if (task.autoUpload) { // upload count
									try {
										String deviceId = task.uploadDeviceId;
										Integer count = AutoBackupManager.deviceUploadCountMap.get(deviceId);
										if (count == null) {
											count = 0;
										}
										AutoBackupManager.deviceUploadCountMap.put(deviceId, count + 1);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					}

					for (WdActivity task : processActivityByStatus) {
						if (task.status == GlobalConstant.WdActivityStatus.CANCELED)
							continue;
						// auto sync && manual upload/download
						boolean upload = task.isLocalFile() && StringUtils.isEquals("Upload", task.activityType);
						if (upload || !task.isLocalFile()) {
							mTaskManager.addLastTask(task);
						}
					}
				} catch (Exception e) {
					Log.e(tag, e.getMessage(), e);
				}
			}
		};
		if (delay) {
			ThreadPool.schedule(runnable, 60, TimeUnit.SECONDS);
		} else {
			ThreadPool.excuteShortTask(runnable);
		}

	}

	/**
	 * Starts the periodic sync loop at most once, since only the caller that switches the flag
	 * from false to true starts the thread. Each run drops to the lowest priority, resumes pending
	 * tasks on the second consecutive run without a running download, and runs autoSync for Orion
	 * devices. In finally it reschedules itself after getSyncInterval minutes while the flag is
	 * still true. A null device means the host device at the time of the call.
	 */
	protected void synchronizeFile(final Device device) {
		try {
			final Device orionDevice = device == null ? DeviceManager.getInstance().getHostDevice() : device;
			final Runnable command = new Runnable() {
				public void run() {
					try {
						// lowest thread priority
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
						if (!mTaskManager.isDownLoadTaskRunning()) {
							count++;
							if (count >= 2) {
								count = 0;
								WdFileManagerImpl.this.continueWdActivityTask(false);
							}
						} else {
							count = 0;
						}
						if(orionDevice.isOrionDevice()){
							autoSync();
						}
					} catch (Exception e) {
						Log.e(tag, "autoSync", e);
					} finally {
						long interval = mConfiguration.getSyncInterval();
						// Checking the flag and storing mFuture under the same lock that
						// cancelSync takes means a cancel cannot miss a future that is being
						// scheduled: whichever side gets the lock first, the other sees its
						// effect.
						synchronized (mContinueSyncFile) {
							if (mContinueSyncFile.get()) {
								mFuture = ThreadPool.schedule(this, interval * 60, TimeUnit.SECONDS);
							}
						}
					}
				}
			};

			// synchronize device
			if (mContinueSyncFile.compareAndSet(false, true)) {
				new Thread(command).start();
			}
			
		} catch (IllegalArgumentException e) {
			Log.e(tag, e.getMessage(), e);
		} catch (IllegalStateException e) {
			Log.e(tag, e.getMessage(), e);
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
	}

	/**
	 * Only a true-to-false switch cancels. The pending future is cancelled with interruption, and
	 * a run already in progress finishes but does not reschedule, because the flag is now false.
	 */
	private void cancelSync() {
		// synchronize device
		if (mContinueSyncFile.compareAndSet(true, false)) {
			synchronized (mContinueSyncFile) {
				if (mFuture != null) {
					mFuture.cancel(true);
				}
			}
			if (Log.DEBUG.get()) {
				Log.d(tag, "------cancel sync-----");
			}
		}
	}

	/**
	 * Any Long value is taken as the new sync interval, whatever the key; the loop picks it up the
	 * next time it reschedules.
	 */
	@Override
	public void onChanged(String key, Object newValue) {
		if (newValue != null && newValue instanceof Long) {
			mConfiguration.setSyncInterval((Long) newValue);
		}
	}

	/**
	 * Refreshes every stored root clip through the "orion" agent, stopping the whole pass whenever
	 * the clipping permit is taken or the sync flag drops. A folder root whose server copy is gone
	 * (404) is unlinked to a local copy; other folder roots are synced from their saved startTime,
	 * and each changed entry is removed or requeued. A file root whose download record differs
	 * from the server copy is downloaded again. Errors for one root are logged and the loop moves
	 * on.
	 */
	private void autoSync() {
        Log.d(tag, "--------start auto sync--------");
        OrionDeviceAgent orionDeviceAgent = getDeviceAgent("orion");
        if (orionDeviceAgent == null) {
            Log.w(tag, "mOrionDeviceAgent is NULL");
            return;
        }
        // availablePermits only reads the semaphore; autoSync never takes the permit, so a clip
        // can still start during a sync.
        if (mClippingSemaphore.availablePermits() < 1) {
            Log.w(tag, "1 clipping is running, delay autoSync");
            return;
        }

        List<WdActivity> rootList = mDatabaseAgent.getRootClippeds(null);
        if (rootList == null || rootList.isEmpty()) {
            Log.d(tag, "rootList is NULL or Empty!");
            return;
        }

        // Auto sync code
        for (WdActivity root : rootList) {
            boolean notifyRefresh = false;
            try {
    			// A cancel between roots stops the whole pass, not just the current root.
    			if (!mContinueSyncFile.get()) {
    				Log.d(tag, "cancel sync for path " + root.fullPath);
    				return;
    			}
                if (mClippingSemaphore.availablePermits() < 1) {
                    Log.w(tag, "2 clipping is running, delay autoSync");
                    return;
                } else if (root.getDevice() != null && !root.getDevice().isOrionDevice()) {
                    Log.i(tag, "autosync does not support for dropbox now");
                    continue;
                }

                if (root.isFolder) {
                    // Sync root
                    WdFile ret = null;
                    boolean isResourceNotFound = false;
                    try {
                    	// The refreshed modifiedDate is saved before the tree sync. Only a 404
                    	// counts as gone; other errors let the sync continue.
                    	ret = orionDeviceAgent.getFile(root.getWdFile());
                        if (ret != null) {
                            root.modifiedDate = ret.modifiedDate;
                            mDatabaseAgent.update(root);
                        }
                    } catch (ResponseException e) {
                        Log.w(tag, e.getMessage(), e);
                        if (e.getStatusCode() == 404) {
                            isResourceNotFound = true;
                        }
                    } catch (Exception e) {
                        Log.w(tag, e.getMessage(), e);
                    }

                    // A gone folder is unlinked to a local copy, its parent listing is flushed
                    // even if the unlink failed, the screen is refreshed, and the next root is
                    // taken.
                    if (isResourceNotFound) {
                        try {
                        	unlinkCloudWdActivity(root);
                            notifyRefresh = true;
                        } catch (Exception e) {
                            Log.w(tag, "delete clipped" + root.fullPath, e);
                        }
                        getWdFileSystem(root.getDevice())
                                .flushParent(root.fullPath);

                        if (notifyRefresh && screenRefreshListener != null) {
                            screenRefreshListener.onRefresh(root.fullPath);
                        }
                        continue;
                    }

                    Map<String,String> params = new HashMap<String,String>();

                    // sync tree.
                    AutoSyncResultSet syncRet = null;
                    params.put("recursive", "true");
                    params.put("start_time", String.valueOf(root.startTime));
                    // A root with startTime 0 is never tree-synced: syncRet stays null and the
                    // root is skipped. The sync passes startTime both as an argument and as the
                    // start_time parameter.
                    if (orionDeviceAgent != null && root.startTime != 0) {

                        Log.i(tag, "1. start sync the node:" + root.fullPath
                                + ", mOrionDeviceAgent=" + orionDeviceAgent
                                + ",root.startTime=" + root.startTime);
                        syncRet = orionDeviceAgent.syncClippedTree(root.startTime,
                                root, params);
                        Log.i(tag, "1. end sync the node:" + root.fullPath);
                    }
                    if (forceResync && syncRet != null) {
                    	syncRet.setReset(true);
                    	forceResync = false;
                    }

                    if (syncRet == null) {
                        continue;
                    } else {
                        long startTime = syncRet.getStartTime();
                        // The stored root is read again so the new startTime lands on the current
                        // row; a returned startTime of 0 is not saved.
                        if (root != null) {
                            WdActivity newRoot = mDatabaseAgent.getWdActivityById(
                                    root.getDevice(), root.getId());
                            // Update root's startTime.
                            if (newRoot != null && startTime != 0) {
                                newRoot.startTime = startTime;
                                mDatabaseAgent.update(newRoot);
                            } else {
                                Log.i(tag, "startTime should not be zero");
                            }
                        }
                    }

                    List<WdActivity> list = syncRet.getClippedFiles();
                    for (WdActivity activity : list) {
                        // Every reached item refreshes the screen, even if handling it fails.
                        notifyRefresh = true;
                        // Deleted entries lose their queued task, clip and link. Other entries
                        // must pass the folder-clip size check, have any cached file deleted so it
                        // is fetched again, and are queued at the back. A size failure marks all
                        // three statuses FAILED with the error code and reports it to the screen
                        // listener.
                        if (activity.isDeleted()) {
    						mTaskManager.removeTask(activity, true);
                            getWdFileSystem(activity.getDevice())
                                    .removeClipped(activity);
                            getWdFileSystem(activity.getDevice())
                                    .unlinkActivity(activity);
                        } else {
                            try {
    							mCacheManager.verifyAvailableSizeForFolderClip(
    									activity.size, false);
    							if (!activity.isFolder) {
    								File cacheFile = activity.getDownloadedFile();
    								if (cacheFile != null && cacheFile.exists()) {
    									cacheFile.delete();
    								}
    							}
    							mTaskManager.addLastTask(activity);
    						} catch (ResponseException e) {
    							Log.i(tag, "verifyAvailableSizeForFolderClip", e);
    							activity.errorCode = e.getStatusCode();
    							activity.status = GlobalConstant.WdActivityStatus.FAILED;
    							activity.downloadStatus = GlobalConstant.WdActivityStatus.FAILED;
    							activity.uploadStatus = GlobalConstant.WdActivityStatus.FAILED;
    							mDatabaseAgent.update(activity);
    							if (screenRefreshListener != null) {
    								screenRefreshListener.onException(e);
    							}
    						}
                        }
                    }
                    // Flush actual parent wdfs, that path is activity's parent.
                    if (notifyRefresh) {
                        getWdFileSystem(root.getDevice())
                                .flushParent(root.fullPath);
                    }
                } else {
                    // A clipped file is downloaded again when it differs from the cached copy.
                    WdFile file = null;
                    boolean isResourceNotFound = false;
                    try {
                        file = orionDeviceAgent.getFile(root.getWdFile());
                    } catch (ResponseException e) {
                        Log.w(tag, "get clipped File", e);
                        isResourceNotFound = e.getStatusCode() == 404;
                    } catch (Exception e) {
                        Log.e(tag, e.getMessage(), e);
                    }

                    if (isResourceNotFound) {
                        // The screen is refreshed even if unlinking fails.
                        notifyRefresh = true;
                        unlinkCloudWdActivity(root);
                    } else if (file != null) {
                        // The download record is found by the root's device id and download path.
                        // A new download happens only when CompareUtils reports a difference; the
                        // new activity keeps the record's id, parent, paths and type, with
                        // progress set to zero and the current time.
                        WdActivity download = mDatabaseAgent.getWdActivityDownload(root.deviceId,
                                root.downloadPath);
                        if (download != null && !CompareUtils.compareFile(file, download)) {
                            notifyRefresh = true;
                            WdActivity clipped = new WdActivity(file);
                            clipped.id = download.id;
                            clipped.parentId = download.parentId;
                            clipped.downloadStatus = download.downloadStatus;
                            clipped.fullPath = download.fullPath;
                            clipped.downloadPath = download.downloadPath;
                            clipped.activityType = download.activityType;
                            clipped.downloadSize = 0L;
                            clipped.activityDate = System.currentTimeMillis();
                            try {
                                mCacheManager.verifyAvailableSizeForFileClip(clipped.size, false);
                                // The cache file generated for the record is set and saved, then
                                // deleted if present, so the queued download starts from nothing.
                                clipped.setDownloadedFile(mCacheManager.generateCacheFile(download));
                                mDatabaseAgent.update(clipped);
                                File cacheFile = clipped.getDownloadedFile();
                                if (cacheFile != null && cacheFile.exists()) {
                                    cacheFile.delete();
                                }
                                getWdFileSystem(clipped.getDevice()).flushParent(clipped.fullPath);
                                mTaskManager.addLastTask(clipped);
                            } catch (ResponseException e) {
                                Log.e(tag, "verifyAvailableSizeForFileClip", e);
                                clipped.errorCode = e.getStatusCode();
                                clipped.status = GlobalConstant.WdActivityStatus.FAILED;
                                clipped.downloadStatus = GlobalConstant.WdActivityStatus.FAILED;
                                clipped.uploadStatus = GlobalConstant.WdActivityStatus.FAILED;
                                mDatabaseAgent.update(clipped);
                                if (screenRefreshListener != null) {
                                    screenRefreshListener.onException(e);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(tag, "sync " + root, e);
            }
            // Refreshes once per root after its work, whether or not that work threw, as long as
            // something was marked for refresh.
            if (notifyRefresh && screenRefreshListener != null) {
                screenRefreshListener.onRefresh(root.fullPath);
            }
        }
        Log.d(tag, "-----------end sync---------------");
    }
	
	@Override
	public void clearProxyClient() {
		if(mStreamProxyServer != null) mStreamProxyServer.shutdownAllClient();
	}

	@Override
	public boolean isExternalStorageWriteable() {
		return mCacheManager.isExternalStorageWriteable();
	}

	@Override
	public boolean isExternalStorageAvailable() {
		return mCacheManager.isExternalStorageAvailable();
	}

	/**
	 * A file with no device is reported as DEVICE_OFFLINE; encoding errors from the agent are
	 * wrapped in a ResponseException.
	 */
	@Override
	public String getStreamingUrl(WdFile wdFile) throws ResponseException {
        Device device = wdFile.getDevice();
        if(device == null) {
        	throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
        }
        try {

			return getDeviceAgent(device).getStreamingUrl(wdFile);
			
		} catch (UnsupportedEncodingException e) {
			Log.e(tag, e.getMessage(), e);
			throw new ResponseException(e);
		}

	}

	@Override
	public long getGlobalCacheSize() {
		return mCacheManager.getSumCacheSize();
	}

	@Override
	public long getGlobalEffectiveCacheSize() {
		return mCacheManager.getEffectiveSumCacheSize();
	}

	@Override
	public long getRealCacheSize() {
		return mCacheManager.getRealCacheSize();
	}

	@Override
	public long getRealActiveCacheSize() {
		return mCacheManager.getRealActiveCacheSize();
	}

	/**
	 * Returns the list last stored by the e-mail sign-in or by setEmailDevices. It is null after a
	 * sign-in that got a status below 400 other than 200.
	 */
	@Override
	public List<Device> getEmailDevices() {
		return mSingInDevices;
	}

	@Override
	public void setEmailDevices(List<Device> devices) {
		mSingInDevices = devices;
	}

	@Override
	public long getSdcardFreeSize() {
		return mCacheManager.getSdcardFreeSize();
	}

	@Override
	public long getSdcardSize() {

		return mCacheManager.getSdcardSize();
	}

	@Override
	public boolean isMobileNetwork() {
		return mNetworkManager.isMobile();
	}

	/**
	 * Aborts requests on the default 60-second client only; clients created per call, such as the
	 * one in getEmailDevices, are not affected.
	 */
	@Override
	public void abortAllRequest() {
		if (mDefaultHttpClient != null)
			mDefaultHttpClient.abortAllResponse();
	}

	/**
	 * Needs the "orion" agent to exist; getClientConnectionMode catches any error from here and
	 * reports Relay.
	 */
	@Override
	public boolean isInLan() {
		OrionDeviceAgent orionDeviceAgent = getDeviceAgent("orion");
		return orionDeviceAgent.isInLan(getCurrentDevice());
	}

	@Override
	public void importDeviceAccount(Device orionDevice) {
		if(orionDevice != null)
			mDatabaseAgent.insert(orionDevice);
	}

	@Override
	public String getOrionServerUrl() {
		return mConfiguration.orionServer;
	}

	@Override
	public void verifyConnection() {
        OrionDeviceAgent orionDeviceAgent = getDeviceAgent("orion");
        if (orionDeviceAgent != null) {
            orionDeviceAgent.verifyConnection();
        }
    }

	@Override
	public void setScreenRefreshListener(
			ScreenRefreshListener screenRefreshListener) {
		this.screenRefreshListener = screenRefreshListener;
	}

	/**
	 * Sets the passed activity's type to Download, fills a missing download path from
	 * generateCacheFile, and looks up the download record by device id and that path.
	 */
	@Override
	public WdActivity getClippedByPath(WdActivity activity) {
		activity.activityType = "Download";
		String downloadPath = activity.downloadPath;
		if(StringUtils.isEmpty(activity.downloadPath)) {
			File cacheFile = mCacheManager.generateCacheFile(activity);
			downloadPath = cacheFile.getAbsolutePath();
		}
 	    return mDatabaseAgent.getWdActivityDownload(activity.deviceId, downloadPath);
	}
	
	@Override
	public boolean isDownLoading() {
		return mTaskManager.isDownLoadTaskRunning();
	}
	
	@Override
	public boolean isDownLoadPause() {
		return mTaskManager.isPaused();
	}

	/**
	 * Picks the demo account strings by the Orion server URL: stage7web first, then betaweb or
	 * stage10, else the default set. Database writes happen only while the active database is the
	 * demo cache database, checked before each step: store the demo type, reuse a stored device's
	 * id, require the type list (status 905 if empty) and fill in address info, then insert or
	 * update. Errors are logged and the demo device may stay unsaved.
	 */
	@Override
	public void initDemoDevice() {
		String tserverUrl = mOrionServerAgent.getOrionServer();
		
		Device device = null;
		String deviceUserId = null;
		String deviceUserAuth = null;
		String deviceName = null;
		String orionDeviceId = null;
		if(tserverUrl.indexOf("stage7web") >= 0) {
			orionDeviceId = mContext.getResources().getString(R.string.Stage7_orionDeviceId);
			deviceName = mContext.getResources().getString(R.string.Stage7_deviceName);
			deviceUserId = mContext.getResources().getString(R.string.Stage7_deviceUserId);
			deviceUserAuth = mContext.getResources().getString(R.string.Stage7_deviceUserAuth);
		} else if(tserverUrl.indexOf("betaweb") >= 0 || tserverUrl.indexOf("stage10") >= 0) {
			orionDeviceId = mContext.getResources().getString(R.string.Beta_orionDeviceId);
			deviceName = mContext.getResources().getString(R.string.Beta_deviceName);
			deviceUserId = mContext.getResources().getString(R.string.Beta_deviceUserId);
			deviceUserAuth = mContext.getResources().getString(R.string.Beta_deviceUserAuth);
		} else {
			orionDeviceId = mContext.getResources().getString(R.string.orionDeviceId);
			deviceName = mContext.getResources().getString(R.string.deviceName);
			deviceUserId = mContext.getResources().getString(R.string.deviceUserId);
			deviceUserAuth = mContext.getResources().getString(R.string.deviceUserAuth);
		}
		
		DeviceType deviceType = new DeviceType() ;
		deviceType.id = mContext.getResources().getString(R.string.deviceTypeId);
		deviceType.type = "Demo Device";
		deviceType.version = "1.1";
		deviceType.typeName = "My Book Live";
		deviceType.iconPath = "My Book Live";
		deviceType.helpLink = "My Book Live";
		deviceType.tips = "My Book Live";
		
		device = new Device(
				mContext.getResources().getString(R.string.deviceTypeId), 
				orionDeviceId, 
				deviceName, 
				deviceUserId , 
				deviceName, 
				deviceUserAuth, 
				null,
				null, 
				mContext.getResources().getString(R.string.iconPath), 
				mContext.getResources().getString(R.string.registed), 
				mContext.getResources().getString(R.string.createdDate), 
				null);
		
		device.deviceType = deviceType;
		
		try {
		
			if (StringUtils.isEquals(mDatabaseAgent.getDatabaseName(), "wd-files-demo-cache.db")) {
				if(mDatabaseAgent.getDeviceTypeById(deviceType.id) == null)
					mDatabaseAgent.insert(deviceType);
				else
					mDatabaseAgent.update(deviceType);
			}
			
			if (StringUtils.isEquals(mDatabaseAgent.getDatabaseName(), "wd-files-demo-cache.db")) {
				Device tdevice = mDatabaseAgent.getDeviceByOrionDeviceId(device.orionDeviceId);
				if (tdevice != null) {
					device.id = tdevice.id;
					Log.d(tag,
							"We have a same device in database. device.id = "
									+ device.id);
				}
			}
			
			if (StringUtils.isEquals(mDatabaseAgent.getDatabaseName(), "wd-files-demo-cache.db")) {
				// Ensure that we have a list of device types to work with.
				List<DeviceType> deviceTypes = getDeviceTypes();
				if (deviceTypes == null || deviceTypes.isEmpty()) {
					throw new ResponseException(905);
				}
				// Ensure that we have address info.
				mOrionServerAgent.getAddressInfo(device);
			}

			if (StringUtils.isEquals(mDatabaseAgent.getDatabaseName(), "wd-files-demo-cache.db")) {
				if (TextUtils.isEmpty(device.id))
					mDatabaseAgent.insert(device);
				else
					mDatabaseAgent.update(device);
			}

		} catch (ResponseException e) {
			Log.w(tag, e.getMessage(), e);

		} catch (Exception e) {
			Log.w(tag, e.getMessage(), e);
		}
		
	}

	/**
	 * Get demo device;
	 * @return the demo device stored in the database, or null
	 */
	@Override
	public Device getDemoDevice() {
		// Uses the same URL checks as initDemoDevice, so both resolve the same orionDeviceId.
		String tserverUrl = mOrionServerAgent.getOrionServer();
		String orionDeviceId =null;
		if(tserverUrl.indexOf("stage7web") >= 0) {
			orionDeviceId = mContext.getResources().getString(R.string.Stage7_orionDeviceId);
		} else if (tserverUrl.indexOf("betaweb") >= 0 || tserverUrl.indexOf("stage10") >= 0) {
			orionDeviceId = mContext.getResources().getString(R.string.Beta_orionDeviceId);
		} else {
			orionDeviceId = mContext.getResources().getString(R.string.orionDeviceId);
		}
			
		Device device = mDatabaseAgent.getDeviceByOrionDeviceId(orionDeviceId);
		
		return device;
	}

	@Override
	public DatabaseAgent getDatabaseAgent() {
		return mDatabaseAgent;
	}
	
	@Override
    public boolean localLogin(LocalDevice device, String user, String password) throws ResponseException {
        // Store the credentials on the device.
        device.userName = user;
        device.password = password;
        // The credentials stay on the LocalDevice whether or not the agent accepts them. The type
        // comes from getDeviceType(LocalDevice), which can fail with a wrapped 905 before the
        // agent is asked.
        return orion36Agent.local_login(device, getDeviceType(device));
    }

    
    
    /**
     * Turns a locally found device into a stored Device. Device info comes through orion36Agent.
     * The method fills credentials and type, turns on remote access when it is off (except for
     * avatar and Korra devices), creates the device user, and stores the device under a match by
     * orionDeviceId or local UUID. For other devices a background thread activates the DAC on the
     * server and stores the result again. Devices with remoteAccess on are also registered.
     */
    @Override
    public Device active(LocalDevice localDevice, Activity activity) throws ResponseException {
        localDevice = orion36Agent.getDeviceInfo(localDevice);
        if (TextUtils.isEmpty(localDevice.local_ip))
        {
            localDevice.local_ip = localDevice.getHost().substring(localDevice.getHost().indexOf("://") + 3);
        }

        Device device = new Device();
        device.deviceName = localDevice.getName();
        device.deviceType = getDeviceType(localDevice);
        device.orionDeviceId = localDevice.orionDeviceId;
        device.deviceTypeId = device.deviceType.id;
        device.localAddress = localDevice.local_ip;
        device.localUUID = localDevice.getUuid();
        device.deviceUserId = localDevice.userName;
        device.deviceUserName = localDevice.userName;
        device.deviceUserAuth = localDevice.password;
        device.isAdmin = localDevice.isAdmin;
        device.autoUploadDate = 0L;
        boolean isAvatarOrKorra =(localDevice.isAvatarDevice() || localDevice.isKorraDevice());
        OrionDeviceAgent mOrionDeviceAgent = this.getDeviceAgent(device);
        // Remote access is turned on only for devices other than avatar and Korra, only when it is
        // off, and only when an agent exists.
        if(!isAvatarOrKorra && !localDevice.remoteAccess && mOrionDeviceAgent != null)
        {
            mOrionDeviceAgent.enableRemoteAccess(device);
        }
        orion36Agent.createDeviceUserAccount(localDevice, device);
        final boolean isAvatarOrKorraFinal = isAvatarOrKorra;
        final Device dacDevice = device;
        // Activate on the server in the background, then store the device whatever the outcome
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if(!isAvatarOrKorraFinal)
                    {
                        Device newDevice = mOrionServerAgent.activate(dacDevice.dac);
                        if(newDevice != null)
                        {
                            if(newDevice.orionDeviceId != null){
                                dacDevice.orionDeviceId = newDevice.orionDeviceId;
                            }
                            mOrionServerAgent.getAddressInfo(newDevice);
                            dacDevice.deviceType = getDeviceType(newDevice.orionDeviceTypeId);
                            if(dacDevice.deviceType != null){
                                if(dacDevice.deviceType.id != null){
                                    dacDevice.deviceTypeId = dacDevice.deviceType.id;
                                }
                                if(dacDevice.deviceType.iconPath != null){
                                    dacDevice.iconPath = dacDevice.deviceType.iconPath;
                                }
                            }
                        }
                    }
                    
                } catch (ResponseException e) {
                    Log.w(tag, e.getMessage(), e);
                } catch(Exception e) {
                    Log.w(tag, e.getMessage(), e);
                } finally {
                    // The background store looks the device up by its possibly updated
                    // orionDeviceId and either updates it with the found id or inserts it.
                    if (dacDevice != null && !isAvatarOrKorraFinal) {
                        Device device = mDatabaseAgent.getDeviceByOrionDeviceId(dacDevice.orionDeviceId);
                        if (device != null) {
                            dacDevice.id = device.id;
                            Log.d(tag, "We have a same device in database. device.id = " + dacDevice.id);
                            mDatabaseAgent.update(dacDevice);
                        } else {
                            mDatabaseAgent.insert(dacDevice);
                        }
                    }
                }
            }
        }).start();
        if(!isAvatarOrKorra){
            orion36Agent.updateDeviceUser(localDevice, device);
        }
        
        // Avatar and Korra devices use their local address as the domain address.
        if(isAvatarOrKorra){
            device.domainAddress = device.localAddress;
        }
        
        Device dbDevice = null;
        // A stored row is matched by orionDeviceId when there is one, otherwise by local UUID; a
        // match lends its id, so the write becomes an update.
        if(device.orionDeviceId != null && device.orionDeviceId.length() > 0){
            dbDevice = mDatabaseAgent.getDeviceByOrionDeviceId(device.orionDeviceId);
        } else if (device.localUUID != null && device.localUUID.length() > 0) {
            dbDevice = mDatabaseAgent.getDeviceByLocalUUID(device.localUUID);
        }
        if (dbDevice != null) {
            device.id = dbDevice.id;
            Log.d(tag, "We have a same device in database. device.id = " + device.id);
            mDatabaseAgent.update(device);
        } else {
            mDatabaseAgent.insert(device);
        }
        
        // The device that registerForDevice returns replaces device from here on.
        if(localDevice.remoteAccess && !isAvatarOrKorra) {
            device = this.registerForDevice(device);
        }

        localDevice.getDeviceModelName();
        orion36Agent.setLoginTime(device);
        return device;
    }

    /**
     * Fills in address info, logging any error, saves the device even when that lookup failed, and
     * registers it if not yet registered. It returns the device the server agent returned, or the
     * original when the lookup threw.
     */
    private Device registerForDevice(Device device) {
        try {
            device = mOrionServerAgent.getAddressInfo(device);
        } catch (ResponseException e) {
            Log.e(tag, "getSubdomain error :" + e);
        }
        getDatabaseAgent().update(device);
        if(!device.registed){
            try {
                this.registDevice(device);
            } catch (ResponseException e) {
                Log.e(tag, e.getMessage(), e);
            }
        }
        return device;
    }

    /**
     * Looks the type up by model name. For avatar devices it falls back to the "My Passport" model
     * or to a generated avatar type that is inserted; for others it falls back to the numeric
     * localDevice.deviceType. If nothing is found, the type list is fetched once and model name
     * and then type id are tried again. Every failure, including the 905 for a type still missing,
     * reaches the caller wrapped in a new ResponseException.
     */
    @Override
    public DeviceType getDeviceType(LocalDevice localDevice) throws ResponseException {
        DeviceType deviceType = null;
        try {
            // Query device type from database.
            if (getDatabaseAgent() != null) {
                deviceType = getDatabaseAgent().getDeviceTypeByModelName(localDevice.getModelName());
                if (deviceType == null) {
                    if (localDevice.isAvatarDevice())
                    {
                        deviceType = getDatabaseAgent().getDeviceTypeByModelName("My Passport");
                        if (deviceType == null) {
                            deviceType = DeviceType.generateAvatarDeviceType();
                            getDatabaseAgent().insert(deviceType);

                        }
                        return deviceType;
                    }
                    deviceType = getDatabaseAgent().getDeviceTypeByTypeId(localDevice.deviceType);
                }
            }
            // Not found: load the device type list, then query the database again.
            if (deviceType == null) {
                List<DeviceType> deviceTypes = getDeviceTypes();
                if (deviceTypes != null && deviceTypes.size() > 0) {
                    if (getDatabaseAgent() != null) {
                        deviceType = getDatabaseAgent().getDeviceTypeByModelName(localDevice.getModelName());
                        if (deviceType == null) {
                            deviceType = getDatabaseAgent().getDeviceTypeByTypeId(localDevice.deviceType);
                        }
                    }
                }
            }
            if (deviceType == null) {
                throw new ResponseException(905);
            }

        } catch (Exception e) {
            throw new ResponseException(e);
        }
        return deviceType;
    }

    /**
     * Numbers 2 to 6, 8 to 11, 13 to 17, 19, 20 and 25 build a fixed type whose id comes from
     * generateDeviceTypeId with the lower-cased name, spaces turned to underscores, and the
     * version; for example 9 passes wd_my_cloud_ex2 and 2.1. Number 1 leaves the type empty before
     * the same matching. Any other number is read from the database, with the type list refetched
     * once, and throws 905 if still missing.
     */
    @Override
    public DeviceType getDeviceType(int intDeviceType) throws ResponseException {
        DeviceType deviceType = new DeviceType();
        switch (intDeviceType) {
            case 1:
                break;
            case 2:
                deviceType.typeName = "My Book Live";
                deviceType.type = "orion";
                deviceType.version = "1.1";
                deviceType.id = DeviceType.generateDeviceTypeId(deviceType.typeName.toLowerCase(Locale.getDefault()).replace(' ', '_'), deviceType.version);
                deviceType.helpLink = "help_link";
                break;
            case 3:
                deviceType.typeName = "My Book Live Duo";
                deviceType.type = "orion";
                deviceType.version = "1.1";
                deviceType.id = DeviceType.generateDeviceTypeId(deviceType.typeName.toLowerCase(Locale.getDefault()).replace(' ', '_'), deviceType.version);
                deviceType.helpLink = "help_link";
                break;
            case 4:
                deviceType.typeName = "WD My Cloud";
                deviceType.type = "orion";
                deviceType.version = "2.1";
                deviceType.id = DeviceType.generateDeviceTypeId(deviceType.typeName.toLowerCase(Locale.getDefault()).replace(' ', '_'), deviceType.version);
                deviceType.helpLink = "help_link";
                break;
            case 5:
                deviceType.typeName = "My Net N900 Central";
                deviceType.type = "orion";
                deviceType.version = "2.1";
                deviceType.id = DeviceType.generateDeviceTypeId(deviceType.typeName.toLowerCase(Locale.getDefault()).replace(' ', '_'), deviceType.version);
                deviceType.helpLink = "help_link";
                break;
            case 6:
                deviceType.typeName = "WD My Cloud";
                deviceType.type = "orion";
                deviceType.version = "2.1";
                deviceType.id = DeviceType.generateDeviceTypeId(deviceType.typeName.toLowerCase(Locale.getDefault()).replace(' ', '_'), deviceType.version);
                deviceType.helpLink = "help_link";
                break;
            case 8:
                deviceType.typeName = "WD My Cloud EX4";
                deviceType.type = "orion";
                deviceType.version = "2.1";
                deviceType.id = DeviceType.generateDeviceTypeId(deviceType.typeName.toLowerCase(Locale.getDefault()).replace(' ', '_'), deviceType.version);
                deviceType.helpLink = "help_link";
                break;
            case 9:
                deviceType.typeName = "WD My Cloud EX2";
                deviceType.type = "orion";
                deviceType.version = "2.1";
                deviceType.id = DeviceType.generateDeviceTypeId(deviceType.typeName.toLowerCase(Locale.getDefault()).replace(' ', '_'), deviceType.version);
                deviceType.helpLink = "help_link";
                break;
            case 10:
                deviceType.typeName = "My Passport Wireless";
                deviceType.type = "orion";
                deviceType.version = "2.1";
                deviceType.modelName = "My Passport";
                deviceType.id = DeviceType.generateDeviceTypeId(deviceType.typeName.toLowerCase(Locale.getDefault()).replace(' ', '_'), deviceType.version);
                deviceType.helpLink = "help_link";
                break;
            case 11:
                deviceType.typeName = "WD My Cloud Mirror";
                deviceType.type = "orion";
                deviceType.version = "2.1";
                deviceType.modelName = "WDMyCloudMirror";
                deviceType.id = DeviceType.generateDeviceTypeId(deviceType.typeName.toLowerCase(Locale.getDefault()).replace(' ', '_'), deviceType.version);
                deviceType.helpLink = "help_link";
                break;
            case 13:
                deviceType.typeName = "WD My Cloud DL4100";
                deviceType.type = "orion";
                deviceType.version = "2.1";
                deviceType.modelName = "WDMyCloudDL4100";
                deviceType.id = DeviceType.generateDeviceTypeId(deviceType.typeName.toLowerCase(Locale.getDefault()).replace(' ', '_'), deviceType.version);
                deviceType.helpLink = "help_link";
                break;
            case 14:
                deviceType.typeName = "WD My Cloud DL2100";
                deviceType.type = "orion";
                deviceType.version = "2.1";
                deviceType.modelName = "WDMyCloudDL2100";
                deviceType.id = DeviceType.generateDeviceTypeId(deviceType.typeName.toLowerCase(Locale.getDefault()).replace(' ', '_'), deviceType.version);
                deviceType.helpLink = "help_link";
                break;
            case 15:
                deviceType.typeName = "WD My Cloud EX4100";
                deviceType.type = "orion";
                deviceType.version = "2.1";
                deviceType.modelName = "WDMyCloudEX4100";
                deviceType.id = DeviceType.generateDeviceTypeId(deviceType.typeName.toLowerCase(Locale.getDefault()).replace(' ', '_'), deviceType.version);
                deviceType.helpLink = "help_link";
                break;
            case 16:
                deviceType.typeName = "WD My Cloud EX2100";
                deviceType.type = "orion";
                deviceType.version = "2.1";
                deviceType.modelName = "WDMyCloudEX2100";
                deviceType.id = DeviceType.generateDeviceTypeId(deviceType.typeName.toLowerCase(Locale.getDefault()).replace(' ', '_'), deviceType.version);
                deviceType.helpLink = "help_link";
                break;
            case 17:
                deviceType.typeName = "WD Cloud";
                deviceType.type = "orion";
                deviceType.version = "2.5";
                deviceType.modelName = "WDCloud";
                deviceType.id = DeviceType.generateDeviceTypeId(deviceType.typeName.toLowerCase(Locale.getDefault()).replace(' ', '_'), deviceType.version);
                deviceType.helpLink = "help_link";
                break;
            case 19:
                deviceType.typeName = "My Passport Wireless_2.7";
                deviceType.type = "orion";
                deviceType.version = "2.7";
                deviceType.modelName = "My Passport Wireless Pro";
                deviceType.id = DeviceType.generateDeviceTypeId(deviceType.typeName.toLowerCase(Locale.getDefault()).replace(' ', '_'), deviceType.version);
                deviceType.helpLink = "help_link";
                break;
            case 20:
                deviceType.typeName = "WD My Cloud Mirror Gen2";
                deviceType.type = "orion";
                deviceType.version = "2.1";
                deviceType.modelName = "WDMyCloudMirror";
                deviceType.id = DeviceType.generateDeviceTypeId(deviceType.typeName.toLowerCase(Locale.getDefault()).replace(' ', '_'), deviceType.version);
                deviceType.helpLink = "help_link";
                break;
            case 25:
                deviceType.typeName = "My Passport Wireless SSD_2.7";
                deviceType.type = "orion";
                deviceType.version = "2.7";
                deviceType.modelName = "My Passport Wireless SSD";
                deviceType.id = DeviceType.generateDeviceTypeId(deviceType.typeName.toLowerCase(Locale.getDefault()).replace(' ', '_'), deviceType.version);
                deviceType.helpLink = "help_link";
                break;
            default:
                // Query device type from database.
                if (getDatabaseAgent() != null) {
                    deviceType = getDatabaseAgent().getDeviceTypeByTypeId(intDeviceType);
                }
                // Not found: load the device type list, then query the database again.
                if (deviceType == null) {
                    List<DeviceType> deviceTypes = getDeviceTypes();
                    if (deviceTypes != null && deviceTypes.size() > 0) {
                        if (getDatabaseAgent() != null) {
                            deviceType = getDatabaseAgent().getDeviceTypeByTypeId(intDeviceType);
                        }
                    }
                }
                if (deviceType == null) {
                    throw new ResponseException(905);
                }
                return deviceType;
        }

        // Stored types are scanned in order, and the first row matching by id (returned as stored)
        // or by typeName (its id is rewritten and saved) wins. With no match the built type is
        // inserted or updated and returned.
        deviceType.tips = "tip";
        for (DeviceType dbDeviceType : getDatabaseAgent().getAllDeviceTypes()) {
            if (StringUtils.isEquals(dbDeviceType.id, deviceType.id)) {
                Log.i(tag, "dbDeviceType = " + dbDeviceType);
                return dbDeviceType;
            } else if (StringUtils.isEquals(dbDeviceType.typeName, deviceType.typeName)) {
                Log.i(tag, "dbDeviceType = " + dbDeviceType);
                dbDeviceType.id = DeviceType.generateDeviceTypeId(deviceType.typeName.toLowerCase(Locale.getDefault()).replace(' ', '_'), deviceType.version);
                getDatabaseAgent().update(dbDeviceType);
                return dbDeviceType;
            }
        }
        if (getDatabaseAgent().getDeviceTypeById(deviceType.id) == null) {
            getDatabaseAgent().insert(deviceType);
        } else {
            getDatabaseAgent().update(deviceType);
        }
        return deviceType;
    }

    /**
     * Null ids are ignored, so once set a slot only changes to another non-null id. fromService
     * selects the service slot; otherwise the UI slot is used.
     */
    @Override
    public void setLocalFolderId(String fileId, boolean fromService) {
        if (fileId == null) {
            return;
        }
        if (fromService) {
            mCurrentChildLocalFolderId = fileId;
        } else {
            mCurrentLocalFolderId = fileId;
        }
    }

    @Override
    public String getLocalFolderId(boolean fromService) {
        if (fromService) {
            return mCurrentChildLocalFolderId;
        }
        return mCurrentLocalFolderId;
    }

    /**
     * Resolves the selected slot's id to an activity; the service slot is null until it is set,
     * and that null id is passed straight to the lookup.
     */
    @Override
    public WdActivity getLocalFolder(boolean fromService) {
        if (fromService) {
            return getClippedById(mCurrentChildLocalFolderId);
        } else {
            return getClippedById(mCurrentLocalFolderId);
        }
    }

    /**
     * Clearing the path also resets the parent position to 0; setting a path keeps the position as
     * it is.
     */
    @Override
    public void setCurrentSDCardFullPath(String sdFullPath) {
        this.mCurrentSDCardFullPath = sdFullPath;
        if( sdFullPath == null){
            this.setParentSDCardPosition(0);
        }
    }

    @Override
    public String getCurrentSDCardFullPath() {
        return mCurrentSDCardFullPath;
    }

    @Override
    public void setParentSDCardPosition(int position) {
        this.mParentSDCardPosition = position;
    }

    @Override
    public int getParentSDCardPosition() {
        return this.mParentSDCardPosition;
    }

    @Override
    public void setMoveListParentPosition(int position) {
        this.mMoveListParentPosition = position;
    }

    @Override
    public int getMoveListParentPosition() {
        return this.mMoveListParentPosition;
    }

    @Override
    public void setMoveListCurrentPosition(int position) {
        this.mMoveListCurrentPosition = position;
    }

    @Override
    public int getMoveListCurrentPosition() {
        return this.mMoveListCurrentPosition;
    }

    /**
     * Same rules as setLocalFolderId: null ids are ignored and fromService picks the service slot.
     */
    @Override
    public void setCurrentActivityId(String fileId, boolean fromService) {
        if (fileId == null) {
            return;
        }
        if (fromService) {
            mCurrentChildActivityId = fileId;
        } else {
            mCurrentActivityId = fileId;
        }
    }

    @Override
    public String getCurrentActivityId(boolean fromService) {
        if (fromService) {
            return mCurrentChildActivityId;
        }
        return mCurrentActivityId;
    }

    @Override
    public ActionDoingSet getCurrentAction() {
        if (mCurrentAction != null) {
            mCurrentAction.showInfo("Get");
        }
        return mCurrentAction;
    }

    /**
     * Set the current action.
     */
    @Override
    public void setCurrentAction(ActionDoingSet action) {
        if (action != null) {
            action.showInfo("Set");
        }
        this.mCurrentAction = action;
    }
    
    @Override
    public WdFile getSharePhotoFile() {
        return sharePhotoFile;
    }
    
    @Override
    public void setSharePhotoFile(WdFile sharePhotoFile) {
        this.sharePhotoFile = sharePhotoFile;
    }
    
    @Override
    public List<LocalDevice> getLocalDevices() {
        return mScanedLocalDevices;
    }

    /**
     * The type is resolved first, so an unknown type fails with its wrapped 905 before the agent
     * is asked.
     */
    @Override
    public List<LocalUser> getLocalUsers(LocalDevice localDevice) throws ResponseException {

        return orion36Agent.getLocalUsers(localDevice, getDeviceType(localDevice));
    }


	@Override
	public int getWdActivityCountInProgress(){
		if (mDatabaseAgent == null) return 0;
		return mDatabaseAgent.getWdActivityCountInProgress();
	}

	/**
	 * Makes sure a type row with id "Local" and a local device row exist. Both are inserted only
	 * when missing, so the calls from the constructor and from initialize() store each row once.
	 */
	public void initLocalDevice() {
		DeviceType localDeviceType = new DeviceType();
		localDeviceType.id = "Local";
		localDeviceType.type = "Local";
		localDeviceType.version = "1.0";
		localDeviceType.typeName = "Local";
		localDeviceType.iconPath = "Local";
		localDeviceType.helpLink = "Local";
		localDeviceType.tips = "Local";

		Device localDevice = new Device(true);
		localDevice.id = "Local";
		localDevice.deviceType = localDeviceType;
		if (mDatabaseAgent.getDeviceTypeById(localDeviceType.id) == null) {
			mDatabaseAgent.insert(localDeviceType);
		}
		if (mDatabaseAgent.getDeviceByOrionDeviceId("Local") == null) {
			mDatabaseAgent.insert(localDevice);
		}
	}

	/**
	 * Compares the current lastModified of the opened file's cache copy with the value saved by
	 * setFileOpening. Nothing opened, no saved time, no path or a missing cache file give false,
	 * and audio and video never count as changed. A change sets size and downloadSize to the
	 * file's length and saves them. The saved time is not updated, so later calls keep reporting a
	 * change.
	 */
	public boolean isOpenedFileChanged() {
		if (fileOpening == null || cachedFileModifyDate == 0 || fileOpening.fullPath==null)
			return false;
		if(fileOpening != null && !fileOpening.getCurrentCacheFile().exists()) return false;
		boolean changed = (fileOpening.getCurrentCacheFile().lastModified() != cachedFileModifyDate);
		final String mimetype = MimeTypeUtils.getMimeType(fileOpening.fullPath);
		if(MimeTypeUtils.isAudio(mimetype) || MimeTypeUtils.isVideo(mimetype)){
			return false;
		}
		if (changed && mDatabaseAgent != null) {
			fileOpening.size = fileOpening.downloadSize = fileOpening.getCurrentCacheFile().length();
			mDatabaseAgent.update(fileOpening);
		}
		return changed;
	}

	public WdActivity getFileOpening() {
		return fileOpening;
	}

	/**
	 * Records the cache file's lastModified when a file is opened. Passing null clears the opened
	 * file but keeps the old time, which isOpenedFileChanged ignores because it checks fileOpening
	 * first.
	 */
	public void setFileOpening(WdActivity openFile) {
		fileOpening = openFile;
		if (fileOpening == null)
			return;
		cachedFileModifyDate = fileOpening.getCurrentCacheFile().lastModified();
	}
	
	/**
	 * Builds a new in-memory local Device on each call, neither read from nor stored in the
	 * database; its only use is as getWdFileSystem's last fallback.
	 */
	private Device getLocalDevice() {
		Device local = new Device(true);
		local.deviceType = new DeviceType();
		local.deviceType.type = "Local";
		local.deviceType.typeName = "Local";
		return local;
	}

	/**
	 * Non-Orion devices ask their agent for a link; Orion devices return the activity's full path
	 * as is, and an activity with no device gives null.
	 */
	@Override
	public String getEmailLink(WdActivity wdActivity) throws ResponseException {
		Device device = wdActivity.getDevice();
		if (device == null) return null;

		if (!device.isOrionDevice()) {
			return getDeviceAgent(device).getEmailLink(wdActivity);
		} else {
			return wdActivity.fullPath;
		}
	}

	public void updateWdActivity(WdActivity wdActivity) {
		mDatabaseAgent.update(wdActivity);
	}
	/**
	 * The device is saved only when the address lookup succeeds; errors are printed and not passed
	 * on.
	 */
	public void updateServerAddressInfo(Device device){
		try {
			mOrionServerAgent.getAddressInfo(device);
			mDatabaseAgent.update(device);
		} catch (ResponseException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Goes through getDeviceAgent(String), so the demo and model-name rules apply; the type string
	 * must have a stored agent.
	 */
	public Device generateCloudDevice(String type) {
		return getDeviceAgent(type).generateCloudDevice();
	}

	/**
	 * Without an agent for the device, false is returned here and null from getAuthUrl.
	 */
	public boolean startAuthentication(Device device) throws ResponseException {
		OrionDeviceAgent deviceAgent = getDeviceAgent(device);

		if (deviceAgent != null) {
			return deviceAgent.startAuthentication(device, mContext);
		}
		return false;
	}

	public String getAuthUrl(Device device) throws ResponseException {
		OrionDeviceAgent deviceAgent = getDeviceAgent(device);

		if (deviceAgent != null) {
			return deviceAgent.getAuthUrl();
		}
		return null;
	}

	public List<WdFile> getSelectedWdFiles() {
		return mSelectedWdFiles;
	}

	public List<WdActivity> getSelectedLocals() {
		return mSelectedLocals;
	}

	public List<WdActivity> getSelectedWdActivities() {
		return mSelectedWdActivities;
	}

	public List<Camera> getSelectedPhotos() {
		return mSelectedPhotos;
	}

	public List<WdActivity> getFailedWdActivities() {
		return mFailedWdActivities;
	}

	public List<WdActivity> getSelectedSDCardFiles() {
		return mSelectedSDCardFiles;
	}

	public List<Device> getSelectedUpgradeDevices() {
		return mSelectedUpgradeDevices;
	}

	public List<Device> getUpgradeDevices() {
		return mUpgradeDevices;
	}

	@Override
	public List<WdFile> getTotalSizeList(String key) {
		return mNeedCheckTotalSizeMap.get(key);
	}

	@Override
	public void removeTotalSizeList(String key) {
		mNeedCheckTotalSizeMap.remove(key);
	}

	@Override
	public void addTotalSizeList(String key, List<WdFile> list) {
		mNeedCheckTotalSizeMap.putIfAbsent(key, list);
	}

	@Override
	public List<WdActivity> getAssignTaskList() {
		return mAssignTaskList;
	}

	@Override
	public AtomicInteger getMoveType() {
		return mMoveType;
	}

	@Override
	public AtomicInteger getCurrentList() {
		return mCurrentList;
	}

	////////////////////////////////////////// Notification //////////////////////////////////////////////////////////

	@Override
	public void showBadge(boolean isNetworkChanged) {
		// A network change delays the active-count refresh by 30 seconds; otherwise it runs as
		// soon as the short-task pool picks it up.
		Runnable showBadgeRunnable = new Runnable() {
			@Override
			public void run() {
				mTaskManager.updateActiveCount(null);
			}
		};

		if(isNetworkChanged) {
			ThreadPool.schedule(showBadgeRunnable, 30, TimeUnit.SECONDS);
		} else{
			ThreadPool.excuteShortTask(showBadgeRunnable);
		}
	}


	/////////////////////////////////////////// Interface //////////////////////////////////////////////////////////

	@Override
	public void cleanOtherRelevantWdActivityWhenUnlinkWdActivity(WdActivity wdActivity) {
		// Does nothing without an activity or without a device; otherwise deletes the related rows
		// found by device id, path and folder flag.
		if (wdActivity == null) {
			return;
		}

		Device device = wdActivity.getDevice();
		if (device == null) {
			return;
		}

		mDatabaseAgent.deletOtherRelevantWdActivity(device.id, wdActivity.fullPath, wdActivity.isFolder);
	}

	/**
	 * 0 and 5 select the unlink source inside unlinkWdActivity, and only 5 is tested there, so 0
	 * covers every source other than downloads.
	 */
	@Override
	public WdActivity unlinkCloudWdActivity(WdActivity wdActivity) {
		return unlinkWdActivity(wdActivity, 0);
	}

	@Override
	public WdActivity unlinkDownloadedWdActivity(WdActivity wdActivity) {
		return unlinkWdActivity(wdActivity, 5);
	}

	/**
	 * Breaks the link between an activity and its device by turning it into a local Download
	 * activity under a local device whose id is "Local-" plus the device name, inserted if
	 * missing. A downloaded child not at root (type 5, Download or Sync) hands its statuses and
	 * counts to its root activity, which is unlinked instead. A folder moves each non-cancelled
	 * child's cache file and rewrites its row; a folder without child rows, or a single file, is
	 * moved by renaming. Finally the original's Download record decides whether the new row is
	 * saved.
	 */
	private WdActivity unlinkWdActivity(WdActivity wdActivity, int fromWhereToUnlinkType) {
		WdActivity downloadedWdActivity = null;
		try {
			if (wdActivity == null) {
				Log.i(tag, "wdActivity is null!!!", new Exception());
				return null;
			}
			Log.i(tag, "wdActivity is " + wdActivity);

			String fullPath = wdActivity.fullPath;
			String downloadPath = wdActivity.downloadPath;
			Device fromDevice = wdActivity.getDevice();
			String fromDeviceId = wdActivity.deviceId;
			// A missing full path, download path, device, device name or device id stops the
			// unlink with null.
			if (fullPath == null || downloadPath == null || fromDevice == null || fromDevice.deviceName == null
					|| fromDevice.id == null) {
				Log.i(tag, "fullPath or downloadPath or deviceId is null!!!", new Exception());
				return null;
			}

			if (fromWhereToUnlinkType == 5
					&& !StringUtils.isEquals(wdActivity.parentId, "root")
					&& (StringUtils.isEquals(wdActivity.activityType, "Download")
					|| StringUtils.isEquals(wdActivity.activityType, "Sync"))) {
				WdActivity rootWdActivity = mDatabaseAgent.getRootWdActivity(wdActivity.parentId);
				if (rootWdActivity != null) {
					rootWdActivity.status = wdActivity.status;
					rootWdActivity.downloadStatus = wdActivity.downloadStatus;
					rootWdActivity.uploadStatus = wdActivity.uploadStatus;
					rootWdActivity.fileCount = wdActivity.fileCount;
					rootWdActivity.downloadFileCount = wdActivity.downloadFileCount;
					rootWdActivity.folderCount = wdActivity.folderCount;
					rootWdActivity.downloadFolderCount = wdActivity.downloadFolderCount;

					Log.i(tag, String.format("turn local-root path:%s affected by action:%s", rootWdActivity.fullPath, rootWdActivity.activityType));
					//to turn local-root
					wdActivity = rootWdActivity;
				}
			}

			Device toDevice;
			// For a device named NAS the local device id is Local-NAS.
			String toDeviceId = "Local-" + fromDevice.deviceName;
			toDevice = new Device(true);
			toDevice.id = toDeviceId;
			toDevice.deviceType = mDatabaseAgent.getDeviceTypeById("Local");
			if (mDatabaseAgent.getDeviceById(toDeviceId) == null) {
				mDatabaseAgent.insert(toDevice);
			}

			downloadedWdActivity = new WdActivity();
			downloadedWdActivity.fullPath = wdActivity.fullPath;
			downloadedWdActivity.name = wdActivity.name;
			downloadedWdActivity.deviceId = toDevice.id;
			downloadedWdActivity.activityType = "Download";
			downloadedWdActivity.uploadDeviceId = "";
			if (wdActivity.isFolder) {
				downloadedWdActivity.fileCount = wdActivity.fileCount;
				downloadedWdActivity.downloadFileCount = wdActivity.downloadFileCount;
				downloadedWdActivity.folderCount = wdActivity.folderCount;
				downloadedWdActivity.downloadFolderCount = wdActivity.downloadFolderCount;
			}
			downloadedWdActivity.uploadPath = "";
			downloadedWdActivity.size = wdActivity.size;
			downloadedWdActivity.downloadSize = wdActivity.size;
			downloadedWdActivity.uploadSize = 0;
			downloadedWdActivity.createdDate = wdActivity.createdDate;
			downloadedWdActivity.modifiedDate = wdActivity.modifiedDate;
			downloadedWdActivity.isFolder = wdActivity.isFolder;
			downloadedWdActivity.downloadStatus = wdActivity.downloadStatus;
			downloadedWdActivity.uploadStatus = wdActivity.uploadStatus;
			downloadedWdActivity.setDevice(toDevice);
			downloadedWdActivity.mDatabaseAgent = wdActivity.mDatabaseAgent;
			downloadedWdActivity.parentId = "root";
			downloadedWdActivity.status = GlobalConstant.WdActivityStatus.LINK_BREAK_LOCAL;
			downloadedWdActivity.activityDate = new Date().getTime();
			// The id is derived from the local device id, the path and the type, so unlinking the
			// same path again gives the same id and insertOrUpdate overwrites the earlier row.
			downloadedWdActivity.id = WdActivity.generateWdActivityId(downloadedWdActivity.deviceId, downloadedWdActivity.fullPath, downloadedWdActivity.activityType);
			File downloadedFile = WdActivityManagerImpl.getInstance().generateCacheFile(downloadedWdActivity);
			downloadedWdActivity.downloadPath = downloadedFile.getAbsolutePath();

			if (wdActivity.isFolder) {
				List<WdActivity> activityUnderPaths = mDatabaseAgent.getWdActivitiesUnderPath(wdActivity.getDevice(), wdActivity.fullPath, downloadedWdActivity.activityType);
				if (activityUnderPaths == null || activityUnderPaths.isEmpty()) {
					File file = new File(wdActivity.downloadPath);
					// A folder without child rows is moved by renaming its cache folder; a missing
					// source or an existing target returns null without writing any row.
					if (!file.exists()) return null;
					File downloadedFileFolder = new File(downloadedWdActivity.downloadPath);
					if (downloadedFileFolder.exists()) return null;
					File parentFile = new File(downloadedFileFolder.getParent());
					if (!parentFile.exists()) {
						parentFile.mkdirs();
					}
					file.renameTo(downloadedFileFolder);

				} else {
					for (WdActivity activityUnderPath : activityUnderPaths) {
						if (activityUnderPath.status == GlobalConstant.WdActivityStatus.CANCELED) continue;
						// Only the first occurrence of the device name in the cache path is
						// replaced, quoted so regex characters in either name are taken literally.
						// For example /c/NAS/a.jpg becomes /c/Local-NAS/a.jpg.
						String newCacheFilePath = activityUnderPath.downloadPath.replaceFirst(Pattern.quote(fromDevice.deviceName), Matcher.quoteReplacement(downloadedWdActivity.deviceId));
						File newCacheFile = new File(newCacheFilePath);
						WdActivity modifyActivity = new WdActivity();
						modifyActivity.fullPath = activityUnderPath.fullPath;
						modifyActivity.name = activityUnderPath.name;
						modifyActivity.deviceId = downloadedWdActivity.deviceId;
						modifyActivity.uploadDeviceId = "";
						modifyActivity.downloadPath = newCacheFilePath;
						modifyActivity.uploadPath = "";
						modifyActivity.size = activityUnderPath.size;
						modifyActivity.downloadSize = activityUnderPath.size;
						modifyActivity.uploadSize = 0;
						modifyActivity.createdDate = activityUnderPath.createdDate;
						modifyActivity.modifiedDate = activityUnderPath.modifiedDate;
						modifyActivity.isFolder = activityUnderPath.isFolder;
						modifyActivity.downloadStatus = activityUnderPath.downloadStatus;
						modifyActivity.uploadStatus = activityUnderPath.uploadStatus;
						modifyActivity.setDevice(toDevice);
						modifyActivity.mDatabaseAgent = activityUnderPath.mDatabaseAgent;
						// Children marked DELETE_DOWNLOADS keep that status; all others become
						// LINK_BREAK_LOCAL.
						if (activityUnderPath.status == GlobalConstant.WdActivityStatus.DELETE_DOWNLOADS) {
							modifyActivity.status = GlobalConstant.WdActivityStatus.DELETE_DOWNLOADS;
						} else {
							modifyActivity.status = GlobalConstant.WdActivityStatus.LINK_BREAK_LOCAL;
						}
						modifyActivity.activityType = downloadedWdActivity.activityType;
						modifyActivity.id = WdActivity.generateWdActivityId(modifyActivity.deviceId, modifyActivity.fullPath, modifyActivity.activityType);
						// The parent id is rebuilt from the parent path under the local device, so
						// the moved rows form the same tree as before.
						modifyActivity.parentId = WdActivity.generateWdActivityId(modifyActivity.deviceId, FileUtils.getParent(modifyActivity.fullPath), modifyActivity.activityType);
						modifyActivity.activityDate = activityUnderPath.activityDate;

						// The old row is deleted only after the new row has been written.
						if (mDatabaseAgent.insertOrUpdateWdActivity(modifyActivity)) {
							Log.i(tag, "insert activity = " + modifyActivity);
							if (mDatabaseAgent.delete(activityUnderPath)){
								Log.i(tag, "delete activity = " + activityUnderPath);
							}
						}
						// update next parent id after unlink.
						if (StringUtils.isEquals(getLocalFolderId(false), activityUnderPath.parentId)){
							setLocalFolderId(modifyActivity.parentId, false);
						}

						File file = new File(activityUnderPath.downloadPath);
						if (file.exists()) {
							// An existing target file is kept and its time is recorded; otherwise
							// the file is renamed into place. A failed rename skips saving the
							// row's date and moving its thumbnail.
							if (newCacheFile.isFile() && newCacheFile.exists()) {
								Log.i(tag, "Rename file is exist!!!");
								// Dividing by 1000 stores modification times in seconds.
								modifyActivity.modifiedDate = newCacheFile.lastModified() / 1000;
							} else {
								File parentFile = new File(newCacheFile.getParent());
								if (!parentFile.exists()) {
									parentFile.mkdirs();
								}
								if (file.renameTo(newCacheFile)) {
									Log.i(tag, "Rename file : " + newCacheFile.getPath());
									modifyActivity.modifiedDate = newCacheFile.lastModified() / 1000;
								} else {
									continue;
								}
							}
							mDatabaseAgent.update(modifyActivity);
							updateThumbnailForBreakLink(activityUnderPath, modifyActivity);
						} else {
							Log.i(tag, "file is not exist!!!");
						}
					}
				}

			} else {
				File file = new File(wdActivity.downloadPath);
				if (!file.exists()) return null;
				File downloadedFileFolder = new File(downloadedWdActivity.downloadPath);
				// A single file whose target already exists returns null without writing a new
				// row.
				if (downloadedFileFolder.exists()) {
					downloadedWdActivity.modifiedDate = downloadedFileFolder.lastModified() / 1000;
					return null;
				}
				File parentFile = new File(downloadedFileFolder.getParent());
				if (!parentFile.exists()) {
					parentFile.mkdirs();
				}
				file.renameTo(downloadedFileFolder);
				downloadedWdActivity.modifiedDate = downloadedFileFolder.lastModified() / 1000;

				updateThumbnailForBreakLink(wdActivity, downloadedWdActivity);
			}

			// The source's Download record must exist and be neither FAILED nor CANCELED for the
			// new row to be saved; otherwise the unsaved activity is returned. An in-progress
			// download marks the new row FAILED, and the two delete statuses carry over.
			WdActivity de = mDatabaseAgent.getWdActivityByDeviceFullPathType(wdActivity.getDevice(), wdActivity.fullPath, "Download");
			if (de != null && de.status != GlobalConstant.WdActivityStatus.FAILED && de.status != GlobalConstant.WdActivityStatus.CANCELED) {
				downloadedWdActivity.downloadStatus = de.downloadStatus;
				downloadedWdActivity.activityDate = de.activityDate;
				downloadedWdActivity.size = de.size;
				if (de.downloadStatus == GlobalConstant.WdActivityStatus.IN_PROGRESS) {
					downloadedWdActivity.status = GlobalConstant.WdActivityStatus.FAILED;
				} else if (de.status == GlobalConstant.WdActivityStatus.DELETE_DOWNLOADS || de.status == GlobalConstant.WdActivityStatus.DELETE_WDACTIVITY) {
					downloadedWdActivity.status = de.status;
				}

				if (mDatabaseAgent.insertOrUpdateWdActivity(downloadedWdActivity)) {
					Log.i(tag, "insert new activity = " + downloadedWdActivity);
					if (mDatabaseAgent.delete(wdActivity)) {
						Log.i(tag, "delete activity = " + wdActivity);
					}

					// For Delete or Cut activities the matching Download row for the same device
					// and path is also deleted, found by rebuilding its id.
					if (StringUtils.isEquals(wdActivity.activityType, "Delete") || StringUtils.isEquals(wdActivity.activityType, "Cut")) {
						wdActivity.deviceId = wdActivity.deviceId;
						wdActivity.fullPath = wdActivity.fullPath;
						wdActivity.activityType = "Download";
						wdActivity.id = WdActivity.generateWdActivityId(wdActivity.deviceId, wdActivity.fullPath, "Download");
						if (mDatabaseAgent.delete(wdActivity)) {
							Log.i(tag, "delete downloadedWdActivity = " + wdActivity);
						}
					}
				}
			} else {
				return downloadedWdActivity;
			}

		} catch (Exception e) {
			Log.i(tag, e.getMessage(), e);
			return downloadedWdActivity;
		}

		return downloadedWdActivity;
	}

    /**
     * Moves the cached thumbnail of the source file to the cache location of the destination file.
     */
    private void updateThumbnailForBreakLink(WdActivity sourceFileActivity, WdActivity destWdActivity) {
        try {
            if (sourceFileActivity.isFolder || destWdActivity.isFolder) {
                return;
            }
            Device sourceDevice = sourceFileActivity.getDevice();
            Device destDevice = destWdActivity.getDevice();
            // Thumbnails are named by the MD5 of path, modified date and the suffix tn96s1, inside
            // a folder per device and parent path. A moved file keeps its thumbnail only if the
            // file is renamed to the name built from its new path and date.
            String encPath = sourceFileActivity.fullPath;
            long lastCacheTimestamp = sourceFileActivity.modifiedDate;
            String destPath = destWdActivity.fullPath;
            if (sourceDevice == null || destDevice == null || encPath == null || destPath == null) {
                return;
            }
            String sourceParentPath = FileUtils.getParent(encPath);
            // For devices where isGoogleDrive() is true, the object id is stripped and the parent
            // is found by cutting the name and its separator off the end. For example /a/b.jpg
            // with name b.jpg gives /a. An empty parent becomes /, and a known parent object id is
            // folded back in.
            if (sourceDevice.isGoogleDrive()) {
                String pathWithoutObjectId = FileUtils.removeObjectId(encPath);

                int index = pathWithoutObjectId.length() - sourceFileActivity.name.length() - 1;
                sourceParentPath = pathWithoutObjectId.substring(0, index);

                // Build source Parent path
                if (StringUtils.isEmpty(sourceParentPath)) {
                    sourceParentPath = "/";
                } else if (!StringUtils.isEmpty(sourceFileActivity.parentObjectId)) {
                    sourceParentPath = FileUtils.buildGoogleDriveFullPath(sourceFileActivity.parentObjectId, sourceParentPath);
                }
            }

            String destParentPath = FileUtils.getParent(destPath);
            File sourceFolder = getThumbnailCacheDir(sourceDevice.id, sourceParentPath);
            File sourceLocalCacheFile = new File(sourceFolder, StringUtils.md5(encPath + lastCacheTimestamp + "tn96s1"));

            if (sourceLocalCacheFile.exists() && sourceLocalCacheFile.isFile()) {
                File destFolder = getThumbnailCacheDir(destDevice.id, destParentPath);
                if (!destFolder.exists()) {
                    destFolder.mkdirs();
                }
                File destLocalCacheFile = new File(destFolder, StringUtils.md5(destPath + destWdActivity.modifiedDate + "tn96s1"));
                sourceLocalCacheFile.renameTo(destLocalCacheFile);

            }


        } catch (Exception e) {
            Log.e(tag, "updateThumbnailForBreakLink exception ", e);
        }
    }

    /**
     * Non-Orion devices and missing agents give null.
     */
    @Override
    public String getFirmwareVersion(Device device) {
        if (!device.isOrionDevice()) {
            return null;
        }
        OrionDeviceAgent deviceAgent = getDeviceAgent(device);
        return (deviceAgent != null) ? deviceAgent.getFirmwareVersion(device) : null;
    }

    /**
     * The agent is asked only for Orion devices that checkNewFirmwareNeeded reports; null
     * otherwise.
     */
    @Override
    public String getNewFirmwareVersion(Device device) {
        String newVersion = null;
        if (!device.isOrionDevice()) {
            return newVersion;
        }
        if (device.checkNewFirmwareNeeded()) {
            OrionDeviceAgent deviceAgent = getDeviceAgent(device);
            newVersion = deviceAgent != null ? deviceAgent.getNewFirmwareVersion(device) : null;
        }
        return newVersion;
    }

    /**
     * Returns the agent's answer right away. When the answer is false, it also starts a watcher
     * thread that polls every 7 seconds until the upgrade finishes, deletes the stored upgrade
     * record after each unfinished poll, then shows the completion notification. Any error ends
     * the watcher silently, and the device's map entry is removed either way. The entry is shared
     * with upgradeNewFirmware, so only one of the two runs per device at a time.
     */
    @Override
    public boolean isDeviceUpgradeFinished(Device device) {
        boolean ret = false;
        OrionDeviceAgent orionDeviceAgent;

        try {
            orionDeviceAgent = getDeviceAgent(device);
            if (orionDeviceAgent != null) {
                ret = orionDeviceAgent.isDeviceUpgradeFinished(device);
                if (!ret) {
                    final OrionDeviceAgent deviceAgent = orionDeviceAgent;
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                while (true) {
                                    boolean flag = deviceAgent.isDeviceUpgradeFinished(device);
                                    if (flag)
                                        break;
                                    Thread.sleep(7000L);
                                    DeviceUpgradeInfo deviceUpgradeInfo = mDatabaseAgent.getDeviceUpgradeInfoById(device.id);
                                    if (deviceUpgradeInfo != null)
                                        mDatabaseAgent.deleteDeviceUpgradeInfo(deviceUpgradeInfo.id);
                                }
                                if (mContext != null)
                                    NotificationUtils.showUpgradeFirmwareCompletedNotification(mContext, device);
                            } catch (Exception e) {
                            }
                            removeDeviceUpgrade(device);
                        }
                    };
                    if (putDeviceUpgradeIfAbsent(device, runnable)) {
                        new Thread(runnable).start();
                    }
                }
            }

        } catch (ResponseException re) {
            Log.e(tag, "isDeviceUpgradeFinished exception ", re);
        }

        return ret;
    }

    /**
     * The check and the insert happen under the map's lock, so two callers cannot both start work
     * for the same device; WeakHashMap itself is not synchronized.
     */
    private boolean putDeviceUpgradeIfAbsent(Device device, Runnable runnable) {
        synchronized (deviceUpgradeMap) {
            if (deviceUpgradeMap.containsKey(device)) {
                return false;
            }
            deviceUpgradeMap.put(device, runnable);
            return true;
        }
    }

    private void removeDeviceUpgrade(Device device) {
        synchronized (deviceUpgradeMap) {
            deviceUpgradeMap.remove(device);
        }
    }

    /**
     * Runs the upgrade on its own thread and returns without waiting. The thread reads free space
     * through the avatar agent when the device supports settings, or passes -1, and starts the
     * upgrade. It then polls the system state every 10 seconds for up to 1500000 ms (25 minutes)
     * and treats READY seen after INITIALIZING as done. A 704 error is reported to the listener as
     * a failed activity.
     */
    private boolean upgradeNewFirmware(final Device device, final WdProgressBarListener listener) throws ResponseException {
        boolean ret = false;
        Runnable upgradeRunnable = new Runnable() {
            @Override
            public void run() {
                WdActivity newActivity;
                Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
                boolean isNotifySuccess = false;
                boolean ret = false;
                if (device.checkNewFirmwareNeeded()) {
                    OrionDeviceAgent deviceAgent = getDeviceAgent(device);
                    if (deviceAgent != null) {
                        long unusedSpace = -1L;

                        try {
                            if (device.isDeviceSettingsSupported()) {
                                StorageUsage su = getAvatarDeviceAgent().getStorageUsage(device);
                                if (su != null) {
                                    unusedSpace = su.getFreeSize();
                                }
                            }

                            ret = deviceAgent.upgradeNewFirmware(device, unusedSpace, listener);
                            if (ret) {
                                long waitTimeOut = 0L;
                                long waitPeriod = 10000L;
                                if (mContext != null)
                                    NotificationUtils.showUpgradeFirmwareInProgress(mContext, device);

                                // the upgrade is complete once the device went through INITIALIZING and is READY again
                                boolean initializing = false;
                                while (true) {
                                    try {
                                        Thread.sleep(waitPeriod);
                                    } catch (InterruptedException e) {
                                        Log.d(tag, "upgradeNewFirmware exception", e);
                                    }
                                    waitTimeOut += waitPeriod;
                                    SystemState systemState = getSystemReportingAgent().getSystemState(device, false);
                                    if (systemState != null) {
                                        SystemState.SystemStatus systemStatus = systemState.getStatus();
                                        if (SystemState.SystemStatus.INITIALIZING.equals(systemStatus)) {
                                            initializing = true;
                                        }

                                        // Success needs both states in order: READY, INITIALIZING,
                                        // READY completes on the third poll, while READY alone
                                        // never does.
                                        isNotifySuccess = initializing && systemStatus != null &&
                                                SystemState.SystemStatus.READY.equals(systemStatus);
                                        if (isNotifySuccess && mContext != null) {
                                            NotificationUtils.showUpgradeFirmwareCompletedNotification(mContext, device);
                                            break;
                                        }
                                    }
                                    // The timeout adds up sleep periods only, so 150 polls of 10
                                    // seconds end the wait however long each poll itself took.
                                    if (waitTimeOut >= 1500000L) {
                                        break;
                                    }
                                }
                                // The stored upgrade record is removed after the wait, whether it
                                // ended in success or timeout.
                                DeviceUpgradeInfo deviceUpgradeInfo = mDatabaseAgent.getDeviceUpgradeInfoById(device.id);
                                if (deviceUpgradeInfo != null) {
                                    mDatabaseAgent.deleteDeviceUpgradeInfo(deviceUpgradeInfo.id);
                                }
                            }
                        } catch (ResponseException re) {
                            Log.e(tag, "upgradeNewFirmware exception", re);

                            if (re.getStatusCode() == 704) {
                                newActivity = new WdActivity(704);
                                listener.onFailed(newActivity);
                            }
                        }
                    }
                }
                removeDeviceUpgrade(device);
            }
        };
        if (putDeviceUpgradeIfAbsent(device, upgradeRunnable)) {
            new Thread(upgradeRunnable).start();
        }

        return ret;
    }

    /**
     * Saves a new upgrade record, or refreshes the existing one, with the current time, the
     * firmware version and ignoreStorageSpace as the decline-check flag; the upgrade itself starts
     * only when ignoreStorageSpace is false. Every error is logged, never thrown.
     */
    @Override
    public void upgradeFirmware(Device device, boolean ignoreStorageSpace, WdProgressBarListener listener) throws ResponseException {
        try {
            DatabaseAgent databaseAgent;
            databaseAgent = getDatabaseAgent();
            if (databaseAgent != null && device != null) {
                DeviceUpgradeInfo deviceUpgradeInfo = databaseAgent.getDeviceUpgradeInfoById(device.id);
                if (deviceUpgradeInfo == null) {
                    deviceUpgradeInfo = new DeviceUpgradeInfo(device.id, device.deviceName, System.currentTimeMillis(), device.firmwareVersion);
                    deviceUpgradeInfo.setDeclineCheck(ignoreStorageSpace);
                    databaseAgent.insert(deviceUpgradeInfo);
                } else {
                    deviceUpgradeInfo.setFirmwareVersion(device.firmwareVersion);
                    deviceUpgradeInfo.setLastCheckTime(System.currentTimeMillis());
                    deviceUpgradeInfo.setDeclineCheck(ignoreStorageSpace);
                    databaseAgent.updateDeviceUpgradeInfo(deviceUpgradeInfo);
                }

                if (!ignoreStorageSpace) {
                    upgradeNewFirmware(device, listener);
                }
            }
        } catch (Exception e) {
            Log.e(tag, "upgradeFirmware ", e);
        }
    }

    /**
     * Reloads the configuration data only when the default locale differs from the one last seen.
     */
    @Override
    public void checkNeekLoadLocalData() {
        try {
            Locale l = Locale.getDefault();
            if (!l.equals(mCurrentLocal)) {
                mCurrentLocal = l;
                mConfiguration.loadData(mContext);
            }
        } catch (Exception e) {
            Log.e(tag, "compare Local exception: " + e.getMessage(), e);
        }
    }

    /**
     * -1 means no device or no agent.
     */
    @Override
    public long getUnusedSpace(Device device) throws ResponseException {
        long ret = -1L;
        if (device != null) {
            OrionDeviceAgent deviceAgent = getDeviceAgent(device);
            if (deviceAgent != null) {
                ret = deviceAgent.getUnusedSpace(device);
            }
        }
        return ret;
    }

    /**
     * Writes the device type first, inserting it when its id is new and updating it otherwise,
     * then inserts or updates the device by its id.
     */
    @Override
    public boolean updateDevice(Device device) {
        if (device == null)
            return false;

        if (device.deviceType != null && device.deviceType.id != null
                && mDatabaseAgent.getDeviceTypeById(device.deviceType.id) == null) {
            mDatabaseAgent.insert(device.deviceType);
        } else {
            mDatabaseAgent.update(device.deviceType);
        }

        if (device.id != null && mDatabaseAgent.getDeviceById(device.id) == null) {
            return mDatabaseAgent.insert(device);
        } else {
            return mDatabaseAgent.update(device);
        }
    }

    @Override
    public void setLatestAddDate(long addDate, int addFileType) {
        mLatestAddDate = addDate;
        mAddFileType = addFileType;
    }

    @Override
    public long getLatestAddDate() {
        return mLatestAddDate;
    }

    @Override
    public int getAddFileType() {
        return mAddFileType;
    }

    /**
     * Works only when the first item is audio, and runs on a new low-priority thread. Remote files
     * not yet downloaded are read through the device agent; other files are parsed from their
     * download path. Results with a type are inserted or updated, and a cover is fetched unless
     * name-artist-album.png already exists in the download directory. A missing activity or a
     * missing local file ends the whole loop, not just that item.
     */
    @Override
    public void getMusicInfo(final List<MediaData> list) {
        if (list == null || list.size() <= 0) {
            return;
        }
        String type = list.get(0).getMimeType();
        if (!MimeTypeUtils.isAudio(type)) {
            return;
        }
        Runnable run = new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
                for (int i = 0; i < list.size(); i++) {
                    WdActivity wdActivity = list.get(i).getWdActivity();
                    if (wdActivity == null) {
                        return;
                    }
                    MusicInfo info = null;
                    try {
                        if (!wdActivity.isLocalFile() && !wdActivity.isFileDownloaded()) {
                            Device device = wdActivity.getDevice();
                            if (device != null) {
                                info = getDeviceAgent(device).getMusicInfo(wdActivity, i);
                            }
                        } else {
                            String downloadPath = wdActivity.downloadPath;
                            File file = new File(downloadPath);
                            if (file != null && file.exists()) {
                                info = MP3InfoParserTools.pareseMusicInfo(file, mCacheManager.getDownloadDir(), i);
                            } else {
                                return;
                            }
                        }
                        if (info != null) {
                            if (!StringUtils.isEmpty(info.getType())) {
                                if (mDatabaseAgent.getMusicInfoById(info.generateId()) != null) {
                                    mDatabaseAgent.update(info);
                                } else {
                                    mDatabaseAgent.insert(info);
                                }
                            }
                            String custum = info.getName() + "-" + info.getArtist() + "-" + info.getAlbum() + ".png";
                            File cover = new File(mCacheManager.getDownloadDir(), custum);
                            if (!cover.exists()) {
                                MP3InfoParserTools.getMusicCover(info, mCacheManager.getDownloadDir());
                            }
                        }
                    } catch (Exception e) {
                        Log.e(tag, "get music info execption ", e);
                    }
                }
            }
        };
        new Thread(run).start();
    }

    /**
     * Local devices and files without a device have no remote thumbnail and give null; the same
     * holds for the stream and bitmap variants below.
     */
    @Override
    public File downloadThumbnail(WdFile wdFile, File cachedThumbnail) {
        if (wdFile == null) {
            return null;
        }
        Device device = wdFile.getDevice();
        if (device != null && !device.isLocalDevice()) {
            OrionDeviceAgent deviceAgent = getDeviceAgent(device);
            return deviceAgent != null ? deviceAgent.downloadThumbnail(wdFile, cachedThumbnail) : null;
        }
        return null;
    }

    @Override
    public InputStream downloadThumbnailStream(WdFile wdFile) {
        if (wdFile == null) {
            return null;
        }
        Device device = wdFile.getDevice();
        if (device != null && !device.isLocalDevice()) {
            OrionDeviceAgent deviceAgent = getDeviceAgent(device);
            return deviceAgent != null ? deviceAgent.downloadThumbnailStream(wdFile) : null;
        }
        return null;
    }

    @Override
    public Bitmap downloadThumbnail(WdFile wdFile) {
        if (wdFile == null) {
            return null;
        }
        Device device = wdFile.getDevice();
        if (device != null && !device.isLocalDevice()) {
            OrionDeviceAgent deviceAgent = getDeviceAgent(device);
            return deviceAgent != null ? deviceAgent.downloadThumbnail(wdFile) : null;
        }
        return null;
    }

    @Override
    public File getThumbnailCacheDir(String deviceId, String parentPath) {
        return mCacheManager.getThumbnailCacheDir(deviceId, parentPath);
    }

    @Override
    public boolean hasCheckedDeviceUpgrade() {
        return hasCheckedDeviceUpgrade;
    }

    @Override
    public void setCheckedDeviceUpgrad(boolean checked) {
        hasCheckedDeviceUpgrade = checked;
    }

    /**
     * Rebuilds the shared mUpgradeDevices list from scratch for devices needing new firmware. The
     * agent supplies the new version. An avatar device with no version offered, no internet access
     * and a version below 1.06.05 is offered 1.06.05, unless ignoreDeviceUpgrade is set. Offered
     * devices get firmwareVersion set to the new version.
     */
    @Override
    public List<Device> showDialogForUpgradeDevices(List<Device> upgradeDevices, boolean ignoreDeviceUpgrade) {
        mUpgradeDevices.clear();
        if (upgradeDevices != null && !upgradeDevices.isEmpty()) {
            for (Device device : upgradeDevices) {
                if (device == null) {
                    Log.w(tag, "Device == null found in " + getClass().getSimpleName());
                    continue;
                }
                if (device.checkNewFirmwareNeeded()) {
                    DeviceUpgradeInfo deviceUpgradeInfo = getDatabaseAgent().getDeviceUpgradeInfoById(device.id);
                    String newFirmwareVersion = getNewFirmwareVersion(device);
                    if (newFirmwareVersion == null && device.isAvatarDevice()) {
                        // an avatar device without internet access running a version below 1.06.05 is offered 1.06.05
                        if (!ignoreDeviceUpgrade) {
                            if (!getAvatarDeviceAgent().haveInternetAccess(device)) {
                                String currentRunningVersion = getFirmwareVersion(device);
                                if (currentRunningVersion != null) {
                                    if (StringUtils.versionCompare(currentRunningVersion, "1.06.05") < 0)
                                    {
                                        newFirmwareVersion = "1.06.05";
                                    }
                                }
                            }
                        }
                    }
                    if (!StringUtils.isEmpty(newFirmwareVersion)) {
                        // With no stored record the device is offered. With a record that declined
                        // the check (and ignoreDeviceUpgrade not set), only a different version is
                        // offered; otherwise the last check must be at least 86400 seconds old.
                        // For example a check made 23 hours ago is not offered again, one made 24
                        // hours ago is.
                        boolean offerUpgrade = deviceUpgradeInfo == null;
                        if (!offerUpgrade) {
                            offerUpgrade = deviceUpgradeInfo.getDeclineCheck() && !ignoreDeviceUpgrade ?
                                    !StringUtils.isEquals(deviceUpgradeInfo.mFirmwareVersion, newFirmwareVersion) :
                                    (System.currentTimeMillis() - deviceUpgradeInfo.mLastCheckTime) / 1000 >= 24 * 60 * 60;
                        }

                        if (offerUpgrade) {
                            device.firmwareVersion = newFirmwareVersion;
                            if (!mUpgradeDevices.contains(device)) {
                                mUpgradeDevices.add(device);
                            }
                        }

                    }
                }
            }
        }
        return mUpgradeDevices;
    }

    /**
     * Null or empty input clears the current map in place instead of replacing it; other input
     * replaces the reference, so a later clear empties the map the caller passed in.
     */
    @Override
    public void setResponseErrorInfo(Map<Integer, String> responseErrorInfo) {
        if (responseErrorInfo == null || responseErrorInfo.isEmpty()) {
            if (this.responseErrorInfo != null) {
                this.responseErrorInfo.clear();
            }
        } else {
            this.responseErrorInfo = responseErrorInfo;
        }
    }

    @Override
    public Map<Integer, String> getResponseErrorInfo() {
        return responseErrorInfo;
    }

    @Override
    public WdActivity getShowWarningActivity() {
        return showWarningActivity;
    }

    @Override
    public void setShowWarningActivity(WdActivity activity) {
        showWarningActivity = activity;
    }

    public OrionServerAgentImpl getOrionServerAgent() {
        return mOrionServerAgent;
    }

    @Override
    public IPushServerAgent getPushServerAgent() {
        return mPushServerAgent;
    }

    public WdActivityTaskManagerImpl getTaskManager() {
        return mTaskManager;
    }

    public WdActivityManagerImpl getCacheManager() {
        return mCacheManager;
    }

    @Override
    public MediaAgent getMediaAgent() {
        return mMediaAgent;
    }

    @Override
    public SearchAgent getSearchAgent() {
        return mSearchAgent;
    }

    @Override
    public Device getAvatarDevice() {
        return DeviceManager.getInstance().getHostDevice();
    }

    @Override
    public LocalDevice getKorraDevice() {
        return mKorraDevice;
    }

    @Override
    public void setKorraDevice(LocalDevice device) {
        mKorraDevice = device;
    }

    @Override
    public List<Device> getSelectedDevices() {
        return mSelectedDevices;
    }

    @Override
    public AvatarDeviceAgent getAvatarDeviceAgent() {
        return mAvatarDeviceAgent;
    }

    @Override
    public KorraUtilAgent getKorraDeviceAgent() {
        return mKorraDeviceAgent;
    }

    @Override
    public ShareLinkingAgent getShareLinkAgent() {
        return mShareLinkAgent;
    }

    @Override
    public SystemFirmwareAgentImpl getSystemFirmwareAgent() {
        return mSystemFirmwareAgent;
    }

    @Override
    public SystemReportingAgentImpl getSystemReportingAgent() {
        return mSystemReportingAgent;
    }

	@Override
	public void setCastVideoActivity(WdActivity castVideoActivity) {
		this.castVideoActivity = castVideoActivity;
	}

	@Override
	public WdActivity getCastVideoActivity() {
		return castVideoActivity;
	}

	/**
	 * Puts browsing, selection and dialog state back to start values, then shuts down ThreadPool
	 * and stops the sync loop. The selection lists are cleared in place while the two
	 * AtomicIntegers are replaced. Each phase catches its own errors, so a failure while clearing
	 * state still lets the pool shut down and the sync stop.
	 */
	@Override
	public void reset() {
		try {
			mRestoreDevice = null;
			mCurrentLocalFolderId = "root";
			mCurrentActivityId = "root";
			mCurrentChildLocalFolderId = null;
			mCurrentChildActivityId = null;
			mCurrentAction = null;
			fileOpening = null;
			sharePhotoFile = null;
			cachedFileModifyDate = 0L;
			if (mSelectedWdFiles != null) mSelectedWdFiles.clear();
			if (mSelectedLocals != null) mSelectedLocals.clear();
			if (mSelectedWdActivities != null) mSelectedWdActivities.clear();
			if (mSelectedPhotos != null) mSelectedPhotos.clear();
			if (mFailedWdActivities != null) mFailedWdActivities.clear();
			if (mSelectedSDCardFiles != null) mSelectedSDCardFiles.clear();
			if (mSelectedUpgradeDevices != null) mSelectedUpgradeDevices.clear();
			if (mSelectedDevices != null) mSelectedDevices.clear();
			if (mNeedCheckTotalSizeMap != null) mNeedCheckTotalSizeMap.clear();
			if (mAssignTaskList != null) mAssignTaskList.clear();
			mMoveType = new AtomicInteger(-1);
			mCurrentList = new AtomicInteger(GlobalConstant.MoveType.DEVICE_LIST);
			mCurrentSDCardFullPath = null;
			mParentSDCardPosition = 0;
			mMoveListParentPosition = 0;
			mMoveListCurrentPosition = 0;
			if (responseErrorInfo != null) responseErrorInfo.clear();
			showWarningActivity = null;
			hasCheckedDeviceUpgrade = false;
		} catch (Exception e) {
			Log.e(tag, "rest exception ", e);
		}
		try {
			ThreadPool.shutdown();
		} catch (Exception e) {
			Log.e(tag, "shutdown ThreadPool exception ", e);
		}
		
		// Sets the flag directly rather than through cancelSync, so the future is cancelled even
		// when the flag was already false.
		mContinueSyncFile.set(false);
		if (mFuture != null) {
			try {
				mFuture.cancel(true);
			} catch (Exception e) {
				Log.e(tag, "cancel async task exception ", e);
			}
		}
	}

	/**
	 * Drops the clients before stopping the server, then forgets the server so
	 * startStreamProxyServer builds a new one.
	 */
	@Override
	public void closeStreamProxyServer() {
		if (mStreamProxyServer != null) {
			clearProxyClient();
			mStreamProxyServer.stop();
			mStreamProxyServer = null;
		}
	}

	/**
	 * A running server is reused; otherwise a new one is created on the fixed port and started
	 * with this manager, replacing any stopped instance.
	 */
	@Override
	public void startStreamProxyServer() {
		if (mStreamProxyServer != null && mStreamProxyServer.isStreamProxyRunning())
			return;
		mStreamProxyServer = new StreamProxyServer(GlobalConstant.STREAM_PROXY_SERVER_PORT);
		mStreamProxyServer.start(this);
	}

	@Override
	public void setCurrentShareFolder(WdActivity mCurrentShare) {
		this.mCurrentShare = mCurrentShare;
	}

	@Override
	public WdActivity getCurrentShareFolder() {
		return mCurrentShare;
	}

	@Override
	public boolean isWdActivityExist(String deviceId, String uploadPath, String fullPath,
			String activityType) {
		return mDatabaseAgent.isWdActivityExist(deviceId, uploadPath, fullPath, activityType);
	}

	@Override
	public List<LocalUser> getDeviceUsers(Device device) throws ResponseException {
		return getDeviceAgent(device).getDeviceUsers(device);
	}

	@Override
	public boolean deleteUser(Device device, String userName) throws ResponseException {
		return getDeviceAgent(device).deleteUser(device, userName);
	}

	@Override
	public boolean addUser(Device device, String userName, String password, String fullName) throws ResponseException {
		return getDeviceAgent(device).addUser(device, userName, password, fullName);
	}

	@Override
	public Boolean isDeviceOnboarded(LocalDevice device) throws ResponseException {
		return true;
	}

	/**
	 * Uploads that are not auto-uploads may run on any network once a device is given;
	 * auto-uploads follow the backup network setting.
	 */
	@Override
	public boolean isWdActivityCanUpload(Device device, WdActivity activity) {
		if (device == null) {
			return false;
		}
		if (activity.autoUpload) {
			return canBackupInCurrentNetwork();
		}
		return true;
	}

	/**
	 * Without connectivity nothing may back up; under WIFI_ONLY only Wi-Fi counts.
	 */
	@Override
	public boolean canBackupInCurrentNetwork() {
		if (getNetworkManager() != null && getNetworkManager().hasConnectivity()) {
			// setting 0 means backup over Wi-Fi only
			if (AutoBackupManager.getBackupNetWorkSetting(mContext) == AutoBackupManager.WIFI_ONLY) {
				return getNetworkManager().hasWifi();
			}
			return getNetworkManager().hasConnectivity();
		}
		return false;
	}

	@Override
	public boolean isEulaAccepted(LocalDevice device, DeviceType type) throws ResponseException {
		return orion36Agent.isEulaAccepted(device, type);
	}

	@Override
	public boolean updateUser(Device device, String userName, String password, String fullName, boolean isAdmin) throws ResponseException {
		return orion36Agent.updateUser(device, userName, password, fullName, isAdmin);
	}

	@Override
	public boolean acceptEula(Device device) throws ResponseException {
		return orion36Agent.acceptEula(device);
	}

	/**
	 * Copies the three server addresses from the configuration into the photo, Orion and push
	 * agents.
	 */
	public void initAgents() {
		mWdPhotoServerAgent.setServerAddress(mConfiguration.mionetServer);
		mOrionServerAgent.setOrionServer(mConfiguration.orionServer);
		mPushServerAgent.setPushServer(mConfiguration.pushServer);
	}

	// type 1 registers a new recipient, 2 updates the token, anything else deletes the recipient;
	// a registration or update the server does not take throws
	@Override
	public void updatePushToken(String token, int type) throws Exception {
		// Nothing happens without a stored account address. The recipient id is kept in the
		// configuration through setRecipientID and read back for updates and deletes.
		String myCloudEmailAddress = getMyCloudEmailAddress();
		if (!TextUtils.isEmpty(myCloudEmailAddress)) {
			if (type == IPushServerAgent.REG_TYPE_NEW) {
				String recipientId = mPushServerAgent.createRecipientID(token, mContext.getPackageName(), "android",
						myCloudEmailAddress);
				if (!TextUtils.isEmpty(recipientId)) {
					mPushServerAgent.setRecipientID(recipientId, getConfiguration());
				} else {
					Log.w(tag, "RecipientID is empty");
					throw new ResponseException(GlobalConstant.StatusCodeConstant.UNKNOWN_EXCEPTION, "RecipientID is empty");
				}
			} else if (type == IPushServerAgent.REG_TYPE_UPDATE) {
				if (!mPushServerAgent.updateRecipientID(mPushServerAgent.getRecipientID(getConfiguration()),
						getMyCloudEmailAddress(), token)) {
					throw new ResponseException(GlobalConstant.StatusCodeConstant.UNKNOWN_EXCEPTION, "Recipient update failed");
				}
			} else {
				mPushServerAgent.deleteRecipientID(mPushServerAgent.getRecipientID(getConfiguration()),
						getMyCloudEmailAddress());
			}
		} else {
			Log.w(tag, "No mycloud account for this user to register for push notification");
		}
	}

	/**
	 * Reads the encrypted value stored under wdmycloud.input1 in the default shared preferences
	 * and decrypts it; an absent key passes the empty default to decrypt.
	 */
	private String getMyCloudEmailAddress() {
		return AesCryptoUtils.decrypt(getConfiguration().getDefaultSharedPreferences().getString("wdmycloud.input1", ""));
	}

	@Override
	public void initTestDb() {
	}

	@Override
	public void pauseDownLoad() {
	}

	@Override
	public void resumeDownLoad() {
	}
	
	/**
	 * Holds one agent instance per key, created once by createDeviceAgent and shared by every
	 * caller. The key is the type string, except for the Orion35G agent, which is stored under
	 * "orion".
	 */
	class DeviceAgentFactory {
		private ConcurrentHashMap<String, OrionDeviceAgent> cachedOrionDeviceAgent = new ConcurrentHashMap<String , OrionDeviceAgent>();
		
		/**
		 * A key with no agent gives null; only a null key throws.
		 */
		OrionDeviceAgent getDeviceAgent(String deviceAgentKey) {
			if (deviceAgentKey == null) {
				throw new IllegalStateException("Device agent create exception, please check parameters first!!!");
			}
			return cachedOrionDeviceAgent.get(deviceAgentKey);
		}
		
		/**
		 * A null device gets the "orion" agent; a device without a type or type string throws.
		 */
		OrionDeviceAgent getDeviceAgent(Device device) {
			if (device == null) {
				return getDeviceAgent("orion");
			}
			if (device.deviceType == null || device.deviceType.type == null) {
				throw new IllegalStateException("Device agent create exception, please check parameters first!!!");
			}
			return getDeviceAgent(device.deviceType.type);
		}
		
		/**
		 * Creates one agent per entry of DeviceType.TYPE_DEVICE_AGENTS by reflection with its
		 * no-argument constructor and wires in the shared managers. A class that fails to load or
		 * construct is logged and skipped, so its key stays empty and later lookups for it return
		 * null.
		 */
		void createDeviceAgent() {
			if (DeviceType.TYPE_DEVICE_AGENTS == null || DeviceType.TYPE_DEVICE_AGENTS.length <= 0) {
				throw new IllegalStateException("device agent create exception ,no deviec agent be created!");
			}
			
			for (String tcsDeviceType : DeviceType.TYPE_DEVICE_AGENTS) {
				try {
					// The class name is built from the type, for example "Orion35G" gives
					// com.selrovik.wd2go.core.impl.Orion35GDeviceAgentImpl; renaming an agent class
					// breaks this lookup.
					Class<?> tcsClasses = Class.forName("com.selrovik.wd2go.core.impl." + tcsDeviceType + "DeviceAgentImpl");
					OrionDeviceAgent agentInterface;
					if (tcsClasses != null && (agentInterface = (OrionDeviceAgent) tcsClasses.newInstance()) != null) {
						agentInterface.setNetworkManager(mNetworkManager);
				    	agentInterface.setCacheManager(mCacheManager);
				    	agentInterface.setDatabaseAgent(mDatabaseAgent);
				    	agentInterface.setDownloadManager(mTaskManager);
				    	agentInterface.setWdFilesApplication(mContext);
				    	// Only the Orion35G agent receives the Orion server agent.
				    	if (StringUtils.isEquals(tcsDeviceType, "Orion35G")) {
				    		((Orion35GDeviceAgentImpl)agentInterface).setOrionServerAgent(mOrionServerAgent);
				    		cachedOrionDeviceAgent.put("orion", agentInterface);
				    	}else{
				    		cachedOrionDeviceAgent.put(tcsDeviceType, agentInterface);
				    	}
								
					}
				} catch (Exception e) {
					Log.e(tag, "create " + tcsDeviceType + "AgentImpl exception", e);
				}
			}
		}
	}
	
	/**
	 * Walks a local folder tree for one upload. Each file and subfolder becomes an Upload row
	 * whose id comes from the upload device, the local path, the remote path and the type, and
	 * each folder's counts and sizes add up its files and subfolders. A cancel stops the walk, and
	 * parseAndGenerateUpload then returns null; otherwise resetAllUploadActivity is called on the
	 * root before it is returned.
	 */
	private class GenerateUpload {
		private WdActivity rootActivity;
		private AtomicBoolean mIsCancelled;
		GenerateUpload(WdActivity activity, AtomicBoolean isCanceling) {
			rootActivity = activity;
			mIsCancelled = isCanceling;
		}
		
		public WdActivity parseAndGenerateUpload() throws ResponseException {
			parser(rootActivity, mIsCancelled);
			if (mIsCancelled.get()) {
				return null;
			}
			mDatabaseAgent.resetAllUploadActivity(rootActivity);
			return rootActivity;
		}
		
		/**
		 * Files are handled before subfolders. Each subfolder is inserted, parsed recursively, and
		 * only then added to its parent's totals, so a folder's size includes everything below it.
		 * Dot-prefixed names are skipped. For example, a folder with files of 10 and 20 bytes and
		 * a subfolder holding 5 bytes ends with size 35, fileCount 2 and folderCount 1.
		 */
		private void parser(WdActivity parentActivity, AtomicBoolean mIsCancelled) {
			// A cancelled walk returns before this folder's totals and status are written.
			if (mIsCancelled.get()) {
				return;
			}
			String uploadPath = parentActivity.downloadPath;
			File parent = new File(uploadPath);
			List<File> folders = new ArrayList<File>();
			List<WdActivity> insertedFolders = new ArrayList<WdActivity>();
			if (parent.exists() && parent.isDirectory()) {
				File[] netImages = parent.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						return !filename.startsWith(".");
					}
				});
				if (netImages != null) {
					WdActivity subActivity = null;
					for (File node : netImages) {
						if (node.isDirectory()) {
							folders.add(node);
							continue;
						}
						subActivity = getBaseWdActivity(parentActivity, node);
						if (subActivity != null) {
							parentActivity.fileCount++;
							parentActivity.downloadFileCount++;
							
							parentActivity.downloadSize += subActivity.downloadSize;
							parentActivity.size += subActivity.size;
							mDatabaseAgent.insertOrUpdateWdActivity(subActivity);
						}
					}
				}
		
				WdActivity subActivity = null;
				for (File node : folders) {
					subActivity = getBaseWdActivity(parentActivity, node);
					if (subActivity != null) {
						mDatabaseAgent.insertOrUpdateWdActivity(subActivity);
						insertedFolders.add(subActivity);
						
						parser(subActivity, mIsCancelled);
					}
				}
			}
			
			for (WdActivity subActivity : insertedFolders) {
				parentActivity.folderCount++;
				parentActivity.downloadFolderCount++;
				
				parentActivity.size += subActivity.size;
				parentActivity.downloadSize += subActivity.downloadSize;
			}
			// Every folder row handled here, the root included, is saved with status CANCELED, the
			// same status getBaseWdActivity gives file rows.
			parentActivity.status = GlobalConstant.WdActivityStatus.CANCELED;
			
			if (Log.DEBUG.get()) Log.d(tag, "generate upload " + parentActivity + ",,id: " + parentActivity.id);
			mDatabaseAgent.update(parentActivity);
		}
		
		/**
		 * The upload path is the parent's path plus the file name with exactly one slash between
		 * them; parent /up/ or /up with a.jpg both give /up/a.jpg. Files take their length as
		 * size; folders start at 0 and parser fills them in.
		 */
		private WdActivity getBaseWdActivity(WdActivity parentActivity, File file) {
			WdActivity activity = new WdActivity();
			activity.deviceId = parentActivity.deviceId;
			activity.uploadDeviceId = parentActivity.getUploadDevice().id;
			
			activity.fullPath = file.getAbsolutePath();
			activity.downloadPath = file.getAbsolutePath();
			activity.name = file.getName();
			if (parentActivity.uploadPath.endsWith("/")) {
				activity.uploadPath = parentActivity.uploadPath + file.getName();
			} else {
				activity.uploadPath = parentActivity.uploadPath + "/" + file.getName();
			}
			activity.size = 0L;
			activity.downloadSize = 0L;
			if (file.isFile()) {
				activity.size = file.length();
				activity.downloadSize = file.length();
				activity.isFolder = false;
			} else {
				activity.isFolder = true;
			}
			activity.uploadSize = 0L;
			// Created and modified dates are both copied from the parent's createdDate rather than
			// read from the file.
			activity.createdDate = parentActivity.createdDate;
			activity.modifiedDate = parentActivity.createdDate;
			activity.status = GlobalConstant.WdActivityStatus.CANCELED;
			activity.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
			activity.uploadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;

			activity.activityType = "Upload";
			activity.activityDate = new Date().getTime();
			activity.mDatabaseAgent = parentActivity.mDatabaseAgent;
			activity.setDevice(parentActivity.getDevice());
			activity.setUploadDevice(parentActivity.getUploadDevice());
			// For upload devices where isGoogleDrive() is true, the chain of name lengths is
			// extended; for example parent "3" and name a.jpg give "3-5".
			if (activity.getUploadDevice().isGoogleDrive()) {
				activity.googleNameLength = parentActivity.googleNameLength + "-" + activity.name.length();
			}
			
			activity.id = WdActivity.generateUploadWdActivityId(activity.uploadDeviceId, activity.fullPath, activity.uploadPath, activity.activityType);
			
			activity.parentId = parentActivity.id;
			
			// Every row points to the root's upload target, taken from rootActivity rather than
			// from the direct parent.
			activity.uploadRootParentObjectId = this.rootActivity.uploadRootParentObjectId;
			activity.uploadRootParentFullpath = this.rootActivity.uploadRootParentFullpath;
			
			return activity;
		}
	}
    
}
