/*
 * Wraps a FirmwareUpdateChecker to decide whether a device can be offered a firmware update, to
 * start that update, and to relay the checker's status and finish events to its own listeners.
 * init() must run before any other call, since it creates both the listener list and the checker.
 * isUpgradePossible drives a one-shot status read through the checker, while start, pause, resume
 * and stop drive the checker's background polling.
 */
package com.selrovik.wd2go.setup;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.FirmwareUpdate;
import com.selrovik.wd2go.model.SystemState;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class DeviceFirstSetupFirmwareHelper implements FirmwareUpdateChecker.StateListener {

	private static final String         TAG                    = Log.getTag(DeviceFirstSetupFirmwareHelper.class);
	
	public FirmwareUpdateChecker        mChecker;
	private List<FirmwareHelperListener> mStateListeners;

	protected WdFileManager mWdFileManager;


	public DeviceFirstSetupFirmwareHelper(WdFileManager aWdFileManager) {
		mWdFileManager = aWdFileManager;
	}

	/**
	 * Throws if init() has not run yet, because the list is only created there.
	 */
	public void addStateListener(FirmwareHelperListener mUpdateStatusActivity) {
		mStateListeners.add(mUpdateStatusActivity);
	}

	
	/**
	 * Registers this helper with the new checker so its events reach the listeners here; calling
	 * init again replaces both and drops earlier listeners.
	 */
	public void init() {
		mStateListeners = new ArrayList<FirmwareHelperListener>();
		mChecker = new FirmwareUpdateChecker(mWdFileManager);
		mChecker.addListener(this);
	}

	
	/**
	 * Returns a string resource id saying why an update can't be offered, or null when it can.
	 * Null also comes back for system statuses other than READY and INITIALIZING. When the check
	 * throws, the exception is logged and the drive is reported as restarting.
	 */
	public Integer isUpgradePossible(Device aDevice) {
		Integer possibleByUser = null;

		try {
			mChecker.setDevice(aDevice);
			// Fetches fresh state into the checker on this thread, which also notifies listeners,
			// before the values are read back below.
			mChecker.checkCurrentStatus();

			FirmwareUpdate firmwareUpdate = mChecker.getFirmwareUpdate();
			SystemState systemState = mChecker.getSystemState();

			if (null != systemState) {
				if (null != firmwareUpdate) {
					if (SystemState.SystemStatus.READY.equals(systemState.getStatus())) {
						if ((FirmwareUpdate.Status.IDLE.equals(firmwareUpdate.getStatus())) || FirmwareUpdate.Status.FAILED.equals(firmwareUpdate.getStatus())) {
							// Example: READY with IDLE or FAILED and a non-empty new version
							// leaves null, meaning the update can be offered; an empty version
							// gives firmware_is_up_to_date.
							String firmwareVersion = mWdFileManager.getNewFirmwareVersion(aDevice);

							if (StringUtils.isEmpty(firmwareVersion)) {
								possibleByUser = R.string.firmware_is_up_to_date;
							}
						} else {
							possibleByUser = R.string.firmware_update_in_progress;
						}
					} else if (SystemState.SystemStatus.INITIALIZING.equals(systemState.getStatus())) {
						possibleByUser = R.string.drive_initializing;
					}
				} else {
					possibleByUser = R.string.drive_restarting;
				}
			} else {
				possibleByUser = R.string.drive_restarting;
			}
		} catch (Exception e) {
			Log.e(TAG, "update", e);
			possibleByUser = R.string.drive_restarting;
		}

		return possibleByUser;
	}

	
	/**
	 * Asks the device to begin updating through the passed manager, then starts polling so
	 * progress and the finish reach listeners.
	 */
	public void update(WdFileManager aWdFileManager, Device aDevice) {
		aWdFileManager.getSystemFirmwareAgent().startFirmwareUpdate(aDevice);
		mChecker.start();
	}

	
	public void resume() {
		mChecker.resume();
	}

	
	public void start() {
		mChecker.start();
	}

	
	public void pause() {
		mChecker.pause();
	}

	
	public void stop() {
		mChecker.stop();
	}

	
	public FirmwareUpdate getUpdateStatus() {
		return mChecker.getFirmwareUpdate();
	}

	
	public SystemState getSystemStatus() {
		return mChecker.getSystemState();
	}


	@Override
	public void onStatusChanged() {
		if ((null != mStateListeners) && !mStateListeners.isEmpty()) {
			for (FirmwareHelperListener listener : mStateListeners) {
				listener.onStatusChanged();
			}
		}
	}
	
	@Override
	public void onUpdateFinished(int aErrorCode, String aErrorDescription) {
		if((mStateListeners != null) && !mStateListeners.isEmpty()) {
			for (FirmwareHelperListener listener : mStateListeners) {
				listener.onUpdateFinished (aErrorCode, aErrorDescription);
			}
		}
	}
	
	public interface FirmwareHelperListener {
		void onStatusChanged();
		void onUpdateFinished(int aErrorCode, String aErrorDescription);
	}
	
}
