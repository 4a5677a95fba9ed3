package com.selrovik.wd2go.analytics.health.internal;

import com.selrovik.wd2go.model.Device;

import dagger.internal.Factory;

public final class HealthCheckerModule_ProvideDeviceFactory implements Factory<Device> {
  private final HealthCheckerModule module;

  public HealthCheckerModule_ProvideDeviceFactory(HealthCheckerModule module) {  
    this.module = module;
  }

  @Override
  public Device get() {  
    // A missing host device or server setting is a valid answer, so null is returned as it is.
    return module.provideDevice();
  }

  public static Factory<Device> create(HealthCheckerModule module) {  
    return new HealthCheckerModule_ProvideDeviceFactory(module);
  }
}
