/*
 * Builds the object graph for the onboarding activity and its fragment from one caller-supplied
 * KorraOnboardingActivityModule. initialize chains providers in dependency order. The activity and
 * device repository come straight from the module, the DAO and environment service take the
 * activity, and the user repository takes the DAO. The use case takes the device repository, user
 * repository and environment service, and the presenter takes the use case. Both inject methods
 * draw on the same presenter provider, whose get builds a new presenter and use case each time, so
 * the fragment and the activity each receive their own presenter.
 */
package com.selrovik.android.korraonboarding.internal.di.components;

import com.selrovik.android.dao.DeviceDAO;
import com.selrovik.android.domain.interactor.KorraOnboardingUseCase;
import com.selrovik.android.domain.repository.DeviceRepository;
import com.selrovik.android.domain.repository.UserRepository;
import com.selrovik.android.domain.service.EnvironmentService;
import com.selrovik.android.korraonboarding.internal.di.modules.KorraOnboardingActivityModule;
import com.selrovik.android.korraonboarding.internal.di.modules.KorraOnboardingActivityModule_ProvideDeviceDAOFactory;
import com.selrovik.android.korraonboarding.internal.di.modules.KorraOnboardingActivityModule_ProvideDeviceRepositoryFactory;
import com.selrovik.android.korraonboarding.internal.di.modules.KorraOnboardingActivityModule_ProvideEnvironmentServiceFactory;
import com.selrovik.android.korraonboarding.internal.di.modules.KorraOnboardingActivityModule_ProvideKorraOnboardingUseCaseFactory;
import com.selrovik.android.korraonboarding.internal.di.modules.KorraOnboardingActivityModule_ProvidePresenterFactory;
import com.selrovik.android.korraonboarding.internal.di.modules.KorraOnboardingActivityModule_ProvideUserRepositoryFactory;
import com.selrovik.android.korraonboarding.internal.di.modules.KorraOnboardingActivityModule_ProvidesKorraOnBoardingActivityFactory;
import com.selrovik.android.korraonboarding.presenter.KorraOnboardingPresenter;
import com.selrovik.android.korraonboarding.view.activity.KorraOnBoardingActivity;
import com.selrovik.android.korraonboarding.view.activity.KorraOnBoardingActivity_MembersInjector;
import com.selrovik.android.korraonboarding.view.fragment.KorraOnBoardingFragment;
import com.selrovik.android.korraonboarding.view.fragment.KorraOnBoardingFragment_MembersInjector;

import dagger.MembersInjector;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class DaggerKorraOnboardingActivityComponent
    implements KorraOnboardingActivityComponent {
  private Provider<DeviceRepository> provideDeviceRepositoryProvider;

  /**
   * Feeds both the DAO and the environment service providers, so it must exist before either is
   * built.
   */
  private Provider<KorraOnBoardingActivity> providesKorraOnBoardingActivityProvider;

  private Provider<DeviceDAO> provideDeviceDAOProvider;

  private Provider<UserRepository> provideUserRepositoryProvider;

  private Provider<EnvironmentService> provideEnvironmentServiceProvider;

  private Provider<KorraOnboardingUseCase> provideKorraOnboardingUseCaseProvider;

  private Provider<KorraOnboardingPresenter> providePresenterProvider;

  private MembersInjector<KorraOnBoardingFragment> korraOnBoardingFragmentMembersInjector;

  private MembersInjector<KorraOnBoardingActivity> korraOnBoardingActivityMembersInjector;

  private DaggerKorraOnboardingActivityComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Every provider reads builder.korraOnboardingActivityModule, which build() has already checked
   * is non-null.
   */
  private void initialize(final Builder builder) {

    this.provideDeviceRepositoryProvider =
        KorraOnboardingActivityModule_ProvideDeviceRepositoryFactory.create(
            builder.korraOnboardingActivityModule);

    this.providesKorraOnBoardingActivityProvider =
        KorraOnboardingActivityModule_ProvidesKorraOnBoardingActivityFactory.create(
            builder.korraOnboardingActivityModule);

    // Depends on the activity provider assigned just above; moving this earlier would pass null
    // into the factory.
    this.provideDeviceDAOProvider =
        KorraOnboardingActivityModule_ProvideDeviceDAOFactory.create(
            builder.korraOnboardingActivityModule, providesKorraOnBoardingActivityProvider);

    this.provideUserRepositoryProvider =
        KorraOnboardingActivityModule_ProvideUserRepositoryFactory.create(
            builder.korraOnboardingActivityModule, provideDeviceDAOProvider);

    // Also takes the activity provider, not a separate Context provider, even though the module
    // has provideContext.
    this.provideEnvironmentServiceProvider =
        KorraOnboardingActivityModule_ProvideEnvironmentServiceFactory.create(
            builder.korraOnboardingActivityModule, providesKorraOnBoardingActivityProvider);

    // Needs the device repository, user repository and environment service providers, so it must
    // come after all three are assigned.
    this.provideKorraOnboardingUseCaseProvider =
        KorraOnboardingActivityModule_ProvideKorraOnboardingUseCaseFactory.create(
            builder.korraOnboardingActivityModule,
            provideDeviceRepositoryProvider,
            provideUserRepositoryProvider,
            provideEnvironmentServiceProvider);

    this.providePresenterProvider =
        KorraOnboardingActivityModule_ProvidePresenterFactory.create(
            builder.korraOnboardingActivityModule, provideKorraOnboardingUseCaseProvider);

    // The no-op injector leaves the fragment's supertype members alone; only the presenter is
    // supplied.
    this.korraOnBoardingFragmentMembersInjector =
        KorraOnBoardingFragment_MembersInjector.create(
            MembersInjectors.noOp(), providePresenterProvider);

    // Shares providePresenterProvider with the fragment injector, but each injection calls get
    // separately and so builds a separate presenter.
    this.korraOnBoardingActivityMembersInjector =
        KorraOnBoardingActivity_MembersInjector.create(
            MembersInjectors.noOp(), providePresenterProvider);
  }

  @Override
  public void inject(KorraOnBoardingFragment korraOnBoardingFragment) {
    korraOnBoardingFragmentMembersInjector.injectMembers(korraOnBoardingFragment);
  }

  @Override
  public void inject(KorraOnBoardingActivity korraOnBoardingActivity) {
    korraOnBoardingActivityMembersInjector.injectMembers(korraOnBoardingActivity);
  }

  public static final class Builder {
    private KorraOnboardingActivityModule korraOnboardingActivityModule;

    private Builder() {}

    public KorraOnboardingActivityComponent build() {
      // Unlike the environment component, there is no default module, because only the caller can
      // supply the activity it wraps.
      if (korraOnboardingActivityModule == null) {
        throw new IllegalStateException("korraOnboardingActivityModule must be set");
      }
      return new DaggerKorraOnboardingActivityComponent(this);
    }

    public Builder korraOnboardingActivityModule(
        KorraOnboardingActivityModule korraOnboardingActivityModule) {
      // Null fails here with NullPointerException, while an omitted call fails later in build()
      // with IllegalStateException.
      if (korraOnboardingActivityModule == null) {
        throw new NullPointerException("korraOnboardingActivityModule");
      }
      this.korraOnboardingActivityModule = korraOnboardingActivityModule;
      return this;
    }
  }
}
