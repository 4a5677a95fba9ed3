/*
 * Base list adapter for media that hands thumbnail loading to a lazily created ThumbnailWorker.
 * setItemImage asks the worker to load the item's thumbnail into the row's image view, with the
 * photo tile as placeholder, and logs rather than throws on failure. prefetchImages runs on the
 * short-task pool and, under one lock, collects not yet prefetched items from a position onward.
 * It records their indexes in a BitSet and passes them to the worker's prefetch. Subclasses supply
 * load state, current items and carousel updates.
 */
package com.selrovik.wd2go.media.adapter;

import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.selrovik.ui.pulltorefresh.PullToRefreshAdapter;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.media.fragment.AbstractFragment;
import com.selrovik.wd2go.media.model.WdFileMedia;
import com.selrovik.wd2go.media.view.CustomImageView;
import com.selrovik.wd2go.media.view.ViewHolder;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.thumbs.ThumbnailWorker;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.ThreadPool;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractMediaAdapter extends PullToRefreshAdapter {
    protected List<WdFileMedia> mMediaItemCache;

    protected static final String tag = Log.getTag(AbstractMediaAdapter.class);

    protected MyDeviceActivity mActivity;
    protected LayoutInflater inflater;
    protected AtomicInteger index;
    protected int mediaType;
    protected int mCountStringId;

    protected AtomicBoolean firstItemThumbGen = new AtomicBoolean(false);

    protected AbstractFragment mFragment;
    /**
     * Scratch map of the indexes picked in the current prefetch pass; reused, cleared at the start
     * of each pass and only touched under mPrefetchLock in this class.
     */
    private Map<Integer, Boolean> mIndexesMap;
    /**
     * Bit i is set once item i has been sent for prefetch, so later passes skip it; this class
     * never clears the bits.
     */
    protected BitSet mPrefetchedIndexes;

    ThumbnailWorker mThumbnailWorker;

    /**
     * Serializes prefetch passes running on pool threads, so two passes cannot select and send the
     * same indexes.
     */
    private final Object mPrefetchLock = new Object();

    public AbstractMediaAdapter(AbstractFragment fragment, LayoutInflater inflater,
            int type, AtomicInteger index) {
        this.mFragment = fragment;
        this.mediaType = type;
        this.index = index;
        this.inflater = inflater;

        mActivity = fragment.getMainActivity();
        mMediaItemCache = new ArrayList<WdFileMedia>();

        setDefaultCountStringId(type);
    }

    /**
     * The list is always emptied; views are notified only when the flag is true.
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
     * Sets the type tile on the image, clears the container background and returns the drawable
     * id, or -1 for a type outside video, music and photo; folders get the same tile as files.
     */
    private int setDefaultMediaBackground(FrameLayout imageViewContainer,
            CustomImageView imageView, WdFileMedia wdfile) {
        int mediaType = wdfile.getMediaType();
        int drawableId = -1;

        if (mediaType == WdFileMedia.MEDIA_TYPE_VIDEO) {
            drawableId = R.drawable.ic_tile_video_up;
        } else if (mediaType == WdFileMedia.MEDIA_TYPE_MUSIC) {
            drawableId = R.drawable.ic_tile_music_up;
        } else if (mediaType == WdFileMedia.MEDIA_TYPE_PHOTO) {
            drawableId = R.drawable.ic_tile_photo_up;
        }

        imageViewContainer.setBackgroundResource(android.R.color.transparent);
        imageView.setImageResource(drawableId);

        return drawableId;
    }

    /**
     * Same tile choice as above for rows without a container; only the image is set.
     */
    private int setDefaultMediaBackground(CustomImageView imageView, WdFileMedia wdfile) {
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

        return drawableId;
    }

    /**
     * Any exception from the worker is logged and swallowed so binding the row continues.
     */
    protected void setItemImage(ViewHolder holder) {
        WdFileMedia media = holder.mediaItem;
        try {
            getThumbnailWorker().loadImage(media, holder.imageView.getImageView(),
                    R.drawable.ic_tile_photo_up);
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }

    protected void prefetchImages(final int position) {
        ThreadPool.excuteShortTask(new Runnable() {
            @Override
            public void run() {
                synchronized (mPrefetchLock) {
                    // Considers up to 36 rows from position, clipped to getCount(): with 100 items
                    // and position 90, end is 100, so at most 10 candidates exist.
                    int numberToFetch = 36;
                    int end = Math.min(getCount(), position + numberToFetch);
                    List<WdFile> prefetchList = new ArrayList<WdFile>();
                    Map<Integer, Boolean> indexMap = getTempIndexesMap();
                    indexMap.clear();
                    for (int i = position; i < end; i++) {
                        if (!getPrefetchedIndexes().get(i)) {
                            prefetchList.add((WdFile) getItem(i));
                            indexMap.put(i, true);
                        }
                    }
                    // A batch goes out only when more than 10 new items were found; in the example
                    // above 10 candidates are not enough, so none are marked and they stay
                    // eligible for a later pass starting earlier.
                    if (!prefetchList.isEmpty() && prefetchList.size() > 10) {
                        for (Map.Entry<Integer, Boolean> entry:indexMap.entrySet()) {
                            getPrefetchedIndexes().set(entry.getKey(), true);
                        }
                        getThumbnailWorker().prefetch(prefetchList);
                    }
                }
            }
        });
    }


    public abstract List<WdFileMedia> getCurrentAdapterItems();

    public abstract void updateCarouselAdapter(List<WdFileMedia> items);

    public int getMediaType() {
        return mediaType;
    }

    /**
     * Created on first use and then reused, so loads and prefetches from this adapter go through
     * one worker.
     */
    protected ThumbnailWorker getThumbnailWorker() {
        if (mThumbnailWorker == null) {
            mThumbnailWorker = new ThumbnailWorker((WdFilesApplication) mActivity.getApplication());
        }
        return mThumbnailWorker;
    }

    /**
     * Created on first use; subclasses reach the same set through this getter or the protected
     * field.
     */
    protected BitSet getPrefetchedIndexes() {
        if (mPrefetchedIndexes == null) {
            mPrefetchedIndexes = new BitSet();
        }
        return mPrefetchedIndexes;
    }

    private Map<Integer, Boolean> getTempIndexesMap() {
        if (mIndexesMap == null) {
            mIndexesMap = new ArrayMap<>();
        }
        return mIndexesMap;
    }
}
