/*
 * Fills a KorraOnBoardingFragment: first the Fragment supertype's fields through the supertype
 * injector, then mPresenter from its provider. A null instance throws before any injection.
 */
package com.selrovik.android.korraonboarding.view.fragment;

import android.support.v4.app.Fragment;

import com.selrovik.android.korraonboarding.presenter.KorraOnboardingPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class KorraOnBoardingFragment_MembersInjector
    implements MembersInjector<KorraOnBoardingFragment> {
  /**
   * Handles the Fragment superclass, so this injector only adds the subclass field.
   */
  private final MembersInjector<Fragment> supertypeInjector;

  private final Provider<KorraOnboardingPresenter> mPresenterProvider;

  public KorraOnBoardingFragment_MembersInjector(
      MembersInjector<Fragment> supertypeInjector,
      Provider<KorraOnboardingPresenter> mPresenterProvider) {
    this.supertypeInjector = supertypeInjector;
    this.mPresenterProvider = mPresenterProvider;
  }

  @Override
  public void injectMembers(KorraOnBoardingFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // Direct field write; mPresenter must remain accessible from this package for this to compile.
    instance.mPresenter = mPresenterProvider.get();
  }

  public static MembersInjector<KorraOnBoardingFragment> create(
      MembersInjector<Fragment> supertypeInjector,
      Provider<KorraOnboardingPresenter> mPresenterProvider) {
    return new KorraOnBoardingFragment_MembersInjector(supertypeInjector, mPresenterProvider);
  }
}
