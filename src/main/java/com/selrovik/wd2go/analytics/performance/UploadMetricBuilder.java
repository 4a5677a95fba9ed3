/*
 * Records an upload's timing and size step by step on one metric, then finishes it off the calling
 * thread. Each chained setter writes into the metric returned by fetchMetric. build hands that
 * metric to the executor, where the base build runs, the connection mode and device type are
 * filled in, the listener is told, and the metric is removed from mMetrics and counted. The
 * connection mode is looked up once per builder and reused for later uploads.
 */
package com.selrovik.wd2go.analytics.performance;

import android.text.TextUtils;

import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.analytics.health.NasTester;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.util.Log;

import java.util.concurrent.ExecutorService;

public class UploadMetricBuilder extends NetworkAwareMetricBuilder<UploadMetric, UploadMetricBuilder> {

    private static final String TAG = Log.getTag(UploadMetricBuilder.class);
    /**
     * Empty until the first lookup in build that returns a non-empty mode. After that, the cached
     * mode is reused for every later metric from this builder.
     */
    private String communicationMode = "";

    /**
     * Initializes an upload metric builder.
     */
    public UploadMetricBuilder(NasTester nasTester, ExecutorService executor) {
        super(nasTester, executor);
    }

    /**
     * Timestamps come from getCurrentTimestamp at the moment of the call, so these must be called
     * as the matching events happen.
     */
    public UploadMetricBuilder onStartUploadTask() {
        fetchMetric().mStartUploadTaskTimestamp = getCurrentTimestamp();
        return this;
    }

    public UploadMetricBuilder onEndUploadTask() {
        fetchMetric().mEndUploadTaskTimestamp = getCurrentTimestamp();
        return this;
    }

    public UploadMetricBuilder onStartFileUploadInChunks() {
        fetchMetric().mStartFileUploadInChunksTimestamp = getCurrentTimestamp();
        return this;
    }

    public UploadMetricBuilder onEndFileUploadInChunks() {
        fetchMetric().mEndFileUploadInChunksTimestamp = getCurrentTimestamp();
        return this;
    }

    /**
     * Stored in bytes; the report turns it into whole megabytes.
     */
    public UploadMetricBuilder fileSize(long fileSizeBytes) {
        fetchMetric().mFileSizeBytes = fileSizeBytes;
        return this;
    }

    public UploadMetricBuilder localDeviceCommunicationStatus(String localDeviceCommunicationStatus) {
        fetchMetric().mLocalDeviceCommunicationStatus = localDeviceCommunicationStatus;
        return this;
    }

    public UploadMetricBuilder deviceType(String deviceTypeId) {
        fetchMetric().mDeviceTypeId = deviceTypeId;
        return this;
    }

    @Override
    protected long getPeriodMs() {
        // Returns the base-class constants for the period and the per-period cap.
        return CAPTURE_PERIOD_MS;
    }

    @Override
    protected int getMaxEventCountPerPeriod() {
        return CAPTURE_COUNT_MAX;
    }

    @Override
    public void build() {
        // The metric is read on the calling thread, so the task keeps this object whatever
        // fetchMetric returns later.
        final UploadMetric metric = fetchMetric();
        mExecutor.submit(new Runnable() {

            @Override
            public void run() {
                try {
                    to(metric.id);

                    UploadMetricBuilder.super.build();

                    // A null or empty cached mode triggers a lookup through the application's file
                    // manager for the current device. A failure there falls to the catch below,
                    // and no event is sent.
                    if (TextUtils.isEmpty(communicationMode)) {
                        WdFilesApplication app = (WdFilesApplication) WdFilesApplication.getAppContext();
                        WdFileManager wdFileManager = app.getWdFileManager();
                        Device device = wdFileManager.getCurrentDevice();
                        communicationMode = wdFileManager.getClientConnectionMode(device);
                    }

                    metric.mLocalDeviceCommunicationStatus = communicationMode;
                    // The device type from the NAS tester overwrites any value given through
                    // deviceType().
                    String deviceTypeId = mNasTester.getDeviceTypeId();
                    metric.mDeviceTypeId = deviceTypeId;

                    // The captured metric is passed so the listener sees the connection mode and
                    // device type set just above.
                    UploadMetric completedMetric = metric;
                    // When the builder came from PerformanceChecker's accessor, the listener is
                    // that checker, which logs the event only when the mode is non-empty.
                    getListener().onMetricComplete(completedMetric);

                    // Removal and counting happen only after the listener returns without
                    // throwing. An earlier exception skips both and leaves the metric in mMetrics.
                    mMetrics.remove(metric.id);
                    incrementCount();
                } catch (Exception e) {
                    // Failures are logged as warnings and not rethrown, so the caller of build
                    // never sees them.
                    Log.w(TAG, "Unable to submit Upload metric", e);
                }
            }
        });
    }

    @Override
    protected UploadMetric createMetric(String id) {
        return new UploadMetric(id);
    }

}
