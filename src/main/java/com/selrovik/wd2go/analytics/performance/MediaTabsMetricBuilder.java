/*
 * Times a metadb request and records what it asked for, then delivers the metric to the listener
 * on the executor. Metrics are keyed by whatever id the caller passes to to(), which must run on
 * the same thread before the other calls. Delivery removes the metric and bumps the persisted
 * capture count.
 */
package com.selrovik.wd2go.analytics.performance;

import android.net.Uri;

import com.selrovik.wd2go.analytics.health.NasTester;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.util.concurrent.ExecutorService;

public class MediaTabsMetricBuilder extends NetworkAwareMetricBuilder<MediaTabsMetric, MediaTabsMetricBuilder> {

	private static final String TAG = Log.getTag(MediaTabsMetricBuilder.class);
	
	public MediaTabsMetricBuilder(NasTester tester, ExecutorService executor) {
		super(tester, executor);
	}
	
	public MediaTabsMetricBuilder onMetadbRequest(){
		MediaTabsMetric metric = fetchMetric();
		metric.mStartMetadbTimestamp = getCurrentTimestamp();
		
		return this;
	}
	
	public MediaTabsMetricBuilder onMetadbResponse(){
		MediaTabsMetric metric = fetchMetric();
		metric.mEndMetadbTimestamp = getCurrentTimestamp();
		
		return this;
	}
	
	public MediaTabsMetricBuilder requestedUrl(String url){
		// An empty URL leaves the metric untouched.
		if(StringUtils.isEmpty(url)){
			return this;
		}
		
		MediaTabsMetric metric = fetchMetric();
		// The first type found by plain substring match wins; a URL naming neither leaves mType
		// unchanged.
		for(String type : MediaTabsMetric.TYPES){
			if(url.contains(type)){
				metric.mType = type;
				break;
			}
		}
		
		Uri uri = Uri.parse(url);
		metric.mCategory = uri.getQueryParameter("category");
		// Boolean.valueOf gives true only for "true" in any case, so dirs=TRUE yields true while
		// dirs=1 or a missing parameter yields false.
		metric.mDirs = Boolean.valueOf(uri.getQueryParameter("dirs"));
		metric.mFiles = Boolean.valueOf(uri.getQueryParameter("files"));
		metric.mRecursive = Boolean.valueOf(uri.getQueryParameter("recursive"));
		
		return this;
	}
	
	@Override
	protected MediaTabsMetric createMetric(String id) {
		return new MediaTabsMetric(id);
	}

	@Override
	public void build(){
		final MediaTabsMetric metric = fetchMetric();
		
		mExecutor.submit(new Runnable() {
			
			@Override
			public void run() {
				try {
					to(metric.id);
					MediaTabsMetricBuilder.super.build();
					final MediaTabsMetric completedMetric = fetchMetric();
					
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
