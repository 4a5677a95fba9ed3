/*
 * Runs a photo slide show on a background thread. Each pass of run waits one slide interval, posts
 * initAnimation to the UI thread, then gets the next bitmap from PhotoAutoShowInterface or from
 * notifyBitmapDownloaded, advances the index and posts showPhoto. Subclasses supply initOnStart,
 * showNextBitmap and initAnimation. start, pause, resume and stop steer the loop through the
 * running and hangup flags, and each flag is also the monitor the loop waits on. isAnimationFinish
 * lets a new slide begin only after the subclass's initAnimation has set it true again.
 */
package com.selrovik.wd2go.ui.widget.photoslideshow;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StopWatch;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BasePhotoAutoShowManager implements Runnable {

	public static final int MAX_SLIDESHOW_DURATION = 5000;

	private static final String tag = "PhotoAutoView";

	/**
	 * Added to each wait in run, so a slide interval covers the configured duration plus the
	 * transition.
	 */
	private static final int ANIMATION_DURATION = 800;

	/**
	 * True while the loop should keep going; run also waits on it between slides, so the notifyAll
	 * in stop ends that wait early.
	 */
	private final AtomicBoolean running = new AtomicBoolean(false);

	/**
	 * Set by pause; run blocks on this object as a monitor until resume clears it and notifies.
	 */
	private final AtomicBoolean hangup = new AtomicBoolean(false);
	/**
	 * True until the first photo after a reset has been shown.
	 */
	private boolean firstComein = false;

	/**
	 * Set when the first photo after a reset belongs to a one-photo set; run then leaves its loop,
	 * so that photo is not replaced.
	 */
	private boolean onlyOnePhotoNoSlide = false;

	/**
	 * Cleared by run before it posts a transition and set back by the subclass's initAnimation;
	 * while it is false, run's passes skip fetching and showing a photo.
	 */
	public AtomicBoolean isAnimationFinish = new AtomicBoolean(true);

	public Thread photoAutoShowThread = null;

	protected Activity activity;

	public View view;

	/**
	 * Hand-off slot from notifyBitmapDownloaded to nextPhoto, guarded by waitingDownloadLock;
	 * nextPhoto takes the bitmap and sets the slot back to null.
	 */
	private Bitmap bitmapWaitingDownload;

	private final Object waitingDownloadLock = new Object();

	public final PhotoAutoShowInterface photoAutoShowInterface;

	StopWatch stopWatchImageUI = null;

	public BasePhotoAutoShowManager(Activity activity, View photoAutoView,
			PhotoAutoShowInterface photoAutoShowInterface, int lastImageArrayPosition) {
		this.activity = activity;
		this.view = photoAutoView;
		this.photoAutoShowInterface = photoAutoShowInterface;
		if (photoAutoShowInterface == null) {
			throw new NullPointerException();
		}
		photoAutoShowInterface.setCurrentIndex(lastImageArrayPosition);
	}

	/**
	 * Initialize once before showing auto photo.
	 */
	public abstract void initOnStart();

	/**
	 * A null bitmap reruns initOnStart instead of showing anything; other failures are logged and
	 * not passed on.
	 */
	private synchronized void showPhoto(Bitmap bitmap) {
		if (bitmap == null) {
			initOnStart();
		} else {
			try {

				showNextBitmap(bitmap);
				// Only the first photo after resetBitmap hides the progress bar and checks for a
				// single-photo set.
				if (firstComein) {
					firstComein = false; // reset state
					photoAutoShowInterface.hideProgressBar();
					if (photoAutoShowInterface.size() == 1) {
						onlyOnePhotoNoSlide = true;
					}
				}
			} catch (Exception e) {
				Log.w(tag, "== showPhoto ==", e);
			}

		}
	}

	public abstract void showNextBitmap(Bitmap bitmap);

	/**
	 * If the interface has no bitmap ready, this blocks in 5-second waits and rechecks the slot
	 * after each wake, so only a non-null bitmap or an interrupt ends the wait; after an
	 * interrupt, whatever the slot holds, possibly null, is returned.
	 */
	private Bitmap nextPhoto() {
		Bitmap bitmap = null;
		photoAutoShowInterface.hideMessageView();
		bitmap = photoAutoShowInterface.nextAndLoopPhoto();
		if (bitmap == null) {
			synchronized (waitingDownloadLock) {
				while (bitmapWaitingDownload == null) {
					try {
						waitingDownloadLock.wait(5000);
					} catch (final InterruptedException e) {
						break;
					}
				}
				bitmap = bitmapWaitingDownload;
				bitmapWaitingDownload = null;
			}
		}
		return bitmap;
	}

	public void notifyBitmapDownloaded(final Bitmap anBitmap) {
		synchronized (waitingDownloadLock) {
			bitmapWaitingDownload = anBitmap;
			waitingDownloadLock.notifyAll();
		}
	}

	public void notifyBitmapDownloadFailure(String message) {
		stop();
		photoAutoShowInterface.showMessage(message);
		synchronized (waitingDownloadLock) {
			bitmapWaitingDownload = null;
			waitingDownloadLock.notifyAll();
		}
	}

	/**
	 * initOnStart runs even if the show is already running; a thread is started only when running
	 * flips from false to true, and a new Thread is built unless the old one was never started,
	 * since a Thread can be started only once.
	 */
	public synchronized void start() {
		initOnStart();
		if (running.compareAndSet(false, true)) {
			if (photoAutoShowThread == null
					|| photoAutoShowThread.getState() != Thread.State.NEW) {
				photoAutoShowThread = new Thread(this);
				photoAutoShowThread.setName("photoAutoShowThread");
			}
			photoAutoShowThread.start();
			hangup.set(false);
		}
	}

	/**
	 * Only raises the flag; run sees it at the top of its next pass and blocks there.
	 */
	public synchronized void pause() {
		if (running.get() && !hangup.get()) {
			hangup.set(true);
		}
	}

	/**
	 * Locks hangup because notifyAll needs the monitor that run waits on.
	 */
	public synchronized void resume() {
		synchronized (hangup) {
			if (running.get() && hangup.get()) {
				hangup.set(false);
				hangup.notifyAll();
			}
		}
	}

	/**
	 * Does nothing when no thread exists; otherwise interrupts it and clears running under its
	 * monitor, which wakes a run waiting between slides.
	 */
	public synchronized void stop() {
		if (photoAutoShowThread != null) {
			photoAutoShowThread.interrupt();
			photoAutoShowThread = null;
			synchronized (running) {
				running.compareAndSet(true, false);
				running.notifyAll();
				hangup.set(false);
			}
		}
	}

	/**
	 * Reset to the new Bitmap for the current view.
	 */
	public void resetBitmap() {
		// Clears the view, then shows the interface's current photo with firstComein set; any
		// Throwable is logged rather than thrown.
		try {

			if ("true".equals(StopWatch.appStopWatch)) {
				stopWatchImageUI = new StopWatch("SingleImageUI_Auto");
				stopWatchImageUI.begin();
			}
			firstComein = true;
			clearBitmap();
			Bitmap bitmap = photoAutoShowInterface.currentPhoto();
			showPhoto(bitmap);

			if (stopWatchImageUI != null) {
				stopWatchImageUI.end();
				stopWatchImageUI = null;
			}
		} catch (Throwable throwable) {
			Log.e(tag, throwable.getMessage(), throwable);
		}
	}

	public void clearBitmap() {
		showNextBitmap(null);
	}

	@Override
	public void run() {
		try {
			// Example: a setting of 4 seconds gives 4 * 1000 + 800 = 4800 ms per slide; the 1000L
			// keeps the product in long.
			final long duration = (photoAutoShowInterface
					.getSlideshowDuration() * 1000L)
					+ ANIMATION_DURATION;
			// Indexes whose photo came back null; once it has as many entries as the interface's
			// size, the show stops.
			final HashSet<Integer> notOpenImageSet = new HashSet<Integer>();

			while (!Thread.currentThread().isInterrupted() && running.get()) {
				if (hangup.get()) {
					synchronized (hangup) {
						while (hangup.get()) {
							hangup.wait();
						}
					}
				}
				try {
					// Waits the full interval unless stop notifies; if running is still true after
					// waking, the pass goes on.
					synchronized (running) {
						running.wait(duration);
					}
					if (!running.get()) {
						break;
					}
				} catch (InterruptedException e) {
					break; // break while
				}

				if (Thread.currentThread().isInterrupted())
					return;
				if (stopWatchImageUI == null
						&& "true".equals(StopWatch.appStopWatch)) {
					stopWatchImageUI = new StopWatch("SingleImageUI_Auto");
					stopWatchImageUI.begin();
				}
				if (Thread.currentThread().isInterrupted())
					return;

				if (isAnimationFinish.compareAndSet(true, false)) {

					if (Thread.currentThread().isInterrupted())
						return;
					Runnable r = new Runnable() {
						@Override
						public void run() {
							try {
								initAnimation();
							} catch (Exception e) {
								Log.i(tag, e.getMessage());
							}
						}
					};
					// runOnUiThread queues in order, so initAnimation sets the transitions on the
					// UI thread before the showPhoto posted below switches the image.
					activity.runOnUiThread(r);

					if (Thread.currentThread().isInterrupted())
						return;
					if (notOpenImageSet.size() >= photoAutoShowInterface
							.size()) {
						stop();
						break;
					}
					if (Thread.currentThread().isInterrupted())
						return;
					final Bitmap bitmap = nextPhoto();
					// The index advances even when no bitmap came back, so a null result is
					// recorded against the new index.
					photoAutoShowInterface.incrementAndLoopCurrentIndex();
					if (bitmap == null) {

						if (!notOpenImageSet.contains(photoAutoShowInterface
								.getCurrentIndex())) {
							notOpenImageSet.add(photoAutoShowInterface
									.getCurrentIndex());
						}
						Log.i(tag, "nextPhoto() return null, nextPhoto again");
						continue;
					}
					if (Thread.currentThread().isInterrupted())
						return;
					r = new Runnable() {
						@Override
						public void run() {
							try {
								showPhoto(bitmap);
							} catch (Exception e) {
								Log.i(tag, e.getMessage(), e);
							}
						}
					};
					activity.runOnUiThread(r);

				}
				// A one-photo set ends the loop after its first photo.
				if (onlyOnePhotoNoSlide) {
					onlyOnePhotoNoSlide = false;
					break;
				}
			} // endwhile

		} catch (final Exception e) {
			Log.e(tag, "PhotoAutoView.run", e);
		} finally {
			// Cleared on exit, unless start has handed the loop to a newer thread, so start can
			// run the loop again.
			synchronized (this) {
				if (this.running != null && photoAutoShowThread == Thread.currentThread()) {
					this.running.set(false);
				}
			}
		}
	}

	/**
	 * Sync the thread start/stop state with the setting state.
	 */
	public void setAutoShowStartStop(int state) {
		// State 0 starts the show; any other value stops it.
		if (state == 0) {
			start();
		} else {
			stop();
		}
	}

	public abstract void initAnimation();

	/**
	 * The source of photos, the current index, the slide duration and progress or message feedback
	 * for the loop.
	 */
	public interface PhotoAutoShowInterface {

		/**
		 * get the current displaying photo index
		 * @return
		 */
		int getCurrentIndex();

		int incrementAndLoopCurrentIndex();

		/**
		 * get the next and loop index's photo bimap
		 * @return
		 */
		Bitmap nextAndLoopPhoto();

		/**
		 * get the current displaying photo
		 * @return
		 */
		Bitmap currentPhoto();

		/**
		 * get total photo count you want to display in slide show
		 * @return
		 */
		int size();

		void showProgressBar();

		void hideProgressBar();

		void hideMessageView();

		void showMessage(String message);

		int getSlideshowDuration();

		void setCurrentIndex(int lastImageArrayPosition);

	}

}
