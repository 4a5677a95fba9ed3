/*
 * Hands out the AndroidTester from HealthCheckerModule.provideAndroidTester through Dagger's
 * Factory; each get asks the module again, with no caching here.
 */
package com.selrovik.wd2go.analytics.health.internal;

import com.selrovik.wd2go.analytics.health.AndroidTester;

import dagger.internal.Factory;

public final class HealthCheckerModule_ProvideAndroidTesterFactory implements Factory<AndroidTester> {
  private final HealthCheckerModule module;

  public HealthCheckerModule_ProvideAndroidTesterFactory(HealthCheckerModule module) {  
    this.module = module;
  }

  @Override
  public AndroidTester get() {  
    AndroidTester provided = module.provideAndroidTester();
    // A null from the module is turned into a NullPointerException, while the Device and server
    // factories pass null through.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<AndroidTester> create(HealthCheckerModule module) {  
    return new HealthCheckerModule_ProvideAndroidTesterFactory(module);
  }
}
