/*
 * Supplies UploadMetricBuilder to the PerformanceChecker members injector. get obtains a NasTester
 * and then an ExecutorService from the held providers, lets the module construct the builder and
 * refuses a null result. Nothing is cached, so under the component's wiring two get calls produce
 * two builders with separate testers and executors.
 */
package com.selrovik.wd2go.analytics.performance.internal;

import com.selrovik.wd2go.analytics.health.NasTester;
import com.selrovik.wd2go.analytics.performance.UploadMetricBuilder;

import dagger.internal.Factory;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

public final class PerformanceCheckerModule_ProvideUploadMetricBuilderFactory implements Factory<UploadMetricBuilder> {
  private final PerformanceCheckerModule module;

  private final Provider<NasTester> ntProvider;

  private final Provider<ExecutorService> esProvider;

  public PerformanceCheckerModule_ProvideUploadMetricBuilderFactory(PerformanceCheckerModule module, Provider<NasTester> ntProvider, Provider<ExecutorService> esProvider) {  
    this.module = module;
    this.ntProvider = ntProvider;
    this.esProvider = esProvider;
  }

  @Override
  public UploadMetricBuilder get() {  
    UploadMetricBuilder result = module.provideUploadMetricBuilder(ntProvider.get(), esProvider.get());
    // A null from the module becomes an immediate NullPointerException; otherwise the new builder
    // is returned.
    if (result == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return result;
  }

  public static Factory<UploadMetricBuilder> create(PerformanceCheckerModule module, Provider<NasTester> ntProvider, Provider<ExecutorService> esProvider) {  
    return new PerformanceCheckerModule_ProvideUploadMetricBuilderFactory(module, ntProvider, esProvider);
  }
}
