/*
 * Times one app launch and hands the finished metric to the listener on the executor. Every access
 * goes through a fixed id, so all threads share one metric. onAppLaunchStart should run before
 * onAppLaunchComplete, and build comes last. Delivery removes the metric and bumps the persisted
 * capture count, so the next access starts a fresh one.
 */
package com.selrovik.wd2go.analytics.performance;

import com.selrovik.wd2go.util.Log;

import java.util.concurrent.ExecutorService;

public class AppLaunchMetricBuilder extends BaseMetricBuilder<AppLaunchMetric, AppLaunchMetricBuilder>{
	private static final String TAG = Log.getTag(AppLaunchMetricBuilder.class);
	private static final String METRIC_STATIC_ID = "0";
	
	private static final int LAUNCH_TIME_VALIDITY_PERIOD_MS = 30 * 1000;
	
	public AppLaunchMetricBuilder(ExecutorService executor){
		super(executor);
	}

	@Override
	protected AppLaunchMetric createMetric(String id) {
		return new AppLaunchMetric(id);
	}

	public AppLaunchMetricBuilder onAppLaunchStart(){
		fetchMetric().mAppLaunchStartTimestamp = getCurrentTimestamp();
		return this;
	}

	public AppLaunchMetricBuilder onAppLaunchComplete(){
		fetchMetric().mAppLaunchCompleteTimestamp = getCurrentTimestamp();
		
		return this;
	}
	
	@Override
	protected AppLaunchMetric fetchMetric(){
		// Binds the calling thread to the fixed id, creating the metric on first use, so every
		// thread reads and writes the same instance.
		to(METRIC_STATIC_ID);
		
		AppLaunchMetric m = super.fetchMetric();
		if(m == null){
			m = createMetric(METRIC_STATIC_ID);
		}

		return m;
	}
	
	@Override
	public void build(){
		final AppLaunchMetric metric = fetchMetric();
		
		// A zero start means onAppLaunchStart never ran; start 1000 and complete 4500 give 3500
		// ms, under 30000, so the metric is delivered.
		if (metric.mAppLaunchStartTimestamp > 0 && 
				metric.getLaunchTimeMs() < LAUNCH_TIME_VALIDITY_PERIOD_MS) {
			mExecutor.submit(new Runnable() {
				
				@Override
				public void run() {
					try {
						to(metric.id);
						AppLaunchMetricBuilder.super.build();
						AppLaunchMetric completedMetric = fetchMetric();
						
						getListener().onMetricComplete(completedMetric);
						
						// remove resources
						mMetrics.remove(metric.id);
						incrementCount();
					} catch (Exception e) {
						Log.w(TAG, "Unable to submit Upload metric", e);
					}
				}
			});
		}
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
