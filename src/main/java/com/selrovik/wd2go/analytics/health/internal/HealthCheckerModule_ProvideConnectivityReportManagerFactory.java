/*
 * Supplies the ConnectivityReportManager, which receives every other health-check part. Each get()
 * fetches all ten inputs from their providers and passes them to the module in constructor order.
 * Nothing is cached, and the validator providers fetch their own testers, so one call builds
 * several instances of each tester rather than sharing them.
 */
package com.selrovik.wd2go.analytics.health.internal;

import com.selrovik.wd2go.analytics.health.AndroidTester;
import com.selrovik.wd2go.analytics.health.AppCloudSyncValidator;
import com.selrovik.wd2go.analytics.health.AppNasSyncValidator;
import com.selrovik.wd2go.analytics.health.AppTester;
import com.selrovik.wd2go.analytics.health.CloudTester;
import com.selrovik.wd2go.analytics.health.ConnectivityReportManager;
import com.selrovik.wd2go.analytics.health.FlurryReporter;
import com.selrovik.wd2go.analytics.health.NasCloudSyncValidator;
import com.selrovik.wd2go.analytics.health.NasTester;
import com.selrovik.wd2go.analytics.health.Obfuscator;
import com.selrovik.wd2go.analytics.health.Shrinker;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HealthCheckerModule_ProvideConnectivityReportManagerFactory implements Factory<ConnectivityReportManager> {
  private final HealthCheckerModule module;
  /**
   * Each provider is invoked once per get(), and the validator providers also fetch testers of
   * their own.
   */
  private final Provider<FlurryReporter> frProvider;
  private final Provider<AppNasSyncValidator> ansvProvider;
  private final Provider<AppCloudSyncValidator> acsvProvider;
  private final Provider<NasCloudSyncValidator> ncsvProvider;
  private final Provider<CloudTester> ctProvider;
  private final Provider<AndroidTester> antProvider;
  private final Provider<NasTester> ntProvider;
  private final Provider<AppTester> atProvider;
  private final Provider<Obfuscator> oProvider;
  private final Provider<Shrinker> sProvider;

  public HealthCheckerModule_ProvideConnectivityReportManagerFactory(
      HealthCheckerModule module, Provider<FlurryReporter> frProvider, Provider<AppNasSyncValidator> ansvProvider, Provider<AppCloudSyncValidator> acsvProvider, Provider<NasCloudSyncValidator> ncsvProvider, Provider<CloudTester> ctProvider, Provider<AndroidTester> antProvider, Provider<NasTester> ntProvider, Provider<AppTester> atProvider, Provider<Obfuscator> oProvider, Provider<Shrinker> sProvider) {  
    this.module = module;
    this.frProvider = frProvider;
    this.ansvProvider = ansvProvider;
    this.acsvProvider = acsvProvider;
    this.ncsvProvider = ncsvProvider;
    this.ctProvider = ctProvider;
    this.antProvider = antProvider;
    this.ntProvider = ntProvider;
    this.atProvider = atProvider;
    this.oProvider = oProvider;
    this.sProvider = sProvider;
  }

  @Override
  public ConnectivityReportManager get() {  
    // Worked count for one call: the cloud tester provider runs here and again inside the
    // app-cloud and nas-cloud validators, which makes three CloudTester objects. App and NAS
    // testers likewise come out three times each. The manager's direct testers are therefore not
    // the ones held inside its validators.
    final ConnectivityReportManager provided = module.provideConnectivityReportManager(frProvider.get(), ansvProvider.get(), acsvProvider.get(), ncsvProvider.get(), ctProvider.get(), antProvider.get(), ntProvider.get(), atProvider.get(), oProvider.get(), sProvider.get());
    // A null manager fails here with a NullPointerException rather than reaching HealthChecker
    // through the member injector.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * The argument order must match the constructor. The component passes its shared provider
   * fields, so the same tester providers feed both this factory and the validators.
   */
  public static Factory<ConnectivityReportManager> create(HealthCheckerModule module, Provider<FlurryReporter> frProvider, Provider<AppNasSyncValidator> ansvProvider, Provider<AppCloudSyncValidator> acsvProvider, Provider<NasCloudSyncValidator> ncsvProvider, Provider<CloudTester> ctProvider, Provider<AndroidTester> antProvider, Provider<NasTester> ntProvider, Provider<AppTester> atProvider, Provider<Obfuscator> oProvider, Provider<Shrinker> sProvider) {  
    return new HealthCheckerModule_ProvideConnectivityReportManagerFactory(module, frProvider, ansvProvider, acsvProvider, ncsvProvider, ctProvider, antProvider, ntProvider, atProvider, oProvider, sProvider);
  }
}
