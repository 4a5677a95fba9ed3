/*
 * Hands out the FlurryReporter from HealthCheckerModule.provideFlurryReporter through Dagger's
 * Factory; each get asks the module again, with no caching here.
 */
package com.selrovik.wd2go.analytics.health.internal;

import com.selrovik.wd2go.analytics.health.FlurryReporter;

import dagger.internal.Factory;

public final class HealthCheckerModule_ProvideFlurryReporterFactory implements Factory<FlurryReporter> {
  private final HealthCheckerModule module;

  public HealthCheckerModule_ProvideFlurryReporterFactory(HealthCheckerModule module) {  
    this.module = module;
  }

  @Override
  public FlurryReporter get() {  
    FlurryReporter provided = module.provideFlurryReporter();
    // A null from the module is turned into a NullPointerException, so users of this factory never
    // receive null.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<FlurryReporter> create(HealthCheckerModule module) {  
    return new HealthCheckerModule_ProvideFlurryReporterFactory(module);
  }
}
