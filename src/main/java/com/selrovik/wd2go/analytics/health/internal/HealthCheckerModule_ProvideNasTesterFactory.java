/*
 * Supplies a NasTester for the host device, fetching the Device from its provider on each get()
 * and building a new tester through the module every time.
 */
package com.selrovik.wd2go.analytics.health.internal;

import com.selrovik.wd2go.analytics.health.NasTester;
import com.selrovik.wd2go.model.Device;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HealthCheckerModule_ProvideNasTesterFactory implements Factory<NasTester> {
  private final HealthCheckerModule module;
  private final Provider<Device> deviceProvider;

  public HealthCheckerModule_ProvideNasTesterFactory(HealthCheckerModule module, Provider<Device> deviceProvider) {  
    this.module = module;
    this.deviceProvider = deviceProvider;
  }

  @Override
  public NasTester get() {  
    // Only the tester is null-checked. The Device is passed through exactly as the provider
    // returns it.
    final NasTester provided = module.provideNasTester(deviceProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<NasTester> create(HealthCheckerModule module, Provider<Device> deviceProvider) {  
    return new HealthCheckerModule_ProvideNasTesterFactory(module, deviceProvider);
  }
}
