/*
 * Turns module.provideKorraOnboardingUseCase into a Factory. Each get pulls current values from
 * the device repository, user repository and environment service providers and passes them to the
 * module. Nothing is cached, so every call yields whatever new use case the module builds. A null
 * result is turned into a NullPointerException rather than returned.
 */
package com.selrovik.android.korraonboarding.internal.di.modules;

import com.selrovik.android.domain.interactor.KorraOnboardingUseCase;
import com.selrovik.android.domain.repository.DeviceRepository;
import com.selrovik.android.domain.repository.UserRepository;
import com.selrovik.android.domain.service.EnvironmentService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class KorraOnboardingActivityModule_ProvideKorraOnboardingUseCaseFactory
    implements Factory<KorraOnboardingUseCase> {
  private final KorraOnboardingActivityModule module;

  private final Provider<DeviceRepository> deviceRepositoryProvider;

  private final Provider<UserRepository> userRepositoryProvider;

  private final Provider<EnvironmentService> environmentServiceProvider;

  public KorraOnboardingActivityModule_ProvideKorraOnboardingUseCaseFactory(
      KorraOnboardingActivityModule module,
      Provider<DeviceRepository> deviceRepositoryProvider,
      Provider<UserRepository> userRepositoryProvider,
      Provider<EnvironmentService> environmentServiceProvider) {
    this.module = module;
    this.deviceRepositoryProvider = deviceRepositoryProvider;
    this.userRepositoryProvider = userRepositoryProvider;
    this.environmentServiceProvider = environmentServiceProvider;
  }

  @Override
  public KorraOnboardingUseCase get() {
    // Java evaluates arguments left to right, so the providers are asked in the order device,
    // user, environment. An exception from one skips the rest, and the module is not called.
    KorraOnboardingUseCase provided =
        module.provideKorraOnboardingUseCase(
            deviceRepositoryProvider.get(),
            userRepositoryProvider.get(),
            environmentServiceProvider.get());
    // Enforces that the provide method never yields null, failing at lookup time instead of later
    // in the consumer.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * Only forwards to the constructor; a null argument is not checked here and shows up on the
   * first get.
   */
  public static Factory<KorraOnboardingUseCase> create(
      KorraOnboardingActivityModule module,
      Provider<DeviceRepository> deviceRepositoryProvider,
      Provider<UserRepository> userRepositoryProvider,
      Provider<EnvironmentService> environmentServiceProvider) {
    return new KorraOnboardingActivityModule_ProvideKorraOnboardingUseCaseFactory(
        module, deviceRepositoryProvider, userRepositoryProvider, environmentServiceProvider);
  }
}
