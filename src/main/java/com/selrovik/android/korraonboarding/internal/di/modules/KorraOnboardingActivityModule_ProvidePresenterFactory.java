/*
 * Turns module.providePresenter into a Factory. Each get first asks the use-case provider for a
 * use case, then has the module build a presenter around it, and a null presenter becomes a
 * NullPointerException.
 */
package com.selrovik.android.korraonboarding.internal.di.modules;

import com.selrovik.android.domain.interactor.KorraOnboardingUseCase;
import com.selrovik.android.korraonboarding.presenter.KorraOnboardingPresenter;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class KorraOnboardingActivityModule_ProvidePresenterFactory
    implements Factory<KorraOnboardingPresenter> {
  private final KorraOnboardingActivityModule module;

  private final Provider<KorraOnboardingUseCase> useCaseProvider;

  public KorraOnboardingActivityModule_ProvidePresenterFactory(
      KorraOnboardingActivityModule module, Provider<KorraOnboardingUseCase> useCaseProvider) {
    this.module = module;
    this.useCaseProvider = useCaseProvider;
  }

  @Override
  public KorraOnboardingPresenter get() {
    // The use case is fetched before the module is called, so a failure inside the use-case chain
    // prevents presenter creation.
    KorraOnboardingPresenter provided = module.providePresenter(useCaseProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * Static entry used during component setup; it behaves exactly like the public constructor.
   */
  public static Factory<KorraOnboardingPresenter> create(
      KorraOnboardingActivityModule module, Provider<KorraOnboardingUseCase> useCaseProvider) {
    return new KorraOnboardingActivityModule_ProvidePresenterFactory(module, useCaseProvider);
  }
}
