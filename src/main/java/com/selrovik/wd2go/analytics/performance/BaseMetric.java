package com.selrovik.wd2go.analytics.performance;

/**
 * Represents base properties of any metric.
 */
public class BaseMetric {
	/**
	 * Key under which builders store this metric and bind threads to it.
	 */
	protected String id;

	public BaseMetric(String id){
		this.id = id;
	}
}
