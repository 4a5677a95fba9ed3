/*
 * Hands out the module's DeviceRepository on each get. The module method takes no arguments, so
 * this factory needs no other provider.
 */
package com.selrovik.android.korraonboarding.internal.di.modules;

import com.selrovik.android.domain.repository.DeviceRepository;

import dagger.internal.Factory;

public final class KorraOnboardingActivityModule_ProvideDeviceRepositoryFactory
    implements Factory<DeviceRepository> {
  private final KorraOnboardingActivityModule module;

  public KorraOnboardingActivityModule_ProvideDeviceRepositoryFactory(
      KorraOnboardingActivityModule module) {
    this.module = module;
  }

  @Override
  public DeviceRepository get() {
    // Called anew on every get; whether the same repository comes back depends on the module.
    DeviceRepository provided = module.provideDeviceRepository();
    if (provided == null) {
      // A null result throws instead of being injected.
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<DeviceRepository> create(KorraOnboardingActivityModule module) {
    return new KorraOnboardingActivityModule_ProvideDeviceRepositoryFactory(module);
  }
}
