/*
 * Implements WdFileSystem for one Device. Folder listings are fetched through the OrionDeviceAgent
 * and kept in an LRU cache keyed by full path, and sum keeps a running count of the cached
 * entries. openFolder, loadFolder, reload and reloadChildFolder all pass through loadFileList,
 * which serves a cached listing unless it is forced, expired or on removable storage; otherwise it
 * fetches the listing with per-device rules for the root and caches results of up to 2000 entries.
 * setCurrentFolder swaps in the cached instance of a folder, so later metadata updates reach the
 * object the listing holds. Write operations first check the read-only share set, and the activity
 * methods keep database records, cached downloads and thumbnails in step.
 */
package com.selrovik.wd2go.core.impl;

import android.content.Context;
import android.text.TextUtils;

import com.selrovik.android.service.core.KorraVolume;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.NetworkManager;
import com.selrovik.wd2go.core.OrionDeviceAgent;
import com.selrovik.wd2go.core.ReleasableList;
import com.selrovik.wd2go.core.WdFileSystem;
import com.selrovik.wd2go.core.WdProgressBarListener;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.util.CompareUtils;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.LRUCache;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;
import com.selrovik.wd2go.util.ThreadPool;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * {@link WdFileSystem} for one device, caching folder listings in an LRU cache.
 */
public class WdFileSystemImpl implements WdFileSystem {
    /**
     * Log tag shared by every message this class writes.
     */
    private final static String tag = Log.getTag(WdFileSystemImpl.class);

    /**
     * The maximum limitation of opening folders
     */
    private static final int FOLDER_SUM = 50;
    /**
     * Source of every listing, file lookup and remote write; the write methods return false or
     * null without calling anything when it is null.
     */
    private final OrionDeviceAgent mOrionDeviceAgent;
    /**
     * Consulted only when a network fetch returns a null listing, to turn that null into a
     * NETWORK_NOT_ACCESS error when there is no connectivity.
     */
    private final NetworkManager mNetworkManager;
    /**
     * Persists WdActivity records; also handed to activities created here so they can save
     * themselves.
     */
    private final DatabaseAgentImpl mDatabaseAgent;
    /**
     * Current opening folder
     */
    private WdFile mCurrentFolder;
    /**
     * Current child folder
     */
    private WdFile mCurrentChildFolder;

    /**
     * Fixed for the life of the object; every device-kind rule below (Orion, Avatar, Korra,
     * isGoogleDrive) is read from it.
     */
    private final Device mDevice;
    /**
     * LRU caches to store the opening folders
     */
    private final LRUCache<String, ReleasableList<WdFile>> lruFileCaches;
    /**
     * Bread crumb
     */
    private List<WdFile> mBreadcrumbList;
    /**
     * Paths of the read-only shares
     */
    private Set<String> mReadOnlyList = new HashSet<String>();
    /**
     * Total number of cached entries
     */
    private int sum;

    /**
     * Bread crumb for cloud tab
     */
    private List<WdFile> mBreadcrumbListForCloudTab = new ArrayList<WdFile>();

    /**
     * Used to cancel download tasks in removeWdFile; the rename and thumbnail code only checks it
     * for null before asking mCacheManager for thumbnail directories.
     */
    private WdActivityTaskManagerImpl mDownloadManager;
    /**
     * Generates cache file paths for activities, resolves thumbnail cache directories and cancels
     * clips.
     */
    private WdActivityManagerImpl mCacheManager;

    /**
     * Stores the collaborators and creates empty cache and breadcrumb state; nothing is fetched
     * until a folder is opened or a read-only check runs.
     */
    public WdFileSystemImpl(OrionDeviceAgent orionDeviceAgent, NetworkManager networkManager,
                            DatabaseAgentImpl databaseAgent, WdActivityTaskManagerImpl WdActivityTaskManagerImpl,
                            WdActivityManagerImpl WdActivityManagerImpl, Device device) {
        mOrionDeviceAgent = orionDeviceAgent;
        mNetworkManager = networkManager;
        mDatabaseAgent = databaseAgent;
        mDownloadManager = WdActivityTaskManagerImpl;
        mCacheManager = WdActivityManagerImpl;
        mDevice = device;
        // The cache is sized with FOLDER_SUM (50 folder listings); sum counts entries across all
        // of them separately.
        lruFileCaches = new LRUCache<String, ReleasableList<WdFile>>(FOLDER_SUM);
        mBreadcrumbList = new ArrayList<WdFile>();
    }

    /***
     * Get the READ ONLY contents from server.
     */
    @Override
    public boolean isReadOnly(String fullPath) {

        // Read-only shares are tracked only for Orion devices that are neither Avatar nor Korra;
        // for every other device, and for a null path, nothing is reported read-only.
        if (fullPath == null || mDevice == null || !mDevice.isOrionDevice()
                || mDevice.isAvatarDevice() || mDevice.isKorraDevice()) return false;

        try {

            // The share list is fetched until a fetch returns at least one entry, which sets
            // isCheckedReadOnly; after that the in-memory set answers. The root branch of
            // loadFileList also fills this set and sets the flag.
            if (mReadOnlyList == null || !mDevice.isCheckedReadOnly) {
                ReleasableList<WdFile> wdFiles = mOrionDeviceAgent.getReadOnlys(mDevice.getRootFile());
                // A null reply returns false without setting the flag, so the next call asks the
                // device again.
                if (wdFiles == null)
                    return false;

                // An empty reply leaves the flag false, so an empty share list is fetched again on
                // every call.
                mDevice.isCheckedReadOnly = (wdFiles != null && wdFiles.size() > 0);
                for (WdFile wdFile : wdFiles) {
                    if (wdFile.isReadOnly)
                        mReadOnlyList.add(wdFile.fullPath);
                }
            }
        } catch (ResponseException e) {
            // Any ResponseException from the share query is treated as not read-only.
            Log.d(tag, "Not read only folder ");
            return false;
        }

        if (mReadOnlyList == null || mReadOnlyList.isEmpty()) return false;

        // Matches the share path itself or anything below it: with "/Public" read-only,
        // "/Public/a.jpg" matches but "/PublicX" does not, because of the appended "/".
        for (String readOnly : mReadOnlyList) {
            if (fullPath.equals(readOnly) || fullPath.startsWith(readOnly + "/"))
                return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCurrentChildFolder(WdFile currentWdFile) {
        // Stores the object as given; unlike setCurrentFolder, it does not look up the cached
        // instance.
        mCurrentChildFolder = currentWdFile;
    }

    @Override
    public WdFile getCurrentChildFolder() {
        return mCurrentChildFolder;
    }

    @Override
    public Device getDevice() {
        return mDevice;
    }

    /**
     * Returns the listing for wdFile from the cache, or else from the device. forceReload drops
     * the folder's entry and the "/" entry first. The result is null when the thread is
     * interrupted at either checkpoint, or when the fetch returns null while the network is up;
     * with no connectivity a null fetch throws NETWORK_NOT_ACCESS instead.
     */
    private ReleasableList<WdFile> loadFileList(WdFile wdFile, boolean forceReload) throws ResponseException {
        if (Log.DEBUG.get())
            Log.format(tag, " >> loadFileList(%s) >> ", wdFile.fullPath);

        String fullPath = wdFile.fullPath;
        ReleasableList<WdFile> children = null;
        // The map is read and written only under this lock; the network fetch below runs outside
        // it so other callers are not blocked.
        synchronized (lruFileCaches) {
            if (forceReload) {
                lruFileCaches.remove(fullPath);
                // "/" is dropped as well because on Avatar devices the "/Public" listing is stored
                // under the "/" key.
                lruFileCaches.remove("/");
            }

            // On Avatar devices the root listing is the "/Public" listing, so a "/Public" lookup
            // reads the "/" key.
            if ("/Public".equals(fullPath) && mDevice != null && mDevice.isAvatarDevice())
                children = lruFileCaches.get("/");
            else
                children = lruFileCaches.get(fullPath);

            if (children != null && Log.DEBUG.get()) {
                Log.d(tag, "loadFileList from cache >> children.size = " + children.size());
            }
        }


        // An interrupted caller gets null before any expiry or network work starts.
        if (Thread.currentThread().isInterrupted())
            return null;

        if (mDevice != null) {
            // Removable storage listings are never served from the cache
            boolean isAvatarSdCard = mDevice.isAvatarDevice() && "/Public/SD Card Imports".equals(fullPath);
            // A Korra folder counts as removable when its storage_type is exactly "SDCARD" or
            // "USB".
            boolean isKorraSdCard = mDevice.isKorraDevice() && (StringUtils.isEquals("SDCARD", wdFile.storage_type) || StringUtils.isEquals("USB", wdFile.storage_type));
            // Only the local reference is dropped; the stale entry stays in the map until the
            // fresh listing is put over it below.
            if (isAvatarSdCard || isKorraSdCard) children = null;
        }

        // check cache if expired
        if (children != null && children.isExpired()) {
            // Whether a listing is expired is decided by ReleasableList itself.
            if (Log.DEBUG.get())
                Log.format(tag, "loaded [%s] files from cache is expired, we will reloaded!",
                        wdFile.fullPath);

            if (children != null) {
                // The old listing's entries leave the running count, since a fresh list will
                // replace it.
                sum -= children.size();
                final ReleasableList<WdFile> oldWdFiles = children;
                // Release and clear are delayed by 30 seconds, so a caller still iterating the old
                // list keeps its contents for that time; errors there are only logged.
                ThreadPool.schedule(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            oldWdFiles.release();
                            oldWdFiles.clear();
                        } catch (Exception e) {
                            Log.e(tag, e.getMessage(), e);
                        }

                    }
                }, 30, TimeUnit.SECONDS);

            }

            // Forces the network fetch below.
            children = null;

        }

        if (Thread.currentThread().isInterrupted())
            return null;

        if (children == null) {
            Log.d(tag, "mOrionDeviceAgent.getFileList for path:" + fullPath);
            // The root is listed per device kind, and each kind uses a different agent call.
            if ("/".equals(fullPath)) {
                if (mDevice != null && mDevice.isOrionDevice()) {

                    // Korra root: each share is matched to a volume by volume_id and takes that
                    // volume's storage type and a breadcrumbType. The list is then rebuilt with at
                    // most one storage, one SD card and one USB entry, in that order. Example:
                    // shares A (internal volume), B (SDCARD volume) and C (no matching volume)
                    // become [A, B], and C is dropped.
                    if (mDevice.isKorraDevice()) {
                        ReleasableList<WdFile> korraVolumes = mOrionDeviceAgent.getShares(wdFile);
                        KorraUtilAgent korraUtilAgent = new KorraUtilAgent();

                        List<KorraVolume> volumes = korraUtilAgent.getVolumes(mDevice);
                        // If either the shares or the volumes are null, children stays null and
                        // the connectivity check below decides the outcome.
                        if (volumes != null && korraVolumes != null) {
                            WdFile storageFiles = null;
                            WdFile sdcardFiles = null;
                            WdFile usbFiles = null;
                            for (KorraVolume volume : volumes) {
                                for ( WdFile korraVolumeFile : korraVolumes) {
                                    if (!TextUtils.isEmpty(volume.getVolumeId())
                                            && TextUtils.equals(volume.getVolumeId(), korraVolumeFile.volume_id)) {
                                        korraVolumeFile.storage_type = volume.getStorageType();
                                        if (korraVolumeFile.storage_type.equalsIgnoreCase("SDCARD")) {
                                            korraVolumeFile.breadcrumbType = "KorraSDCard";
                                            sdcardFiles = korraVolumeFile;
                                        } else if (korraVolumeFile.storage_type.equalsIgnoreCase("USB")) {
                                            korraVolumeFile.breadcrumbType = "KorraUSB";
                                            usbFiles = korraVolumeFile;
                                        }
                                        else {
                                            korraVolumeFile.breadcrumbType = "KorraStorage";
                                            storageFiles = korraVolumeFile;
                                        }
                                    }
                                }
                            }
                            // Clearing and refilling reuses the agent's list object; when two
                            // shares map to the same kind, the later match is the one kept.
                            if (korraVolumes != null && korraVolumes.size() > 0) {
                                korraVolumes.clear();
                                if (storageFiles != null)
                                    korraVolumes.add(storageFiles);
                                if (sdcardFiles != null)
                                    korraVolumes.add(sdcardFiles);
                                if (usbFiles != null)
                                    korraVolumes.add(usbFiles);
                            }
                            children = korraVolumes;
                        }
                    } else if (mDevice.isAvatarDevice()) {
                        // The root is listed as "/Public" by changing the passed WdFile's fullPath
                        // in place; the local fullPath stays "/", so the listing is cached under
                        // the "/" key that "/Public" lookups use.
                        if (StringUtils.isEquals("admin", mDevice.deviceUserName))
                            wdFile.fullPath = "/Public";
                        else
                            wdFile.fullPath = "/Public";
                        children = mOrionDeviceAgent.getFileList(wdFile);
                    } else {
                        // For other Orion devices the share listing also fills the read-only set,
                        // and the flag is set so isReadOnly does not query again.
                        children = mOrionDeviceAgent.getShares(wdFile);
                        mDevice.isCheckedReadOnly = true;
                        if (children != null) {
                            for (WdFile wdFileTmp : children) {
                                if (wdFileTmp.isReadOnly)
                                    mReadOnlyList.add(wdFileTmp.fullPath);
                            }
                        }
                    }
                } else {
                    // Devices that are not Orion list shares at the root.
                    children = mOrionDeviceAgent.getShares(wdFile);
                }

            } else {
                // Every non-root path uses a plain folder listing.
                children = mOrionDeviceAgent.getFileList(wdFile);
            }

            if (children != null) {
                Log.d(tag, "loadFileList from network >> " + children.size());
            } else {
                // A null listing means an error only when there is no connectivity; otherwise null
                // is returned to the caller as is.
                if (!mNetworkManager.hasConnectivity()) {
                    throw new ResponseException(GlobalConstant.StatusCodeConstant.NETWORK_NOT_ACCESS);
                }
            }

            if (children != null) {
                // Listings over 2000 entries are returned but not cached, so each open of such a
                // folder fetches it again.
                if (children.size() <= 2000) {
                    synchronized (lruFileCaches) {
                        // Mirrors the Avatar key mapping used by the lookup above.
                        String lruCachePath = "/Public".equals(fullPath) && mDevice != null
                                && mDevice.isAvatarDevice() ? "/" : fullPath;
                        lruFileCaches.put(lruCachePath, children);
                        // sum grows by the listing's size for every listing cached.
                        sum += children.size();
                    }
                }
            }
        }

        return children;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearLruCache() {
        // Drops every cached listing at once, so the next open of any folder goes to the network.
        lruFileCaches.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReleasableList<WdFile> openFolderCache(WdFile wdFile) {
        // Reads the cache only, by exact path. It applies no Avatar key mapping, no expiry check
        // and no network fallback.
        String fullPath = wdFile.fullPath;
        ReleasableList<WdFile> WdFiles = lruFileCaches.get(fullPath);

        if (WdFiles == null) {
            // On a miss the result is an empty list labelled with the path, so the result is never
            // null.
            WdFiles = new OrionDeviceAgent.ArrayReleasableList<WdFile>(wdFile.fullPath);
        }

        return WdFiles;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReleasableList<WdFile> openFolder(WdFile wdFile, boolean reload,
                                             boolean setCurrentFolder) throws ResponseException {
        // The root folder
        if (wdFile == null) {
            // A null folder means the device root; without a device there is nothing to open.
            Device device = getDevice();
            if (device == null) {
                Log.w(tag, "device is null for folder:");
                return null;
            }

            wdFile = device.getRootFile();
        }

        // Files are rejected with null rather than an exception.
        if (!wdFile.isFolder) {
            Log.e(tag, wdFile.fullPath + " is a file, not a folder!");
            return null;
        }

        Log.format(tag, "++++++++ openFolder(%s) ++++++++++", wdFile.fullPath);

        // An interrupted caller gets null before the cache or network is touched.
        if (Thread.currentThread().isInterrupted())
            return null;

        // reload maps straight to forceReload, so the folder's entry and the "/" entry are dropped
        // before the lookup.
        ReleasableList<WdFile> children = loadFileList(wdFile, reload);

        // The folder is recorded even if the listing came back null.
        if (setCurrentFolder) {
            synchronized (this) {
                setCurrentFolder(wdFile);
            }
        }

        return children;
    }
    
    @Override
    /**
     * {@inheritDoc}
     */
    public ReleasableList<WdFile> loadFolder(WdFile wdFile) throws ResponseException {
        // Never forces a reload, and it records the folder as the current child folder rather than
        // the current folder.
        if (wdFile == null) return null;
        if (!wdFile.isFolder) {
            Log.e(tag, wdFile.fullPath + " is a file, not a folder!");
            return null;
        }
                
        ReleasableList<WdFile> children = loadFileList(wdFile, false);
        synchronized (this) {
            // Lock on this, matching the synchronized current-folder methods.
            mCurrentChildFolder = wdFile;
        }
        return children;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReleasableList<WdFile> reload(WdFile wdFile) throws ResponseException {

        // A null argument means the device root.
        if (wdFile == null)
            wdFile = getDevice().getRootFile();

        String fullPath = wdFile.fullPath;

        // Listings are marked dirty rather than removed; the cache entry itself is dropped only
        // for the root, through forceReload in openFolder.
        synchronized (lruFileCaches) {
            ReleasableList<WdFile> children = lruFileCaches.get(fullPath);
            if (children != null) {
                children.setDirty(true);
            }

            // On Avatar devices "/Public" is cached under "/", so that entry is marked as well.
            if ("/Public".equals(fullPath) && mDevice != null && mDevice.isAvatarDevice()) {
                children = lruFileCaches.get("/");
                if (children != null) {
                    children.setDirty(true);
                }
            }
        }

        // setCurrentFolder is false, so a reload never moves the current folder.
        return openFolder(wdFile, wdFile.isRoot(), false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDirty(WdFile wdFile) {

        // A null argument means the device root.
        if (wdFile == null)
            wdFile = getDevice().getRootFile();

        String fullPath = wdFile.fullPath;

        // Maps the path to the cache key actually used: Avatar "/Public" to "/", and any path on a
        // Korra device to "/Storage". For example, setDirty for "/Storage/a/b" on a Korra device
        // marks only the "/Storage" listing.
        if ("/Public".equals(fullPath) && mDevice != null && mDevice.isAvatarDevice())
            fullPath = "/";
        else if (wdFile.getDevice() != null && wdFile.getDevice().isKorraDevice())
            fullPath = "/Storage";

        ReleasableList<WdFile> cache;

        synchronized (lruFileCaches) {
            cache = lruFileCaches.get(fullPath);
            if (cache != null)
                cache.setDirty(true);
        }
    }
    
    @Override
    public ReleasableList<WdFile> reloadChildFolder(WdFile wdFile) throws ResponseException {
        if (wdFile == null) return null;
        
        // findWdFile returns the cached instance of wdFile from its parent's listing, so this is
        // null whenever that parent listing is not cached or does not contain the path.
        WdFile parentFolder = findWdFile(wdFile);
        if (parentFolder == null) {
            Log.w(tag, "reload() >> currentFolder is NULL!!!");
            return null;
        }
        
        String fullPath = parentFolder.fullPath;
        
        // The folder's own listing and each child's cached listing are marked dirty; deeper levels
        // are left untouched.
        synchronized (lruFileCaches) {
            ReleasableList<WdFile> children = lruFileCaches.get(fullPath);
            
            if (children != null) {
                for (WdFile child : children) {
                    if (child == null) continue;
                    
                    ReleasableList<WdFile> cache = lruFileCaches.get(child.fullPath);
                    if (cache != null) {
                        cache.setDirty(true);
                    }
                }
                
                children.setDirty(true);
            }

        }
        
        // loadFolder does not force a reload, and it records the folder as the current child
        // folder.
        return loadFolder(parentFolder);
    }

    @Override
    public synchronized WdFile getCurrentFolder() {
        // Defaults lazily to the device root the first time the current folder is asked for.
        if (mCurrentFolder == null && getDevice() != null)
            setCurrentFolder(getDevice().getRootFile());
        else if (mCurrentFolder != null)
            Log.i(tag, "mCurrentFolder = " + mCurrentFolder.fullPath);

        return mCurrentFolder;
    }

    @Override
    public void clearCurrentData() {
        // setCurrentFolder(null) only clears the field, since the lookup runs only for non-null
        // folders.
        setCurrentFolder(null);
        mCurrentChildFolder = null;
    }

    @Override
    public WdFile getVerifiedCurrentFolder() {
        // Ensures the current folder still exists by asking the device, walking up past folders
        // that are gone.
        synchronized (this) {

            // Same lazy root default as getCurrentFolder.
            if (mCurrentFolder == null && getDevice() != null) {
                setCurrentFolder(getDevice().getRootFile());
            }

            // The root is never checked, so the walk stops there at the latest.
            WdFile currentFolder = mCurrentFolder;

            // Walk up until a folder that still exists on the device is found
            while (currentFolder != null && !currentFolder.isRoot()) {
                try {
                    mOrionDeviceAgent.getFile(currentFolder);
                    break;
                } catch (ResponseException e) {
                    // 404 and 403 both move one level up. Example: if "/Public/a/b" answers 404
                    // and "/Public/a" answers normally, the current folder becomes "/Public/a".
                    if (e.getStatusCode() == 404) {
                        Log.w(tag, currentFolder.fullPath + " does not exist on device!");
                        currentFolder = currentFolder.getParent();
                    } else if (e.getStatusCode() == 403) {
                        Log.w(tag, currentFolder.fullPath + "Share folder is deleted, all children are not exist on device!");
                        currentFolder = currentFolder.getParent();
                    } else {
                        Log.e(tag, e.getMessage(), e);
                        break;
                    }
                } catch (Exception e) {
                    Log.e(tag, e.getMessage(), e);
                    break;
                }
            }

            // If getParent returned null on the way up, the current folder ends up null.
            setCurrentFolder(currentFolder);
            return currentFolder;
        }
    }

    @Override
    public synchronized void setCurrentFolder(WdFile wdFile) {

        // The cached instance from the parent's listing takes the passed folder's modifiedDate and
        // size and becomes the current folder, so later cache updates and lookups reach one
        // object. If it is not cached, the passed object is kept.
        mCurrentFolder = wdFile;
        if (mCurrentFolder != null) {

            WdFile _WdFile = findWdFile(mCurrentFolder);

            if (_WdFile != null) {
                _WdFile.modifiedDate = mCurrentFolder.modifiedDate;
                _WdFile.size = mCurrentFolder.size;
                mCurrentFolder = _WdFile;
            }
        }
    }

    /**
     * Plain locked lookup by exact key, without the Avatar or Korra key mapping.
     */
    private ReleasableList<WdFile> getFiles(String path) {
        synchronized (lruFileCaches) {
            ReleasableList<WdFile> children = lruFileCaches.get(path);
            return children;
        }
    }

    /**
     * Finds the instance of wdFile in its parent's cached listing by an exact fullPath match, or
     * returns null.
     */
    private WdFile findWdFile(WdFile wdFile) {
        String fullPath = wdFile.fullPath;
        String parent = FileUtils.getParent(fullPath);
        // For devices where isGoogleDrive() holds, the parent key is read from getParent() instead
        // of being cut from the path string.
        if (wdFile.getDevice() != null && wdFile.getDevice().isGoogleDrive()) {
            parent = wdFile.getParent().fullPath;
        }
        List<WdFile> children = getFiles(parent);
        if (children == null)
            return null;

        WdFile _WdFile = null;
        for (WdFile c : children) {
            if (c.fullPath.equals(fullPath)) {
                _WdFile = c;
                break;
            }
        }

        return _WdFile;

    }


    /**
     * {@inheritDoc}
     */
    @Override
    public long getFolderSize(WdFile wdFile) throws ResponseException {
        // Side effect: wdFile.size is zeroed, and the size from the summary is not written back
        // into it. The result is 0 when the agent returns no summary.
        wdFile.size = 0;
        WdActivity metaWdActicity = mOrionDeviceAgent.getMetaDBSummary(wdFile);

        return metaWdActicity != null ? metaWdActicity.size : 0;
    }

    @Override
    public int getMediaCount(String fullPath, String type) throws ResponseException {
        // Returns 0 without asking the device for null arguments, a missing device or a local
        // device.
        if (fullPath == null || type == null || mDevice == null || mDevice.isLocalDevice())
            return 0;

        Map<String, String> filters = new HashMap<String, String>();
        filters.put("media_type", type);
        // A throwaway WdFile carrying only the device and the path is enough for the count query.
        WdFile wdFile = new WdFile();
        wdFile.setDevice(mDevice);
        wdFile.fullPath = fullPath;

        return mOrionDeviceAgent.getMediaCount(wdFile, filters);
    }

    /**
     * Marks one cached listing dirty and then requests garbage collection. The JVM treats
     * System.gc() as a hint, and errors while marking are only logged.
     */
    private void releaseMemory(String fullPath) {
        try {
            ReleasableList<WdFile> children;
            synchronized (lruFileCaches) {
                children = lruFileCaches.get(fullPath);
                if (children != null) {
                    children.setDirty(true);
                }
            }
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }

        System.gc();
        System.gc();
    }

    /**
     * Drops cached listings that are off the current folder's path and whose semaphore is not
     * positive. Nothing happens when there is no current folder.
     */
    private void freeMemory(boolean force) {

        if (mCurrentFolder == null)
            return;

        String fullPath = mCurrentFolder.fullPath;

        synchronized (lruFileCaches) {

            // Holds the size of the entry being removed, for the running count and the debug log.
            int wdFileSize = 0;

            Iterator<Map.Entry<String, ReleasableList<WdFile>>> iterator = lruFileCaches
                    .entrySet()
                    .iterator();
            // Removal goes through the iterator, so the loop over entrySet keeps going after each
            // removal.
            while (iterator.hasNext()) {
                // Each entry is checked against the current folder's path before anything else.
                Map.Entry<String, ReleasableList<WdFile>> entry = iterator.next();
                // The key is the cached folder's path.
                String key = entry.getKey();

                // Keep the listings on the path of the current folder
                if (fullPath.startsWith(key)) {
                    // A string prefix test: with the current folder "/Public/a", the keys "/",
                    // "/Public" and "/Public/a" are kept.
                    continue;
                }

                ReleasableList<WdFile> value = entry.getValue();
                // Listings with a positive getSemaphore() are left in place even off the path.
                if (value.getSemaphore() <= 0) {
                    // The removed listing's size leaves the running count.
                    wdFileSize = value.size();
                    sum -= wdFileSize;

                    // The list is cleared as well as removed, so anyone still holding it sees it
                    // empty.
                    value.clear();
                    iterator.remove();

                    if (Log.DEBUG.get())
                        Log.d(tag, String.format("<<< Removed '%s', size=%d, sum=%d", key, wdFileSize, sum));
                }
            }
        }

        // Same garbage-collection hint as releaseMemory.
        System.gc();
        System.gc();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() {
        // Free all of the rest cache
        freeMemory(true);
        // freeMemory still keeps listings on the current folder's path and those with a positive
        // semaphore; sum is then zeroed regardless.
        sum = 0;

        // Garbage-collection hints after the cache is trimmed.
        System.gc();
        System.gc();
        System.gc();
    }

    /**
     * Delete file cache
     */
    private void deleteFileCaches(WdFile wdFile) {
        // Marks the parent folder's cached listing dirty so it is refetched;
        // reloadWdFileFromDevice calls it when a file answers 404.
        if (wdFile == null) return;
        // The parent key is cut from the path string.
        String path = FileUtils.getParent(wdFile.fullPath);

        // For devices where isGoogleDrive() holds and the parent is not "/", the key is rebuilt
        // from parentObjectId and the parent path.
        if (wdFile.getDevice() != null && wdFile.getDevice().isGoogleDrive() && !StringUtils.isEquals("/", path)) {
            path = FileUtils.buildGoogleDriveFullPath(wdFile.parentObjectId, path);
        }

        // getFiles takes the same lock again, which Java allows for the thread that already holds
        // it.
        synchronized (lruFileCaches) {
            // Only the listing's dirty flag changes; the entry stays in the cache.
            ReleasableList<WdFile> children = getFiles(path);
            if (children != null)
                children.setDirty(true);
        }
    }

    /**
     * Verify and update the cache of folder
     */
    @Override
    public void updateFileCaches(WdFile wdFile) {
        // Copies modifiedDate and size into the cached instance; nothing happens if the file is
        // not in a cached listing.
        if (wdFile == null) return;
        // Lookup by exact path in the parent's cached listing.
        WdFile wdFileTmp = findWdFile(wdFile);

        if (wdFileTmp != null) {
            wdFileTmp.modifiedDate = wdFile.modifiedDate;
            wdFileTmp.size = wdFile.size;
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean uploadFile(WdActivity wdActivity, WdProgressBarListener listener)
            throws ResponseException, Exception {

        // Without an agent the upload reports false without raising an error.
        if (mOrionDeviceAgent == null)
            return false;

        // The destination path is checked, and a read-only target fails with status 403 before any
        // transfer starts.
        if (isReadOnly(wdActivity.uploadPath))
            throw new ResponseException(403);

        // The listener is passed through to the agent, which reports progress.
        boolean isSuc = mOrionDeviceAgent.uploadFile(wdActivity, listener);
        return isSuc;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addToWdActivity(WdActivity wdActivity) {

        // Stamps the activity with this database agent and the current time, and fills an empty
        // downloadPath from the cache manager.
        if (wdActivity == null)
            return;

        wdActivity.mDatabaseAgent = mDatabaseAgent;
        wdActivity.activityDate = new Date().getTime();

        // Null and "" are both treated as no download path.
        if (wdActivity.downloadPath == null || StringUtils.isEquals(wdActivity.downloadPath, "")) {
            File file = mCacheManager.generateCacheFile(wdActivity);

            wdActivity.downloadPath = file.getAbsolutePath();
        }

        // Recomputes the id from the activity's current fields before it is stored.
        wdActivity.id = wdActivity.getId();

        // Records without a deviceId are prepared but not persisted.
        if (!TextUtils.isEmpty(wdActivity.deviceId)) {
            mDatabaseAgent.insertOrUpdateWdActivity(wdActivity);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteWdActivity(WdActivity wdActivity, int flag) {
        // A null activity is ignored; the flag is passed to the database agent unchanged.
        if (wdActivity == null)
            return;

        mDatabaseAgent.deleteWdActivity(wdActivity, flag);
    }

    /**
     * Creates the renamed copy of an activity and moves its cached files.
     */
    @Override
    public WdActivity changeRenameWdActivity(WdActivity wdActivity, String fileNewName) {

        // Builds the record for the renamed item and moves its cached files to match. The result
        // is null on bad input, when a target file already exists, or on any exception; steps done
        // before a null return are not undone.
        WdActivity tmpWdActivity = null;

        try {
            // An empty name or a null activity gives null at once.
            if (StringUtils.isEmpty(fileNewName) || wdActivity == null) {

                Log.i(tag, "newName or wdActivity is null!!!", new Exception());
                return tmpWdActivity;
            }

            // Both the remote path and the local cache path are needed to build the new record.
            String fullPath = wdActivity.fullPath;
            String downloadPath = wdActivity.downloadPath;

            if (fullPath == null || downloadPath == null) {
                Log.i(tag, "fullPath is null!!!", new Exception());
                return tmpWdActivity;
            }

            // The parent keeps its trailing slash: "/Public/a/old.jpg" renamed to "new.jpg" gives
            // "/Public/a/" and "/Public/a/new.jpg". A path without "/" gives an empty parent.
            String parentPath = fullPath.substring(0, fullPath.lastIndexOf("/") + 1);
            final String strNewPath = parentPath + fileNewName;

            // First stored as a completed "Rename" record; most of its fields are overwritten from
            // the original further down.
            tmpWdActivity = new WdActivity();

            tmpWdActivity.fullPath = strNewPath;
            tmpWdActivity.name = fileNewName;
            tmpWdActivity.deviceId = wdActivity.deviceId;
            tmpWdActivity.uploadDeviceId = wdActivity.uploadDeviceId;
            tmpWdActivity.activityType = wdActivity.activityType;
            tmpWdActivity.mDatabaseAgent = mDatabaseAgent;
            tmpWdActivity.googleNameLength = wdActivity.googleNameLength;

            // Folders carry their counters and get a fresh cache path from the manager singleton.
            if (wdActivity.isFolder) {
                tmpWdActivity.fileCount = wdActivity.fileCount;
                tmpWdActivity.downloadFileCount = wdActivity.downloadFileCount;
                tmpWdActivity.folderCount = wdActivity.folderCount;
                tmpWdActivity.downloadFolderCount = wdActivity.downloadFolderCount;
                File file = WdActivityManagerImpl.getInstance().generateCacheFile(tmpWdActivity);
                tmpWdActivity.downloadPath = file.getAbsolutePath();
            } else {
                String filePath = downloadPath.substring(0, downloadPath.lastIndexOf("/") + 1);
                tmpWdActivity.downloadPath = filePath + fileNewName;
            }

            // The upload path matches the new remote path.
            tmpWdActivity.uploadPath = strNewPath;

            // All three sizes start from the original's total size.
            tmpWdActivity.size = wdActivity.size;
            tmpWdActivity.downloadSize = wdActivity.size;
            tmpWdActivity.uploadSize = wdActivity.size;

            tmpWdActivity.createdDate = wdActivity.createdDate;
            tmpWdActivity.modifiedDate = wdActivity.modifiedDate;
            tmpWdActivity.isFolder = wdActivity.isFolder;

            // The rename record is created as already completed.
            tmpWdActivity.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
            tmpWdActivity.uploadStatus = GlobalConstant.WdActivityStatus.COMPLETED;

            // The device is carried over; the later isGoogleDrive check depends on it.
            tmpWdActivity.setDevice(wdActivity.getDevice());
            tmpWdActivity.mDatabaseAgent = wdActivity.mDatabaseAgent;
            tmpWdActivity.parentId = "root";
            tmpWdActivity.status = GlobalConstant.WdActivityStatus.COMPLETED;
            tmpWdActivity.startTime = wdActivity.startTime;
            tmpWdActivity.activityType = "Rename";

            // The id of the rename record is built from deviceId, the new path, the upload path
            // and "Rename".
            tmpWdActivity.id = WdActivity.generateUploadWdActivityId(tmpWdActivity.deviceId,
                    tmpWdActivity.fullPath, tmpWdActivity.uploadPath, tmpWdActivity.activityType);

            tmpWdActivity.activityDate = System.currentTimeMillis();

            // First insert of the rename record.
            if (mDatabaseAgent.insertOrUpdateWdActivity(tmpWdActivity))
                Log.i(tag, "insert rename activity = " + tmpWdActivity);


            // A folder with no activities under it only has its cached directory moved; otherwise
            // each activity under it is moved one by one.
            if (wdActivity.isFolder) {
                List<WdActivity> wdActivities = mDatabaseAgent.getWdActivitiesUnderPath(
                        wdActivity.getDevice(), fullPath, wdActivity.activityType);
                // No activities under the folder means only its own cache directory needs to move.
                if (wdActivities == null || wdActivities.isEmpty()) {
                    // The old cache directory is moved only if it exists on disk.
                    File file = new File(downloadPath);
                    if (file.exists()) {
                        File newFile = new File(tmpWdActivity.downloadPath);
                        // An existing target makes the method return null instead of overwriting
                        // it.
                        if (newFile.exists())
                            return null;

                        // Missing parent directories of the target are created first.
                        File parentFile = new File(newFile.getParent());
                        if (!parentFile.exists())
                            parentFile.mkdirs();

                        if (file.renameTo(newFile))
                            Log.i(tag, file + " renameTo ->> " + newFile);
                    }
                } else {
                    // Each child record is moved. The original itself is skipped, and parent and
                    // old are captured before the path is rewritten.
                    for (WdActivity subWdActivity : wdActivities) {

                        // The renamed folder's own record is handled outside this loop.
                        if (StringUtils.isEquals(subWdActivity.id, wdActivity.id))
                            continue;
                        // The old parent is needed later to find the old thumbnail directory.
                        String parent = FileUtils.getParent( subWdActivity.fullPath);
                        // The old path is needed later to compute the old thumbnail key.
                        String old = subWdActivity.fullPath;
                        //fetch name and modify name
                        String subFullPath = subWdActivity.fullPath.replace(wdActivity.fullPath, strNewPath);
                        // String.replace swaps every occurrence of the old folder path:
                        // "/P/a/x.jpg" with "/P/a" renamed to "/P/b" becomes "/P/b/x.jpg".
                        subWdActivity.fullPath = subFullPath;

                        String subDownloadPath = null;
                        // The path is rewritten first, so this cache path is generated from the
                        // new path.
                        File newSubDownloadPath = WdActivityManagerImpl.getInstance().generateCacheFile(subWdActivity);
                        subDownloadPath = newSubDownloadPath.getAbsolutePath();

                        // The new record copies the child's sizes, dates and statuses, with the
                        // new paths.
                        WdActivity tmpNewWdActivity = new WdActivity();
                        tmpNewWdActivity.fullPath = subFullPath;
                        tmpNewWdActivity.name = subWdActivity.name;
                        tmpNewWdActivity.deviceId = subWdActivity.deviceId;
                        tmpNewWdActivity.uploadDeviceId = subWdActivity.uploadDeviceId;
                        tmpNewWdActivity.downloadPath = subDownloadPath;
                        tmpNewWdActivity.uploadPath = subFullPath;
                        tmpNewWdActivity.size = subWdActivity.size;
                        tmpNewWdActivity.downloadSize = subWdActivity.downloadSize;
                        tmpNewWdActivity.uploadSize = subWdActivity.uploadSize;
                        tmpNewWdActivity.createdDate = subWdActivity.createdDate;
                        tmpNewWdActivity.modifiedDate = subWdActivity.modifiedDate;
                        tmpNewWdActivity.isFolder = subWdActivity.isFolder;
                        tmpNewWdActivity.downloadStatus = subWdActivity.downloadStatus;
                        tmpNewWdActivity.uploadStatus = subWdActivity.uploadStatus;
                        tmpNewWdActivity.setDevice(subWdActivity.getDevice());
                        tmpNewWdActivity.mDatabaseAgent = subWdActivity.mDatabaseAgent;

                        //ready to insert rename params
                        tmpNewWdActivity.status = subWdActivity.status;
                        tmpNewWdActivity.activityType = subWdActivity.activityType;
                        // Ids depend on the child's type. A "Rename" child uses upload-style ids
                        // built from its path twice, and from its parent path twice for parentId;
                        // other types use generateWdActivityId.
                        if (StringUtils.isEquals("Rename", tmpNewWdActivity.activityType)) {
                            tmpNewWdActivity.id = WdActivity.generateUploadWdActivityId(tmpNewWdActivity.deviceId,
                                    tmpNewWdActivity.fullPath, tmpNewWdActivity.fullPath, tmpNewWdActivity.activityType);
                            tmpNewWdActivity.parentId = WdActivity.generateUploadWdActivityId(tmpNewWdActivity.deviceId,
                                    FileUtils.getParent(subFullPath), FileUtils.getParent(subFullPath),
                                    tmpNewWdActivity.activityType);
                        } else {
                            tmpNewWdActivity.id = WdActivity.generateWdActivityId(tmpNewWdActivity.deviceId,
                                    tmpNewWdActivity.fullPath, tmpNewWdActivity.activityType);
                            tmpNewWdActivity.parentId = WdActivity.generateWdActivityId(tmpNewWdActivity.deviceId,
                                    FileUtils.getParent(subFullPath), tmpNewWdActivity.activityType);
                        }
                        // The new record is stamped with the current time.
                        tmpNewWdActivity.activityDate = System.currentTimeMillis();

                        // The new record is stored before the file moves, so it stays even if the
                        // move below fails.
                        if (mDatabaseAgent.insertOrUpdateWdActivity(tmpNewWdActivity))
                            Log.i(tag, "insert activity = " + tmpNewWdActivity);

                        // A child whose cached file is already gone just loses its old record.
                        File subActivityDownloadFile = new File(subWdActivity.downloadPath);
                        if (!subActivityDownloadFile.exists()) {
                            if (mDatabaseAgent.delete(subWdActivity))
                                Log.i(tag, "delete activity = " + subWdActivity);

                            Log.i(tag, "file is not exist!!! ->> " + subWdActivity);
                            continue;
                        }

                        // An existing file at the new cache path stops the whole rename with null;
                        // children handled so far stay moved.
                        File newFile = new File(newSubDownloadPath.getAbsolutePath());
                        if (newFile.isFile() && newFile.exists()) {
                            Log.i(tag, "Rename file is exist!!!");
                            return null;
                        }

                        // not exists, need create it
                        File parentFile = new File(newFile.getParent());
                        // Created only when missing.
                        if (!parentFile.exists())
                            parentFile.mkdirs();

                        // If the move fails, only the old record is deleted and the loop goes on.
                        if (subActivityDownloadFile.renameTo(newFile)) {
                            Log.i(tag, "Rename file : " + newFile.getPath());
                        } else {
                            if (mDatabaseAgent.delete(subWdActivity))
                                Log.i(tag, "delete activity = " + subWdActivity);
                            continue;
                        }

                        // The old record is deleted only after its file has moved.
                        if (mDatabaseAgent.delete(subWdActivity))
                            Log.i(tag, "delete activity = " + subWdActivity);

                        // The thumbnail name is the md5 of path + modifiedDate + a fixed suffix
                        // inside the parent's thumbnail directory, so it is renamed to the key for
                        // the new path and directory.
                        if (subWdActivity.deviceId != null && subWdActivity.fullPath != null) {
                            // Stays null when there is no download manager, which skips the
                            // thumbnail move.
                            File tn_parent = null;
                            if (mDownloadManager != null)
                                tn_parent = mCacheManager.getThumbnailCacheDir(
                                        subWdActivity.deviceId, parent);
                            // No thumbnail directory means there is no thumbnail to move.
                            if (tn_parent != null) {
                                // The old key uses the path captured before the rewrite.
                                String path_MD5 = old + subWdActivity.modifiedDate
                                        + "tn96s1";
                                File f = new File(tn_parent, StringUtils.md5(path_MD5));

                                // Only an existing regular file is moved.
                                if (f.exists() && f.isFile()) {
                                    // The new thumbnail directory comes from the new parent path.
                                    String rename_tn_parent_path = FileUtils.getParent( tmpNewWdActivity.fullPath);

                                    File tn_parent_rename = mCacheManager.getThumbnailCacheDir(
                                            subWdActivity.deviceId, rename_tn_parent_path);
                                    // The new key uses the new path with the same modifiedDate.
                                    String rename_path_MD5 = tmpNewWdActivity.fullPath
                                            + tmpNewWdActivity.modifiedDate + "tn96s1";
                                    File tn_file_rename = new File(tn_parent_rename, StringUtils
                                            .md5(rename_path_MD5));
                                    // The result of the rename is not checked.
                                    f.renameTo(tn_file_rename);
                                }

                            }

                        }


                    }
                }
            } // !wdActivity.isFolder
            else {
                // File branch: the single cached file is moved, and an existing target gives null.
                File file = new File(downloadPath);
                if (file.exists()) {
                    File newFile = new File(tmpWdActivity.downloadPath);
                    // An existing target makes the method return null instead of overwriting it.
                    if (newFile.exists())
                        return null;

                    // Missing parent directories of the target are created first.
                    File parentFile = new File(newFile.getParent());
                    // Created only when missing.
                    if (!parentFile.exists())
                        parentFile.mkdirs();

                    // The thumbnail is moved only after the cached file has moved.
                    if (file.renameTo(newFile)) {

                        // The old thumbnail key needs both the device id and the old path.
                        if (wdActivity.deviceId != null && wdActivity.fullPath != null) {
                            // The thumbnail directory comes from the parent path.
                            String tn_parent_path = FileUtils.getParent(wdActivity.fullPath);

                            // On devices where isGoogleDrive() holds, the parent is cut from the
                            // path with its object id removed: "/docs/a.txt" with name "a.txt"
                            // gives index 11 - 5 - 1 = 5, so "/docs". An empty result means "/",
                            // and otherwise the path is rebuilt with parentObjectId.
                            if (mDevice.isGoogleDrive()) {
                                String fullPathWithoutObjectId = FileUtils
                                        .removeObjectId(wdActivity.fullPath);
                                int index = fullPathWithoutObjectId.length() - wdActivity.name.length() - 1;
                                tn_parent_path = fullPathWithoutObjectId.substring(0, index);
                                if (StringUtils.isEmpty(tn_parent_path))
                                    tn_parent_path = "/";
                                else if (!StringUtils.isEmpty(wdActivity.parentObjectId)) {
                                    tn_parent_path = FileUtils.buildGoogleDriveFullPath(wdActivity.parentObjectId, tn_parent_path);
                                }
                            }

                            // Stays null when there is no download manager, which skips the
                            // thumbnail move.
                            File tn_parent = null;
                            if (mDownloadManager != null)
                                tn_parent = mCacheManager.getThumbnailCacheDir(
                                        wdActivity.deviceId, tn_parent_path);
                            // No thumbnail directory means there is no thumbnail to move.
                            if (tn_parent != null) {
                                String path_MD5 = wdActivity.fullPath + wdActivity.modifiedDate
                                        + "tn96s1";
                                // Old key: md5 of the old path, modifiedDate and the fixed suffix.
                                File f = new File(tn_parent, StringUtils.md5(path_MD5));

                                // Only an existing regular file is moved.
                                if (f.exists() && f.isFile()) {
                                    String rename_path_MD5 = tmpWdActivity.fullPath
                                            + tmpWdActivity.modifiedDate + "tn96s1";

                                    // A rename keeps the parent, so the thumbnail stays in the
                                    // same directory and only its md5 key changes.
                                    File tn_file_rename = new File(tn_parent, StringUtils
                                            .md5(rename_path_MD5));
                                    // The result of the rename is not checked.
                                    f.renameTo(tn_file_rename);
                                }
                            }
                        }
                    }
                }
            }

            // After the files move, the renamed record takes over the original's parentId, status,
            // type, sizes, statuses and object ids, which replaces the completed "Rename" state
            // set above.
            tmpWdActivity.parentId = wdActivity.parentId;
            tmpWdActivity.status = wdActivity.status;
            tmpWdActivity.activityType = wdActivity.activityType;

            tmpWdActivity.downloadSize = wdActivity.downloadSize;
            tmpWdActivity.uploadSize = wdActivity.uploadSize;

            tmpWdActivity.downloadStatus = wdActivity.downloadStatus;
            tmpWdActivity.uploadStatus = wdActivity.uploadStatus;

            // Object ids carry over unchanged.
            tmpWdActivity.objectId = wdActivity.objectId;
            // The parent object id carries over unchanged.
            tmpWdActivity.parentObjectId = wdActivity.parentObjectId;

            // insert rename mark item
            tmpWdActivity.id = WdActivity.generateWdActivityId(tmpWdActivity.deviceId,
                    tmpWdActivity.fullPath, tmpWdActivity.activityType);

            // Replace the last name length in the Google Drive name length record
            if (tmpWdActivity.getDevice().isGoogleDrive()) {
                // The name-length record is dash separated and its last segment is replaced by the
                // new name's length: "5-8-7" with "report.pdf" becomes "5-8-10". No dash, a dash
                // at index 0 or an empty value gives just "10".
                String objLength = tmpWdActivity.googleNameLength;
                if (!StringUtils.isEmpty(objLength)) {
                    String lengthRenamed = fileNewName.length() + "";
                    int ind = objLength.lastIndexOf("-");
                    objLength = ind <= 0 ? "" + fileNewName.length() :
                            objLength.substring(0, ind) + "-" + lengthRenamed;
                } else
                    objLength = fileNewName.length() + "";

                tmpWdActivity.googleNameLength = objLength;
            }

            // The original record is deleted only if the renamed record was stored.
            if (mDatabaseAgent.insertOrUpdateWdActivity(tmpWdActivity)) {
                Log.i(tag, "insert new folder activity = " + tmpWdActivity);

                if (mDatabaseAgent.delete(wdActivity))
                    Log.i(tag, "delete folder activity = " + wdActivity);

            }


        } catch (Exception e) {
            // Any exception is only logged, and null is returned.
            Log.i(tag, e.getMessage(), e);
            // Any failure returns null; records and files already changed stay as they are.
            tmpWdActivity = null;
        }

        return tmpWdActivity;
    }



    @Override
    public void deleteAllWdActivities(boolean isMoveFinished) {
        // Delegates directly to the database agent with the same flag.
        mDatabaseAgent.deleteAllWdActivities(isMoveFinished);
    }

    /**
     * Delete the clipped activities under the path
     */
    private void removeClipped(Device destDevice, String fullPath) {

        // Failures are logged and swallowed, so callers never see them.
        try {
            mDatabaseAgent.removeClipped(destDevice, fullPath);
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }


    }

    /**
     * Cancel the download task and the clip of the file.
     */
    @Override
    public void removeWdFile(WdFile wdFile) {
        // Cancels the file's download task and its clip after probing the device.
        String fullPath = wdFile.fullPath;

        try {
            // Probes the path with a photo count; a 400 status stops the method, and other
            // ResponseExceptions are ignored. For local devices getMediaCount returns 0 without
            // asking the device.
            getMediaCount(fullPath, "photos");
        } catch (ResponseException e) {
            if (e.getStatusCode() == 400) {
                return;
            }
        }

        // Cancel download task
        mDownloadManager.removeTask(wdFile.getWdActivity(), true);

        // Delete clipped folder
        WdActivity clipWdActivity = wdFile.getWdActivityDownload();
        // The clip is cancelled only when the file has a download activity.
        if (clipWdActivity != null)
            mCacheManager.cancelClip(clipWdActivity);


    }

    @Override
    public synchronized void unlinkActivity(WdActivity wdActivity) {
        // Synchronized on this, like the current-folder methods.
        mDatabaseAgent.unlinkFileFolder(wdActivity.getDevice(), wdActivity);
    }

    @Override
    public void flushParent(String path) {
        // Drops the last path segment, so "/Public/a/x.jpg" marks "/Public/a" dirty; a path
        // without "/" throws StringIndexOutOfBoundsException.
        releaseMemory(path.substring(0, path.lastIndexOf("/")));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public WdFile reloadWdFileFromDevice(WdFile wdFile) throws ResponseException {
        // Refreshes wdFile from the device and syncs the cache and any download record with it.
        // The result is the device's copy, which is null when there is no agent.
        WdFile _WdFile;

        // The cache file path is taken from the activity as it was before the refresh.
        WdActivity wdactivity = wdFile.getWdActivity();
        // This path is used below to find an existing download record.
        File cacheFile = mCacheManager.generateCacheFile(wdactivity);
        // A 404 from the device marks the parent listing dirty and is then rethrown.
        try {
            _WdFile = getWdFileFromDevice(wdFile);
        } catch (ResponseException e) {
            // The file is gone from the device, mark the parent listing dirty
            if (e.getStatusCode() == 404)
                deleteFileCaches(wdFile);
            throw e;
        }

        // Nothing changes locally when the device copy equals wdFile.
        if (_WdFile != null && !_WdFile.equals(wdFile)) {

            // The caller's object takes the device data, and then the cached instance takes its
            // modifiedDate and size.
            _WdFile.copyTo(wdFile);
            updateFileCaches(wdFile);

            // Looks for a download record stored under the old cache path.
            WdActivity tmpWdActivity = mDatabaseAgent.getWdActivityDownload(wdFile.getDevice().id,
                    cacheFile.getAbsolutePath());

            // Update the download record if it differs from the device file
            if (tmpWdActivity != null
                    && !CompareUtils.compareFile(wdFile, tmpWdActivity)) {

                // The rewritten record keeps the old id, parentId and downloadStatus but points at
                // the cache file for the new data.
                WdActivity _wdActivity = new WdActivity(wdFile);
                _wdActivity.id = tmpWdActivity.id;
                _wdActivity.parentId = tmpWdActivity.parentId;
                _wdActivity.downloadStatus = tmpWdActivity.downloadStatus;
                _wdActivity.setDownloadedFile(mCacheManager.generateCacheFile(_wdActivity));

                // The download record is rewritten before its parent listing is marked dirty.
                mDatabaseAgent.update(_wdActivity);

                // Mark the parent folder listing dirty
                flushParent(_wdActivity.fullPath);
            }

        }

        return _WdFile;
    }

    /**
     * Get latest data from the device
     */
    @Override
    public WdFile getWdFileFromDevice(WdFile wdFile) throws ResponseException {
        // Returns null without an agent; otherwise errors from the agent propagate.
        if (mOrionDeviceAgent == null) return null;
        else
            return mOrionDeviceAgent.getFile(wdFile);
    }

    @Override
    public void removeClipped(WdActivity wdActivity) {
        // Uses the activity's own device and path.
        removeClipped(wdActivity.getDevice(), wdActivity.fullPath);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void renameFile(WdActivity wdActivity) throws ResponseException {
        // Only the source path is checked for read-only; a read-only source fails with 403.
        if (mOrionDeviceAgent == null) return;
        if (isReadOnly(wdActivity.fullPath))
            throw new ResponseException(403);

        // Delegates the rename to the agent.
        mOrionDeviceAgent.renameFile(wdActivity);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteFile(WdActivity wdActivity) throws ResponseException {
        // A read-only path fails with 403 before the agent is called.
        if (mOrionDeviceAgent == null) return;
        if (isReadOnly(wdActivity.fullPath))
            throw new ResponseException(403);
        // Delegates the delete to the agent.
        mOrionDeviceAgent.deleteFile(wdActivity);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String newFolder(WdActivity wdActivity) throws ResponseException {
        // Returns null without an agent; a read-only path fails with 403.
        if (mOrionDeviceAgent == null) return null;
        if (isReadOnly(wdActivity.fullPath))
            throw new ResponseException(403);
        // Returns whatever the agent returns for the new folder.
        return mOrionDeviceAgent.newFolder(wdActivity);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean copyFile(WdActivity wdActivity) throws ResponseException {
        // Only the destination (uploadPath) is checked, since a copy leaves the source unchanged.
        if (mOrionDeviceAgent == null) return false;
        if (isReadOnly(wdActivity.uploadPath))
            throw new ResponseException(403);
        // Delegates the copy to the agent.
        return mOrionDeviceAgent.copyFile(wdActivity);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean moveFile(WdActivity wdActivity) throws ResponseException {
        // A move changes both ends, so both the source and the destination must be writable.
        if (mOrionDeviceAgent == null) return false;
        if (isReadOnly(wdActivity.fullPath) || isReadOnly(wdActivity.uploadPath))
            throw new ResponseException(403);
        // Delegates the move to the agent.
        return mOrionDeviceAgent.moveFile(wdActivity);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean checkCopyFileLimitation(WdActivity wdActivity) throws ResponseException {
        // Without an agent the check reports false.
        return mOrionDeviceAgent == null ? false : mOrionDeviceAgent.checkCopyFileLimitation(wdActivity);
    }

    /**
     * Get the parent folder within cloud tab
     */
    @Override
    public WdFile getCloudTabParent(WdFile wdFile) {
        // The cloud breadcrumb list holds the current folder at index 0 and the root item last. A
        // parent is found only when wdFile (by equals) is at index 0, and it is the element at
        // index 1.
        WdFile mCloudTabParentFile = null;

        try {
            // A null list gives no parent.
            if (mBreadcrumbListForCloudTab == null)
                return null;

            if (mBreadcrumbListForCloudTab.indexOf(wdFile) == 0
                    && mBreadcrumbListForCloudTab.size() > 0) {
                // With a single element, get(1) throws; the exception is caught below and the
                // result stays null.
                mCloudTabParentFile = mBreadcrumbListForCloudTab.get(1);
                // The "Shares" root item is replaced by the device's real root file.
                if (mCloudTabParentFile != null && StringUtils.isEquals("Shares", mCloudTabParentFile.fullPath)) { // root
                    mCloudTabParentFile = wdFile.getDevice().getRootFile();
                }
            }

        } catch (Exception e) {
            // Failures are logged and the result stays null.
            Log.e(tag, "getParent exceptilon ", e);
        }

        // The result is logged, even when it is null.
        Log.i(tag, "get " + wdFile + " parent :" + mCloudTabParentFile);

        // Null unless wdFile was at index 0 and a next item existed.
        return mCloudTabParentFile;
    }

    /**
     * Get the parent folder
     */
    @Override
    public WdFile getParent(WdFile wdFile) {

        // Same lookup as getCloudTabParent, on the main breadcrumb list.
        WdFile mParentFile = null;

        try {

            // A null list gives no parent.
            if (mBreadcrumbList == null)
                return null;

            if (mBreadcrumbList.indexOf(wdFile) == 0
                    && mBreadcrumbList.size() > 0) {
                // With a single element, get(1) throws; the exception is caught below and the
                // result stays null.
                mParentFile = mBreadcrumbList.get(1);
                // The "Shares" root item is replaced by the device's real root file.
                if (mParentFile != null && StringUtils.isEquals("Shares", mParentFile.fullPath)) // root
                    mParentFile = wdFile.getDevice().getRootFile();
            }

        } catch (Exception e) {
            // Failures are logged and the result stays null.
            Log.e(tag, "getParent exceptilon ", e);
        }
        // The result is logged, even when it is null.
        Log.i(tag, "get " + wdFile + " parent :" + mParentFile);

        // Null unless wdFile was at index 0 and a next item existed.
        return mParentFile;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<WdFile> getBreadcrumData() {
        // Returns the live list that buildOrUpdateBreadcrumbData refills in place.
        return mBreadcrumbList;
    }

    /**
     * Build the breadcrumbs for specified wdFile
     *
     * @param wdFile
     * @throws ResponseException
     */
    @Override
    public void buildOrUpdateBreadcrumbData(WdFile wdFile, Context context) throws ResponseException {

        // Built in a local list and swapped in at the end, so a failure part way leaves the
        // previous breadcrumbs intact. The order runs from the folder to the root item, for
        // example [b, /Public/a, /Public, root item] for /Public/a/b.
        List<WdFile> wdFileList = new ArrayList<WdFile>();

        // Root item
        if (wdFile == null)
            return;

        try {
            // No device means no breadcrumbs are built.
            Device device = wdFile.getDevice();

            if (device == null)
                return;

            // Recreates the list if it was set to null.
            if (mBreadcrumbList == null) {
                mBreadcrumbList = new ArrayList<WdFile>();
            }

            // The root shows only the root item.
            if (!wdFile.isRoot()) {
                WdFile tmpWdFile = new WdFile();
                // A copy is used so setting breadcrumbType does not touch the caller's object.
                wdFile.copyTo(tmpWdFile);
                tmpWdFile.breadcrumbType = "Folder"; // for switch in folder view
                wdFileList.add(tmpWdFile);

                // Google Drive parents are fetched from the device by object id
                if (device.isGoogleDrive()) {
                    // Parents are fetched one by one by parentObjectId. The loop stops at a
                    // top-level path, a missing parent id or the root, and a parent the device
                    // does not return fails with 404.
                    do {
                        // The parent path is cut from the path without its object id: "/docs/a"
                        // with name "a" gives "/docs/", trailing slash kept.
                        String fullPathWithoutObjectId = FileUtils.removeObjectId(tmpWdFile.fullPath);
                        int index = fullPathWithoutObjectId.length() - tmpWdFile.name.length();
                        String parentPathWithoutObjectId = fullPathWithoutObjectId.substring(0, index);

                        // A parent path of "/" means the top level has been reached.
                        if (StringUtils.isEquals("/", parentPathWithoutObjectId)) {
                            break;
                        }

                        // Without a parent object id, the parent cannot be fetched.
                        if (!StringUtils.isEmpty(tmpWdFile.parentObjectId)) {
                            WdFile tmpParentFile = new WdFile();
                            tmpParentFile.mDevice = device;
                            tmpParentFile.mDatabaseAgent = wdFile.mDatabaseAgent;
                            tmpParentFile.fullPath = parentPathWithoutObjectId;
                            tmpParentFile.objectId = tmpWdFile.parentObjectId;

                            // The stub carries the device, database agent, parent path and object
                            // id for the fetch.
                            WdFile file = getWdFileFromDevice(tmpParentFile);
                            if (file == null) throw new ResponseException(404);

                            // The parent's name-length record drops the last dash segment: "5-8"
                            // becomes "5". With no dash the fetched name's length is used.
                            int etco = tmpWdFile.googleNameLength.lastIndexOf("-");
                            file.googleNameLength = etco <= 0 ? "" + file.name.length()
                                    : tmpWdFile.googleNameLength.substring(0, etco);

                            file.breadcrumbType = "Folder";
                            wdFileList.add(file);

                            // The fetched parent becomes the next step up.
                            tmpWdFile = file;
                        } else {
                            break;
                        }

                    } while (tmpWdFile != null && !tmpWdFile.isRoot());
                }
                else {
                    // For other devices the getParent chain is followed up to the root; these
                    // parent objects are tagged in place, not copied.
                    WdFile parentFile = tmpWdFile.getParent();

                    while ((parentFile != null) && (!parentFile.isRoot())) {
                        // add breadcrumb type
                        parentFile.breadcrumbType = "Folder";

                        wdFileList.add(parentFile);

                        parentFile = parentFile.getParent();
                    }
                }

                // The root item always goes last.
                buildBreadcrumRootData(device, context, wdFileList);

            } // !wdFile.isRoot()
            else {

                buildBreadcrumRootData(device, context, wdFileList);

            }

            // The live list is refilled in place, so holders of getBreadcrumData see the change.
            mBreadcrumbList.clear();
            mBreadcrumbList.addAll(wdFileList);

        } catch (ResponseException e) {
            // ResponseExceptions pass through unchanged.
            throw e;
        } catch (Exception e) {
            // Any other failure is wrapped in a ResponseException.
            throw new ResponseException(e);
        }

    }

    @Override
    public List<WdFile> getBreadcrumDataForCloudTab() {
        // Returns the live cloud-tab list.
        return mBreadcrumbListForCloudTab;
    }

    @Override
    public void buildOrUpdateBreadcrumbForCloudTab(WdFile wdFile, Context context) throws ResponseException {

        // The root resets the list to just the root item. Any other folder is put in front of the
        // existing list: [a, root] opened at b gives [b, a, root].
        List<WdFile> wdFileList = new ArrayList<WdFile>();

        // Root item
        if (wdFile == null)
            return;

        try {
            // No device means no breadcrumbs are built.
            Device device = wdFile.getDevice();

            if (device == null)
                return;

            // The root resets the list.
            if (wdFile.isRoot()) {
                buildBreadcrumRootData(device, context, wdFileList);
            } else {
                // A copy is used so the caller's object is not changed.
                WdFile tmpWdFile = new WdFile();
                wdFile.copyTo(tmpWdFile);

                // A breadcrumbType already set by the caller is kept; otherwise it is "Folder".
                tmpWdFile.breadcrumbType = wdFile.breadcrumbType == null ? "Folder" : wdFile.breadcrumbType;
                wdFileList.add(tmpWdFile);
                // The old entries are copied into the new list before the live list is cleared
                // below, so none are lost.
                wdFileList.addAll(mBreadcrumbListForCloudTab);
            }

            // The live list is refilled in place.
            mBreadcrumbListForCloudTab.clear();
            mBreadcrumbListForCloudTab.addAll(wdFileList);

        } catch (Exception e) {
            // Every failure, including a ResponseException, is wrapped in a new ResponseException.
            throw new ResponseException(e);
        }

    }

    /**
     * Build brumbs root item
     *
     * @param context
     */
    private void buildBreadcrumRootData(Device device, Context context, List<WdFile> wdFileList) {

        // Appends one root item built from "Shares" and a label chosen by device kind; nothing is
        // added when the device has neither a cloud flag nor type information.
        if(wdFileList == null || device == null) return;

        // The cloud-service flags are checked before the type name.
        if (device.isGoogleDrive()) {
            wdFileList.add(new WdFile("Shares", "Google Drive"));
        } else if (device.isDropbox()) {
            wdFileList.add(new WdFile("Shares", "Dropbox"));
        } else if (device.isSkyDrive()) {
            wdFileList.add(new WdFile("Shares", "SkyDrive"));
        } else if (device.isBox()) {
            wdFileList.add(new WdFile("Shares", "Box"));
        } else if (device.isBaiduNetdisk()) {
            wdFileList.add(new WdFile("Shares", "Baidu myCloud"));
        } else if (device.deviceType != null && device.deviceType.typeName != null) {

            // Known type names map to fixed labels.
            String typeName = device.deviceType.typeName;

        	// The exact type name decides the label.
        	if (StringUtils.isEquals(typeName, "My Book Live Duo")) {
        		wdFileList.add(new WdFile("Shares", "My_Book_Live_Duo"));
        	} else if (StringUtils.isEquals(typeName, "My Net N900 Central")) {
                wdFileList.add(new WdFile("Shares", "MY_NET_N900_ROUTER"));
            } else if (StringUtils.isEquals(typeName, "WD My Cloud")) {
                wdFileList.add(new WdFile("Shares", "MyCloud"));
            } else if (StringUtils.isEquals(typeName, "WD My Cloud EX4")) {
                wdFileList.add(new WdFile("Shares", "MyCloudEX4"));
            } else if (StringUtils.isEquals(typeName, "WD My Cloud EX2")) {
                wdFileList.add(new WdFile("Shares", "MyCloudEX2"));
            } else if (StringUtils.isEquals(typeName, "WD My Cloud Mirror")) {
                wdFileList.add(new WdFile("Shares", "MyCloudMIRROR"));
            } else if (StringUtils.isEquals(typeName, "WD My Cloud Mirror Gen2")) {
                wdFileList.add(new WdFile("Shares", "MyCloudMIRRORGen2"));
            } else if (StringUtils.isEquals(typeName, "WD My Cloud DL2100")){
                wdFileList.add(new WdFile("Shares", "MyCloudDL2100"));
            } else if (StringUtils.isEquals(typeName, "WD My Cloud DL4100")){
                wdFileList.add(new WdFile("Shares", "MyCloudDL4100"));
            } else if (StringUtils.isEquals(typeName, "WD My Cloud EX2100")){
                wdFileList.add(new WdFile("Shares", "MyCloudEX2100"));
            } else if (StringUtils.isEquals(typeName, "WD My Cloud EX4100")){
                wdFileList.add(new WdFile("Shares", "MyCloudEX4100"));
            } else if (StringUtils.isEquals(typeName, "My Book Live")) {
                wdFileList.add(new WdFile("Shares", "My_Book_Live"));
            } else if(StringUtils.isEquals(typeName, "WD Cloud")){
                wdFileList.add(new WdFile("Shares", "WDCloud"));
            } else if(StringUtils.isEquals(typeName, "SDCard")) {
                wdFileList.add(new WdFile("Shares", "SDCard"));
            } else if(StringUtils.isEquals(typeName, "My Passport Wireless")) {
                wdFileList.add(new WdFile("Shares", "Avatar"));
            } else if(StringUtils.isEquals(typeName, "My Passport Wireless_2.7")) {
                wdFileList.add(new WdFile("Shares", "Korra"));
            } else if(StringUtils.isEquals(typeName, "My Passport Wireless SSD_2.7")) {
                wdFileList.add(new WdFile("Shares", "Korra_plus"));
            } else {
                // Any other type name is used as its own label.
                wdFileList.add(new WdFile("Shares", typeName));
            }
        }
    }

    /**
     * Does nothing; cached listings are trimmed through close().
     */
    @Override
    public void freeMemory() {

    }

}
