/*
 * Manages one user's connection to a remote storage device: it activates and registers devices,
 * logs in and out, browses through a file system object, clips files and folders into a local
 * cache, downloads them, and keeps clipped items in step with the device through a periodic
 * background sync. The constructor builds the collaborators so that they share one database agent
 * and one default HTTP client. A successful login creates a per-session device agent and opens the
 * device in the database, cache and download managers, then resumes unfinished downloads and
 * starts the sync loop; logout undoes each of those steps. An atomic login status controls whether
 * the file system, clipping and sync can run, and a single-permit semaphore keeps clip generation,
 * task removal and auto-sync from overlapping. Connection changes go to one listener as a type
 * code (0, 1 or 2) plus a connected flag.
 */
package com.selrovik.wd2go.core.impl;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import com.selrovik.wd2go.Configuration;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.UrlConstant;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.CacheListener;
import com.selrovik.wd2go.core.ConnectionListener;
import com.selrovik.wd2go.core.NetworkManager;
import com.selrovik.wd2go.core.OrionDeviceAgent;
import com.selrovik.wd2go.core.ScreenRefreshListener;
import com.selrovik.wd2go.core.WdFileSystem;
import com.selrovik.wd2go.core.WdFilesManager;
import com.selrovik.wd2go.http.AbstractHttpClient;
import com.selrovik.wd2go.http.ThreadSafeClientHttpClient;
import com.selrovik.wd2go.http.WdHttpConnectionListener;
import com.selrovik.wd2go.model.AutoSyncResultSet;
import com.selrovik.wd2go.model.Clipped;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.model.Recent;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.util.CryptoUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.ThreadPool;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Besides the manager contract, the instance listens for network type changes and for
 * configuration changes; the constructor registers both.
 */
public class WdFilesManagerImpl implements WdFilesManager, NetworkManagerImpl.NetworkTypeChangeListener,
        Configuration.ConfigListener {

    private static final String tag = Log.getTag(WdFilesManagerImpl.class);

    /**
     * Single permit: clip generation and task removal each hold it while they run, and autoSync
     * checks the available permits so that it skips a pass while a clip is in progress.
     */
    private final Semaphore mClippingSemaphore = new Semaphore(1);

    private final WdFilesApplication mContext;

    /**
     * Read and written only through synchronized methods, so a listener swap is seen whole by
     * fireConnectionChanged.
     */
    private ConnectionListener mConnectionListener;

    private NetworkManagerImpl mNetworkManager;
    private DatabaseAgentImpl mDatabaseAgent;
    private CacheManagerImpl mCacheManager;
    private WdPhotoServerAgentImpl mWdPhotoServerAgent;
    private OrionServerAgentImpl mOrionServerAgent;
    /**
     * Session agent, replaced on every login and released when a login does not reach status 0 or
     * on logout; sync, clipping, streaming and file lookups all go through it.
     */
    private OrionDeviceAgent mOrionDeviceAgent;
    /**
     * Shared by the photo server agent and the Orion server agent; registDevice and deleteDevice
     * pass clones of it when they build temporary agents.
     */
    private AbstractHttpClient mDefaultHttpClient;
    private DownloadManagerImpl mDownloadManager;
    private WdFileSystem mWdFileSystem;

    /**
     * -1 before any login, after logout or after a failed attempt; 0 once the device agent has
     * logged in; 1 when login failed with a network error and the device was opened for local data
     * only.
     */
    private AtomicInteger mLoginStatus = new AtomicInteger(-1);

    private final Configuration mConfiguration;

    /**
     * Guarded by this through the synchronized getter and setter.
     */
    private Device mCurrentDevice;

    /**
     * Every file tracked here is deleted from disk and dropped from the map on logout.
     */
    private final Map<String, File> tempFileMap = new ConcurrentHashMap<String, File>();

    /**
     * True while the sync loop is active; also used as the lock object that orders rescheduling in
     * synchronizeFile against cancelation in cancelSync.
     */
    protected final AtomicBoolean mContinueSyncFile = new AtomicBoolean(false);

    /**
     * When true, the next folder sync in autoSync treats its incremental result as a reset and
     * clears the flag, so the reset happens only once.
     */
    private boolean forceResync = false;
    
    /**
     * Order matters here: the database agent must exist before the cache manager, server agent and
     * download manager receive it, and setupServerConfiguration must run before initialize,
     * because initialize reads the server addresses from the configuration.
     */
    public WdFilesManagerImpl(WdFilesApplication context) {
        mContext = context;

        mConfiguration = new Configuration(mContext);

        mDefaultHttpClient = generateHttpClient(90000, 90000);
        mNetworkManager = new NetworkManagerImpl(mContext);
        mNetworkManager.setNetworkTypeChangeListener(this);

        mDatabaseAgent = new DatabaseAgentImpl(mContext);
        mCacheManager = new CacheManagerImpl(context, mDatabaseAgent);

        mWdPhotoServerAgent = new WdPhotoServerAgentImpl(mContext);
        mWdPhotoServerAgent.setHttpConnector(mDefaultHttpClient);

        mOrionServerAgent = new OrionServerAgentImpl(mContext);
        mOrionServerAgent.setHttpConnector(mDefaultHttpClient);
        mOrionServerAgent.setCacheDbAgent(mDatabaseAgent);
        mDownloadManager = new DownloadManagerImpl();

        mDownloadManager.setCacheDbAgent(mDatabaseAgent);
        
        mConfiguration.setupServerConfiguration();
        // Changes to the "sync_interval" key arrive in onChanged.
        mConfiguration.addConfigListener("sync_interval", this);
        initialize();

    }

    private AbstractHttpClient generateHttpClient(int connectionTimeout, int socketTimeout) {
        return new ThreadSafeClientHttpClient(connectionTimeout, socketTimeout);
    }

    @Override
    public synchronized void initialize() {
        mWdPhotoServerAgent.setServerAddress(mConfiguration.mionetServer);
        mOrionServerAgent.setOrionServer(mConfiguration.orionServer);
        mCacheManager.setConfiguration(mConfiguration);
    }

    /**
     * Builds a new Orion35GAgentImpl each time and wires it to the shared network manager, server
     * agent, database agent, download manager and cache manager; the caller owns the instance and
     * is expected to release it.
     */
    private synchronized OrionDeviceAgent initDeviceAgent(DeviceType deviceType,
            AbstractHttpClient httpClient) {
        AbstractOrionDeviceAgent orionDeviceAgent = new Orion35GAgentImpl();
        
        orionDeviceAgent.setNetworkManager(mNetworkManager);
        orionDeviceAgent.setOrionServerAgent(mOrionServerAgent);  
        orionDeviceAgent.setDatabaseAgent(mDatabaseAgent);
        orionDeviceAgent.setDownloadManager(mDownloadManager);
        orionDeviceAgent.setCacheManager(mCacheManager);
        
        return orionDeviceAgent;
    }

    @Override
    public List<DeviceType> getDeviceTypes() throws ResponseException {
        List<DeviceType> deviceTypes = mDatabaseAgent.getAllDeviceTypes();
        try {
            if (deviceTypes == null || deviceTypes.isEmpty()) {
                deviceTypes = mWdPhotoServerAgent.getDeviceTypeList();
                if (deviceTypes != null && !deviceTypes.isEmpty()) {
                    for (DeviceType deviceType : deviceTypes) {
                        mDatabaseAgent.insert(deviceType);
                    }
                }
            }
            return deviceTypes;
        } catch (ResponseException e) {
            if (e.isNetworkError()) {
                Log.w(tag, e.getMessage(), e);
                // check connectivity status by HTTP
                fireConnectionChanged(1, false);
            }
            throw e;
        }
    }

    private String getMobileDeviceName() {
        return getMobileDeviceName("");
    }

    /**
     * Uses the first account's name plus the suffix, otherwise the hardware model plus the suffix;
     * indexing [0] works because getAccounts returns null rather than an empty array.
     */
    private String getMobileDeviceName(final String suffix) {

        final Account[] accounts = getAccounts();
        return accounts != null ? accounts[0].name + suffix : Build.MODEL + suffix;
    }

    /**
     * Falls back to a fixed placeholder address when the phone has no accounts.
     */
    private String getMailAddress() {

        final Account[] accounts = getAccounts();
        return accounts != null ? accounts[0].name : "unknow@placeholder.example";
    }

    /**
     * Prefers accounts of type "com.google" and falls back to any account; both an empty result
     * and a null result become null.
     */
    private Account[] getAccounts() {

        final AccountManager am = AccountManager.get(mContext);
        Account[] accounts = am.getAccountsByType("com.google");
        if (accounts == null || accounts.length <= 0) {
            Account[] ary = am.getAccounts();
            accounts = ary != null && ary.length > 0 ? ary : null;
        }
        return accounts;
    }

    /**
     * Builds the property map sent with device registration; "type" is 4 when the application
     * reports a phone and 5 otherwise.
     */
    private Map<String, String> generateProperties() {
        String deviceName = getMobileDeviceName();
        int type = mContext.isPhone() ? 4 : 5;
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("type", "" + type);
        properties.put("type_name", Build.MODEL);
        properties.put("application", "WD 2go");
        properties.put("name", deviceName);
        properties.put("email", getMailAddress());
        return properties;
    }

    @Override
    public Device active(final DeviceType deviceType, String activityCode) throws ResponseException {
        Device device = null;
        try {
            device = mOrionServerAgent.activate(activityCode);

            if (device != null) {
                device.deviceTypeId = deviceType.id;
                device.iconPath = deviceType.iconPath;
                device.deviceType = deviceType;

                // if we have a same device in database
                Device oldDevice = mDatabaseAgent.findDeviceByOrionDeviceId(device.orionDeviceId);
                if (oldDevice != null) {
                    device.id = oldDevice.id;
                    Log.d(tag, "We have a same device in database. device.id = " + device.id);
                }

                try {
                    mOrionServerAgent.getAddressInfo(device);
                } catch (ResponseException e) {
                    Log.w(tag, e.getMessage(), e);
                } catch (Exception e) {
                    Log.w(tag, e.getMessage(), e);
                }
            }
        } finally {
            if (device != null) {
                if (TextUtils.isEmpty(device.id)) {
                	mDatabaseAgent.insert(device);
                } else {
                	mDatabaseAgent.update(device);
                }

                final Device deviceForRegist = device;
                final Runnable regist2Orion = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            registDevice(deviceForRegist);
                        } catch (ResponseException e) {
                            Log.e(tag, e.getMessage(), e);
                        }
                    }
                };
                if (!device.registed) {
                    ThreadPool.excuteLongTask(regist2Orion);
                }
            }
        }
        return device;
    }

    @Override
    public void registDevice(Device device) throws ResponseException {
        boolean result = false;
        OrionDeviceAgent tempOrionDeviceAgent = null;
        try {
            tempOrionDeviceAgent = initDeviceAgent(device.deviceType, mDefaultHttpClient.clone());
            result = tempOrionDeviceAgent.registDevice(device, generateProperties());
            device.registed = result;
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        } finally {
            if (tempOrionDeviceAgent != null) {
                tempOrionDeviceAgent.release();
            }
            mDatabaseAgent.update(device);
        }
    }

    @Override
    public List<Device> getDevices() {

        return mDatabaseAgent.getAllDevices();
    }

    @Override
    public boolean deleteDevice(final Device device) {
        boolean result = false;
        final Runnable unRegistDeviceTask = new Runnable() {
            @Override
            public void run() {
                OrionDeviceAgent tempOrionDeviceAgent = null;
                try {
                    tempOrionDeviceAgent = initDeviceAgent(device.deviceType, mDefaultHttpClient.clone());

                    tempOrionDeviceAgent.deleteDevice(device);
                } catch (ResponseException e) {
                    Log.w(tag, e.getMessage(), e);
                    if (e.isNetworkError()) {
                        // check connectivity status by HTTP
                        fireConnectionChanged(2, false);
                    }
                } finally {
                    if (tempOrionDeviceAgent != null) {
                        tempOrionDeviceAgent.release();
                    }
                }
            }
        };
        try {
            result = mDatabaseAgent.delete(device);
            // unRegistDevice in background
            ThreadPool.excuteShortTask(unRegistDeviceTask);

        } catch (Exception e) {
            Log.w(tag, e.getMessage(), e);
        }
        return result;
    }

    @Override
    public void relogin(Device device) throws ResponseException {
        if (device == null) {
            mLoginStatus.set(-1);
        } else if (mLoginStatus.get() == 0 && mOrionDeviceAgent != null) {
            synchronized (device) {
                mOrionDeviceAgent.login(device);
            }
        } else {
            login(device);
        }
    }

    @Override
    public int login(final Device device) throws ResponseException {
        if (device == null) {
            mLoginStatus.set(-1);
        } else {
            synchronized (device) {
                try {
                    // Reset first so that any path that does not reach success leaves the status
                    // non-zero, which the finally block uses to decide on releasing the agent.
                    mLoginStatus.set(-1);

                    // The agent gets its own client with 30000 for both timeouts instead of
                    // sharing the default client.
                    mOrionDeviceAgent = initDeviceAgent(device.deviceType, generateHttpClient(30000, 30000));
                      
                    mDownloadManager.setOrionDeviceAgent(mOrionDeviceAgent);
                    
                    // Everything that follows depends on status 0 being set first: getWdFileSystem
                    // returns null until then.
                    if (mOrionDeviceAgent.login(device)) {
                        mLoginStatus.set(0);
                        setCurrentDevice(device);
                        mDatabaseAgent.openDevice(device);
                        mCacheManager.setDevice(device);
                        mDownloadManager.setCurrentDevice(device);
                        mDownloadManager.setWdFileSystem(getWdFileSystem());
                        getWdFileSystem().openFolder(getWdFileSystem().getCurrentFolder()); //Cache the root folder, and need to refresh this cached folder after logging in
                        // Resumes unfinished downloads and starts the sync loop; synchronizeFile
                        // does nothing if the loop is already running.
                        continueDownloading();
                        synchronizeFile();
                        // Registration runs in the background on the session agent, and the
                        // database row is updated only when it succeeds.
                        if (!device.registed) {
                            Runnable task = new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        device.registed = mOrionDeviceAgent.registDevice(device,
                                                generateProperties());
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

                        // in this case, we have succeeded to connect the device
                        fireConnectionChanged(2, true);
                    }
                } catch (ResponseException e) {
                    Log.w(tag, e.getMessage(), e);
                    // A 401 deletes the stored device; the exception is still rethrown below
                    // because a 401 is not a network error.
                    if (e.getStatusCode() == 401) {
                        Log.w(tag, "subdomain login unauthorized! the device will be deleted!");
                        mDatabaseAgent.delete(device);
                    }
                    // Network errors turn into offline mode (status 1): the device becomes current
                    // and is opened in the database and cache, but no file system or sync is
                    // started.
                    if (e.isNetworkError()) {
                        // in this case, we have failed to connect the device
                        fireConnectionChanged(2, false);
                        mLoginStatus.set(1);
                        setCurrentDevice(device);
                        mDatabaseAgent.openDevice(device);
                        mCacheManager.setDevice(device);
                       
                    } else {
                        throw e;
                    }
                } finally {
                    try {
                        // Any non-zero status detaches the agent from the download manager and
                        // releases it, for a refused login as well as for an offline one.
                        if (mLoginStatus.get() != 0) {
                            mDownloadManager.setOrionDeviceAgent(null);
                            if (mOrionDeviceAgent != null) {
                                mOrionDeviceAgent.release();
                            }
                        }
                    } catch (Exception e) {
                        Log.i(tag, e.getMessage(), e);
                    }
                }
            }
        }
        return mLoginStatus.get();
    }

    @Override
    public boolean logout() throws ResponseException {
        boolean ret = false;
        final Device currentDevice = getCurrentDevice();
        if (mOrionDeviceAgent != null && currentDevice != null) {
            synchronized (currentDevice) {
                try {
                    if (mLoginStatus.get() == 0) {
                        ret = mOrionDeviceAgent.logout();
                    }
                } catch (ResponseException e) {
                    Log.w(tag, e.getMessage(), e);
                    throw e;
                } finally {
                    try {
                        // The teardown order stops and clears downloads before the download
                        // manager loses its device, file system and agent.
                        mLoginStatus.set(-1);
                        mCacheManager.setDevice(null);
                        mDatabaseAgent.closeDevice();
                        mDownloadManager.stopAndClear();
                        mDownloadManager.setCurrentDevice(null);
                        mDownloadManager.setWdFileSystem(null);
                        setCurrentDevice(null);
                        mDownloadManager.setOrionDeviceAgent(null);
                        if (mOrionDeviceAgent != null) {
                            mOrionDeviceAgent.release();
                        }

                        // Closing and clearing the file system under this keeps it consistent with
                        // getWdFileSystem, which creates it under the same lock.
                        synchronized (this) {
                            if (mWdFileSystem != null) {
                                mWdFileSystem.close();
                                mWdFileSystem = null;
                            }
                            cancelSync();
                        }
                        // The ConcurrentHashMap values iterator supports remove, so the temporary
                        // files are deleted and dropped in a single pass.
                        for (Iterator<File> iterator = tempFileMap.values().iterator(); iterator
                                .hasNext();) {
                            File file = iterator.next();
                            file.delete();
                            iterator.remove();
                        }
                        // Listeners always hear that the device connection is down after a logout,
                        // even if the remote logout failed.
                        fireConnectionChanged(2, false);
                    } catch (Exception e) {
                        Log.w(tag, e.getMessage(), e);
                    }
                }
            }
        } else {
            Log.w(tag, "logout() mOrionDeviceAgent is NULL!");
        }
        return ret;
    }

    @Override
    public void clearCache() {
        
        mDownloadManager.stopAndClear();
        mCacheManager.clearCache();
    }

    @Override
    public void clearRecent() {
        mDatabaseAgent.clearRecentTable();

    }

    @Override
    public Clipped verifyAndGenerateClip(WdFile wdFile, AtomicBoolean isContinue) throws ResponseException {
        if (getLoginStatus() != 0) {
            return null;
        }

        final WdFileSystem wdFileSystem = getWdFileSystem();
        if (wdFileSystem == null) {
            return null;
        }
        Clipped clipped = null;
        boolean succeed = false;
        boolean acquired = false;
        try {
            mOrionDeviceAgent.getFile(wdFile.fullPath);
        } catch (ResponseException e) {
            Log.w(tag, e.getMessage(), e);
            if (e.getStatusCode() == 404) {
                throw e;
            }
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
        try {
            // Waits for the single permit; an interrupt here returns null, and the finally block
            // still removes the clip record for the path.
            mClippingSemaphore.acquire();
            acquired = true;
            if (wdFile.isFolder) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("recursive", "true");
                // Folders are parsed recursively into a clip tree whose total size drives the
                // free-space check; a null result returns at once, and the finally block still
                // runs the cleanup and releases the permit.
                clipped = mOrionDeviceAgent.parseAndGenerateClipped(wdFile, params, isContinue);
                if (clipped == null) {
                    Log.w(tag, "failed to clip for path:" + wdFile.fullPath);
                    return clipped;
                }
                mCacheManager.verifyAvailableSizeForFolderClip(clipped.size);
            } else {
                long size = wdFile.size;
                mCacheManager.verifyAvailableSizeForFileClip(size);
            }
            // Files are turned into a clip only here, after the space check; for folders the clip
            // from the parse is kept.
            if (isContinue.get()) {
                if (!wdFile.isFolder) {
                    clipped = mCacheManager.generateClip(wdFile);
                }
                succeed = true;
                Log.d(tag, "generated clip --> " + clipped);
            }
        } catch (InterruptedException e) {
            // interrupted while waiting for the clipping permit
        } finally {
            // Runs on every failed, canceled or interrupted path, and also when a size check
            // throws, so partial clip records are removed; the permit is released only if it was
            // taken.
            if (!succeed || clipped == null) {
                try {
                    mDatabaseAgent.removeClipped(wdFile.fullPath);
                } catch (Exception e) {
                    Log.w(tag, e.getMessage(), e);
                }
            }
            if (acquired) {
                mClippingSemaphore.release();
            }
        }
        return clipped;
    }

    @Override
    public void addTask(final Clipped clipped) throws ResponseException {
        if (clipped.isFileCached()) {
            return;
        }
        startDownload(clipped);
    }

    /**
     * Queues every descendant before the clip itself. For folder F with children [A, S] where S
     * holds B, the queue becomes A, B, S, F. Null children are logged and skipped.
     */
    private void startDownload(final Clipped clipped) {
        if (clipped.isFolder) {
            List<Clipped> children = mDatabaseAgent.getClippingChildrenById(clipped.id);
            if (children != null && children.size() > 0) {
                for (Clipped child : children) {
                    if (child == null) {
                        Log.w(tag, "child is null!!!");
                        continue;
                    }
                    startDownload(child);
                }
            }
        }
        mDownloadManager.addLastTask(clipped);
    }

    @Override
    public void removeTask(final Clipped clipped) {
        boolean acquired = false;
        try {
            mClippingSemaphore.acquire();
            acquired = true;
            mDownloadManager.removeTask(clipped.fullPath);
            mCacheManager.cancelClip(clipped);
        } catch (InterruptedException e) {
            // interrupted while waiting for the clipping permit
        } finally {
            if (acquired) {
                mClippingSemaphore.release();
            }
        }
    }

    @Override
    public void removeClipped(String  fullPath) {
        try {
            mDatabaseAgent.removeClipped(fullPath);
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }

    @Override
    public void removeWdFile(WdFile wdFile) {
        final String fullPath = wdFile.fullPath;
        mDownloadManager.removeTask(fullPath);
        Clipped clipped = wdFile.getClipped();
        if (clipped != null) {
            mCacheManager.cancelClip(clipped);
        }
        Recent recent = mDatabaseAgent.findRecentByPath(fullPath);
        if (recent != null) {
            mDatabaseAgent.delete(recent);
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

    private synchronized ConnectionListener getConnectionListener() {
        return mConnectionListener;
    }

    @Override
    public synchronized void setConnectionListener(ConnectionListener connectionListener) {
        mConnectionListener = connectionListener;
        if (connectionListener != null) {
            fireConnectionChanged(2,
                    mLoginStatus.get() == 0 ? true : false);
        }
    }

    /**
     * The listener is read through the synchronized getter, and the call proceeds only when the
     * value it read is not null.
     */
    private void fireConnectionChanged(int type, boolean hasConnection) {
        ConnectionListener listener = getConnectionListener();
        if (listener != null) {
            listener.onConnectionChanged(type, hasConnection);
        }
    }

    @Override
    public void onNetworkTypeChanged(Set<Integer> activeNetworkTypes) {
        if (Log.DEBUG.get()) {
            if (activeNetworkTypes == null || activeNetworkTypes.isEmpty()) {
                Log.d(tag, "----- Network disconnected -----");
            } else {
                if (activeNetworkTypes.contains(ConnectivityManager.TYPE_WIFI)) {
                    Log.d(tag, "----- Network connected with WIFI -----");
                } else {
                    Log.d(tag, "----- Network connected with 3G -----");
                }
            }
        }
        fireConnectionChanged(0, activeNetworkTypes != null && !activeNetworkTypes.isEmpty());
    }

    @Override
    public void addHttpConnectionListener(WdHttpConnectionListener httpConnectionListener) {
        // The registration goes through a static method, so it is made on AbstractHttpClient as a
        // class rather than on one client instance.
        AbstractHttpClient.addHttpConnectionListener(httpConnectionListener);

    }

    @Override
    public void removeHttpConnectionListener(WdHttpConnectionListener httpConnectionListener) {
        AbstractHttpClient.removeHttpConnectionListener(httpConnectionListener);

    }

    @Override
    public synchronized void addCacheListener(CacheListener cacheListener) {
        mDownloadManager.addCacheListener(cacheListener);

    }

    @Override
    public synchronized void removeCacheListener(CacheListener cacheListener) {
        mDownloadManager.removeCacheListener(cacheListener);

    }

    @Override
    public void initTestDb() {
        mDatabaseAgent.initTestDb();
    }

    @Override
    public void clearDb() {
        mCacheManager.clearCache();
        mDatabaseAgent.clearDbData();
    }

    @Override
    public synchronized Device getCurrentDevice() {
        return mCurrentDevice;
    }

    public synchronized void setCurrentDevice(Device currentDevice) {
        mCurrentDevice = currentDevice;
    }

    @Override
    public synchronized WdFileSystem getWdFileSystem() {
        WdFileSystem ret = null;
        Device currentDevice = getCurrentDevice();
        if (currentDevice != null && mLoginStatus.get() == 0) {
            if (mOrionDeviceAgent != null) {
                if (mWdFileSystem == null) {
                    mWdFileSystem = new WdFileSystemImpl(mOrionDeviceAgent);
                } else if (!currentDevice.equals(mWdFileSystem.getDevice())) {
                    mWdFileSystem.close();
                    mWdFileSystem = new WdFileSystemImpl(mOrionDeviceAgent);
                }
                ret = mWdFileSystem;
            }
        }
        return ret;
    }

    @Override
    public List<Clipped> getClippedList(String parentId) {
        return mDatabaseAgent.getClippedChildrenById(parentId);
    }

    @Override
    public List<Clipped> getClippedByKey(String key) throws ResponseException {
        List<Clipped> clippedList = null;
        try {
            clippedList = mDatabaseAgent.findClippedByKey(key);
        } catch (Exception e) {
            throw new ResponseException(e);
        }
        return clippedList;
    }

    @Override
    public List<Clipped> getDownLoading() throws ResponseException {
        List<Clipped> clippedList = null;
        try {
            clippedList = mDatabaseAgent.getDownloadingRootClippeds();
        } catch (Exception e) {
            throw new ResponseException(e);
        }
        return clippedList;
    }

    @Override
    public List<Recent> getRecents() throws ResponseException {
        List<Recent> recentList = null;
        try {
            recentList = mDatabaseAgent.getRecentList();
        } catch (Exception e) {
            throw new ResponseException(e);
        }
        return recentList;
    }

    @Override
    public void opennedFile(WdFile wdFile) {
        Recent recent = mDatabaseAgent.findRecentByPath(wdFile.fullPath);
        if (recent == null) {
            recent = new Recent(wdFile);
            mDatabaseAgent.insert(recent);
        }
        recent.viewDate = new Date().getTime() / 1000;
        recent.hitCount ++;
        recent.modifiedDate = wdFile.modifiedDate;
        recent.size = wdFile.size;
        mDatabaseAgent.update(recent);
    }

    @Override
    public Clipped getClippedById(String id) {
        return mDatabaseAgent.findClippedById(id);
    }

    @Override
    public boolean clearClippedByDeviceId(String deviceId) {
        boolean result = false;
        try {
            result = mDatabaseAgent.clearClippedByDeviceId(deviceId);
        } catch (Exception e) {
            Log.w(tag, e.getMessage(), e);
        } finally {
            mCacheManager.deleteCacheByDeviceId(deviceId);
        }

        return result;
    }

    @Override
    public Clipped directlyDownload(final WdFile wdFile, CacheListener listener) throws ResponseException {
        long size = wdFile.size;
        Clipped clipped = wdFile.getClipped();
        if (clipped == null || clipped.status == -1) {
            mCacheManager.verifyAvailableSizeForFileClip(size);
        }

        if (clipped == null) {
            clipped = mCacheManager.generateFileClip(wdFile, -1);
        } else {
            wdFile.verifyAndChangeClipped(clipped);
        }
        if (!clipped.isFileCached()) {
            mDownloadManager.directlyDownload(clipped, listener);
        }
        return clipped;
    }

    @Override
    public int getLoginStatus() {
        return mLoginStatus.get();
    }

    @Override
    public Device getDeviceByOrionDeviceId(String orionDeviceId) {
        return mDatabaseAgent.findDeviceByOrionDeviceId(orionDeviceId);
    }

    @Override
    public Device getDeviceById(String id) {
        return mDatabaseAgent.getDeviceById(id);
    }

    /**
     * In the background, re-queues every downloading clip that is incomplete. A clip whose
     * downloadSize is below its size is resumed as is; one that claims to be complete is
     * re-downloaded from 0 if its cached file is missing or has the wrong length.
     */
    protected void continueDownloading() {
        final Runnable continueDownloading = new Runnable() {
            @Override
            public void run() {
                List<Clipped> list = mDatabaseAgent.getDownloadingClippeds();

                if (list != null) {
                    for (Clipped clipped : list) {
                        // Example: size 1000 with downloadSize 400 is queued keeping 400; size
                        // 1000 with downloadSize 1000 but a file of 800 bytes is reset to 0 and
                        // queued.
                        boolean needDownload = clipped.downloadSize < clipped.size;
                        if (!needDownload) {
                            File file = clipped.getCachedFile();
                            needDownload = file == null || !file.exists()
                                    || file.length() != clipped.size;
                            if (needDownload) {
                                // will download again, fix downloadSize to 0
                                clipped.downloadSize = 0;
                            }
                        }
                        if (needDownload) {
                            // partial downloading task
                            mDownloadManager.addLastTask(clipped);
                        }
                    }
                }
            }
        };
        ThreadPool.excuteShortTask(continueDownloading);
    }

    /**
     * Starts the sync loop only when it is not already running. The first pass runs on a new
     * thread at the lowest priority, and each pass schedules the next one on the thread pool for
     * as long as the flag stays true.
     */
    protected void synchronizeFile() {
        try {
            final Runnable autoSyncRun = new Runnable() {
                @Override
                public void run() {
                    try {
                        Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
                        autoSync();
                    } catch (Exception e) {
                        Log.e(tag, "autoSync", e);
                    } finally {
                        // The interval is read after every pass, so a change made through
                        // onChanged applies from the next scheduling onward.
                        long interval = mConfiguration.getSyncInterval();
                        synchronized (mContinueSyncFile) {
                            if (mContinueSyncFile.get()) {
                                // The interval is multiplied by 60 and scheduled in seconds: an
                                // interval of 15 schedules the next pass 900 seconds later.
                                // Checking the flag under the same lock that cancelSync uses means
                                // a pass that has just been scheduled is either seen and canceled
                                // or never scheduled.
                                mFuture = ThreadPool.schedule(this, 60L * interval,
                                        TimeUnit.SECONDS);
                            }
                        }
                    }
                }
            };
            final AtomicBoolean status = mContinueSyncFile;
            if (!status.get()) {
                status.set(true);
                Thread thread = new Thread(autoSyncRun);
                thread.start();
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
     * The compare-and-set lowers the flag only once; after that, the scheduled future is canceled
     * under the flag's lock. A pass already running stops at its next per-root flag check.
     */
    private void cancelSync() {
        if (mContinueSyncFile.compareAndSet(true, false)) {
            synchronized (mContinueSyncFile) {
                if (mFuture != null) {
                    mFuture.cancel(true);
                }
            }
            if (Log.DEBUG.get())
                Log.d(tag, "------cancel sync-----");
        }
    }

    /**
     * The most recently scheduled sync pass, written under the sync flag's lock.
     */
    protected volatile Future<?> mFuture;

    @Override
    public void onChanged(String shortKey, Object value) {
        if (value != null && value instanceof Long) {
            mConfiguration.setSyncInterval((Long) value);
        }
    }

    /**
     * Returns early when there is no agent, when sync is limited to Wi-Fi and there is none, or
     * when a clip holds the semaphore. Each root clip is then synced on its own, and an exception
     * in one is logged without stopping the rest.
     */
    private void autoSync() {
        Log.d(tag, "--------start auto sync--------");
        if (mOrionDeviceAgent == null) {
            Log.w(tag, "mOrionDeviceAgent is NULL");
            return;
        }
        if (mConfiguration.getAutoSyncWIFIOnly() && !mNetworkManager.hasWifi()) {
            Log.d(tag, "AutoSyncWIFIOnly, you do not have WIFI connection");
            return;
        } else if (mClippingSemaphore.availablePermits() < 1) {
            Log.w(tag, "1 clipping is running, delay autoSync");
            return;
        }
        // Only clips stored under the "root" parent are synced; their descendants are handled
        // through syncClippedTree.
        final List<Clipped> rootList = mDatabaseAgent.getRootClippeds("root");
        if (rootList == null || rootList.isEmpty()) {
            Log.d(tag, "rootList is NULL or Empty!");
            return;
        }
        for (final Clipped root : rootList) {
            Log.d(tag, "sync clipped --> " + root.toString());
            boolean changed = false;
            try {
                // Checked for each root, so a cancelation or a clip that starts mid-pass stops the
                // remaining roots.
                if (!mContinueSyncFile.get()) {
                    Log.d(tag, "cancel sync for path " + root.fullPath);
                    return;
                } else if (mClippingSemaphore.availablePermits() < 1) {
                    Log.w(tag, "2 clipping is running, delay autoSync");
                    return;
                }
                
                if (root.isFolder) {
                	Clipped rootClipped = mDatabaseAgent.findClippedByPath(root.fullPath);
                    try {
                        // Checks that the folder still exists: on a 404 the clip is removed, the
                        // parent listing is dropped from memory, the screen is refreshed and the
                        // next root is processed; other errors fall through to the sync.
                        mOrionDeviceAgent.getFile(root.fullPath);
                    } catch (ResponseException e) {
                        Log.w(tag, e.getMessage(), e);
                        if (e.getStatusCode() == 404) {
                            try {
                            	mDatabaseAgent.removeClipped(rootClipped.fullPath);
                                changed = true;
                            } catch (Exception e1) {
                                Log.w(tag, "delete clipped" + root.fullPath, e1);
                            }
                            flushParent(rootClipped.fullPath);
                            if (changed && screenRefreshListener != null) {
                            	screenRefreshListener.onRefresh(root.fullPath);
                            }
                            continue;
                        }
                    } catch (Exception e) {
                        Log.w(tag, e.getMessage(), e);
                    }
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("recursive", "true");
                    // start_time asks the device only for changes since the last recorded sync
                    // time.
                    params.put("start_time", String.valueOf(root.startTime));
                    AutoSyncResultSet resultSet = null;

                    // An incremental sync runs only when the root has a recorded start time.
                    if (mOrionDeviceAgent != null && root.startTime != 0) {
                        Log.i(tag, "1. start sync the node:" + root.fullPath
                                + ", mOrionDeviceAgent=" + mOrionDeviceAgent
                                + ",root.startTime=" + root.startTime);
                        
                        resultSet = mOrionDeviceAgent.syncClippedTree(root.startTime, rootClipped, params);
                        Log.i(tag, "1. end sync the node:" + root.fullPath);
                    }


                    
                    if (forceResync){
                        resultSet.setReset(true);                    
                        forceResync = false;
                    }

                    // A root that has never been synced, or a result marked as reset, has its
                    // stored clip tree removed and is rebuilt from time 0 without start_time.
                    if (root.startTime == 0 || (resultSet != null && resultSet.isReset())) {
                        params.remove("start_time");
                        mDatabaseAgent.removeClipped(root.fullPath);
                        Log.i(tag, "2 start reset and clipping the node");
                        resultSet = mOrionDeviceAgent.syncClippedTree(0, rootClipped, params);
                        Log.i(tag, "2 end reset and clipping the node");
                    }
                    
                    if (resultSet != null) {
                        List<Clipped> clippedFiles = resultSet.getClippedFiles();
                        // Each returned clip marks the root as changed: deleted entries leave the
                        // download queue and are deleted with their cached files, and the others
                        // are queued for download.
                        for (Clipped clipped : clippedFiles) {
                            changed = true;
                            if (clipped.deleted) {
                                mDownloadManager.removeTask(clipped.fullPath);
                                deleteClipped(clipped);
                            } else {
                                mDownloadManager.addLastTask(clipped);
                            }
                        }
                        if (changed) {
                            flushParent(rootClipped.fullPath);
                        }
                        
                        // The start time from the result is stored on the root so that the next
                        // pass can be incremental.
                        if (rootClipped != null) {
                            root.startTime = resultSet.getStartTime();
                            mDatabaseAgent.update(root);
                        }
                    }
                	
                } else {           	
                    boolean delete = false;
                    WdFile file = null;
                    try {
                        // Single files are fetched again: a 404 deletes the clip and its cached
                        // file, while other errors leave the clip untouched for this pass.
                        file = mOrionDeviceAgent.getFile(root.fullPath);
                    } catch (ResponseException e) {
                        Log.w(tag, "get clipped File", e);
                        if (e.getStatusCode() == 404) {
                            delete = true;
                        }
                    } catch (Exception e) {
                        Log.e(tag, e.getMessage(), e);
                    }
                    if (delete) {
                        changed = true;
                        Clipped deleteClipped = mDatabaseAgent.findClippedByPath(root.fullPath);
                        deleteClipped(deleteClipped);
                    } else if (file != null) {
                        Clipped updateClipped = mDatabaseAgent.findClippedByPath(root.fullPath);
                        // A changed file gets a fresh clip that keeps the stored id, parent and
                        // status and points at a new cache file; it is then saved, its parent
                        // listing flushed and the file queued for download.
                        if (updateClipped != null && !compareFile(file, updateClipped)) {
                            changed = true;
                            Clipped newClip = new Clipped(file);
                            newClip.id = updateClipped.id;
                            newClip.parentId = updateClipped.parentId;
                            newClip.status = updateClipped.status;
                            newClip.setCachedFile(mCacheManager.generateCacheFile(newClip.fullPath));
                            mDatabaseAgent.update(newClip);
                            flushParent(newClip.fullPath);
                            mDownloadManager.addLastTask(newClip);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(tag, "sync " + root, e);
            }
            // The screen is refreshed at most once per root, and only when something changed.
            if (changed) {
                if (screenRefreshListener != null)
                	screenRefreshListener.onRefresh(root.fullPath);
            }
        }
        Log.d(tag, "-----------end sync---------------");
    }

    /**
     * Folders match on path alone; files must match on path, modified date and size.
     */
    private boolean compareFile(WdFile tmpWdFile, Clipped tmpClip) {
        boolean result = false;
        if (tmpWdFile.isFolder) {
            if (tmpWdFile.fullPath.equals(tmpClip.fullPath)) {
                result = true;
            }
        } else if (tmpWdFile.fullPath.equals(tmpClip.fullPath)
                && tmpWdFile.modifiedDate == tmpClip.modifiedDate && tmpWdFile.size == tmpClip.size) {
            result = true;
        }
        return result;
    }

    /**
     * Drops the parent listing from memory, deletes the cached file when present, then deletes the
     * database row; errors are logged and not rethrown.
     */
    private synchronized void deleteClipped(Clipped tmpClip) {
        try {
            flushParent(tmpClip.fullPath);
            File temp = tmpClip.getCachedFile();
            if (temp != null && temp.exists()) {
                temp.delete();
            }
            mDatabaseAgent.delete(tmpClip);
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }

    /**
     * The parent is everything before the last '/': "/a/b/c.txt" gives "/a/b" and "/x" gives "".
     * The path must contain a '/', because otherwise substring(0, -1) throws.
     */
    private void flushParent(String fullPath) {
        int endIndex = fullPath.lastIndexOf("/");
        String parentPath = fullPath.substring(0, endIndex);
        mWdFileSystem.releaseMemory(parentPath);
    }

    @Override
    public void clearProxyClient() {

    }

    @Override
    public boolean isExternalStorageWriteable() {
        return mCacheManager.isExternalStorageWriteable();
    }

    @Override
    public String getStreamingUrl(String fullPath) throws ResponseException {
    	Device device = getCurrentDevice();
    	if (device == null || mOrionDeviceAgent == null) {
    		throw new ResponseException(668) ;
    	}
    	
    	try {
    		String streamUrl = mOrionDeviceAgent.getStreamingUrl(fullPath);
        	
    		// The signature uses the decoded form, while the URL that is returned keeps its
    		// original encoding.
    		String partURL = URLDecoder.decode(streamUrl, "UTF-8");
    				
    		StringBuffer partRequestUrl = new StringBuffer(device.deviceUserAuth);
    		//parse the api url from streamUrl
			int startPos = partURL.indexOf("/api/");			
			partRequestUrl.append(partURL.substring(startPos));
        	
        	partRequestUrl.append("&");
        	partRequestUrl.append("device_user_id=");
        	partRequestUrl.append(device.deviceUserId);

			String requestHashAuthcode = CryptoUtils.getSHADigestString(partRequestUrl.toString());
			
        	// The user id and digest are added to the original, still encoded URL.
        	streamUrl = UrlConstant.appendRequestAuth(streamUrl, device.deviceUserId, requestHashAuthcode);
			Log.i(tag, "StreamingURL generated for " + fullPath);
			return streamUrl;
               	
    	} catch (UnsupportedEncodingException e) {
    		Log.e(tag, e.getMessage(), e);
    		throw new ResponseException(e) ;
    	}
        
    }
       
    @Override
    public long getGlobalCacheSize() {
        
    	return mCacheManager.getSumCacheSize() ;
    }
    
    
    @Override
    public long getRealCacheSize() {
        
    	return mCacheManager.getRealCacheSize() ;
    }
    
    @Override
    public long getSdcardFreeSize() {
    	return mCacheManager.getSdcardFreeSize();
    }

    @Override
    public boolean isMobileNetwork() {
    	return mNetworkManager.isMobile() ;
    }
    
    @Override
    public void abortAllRequest() {
    	if (mDefaultHttpClient != null) {
    		mDefaultHttpClient.abortAllResponse() ;
    	}
    }
  
    @Override
    public boolean isInLan() {
    	// Requires an agent; there is no null check here.
    	return mOrionDeviceAgent.isInLan();
    }
    
    private ScreenRefreshListener screenRefreshListener;

	@Override
	public WdFile getWdFileFromDevice(String fullPath)
			throws ResponseException {
		// Reads the field once, so the null check and the call use the same agent even if login
		// replaces it in between. Returns null when there is no agent.
		OrionDeviceAgent orionDeviceAgent = this.mOrionDeviceAgent;
        return orionDeviceAgent == null ? null : orionDeviceAgent.getFile(fullPath);
	}

	@Override
	public WdFile reloadWdFileFromDevice(WdFile wdFile)
			throws ResponseException {
		WdFile storedWdFile = null;
		try {
			storedWdFile = getWdFileFromDevice(wdFile.fullPath);
		} catch (ResponseException re) {
			if (re.getStatusCode() == 404) {
				removeWdFile(wdFile);
				Clipped deleteClipped = mDatabaseAgent.findClippedByPath(wdFile.fullPath);
				if (deleteClipped != null) {
					deleteClipped(deleteClipped);
				}
				this.getWdFileSystem().deleteFileCaches(wdFile);
			}
			throw re;
		}
		if (storedWdFile != null && !storedWdFile.equals(wdFile)) {
			storedWdFile.copyTo(wdFile);
			this.getWdFileSystem().updateFileCaches(wdFile);
			this.updateOpennedFile(wdFile);
			
			Clipped updateClipped = mDatabaseAgent.findClippedByPath(wdFile.fullPath);
            // Unlike autoSync, this path saves the rebuilt clip but does not queue a download.
            if (updateClipped != null && !compareFile(wdFile, updateClipped)) {
                Clipped newClip = new Clipped(wdFile);
                newClip.id = updateClipped.id;
                newClip.parentId = updateClipped.parentId;
                newClip.status = updateClipped.status;
                newClip.setCachedFile(mCacheManager.generateCacheFile(newClip.fullPath));
                mDatabaseAgent.update(newClip);
                flushParent(newClip.fullPath);
            }
		}
		return storedWdFile;
	}

	/**
	 * Stores the device directly in the database without logging in to it.
	 */
	@Override
	public void importDeviceAccount(Device device) {
		if (device != null) {
			device.setContext(mContext);
			mDatabaseAgent.insert(device);
		}
	}

	@Override
	public String getOrionServerUrl() {
		return mConfiguration.orionServer;
	}

	@Override
	public void verifyConnection() {
		// Uses a local copy so that the null check and the call see the same agent.
		OrionDeviceAgent deviceAgent = mOrionDeviceAgent;
		if (deviceAgent != null) {
			deviceAgent.verifyConnection();
		}
	}

	@Override
	public void setScreenRefreshListener(
			ScreenRefreshListener screenRefreshListener) {
		this.screenRefreshListener = screenRefreshListener;
	}

	@Override
	public Clipped getClippedByPath(String fullPath) {
		return mDatabaseAgent.findClippedByPath(fullPath);
	}

	@Override
	public void updateOpennedFile(WdFile wdFile) {
		// Unlike opennedFile, this never creates an entry and leaves the hit count unchanged.
		Recent recent = mDatabaseAgent.findRecentByPath(wdFile.fullPath);
        if (recent != null) {
        	recent.viewDate = new Date().getTime()/1000;
        	recent.modifiedDate = wdFile.modifiedDate;
        	recent.size = wdFile.size;
            mDatabaseAgent.update(recent);
        }
	}

}
