/*
 * Keeps the latest firmware update status and system state for one device. These are filled either
 * by a one-shot checkCurrentStatus on the caller's thread or by the FirmwareUpdateCheckTask poller
 * it creates and listens to. An INITIALIZING system state marks the upgrade as started, and a
 * later READY stops polling and, on the poller path, reports the finish. A FAILED status within
 * the first 15 seconds after start is held back: it is shown as downloading and only reported by a
 * delayed task. setDevice must be called before start or checkCurrentStatus, since the poller is
 * created with no device.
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
import java.util.concurrent.TimeUnit;

public class FirmwareUpdateChecker implements FirmwareUpdateCheckTask.StateListener {
	
	private static final String TAG                    = Log.getTag(FirmwareUpdateChecker.class);
	private static final int UPDATE_STARTED_INSENSITIVITY_PERIOD_MILLIS = 15000;

	protected boolean mUpgradeStarted;
	protected FirmwareUpdateCheckTask mCollector;
	protected Device mDevice;
	private List<StateListener> mStateListeners;
	private FirmwareUpdate mFirmwareUpdate;
	private SystemState mSystemState;
	protected WdFileManager mWdFileManager;
	/**
	 * Zero until start records the time; stop sets it to -1.
	 */
	private long mProcessStartedNano;
	private Future mReportFailureTask;

	public FirmwareUpdateChecker(WdFileManager aWdFileManager) {
		mWdFileManager = aWdFileManager;
		init();
	}
	
	public void init(){
		mStateListeners = new ArrayList <StateListener>();		
		mCollector = new FirmwareUpdateCheckTask();
		mCollector.init(this, mWdFileManager, mDevice);
		mCollector.addListener(this);
	}
	
	
	/**
	 * Does nothing without a device. On READY after an upgrade start, it stops polling and resets
	 * the flag but only sends a status change, not a finish.
	 */
	public void checkCurrentStatus() {
		if (null != mDevice) {
			mFirmwareUpdate = mWdFileManager.getSystemFirmwareAgent().getFirmwareUpdateStatus(mDevice, false);
			mSystemState = mWdFileManager.getSystemReportingAgent().getSystemState(mDevice, false);
			
			SystemState.SystemStatus upgradedDeviceStatus  = (mSystemState != null) ? mSystemState.getStatus() : null;
			
			if (SystemState.SystemStatus.INITIALIZING.equals(upgradedDeviceStatus)) {
				mUpgradeStarted = true;
			}
			
			boolean firmwareUpgradeCompleted = (mUpgradeStarted)
					&& (upgradedDeviceStatus != null)
					&& SystemState.SystemStatus.READY.equals(upgradedDeviceStatus);

			if (firmwareUpgradeCompleted) {
				Log.d(TAG, "# checkCurrentStatus. STOP");
				stop();
				mUpgradeStarted = false;
			}
			
			notifyListenersStatusChanged();
		}
	}

	
	public void resume(){
		mCollector.resume();
	}

	
	public void start(){
		Log.d(TAG, "# start()");
		mCollector.start();
		mProcessStartedNano = System.nanoTime();
	}

	public void pause(){
		mCollector.pause();
	}
	
	public void stop() {
		Log.d(TAG, "# stop()");
		mCollector.stop();
		mProcessStartedNano = -1;
	}

	
	public void addListener(StateListener aStateListener) {
		mStateListeners.add(aStateListener);
	}

	@Override
	public void onStateChanged(FirmwareUpdate aFirmwareUpdate, SystemState aSystemState) {
		Log.d(TAG, "# onStateChanged");
		mFirmwareUpdate = aFirmwareUpdate;
		mSystemState = aSystemState;
		
		boolean isInsensitivityPeriodFinished = false;
		
		// Example: 12,000,000,000 ns since start gives 12000 ms, still inside the 15000 ms window,
		// so a FAILED is held back. Before any start the value is zero and the window never ends.
		if(mProcessStartedNano != 0) {
			double elapsedMillis = (System.nanoTime() - mProcessStartedNano) / (Math.pow(10, 6));

			if(elapsedMillis > UPDATE_STARTED_INSENSITIVITY_PERIOD_MILLIS) {
				isInsensitivityPeriodFinished = true;
			}
		}
		
		// Workaround to ignore a false 'failed' status early in the firmware update
		
		if (mFirmwareUpdate != null && mFirmwareUpdate.getStatus() != null && FirmwareUpdate.Status.FAILED.equals(mFirmwareUpdate.getStatus()) && (isInsensitivityPeriodFinished != true)) {
			
			// While a delayed report is pending, further FAILED polls return here after being
			// stored, skipping listeners and the upgrade tracking below.
			if(mReportFailureTask != null && !mReportFailureTask.isDone() && !mReportFailureTask.isCancelled()){
				return;
			}
			
			// Mutates the received object, which is also the poller's baseline, so the next real
			// FAILED poll differs and lands here again.
			mFirmwareUpdate.setStatus(FirmwareUpdate.Status.DOWNLOADING);
			mFirmwareUpdate.setCompletionPercent((byte) 0);
			mFirmwareUpdate.setErrorCode(0);
			mFirmwareUpdate.setErrorDescription(null);
			
			Log.d(TAG, "# mReportFailureTask scheduled");
			// After 15 seconds, listeners are told to re-read the stored state and polling stops.
			// If a later FAILED poll arrived, that stored state is the unrewritten object.
			mReportFailureTask = ThreadPool.schedule(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "# mReportFailureTask run");
					notifyListenersStatusChanged();
					stop();
				}
			}, UPDATE_STARTED_INSENSITIVITY_PERIOD_MILLIS, TimeUnit.MILLISECONDS);
		} else if (mReportFailureTask != null) {
			// Any other status, or a FAILED after the window, cancels a pending report without
			// interrupting it.
			mReportFailureTask.cancel(false);
		}
		
		if (mSystemState != null && mSystemState.getStatus() != null) {
			if (SystemState.SystemStatus.INITIALIZING.equals(mSystemState.getStatus())) {
				if (!mUpgradeStarted) {
					mUpgradeStarted = true;
				} 
			} else if (SystemState.SystemStatus.READY.equals(mSystemState.getStatus())) {
				if (mUpgradeStarted) {
					stop();
					mUpgradeStarted = false;
					notifyListenersUpdateFinished();
				}
			}
		}
		notifyListenersStatusChanged();
	}

	private void notifyListenersStatusChanged() {
		if ((null != mStateListeners) && !mStateListeners.isEmpty()) {
			for (StateListener stateListener : mStateListeners) {
				if (null != stateListener) {
					stateListener.onStatusChanged();
				}
			}
		}
	}
	
	private void notifyListenersUpdateFinished(){
		if ((null != mStateListeners) && !mStateListeners.isEmpty()) {
			for (StateListener stateListener : mStateListeners) {
				if (null != stateListener) {
					// -1 and a null description when no update object is held.
					int errorCode = -1;
					String errorDescription = null;
					if (mFirmwareUpdate != null) {
						errorCode =  mFirmwareUpdate.getErrorCode();
						errorDescription = mFirmwareUpdate.getErrorDescription();
					}
					stateListener.onUpdateFinished(errorCode, errorDescription);
				}
			}
		}
	}
	
	
	/**
	 * Called by the poller at the start of each run.
	 */
	public void cleanUp() {
		mFirmwareUpdate = null;
		mSystemState = null;
	}
	
	public FirmwareUpdate getFirmwareUpdate() {
		return mFirmwareUpdate;
	}

	
	public SystemState getSystemState() {
		return mSystemState;
	}
	
	
	public interface StateListener {
		
		void onStatusChanged();
		void onUpdateFinished(int errorCode, String errorDescription);
		
	}


	public void setDevice(Device aDevice) {
		mDevice = aDevice;
		
		if (null != mCollector) {
			mCollector.setDevice(aDevice);
		}
	}

}
