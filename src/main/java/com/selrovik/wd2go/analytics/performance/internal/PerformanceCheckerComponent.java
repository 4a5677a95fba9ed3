/*
 * Declares the single entry point that fills a PerformanceChecker's dependencies.
 */
package com.selrovik.wd2go.analytics.performance.internal;

import com.selrovik.wd2go.analytics.performance.PerformanceChecker;

public interface PerformanceCheckerComponent {
	void inject(PerformanceChecker healthChecker);
}
