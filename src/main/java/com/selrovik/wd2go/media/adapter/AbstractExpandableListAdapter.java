/*
 * Displays media items in an expandable list and fills each row's thumbnail. setItemImage first
 * shows a type placeholder, then looks for the bitmap in the shared memory cache, then in a
 * disk-cache file. If neither has it, setItemImage queues a DownloadTask on the fragment's
 * thumbnail task queue. That task downloads the thumbnail stream, decodes it on the short-task
 * pool, sets it on the UI thread when the view still shows the same row, and stores it in both
 * caches. runningTaskMap, firstItemThumbGen and firstTask are shared between binding and the tasks
 * to limit duplicate downloads, with the first row handled separately. Subclasses supply load
 * state, current items and carousel updates.
 */
package com.selrovik.wd2go.media.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.media.fragment.AbstractFragment;
import com.selrovik.wd2go.media.model.WdFileMedia;
import com.selrovik.wd2go.media.view.CustomImageView;
import com.selrovik.wd2go.media.view.ViewHolder;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.thumbs.CacheManager;
import com.selrovik.wd2go.util.BitmapLRUCache;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.ThreadPool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractExpandableListAdapter extends BaseExpandableListAdapter {
    /**
     * Media items backing the adapter; clearContent empties this list in place rather than
     * replacing it.
     */
    protected List<WdFileMedia> mMediaItemCache;
    protected static final String tag = Log.getTag(AbstractMediaAdapter.class);
    protected MyDeviceActivity mActivity;
    protected LayoutInflater inflater;
    /**
     * Memory cache of decoded thumbnails keyed by each item's unique key; the instance comes from
     * the constructor, so clearCache also empties it for any other holder of the same cache.
     */
    protected BitmapLRUCache<String, Bitmap> mThumbCache;
    protected AtomicInteger index;
    protected int mediaType;
    /**
     * Plural string resource id chosen from the media type in the constructor; setCountStringId
     * can replace it afterwards.
     */
    protected int mCountStringId;

    /**
     * Passed both to the thumbnail download and to getDiskKey, so disk lookups and downloads use
     * the same value.
     */
    protected static final String TRANSCODE = "tn96s1";

    /**
     * Set while a row-0 download task is queued or running; setItemImage reads it to avoid queuing
     * a second row-0 task, and DownloadTask.run resets it when it returns.
     */
    protected AtomicBoolean firstItemThumbGen = new AtomicBoolean(false);

    /**
     * Last row-0 task created, kept so a later bind of row 0 can point it at a new view; dropped
     * when row 1 is bound.
     */
    private DownloadTask firstTask = null;
    protected AbstractFragment mFragment;

    /**
     * Keys of the items whose thumbnails are currently being downloaded
     */
    ConcurrentHashMap<String, String> runningTaskMap = new ConcurrentHashMap<String, String>();

    /**
     * mActivity is taken from the fragment here, so the fragment must already return its main
     * activity when the adapter is built; index is only stored.
     */
    public AbstractExpandableListAdapter(AbstractFragment fragment, LayoutInflater inflater,
            int type, BitmapLRUCache<String, Bitmap> thumbCache, AtomicInteger index) {
        this.mFragment = fragment;
        this.mediaType = type;
        this.index = index;
        this.inflater = inflater;

        mActivity = fragment.getMainActivity();
        mThumbCache = thumbCache;

        mMediaItemCache = new ArrayList<WdFileMedia>();

        setDefaultCountStringId(type);
    }

    public void clearCache() {
        if (mThumbCache != null) {
            mThumbCache.clear();
        }
    }

    public BitmapLRUCache<String, Bitmap> getThumnailCache() {
        return mThumbCache;
    }

    /**
     * The list is always emptied, but views are told to refresh only when the flag is true, so
     * passing false leaves the change unannounced until the next notifyDataSetChanged.
     */
    public void clearContent(boolean clearContent) {
        if (mMediaItemCache != null) {
            mMediaItemCache.clear();
        }
        if (clearContent) {
            notifyDataSetChanged();
        }
    }

    public abstract boolean isLoadComplete();

    public void setCountStringId(int countStringId) {
        this.mCountStringId = countStringId;
    }

    /**
     * Photo, music and video get their own folder-count plural; any other type falls back to the
     * generic item count.
     */
    private void setDefaultCountStringId(int mediaType) {
        if (mediaType == WdFileMedia.MEDIA_TYPE_PHOTO) {
            mCountStringId = R.plurals.photo_folder_count;
        } else if (mediaType == WdFileMedia.MEDIA_TYPE_MUSIC) {
            mCountStringId = R.plurals.music_folder_count;
        } else if (mediaType == WdFileMedia.MEDIA_TYPE_VIDEO) {
            mCountStringId = R.plurals.video_folder_count;
        } else {
            mCountStringId = R.plurals.items_count;
        }
    }

    /**
     * Used when the row has an icon container: folders put the type drawable behind a transparent
     * image, files put it in the image over a transparent container. For a type outside video,
     * music and photo, drawableId stays -1.
     */
    private void setDefaultMediaBackground(FrameLayout imageViewContainer,
            CustomImageView imageView, WdFileMedia wdfile) {
        int mediaType = wdfile.getMediaType();
        int drawableId = -1;
        boolean isFolder = wdfile.isFolder;

        if (mediaType == WdFileMedia.MEDIA_TYPE_VIDEO) {
            if (isFolder) {
                drawableId = R.drawable.ic_background_default_video_folder;
            } else {
                drawableId = R.drawable.ic_tile_video_up;
            }
            // Video and photo pass isFolder to setPadding, while music always passes false.
            imageView.setPadding(isFolder);

        } else if (mediaType == WdFileMedia.MEDIA_TYPE_MUSIC) {

            drawableId = R.drawable.ic_tile_music_up;
            imageView.setPadding(false);

        } else if (mediaType == WdFileMedia.MEDIA_TYPE_PHOTO) {
            if (isFolder) {
                drawableId = R.drawable.ic_background_default_photo_folder;
            } else {
                drawableId = R.drawable.ic_tile_photo_up;
            }
            imageView.setPadding(isFolder);
        }
        if (isFolder) {
            imageViewContainer.setBackgroundResource(drawableId);
            imageView.setImageResource(android.R.color.transparent);
        } else {
            imageViewContainer.setBackgroundResource(android.R.color.transparent);
            imageView.setImageResource(drawableId);

        }

    }

    /**
     * Used when the row has no icon container: only the image is set, always with the file tile
     * for the type, even for folders.
     */
    private void setDefaultMediaBackground(CustomImageView imageView, WdFileMedia wdfile) {
        int mediaType = wdfile.getMediaType();
        int drawableId = -1;

        if (mediaType == WdFileMedia.MEDIA_TYPE_VIDEO) {
            drawableId = R.drawable.ic_tile_video_up;
        } else if (mediaType == WdFileMedia.MEDIA_TYPE_MUSIC) {
            drawableId = R.drawable.ic_tile_music_up;
        } else if (mediaType == WdFileMedia.MEDIA_TYPE_PHOTO) {
            drawableId = R.drawable.ic_tile_photo_up;
        }

        imageView.setImageResource(drawableId);
    }

    /**
     * Resolves the row image in this order: placeholder, memory cache, decoded disk file, queued
     * download. type is only passed on to DownloadTask.
     */
    protected void setItemImage(ViewHolder holder, int position, int type) {
        WdFileMedia media = holder.mediaItem;
        Bitmap image = null;

        if (holder.mIconContainer != null) {
            setDefaultMediaBackground(holder.mIconContainer, holder.imageView, holder.mediaItem);
        } else {
            setDefaultMediaBackground(holder.imageView, holder.mediaItem);
        }
        // Folders and files are looked up the same way; a cached bitmap that is not recycled is
        // shown and ends the method before any disk or network work.
        if (media.isFolder) {
            image = mThumbCache.get(media.getUniquekey());
            if (image != null && !image.isRecycled()) {
                holder.imageView.setImageBitmap(image, false);
                return;
            }

        } else {
            image = mThumbCache.get(media.getUniquekey());
            if (image != null && !image.isRecycled()) {
                holder.imageView.setImageBitmap(image, false);
                return;
            }

        }
        String path = FileUtils.getParent(media.fullPath);

        // Items without a device fall back to the host device from DeviceManager, whose id selects
        // the cache location.
        Device device = media.getDevice();
        if (device == null) {
            device = DeviceManager.getInstance().getHostDevice();
        }
        CacheManager mCacheManager = new CacheManager(mActivity, device.id, path);

        // If CacheManager returns no file, the same disk key is tried under the file manager's
        // thumbnail cache directory; the file is decoded only if it exists.
        File file = mCacheManager.getCacheFileFromDisk(media.getDiskKey(TRANSCODE, media.getMediaType()));
        if (file == null) {
            File parent = mActivity.getWdFileManager().getThumbnailCacheDir(device.id, path);
            if (parent != null) {
                file = new File(parent, media.getDiskKey(TRANSCODE, media.getMediaType()));
            }
        }
        if (file != null && file.exists()) {
            image = BitmapFactory.decodeFile(file.getAbsolutePath());
        }

        if (image == null || image.isRecycled()) {
            // Row 0 is handled apart. While a row-0 task is flagged, a rebind only points that
            // task at the new view, so its result lands on the view now showing row 0 and no
            // duplicate is queued. Otherwise one task is created, flagged and queued. This path
            // does not check pauseWork or runningTaskMap.
            if (position == 0) {
                if (firstItemThumbGen.get()) {
                    if (firstTask != null) {
                        if (firstTask.position == 0) {
                            firstTask.imageView = holder.imageView;
                        }
                    }
                } else {
                    firstTask = new DownloadTask(holder, mCacheManager, position, type);
                    firstItemThumbGen.set(true);
                    mFragment.getMediaController().getThumbnailTaskQueue().addTask(firstTask);
                }
            } else {

                // Binding row 1 drops the saved task, so a later row-0 bind while the flag is
                // still set finds firstTask null and changes nothing.
                if (position == 1) {
                    firstTask = null;
                }
                // Other rows queue a download only while the fragment's work is not paused and no
                // task for this key is running; ConcurrentHashMap.contains checks values, which
                // here equal the keys.
                if (!mFragment.pauseWork.get() && !runningTaskMap.contains(media.getUniquekey())) {
                    DownloadTask task = new DownloadTask(holder, mCacheManager, position, type);

                    mFragment.getMediaController().getThumbnailTaskQueue().addTask(task);
                }
            }
        } else {
            // A disk hit is promoted to the memory cache so the next bind of this item returns
            // early.
            mThumbCache.put(media.getUniquekey(), image);
            holder.imageView.setImageBitmap(image, true);
        }
    }

    public abstract List<WdFileMedia> getCurrentAdapterItems();

    public abstract void updateCarouselAdapter(List<WdFileMedia> items);

    /**
     * Queued work for one item: it rechecks the memory cache, downloads the thumbnail stream and
     * hands decoding to the short-task pool.
     */
    class DownloadTask implements Runnable {
        CustomImageView imageView;
        WdFileMedia currentObject;
        CacheManager cacheManager;
        boolean loadFolderBackground = false;
        int position;
        int type;

        DownloadTask(ViewHolder holder, CacheManager cacheManager, int position, int type) {
            imageView = holder.imageView;
            currentObject = holder.mediaItem;
            this.cacheManager = cacheManager;
            this.position = position;
            this.type = type;
        }

        @Override
        public void run() {

            try {
                // The key is registered before any work so setItemImage skips duplicates
                // meanwhile. The finally block removes the key and clears firstItemThumbGen when
                // run returns, which can happen before the handed-off decode has finished.
                runningTaskMap.put(currentObject.getUniquekey(), currentObject.getUniquekey());
                Bitmap image = null;
                image = mThumbCache.get(currentObject.getUniquekey());
                // Rechecking here skips the download when another task filled the cache after this
                // one was queued.
                if (image == null || image.isRecycled()) {
                    final InputStream inputStreamToBitmap = mFragment
                            .getMediaAgent()
                            .downloadMediaThumbnail(
                                    currentObject,
                                    TRANSCODE);

                    if (inputStreamToBitmap != null) {
                        ThreadPool.excuteShortTask(new Runnable() {
                            public void run() {
                                // Decoding, closing the stream and caching run on the pool thread;
                                // only touching the view is posted to the UI thread.
                                final Bitmap finalBitmap = BitmapFactory
                                        .decodeStream(inputStreamToBitmap);
                                try {
                                    inputStreamToBitmap.close();
                                } catch (IOException e2) {
                                    Log.e(tag, e2.getMessage());
                                }
                                if (finalBitmap != null && !finalBitmap.isRecycled()) {
                                    mFragment.getMainActivity().runOnUiThread(
                                            new Runnable() {
                                                public void run() {
                                                    try {
                                                        // The bitmap is applied only if the view's key still
                                                        // equals this task's position, so a view rebound to
                                                        // another row meanwhile keeps its own image.
                                                        if (position == imageView.getKey()) {
                                                            imageView.setImageBitmap(
                                                                    finalBitmap,
                                                                    true);
                                                            imageView.setPadding(false);

                                                        }
                                                    } catch (Exception e) {
                                                        Log.e(tag,
                                                                e.getMessage(), e);
                                                    }
                                                }
                                            });
                                    // Stored in memory and on disk even when the view no longer
                                    // matched, so a later bind of the item finds it without
                                    // downloading.
                                    mThumbCache.put(currentObject.getUniquekey(), finalBitmap);
                                    cacheManager.addBitmapToDiskCacheForMeida(currentObject
                                            .getDiskKey(TRANSCODE,
                                                    currentObject.getMediaType()), finalBitmap);

                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {
                Log.e(tag, e.getMessage(), e);

            } finally {
                firstItemThumbGen.set(false);
                runningTaskMap.remove(currentObject.getUniquekey());

            }
        }

        @Override
        public boolean equals(Object o) {
            // Equality and hash follow only the media item, so two tasks for equal items compare
            // equal whatever their position or target view.
            if (o instanceof DownloadTask) {
                DownloadTask task = (DownloadTask) o;
                return currentObject.equals(task.currentObject);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return currentObject.hashCode();
        }
    }

    public int getMediaType() {
        return mediaType;
    }

}
