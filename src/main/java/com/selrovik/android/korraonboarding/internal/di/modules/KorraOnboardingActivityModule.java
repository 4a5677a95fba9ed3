/*
 * Holds the onboarding activity and builds each dependency around it. The activity and context
 * accessors return the stored activity, while every other provide method constructs a new object
 * per call. provideDeviceRepository also records its latest result in mDeviceRepository and
 * overwrites it on each call.
 */
package com.selrovik.android.korraonboarding.internal.di.modules;

import android.content.Context;

import com.selrovik.android.dao.DeviceDAO;
import com.selrovik.android.domain.interactor.KorraOnboardingUseCase;
import com.selrovik.android.domain.repository.DeviceRepository;
import com.selrovik.android.domain.repository.UserRepository;
import com.selrovik.android.domain.service.EnvironmentService;
import com.selrovik.android.environment.EnvironmentServiceImpl;
import com.selrovik.android.korraonboarding.presenter.KorraOnboardingPresenter;
import com.selrovik.android.korraonboarding.view.activity.KorraOnBoardingActivity;
import com.selrovik.android.repositoryimpl.DeviceRepositoryImpl;
import com.selrovik.android.repositoryimpl.UserRepositoryImpl;

public class KorraOnboardingActivityModule {
  protected final KorraOnBoardingActivity mActivity;
  /**
   * Null until provideDeviceRepository first runs, and afterwards only the most recent repository.
   */
  protected DeviceRepository mDeviceRepository;

  public KorraOnboardingActivityModule(KorraOnBoardingActivity activity) {
    this.mActivity = activity;
  }

  KorraOnBoardingActivity providesKorraOnBoardingActivity() {
    return mActivity;
  }

  /**
   * Passes the stored activity together with the use case, so the presenter is tied to this
   * module's activity.
   */
  KorraOnboardingPresenter providePresenter(KorraOnboardingUseCase kouc) {
    return new KorraOnboardingPresenter(mActivity, kouc);
  }

  Context provideContext() {
    return mActivity;
  }

  KorraOnboardingUseCase provideKorraOnboardingUseCase(
      DeviceRepository dRepo, UserRepository uRepo, EnvironmentService env) {
    return new KorraOnboardingUseCase(dRepo, uRepo, env);
  }

  DeviceRepository provideDeviceRepository() {
    mDeviceRepository = new DeviceRepositoryImpl(mActivity);
    return mDeviceRepository;
  }

  UserRepository provideUserRepository(DeviceDAO deviceDAO) {
    return new UserRepositoryImpl(mActivity, deviceDAO);
  }

  /**
   * The parameter named context is the activity supplied by the activity provider.
   */
  EnvironmentService provideEnvironmentService(KorraOnBoardingActivity context) {
    return new EnvironmentServiceImpl(context);
  }

  /**
   * Uses the activity argument, which here is the same object as mActivity.
   */
  DeviceDAO provideDeviceDAO(KorraOnBoardingActivity activity) {
    return new DeviceDAO(activity);
  }
}
