/*
 * Supplies an AppCloudSyncValidator on demand by fetching an app tester and a cloud tester from
 * their providers and passing them to the module. No instance is kept, so each get() returns a new
 * validator with its own freshly fetched testers.
 */
package com.selrovik.wd2go.analytics.health.internal;

import com.selrovik.wd2go.analytics.health.AppCloudSyncValidator;
import com.selrovik.wd2go.analytics.health.AppTester;
import com.selrovik.wd2go.analytics.health.CloudTester;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HealthCheckerModule_ProvideAppCloudSyncValidatorFactory implements Factory<AppCloudSyncValidator> {
  private final HealthCheckerModule module;
  private final Provider<AppTester> atProvider;
  private final Provider<CloudTester> ctProvider;

  public HealthCheckerModule_ProvideAppCloudSyncValidatorFactory(HealthCheckerModule module, Provider<AppTester> atProvider, Provider<CloudTester> ctProvider) {  
    this.module = module;
    this.atProvider = atProvider;
    this.ctProvider = ctProvider;
  }

  @Override
  public AppCloudSyncValidator get() {  
    // Both inputs are fetched before the module call, app tester first. A failing tester provider
    // therefore stops the call before any validator exists.
    final AppCloudSyncValidator provided = module.provideAppCloudSyncValidator(atProvider.get(), ctProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<AppCloudSyncValidator> create(HealthCheckerModule module, Provider<AppTester> atProvider, Provider<CloudTester> ctProvider) {  
    return new HealthCheckerModule_ProvideAppCloudSyncValidatorFactory(module, atProvider, ctProvider);
  }
}
