/*
 * Holds the shared media caches: a thumbnail task queue, a bitmap LRU cache and an LRU cache of
 * listed folder pages keyed by strings. Folder-page writes and clears take the write lock, and
 * reads take the read lock. Reads drop entries that report expired or dirty and hand out a copy of
 * any non-empty list. Writes ignore empty keys, and clearing can target every key that starts with
 * a prefix. One instance is created lazily and shared.
 */
package com.selrovik.wd2go.media;

import android.content.Context;
import android.graphics.Bitmap;

import com.selrovik.wd2go.core.OrionDeviceAgent;
import com.selrovik.wd2go.core.ReleasableList;
import com.selrovik.wd2go.media.model.WdFileMedia;
import com.selrovik.wd2go.media.queue.SimpleTaskQueue;
import com.selrovik.wd2go.util.BitmapLRUCache;
import com.selrovik.wd2go.util.FolderLRUCache;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LocalMediaController {
	private static final String TAG = Log.getTag(LocalMediaController.class);

	private SimpleTaskQueue thumbnailTaskQueue;
	private BitmapLRUCache<String, Bitmap> cacheManager;
	private FolderLRUCache<String, ReleasableList<WdFileMedia>> folderCache;
	private ReadWriteLock cacheReadWriteLock;

	private static volatile LocalMediaController instance;

	public static LocalMediaController getInstance(Context context) {
		if (instance == null) {
			synchronized (LocalMediaController.class) {
				if (instance == null) {
					instance = new LocalMediaController(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Any exception while building is only logged, so the fields created after the failing one
	 * stay null.
	 */
	private LocalMediaController(Context context) {
		try {
			thumbnailTaskQueue = new SimpleTaskQueue(
			        4,
			        4,
			        MediaConstant.Browse_Queue_Size, "ThumbnailTaskQueue");
			cacheManager = new BitmapLRUCache<String, Bitmap>(
					MediaConstant.Carousel_Cache_Size);
			folderCache = new FolderLRUCache<String, ReleasableList<WdFileMedia>>(
					MediaConstant.FOLDER_CAPACITY_SIZE);
			cacheReadWriteLock = new ReentrantReadWriteLock(false);
		} catch (Exception e) {
			Log.e(TAG, "LocalMediaController()", e);
		}
	}

	public BitmapLRUCache<String, Bitmap> getCacheManager() {
		return cacheManager;
	}

	public SimpleTaskQueue getThumbnailTaskQueue() {
		return thumbnailTaskQueue;
	}

	public void clearThumbnailQueue() {
		thumbnailTaskQueue.clearTaskQueue();
	}

	/**
	 * Clears the whole folder cache.
	 */
	public void clearFolderCache() {
		try {
			cacheReadWriteLock.writeLock().lock();
			Log.d(TAG, "release Folder content cache");
			if (folderCache != null) {
				folderCache.clear();
			}
		} catch (Exception e) {
			Log.e(TAG, "releaseFolderCache exception ", e);
		} finally {
			Log.d(TAG, "clearFolderCache: finally");
			cacheReadWriteLock.writeLock().unlock();
		}
	}

	/**
	 * Removes each key starting with methodKey, so prefix d1-getAllPhotos drops every page and
	 * argument cached for that view.
	 */
	public void clearFolderCache(String methodKey) {
		try {
			cacheReadWriteLock.writeLock().lock();

			Log.d(TAG, "release Folder content cache for key =" + methodKey);
			if (folderCache != null) {
				// Matching keys are collected first and removed after the loop, so the key set is
				// not changed while it is being walked.
				List<String> keys = new ArrayList<String>();
				for (String key : folderCache.keySet()) {
					if (key.startsWith(methodKey)) {
						keys.add(key);
					}
				}
				for (String key : keys) {
					folderCache.remove(key);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "releaseFolderCache exception ", e);
		} finally {
			Log.d(TAG, "clearFolderCache: finally");
			cacheReadWriteLock.writeLock().unlock();
		}
	}

	public void putFolderContent(String folderPath,
			ReleasableList<WdFileMedia> content) {
		try {
			cacheReadWriteLock.writeLock().lock();
			// A null or empty key is ignored, and nothing is stored.
			if (!StringUtils.isEmpty(folderPath)) {
				folderCache.put(folderPath, content);
			}
		} catch (Exception e) {
			Log.e(TAG, "putFolderContent exception ", e);
		} finally {
			cacheReadWriteLock.writeLock().unlock();
		}
	}

	/**
	 * Returns null on a miss, a stale entry or an empty list, so callers fetch again in each case.
	 */
	public ReleasableList<WdFileMedia> getFolderContent(String folderPath) {
		ReleasableList<WdFileMedia> result = null;
		try {
			result = getCachedFolderContent(folderPath);
			/**
			 * Hand out a copy so the caller is not affected when the cached
			 * list changes.
			 */
			if (result != null && result.size() > 0) {
				result = new OrionDeviceAgent.ArrayReleasableList<WdFileMedia>(folderPath, result);
			} else {
				return null;
			}
		} catch (Exception e) {
			Log.e(TAG, "getFolderCotent exception ", e);
		}
		return result;
	}

	private ReleasableList<WdFileMedia> getCachedFolderContent(String folderPath) {
		ReleasableList<WdFileMedia> result = null;
		try {
			cacheReadWriteLock.readLock().lock();
			if (folderCache != null && !StringUtils.isEmpty(folderPath)) {
				result = folderCache.get(folderPath);
				if (result != null) {
					// A read lock cannot be upgraded, so it is released before the write lock is
					// taken to remove the stale entry. Taking the read lock again before releasing
					// the write lock keeps the single unlock in finally balanced.
					if (result.isExpired() || result.isDirty()) {
						cacheReadWriteLock.readLock().unlock();
						cacheReadWriteLock.writeLock().lock();
						folderCache.remove(folderPath);
						cacheReadWriteLock.readLock().lock();
						cacheReadWriteLock.writeLock().unlock();
						result = null;
					} else {
						Log.d(TAG, "hit folder cache for " + folderPath);
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getCachedFolderContent exception ", e);
		} finally {
			cacheReadWriteLock.readLock().unlock();
		}
		return result;
	}

}
