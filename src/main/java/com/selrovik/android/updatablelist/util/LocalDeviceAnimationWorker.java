/*
 * Runs as a background loop that hands queued animations to the adapter one at a time. Each holder
 * taken from mAnimationQueue first gets an end listener. A task posted to mHandler then starts its
 * animator and adds its object to the adapter. Meanwhile this thread blocks on the adapter's
 * monitor until the end listener sets a flag and notifies. The adapter object is the lock shared
 * between the worker thread and the thread that runs the animator callbacks.
 */
package com.selrovik.android.updatablelist.util;

import android.animation.Animator;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.selrovik.android.updatablelist.adapter.UpdatableAdapter;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Takes queued animations one at a time, adds the animated item to the adapter on the handler's thread
 * and waits until the animation has ended before taking the next one.
 *
 * @param <T> The data type of list items.
 */
public class LocalDeviceAnimationWorker<T> implements Runnable {
	private static final String TAG = "LocalDeviceAnimationWorker";
	/**
	 * Producers put holders here, and take() blocks the worker while the queue is empty.
	 */
	public LinkedBlockingQueue<UpdatableAdapter.AnimationHolder> mAnimationQueue
		= new LinkedBlockingQueue<>();
	/**
	 * Set when a wait is interrupted, so the next pass of the loop drops every pending holder
	 * instead of playing it.
	 */
	private boolean mInterrupted;
	public UpdatableAdapter<T> adapter;
	public Handler mHandler;
	private int mFirstItemDelayMillis;
	/**
	 * Volatile because it is read by tasks on the handler's thread, so a write from another thread
	 * is seen there.
	 */
	public volatile UpdatableAdapter.UpdatableAdapterListener mOneTimeAddListener;

	public LocalDeviceAnimationWorker(UpdatableAdapter<T> adapter, Handler handler, int firstItemDelayMillis) {
		this.adapter = adapter;
		this.mHandler = handler;
		this.mFirstItemDelayMillis = firstItemDelayMillis;
	}

	@Override
	public void run() {
		while (true) {
			try {
				if (mInterrupted) {
					mAnimationQueue.clear();
					mInterrupted = false;
				}
				final UpdatableAdapter.AnimationHolder finalHolder = mAnimationQueue.take();
				// A one-element array lets the anonymous listener set a flag that the enclosing
				// loop reads; it is written and read only while holding the adapter's monitor.
				final boolean[] animationEnded = new boolean[1];
				finalHolder.animator.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						// The flag is set and notify is called under the same lock the worker
						// waits on, so the signal cannot slip in between the worker's flag check
						// and its wait.
						synchronized (adapter) {
							animationEnded[0] = true;
							adapter.notify();
						}
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});

				Runnable addItemTask = new Runnable() {
					@Override
					public void run() {
						finalHolder.animator.start();
						adapter.addSuper((T) finalHolder.object);
						adapter.notifyDataSetChanged();
						if (mOneTimeAddListener != null) {
							mOneTimeAddListener.onAddFinished();
						}
					}
				};
				// Only an item added to an empty adapter is delayed; with a delay of 300 ms, the
				// first add runs 300 ms after posting and later adds run at once.
				if (adapter.isEmpty() && mFirstItemDelayMillis > 0) {
					mHandler.postDelayed(addItemTask, mFirstItemDelayMillis);
				} else {
					mHandler.post(addItemTask);
				}

				synchronized (adapter) {
					try {
						// The loop guards against spurious wakeups, and if the animation ended
						// before the worker took the lock, the flag is already true and no wait
						// happens.
						while (!animationEnded[0]) {
							adapter.wait();
						}
					} catch (InterruptedException e) {
						String msg = e.getMessage();
						if (!TextUtils.isEmpty(msg)) {
							Log.e(TAG, msg);
						}
						// Leaves the wait without the animation having ended, and the next pass
						// clears the queue.
						mInterrupted = true;
					}
				}
			} catch (InterruptedException e) {
				String msg = e.getMessage();
				if (!TextUtils.isEmpty(msg)) {
					Log.e(TAG, msg);
				}
				mInterrupted = true;
			}
		}
	}
}
