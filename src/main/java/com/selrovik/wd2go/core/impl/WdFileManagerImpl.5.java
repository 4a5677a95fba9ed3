package com.selrovik.wd2go.core.impl;
import android.text.TextUtils;
import com.selrovik.wd2go.Configuration;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.DatabaseAgent;
import com.selrovik.wd2go.core.OrionDeviceAgent;
import com.selrovik.wd2go.core.ScreenRefreshListener;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.http.AbstractHttpClient;
import com.selrovik.wd2go.http.StreamProxyServer;
import com.selrovik.wd2go.model.AutoSyncResultSet;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.model.LocalDevice;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.util.CompareUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 
 * Content Manager for Android
 * 
 */
public class WdFileManagerImpl implements Configuration.ConfigListener, WdFileManager,
		NetworkManagerImpl.NetworkTypeChangeListener {

	private static final String tag = Log.getTag(WdFileManagerImpl.class);

	/** The application of this manager. */
	private final WdFilesApplication mContext;

	/** The configuration of the application. */
	private final Configuration mConfiguration;

	/** The manager for all of the databases. */
	DatabaseAgentImpl mDatabaseAgent;

	/** Notify to UI displayed of the refreshed screen. */
	private ScreenRefreshListener screenRefreshListener;

	/** The network manager. */
	NetworkManagerImpl mNetworkManager;

	/** The activity cache manager. */
	WdActivityManagerImpl mCacheManager;

	private OrionServerAgentImpl mOrionServerAgent;

	WdActivityTaskManagerImpl mTaskManager;

	private StreamProxyServer mStreamProxyServer;

	/**
	 * One permit, so at most one clip can hold it. autoSync never acquires it; it only reads
	 * availablePermits and backs off while a clip holds the permit.
	 */
	private final Semaphore mClippingSemaphore = new Semaphore(1);

	private List<Device> mSingInDevices = new ArrayList<Device>();

	/** The default http client. */
	private AbstractHttpClient mDefaultHttpClient;

	public Orion36GAgentImpl orion36Agent = null;
	
	/**
	 * Starts false, so autoSync returns at its first root until this is set to true.
	 */
	protected final AtomicBoolean mContinueSyncFile = new AtomicBoolean(false);
	
	/**
	 * One-shot flag: the first root whose sync returns a result is marked for reset, then the flag
	 * is cleared.
	 */
	private boolean forceResync = false;
	
	/**
	 * Syncs every clipped root against the Orion device. Any failure on one root is logged and the
	 * loop moves on to the next root. Cancelling or a running clip stops the whole pass, not just
	 * the current root.
	 */
	private void autoSync() {
        Log.d(tag, "--------start auto sync--------");
        OrionDeviceAgent orionDeviceAgent = getDeviceAgent("orion");
        if (orionDeviceAgent == null) {
            Log.w(tag, "mOrionDeviceAgent is NULL");
            return;
        }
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
    			// Checked per root so a cancel takes effect between roots; it returns rather than
    			// skipping this root.
    			if (!mContinueSyncFile.get()) {
    				Log.d(tag, "cancel sync for path " + root.fullPath);
    				return;
    			}
                // A clip may start while the loop runs, so the permit is checked again before each
                // root.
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
                    	// Errors other than 404 are only logged, and the tree sync below still
                    	// runs with the stored start time.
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

                    // The folder is gone on the device, so its clip is dropped. The parent is
                    // flushed even if unlinking fails. This branch refreshes the screen itself
                    // because the continue skips the refresh at the end of the loop.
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
                    // A start time of 0 means no sync is requested, so syncRet stays null and the
                    // root is skipped.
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
                        if (root != null) {
                            // The start time is written to a freshly loaded row, and only when the
                            // row exists and the new start time is nonzero.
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
                        // A deleted item has its pending task dropped before its clip record and
                        // link are removed.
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
    							// The stale cached copy of a file is deleted before queuing, so
    							// the task downloads it again; folders have no single cache file.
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
    							activity.status = -3;
    							activity.downloadStatus = -3;
    							activity.uploadStatus = -3;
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
                        // A 404 means the file was removed on the device; other errors leave file
                        // null and nothing happens for this root.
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
                        // The stored download record is compared with the device copy; a new
                        // download is set up only when they differ.
                        WdActivity download = mDatabaseAgent.getWdActivityDownload(root.deviceId,
                                root.downloadPath);
                        if (download != null && !CompareUtils.compareFile(file, download)) {
                            notifyRefresh = true;
                            // The new record takes the device metadata but keeps the stored id,
                            // parent, status, path and type, so the update overwrites the existing
                            // row.
                            WdActivity clipped = new WdActivity(file);
                            clipped.id = download.id;
                            clipped.parentId = download.parentId;
                            clipped.downloadStatus = download.downloadStatus;
                            clipped.fullPath = download.fullPath;
                            clipped.downloadPath = download.uploadPath;
                            clipped.activityType = download.activityType;
                            // The download size is reset to 0 so the queued task starts from the
                            // beginning.
                            clipped.downloadSize = 0L;
                            clipped.activityDate = System.currentTimeMillis();
                            try {
                                mCacheManager.verifyAvailableSizeForFileClip(clipped.size, false);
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
                                clipped.status = -3;
                                clipped.downloadStatus = -3;
                                clipped.uploadStatus = -3;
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
            if (notifyRefresh && screenRefreshListener != null) {
                screenRefreshListener.onRefresh(root.fullPath);
            }
        }
        Log.d(tag, "-----------end sync---------------");
    }
	
	@Override
	public void clearProxyClient() {
		// Does nothing when no proxy server exists.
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

	@Override
	public String getStreamingUrl(WdFile wdFile) throws ResponseException {
        Device device = wdFile.getDevice();
        if(device == null) {
        	// A file without a device cannot be streamed and is reported as error 668.
        	throw new ResponseException(668);
        }
        try {

			return getDeviceAgent(device).getStreamingUrl(wdFile);
			
		} catch (UnsupportedEncodingException e) {
			Log.e(tag, e.getMessage(), e);
			// The encoding error is wrapped so callers only handle ResponseException.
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

	@Override
	public List<Device> getEmailDevices() {
		// Returns the stored list itself, not a copy.
		return mSingInDevices;
	}

	@Override
	public void setEmailDevices(List<Device> devices) {
		// Keeps the caller's list as given, so later changes to it are seen here.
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

	@Override
	public void abortAllRequest() {
		if (mDefaultHttpClient != null)
			mDefaultHttpClient.abortAllResponse();
	}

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

	@Override
	public WdActivity getClippedByPath(WdActivity activity) {
		// This sets the caller's activity type to "Download" as a side effect.
		activity.activityType = "Download";
		String downloadPath = activity.downloadPath;
		// With no download path, the lookup uses the path of a generated cache file; the
		// activity's own downloadPath is left unchanged.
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

	@Override
	public void initDemoDevice() {
		String tserverUrl = mOrionServerAgent.getOrionServer();
		
		Device device = null;
		String deviceUserId = null;
		String deviceUserAuth = null;
		String deviceName = null;
		String orionDeviceId = null;
		// The server URL picks the resource set: "stage7web" is tested first, then "betaweb" or
		// "stage10", else the default. getDemoDevice must use the same order.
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
		
			// Nothing is written unless the demo cache database is open; with another database
			// this method only builds an unsaved device.
			if (StringUtils.isEquals(mDatabaseAgent.getDatabaseName(), "wd-files-demo-cache.db")) {
				if(mDatabaseAgent.getDeviceTypeById(deviceType.id) == null)
					mDatabaseAgent.insert(deviceType);
				else
					mDatabaseAgent.update(deviceType);
			}
			
			if (StringUtils.isEquals(mDatabaseAgent.getDatabaseName(), "wd-files-demo-cache.db")) {
				// Reusing the stored id makes the save below an update instead of a second insert
				// for the same Orion device id.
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
					// Without device types the demo device is not saved. The error is only logged,
					// and the device type written above stays.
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
		// Must select the same Orion device id as initDemoDevice, or the stored demo device will
		// not be found.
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
        // The credentials stay on the device object even if the login fails.
        device.password = password;
        return orion36Agent.local_login(device, getDeviceType(device));
    }
	
}
