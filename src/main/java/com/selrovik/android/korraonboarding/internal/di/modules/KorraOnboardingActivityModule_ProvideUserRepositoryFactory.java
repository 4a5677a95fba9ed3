/*
 * Turns module.provideUserRepository into a Factory. Each get fetches a DeviceDAO from its
 * provider and passes it to the module, which builds a new repository, and a null result becomes a
 * NullPointerException.
 */
package com.selrovik.android.korraonboarding.internal.di.modules;

import com.selrovik.android.dao.DeviceDAO;
import com.selrovik.android.domain.repository.UserRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class KorraOnboardingActivityModule_ProvideUserRepositoryFactory
    implements Factory<UserRepository> {
  private final KorraOnboardingActivityModule module;

  private final Provider<DeviceDAO> deviceDAOProvider;

  public KorraOnboardingActivityModule_ProvideUserRepositoryFactory(
      KorraOnboardingActivityModule module, Provider<DeviceDAO> deviceDAOProvider) {
    this.module = module;
    this.deviceDAOProvider = deviceDAOProvider;
  }

  @Override
  public UserRepository get() {
    // The DAO provider is consulted on every call, so each repository gets whatever DAO that
    // provider returns at that moment.
    UserRepository provided = module.provideUserRepository(deviceDAOProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * Static entry used during component setup; the module and provider are stored as given.
   */
  public static Factory<UserRepository> create(
      KorraOnboardingActivityModule module, Provider<DeviceDAO> deviceDAOProvider) {
    return new KorraOnboardingActivityModule_ProvideUserRepositoryFactory(module, deviceDAOProvider);
  }
}
