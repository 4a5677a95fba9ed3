/*
 * Supplies the photo page with bitmaps for a window of three list positions: the current index and
 * the ones just before and after it. Decoded images are kept in mImageCache, keyed by the list's
 * MediaData. updateImageCache is the hub: it drops entries that leave the window and creates
 * entries for new ones. Each new entry either queues a download or submits a decode to the thread
 * pool, and the hub asks for more data at the last index. Job results, download callbacks and
 * load-more results are all posted to mMainHandler before touching the cache. onImageLoaded
 * accepts a result only if it is the entry's current task. pause cancels every job and empties the
 * cache.
 */
package com.selrovik.wd2go.photoviewer.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.selrovik.wd2go.model.MediaData;
import com.selrovik.wd2go.model.MediaList;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.photoviewer.data.MediaItem;
import com.selrovik.wd2go.photoviewer.data.MediaObject;
import com.selrovik.wd2go.photoviewer.ui.PhotoView;
import com.selrovik.wd2go.photoviewer.ui.SynchronizedHandler;
import com.selrovik.wd2go.photoviewer.util.BitmapUtils;
import com.selrovik.wd2go.photoviewer.util.Future;
import com.selrovik.wd2go.photoviewer.util.FutureListener;
import com.selrovik.wd2go.photoviewer.util.Log;
import com.selrovik.wd2go.photoviewer.util.ThreadPool;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The photo page's model over a MediaList: it keeps the current photo and its two neighbours
 * decoded. A photo not on this device is downloaded first through the host's
 * DownloadMediaTaskManager (the current one ahead of the queue). The current photo gets a
 * screen-sized image (the thumbnail request) and then, where its type allows, a larger one for
 * zooming. Reaching the last photo asks the list for more. All state is changed on the main
 * thread; jobs report back through the handler.
 */
public class PhotoDataAdapter implements PhotoPage.Model, MediaList.PlaylistDownloadListener {
    private static final String TAG = Log.getTag(PhotoDataAdapter.class);

    public interface DataListener extends LoadingListener {
        public void onPhotoChanged(int index, String item);

        public void onPhotoAvailable(long version, boolean fullImage);
    }

    /**
     * Per-photo state. A null screenNail with failed false means the photo is still waiting.
     * downloading marks an entry queued with the download manager but not yet decoded. A task
     * field is non-null only while its job is in flight.
     */
    private static class ImageEntry {
        Bitmap screenNail;
        Bitmap fullImage;
        int rotation;
        boolean failed;
        boolean downloading;
        Future<Bitmap> screenNailTask;
        Future<Bitmap> fullImageTask;

        /**
         * Nulling the task references makes any late result fail the identity check in
         * onImageLoaded, so it is ignored.
         */
        void cancel() {
            if (screenNailTask != null) {
                screenNailTask.cancel();
                screenNailTask = null;
            }
            if (fullImageTask != null) {
                fullImageTask.cancel();
                fullImageTask = null;
            }
        }
    }

    private final GalleryInterface mActivity;
    private final PhotoView mPhotoView;
    private final MediaList mMediaList;
    private final ThreadPool mThreadPool;
    private final Handler mMainHandler;
    /**
     * Worked example: on a 1080x1920 display this is 2 * 1920 = 3840, the target used for the full
     * image's sample size.
     */
    private final int mFullImageSize;
    /**
     * After each updateImageCache this holds only the items of the current window, so at most
     * three entries.
     */
    private final HashMap<MediaData, ImageEntry> mImageCache = new HashMap<MediaData, ImageEntry>();
    private DataListener mDataListener;
    private int mCurrentIndex;
    private boolean mIsActive;
    private boolean mLoading;
    private Future<MediaList> mMoreDataTask;

    /**
     * itemPath is the path of the photo at indexHint, the one shown first.
     */
    public PhotoDataAdapter(GalleryInterface activity, PhotoView view, MediaList mediaList,
            String itemPath, int indexHint) {
        mActivity = activity;
        mPhotoView = view;
        mMediaList = mediaList;
        // Clamped into the list. A hint of 7 with 5 items gives 4. An empty list gives max(0, -1)
        // = 0.
        mCurrentIndex = Math.max(0, Math.min(indexHint, mediaList.getSize() - 1));
        mThreadPool = activity.getThreadPool();
        // Job results and download callbacks are posted here, so the cache fields change only on
        // this handler's thread.
        mMainHandler = new SynchronizedHandler(activity.getGLRoot());
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        mFullImageSize = 2 * Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    public void setDataListener(DataListener listener) {
        mDataListener = listener;
    }

    @Override
    public void resume() {
        mIsActive = true;
        // The download manager belongs to the host. Resuming points it at this list and makes this
        // adapter its listener, so onCached and popUpError arrive here.
        DownloadMediaTaskManager downloads = mActivity.getDownloadMediaTaskManager();
        downloads.setMediaList(mMediaList);
        downloads.setPlaylistDownloadListener(this);
        // the host hears when the current photo is there, at once for an empty list
        setLoading(true);
        updateImageCache();
    }

    /**
     * Stops the jobs and lets the decoded images go.
     */
    @Override
    public void pause() {
        // While inactive, moveTo and the posted callbacks skip restarting work.
        mIsActive = false;
        for (ImageEntry entry : mImageCache.values()) {
            entry.cancel();
        }
        // With the map empty, any result still in flight fails onImageLoaded's lookup and is
        // dropped.
        mImageCache.clear();
        if (mMoreDataTask != null) {
            mMoreDataTask.cancel();
            mMoreDataTask = null;
        }
        // Ends the host's loading indicator even if the current photo never arrived.
        setLoading(false);
    }

    @Override
    public boolean isEmpty() {
        return mMediaList.getSize() == 0;
    }

    @Override
    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    @Override
    public MediaItem getCurrentMediaItem() {
        return mMediaList.getData(mCurrentIndex);
    }

    @Override
    public void setCurrentPhoto(String path, int index) {
        // An out-of-range index is ignored. A path that no longer matches is only logged, so the
        // index wins over the path.
        if (index < 0 || index >= mMediaList.getSize()) {
            return;
        }
        if (mMediaList.getIndexOfItem(path, index) < 0) {
            Log.w(TAG, "setCurrentPhoto: " + path + " is no longer at " + index);
        }
        moveTo(index);
    }

    @Override
    public void next() {
        jumpTo(mCurrentIndex + 1);
    }

    @Override
    public void previous() {
        jumpTo(mCurrentIndex - 1);
    }

    @Override
    public void jumpTo(int index) {
        // Staying on the same index does nothing, so next() at the last photo and previous() at
        // index 0 are no-ops.
        if (index == mCurrentIndex || index < 0 || index >= mMediaList.getSize()) {
            return;
        }
        moveTo(index);
    }

    private void moveTo(int index) {
        // The index is set before the view and listener are told, so they read the new position.
        // While inactive the cache is left alone, and resume rebuilds it.
        mCurrentIndex = index;
        mPhotoView.notifyOnNewImage();
        if (mDataListener != null) {
            mDataListener.onPhotoChanged(index, mMediaList.getData(index).getPath());
        }
        if (mIsActive) {
            updateImageCache();
        }
    }

    @Override
    public Bitmap getImage(int offset) {
        ImageEntry entry = getEntry(offset);
        if (entry == null) {
            return null;
        }
        // Only the current photo ever shows the larger image; neighbours always get their
        // screen-sized image.
        return offset == 0 && entry.fullImage != null ? entry.fullImage : entry.screenNail;
    }

    @Override
    public int getImageRotation(int offset) {
        ImageEntry entry = getEntry(offset);
        return entry == null ? 0 : entry.rotation;
    }

    @Override
    public int getImageState(int offset) {
        int index = mCurrentIndex + offset;
        if (index < 0 || index >= mMediaList.getSize()) {
            return PhotoView.IMAGE_NONE;
        }
        ImageEntry entry = getEntry(offset);
        // The && binds first, so this reads: no entry, or no screen nail yet and not failed. A
        // failed entry with no bitmap falls through to IMAGE_ERROR.
        if (entry == null || entry.screenNail == null && !entry.failed) {
            return MediaItem.IMAGE_WAIT;
        }
        return entry.screenNail != null ? MediaItem.IMAGE_READY : MediaItem.IMAGE_ERROR;
    }

    @Override
    public Bitmap getBackupImage() {
        ImageEntry entry = getEntry(0);
        return entry == null ? null : entry.screenNail;
    }

    private int offsetOf(MediaData item) {
        // Falls back to 0 when the item is outside the window, so the invalidation lands on the
        // current slot.
        for (int offset = -1; offset <= 1; offset++) {
            if (mMediaList.getData(mCurrentIndex + offset) == item) {
                return offset;
            }
        }
        return 0;
    }

    private ImageEntry getEntry(int offset) {
        MediaData item = mMediaList.getData(mCurrentIndex + offset);
        return item == null ? null : mImageCache.get(item);
    }

    /**
     * Keeps entries for the current photo and its neighbours only, starts what they lack, and
     * keeps a larger image for the current one alone.
     */
    private void updateImageCache() {
        // Maps each item of the window to its offset. With the current index at 5, the items at 4,
        // 5 and 6 map to -1, 0 and 1.
        HashMap<MediaData, Integer> wanted = new HashMap<MediaData, Integer>();
        for (int offset = -1; offset <= 1; offset++) {
            MediaData item = mMediaList.getData(mCurrentIndex + offset);
            if (item != null) {
                wanted.put(item, offset);
            }
        }
        Iterator<Map.Entry<MediaData, ImageEntry>> it = mImageCache.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<MediaData, ImageEntry> e = it.next();
            Integer offset = wanted.get(e.getKey());
            if (offset == null) {
                e.getValue().cancel();
                it.remove();
            } else if (offset != 0) {
                ImageEntry entry = e.getValue();
                entry.fullImage = null;
                if (entry.fullImageTask != null) {
                    entry.fullImageTask.cancel();
                    entry.fullImageTask = null;
                }
            }
        }
        // the current photo first, so its download goes ahead of the neighbours'
        for (int offset : new int[] {0, 1, -1}) {
            int index = mCurrentIndex + offset;
            MediaData item = mMediaList.getData(index);
            if (item == null) {
                continue;
            }
            ImageEntry entry = mImageCache.get(item);
            if (entry == null) {
                entry = new ImageEntry();
                mImageCache.put(item, entry);
                // A new entry goes through startLoad, which chooses between a download and a
                // decode. An existing current entry gets only a larger-image attempt, which
                // startFullImage skips until the screen nail is ready.
                startLoad(item, index, entry, offset == 0);
            } else if (offset == 0) {
                startFullImage(item, entry);
            }
        }
        ImageEntry current = getEntry(0);
        // Loading stays on only while the current photo waits for its screen nail; a ready or
        // failed photo ends it.
        setLoading(current != null && current.screenNail == null && !current.failed);
        if (mCurrentIndex == mMediaList.getSize() - 1) {
            // loadMoreData returns at once if a request is already running, so repeated moves onto
            // the last photo don't stack requests.
            loadMoreData();
        }
    }

    private void setLoading(boolean loading) {
        // Only changes are reported, so the listener gets paired started and finished calls.
        if (mLoading == loading) {
            return;
        }
        mLoading = loading;
        if (mDataListener != null) {
            if (loading) {
                mDataListener.onLoadingStarted();
            } else {
                mDataListener.onLoadingFinished();
            }
        }
    }

    private void startLoad(MediaData item, int index, ImageEntry entry, boolean current) {
        WdActivity wda = item.getWdActivity();
        // A local item or one whose cached file is downloaded is decoded at once. Otherwise a
        // download is queued, and the downloading flag stops a second queueing for the same entry.
        if (item.isLocaled() || wda != null && wda.isCachedFileDownloaded()) {
            startDecode(item, entry);
        } else if (!entry.downloading) {
            entry.downloading = true;
            DownloadMediaTaskManager downloads = mActivity.getDownloadMediaTaskManager();
            if (current) {
                downloads.addTask(index);
            } else {
                downloads.addTaskToLast(index);
            }
        }
    }

    private void startDecode(MediaData item, ImageEntry entry) {
        // Clearing the flag keeps onCached from starting this decode again.
        entry.downloading = false;
        entry.screenNailTask = mThreadPool.submit(new ScreenNailJob(item, entry), new ImageListener(item, false));
    }

    private void startFullImage(MediaData item, ImageEntry entry) {
        // A larger image is tried only after the screen nail exists, only once at a time per
        // entry, and only for items whose supported operations include SUPPORT_FULL_IMAGE.
        if (entry.screenNail == null || entry.fullImage != null || entry.fullImageTask != null
                || (item.getSupportedOperations() & MediaObject.SUPPORT_FULL_IMAGE) == 0) {
            return;
        }
        entry.fullImageTask = mThreadPool.submit(new FullImageJob(item), new ImageListener(item, true));
    }

    private class ScreenNailJob implements ThreadPool.Job<Bitmap> {
        private final MediaItem mItem;
        private final ImageEntry mEntry;

        ScreenNailJob(MediaItem item, ImageEntry entry) {
            mItem = item;
            mEntry = entry;
        }

        @Override
        public Bitmap run(ThreadPool.JobContext jc) {
            try {
                // The rotation is written on the pool thread before the bitmap is returned. Any
                // Throwable yields null, which onImageLoaded records as a failure.
                mEntry.rotation = mItem.getRotation();
                return mItem.requestImage(jc, MediaItem.TYPE_THUMBNAIL);
            } catch (Throwable t) {
                Log.w(TAG, "cannot decode " + mItem.getPath(), t);
                return null;
            }
        }
    }

    /**
     * The whole photo through the region decoder, sampled down to twice the screen; null when the
     * photo is no larger than the screen-sized image.
     */
    private class FullImageJob implements ThreadPool.Job<Bitmap> {
        private final MediaItem mItem;

        FullImageJob(MediaItem item) {
            mItem = item;
        }

        @Override
        public Bitmap run(ThreadPool.JobContext jc) {
            BitmapRegionDecoder decoder = null;
            try {
                decoder = mItem.requestLargeImage(jc);
                // A cancelled job returns without decoding anything.
                if (decoder == null || jc.isCancelled()) {
                    return null;
                }
                int w = decoder.getWidth();
                int h = decoder.getHeight();
                // When the longer side is no larger than the screen-sized target, the screen nail
                // already holds the whole photo, so no larger copy is made.
                if (Math.max(w, h) <= MediaItem.THUMBNAIL_TARGET_SIZE) {
                    return null;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The sample size comes from the photo's dimensions and mFullImageSize, so the
                // decoded copy is scaled down toward about twice the screen.
                options.inSampleSize = BitmapUtils.computeSampleSize(w, h, mFullImageSize);
                return decoder.decodeRegion(new Rect(0, 0, w, h), options);
            } catch (Throwable t) {
                Log.w(TAG, "cannot decode the full image of " + mItem.getPath(), t);
                return null;
            } finally {
                if (decoder != null) {
                    // The decoder is released on every path. The region bitmap it returned is a
                    // separate object and is still returned.
                    decoder.recycle();
                }
            }
        }
    }

    private class ImageListener implements FutureListener<Bitmap> {
        private final MediaData mItem;
        private final boolean mFullImage;

        ImageListener(MediaData item, boolean fullImage) {
            mItem = item;
            mFullImage = fullImage;
        }

        @Override
        public void onFutureDone(final Future<Bitmap> future) {
            // Posting moves the result onto the handler's thread, where all other cache changes
            // happen.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onImageLoaded(mItem, mFullImage, future);
                }
            });
        }
    }

    private void onImageLoaded(MediaData item, boolean fullImage, Future<Bitmap> future) {
        ImageEntry entry = mImageCache.get(item);
        // Drops stale results: the entry is gone (pause, left the window, HD refresh) or its task
        // was replaced or cancelled.
        if (entry == null || future != (fullImage ? entry.fullImageTask : entry.screenNailTask)) {
            return;
        }
        Bitmap bitmap = future.get();
        if (fullImage) {
            entry.fullImageTask = null;
            entry.fullImage = bitmap;
        } else {
            entry.screenNailTask = null;
            entry.screenNail = bitmap;
            // A null screen nail marks the entry failed, so getImageState reports an error instead
            // of waiting forever.
            entry.failed = bitmap == null;
        }
        boolean current = item == getCurrentMediaItem();
        mPhotoView.notifyImageInvalidated(offsetOf(item));
        // Only the current photo ends loading and is reported with its data version. After its
        // screen nail arrives, its larger image is started.
        if (current) {
            setLoading(false);
            if (bitmap != null && mDataListener != null) {
                mDataListener.onPhotoAvailable(item.getDataVersion(), fullImage);
            }
            if (!fullImage) {
                startFullImage(item, entry);
            }
        }
    }

    /**
     * The list's next page, asked for once the last photo is shown.
     */
    private void loadMoreData() {
        // Only one request runs at a time, and only when the list has a load-more listener.
        if (mMoreDataTask != null || mMediaList.getLoadMoreDataListener() == null) {
            return;
        }
        // The size is captured so the callback can tell whether the list grew. The fetch starts at
        // the skip number plus this size; for example, skip 0 and size 50 fetch from 50.
        final int size = mMediaList.getSize();
        mMoreDataTask = mThreadPool.submit(new ThreadPool.Job<MediaList>() {
            @Override
            public MediaList run(ThreadPool.JobContext jc) {
                // The job marks itself as network work in the pool.
                jc.setMode(ThreadPool.MODE_NETWORK);
                return mMediaList.fetchMoreData(mMediaList.getSkipNum() + size);
            }
        }, new FutureListener<MediaList>() {
            @Override
            public void onFutureDone(final Future<MediaList> future) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A result for a request that pause cancelled, or that was replaced, is
                        // ignored.
                        if (mMoreDataTask != future) {
                            return;
                        }
                        mMoreDataTask = null;
                        // Only a grown list on an active page rebuilds the window, which adds the
                        // new next photo. Offset 1 is invalidated so the view picks that photo up.
                        if (mIsActive && mMediaList.getSize() > size) {
                            updateImageCache();
                            mPhotoView.notifyImageInvalidated(1);
                        }
                    }
                });
            }
        });
    }

    /**
     * The HD image of a photo was downloaded over its file: the photo is decoded again.
     */
    public void onHDDownloadFinished(final long version, String file) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Entries are matched by data version and removed, so updateImageCache recreates
                // them and decodes the new file.
                Iterator<Map.Entry<MediaData, ImageEntry>> it = mImageCache.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<MediaData, ImageEntry> e = it.next();
                    if (e.getKey().getDataVersion() == version) {
                        e.getValue().cancel();
                        it.remove();
                    }
                }
                if (mIsActive) {
                    updateImageCache();
                }
            }
        });
    }

    /**
     * A download ended. The index is the one it was queued under, and the list may have shifted
     * since (a photo deleted), so each photo still waiting whose file is now on the phone is
     * decoded.
     */
    @Override
    public void onCached(int index) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<MediaData, ImageEntry> e : mImageCache.entrySet()) {
                    WdActivity wda = e.getKey().getWdActivity();
                    // Every entry still marked as downloading whose file is now on the phone gets
                    // decoded, whatever index the callback carried.
                    if (mIsActive && e.getValue().downloading && wda != null && wda.isFileDownloaded()) {
                        startDecode(e.getKey(), e.getValue());
                    }
                }
            }
        });
    }

    @Override
    public void onDownloadFinished(String path) {
    }

    @Override
    public void popUpError(final String fullpath, String errorInfo) {
        // Logged on the calling thread; the cache itself is changed only in the posted task.
        Log.w(TAG, "download failed: " + fullpath + " " + errorInfo);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<MediaData, ImageEntry> e : mImageCache.entrySet()) {
                    // Matched by full path. The entry is marked failed and no longer downloading,
                    // so its state reads as an error and loading ends if it is the current photo.
                    if (fullpath != null && fullpath.equals(e.getKey().getFullPath())) {
                        ImageEntry entry = e.getValue();
                        entry.downloading = false;
                        entry.failed = true;
                        mPhotoView.notifyImageInvalidated(offsetOf(e.getKey()));
                        if (e.getKey() == getCurrentMediaItem()) {
                            setLoading(false);
                        }
                    }
                }
            }
        });
    }
}
