/*
 * Wraps a firmware update checker to decide whether a device can be updated, start the update and
 * pass checker progress on to its own listeners. init must run before addStateListener or any
 * checker call, because it creates the listener list and the checker and subscribes this helper to
 * it. The lifecycle calls forward straight to the checker.
 */
package com.selrovik.wd2go;

import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.FirmwareUpdate;
import com.selrovik.wd2go.model.FirmwareUpdate.Status;
import com.selrovik.wd2go.model.SystemState;
import com.selrovik.wd2go.model.SystemState.SystemStatus;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WdFilesDeviceFirstSetupFirmwareHelper implements WdFilesFirmwareUpdateChecker.StateListener {
	private static final String TAG = Log.getTag(WdFilesDeviceFirstSetupFirmwareHelper.class);

	protected WdFileManager mWdFileManager;
	public WdFilesFirmwareUpdateChecker mChecker;
	private List<FirmwareHelperListener> mStateListeners;
	
	/**
	 * Only stores the manager; nothing else works until init runs.
	 */
	public WdFilesDeviceFirstSetupFirmwareHelper(WdFileManager wdfm) {
		mWdFileManager = wdfm;
	}

	public void addStateListener(FirmwareHelperListener listener) {
		mStateListeners.add(listener);
	}

	public void init() {
		mStateListeners = new ArrayList<FirmwareHelperListener>();
		mChecker =	new WdFilesFirmwareUpdateChecker(mWdFileManager);
		mChecker.addListener(this);
	}

	/**
	 * Check if the upgrade is possible at this moment. If possible,
	 * return null. Otherwise, return the string resource id of the reason
	 */
	public Integer isUpgradePossible(Device device)	{
		// Sets the device and queries the checker, then maps the state to a reason. A missing
		// system state or update record, or any exception, counts as restarting. READY with an
		// update neither IDLE nor FAILED means in progress, READY with no newer version means up
		// to date, and INITIALIZING has its own reason. Example: READY, IDLE and a non-empty new
		// version give null.
		try {
			mChecker.setDevice(device);
			mChecker.checkCurrentStatus();
			FirmwareUpdate update = mChecker.getFirmwareUpdate();
			SystemState systemState = mChecker.getSystemState();
			// NB: the system state can be null, if the firmware update
			// has been  performed on the device and the system is doing
			// soft reset.
			if (systemState == null)
				return R.string.drive_restarting;
			if (update == null)
				return R.string.drive_restarting;
			if (SystemStatus.READY.equals(systemState.getStatus())) {
				if (!Status.IDLE.equals(update.getStatus()) &&
					!Status.FAILED.equals(update.getStatus()))
					return R.string.firmware_update_in_progress;
				// An empty or missing newer version means there is nothing to install.
				String version = mWdFileManager.getNewFirmwareVersion(device);
				if (StringUtils.isEmpty(version))
					return R.string.firmware_is_up_to_date;
				return null;
			}
			else if (SystemStatus.INITIALIZING.equals(systemState.getStatus())) {
				return R.string.drive_initializing;
			}
		}
		catch (Exception e) {
			Log.e(TAG, "update", e);
			return R.string.drive_restarting;
		}
		// Reached for any status other than READY or INITIALIZING, which is treated as upgradable.
		return null;
	}

	public void update(WdFileManager wdfm, Device device) {
		// The update is requested before the checker starts polling.
		wdfm.getSystemFirmwareAgent().startFirmwareUpdate(device);
		mChecker.start();
	}

	public void resume() { mChecker.resume(); }
	public void start() { mChecker.start(); }
	public void pause() { mChecker.pause(); }
	public void stop() { mChecker.stop(); }
		
	public FirmwareUpdate getUpdateStatus() {
		return mChecker.getFirmwareUpdate();
	}

	public SystemState getSystemStatus() {
		return mChecker.getSystemState();
	}	
	@Override
	public void onStatusChanged() {
		// Passes each checker callback on to every registered listener in registration order;
		// nothing happens before init or with no listeners.
		if (mStateListeners != null && !mStateListeners.isEmpty()) {
			Iterator<FirmwareHelperListener> ite = mStateListeners.iterator();
			while (ite.hasNext()) {
				FirmwareHelperListener listener = ite.next();
				listener.onStatusChanged();
			}
		 }
	}

	@Override
	public void onUpdateFinished(int completed, String completedDate) {
		if (mStateListeners != null && !mStateListeners.isEmpty()) {
			Iterator<FirmwareHelperListener> ite = mStateListeners.iterator();
			while (ite.hasNext()) {
				FirmwareHelperListener listener = ite.next();
				listener.onUpdateFinished(completed, completedDate);
			}
		 }		
	}
	public interface FirmwareHelperListener {
		void onStatusChanged();
		void onUpdateFinished(int completed, String completedDate);
	}
}
