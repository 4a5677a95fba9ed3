/*
 * Supplies DeviceStatusMetricBuilder instances to the component's members injector for
 * PerformanceChecker. Each get first draws a NasTester and then an executor from their providers,
 * and has the module build the metric builder from them, rejecting a null result. Because those
 * upstream providers cache nothing, every get yields a builder with its own tester and thread
 * pool.
 */
package com.selrovik.wd2go.analytics.performance.internal;

import com.selrovik.wd2go.analytics.health.NasTester;
import com.selrovik.wd2go.analytics.performance.DeviceStatusMetricBuilder;

import dagger.internal.Factory;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

public final class PerformanceCheckerModule_ProvideDeviceStatusMetricbuilderFactory implements Factory<DeviceStatusMetricBuilder> {
  private final PerformanceCheckerModule module;

  private final Provider<NasTester> ntProvider;

  private final Provider<ExecutorService> esProvider;

  public PerformanceCheckerModule_ProvideDeviceStatusMetricbuilderFactory(PerformanceCheckerModule module, Provider<NasTester> ntProvider, Provider<ExecutorService> esProvider) {  
    this.module = module;
    this.ntProvider = ntProvider;
    this.esProvider = esProvider;
  }

  @Override
  public DeviceStatusMetricBuilder get() {  
    DeviceStatusMetricBuilder result = module.provideDeviceStatusMetricbuilder(ntProvider.get(), esProvider.get());
    // A null result throws a NullPointerException carrying the module-contract message rather than
    // being returned.
    if (result == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return result;
  }

  public static Factory<DeviceStatusMetricBuilder> create(PerformanceCheckerModule module, Provider<NasTester> ntProvider, Provider<ExecutorService> esProvider) {  
    return new PerformanceCheckerModule_ProvideDeviceStatusMetricbuilderFactory(module, ntProvider, esProvider);
  }
}
