/*
 * Hands out the Shrinker from HealthCheckerModule.provideShrinker through Dagger's Factory; each
 * get asks the module again, with no caching here.
 */
package com.selrovik.wd2go.analytics.health.internal;

import com.selrovik.wd2go.analytics.health.Shrinker;

import dagger.internal.Factory;

public final class HealthCheckerModule_ProvideShrinkerFactory implements Factory<Shrinker> {
  private final HealthCheckerModule module;

  public HealthCheckerModule_ProvideShrinkerFactory(HealthCheckerModule module) {  
    this.module = module;
  }

  @Override
  public Shrinker get() {  
    Shrinker provided = module.provideShrinker();
    // A null from the module is turned into a NullPointerException, so users of this factory never
    // receive null.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<Shrinker> create(HealthCheckerModule module) {  
    return new HealthCheckerModule_ProvideShrinkerFactory(module);
  }
}
