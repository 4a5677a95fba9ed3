/*
 * Hands out the ExecutorService from PerformanceCheckerModule.provideExecutorService through
 * Dagger's Factory; each get asks the module again, with no caching here.
 */
package com.selrovik.wd2go.analytics.performance.internal;

import java.util.concurrent.ExecutorService;

import dagger.internal.Factory;

public final class PerformanceCheckerModule_ProvideExecutorServiceFactory implements Factory<ExecutorService> {
  private final PerformanceCheckerModule module;

  public PerformanceCheckerModule_ProvideExecutorServiceFactory(PerformanceCheckerModule module) {  
    this.module = module;
  }

  @Override
  public ExecutorService get() {  
    ExecutorService provided = module.provideExecutorService();
    // A null from the module is turned into a NullPointerException, so users of this factory never
    // receive null.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<ExecutorService> create(PerformanceCheckerModule module) {  
    return new PerformanceCheckerModule_ProvideExecutorServiceFactory(module);
  }
}
