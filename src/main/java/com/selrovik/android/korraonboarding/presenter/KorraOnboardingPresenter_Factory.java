/*
 * Builds KorraOnboardingPresenter for Dagger in two steps. First comes constructor injection with
 * a Context and a KorraOnboardingUseCase taken from their providers, then field injection through
 * the supplied MembersInjector. Each get call queries the providers again and returns a new
 * presenter.
 */
package com.selrovik.android.korraonboarding.presenter;

import android.content.Context;

import com.selrovik.android.domain.interactor.KorraOnboardingUseCase;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class KorraOnboardingPresenter_Factory implements Factory<KorraOnboardingPresenter> {
  private final MembersInjector<KorraOnboardingPresenter> membersInjector;
  private final Provider<Context> contextProvider;
  private final Provider<KorraOnboardingUseCase> useCaseProvider;

  public KorraOnboardingPresenter_Factory(
      MembersInjector<KorraOnboardingPresenter> membersInjector,
      Provider<Context> contextProvider,
      Provider<KorraOnboardingUseCase> useCaseProvider) {
    this.membersInjector = membersInjector;
    this.contextProvider = contextProvider;
    this.useCaseProvider = useCaseProvider;
  }

  @Override
  public KorraOnboardingPresenter get() {
    // The constructor registers the presenter with the use case before fields are injected, so
    // mDeviceRepositoryImpl is still null at that point.
    KorraOnboardingPresenter instance = new KorraOnboardingPresenter(contextProvider.get(), useCaseProvider.get());
    membersInjector.injectMembers(instance);
    return instance;
  }

  /**
   * Static entry point that does the same as the constructor.
   */
  public static Factory<KorraOnboardingPresenter> create(
      MembersInjector<KorraOnboardingPresenter> membersInjector,
      Provider<Context> contextProvider,
      Provider<KorraOnboardingUseCase> useCaseProvider) {
    return new KorraOnboardingPresenter_Factory(membersInjector, contextProvider, useCaseProvider);
  }
}
