/*
 * Supplies the concrete object behind each health-check type, and each method's parameters are the
 * inputs its factory fetches and passes in. Testers start from the host Device, and the cloud
 * tester also takes the Orion server address from the app configuration. Validators pair two
 * testers, and the report manager receives all of them. Every method except provideDevice and
 * provideOrionServer returns a new object on each call.
 */
package com.selrovik.wd2go.analytics.health.internal;

import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.analytics.health.AndroidTester;
import com.selrovik.wd2go.analytics.health.AppCloudSyncValidator;
import com.selrovik.wd2go.analytics.health.AppNasSyncValidator;
import com.selrovik.wd2go.analytics.health.AppTester;
import com.selrovik.wd2go.analytics.health.CloudTester;
import com.selrovik.wd2go.analytics.health.ConcreteConnectivityReportManager;
import com.selrovik.wd2go.analytics.health.ConnectivityReportManager;
import com.selrovik.wd2go.analytics.health.FlurryReporter;
import com.selrovik.wd2go.analytics.health.JsonShrinker;
import com.selrovik.wd2go.analytics.health.NasCloudSyncValidator;
import com.selrovik.wd2go.analytics.health.NasTester;
import com.selrovik.wd2go.analytics.health.Obfuscator;
import com.selrovik.wd2go.analytics.health.ShaObfuscator;
import com.selrovik.wd2go.analytics.health.Shrinker;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.Device;

/**
 * 
 * HealthChcekerModule which contains all dependencies are involved in the intermediate processes
 * 
 *
 */
public class HealthCheckerModule {

	/**
	 * Read only by provideOrionServer, which tolerates null.
	 */
	private WdFilesApplication mApp;
	
	public HealthCheckerModule(WdFilesApplication app) {
		mApp = app;
	}
	
	/**
	 * The argument order goes unchanged to ConcreteConnectivityReportManager, with NasTester
	 * before AppTester. The factory calls this method with its providers in the same order.
	 */
	ConnectivityReportManager provideConnectivityReportManager(
			FlurryReporter reporter,
			AppNasSyncValidator ansv,
			AppCloudSyncValidator acsv,
			NasCloudSyncValidator ncsv,
			CloudTester ct,
			AndroidTester at,
			NasTester nt,
			AppTester adt,
			Obfuscator o,
			Shrinker s) {
		return new ConcreteConnectivityReportManager(reporter, ansv, acsv, ncsv, ct, at, nt, adt, o, s);
	}
	
	FlurryReporter provideFlurryReporter() {
		return new FlurryReporter();
	}
	
	Obfuscator provideObfuscator() {
		return new ShaObfuscator();
	}
	
	Shrinker provideShrinker() {
		return new JsonShrinker();
	}

	AppNasSyncValidator provideAppNasSyncValidator(AppTester at, NasTester nt) {
		return new AppNasSyncValidator(at, nt);
	}

	AppCloudSyncValidator provideAppCloudSyncValidator(AppTester at, CloudTester ct) {
		return new AppCloudSyncValidator(at, ct);
	}

	NasCloudSyncValidator provideNasCloudSyncValidator(NasTester nt, CloudTester ct) {
		return new NasCloudSyncValidator(nt, ct);
	}

	AppTester provideAppTester(Device d) {
		return new AppTester(d);
	}

	NasTester provideNasTester(Device d) {
		return new NasTester(d);
	}

	CloudTester provideCloudTester(Device d, String orionServer) {
		return new CloudTester(d, orionServer);
	}

	AndroidTester provideAndroidTester() {
		return new AndroidTester();
	}

	/**
	 * Asks the DeviceManager singleton for its host device on each call rather than holding one
	 * here.
	 */
	Device provideDevice() {
		return DeviceManager.getInstance().getHostDevice();
	}
	
	/**
	 * Checks the app, the file manager and the configuration in turn, and returns null at the
	 * first missing one instead of throwing. Otherwise it returns the configuration's orionServer
	 * field as it is.
	 */
	String provideOrionServer() {
		if(mApp == null
				|| mApp.getWdFileManager() == null
				|| mApp.getWdFileManager().getConfiguration() == null) {
			return null;
		}
		return mApp.getWdFileManager().getConfiguration().orionServer;
	}
	
}
