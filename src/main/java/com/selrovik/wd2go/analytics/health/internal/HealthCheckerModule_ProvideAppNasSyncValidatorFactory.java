/*
 * Supplies an AppNasSyncValidator by fetching an app tester and a NAS tester from their providers
 * on each get() and passing both to the module. Every call yields a new validator built on its own
 * testers.
 */
package com.selrovik.wd2go.analytics.health.internal;

import com.selrovik.wd2go.analytics.health.AppNasSyncValidator;
import com.selrovik.wd2go.analytics.health.AppTester;
import com.selrovik.wd2go.analytics.health.NasTester;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HealthCheckerModule_ProvideAppNasSyncValidatorFactory implements Factory<AppNasSyncValidator> {
  private final HealthCheckerModule module;
  private final Provider<AppTester> atProvider;
  private final Provider<NasTester> ntProvider;

  public HealthCheckerModule_ProvideAppNasSyncValidatorFactory(HealthCheckerModule module, Provider<AppTester> atProvider, Provider<NasTester> ntProvider) {  
    this.module = module;
    this.atProvider = atProvider;
    this.ntProvider = ntProvider;
  }

  @Override
  public AppNasSyncValidator get() {  
    final AppNasSyncValidator provided = module.provideAppNasSyncValidator(atProvider.get(), ntProvider.get());
    // Turns a null from the module into an immediate NullPointerException here, instead of a null
    // validator surfacing later in the report manager.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<AppNasSyncValidator> create(HealthCheckerModule module, Provider<AppTester> atProvider, Provider<NasTester> ntProvider) {  
    return new HealthCheckerModule_ProvideAppNasSyncValidatorFactory(module, atProvider, ntProvider);
  }
}
