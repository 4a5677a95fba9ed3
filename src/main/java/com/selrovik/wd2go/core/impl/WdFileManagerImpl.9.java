package com.selrovik.wd2go.core.impl;

import android.text.TextUtils;

import com.selrovik.wd2go.Configuration;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.autobackup.AutoBackupManager;
import com.selrovik.wd2go.core.IPushServerAgent;
import com.selrovik.wd2go.core.OrionDeviceAgent;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.http.StreamProxyServer;
import com.selrovik.wd2go.model.ActionDoingSet;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.model.LocalDevice;
import com.selrovik.wd2go.model.LocalUser;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.model.camera.Camera;
import com.selrovik.wd2go.util.AesCryptoUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;
import com.selrovik.wd2go.util.ThreadPool;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class WdFileManagerImpl implements Configuration.ConfigListener, WdFileManager,
		NetworkManagerImpl.NetworkTypeChangeListener {
	private static final String tag = Log.getTag(WdFileManagerImpl.class);

	private final Configuration mConfiguration;
	private final WdFilesApplication mContext;

	NetworkManagerImpl mNetworkManager;
	DatabaseAgentImpl mDatabaseAgent;
	WdActivityManagerImpl mCacheManager;
	WdActivityTaskManagerImpl mTaskManager;
	private WdPhotoServerAgentImpl mWdPhotoServerAgent;
	private OrionServerAgentImpl mOrionServerAgent;
	private IPushServerAgent mPushServerAgent;
	public Orion36GAgentImpl orion36Agent = null;

	protected volatile Future<?> mFuture;
	protected final AtomicBoolean mContinueSyncFile = new AtomicBoolean(false);

	private StreamProxyServer mStreamProxyServer;
	private Device mRestoreDevice;
	private WdActivity mCurrentShare;

	// A common browsing path
	private String mCurrentLocalFolderId = "root";
	private String mCurrentActivityId = "root";

	private String mCurrentChildLocalFolderId;
	private String mCurrentChildActivityId;
	private ActionDoingSet mCurrentAction;

	private WdActivity fileOpening;
	private WdFile sharePhotoFile;
	private long cachedFileModifyDate = 0L;

	private List<WdFile> mSelectedWdFiles = new ArrayList<WdFile>();
	private List<WdActivity> mSelectedLocals = new ArrayList<WdActivity>();
	private List<WdActivity> mSelectedWdActivities = new ArrayList<WdActivity>();
	private List<Camera> mSelectedPhotos = new ArrayList<Camera>();
	private List<WdActivity> mFailedWdActivities = new ArrayList<WdActivity>();
	private List<WdActivity> mSelectedSDCardFiles = new ArrayList<WdActivity>();
	private List<Device> mSelectedUpgradeDevices = new ArrayList<Device>();
	private List<Device> mSelectedDevices = new ArrayList<Device>();
	private String mCurrentSDCardFullPath;
	private ConcurrentHashMap<String, List<WdFile>> mNeedCheckTotalSizeMap = new ConcurrentHashMap<String, List<WdFile>>();

	private Map<Integer, String> responseErrorInfo;

	private List<WdActivity> mAssignTaskList = new ArrayList<WdActivity>();

	private AtomicInteger mMoveType = new AtomicInteger(-1);

	private AtomicInteger mCurrentList = new AtomicInteger(919);
	
	private int mParentSDCardPosition;
	
	private int mMoveListParentPosition;
	private int mMoveListCurrentPosition;
	
	private boolean hasCheckedDeviceUpgrade;
	private WdActivity showWarningActivity;

	@Override
	public void setCastVideoActivity(WdActivity castVideoActivity) {
		this.castVideoActivity = castVideoActivity;
	}

	@Override
	public WdActivity getCastVideoActivity() {
		return castVideoActivity;
	}

	private WdActivity castVideoActivity;

	/**
	 * Selections, browse position and move state go back to their start values. A failure inside
	 * the first block stops the remaining clears but not the thread pool shutdown or the task
	 * cancel.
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
			// New instances are created rather than reset in place, so anything holding the old
			// objects keeps the old values.
			mMoveType = new AtomicInteger(-1);
			mCurrentList = new AtomicInteger(919);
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
		
		// The flag is cleared before cancelling so the sync loop sees the stop even if the
		// interrupt is missed.
		mContinueSyncFile.set(false);
		if (mFuture != null) {
			try {
				mFuture.cancel(true);
			} catch (Exception e) {
				Log.e(tag, "cancel async task exception ", e);
			}
		}
	}

	@Override
	public void closeStreamProxyServer() {
		// Proxy clients are cleared before the server stops.
		if (mStreamProxyServer != null) {
			clearProxyClient();
			mStreamProxyServer.stop();
			mStreamProxyServer = null;
		}
	}

	/**
	 * A running server is kept; otherwise a new one on port 9999 replaces any stopped instance.
	 */
	@Override
	public void startStreamProxyServer() {
		if (mStreamProxyServer != null && mStreamProxyServer.isStreamProxyRunning())
			return;
		mStreamProxyServer = new StreamProxyServer(9999);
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

	/**
	 * Always true, whatever the device.
	 */
	@Override
	public Boolean isDeviceOnboarded(LocalDevice device) throws ResponseException {
		return true;
	}

	/**
	 * Only auto uploads depend on the network setting; manual uploads are allowed whenever a
	 * device is given. The activity must not be null.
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

	@Override
	public boolean canBackupInCurrentNetwork() {
		if (getNetworkManager() != null && getNetworkManager().hasConnectivity()) {
			// setting 0 means backup over Wi-Fi only
			if (AutoBackupManager.getBackupNetWorkSetting(mContext) == 0) {
				return getNetworkManager().hasWifi();
			}
			// Any setting other than 0 allows backup over any connection.
			return getNetworkManager().hasConnectivity();
		}
		return false;
	}

	/**
	 * orion36Agent starts as null and must be assigned before these calls.
	 */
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
	 * The three agents must already exist; this only copies server addresses from the
	 * configuration.
	 */
	public void initAgents() {
		mWdPhotoServerAgent.setServerAddress(mConfiguration.mionetServer);
		mOrionServerAgent.setOrionServer(mConfiguration.orionServer);
		mPushServerAgent.setPushServer(mConfiguration.pushServer);
	}

	// type 1 registers a new recipient, 2 updates the token, anything else deletes the recipient
	@Override
	public void updatePushToken(String token, int type) throws Exception {
		String myCloudEmailAddress = getMyCloudEmailAddress();
		if (!TextUtils.isEmpty(myCloudEmailAddress)) {
			// The recipient ID is stored only when the server returns a non-empty one.
			if (type == 1) {
				String recipientId = mPushServerAgent.createRecipientID(token, mContext.getPackageName(), "android",
						myCloudEmailAddress);
				if (!TextUtils.isEmpty(recipientId)) {
					mPushServerAgent.setRecipientID(recipientId, getConfiguration());
				} else {
					Log.w(tag, "RecipientID is empty");
				}
			} else if (type == 2) {
				mPushServerAgent.updateRecipientID(mPushServerAgent.getRecipientID(getConfiguration()),
						getMyCloudEmailAddress(), token);
			} else {
				mPushServerAgent.deleteRecipientID(mPushServerAgent.getRecipientID(getConfiguration()),
						getMyCloudEmailAddress());
			}
		} else {
			Log.w(tag, "No mycloud account for this user to register for push notification");
		}
	}

	/**
	 * An empty stored value means no account, and updatePushToken then does nothing but log.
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
	
	class DeviceAgentFactory {
		private ConcurrentHashMap<String, OrionDeviceAgent> cachedOrionDeviceAgent = new ConcurrentHashMap<String , OrionDeviceAgent>();
		
		OrionDeviceAgent getDeviceAgent(String deviceAgentKey) {
			if (deviceAgentKey == null) {
				throw new IllegalStateException("Device agent create exception, please check parameters first!!!");
			}
			// Returns null for a type that was never created.
			return cachedOrionDeviceAgent.get(deviceAgentKey);
		}
		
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
		 * Must run after the network, cache, database and task managers are set, since they are
		 * injected only at creation. A type whose class fails to load is logged and skipped, and
		 * lookups for it then return null.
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
				    	if (StringUtils.isEquals(tcsDeviceType, "Orion35G")) {
				    		((Orion35GDeviceAgentImpl)agentInterface).setOrionServerAgent(mOrionServerAgent);
				    		// Orion35G is stored under "orion", the key used when no device is
				    		// given.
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
	
	private class GenerateUpload {
		private WdActivity rootActivity;
		private AtomicBoolean mIsCancelled;
		GenerateUpload(WdActivity activity, AtomicBoolean isCanceling) {
			rootActivity = activity;
			mIsCancelled = isCanceling;
		}
		
		/**
		 * Walks the local folder tree under the root's downloadPath, stores an upload activity for
		 * every file and folder, and returns null if cancelled, leaving the rows written so far
		 * without the final resetAllUploadActivity.
		 */
		public WdActivity parseAndGenerateUpload() throws ResponseException {
			parser(rootActivity, mIsCancelled);
			if (mIsCancelled.get()) {
				return null;
			}
			mDatabaseAgent.resetAllUploadActivity(rootActivity);
			return rootActivity;
		}
		
		/**
		 * A cancel is checked only on entry, so a folder already being scanned still finishes its
		 * own files. An early return also skips the status and update at the end.
		 */
		private void parser(WdActivity parentActivity, AtomicBoolean mIsCancelled) {
			if (mIsCancelled.get()) {
				return;
			}
			String uploadPath = parentActivity.downloadPath;
			File parent = new File(uploadPath);
			List<File> folders = new ArrayList<File>();
			List<WdActivity> insertedFolders = new ArrayList<WdActivity>();
			if (parent.exists() && parent.isDirectory()) {
				// Names starting with "." are skipped, so hidden files and folders are never
				// uploaded.
				File[] netImages = parent.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						return !filename.startsWith(".");
					}
				});
				// listFiles returns null on an I/O error; the folder is then stored as empty
				// rather than failing.
				if (netImages != null) {
					WdActivity subActivity = null;
					// Files are counted first and subfolders only after, so each folder's totals
					// come from children that are already complete.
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
						
						// The recursion runs before this folder adds the subfolder's size, so
						// nested sizes roll up. For example, files of 10 and 5 bytes in a/b give b
						// 15, then a 15 plus a's own files.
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
			// This still runs when the path is missing or not a directory, so such a folder is
			// stored with zero counts.
			parentActivity.status = -1;
			
			if (Log.DEBUG.get()) Log.d(tag, "generate upload " + parentActivity + ",,id: " + parentActivity.id);
			mDatabaseAgent.update(parentActivity);
		}
		
		private WdActivity getBaseWdActivity(WdActivity parentActivity, File file) {
			WdActivity activity = new WdActivity();
			activity.deviceId = parentActivity.deviceId;
			activity.uploadDeviceId = parentActivity.getUploadDevice().id;
			
			activity.fullPath = file.getAbsolutePath();
			activity.downloadPath = file.getAbsolutePath();
			activity.name = file.getName();
			// Avoids a doubled slash: "/up/" + "x" and "/up" + "x" both give "/up/x".
			if (parentActivity.uploadPath.endsWith("/")) {
				activity.uploadPath = parentActivity.uploadPath + file.getName();
			} else {
				activity.uploadPath = parentActivity.uploadPath + "/" + file.getName();
			}
			// Folders start at size 0; their totals are filled in by parser after recursion.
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
			activity.createdDate = parentActivity.createdDate;
			activity.modifiedDate = parentActivity.createdDate;
			activity.status = -1;
			activity.downloadStatus = 0;
			activity.uploadStatus = -2;

			activity.activityType = "Upload";
			activity.activityDate = new Date().getTime();
			activity.mDatabaseAgent = parentActivity.mDatabaseAgent;
			activity.setDevice(parentActivity.getDevice());
			activity.setUploadDevice(parentActivity.getUploadDevice());
			// Builds a dash-joined chain of name lengths from the root down. For example, a parent
			// value "3" and the name "img.jpg" give "3-7".
			if (activity.getUploadDevice().isGoogleDrive()) {
				activity.googleNameLength = parentActivity.googleNameLength + "-" + activity.name.length();
			}
			
			// The id depends only on upload device, full path, upload path and type, so rescanning
			// the same tree yields the same ids and insertOrUpdateWdActivity updates rows instead
			// of adding duplicates.
			activity.id = WdActivity.generateUploadWdActivityId(activity.uploadDeviceId, activity.fullPath, activity.uploadPath, activity.activityType);
			
			activity.parentId = parentActivity.id;
			
			// Every node copies the root's upload parent fields, not its direct parent's.
			activity.uploadRootParentObjectId = this.rootActivity.uploadRootParentObjectId;
			activity.uploadRootParentFullpath = this.rootActivity.uploadRootParentFullpath;
			
			return activity;
		}
	}
}
