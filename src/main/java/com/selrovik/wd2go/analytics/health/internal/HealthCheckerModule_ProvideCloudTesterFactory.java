/*
 * Supplies a CloudTester built from the host Device and the Orion server address, both fetched
 * from their providers on each get(). No instance is kept, so each call yields a new tester.
 */
package com.selrovik.wd2go.analytics.health.internal;

import com.selrovik.wd2go.analytics.health.CloudTester;
import com.selrovik.wd2go.model.Device;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HealthCheckerModule_ProvideCloudTesterFactory implements Factory<CloudTester> {
  private final HealthCheckerModule module;
  private final Provider<Device> deviceProvider;
  private final Provider<String> orionServerProvider;

  public HealthCheckerModule_ProvideCloudTesterFactory(
      HealthCheckerModule module, Provider<Device> deviceProvider, Provider<String> orionServerProvider) {  
    this.module = module;
    this.deviceProvider = deviceProvider;
    this.orionServerProvider = orionServerProvider;
  }

  @Override
  public CloudTester get() {  
    // Only the returned tester is null-checked. The Device and the address go to the module
    // exactly as their providers return them, with no check here.
    final CloudTester provided = module.provideCloudTester(deviceProvider.get(), orionServerProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<CloudTester> create(HealthCheckerModule module, Provider<Device> deviceProvider, Provider<String> orionServerProvider) {  
    return new HealthCheckerModule_ProvideCloudTesterFactory(module, deviceProvider, orionServerProvider);
  }
}
