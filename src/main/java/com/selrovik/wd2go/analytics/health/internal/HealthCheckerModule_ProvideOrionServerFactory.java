package com.selrovik.wd2go.analytics.health.internal;

import dagger.internal.Factory;

public final class HealthCheckerModule_ProvideOrionServerFactory implements Factory<String> {
  private final HealthCheckerModule module;

  public HealthCheckerModule_ProvideOrionServerFactory(HealthCheckerModule module) {  
    this.module = module;
  }

  @Override
  public String get() {  
    // A missing host device or server setting is a valid answer, so null is returned as it is.
    return module.provideOrionServer();
  }

  public static Factory<String> create(HealthCheckerModule module) {  
    return new HealthCheckerModule_ProvideOrionServerFactory(module);
  }
}
