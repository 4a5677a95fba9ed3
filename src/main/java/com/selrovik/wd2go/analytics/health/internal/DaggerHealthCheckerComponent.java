/*
 * Builds the health-check object graph and uses it to fill a HealthChecker. Builder takes a
 * HealthCheckerModule, and build() creates one Dagger provider per module method, with each
 * factory holding the providers of its own inputs. The report manager provider ends up inside the
 * HealthChecker member injector. The tester, validator and report manager factories keep no
 * result, so each get() builds new objects all the way down. Call builder(), set the module, then
 * call build() before any inject call.
 */
package com.selrovik.wd2go.analytics.health.internal;

import com.selrovik.wd2go.analytics.health.AndroidTester;
import com.selrovik.wd2go.analytics.health.AppCloudSyncValidator;
import com.selrovik.wd2go.analytics.health.AppNasSyncValidator;
import com.selrovik.wd2go.analytics.health.AppTester;
import com.selrovik.wd2go.analytics.health.CloudTester;
import com.selrovik.wd2go.analytics.health.ConnectivityReportManager;
import com.selrovik.wd2go.analytics.health.FlurryReporter;
import com.selrovik.wd2go.analytics.health.HealthChecker;
import com.selrovik.wd2go.analytics.health.HealthChecker_MembersInjector;
import com.selrovik.wd2go.analytics.health.NasCloudSyncValidator;
import com.selrovik.wd2go.analytics.health.NasTester;
import com.selrovik.wd2go.analytics.health.Obfuscator;
import com.selrovik.wd2go.analytics.health.Shrinker;
import com.selrovik.wd2go.model.Device;

import dagger.MembersInjector;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class DaggerHealthCheckerComponent implements HealthCheckerComponent {
  /**
   * Built last in initialize, from the report manager provider, and used by inject(HealthChecker).
   */
  private MembersInjector<HealthChecker> healthCheckerMembersInjector;
  private Provider<FlurryReporter> provideFlurryReporterProvider;
  private Provider<AppNasSyncValidator> provideAppNasSyncValidatorProvider;
  private Provider<AppCloudSyncValidator> provideAppCloudSyncValidatorProvider;
  private Provider<NasCloudSyncValidator> provideNasCloudSyncValidatorProvider;
  private Provider<CloudTester> provideCloudTesterProvider;
  private Provider<AndroidTester> provideAndroidTesterProvider;
  private Provider<Obfuscator> provideObfuscatorProvider;
  private Provider<Shrinker> provideShrinkerProvider;
  private Provider<NasTester> provideNasTesterProvider;
  private Provider<AppTester> provideAppTesterProvider;
  private Provider<Device> provideDeviceProvider;
  /**
   * Source of the Orion server address; only the cloud tester factory consumes it.
   */
  private Provider<String> provideOrionServerProvider;
  private Provider<ConnectivityReportManager> provideConnectivityReportManagerProvider;

  /**
   * Reachable only through Builder.build(), which has already rejected a missing module.
   */
  private DaggerHealthCheckerComponent(Builder builder) {  
    initialize(builder);
  }

  public static Builder builder() {  
    return new Builder();
  }

  /**
   * Order matters here because each create call stores the provider objects passed to it. A
   * provider must therefore be assigned before any line that passes it on. If the Device line
   * moved below the AppTester line, for example, that factory would get a null field and its get()
   * would throw later.
   */
  private void initialize(final Builder builder) {  
    this.provideFlurryReporterProvider = HealthCheckerModule_ProvideFlurryReporterFactory.create(builder.healthCheckerModule);
    this.provideDeviceProvider = HealthCheckerModule_ProvideDeviceFactory.create(builder.healthCheckerModule);
    this.provideAppTesterProvider = HealthCheckerModule_ProvideAppTesterFactory.create(builder.healthCheckerModule, provideDeviceProvider);
    this.provideNasTesterProvider = HealthCheckerModule_ProvideNasTesterFactory.create(builder.healthCheckerModule, provideDeviceProvider);
    this.provideAppNasSyncValidatorProvider = HealthCheckerModule_ProvideAppNasSyncValidatorFactory.create(builder.healthCheckerModule, provideAppTesterProvider, provideNasTesterProvider);
    this.provideOrionServerProvider = HealthCheckerModule_ProvideOrionServerFactory.create(builder.healthCheckerModule);
    this.provideCloudTesterProvider = HealthCheckerModule_ProvideCloudTesterFactory.create(builder.healthCheckerModule, provideDeviceProvider, provideOrionServerProvider);
    this.provideAppCloudSyncValidatorProvider = HealthCheckerModule_ProvideAppCloudSyncValidatorFactory.create(builder.healthCheckerModule, provideAppTesterProvider, provideCloudTesterProvider);
    this.provideNasCloudSyncValidatorProvider = HealthCheckerModule_ProvideNasCloudSyncValidatorFactory.create(builder.healthCheckerModule, provideNasTesterProvider, provideCloudTesterProvider);
    this.provideAndroidTesterProvider = HealthCheckerModule_ProvideAndroidTesterFactory.create(builder.healthCheckerModule);
    this.provideObfuscatorProvider = HealthCheckerModule_ProvideObfuscatorFactory.create(builder.healthCheckerModule);
    this.provideShrinkerProvider = HealthCheckerModule_ProvideShrinkerFactory.create(builder.healthCheckerModule);
    // Ten inputs are wired here, and they overlap. One get() on this provider calls the cloud
    // tester provider directly and again inside the app-cloud and nas-cloud validators, which
    // yields three separate CloudTester objects. App and NAS testers are likewise built three
    // times each.
    this.provideConnectivityReportManagerProvider = HealthCheckerModule_ProvideConnectivityReportManagerFactory.create(builder.healthCheckerModule, provideFlurryReporterProvider, provideAppNasSyncValidatorProvider, provideAppCloudSyncValidatorProvider, provideNasCloudSyncValidatorProvider, provideCloudTesterProvider, provideAndroidTesterProvider, provideNasTesterProvider, provideAppTesterProvider, provideObfuscatorProvider, provideShrinkerProvider);
    this.healthCheckerMembersInjector = HealthChecker_MembersInjector.create(provideConnectivityReportManagerProvider);
  }

  @Override
  public void inject(HealthChecker checker) {  
    healthCheckerMembersInjector.injectMembers(checker);
  }

  @Override
  public void inject(ConnectivityReportManager manager) {  
    // Injects nothing: Dagger's no-op injector leaves the manager as it is. Its collaborators come
    // in through the constructor call in the module.
    MembersInjectors.noOp().injectMembers(manager);
  }

  public static final class Builder {
    private HealthCheckerModule healthCheckerModule;
  
    private Builder() {  
    }
  
    public HealthCheckerComponent build() {  
      // Fails at build time, rather than leaving a null module inside every factory.
      if (healthCheckerModule == null) {
        throw new IllegalStateException("healthCheckerModule must be set");
      }
      return new DaggerHealthCheckerComponent(this);
    }
  
    public Builder healthCheckerModule(HealthCheckerModule healthCheckerModule) {  
      // Rejects null up front, so build()'s check fires only when this setter was never called.
      if (healthCheckerModule == null) {
        throw new NullPointerException("healthCheckerModule");
      }
      this.healthCheckerModule = healthCheckerModule;
      return this;
    }
  }
}
