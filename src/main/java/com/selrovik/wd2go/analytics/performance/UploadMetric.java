/*
 * Holds one upload's timestamps, size, connection status and device type. UploadMetricBuilder
 * fills it, and it is read when the upload event is reported.
 */
package com.selrovik.wd2go.analytics.performance;

public class UploadMetric extends NetworkAwareMetric {

    protected long mStartUploadTaskTimestamp;
    protected long mEndUploadTaskTimestamp;
    protected long mStartFileUploadInChunksTimestamp;
    protected long mEndFileUploadInChunksTimestamp;
    protected long mFileSizeBytes;
    protected String mLocalDeviceCommunicationStatus;
    protected String mDeviceTypeId;

    public UploadMetric(String id) {
        super(id);
    }

    /**
     * Spans the whole upload task; the chunk timestamps are not used here.
     */
    public long getUploadTimeMs() {
        return mEndUploadTaskTimestamp - mStartUploadTaskTimestamp;
    }

    /**
     * Integer bytes per millisecond, or 0 when both timestamps are equal so there is no division
     * by zero. For example, 5,000,000 bytes over 2,000 ms gives 2,500.
     */
    public long getUploadRate() {
        long uploadTimeMs = mEndUploadTaskTimestamp - mStartUploadTaskTimestamp;
        return uploadTimeMs == 0 ? 0 : mFileSizeBytes / uploadTimeMs;
    }
    
    public String getLocalDeviceCommunicationStatus() {
        return mLocalDeviceCommunicationStatus;
    }
}
