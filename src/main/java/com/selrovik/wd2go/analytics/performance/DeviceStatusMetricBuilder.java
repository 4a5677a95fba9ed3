/*
 * Collects device-status fields on the metric bound to the calling thread and delivers it from a
 * worker thread. Callers run to(id) first, because the setters reach the metric through
 * fetchMetric, which finds it only once this thread is bound. They then set fields and call build.
 * The worker binds itself to the metric id, asks the tester for the current communication status,
 * stores it, hands the metric to the listener, removes it and bumps the capture count.
 */
package com.selrovik.wd2go.analytics.performance;

import com.selrovik.wd2go.analytics.health.NasTester;
import com.selrovik.wd2go.util.Log;

import java.util.concurrent.ExecutorService;

public class DeviceStatusMetricBuilder extends NetworkAwareMetricBuilder<DeviceStatusMetric, DeviceStatusMetricBuilder>{
	private static final String TAG = Log.getTag(DeviceStatusMetricBuilder.class);
	
	public DeviceStatusMetricBuilder(NasTester tester, ExecutorService executor){
		super(tester, executor);
	}
	
	public DeviceStatusMetricBuilder localDeviceCommunicationStatus(String status){
		DeviceStatusMetric metric = fetchMetric();
		metric.mLocalDeviceCommunicationStatus = status;
		return this;
	}
	
	public DeviceStatusMetricBuilder deviceType(String deviceTypeId){
		DeviceStatusMetric metric = fetchMetric();
		metric.mDeviceTypeId = deviceTypeId;
		return this;
	}
	
	public DeviceStatusMetricBuilder eventTitle(String title){
		DeviceStatusMetric metric = fetchMetric();
		metric.mEventTitle = title;
		return this;
	}
	
	public DeviceStatusMetricBuilder mediaType(String mediaType){
		DeviceStatusMetric metric = fetchMetric();
		metric.mMediaType = mediaType;
		return this;
	}
	
	public DeviceStatusMetricBuilder fileSize(long fileSize){
		DeviceStatusMetric metric = fetchMetric();
		metric.fileSizeBytes = fileSize;
		return this;
	}
	
	@Override
	public void build(){
		// Read on the caller's thread, because the worker thread has no binding until to runs
		// inside the task.
		final DeviceStatusMetric metric = fetchMetric();
		
		mExecutor.submit(new Runnable() {
			
			@Override
			public void run() {
				try {
					to(metric.id);
					DeviceStatusMetricBuilder.super.build();
					
					// Read on the worker at delivery time, so this value replaces any status set
					// earlier through localDeviceCommunicationStatus.
					String communicationStatus = mNasTester.getDeviceCommunicationStatus();
					
					localDeviceCommunicationStatus(communicationStatus);

					final DeviceStatusMetric statusMetric = fetchMetric();
					getListener().onMetricComplete(statusMetric);
					
					// remove resources
					mMetrics.remove(metric.id);
					incrementCount();
				} catch (Exception e) {
					Log.w(TAG, "Unable to submit Communication Status metric", e);
				}
			}
		});
		super.build();
	}
	
	@Override
	protected DeviceStatusMetric createMetric(String id){
		return new DeviceStatusMetric(id);
	}

	@Override
	protected int getMaxEventCountPerPeriod() {
		return CAPTURE_COUNT_MAX;
	}

	@Override
	protected long getPeriodMs() {
		return CAPTURE_PERIOD_MS;
	}
}
