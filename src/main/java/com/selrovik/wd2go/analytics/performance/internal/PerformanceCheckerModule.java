/*
 * Holds the recipes that create the performance metric builders and the inputs they need: a
 * NasTester bound to the host device, and an executor. The generated factories call these methods
 * on every get, so each call returns a new object rather than a cached one.
 */
package com.selrovik.wd2go.analytics.performance.internal;

import com.selrovik.wd2go.analytics.health.FlurryReporter;
import com.selrovik.wd2go.analytics.health.NasTester;
import com.selrovik.wd2go.analytics.health.Reporter;
import com.selrovik.wd2go.analytics.performance.AppLaunchMetricBuilder;
import com.selrovik.wd2go.analytics.performance.DeviceStatusMetricBuilder;
import com.selrovik.wd2go.analytics.performance.GetSharesMetricBuilder;
import com.selrovik.wd2go.analytics.performance.MediaTabsMetricBuilder;
import com.selrovik.wd2go.analytics.performance.UploadMetricBuilder;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.Device;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PerformanceCheckerModule {
	
	UploadMetricBuilder provideUploadMetricBuilder(NasTester nasTester, ExecutorService es) {
		return new UploadMetricBuilder(nasTester, es);
	}
	
	
	AppLaunchMetricBuilder provideAppLaunchMetricBuilder(ExecutorService es) {
		return new AppLaunchMetricBuilder(es);
	}
	
	
	GetSharesMetricBuilder provideGetSharesMetricBuilder(NasTester nasTester, ExecutorService es) {
		return new GetSharesMetricBuilder(nasTester, es);
	}
	
	MediaTabsMetricBuilder provideMediaTabsMetricBuilder(NasTester nasTester, ExecutorService es) {
		return new MediaTabsMetricBuilder(nasTester, es);
	}
	
	
	DeviceStatusMetricBuilder provideDeviceStatusMetricbuilder(NasTester nasTester, ExecutorService es) {
		return new DeviceStatusMetricBuilder(nasTester, es);
	}
	
	
	Reporter provideReporter() {
		return new FlurryReporter();
	}
	
	/**
	 * The tester is bound to whatever device is passed in; in the component, that is the device
	 * returned by provideDevice.
	 */
	NasTester provideNasTester(Device device) {
		return new NasTester(device);
	}
	 
	
	Device provideDevice() {
		// Reads the host device from the DeviceManager singleton at call time, so a tester built
		// later gets the host device current at that moment.
		return DeviceManager.getInstance().getHostDevice();
	}
	
	ExecutorService provideExecutorService() {
		// Each call makes a new cached pool, which creates threads on demand and reuses idle ones;
		// pools from separate calls share no threads.
		return Executors.newCachedThreadPool();
	}
}
