package com.selrovik.wd2go.analytics.performance;

/**
 * Base class for metrics that contain network data.
 */
public class NetworkAwareMetric extends BaseMetric {
	
	/**
	 * Set through lan() and wifi() on the metric bound to the calling thread.
	 */
	protected boolean mOnLan;
	protected boolean mOnWifi;
	protected String mNetworkStrength;

	public NetworkAwareMetric(String id) {
		super(id);
	}
}
