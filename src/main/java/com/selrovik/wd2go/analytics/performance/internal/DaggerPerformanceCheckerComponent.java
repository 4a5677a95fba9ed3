/*
 * Builds the object graph that fills a PerformanceChecker with its upload, media-tabs and
 * device-status metric builders. A Builder supplies the module or a default one, and initialize
 * chains one factory per module method so that each factory pulls its inputs from the ones built
 * before it. inject then hands the checker to a members injector that holds the last three
 * providers. No provider caches its result, so every inject call creates fresh metric builders,
 * each with its own NasTester, host-device lookup and cached thread pool.
 */
package com.selrovik.wd2go.analytics.performance.internal;

import com.selrovik.wd2go.analytics.health.NasTester;
import com.selrovik.wd2go.analytics.performance.DeviceStatusMetricBuilder;
import com.selrovik.wd2go.analytics.performance.MediaTabsMetricBuilder;
import com.selrovik.wd2go.analytics.performance.PerformanceChecker;
import com.selrovik.wd2go.analytics.performance.PerformanceChecker_MembersInjector;
import com.selrovik.wd2go.analytics.performance.UploadMetricBuilder;
import com.selrovik.wd2go.model.Device;

import dagger.MembersInjector;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

public final class DaggerPerformanceCheckerComponent implements PerformanceCheckerComponent {
  private Provider<UploadMetricBuilder> provideUploadMetricBuilderProvider;

  private Provider<MediaTabsMetricBuilder> provideMediaTabsMetricBuilderProvider;

  private Provider<NasTester> provideNasTesterProvider;

  private Provider<Device> provideDeviceProvider;

  private Provider<ExecutorService> provideExecutorServiceProvider;

  private Provider<DeviceStatusMetricBuilder> provideDeviceStatusMetricbuilderProvider;

  private MembersInjector<PerformanceChecker> performanceCheckerMembersInjector;

  /**
   * Private so that instances come only from Builder.build, which has already made sure the module
   * is non-null.
   */
  private DaggerPerformanceCheckerComponent(Builder builder) {  
    initialize(builder);
  }

  public static Builder builder() {  
    return new Builder();
  }

  /**
   * Same as builder().build() with no module set, so the default PerformanceCheckerModule is used.
   */
  public static PerformanceCheckerComponent create() {  
    return builder().build();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {  

    // Order matters here: each create call captures the provider field's current value, so a
    // provider must be assigned before any factory that takes it. Moving the NasTester line above
    // this one would hand that factory a null device provider.
    this.provideDeviceProvider = PerformanceCheckerModule_ProvideDeviceFactory.create(builder.performanceCheckerModule);

    this.provideNasTesterProvider = PerformanceCheckerModule_ProvideNasTesterFactory.create(builder.performanceCheckerModule, provideDeviceProvider);

    this.provideExecutorServiceProvider = PerformanceCheckerModule_ProvideExecutorServiceFactory.create(builder.performanceCheckerModule);

    this.provideUploadMetricBuilderProvider = PerformanceCheckerModule_ProvideUploadMetricBuilderFactory.create(builder.performanceCheckerModule, provideNasTesterProvider, provideExecutorServiceProvider);

    this.provideMediaTabsMetricBuilderProvider = PerformanceCheckerModule_ProvideMediaTabsMetricBuilderFactory.create(builder.performanceCheckerModule, provideNasTesterProvider, provideExecutorServiceProvider);

    this.provideDeviceStatusMetricbuilderProvider = PerformanceCheckerModule_ProvideDeviceStatusMetricbuilderFactory.create(builder.performanceCheckerModule, provideNasTesterProvider, provideExecutorServiceProvider);

    // These three providers are the ones the injector draws from each time inject runs.
    this.performanceCheckerMembersInjector = PerformanceChecker_MembersInjector.create(provideUploadMetricBuilderProvider, provideMediaTabsMetricBuilderProvider, provideDeviceStatusMetricbuilderProvider);
  }

  @Override
  public void inject(PerformanceChecker checker) {  
    // Each call pulls new instances through the whole factory chain; no metric builder, NasTester
    // or executor is reused between calls or between checkers.
    performanceCheckerMembersInjector.injectMembers(checker);
  }

  public static final class Builder {
    private PerformanceCheckerModule performanceCheckerModule;
    
    private Builder() {  
    }
    
    public PerformanceCheckerComponent build() {  
      // A missing module is not an error here and is replaced by a new default one, unlike the
      // setter below, which rejects null.
      if (performanceCheckerModule == null) {
        this.performanceCheckerModule = new PerformanceCheckerModule();
      }
      return new DaggerPerformanceCheckerComponent(this);
    }
    
    /**
     * Rejects null outright; to get the default module, leave this unset instead.
     */
    public Builder performanceCheckerModule(PerformanceCheckerModule performanceCheckerModule) {  
      if (performanceCheckerModule == null) {
        throw new NullPointerException("performanceCheckerModule");
      }
      this.performanceCheckerModule = performanceCheckerModule;
      return this;
    }
  }
}
