/*
 * Polls a device's firmware-update status and system state every 5 seconds on a long-running pool
 * thread. It notifies each listener when either value differs from the one returned by the update
 * checker. init must be called first, because it creates the listener list. start schedules the
 * loop once. pause sets a flag that makes the loop wait on this object's monitor until resume or
 * start notifies it. stop cancels the task with interruption, which ends the loop.
 */
package com.selrovik.wd2go;

import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.FirmwareUpdate;
import com.selrovik.wd2go.model.SystemState;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.ThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class WdFilesFirmwareUpdateCheckTask implements Runnable {

	private static final String TAG = Log.getTag(WdFilesFirmwareUpdateCheckTask.class);

	private static final int POLL_INTERVAL_MILLIS = 5000;

	private WdFilesFirmwareUpdateChecker mUpdateChecker;
	private List<StateListener> mStateListeners;
	private Device mDevice;
	private WdFileManager mWdFileManager;
	private Future mScheduledTask;
	private Thread mThread;
	private volatile boolean mThreadPaused;

	public void init(final WdFilesFirmwareUpdateChecker updateChecker, final WdFileManager wdFileManager, final Device device) {
		mUpdateChecker = updateChecker;
		mStateListeners = new ArrayList<StateListener>();
		mDevice = device;
		mWdFileManager = wdFileManager;
	}

	public void resume() {
		// Resumes only when a loop was scheduled and is paused. Otherwise it does nothing.
		if (mScheduledTask != null && mThreadPaused) {
			mThreadPaused = false;
			synchronized (this) {
				this.notify();
			}
		}
	}

	public void start() {
		// If a task already exists, start only wakes a paused loop and never schedules a second
		// one.
		if (mScheduledTask != null) {
			if (mThreadPaused) {
				mThreadPaused = false;
				synchronized (this) { // State listeners will be added after onResume, and checker might be already paused at background.
					// need to resume to trigger onStateChanged right away
					this.notify();
				}
			}
			return;
		}
		mThreadPaused = false;
		mScheduledTask = ThreadPool.excuteLongTask(this);
	}

	public void pause() {
		// Takes effect at the top of the next iteration, not during a fetch or sleep already in
		// progress.
		mThreadPaused = true;
	}

	@Override
	public void run() {
		// Runs the checker's cleanUp once per task run, before the first poll.
		cleanUp();
		while (true) {
			Log.d(TAG, "# run");
			if (mThreadPaused) {
				try {
					synchronized (this) {
						// Rechecking the flag in a loop guards against spurious wakeups. An
						// interrupt while waiting ends the task.
						while (mThreadPaused) {
							this.wait();
						}
					}
				} catch (InterruptedException e) {
					Log.w(TAG, e.getMessage(), e);
					Log.d(TAG, "# interrupted while paused");
					break;
				}
			}
			try {
				final FirmwareUpdate firmwareUpdate = mWdFileManager.getSystemFirmwareAgent().getFirmwareUpdateStatus(mDevice, false);
				final SystemState systemState = mWdFileManager.getSystemReportingAgent().getSystemState(mDevice, false);

				final FirmwareUpdate prevFirmwareUpdate = mUpdateChecker.getFirmwareUpdate();
				final SystemState prevSystemState = mUpdateChecker.getSystemState();
				// True only when exactly one side is null. Both null gives true XOR true, which is
				// false. One null gives true XOR false, which is true. Neither null gives false.
				boolean firmwareUpdateChanged = (firmwareUpdate == null || prevFirmwareUpdate == null) ^ (firmwareUpdate == null && prevFirmwareUpdate == null);
				if (!firmwareUpdateChanged && firmwareUpdate != null) {
					// Equality is checked in both directions. Even equal objects count as changed
					// if their status or completion percent differs, for example 40 versus 55.
					if (!firmwareUpdate.equals(prevFirmwareUpdate) || !prevFirmwareUpdate.equals(firmwareUpdate)) {
						firmwareUpdateChanged = true;
					} else {
						if (firmwareUpdate.getStatus() != null && prevFirmwareUpdate.getStatus() != null && !firmwareUpdate.getStatus().equals(prevFirmwareUpdate.getStatus())) {
							firmwareUpdateChanged = true;
						}
						if (firmwareUpdate.getCompletionPercent() != prevFirmwareUpdate.getCompletionPercent()) {
							firmwareUpdateChanged = true;
						}
					}
				}
				boolean systemStateChanged = (systemState == null || prevSystemState == null) ^ (systemState == null && prevSystemState == null);
				if (!systemStateChanged && systemState != null) {
					if (!systemState.equals(prevSystemState) || !prevSystemState.equals(systemState)) {
						systemStateChanged = true;
					} else {
						if (systemState.getStatus() != null && prevSystemState.getStatus() != null && !systemState.getStatus().equals(prevSystemState.getStatus())) {
							systemStateChanged = true;
						}
					}
				}
				// Listeners receive both current values, whichever one changed.
				if (firmwareUpdateChanged || systemStateChanged) {
					for (final StateListener stateListener : mStateListeners) {
						stateListener.onStateChanged(firmwareUpdate, systemState);
					}
				}
			} catch (Exception e) {
				// Fetch and comparison errors are logged, and polling continues.
				Log.w(TAG, e.getMessage(), e);
			}
			// cancel(true) from stop interrupts this thread, and the loop exits after the current
			// poll.
			if (Thread.currentThread().isInterrupted()) {
				Log.d(TAG, "# interrupted");
				break;
			}
			try {
				Thread.sleep(POLL_INTERVAL_MILLIS);
			} catch (InterruptedException e) {
				Log.e(TAG, e.getMessage(), e);
				Log.d(TAG, "# interrupted while sleeping");
				break;
			}
		}
	}

	public void stop() {
		// The reference is cleared after cancelling, so a later start schedules a new task.
		if (mScheduledTask != null && !mScheduledTask.isCancelled() && !mScheduledTask.isDone()) {
			mScheduledTask.cancel(true);
			mScheduledTask = null;
		}
	}

	private void cleanUp() {
		if (mUpdateChecker != null) {
			mUpdateChecker.cleanUp();
		}
	}

	public void addListener(final StateListener stateListener) {
		// The list exists only after init, so listeners must be added after it.
		mStateListeners.add(stateListener);
	}

	public interface StateListener {
		public void onStateChanged(FirmwareUpdate firmwareUpdate, SystemState systemState);
	}

	public void setDevice(final Device device) {
		// The next poll uses the new device.
		this.mDevice = device;
	}
}
