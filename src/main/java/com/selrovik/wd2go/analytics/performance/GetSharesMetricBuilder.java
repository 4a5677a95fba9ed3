/*
 * Times one get-shares request and records how many shares came back, then delivers the metric to
 * the listener on the executor. Every access goes through a fixed id, so all threads share one
 * metric. Delivery removes the metric and bumps the persisted capture count, so the next access
 * starts a fresh one.
 */
package com.selrovik.wd2go.analytics.performance;

import com.selrovik.wd2go.analytics.health.NasTester;
import com.selrovik.wd2go.util.Log;

import java.util.concurrent.ExecutorService;

public class GetSharesMetricBuilder 
			extends NetworkAwareMetricBuilder<GetSharesMetric, GetSharesMetricBuilder>{

	private static final String TAG = Log.getTag(GetSharesMetricBuilder.class);
	
	/**
	 * The one id that every metric of this builder uses; the field is static, so all instances
	 * share it.
	 */
	private static String METRIC_STATIC_ID = "0";
	
	public GetSharesMetricBuilder(NasTester tester, ExecutorService executor){
		super(tester, executor);
	}

	public GetSharesMetricBuilder onSharesRequest(){
		GetSharesMetric metric = fetchMetric();
		metric.mStartSharesRequestTimestamp = getCurrentTimestamp();

		return this;
	}

	public GetSharesMetricBuilder onSharesResponse(){
		GetSharesMetric metric = fetchMetric();
		metric.mEndSharesRequestTimestamp = getCurrentTimestamp();
		
		return this;
	}

	public GetSharesMetricBuilder numberOfShares(int numberOfShares){
		GetSharesMetric metric = fetchMetric();
		metric.mNumberOfShares = numberOfShares;
		
		return this;
	}

	@Override
	protected GetSharesMetric fetchMetric(){
		// Binding the calling thread before the read lets any thread, the executor worker
		// included, reach the same metric.
		to(METRIC_STATIC_ID);
		
		GetSharesMetric m = super.fetchMetric();
		if(m == null){
			m = createMetric(METRIC_STATIC_ID);
		}

		return m;
	}
	
	@Override
	protected GetSharesMetric createMetric(String id) {
		return new GetSharesMetric(id);
	}

	@Override
	public void build(){
		// There is no validity check before submitting, so whatever timestamps were recorded are
		// delivered as they are.
		final GetSharesMetric metric = fetchMetric();
		
		mExecutor.submit(new Runnable() {
			
			@Override
			public void run() {
				try {
					to(metric.id);
					GetSharesMetricBuilder.super.build();
					final GetSharesMetric completedMetric = fetchMetric();
					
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

	@Override
	protected int getMaxEventCountPerPeriod() {
		return CAPTURE_COUNT_MAX;
	}

	@Override
	protected long getPeriodMs() {
		return CAPTURE_PERIOD_MS;
	}
}
