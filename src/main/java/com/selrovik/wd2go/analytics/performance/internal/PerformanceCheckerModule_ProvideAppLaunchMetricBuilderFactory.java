/*
 * Adapts the module's provideAppLaunchMetricBuilder to the Dagger Provider interface. The factory
 * keeps the module and an executor provider, and each get asks the executor provider for a value
 * and passes it to the module. Callers build the factory through the static create method.
 */
package com.selrovik.wd2go.analytics.performance.internal;

import com.selrovik.wd2go.analytics.performance.AppLaunchMetricBuilder;

import dagger.internal.Factory;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

public final class PerformanceCheckerModule_ProvideAppLaunchMetricBuilderFactory implements Factory<AppLaunchMetricBuilder> {
  private final PerformanceCheckerModule module;

  private final Provider<ExecutorService> esProvider;

  public PerformanceCheckerModule_ProvideAppLaunchMetricBuilderFactory(PerformanceCheckerModule module, Provider<ExecutorService> esProvider) {  
    this.module = module;
    this.esProvider = esProvider;
  }

  @Override
  public AppLaunchMetricBuilder get() {  
    AppLaunchMetricBuilder result = module.provideAppLaunchMetricBuilder(esProvider.get());
    // Enforces the provider's non-null contract: a null from the module fails here with a
    // NullPointerException instead of reaching whoever asked for the builder.
    if (result == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return result;
  }

  public static Factory<AppLaunchMetricBuilder> create(PerformanceCheckerModule module, Provider<ExecutorService> esProvider) {  
    return new PerformanceCheckerModule_ProvideAppLaunchMetricBuilderFactory(module, esProvider);
  }
}
