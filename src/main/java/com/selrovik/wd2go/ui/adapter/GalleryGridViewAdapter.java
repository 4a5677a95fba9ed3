/*
 * Shows Camera thumbnails in a grid of equal-sized cells, backed by a private LRU bitmap cache
 * keyed by fullPath. getView paints a cached bitmap at once, or paints a placeholder and queues
 * the Camera on loadingQueue. process later loads the bitmap, caches it and reports it through
 * RefreshItemViewInterface under the position stored on the Camera. fillView finds the cell's
 * Camera again through the view id that getView set to the position. clearData stops the queue,
 * recycles the cached bitmaps of the listed cameras, drops the cache and empties the photo list.
 */
package com.selrovik.wd2go.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.model.camera.Camera;
import com.selrovik.wd2go.ui.thumbs.Utils;
import com.selrovik.wd2go.util.AutoProcesser;
import com.selrovik.wd2go.util.Log;

import java.util.List;

public class GalleryGridViewAdapter extends BaseAdapter {
	private Context mContext;
	private List<Camera> mPhotos;
	private static final String TAG = Log.getTag(GalleryGridViewAdapter.class);
	/**
	 * Width and height are both horizontalSpacing, so every cell is a square of that size.
	 */
	private AbsListView.LayoutParams sizeParams;
	private final RefreshItemViewInterface refreshItemViewInterface;
	private GalleryLrucache mGalleryLrucache;

	public GalleryGridViewAdapter(Context context, List<Camera> photos, int horizontalSpacing, RefreshItemViewInterface refreshItemViewInterface) {
		mContext = context;
		mPhotos = photos;
		this.refreshItemViewInterface = refreshItemViewInterface;
		sizeParams = new AbsListView.LayoutParams(horizontalSpacing, horizontalSpacing);
		mGalleryLrucache=new GalleryLrucache();
	}

	public void updatePhotos(List<Camera> photos) {
		mPhotos = photos;
		notifyDataSetChanged();
	}

	public List<Camera> getPhotos() {
		return mPhotos;
	}

	@Override
	public int getCount() {
		try {
			return mPhotos != null ? mPhotos.size() : 0;
		} catch (Exception e) {
			Log.e(TAG, "getCount", e);
		}
		return 0;
	}

	@Override
	public Camera getItem(int position) {
		try {
			// Only the upper bound is checked; a negative position throws inside the try and
			// yields null.
			if (mPhotos != null && mPhotos.size() > position)
				return mPhotos.get(position);
		} catch (Exception e) {
			Log.e(TAG, "getItem --> " + position, e);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		try {
			// The id is the Camera's own id, not the position; a null list gives 0, and an
			// out-of-range position is logged and gives 0.
			return mPhotos == null ? 0 : mPhotos.get(position).id;
		} catch (Exception e) {
			Log.e(TAG, "getItemId --> " + position, e);
		}
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);// 填充view
				convertView = inflater.inflate(R.layout.camera_photos_item, null);
			}
			convertView.setLayoutParams(sizeParams);
			// fillView reads the Camera back through this id, and setViewId lets the loader map
			// its result to the same position.
			convertView.setId(position);
			Camera camera = getItem(position);
			camera.setViewId(position);
			Bitmap model = mGalleryLrucache.get(camera.fullPath);
			// A cached entry can already have been recycled by cleanAllCache, so it is treated
			// like a miss.
			if (model != null && !model.isRecycled()) {
				fillView(convertView, model);
			} else {
				fillView(convertView, null);
				// On a miss the placeholder stays until process reports through
				// refreshItemViewInterface.
				loadingQueue.add(camera);
			}
		} catch (Exception e) {
			Log.e(TAG, "getView --> " + position, e);
		}
		return convertView;
	}

	public void fillView(View convertView, Bitmap bitmap) {
		if (convertView != null) {
			try {
				ImageView thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
				ImageView imageSelect = (ImageView) convertView.findViewById(R.id.ImageSelect);
				ImageView video = (ImageView) convertView.findViewById(R.id.video);
				View border = convertView.findViewById(R.id.border_container);
				// The cache recycles bitmaps removed when it is cleared, so a bitmap fetched earlier may already be
				// recycled.
				if (bitmap != null && !bitmap.isRecycled()) {
					thumbnail.setImageBitmap(bitmap);
				} else {
					thumbnail.setImageResource(R.drawable.ic_tile_photo_up);
				}
				// This relies on getView having set the view id to the position before calling
				// fillView.
				Camera camera = getItem(convertView.getId());
				if (camera.isSeleted()) {
					imageSelect.setBackgroundResource(R.drawable.ic_checkbox_down);
					border.setBackgroundResource(R.drawable.grid_view_item_selected_border);
				} else {
					imageSelect.setBackgroundResource(R.drawable.ic_checkbox_up);
					// Unselected cells get a fully transparent border instead of the selected
					// border drawable.
					border.setBackgroundColor(0x00000000);
				}
				if (camera.isVideo) {
					video.setVisibility(View.VISIBLE);
				} else {
					video.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				Log.e(TAG, "fillView", e);
			}
		}
	}

	// 加载图片的队列
	final public AutoProcesser<Camera> loadingQueue = new AutoProcesser<Camera>() {

		@Override
		protected void process(final Camera camera) {
			Bitmap bm = camera.getBitmap(mContext);
			if (bm != null && !bm.isRecycled()) {
				camera.hasThumbnail = true;
				mGalleryLrucache.put(camera.fullPath, bm);
				if (refreshItemViewInterface != null) {
					int id = camera.getViewId();
					// After updatePhotos the position may hold a different Camera; when it does,
					// the callback gets null for that index instead of the stale bitmap.
					Camera currentCamera = mPhotos.get(id);
					if (camera.equals(currentCamera)) {
						refreshItemViewInterface.refresh(bm, camera.getViewId());
					} else {
						refreshItemViewInterface.refresh(null, camera.getViewId());
					}
				}
			} else {
				camera.hasThumbnail = false;
				if (refreshItemViewInterface != null) {
					refreshItemViewInterface.refresh(null, camera.getViewId());
				}
				// Only the path is logged when no usable bitmap could be loaded.
				Log.d(TAG, camera.fullPath);
			}
		}
	};

	public void clearData() {
		// The queue is stopped before the cache is cleaned and set to null, because process writes
		// into mGalleryLrucache.
		loadingQueue.stop();
		if (null != mGalleryLrucache) {
			mGalleryLrucache.cleanAllCache();
			mGalleryLrucache = null;
		}
		// This empties the list object the caller passed in, since mPhotos stores that reference.
		mPhotos.clear();
		System.gc();
	}

	public interface RefreshItemViewInterface {
		public void refresh(Bitmap bitmap, int index);
	}

	private class GalleryLrucache {

		/**
		 * The limit is in the units returned by sizeOf, that is Utils.getBitmapSize per bitmap, so
		 * 2 * 1024 * 1024 = 2097152 of them.
		 */
		private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 1024 * 2; // 2MB

		private LruCache<String, Bitmap> mMemoryCache;

		GalleryLrucache() {
			initGalleryBitmapLruCache();
		}

		private void initGalleryBitmapLruCache() {
			if (mMemoryCache == null) {
				mMemoryCache = new LruCache<String, Bitmap>(DEFAULT_MEM_CACHE_SIZE) {
					@Override
					protected int sizeOf(String key, Bitmap bitmap) {
						return Utils.getBitmapSize(bitmap);
					}

					@Override
					protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
						super.entryRemoved(evicted, key, oldValue, newValue);
						try {
							// Only an explicit remove recycles: eviction for space (evicted true)
							// and replacement by put (newValue non-null) leave the old bitmap
							// intact, so a cell still showing it is unaffected.
							if (!evicted && newValue == null && oldValue != null && !oldValue.isRecycled())
								oldValue.recycle();

						} catch (Exception e) {
							Log.e(TAG, "evicet bitmap exception " + e.getMessage());
						}

					}
				};
			} else {
				cleanAllCache();
			}
		}

		void put(String key, Bitmap value) {
			mMemoryCache.put(key, value);
		}

		Bitmap get(String key) {
			return mMemoryCache.get(key);
		}

		void cleanAllCache() {
			try {
				// Only keys for cameras in the current mPhotos are removed; entries for paths no
				// longer listed stay in the cache.
				if (mMemoryCache != null && mPhotos != null && !mPhotos.isEmpty()) {
					for (Camera camera : mPhotos) {
						Bitmap removed = mMemoryCache.remove(camera.fullPath);
						if (removed != null) {
							removed.recycle();
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "cleanAllCache", e);
			}
		}
	}
}
