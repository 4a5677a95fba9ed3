/*
 * Turns the module's provideNasTester into a Provider that the component's three metric-builder
 * factories depend on. Each get reads a Device from the device provider and builds a new tester
 * around it, throwing if the module returns null.
 */
package com.selrovik.wd2go.analytics.performance.internal;

import com.selrovik.wd2go.analytics.health.NasTester;
import com.selrovik.wd2go.model.Device;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PerformanceCheckerModule_ProvideNasTesterFactory implements Factory<NasTester> {
  private final PerformanceCheckerModule module;

  private final Provider<Device> deviceProvider;

  public PerformanceCheckerModule_ProvideNasTesterFactory(PerformanceCheckerModule module, Provider<Device> deviceProvider) {  
    this.module = module;
    this.deviceProvider = deviceProvider;
  }

  @Override
  public NasTester get() {  
    // The device is fetched on every get rather than once at construction, so each tester gets
    // whatever the device provider returns at that time.
    NasTester result = module.provideNasTester(deviceProvider.get());
    if (result == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return result;
  }

  public static Factory<NasTester> create(PerformanceCheckerModule module, Provider<Device> deviceProvider) {  
    return new PerformanceCheckerModule_ProvideNasTesterFactory(module, deviceProvider);
  }
}
