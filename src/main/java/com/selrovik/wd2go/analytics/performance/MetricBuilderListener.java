package com.selrovik.wd2go.analytics.performance;

/**
 * Performance metric builders can notify a listener when a performance metric is complete
 */
public interface MetricBuilderListener {
	/**
	 * Called on an executor thread, before the metric is removed from its builder.
	 */
	public void onMetricComplete(BaseMetric metric);
}
