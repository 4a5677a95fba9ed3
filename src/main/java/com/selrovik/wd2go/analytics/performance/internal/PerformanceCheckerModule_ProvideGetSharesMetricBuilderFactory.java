/*
 * Wraps provideGetSharesMetricBuilder as a Factory. Each get pulls a NasTester and then an
 * ExecutorService from the held providers and passes both to the module. When those providers
 * create new objects, as the module's methods do, every get runs the whole input chain again.
 */
package com.selrovik.wd2go.analytics.performance.internal;

import com.selrovik.wd2go.analytics.health.NasTester;
import com.selrovik.wd2go.analytics.performance.GetSharesMetricBuilder;

import dagger.internal.Factory;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

public final class PerformanceCheckerModule_ProvideGetSharesMetricBuilderFactory implements Factory<GetSharesMetricBuilder> {
  private final PerformanceCheckerModule module;

  private final Provider<NasTester> ntProvider;

  private final Provider<ExecutorService> esProvider;

  public PerformanceCheckerModule_ProvideGetSharesMetricBuilderFactory(PerformanceCheckerModule module, Provider<NasTester> ntProvider, Provider<ExecutorService> esProvider) {  
    this.module = module;
    this.ntProvider = ntProvider;
    this.esProvider = esProvider;
  }

  @Override
  public GetSharesMetricBuilder get() {  
    GetSharesMetricBuilder result = module.provideGetSharesMetricBuilder(ntProvider.get(), esProvider.get());
    // A null from the module throws here, so callers of get never receive null.
    if (result == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return result;
  }

  public static Factory<GetSharesMetricBuilder> create(PerformanceCheckerModule module, Provider<NasTester> ntProvider, Provider<ExecutorService> esProvider) {  
    return new PerformanceCheckerModule_ProvideGetSharesMetricBuilderFactory(module, ntProvider, esProvider);
  }
}
