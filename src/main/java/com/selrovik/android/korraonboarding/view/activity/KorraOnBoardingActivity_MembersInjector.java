/*
 * Fills the injectable fields of a KorraOnBoardingActivity. The supertype injector runs first for
 * the AbstractFragmentActivity fields, then mPresenter gets a presenter from its provider. A null
 * instance is rejected before anything is touched.
 */
package com.selrovik.android.korraonboarding.view.activity;

import com.selrovik.android.korraonboarding.presenter.KorraOnboardingPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class KorraOnBoardingActivity_MembersInjector
    implements MembersInjector<KorraOnBoardingActivity> {
  private final MembersInjector<AbstractFragmentActivity> supertypeInjector;

  private final Provider<KorraOnboardingPresenter> mPresenterProvider;

  public KorraOnBoardingActivity_MembersInjector(
      MembersInjector<AbstractFragmentActivity> supertypeInjector,
      Provider<KorraOnboardingPresenter> mPresenterProvider) {
    this.supertypeInjector = supertypeInjector;
    this.mPresenterProvider = mPresenterProvider;
  }

  @Override
  public void injectMembers(KorraOnBoardingActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Base class fields are set before the subclass field, so the base fields are already in place
    // when mPresenter is assigned.
    supertypeInjector.injectMembers(instance);
    // Written directly, so mPresenter must stay non-private and visible from this package.
    instance.mPresenter = mPresenterProvider.get();
  }

  public static MembersInjector<KorraOnBoardingActivity> create(
      MembersInjector<AbstractFragmentActivity> supertypeInjector,
      Provider<KorraOnboardingPresenter> mPresenterProvider) {
    return new KorraOnBoardingActivity_MembersInjector(supertypeInjector, mPresenterProvider);
  }
}
