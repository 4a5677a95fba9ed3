/*
 * Polls a device every five seconds on a pool thread for its firmware update status and system
 * state. It compares them with the last values held by the FirmwareUpdateChecker and calls each
 * listener with both values when either differs. The checker passed to init is itself registered
 * as a listener and stores what it receives, so those stored values become the baseline for the
 * next comparison. Call order is init, addListener, then start; pause and resume toggle a flag the
 * loop waits on, and stop cancels the pool task with an interrupt.
 */
package com.selrovik.wd2go.setup;

import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.FirmwareUpdate;
import com.selrovik.wd2go.model.SystemState;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.ThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class FirmwareUpdateCheckTask implements Runnable {

	private static final String TAG = Log.getTag(FirmwareUpdateCheckTask.class);
	
	private static final int POLL_INTERVAL_MILLIS = 5000;
	private WdFileManager mWdFileManager;
	private FirmwareUpdateChecker mUpdateChecker;
	private Thread mThread;
	private Future mScheduledTask;
	/**
	 * Volatile because callers set it while the pool thread reads it.
	 */
	private volatile boolean mThreadPaused;
	private Device mDevice;
	private List<StateListener> mStateListeners;
	
	public FirmwareUpdateCheckTask() {
		
	}
	
	public void init(FirmwareUpdateChecker aUpdateChecker, WdFileManager aWdFileManager, Device aDevice) {
		this.mUpdateChecker = aUpdateChecker;
		mStateListeners = new ArrayList<StateListener>();
		mDevice = aDevice;
		mWdFileManager = aWdFileManager;
	}
	
	public void resume() {
		if (null != mScheduledTask) {
			if (mThreadPaused) {
				mThreadPaused = false;
				synchronized (this) {
					notify();
				}
			}
		}
	}

	
	/**
	 * Submits the loop only when no task is held; otherwise it acts as resume.
	 */
	public void start() {
		if (null != mScheduledTask) {
			if (mThreadPaused) {
				mThreadPaused = false;
				synchronized (this) {
					notify();
				}
			}
		} else {
			mScheduledTask = ThreadPool.excuteLongTask(FirmwareUpdateCheckTask.this);
		}
	}

	
	/**
	 * Takes effect at the top of the next loop pass, not during a poll or sleep.
	 */
	public void pause() {
		mThreadPaused = true;
	}
	
	
	@Override
	public void run() {
		// Clearing the checker's stored values makes the first non-null poll count as a change, so
		// listeners get an initial report.
		cleanUp();
		while (true) {
			Log.d(TAG, "# run");
			if (mThreadPaused) {
				try {
					synchronized (this) {
						while (mThreadPaused) {
							wait();
						}
					}
				} catch (InterruptedException e) { // Expected when stop() cancels the task.
					Log.w(TAG, e.getMessage(), e);
					Log.d(TAG, "# interrupted while paused");
					return;
				}
			}

			try {
				FirmwareUpdate firmwareUpdate = mWdFileManager.getSystemFirmwareAgent().getFirmwareUpdateStatus(mDevice, false);
				SystemState systemState = mWdFileManager.getSystemReportingAgent().getSystemState(mDevice, false);
				FirmwareUpdate prevFirmwareUpdate = mUpdateChecker.getFirmwareUpdate();
				SystemState prevSystemState = mUpdateChecker.getSystemState();
				boolean firmwareUpdateChanged = (null == firmwareUpdate) ^ (null == prevFirmwareUpdate);
				
				// When both are present, this counts as changed if equals fails either way, the
				// statuses differ, or the completion percent differs. For example, DOWNLOADING at
				// 40 then at 45 is a change even if equals matches.
				if(!(!firmwareUpdateChanged && ((null == firmwareUpdate) || firmwareUpdate.equals(prevFirmwareUpdate)) &&
						((null == prevFirmwareUpdate) || prevFirmwareUpdate.equals(firmwareUpdate)) &&
						((null == firmwareUpdate) || (firmwareUpdate.getStatus() == null) || (prevFirmwareUpdate.getStatus() == null) || ((firmwareUpdate.getStatus().equals(prevFirmwareUpdate.getStatus()))))
								&& ((null == firmwareUpdate) || (firmwareUpdate.getCompletionPercent() == prevFirmwareUpdate.getCompletionPercent())))) {
					firmwareUpdateChanged = true;
				}
				
				// Same test for system state, without a percent.
				boolean systemSateChanged = (null == systemState) ^ (null == prevSystemState);
				
				if (!(!systemSateChanged && ((null == systemState) || systemState.equals(prevSystemState)) &&
						((null == prevSystemState) || prevSystemState.equals(systemState)) &&
						((null == systemState) || (systemState.getStatus() == null) || (prevSystemState.getStatus() == null) || ((systemState.getStatus().equals(prevSystemState.getStatus())))))) {
					systemSateChanged = true;
				}

				if (firmwareUpdateChanged || systemSateChanged) {
					for (StateListener stateListener : mStateListeners) {
						stateListener.onStateChanged(firmwareUpdate, systemState);						
					}
				}
			} catch (Exception e) {
				Log.w(TAG, e.getMessage(), e);
			}
			
			if (Thread.currentThread().isInterrupted()) {
				Log.d(TAG, "# interrupted");
				return;
			}
			try {
				Thread.sleep(POLL_INTERVAL_MILLIS);
			} catch (InterruptedException e) { // Expected when stop() cancels the task.
				Log.e(TAG, e.getMessage(), e);
				Log.d(TAG, "# interrupted while sleeping");
				return;
			}
		}
	}

	/**
	 * Cancelling with interruption ends run from its wait or sleep; clearing the handle lets a
	 * later start submit a new loop.
	 */
	public void stop() {
		if ((null != mScheduledTask) && !mScheduledTask.isCancelled() && !mScheduledTask.isDone()) {
			mScheduledTask.cancel(true);
			mScheduledTask = null;
		}
	}
	
	private void cleanUp() {
		if (null != mUpdateChecker)
			mUpdateChecker.cleanUp();
	}

	
	public interface StateListener {
		void onStateChanged(FirmwareUpdate aFirmwareUpdate, SystemState aSystemState);
	}


	public void addListener(StateListener aStateListener) {
		mStateListeners.add(aStateListener);		
	}


	public void setDevice(Device aDevice) {
		mDevice = aDevice;
	}
	
}
