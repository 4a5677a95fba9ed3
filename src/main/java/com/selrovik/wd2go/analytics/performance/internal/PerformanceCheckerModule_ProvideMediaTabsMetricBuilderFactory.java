/*
 * Produces MediaTabsMetricBuilder values for the component, which passes this factory to the
 * PerformanceChecker members injector. get evaluates the tester provider before the executor
 * provider, hands both to the module and checks the result. With the component's wiring, each get
 * therefore also creates a NasTester for the current host device and a new cached thread pool.
 */
package com.selrovik.wd2go.analytics.performance.internal;

import com.selrovik.wd2go.analytics.health.NasTester;
import com.selrovik.wd2go.analytics.performance.MediaTabsMetricBuilder;

import dagger.internal.Factory;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

public final class PerformanceCheckerModule_ProvideMediaTabsMetricBuilderFactory implements Factory<MediaTabsMetricBuilder> {
  private final PerformanceCheckerModule module;

  private final Provider<NasTester> ntProvider;

  private final Provider<ExecutorService> esProvider;

  public PerformanceCheckerModule_ProvideMediaTabsMetricBuilderFactory(PerformanceCheckerModule module, Provider<NasTester> ntProvider, Provider<ExecutorService> esProvider) {  
    this.module = module;
    this.ntProvider = ntProvider;
    this.esProvider = esProvider;
  }

  @Override
  public MediaTabsMetricBuilder get() {  
    MediaTabsMetricBuilder result = module.provideMediaTabsMetricBuilder(ntProvider.get(), esProvider.get());
    // Enforces the non-null rule for this provider: a null fails at once with a
    // NullPointerException.
    if (result == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return result;
  }

  public static Factory<MediaTabsMetricBuilder> create(PerformanceCheckerModule module, Provider<NasTester> ntProvider, Provider<ExecutorService> esProvider) {  
    return new PerformanceCheckerModule_ProvideMediaTabsMetricBuilderFactory(module, ntProvider, esProvider);
  }
}
