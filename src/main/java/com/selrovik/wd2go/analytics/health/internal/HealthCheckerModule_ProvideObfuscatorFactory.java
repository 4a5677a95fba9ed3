package com.selrovik.wd2go.analytics.health.internal;

import com.selrovik.wd2go.analytics.health.Obfuscator;

import dagger.internal.Factory;

public final class HealthCheckerModule_ProvideObfuscatorFactory implements Factory<Obfuscator> {
  private final HealthCheckerModule module;

  public HealthCheckerModule_ProvideObfuscatorFactory(HealthCheckerModule module) {  
    this.module = module;
  }

  @Override
  public Obfuscator get() {  
    Obfuscator provided = module.provideObfuscator();
    // A null from the module is turned into a NullPointerException, so users of this factory never
    // receive null.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<Obfuscator> create(HealthCheckerModule module) {  
    return new HealthCheckerModule_ProvideObfuscatorFactory(module);
  }
}
