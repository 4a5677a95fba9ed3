/*
 * Supplies a NasCloudSyncValidator by fetching a NAS tester and a cloud tester from their
 * providers on each get() and passing them to the module. No instance is kept between calls.
 */
package com.selrovik.wd2go.analytics.health.internal;

import com.selrovik.wd2go.analytics.health.CloudTester;
import com.selrovik.wd2go.analytics.health.NasCloudSyncValidator;
import com.selrovik.wd2go.analytics.health.NasTester;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HealthCheckerModule_ProvideNasCloudSyncValidatorFactory implements Factory<NasCloudSyncValidator> {
  private final HealthCheckerModule module;
  private final Provider<NasTester> ntProvider;
  private final Provider<CloudTester> ctProvider;

  public HealthCheckerModule_ProvideNasCloudSyncValidatorFactory(HealthCheckerModule module, Provider<NasTester> ntProvider, Provider<CloudTester> ctProvider) {  
    this.module = module;
    this.ntProvider = ntProvider;
    this.ctProvider = ctProvider;
  }

  @Override
  public NasCloudSyncValidator get() {  
    // The NAS tester is fetched before the cloud tester. The module must not return null, or the
    // check below throws a NullPointerException stating that rule.
    final NasCloudSyncValidator provided = module.provideNasCloudSyncValidator(ntProvider.get(), ctProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<NasCloudSyncValidator> create(HealthCheckerModule module, Provider<NasTester> ntProvider, Provider<CloudTester> ctProvider) {  
    return new HealthCheckerModule_ProvideNasCloudSyncValidatorFactory(module, ntProvider, ctProvider);
  }
}
