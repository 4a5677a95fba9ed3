package com.selrovik.wd2go.analytics.performance.internal;

import com.selrovik.wd2go.model.Device;

import dagger.internal.Factory;

public final class PerformanceCheckerModule_ProvideDeviceFactory implements Factory<Device> {
  private final PerformanceCheckerModule module;

  public PerformanceCheckerModule_ProvideDeviceFactory(PerformanceCheckerModule module) {  
    this.module = module;
  }

  @Override
  public Device get() {  
    // A missing host device or server setting is a valid answer, so null is returned as it is.
    return module.provideDevice();
  }

  public static Factory<Device> create(PerformanceCheckerModule module) {  
    return new PerformanceCheckerModule_ProvideDeviceFactory(module);
  }
}
