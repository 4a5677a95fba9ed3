/*
 * Performs field injection on an already constructed KorraOnboardingPresenter, setting
 * mDeviceRepositoryImpl from its provider; no other field is touched.
 */
package com.selrovik.android.korraonboarding.presenter;

import com.selrovik.android.repositoryimpl.DeviceRepositoryImpl;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class KorraOnboardingPresenter_MembersInjector implements MembersInjector<KorraOnboardingPresenter> {
  private final Provider<DeviceRepositoryImpl> mDeviceRepositoryImplProvider;

  public KorraOnboardingPresenter_MembersInjector(Provider<DeviceRepositoryImpl> mDeviceRepositoryImplProvider) {  
    this.mDeviceRepositoryImplProvider = mDeviceRepositoryImplProvider;
  }

  @Override
  public void injectMembers(KorraOnboardingPresenter instance) {
    // Fails fast with a NullPointerException rather than silently skipping a null target.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Queries the provider on every call, so each presenter gets whatever instance the provider
    // returns at that moment.
    instance.mDeviceRepositoryImpl = mDeviceRepositoryImplProvider.get();
  }

  public static MembersInjector<KorraOnboardingPresenter> create(Provider<DeviceRepositoryImpl> mDeviceRepositoryImplProvider) {
    return new KorraOnboardingPresenter_MembersInjector(mDeviceRepositoryImplProvider);
  }
}
