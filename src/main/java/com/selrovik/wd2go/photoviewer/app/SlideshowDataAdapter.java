/*
 * Keeps a bounded queue of ready-to-show slides for a slideshow, filled by a background producer
 * and drained by consumer jobs. resume() sets the flags and starts a ReloadTask on the thread
 * pool. That task walks the media list from mLoadIndex, wrapping around at the end, decodes
 * thumbnails of items that are local or already cached, and appends them as Slides. nextSlide()
 * runs a pool job that blocks until a slide is queued. Both sides share the queue and flags under
 * this object's monitor and signal each other with wait/notifyAll. pause() stops both sides and
 * cancels the producer.
 */
package com.selrovik.wd2go.photoviewer.app;

import android.graphics.Bitmap;

import com.selrovik.wd2go.model.MediaData;
import com.selrovik.wd2go.model.MediaList;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.photoviewer.app.SlideshowPage.Model;
import com.selrovik.wd2go.photoviewer.app.SlideshowPage.Slide;
import com.selrovik.wd2go.photoviewer.data.MediaItem;
import com.selrovik.wd2go.photoviewer.util.Future;
import com.selrovik.wd2go.photoviewer.util.FutureListener;
import com.selrovik.wd2go.photoviewer.util.ThreadPool;
import com.selrovik.wd2go.util.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

public class SlideshowDataAdapter implements MediaList.PlaylistDownloadListener,Model {
	private static final String TAG = Log.getTag(SlideshowDataAdapter.class);
	/**
	 * The producer stops and waits once this many slides are queued.
	 */
	private static final int IMAGE_QUEUE_CAPACITY = 4;// queue size
	private final ThreadPool mThreadPool;
	private MediaList mMediaList;
	/**
	 * Position in the media list of the next item to load; it may run past the end because
	 * loadItem wraps it, and each Slide records it.
	 */
	private int mLoadIndex = 0;
	private boolean mIsActive = false;
	/**
	 * When false the producer sleeps and consumers stop waiting; it is set by resume and cleared
	 * only when the list is empty and mNeedReload is false.
	 */
	private boolean mDataReady;
	private GalleryInterface mAcivity;
	private final LinkedList<Slide> mImageQueue = new LinkedList<Slide>();
	/**
	 * Set by resume; while true an empty list does not clear mDataReady, so the producer keeps
	 * polling for items.
	 */
	private final AtomicBoolean mNeedReload = new AtomicBoolean(false);
	private Future<Void> mReloadTask;

	public SlideshowDataAdapter(GalleryInterface acivity, MediaList mediaList, int index, String contentName) {
		mMediaList = mediaList;
		mLoadIndex = index;
		mThreadPool = acivity.getThreadPool();
		mAcivity = acivity;
		// Registering the same list and this listener lets the download tasks queued by index in
		// ReloadTask refer to these items.
		mAcivity.getDownloadMediaTaskManager().setMediaList(mMediaList);
		mAcivity.getDownloadMediaTaskManager().setPlaylistDownloadListener(this);
	}

	/**
	 * Returns null for an empty list, otherwise wraps the index and stores it back, e.g. size 5
	 * and index 7 gives item 2, and later increments continue from 2.
	 */
	private MediaItem loadItem() {
		MediaList mediaList = mMediaList;
		int size = mediaList.getSize();
		if (size == 0) return null;
		mLoadIndex %= size;
		return mediaList.getData(mLoadIndex);
	}

	private Slide innerNextBitmap() {
		synchronized (this) {
			// A consumer blocks only while active, data is expected and nothing is queued; after a
			// pause or with no data it falls through and returns null.
			while (mIsActive && mDataReady && mImageQueue.isEmpty()) {
				try {
					Log.i(TAG, "innerNextBitmap()  on waiting " + mImageQueue.size());
					wait();
				} catch (InterruptedException ex) {
					throw new AssertionError();
				}
			}
			if (!mImageQueue.isEmpty()) {
				Slide resultObject = mImageQueue.removeFirst();
				Log.i(TAG, "innerNextBitmap()  mImageQueue.size == " + mImageQueue.size());

				synchronized (this) {
					// Waking the producer at two left makes it refill in batches: with four
					// queued, two takes bring the size to 2 and it refills to four.
					if (mImageQueue.size() == 2) {
						Log.i(TAG, "innerNextBitmap(), notifyAll to do continue work.");
						notifyAll();
					}
				}

				return resultObject;
			}
		}
		return null;
	}

	/**
	 * The listener and returned future receive the next slide, or null when the adapter is paused
	 * or has no data.
	 */
	public Future<Slide> nextSlide(FutureListener<Slide> listener) {
		return mThreadPool.submit(new ThreadPool.Job<Slide>() {
			public Slide run(ThreadPool.JobContext jc) {
				jc.setMode(0);
				return innerNextBitmap();
			}
		}, listener);
	}

	public void pause() {
		// Clearing the flag and notifying under the lock lets blocked consumers and the producer
		// leave their wait loops; queued bitmaps are recycled because nothing will show them.
		synchronized (this) {
			mIsActive = false;
			// clean queue.
			if (mImageQueue != null && !mImageQueue.isEmpty()) {
				Iterator<Slide> iter = mImageQueue.iterator();
				while (iter.hasNext()) {
					Slide object = iter.next();
					object.recycle();
				}
				mImageQueue.clear();
			}
			notifyAll();
		}

		// The reference is captured before mReloadTask is cleared, and cancel plus waitDone run on
		// a new thread so the caller of pause does not block until the producer stops; any
		// exception there is only logged.
		final Future<Void> tempReloadTask = mReloadTask;
		Runnable reloadCanceler = new Runnable() {
			public void run() {
				try{
					tempReloadTask.cancel();
					tempReloadTask.waitDone();
				}catch(Exception e){
					Log.i(TAG, e.getMessage(), e);
				}
			};
		};
		new Thread(reloadCanceler).start();
		mReloadTask = null;
	}

	/**
	 * Each call submits a fresh ReloadTask, and pause is what cancels the previous one.
	 */
	public synchronized void resume() {
		mIsActive = true;
		mNeedReload.set(true);
		mDataReady = true;
		mReloadTask = mThreadPool.submit(new ReloadTask());
	}

	private class ReloadTask implements ThreadPool.Job<Void> {

		public Void run(ThreadPool.JobContext jc) {
			while (true) {
				synchronized (SlideshowDataAdapter.this) {
					// Sleeps while active and either no data is expected or the queue already
					// holds IMAGE_QUEUE_CAPACITY slides.
					while (mIsActive && (!mDataReady || mImageQueue.size() >= IMAGE_QUEUE_CAPACITY)) {
						try {
							Log.d(TAG, "ReloadTask  == > mImageQueue is full,waiting to re-work.   size = " + mImageQueue.size());
							SlideshowDataAdapter.this.wait();
						} catch (InterruptedException ex) {
							// no-op
						}
					}
				}
				if (!mIsActive || jc.isCancelled())
					return null;

				Bitmap bmp = null;
				MediaItem item = loadItem();
				// With an empty list it wakes any waiting consumers so they can re-check
				// mDataReady, then loops back to the wait.
				if (item == null) {
					synchronized (SlideshowDataAdapter.this) {
						if (!mNeedReload.get())
							mDataReady = false;
						SlideshowDataAdapter.this.notifyAll();
						continue;
					}
				}

				boolean bCached = false;
				if (item.isLocaled()) {
					bCached = true;
				} else {
					WdActivity wda = ((MediaData) item).getWdActivity();
					bCached = wda != null && wda.isCachedFileDownloaded();
				}
				if (bCached) {
					// A decode error is only logged, so bmp stays null and the item is skipped,
					// although mLoadIndex still advances.
					try {
						bmp = item.requestImage(jc, MediaItem.TYPE_THUMBNAIL);
					} catch (Throwable e) {
						Log.e(TAG, e.getLocalizedMessage());
					}
					if (bmp != null) {
						synchronized (SlideshowDataAdapter.this) {
							// pause may have run during the decode and already cleared the queue,
							// so the new bitmap is recycled instead of being queued.
							if (!mIsActive || jc.isCancelled()) {
								bmp.recycle();
								return null;
							}
							mImageQueue.addLast(new Slide(item, mLoadIndex, bmp));
							// Consumers wait only while the queue is empty, so only the step from
							// 0 to 1 needs to wake them.
							if (mImageQueue.size() == 1) {
								SlideshowDataAdapter.this.notifyAll();
							}
							Log.i(TAG, "Add Slide by local, mImageQueue.size = " + mImageQueue.size());
						}
					}
					++mLoadIndex;
				} else {
					Log.d(TAG, "Add download task == item.name = " + item.getName() + " item.index = " + mLoadIndex);
					// An uncached item gets a download task by index, and mLoadIndex is not
					// advanced, so the same item is checked again on the next pass.
					mAcivity.getDownloadMediaTaskManager().addTaskToLast(mLoadIndex);
				}
			}
		}
	}

	/**
	 * The listener callbacks do no work; onCached only logs.
	 */
	public void popUpError(String title, String message){
		
	}
	
	public void onDownloadFinished(String md5sum){
		
	}
	
	public void onCached(int index){
		 Log.d(TAG, "onCached   index === " + index + "  mLoadIndex === " + mLoadIndex + "  mImageQueue.size ==" + mImageQueue.size());
	}
}
