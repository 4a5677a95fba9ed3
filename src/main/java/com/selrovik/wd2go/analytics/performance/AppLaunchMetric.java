/*
 * Holds the start and completion timestamps of one app launch; their difference is the launch time
 * in milliseconds.
 */
package com.selrovik.wd2go.analytics.performance;

/**
 * Represent an AppLaunch metric.
 */
public class AppLaunchMetric extends BaseMetric {

	protected long mAppLaunchStartTimestamp;
	protected long mAppLaunchCompleteTimestamp;
	
	public AppLaunchMetric(String id){
		super(id);
	}
	
	public long getLaunchTimeMs(){
		return mAppLaunchCompleteTimestamp - mAppLaunchStartTimestamp;
	}
}
