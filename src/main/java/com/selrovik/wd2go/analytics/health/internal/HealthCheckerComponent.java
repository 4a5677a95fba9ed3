package com.selrovik.wd2go.analytics.health.internal;

import com.selrovik.wd2go.analytics.health.ConnectivityReportManager;
import com.selrovik.wd2go.analytics.health.HealthChecker;

/**
 * 
 * Provide a tunnel to access all graph nodes
 * 
 *
 */
public interface HealthCheckerComponent {

	/**
	 * Inject HealthChecker which is created by non-DI
	 */
	void inject(HealthChecker healthChecker);
	
	/**
	 * Inject ConnectivityReportManager which is created by DI
	 */
	void inject(ConnectivityReportManager connectivityReportManager);
	
}
