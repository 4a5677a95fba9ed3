package com.selrovik.wd2go.core.impl;

import com.selrovik.wd2go.Configuration;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.autobackup.AutoBackupManager;
import com.selrovik.wd2go.core.ConnectionListener;
import com.selrovik.wd2go.core.OrionDeviceAgent;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.WdFileSystem;
import com.selrovik.wd2go.core.WdProgressBarListener;
import com.selrovik.wd2go.http.AbstractHttpClient;
import com.selrovik.wd2go.http.WdHttpConnectionListener;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;
import com.selrovik.wd2go.util.ThreadPool;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class WdFileManagerImpl implements Configuration.ConfigListener, WdFileManager,
		NetworkManagerImpl.NetworkTypeChangeListener {

	private static final String tag = Log.getTag(WdFileManagerImpl.class);
	protected volatile Future<?> mFuture;
	private AtomicInteger mLoginStatus = new AtomicInteger(-1);

	@Override
	public synchronized void addConnectionListener(ConnectionListener connectionListener) {
		if (mConnectionListeners == null) {
			mConnectionListeners = new ArrayList<ConnectionListener>();
		}
		// Duplicate listeners are ignored. Every registered listener, not only the new one, is
		// told the connection is up.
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

	private void fireConnectionChanged(Boolean connected) {
		List<ConnectionListener> connectionListeners = getConnectionListener();
		if (connectionListeners != null) {
			for (ConnectionListener listener : connectionListeners) {
				// The SSID is passed only for a true state. A false or null state gets null.
				listener.onConnectionChanged(connected, (connected != null && connected) ? mNetworkManager.getWifiSSID() : null);
			}
		}
	}

	@Override
	public void onNetworkTypeChanged(Boolean connected) {
		fireConnectionChanged(connected);
	}

	@Override
	public void addHttpConnectionListener(WdHttpConnectionListener httpListener) {
		OrionDeviceAgent DeviceAgent = this.getDeviceAgent("orion");
		// The in-LAN flag stays false when there is no "orion" agent.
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

	@Override
	public void clearDb() {
		mCacheManager.clearCache(null);
		mDatabaseAgent.clearDbData();
	}

	@Override
	public synchronized Device getCurrentDevice() {
		return deviceManager.getHostDevice();
	}

	@Override
	public synchronized WdFileSystem getWdFileSystem(Device d) {
		// Falls back to the current device, then to the local device.
		if (d == null) {
			d = getCurrentDevice();
		}
		if (d == null) {
			d = getLocalDevice();
		}

		WdFileSystem wdFileSystem = DeviceManager.getInstance().getHostWdFileSystem(this, d);
		return wdFileSystem;
	}

	@Override
	public synchronized WdFileSystem getMoveFileSystem(Device d) {
		if (d == null) {
			d = DeviceManager.getInstance().getGuestDevice();
		}
		// Returns null when no guest device is set.
		if (d == null) {
			return null;
		}
		WdFileSystem wdFileSystem = DeviceManager.getInstance().getGuestWdFileSystem(this, d);
		return wdFileSystem;
	}

	@Override
	public boolean checkDestFileExist(WdFile destFile) throws ResponseException {
		WdFile targetFile = null;
		try {
			targetFile = getDeviceAgent(destFile.getDevice()).getFile(destFile);
		} catch (ResponseException e) {
			// A 404 means the file was not found. Any other status is rethrown, even for SD card
			// devices.
			if (e.getStatusCode() == 404) {
				targetFile = null;
			} else {
				throw e;
			}
		}
		Device device = destFile.getDevice();

		boolean result = false;

		// For SD cards the local file system decides. The path must exist, and it must be a
		// directory exactly when destFile is a folder.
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

	@Override
	public boolean clearClippedByDeviceId(Device device) {
		boolean result = false;
		try {
			// Tasks for the device are stopped before it is unlinked, so none write to it
			// afterwards. The cache is moved only when unlinking returns an owner id.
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
	
	private boolean moveDeviceCacheToLocalPath(String deviceName, String deviceId, String accountId) {
		try {
			File sourceDir = mCacheManager.getCacheDir(deviceName, false);
			File thumbDir = mCacheManager.getBaseThumbCacheDir();
			try {
				File thumbSource = new File(thumbDir, deviceId);
				File thumbTarget = new File(thumbDir, accountId);
				// Thumbnails stored under the device id are moved to the account id, merged if the
				// target exists. A failure here is logged and does not stop the cache move.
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
							// Hidden entries are ignored, so a directory holding only dot-files is
							// deleted, not moved.
							if (filename.startsWith(".")) {
								return false;
							}
							return true;
						}
					});
					if (files.length <= 0) {
						boolean result = FileUtils.deleteAll(sourceDir);
						return result;
					} else {
						// Otherwise the directory is moved to a sibling named after the account
						// id. If that sibling exists, the two are merged.
						String parent = FileUtils.getParent(sourceDir.getAbsolutePath());
						if (!StringUtils.isEmpty(parent)) {
							String destPath = parent + "/" + accountId;
							File destDir = new File(destPath);
							if (destDir.exists()) {
								boolean result = FileUtils.renameTo(sourceDir, destDir);
								return result;
							} else {
								if (sourceDir.renameTo(destDir)) {
									boolean result = FileUtils.deleteAll(sourceDir);
									return result;
								}
							}
						}
					}
				}
			}
			// This is reached only when no earlier branch returned, for example when sourceDir is
			// missing or the rename failed. The method then returns false.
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
		WdActivity wdActivity = null;
		long fileSize = destFile.size;
		WdActivity cancelledActivity ;
		if (destFile.isHDimage) {
			cancelledActivity = destFile.getWdActivity();
		} else {
			cancelledActivity = destFile.getWdActivityDownload();
		}
		// Each interrupt check returns null before the next step that commits state: the space
		// check, clip creation, the download start, and the final return.
		if (Thread.currentThread().isInterrupted()) {
			return null;
		}
		mCacheManager.clearCancelledClipped(fileSize, cancelledActivity);
		// A new clip checks cache space. A resumed clip checks cache space only if it was
		// downloading into the cache directory. Otherwise only statuses 999, -1 and -3 check
		// general space.
		if (cancelledActivity == null) {
			mCacheManager.verifyAvailableCacheSizeForFileClip(fileSize);
		} else {
			String downloadPath = cancelledActivity.downloadPath;
			if (!StringUtils.isEmpty(downloadPath)
					&& downloadPath.startsWith(mCacheManager.getDownloadDir().getAbsolutePath())) {
				mCacheManager.verifyAvailableCacheSizeForFileClip(fileSize);
			} else if (cancelledActivity.status == 999 || cancelledActivity.status == -1 || cancelledActivity.status == -3) {
				mCacheManager.verifyAvailableSizeForFileClip(fileSize, false);
			}
		}

		if (Thread.currentThread().isInterrupted()) {
			return null;
		}
		if (cancelledActivity == null) {
			wdActivity = mCacheManager.generateCacheClip(destFile.getWdActivity(), -1);
		} else {
			destFile.verifyAndChangeClipped(cancelledActivity);
			wdActivity = cancelledActivity;
		}

		if (Thread.currentThread().isInterrupted()) {
			return null;
		}

		// HD images are always downloaded again with transcoding turned off. Other files are
		// skipped if they are already downloaded.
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
			// For cover art that is already downloaded, full progress is reported and the activity
			// is saved as complete. A failure here is only logged.
			if (MimeTypeUtils.isCoverArtPhotoImage(wdActivity.getDevice(), wdActivity.fullPath)
					&& wdActivity.isFileDownloaded()) {
				wdActivity.downloadSize = wdActivity.size;
				listener.onProgress(wdActivity, wdActivity.downloadSize);
				wdActivity.downloadStatus = 0;
				if (destFile.isHDimage && StringUtils.isEquals(wdActivity.activityType, "Download")) {
					wdActivity.status = -1;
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
	
	@Override
	public Device getDeviceById(String deviceId) {
		return deviceId != null ? mDatabaseAgent.getDeviceById(deviceId) : null;
	}

	@Override
	public void continueWdActivityTask(boolean delay) {

		final Runnable runnable = new Runnable() {

			@Override
			public void run() {
				try {
					// This 5 second wait comes on top of any scheduling delay, so
					// continueWdActivityTask(true) reads the task list after about 65 seconds.
					Thread.sleep(5000);
					List<WdActivity> processActivityByStatus = mDatabaseAgent.getWdActivityTaskList();
                   
					if (processActivityByStatus == null || processActivityByStatus.size() == 0 || processActivityByStatus.isEmpty())
						return;

					// Upload counts are rebuilt only when the map is empty, so later calls do not
					// count the same tasks again.
					if (AutoBackupManager.deviceUploadCountMap.isEmpty()) {
						for (WdActivity task : processActivityByStatus) {
							if (task.status == -1) {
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

					// Only local Upload tasks and non-local tasks are queued again. Tasks with
					// status -1 are always skipped.
					for (WdActivity task : processActivityByStatus) {
						if (task.status == -1)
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

	protected final AtomicBoolean mContinueSyncFile = new AtomicBoolean(false);

	/**
	 * Starts one self-rescheduling sync loop. The next run is queued in the finally block, so a
	 * run that throws still schedules the next one while mContinueSyncFile is true.
	 */
	protected void synchronizeFile(final Device device) {
		try {
			final Device orionDevice = device == null ? DeviceManager.getInstance().getHostDevice() : device;
			final Runnable command = new Runnable() {
				public void run() {
					try {
						// lowest thread priority
						android.os.Process.setThreadPriority(19);
						if (!mTaskManager.isDownLoadTaskRunning()) {
							// Pending activity tasks are resumed only after two runs in a row find
							// no download running. Any run with a download resets the counter.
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
						// The sync interval is in minutes, so 15 becomes 900 seconds.
						long interval = mConfiguration.getSyncInterval();
						// cancelSync clears the flag and cancels mFuture under this same lock. A
						// run that finishes after a cancel therefore sees false and does not queue
						// another run.
						synchronized (mContinueSyncFile) {
							if (mContinueSyncFile.get()) {
								mFuture = ThreadPool.schedule(this, interval * 60, TimeUnit.SECONDS);
							}
						}
					}
				}
			};

			// synchronize device
			if (!mContinueSyncFile.get()) {
				new Thread(command).start();
				mContinueSyncFile.set(true);
			}
			
		} catch (IllegalArgumentException e) {
			Log.e(tag, e.getMessage(), e);
		} catch (IllegalStateException e) {
			Log.e(tag, e.getMessage(), e);
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
	}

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

	@Override
	public void onChanged(String key, Object newValue) {
		// The key is ignored. Only Long values change the sync interval.
		if (newValue != null && newValue instanceof Long) {
			mConfiguration.setSyncInterval((Long) newValue);
		}
	}

	NetworkManagerImpl mNetworkManager;
	
	DatabaseAgentImpl mDatabaseAgent;
	WdActivityManagerImpl mCacheManager;
	WdActivityTaskManagerImpl mTaskManager;
	private DeviceManager deviceManager;
	
	private final Configuration mConfiguration;

	private List<ConnectionListener> mConnectionListeners;
	

	/**
	 * Consecutive idle sync runs, read and written only by the sync runnable.
	 */
	int count = 0;

}
