/*
 * Tracks a firmware upgrade on one device by combining a firmware-update reading with a
 * system-state reading, either polled through checkCurrentStatus or pushed by a
 * WdFilesFirmwareUpdateCheckTask that calls back into onStateChanged. A system state of
 * INITIALIZING marks the upgrade as started, and a later READY stops the task, clears the mark and
 * reports completion. A FAILED status seen soon after start() is masked and reported only after a
 * 15 s delay, and that report is cancelled if a later reading is not such a masked failure.
 * Callers set the device with setDevice, call start(), and register listeners with addListener to
 * receive status changes and the finish result.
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
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class WdFilesFirmwareUpdateChecker implements
        WdFilesFirmwareUpdateCheckTask.StateListener {

    private static final String TAG = Log
            .getTag(WdFilesFirmwareUpdateChecker.class);

    /**
     * Serves twice: as the window after start() in which a FAILED status is masked, and as the
     * delay before the masked failure is reported.
     */
    private static final int UPDATE_STARTED_INSENSITIVITY_PERIOD_MILLIS = 15 * 1000;

    private FirmwareUpdate mFirmwareUpdate;
    private SystemState mSystemState;

    private List<StateListener> mStateListeners;
    protected WdFileManager mWdFileManager;
    /**
     * Set when INITIALIZING is seen and cleared once READY follows it; a READY with no
     * INITIALIZING before it leaves the upgrade unfinished.
     */
    protected boolean mUpgradeStarted;
    protected Device mDevice;

    protected WdFilesFirmwareUpdateCheckTask mCollector = null;

    /**
     * Holds System.nanoTime() from start(), -1 after stop(), and 0 before start() has ever been
     * called.
     */
    private long mProcessStartedNano;

    public WdFilesFirmwareUpdateChecker(WdFileManager wdFileManager) {
        mWdFileManager = wdFileManager;
        // mDevice is still null here, so the collector starts with no device until setDevice
        // forwards one.
        init();
    }

    public void init() {
        // Every init call swaps in a new list, so listeners added earlier are dropped; the
        // copy-on-write list lets listeners be added while a notify loop iterates over its own
        // snapshot.
        mStateListeners = new CopyOnWriteArrayList<StateListener>();
        mCollector = new WdFilesFirmwareUpdateCheckTask();
        mCollector.init(this, mWdFileManager, mDevice);
        mCollector.addListener(this);
    }

    /**
     * Polls both readings directly instead of waiting for the collector, applies the same
     * INITIALIZING-then-READY rule, and does nothing at all when no device is set.
     */
    public void checkCurrentStatus() {
        if (mDevice != null) {
            mFirmwareUpdate = mWdFileManager.getSystemFirmwareAgent()
                    .getFirmwareUpdateStatus(mDevice, false);
            mSystemState = mWdFileManager.getSystemReportingAgent()
                    .getSystemState(mDevice, false);
            SystemState.SystemStatus system_status = mSystemState != null
                    ? mSystemState.getStatus() : null;
            if (SystemState.SystemStatus.INITIALIZING.equals(system_status)) {
                // Once detected that system is reloading set this flag to true
                mUpgradeStarted = true;
            }
            // The upgrade is finished once the reloaded system is back at READY state
            boolean upgradeFinished = mUpgradeStarted
                    && system_status != null
                    && SystemState.SystemStatus.READY.equals(system_status);
            if (upgradeFinished) {
                Log.d(TAG, "# checkCurrentStatus. STOP");
                stop();
                mUpgradeStarted = false;
            }
            // Fires after every poll, even with no change; unlike onStateChanged, this path never
            // calls onUpdateFinished.
            notifyListenersStatusChanged();
        }
    }

    public void resume() {
        mCollector.resume();
    }

    public void start() {
        Log.d(TAG, "# start()");
        mCollector.start();
        mProcessStartedNano = System.nanoTime();
    }

    public void pause() {
        mCollector.pause();
    }

    public void stop() {
        Log.d(TAG, "# stop()");
        mCollector.stop();
        mProcessStartedNano = -1;
    }

    public void addListener(StateListener listener) {
        mStateListeners.add(listener);
    }

    @Override
    public void onStateChanged(FirmwareUpdate firmwareUpdate,
            SystemState systemState) {
        Log.d(TAG,"# onStateChanged");
        mFirmwareUpdate = firmwareUpdate;
        mSystemState = systemState;

        // True once the start timestamp is non-zero and more than 15 000 ms × 10^6 = 1.5 × 10^10
        // ns have passed; FAILED is masked only while it is false.
        boolean haventStartedYet = mProcessStartedNano != 0
                && System.nanoTime() - mProcessStartedNano > UPDATE_STARTED_INSENSITIVITY_PERIOD_MILLIS
                        * Math.pow(10, 6);

        if (mFirmwareUpdate != null
                && mFirmwareUpdate.getStatus() != null
                && FirmwareUpdate.Status.FAILED.equals(mFirmwareUpdate
                        .getStatus()) && !haventStartedYet) {
            // Only one report is pending at a time; a FAILED reading that arrives while one is
            // pending is not reset and reaches listeners as FAILED.
            if (mReportFailureTask == null || mReportFailureTask.isDone()
                || mReportFailureTask.isCancelled()) {
                // reset firmware status so as to ignore failure state that is
                // received when device is not
                // up yet
                mFirmwareUpdate.setStatus(FirmwareUpdate.Status.DOWNLOADING);

                mFirmwareUpdate.setCompletionPercent((byte) 0);
                mFirmwareUpdate.setErrorCode(0);
                mFirmwareUpdate.setErrorDescription(null);
                Log.d(TAG, "# mReportFailureTask scheduled");
                // The runnable notifies with whatever state is stored when it runs, then stops the
                // collector.
                mReportFailureTask = ThreadPool.schedule(new Runnable() {

                    @Override
                    public void run() {
                        Log.d(TAG, "# mReportFailureTask run");
                        notifyListenersStatusChanged();
                        stop();
                    }

                }, UPDATE_STARTED_INSENSITIVITY_PERIOD_MILLIS,
                TimeUnit.MILLISECONDS);
            }
        } else if (mReportFailureTask != null) {
            // A reading that is not a masked failure cancels the pending report; passing false
            // lets a report that is already running finish.
            mReportFailureTask.cancel(false);
        }

        // A null systemState skips the status handling below.
        if (mSystemState != null && mSystemState.getStatus() != null) {
            if (SystemState.SystemStatus.INITIALIZING.equals(mSystemState
                    .getStatus())) {
                if (!mUpgradeStarted) {
                    // Once detected that system is reloading set this flag to
                    // true
                    mUpgradeStarted = true;
                }
            } else if (SystemState.SystemStatus.READY.equals(mSystemState
                    .getStatus()) && mUpgradeStarted) {
                // The collector is stopped and the flag cleared before listeners hear of the
                // finish, so a second READY does not report again.
                stop();
                mUpgradeStarted = false;
                notifyListenersUpdateFinished();
            }
        }
        notifyListenersStatusChanged();
    }

    /**
     * Task that used to deliver update failure status to listener when a timeout has passed -
     * not to deliver failed state before update has started executing
     */
    private Future mReportFailureTask;

    private void notifyListenersStatusChanged() {
        if (mStateListeners == null || mStateListeners.isEmpty()) {
            return;
        }
        for (StateListener listener : mStateListeners) {
            if (listener != null) {
                listener.onStatusChanged();
            }
        }
    }

    /**
     * Listeners receive -1 and null when no firmware-update reading is stored.
     */
    private void notifyListenersUpdateFinished() {
        if (mStateListeners == null || mStateListeners.isEmpty()) {
            return;
        }
        for (StateListener listener : mStateListeners) {
            if (listener != null) {
                int errorCode = -1;
                String errorText = null;
                if (mFirmwareUpdate != null) {
                    errorCode = mFirmwareUpdate.getErrorCode();
                    errorText = mFirmwareUpdate.getErrorDescription();
                }
                listener.onUpdateFinished(errorCode, errorText);
            }
        }
    }

    /**
     * Drops only the cached readings; listeners, collector and device stay as they are.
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
        public void onStatusChanged();

        public void onUpdateFinished(int errorCode, String errorText);
    }

    /**
     * Forwarded so the collector polls the new device too; it is null only if init has not yet
     * run.
     */
    public void setDevice(Device device) {
        mDevice = device;
        if (mCollector != null) {
            mCollector.setDevice(device);
        }
    }
}
