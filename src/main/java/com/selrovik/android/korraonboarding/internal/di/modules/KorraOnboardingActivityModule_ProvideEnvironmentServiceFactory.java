/*
 * Builds the EnvironmentService for injection. Each get resolves the KorraOnBoardingActivity from
 * its provider and hands it to the module's provideEnvironmentService as the service's context.
 */
package com.selrovik.android.korraonboarding.internal.di.modules;

import com.selrovik.android.domain.service.EnvironmentService;
import com.selrovik.android.korraonboarding.view.activity.KorraOnBoardingActivity;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class KorraOnboardingActivityModule_ProvideEnvironmentServiceFactory
    implements Factory<EnvironmentService> {
  private final KorraOnboardingActivityModule module;

  /**
   * Read on each get, so the service is built against whatever activity the provider returns at
   * that moment.
   */
  private final Provider<KorraOnBoardingActivity> contextProvider;

  public KorraOnboardingActivityModule_ProvideEnvironmentServiceFactory(
      KorraOnboardingActivityModule module, Provider<KorraOnBoardingActivity> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public EnvironmentService get() {
    EnvironmentService provided = module.provideEnvironmentService(contextProvider.get());
    // A null service is rejected with a NullPointerException rather than injected.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<EnvironmentService> create(
      KorraOnboardingActivityModule module, Provider<KorraOnBoardingActivity> contextProvider) {
    return new KorraOnboardingActivityModule_ProvideEnvironmentServiceFactory(module, contextProvider);
  }
}
