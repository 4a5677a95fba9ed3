/*
 * Builds a DeviceDAO for injection. Each get first asks the activity provider for the
 * KorraOnBoardingActivity and passes it to the module's provideDeviceDAO. It then refuses a null
 * result with a NullPointerException.
 */
package com.selrovik.android.korraonboarding.internal.di.modules;

import com.selrovik.android.dao.DeviceDAO;
import com.selrovik.android.korraonboarding.view.activity.KorraOnBoardingActivity;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class KorraOnboardingActivityModule_ProvideDeviceDAOFactory
    implements Factory<DeviceDAO> {
  private final KorraOnboardingActivityModule module;

  /**
   * Read on each get, not at construction, so the activity only has to be available when the DAO
   * is requested.
   */
  private final Provider<KorraOnBoardingActivity> activityProvider;

  public KorraOnboardingActivityModule_ProvideDeviceDAOFactory(
      KorraOnboardingActivityModule module, Provider<KorraOnBoardingActivity> activityProvider) {
    this.module = module;
    this.activityProvider = activityProvider;
  }

  @Override
  public DeviceDAO get() {
    DeviceDAO provided = module.provideDeviceDAO(activityProvider.get());
    // A null from the module stops injection here instead of leaving a null field in the target.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<DeviceDAO> create(
      KorraOnboardingActivityModule module, Provider<KorraOnBoardingActivity> activityProvider) {
    return new KorraOnboardingActivityModule_ProvideDeviceDAOFactory(module, activityProvider);
  }
}
