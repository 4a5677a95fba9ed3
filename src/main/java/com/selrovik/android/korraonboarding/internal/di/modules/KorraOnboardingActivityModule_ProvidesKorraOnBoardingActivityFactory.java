/*
 * Exposes the activity held by the module as an injectable KorraOnBoardingActivity. The DAO and
 * environment-service factories here take a Provider of that activity, so this is what feeds them.
 */
package com.selrovik.android.korraonboarding.internal.di.modules;

import com.selrovik.android.korraonboarding.view.activity.KorraOnBoardingActivity;

import dagger.internal.Factory;

public final class KorraOnboardingActivityModule_ProvidesKorraOnBoardingActivityFactory
    implements Factory<KorraOnBoardingActivity> {
  private final KorraOnboardingActivityModule module;

  public KorraOnboardingActivityModule_ProvidesKorraOnBoardingActivityFactory(
      KorraOnboardingActivityModule module) {
    this.module = module;
  }

  @Override
  public KorraOnBoardingActivity get() {
    // No arguments: the module itself supplies the activity.
    KorraOnBoardingActivity provided = module.providesKorraOnBoardingActivity();
    if (provided == null) {
      // A null from the module stops injection here with a NullPointerException.
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<KorraOnBoardingActivity> create(KorraOnboardingActivityModule module) {
    return new KorraOnboardingActivityModule_ProvidesKorraOnBoardingActivityFactory(module);
  }
}
