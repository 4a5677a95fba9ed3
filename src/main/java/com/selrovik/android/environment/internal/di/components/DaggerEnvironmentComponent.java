/*
 * Fills the injected members of an EnvironmentServiceImpl using an EnvironmentModule. The Builder
 * supplies the module, creating a default one when none was set. initialize turns that module into
 * a LocalReceiver provider and wraps it in a members injector, and inject passes each target to
 * that injector. The constructor is private, so instances come only from builder() or create().
 */
package com.selrovik.android.environment.internal.di.components;

import com.selrovik.android.environment.EnvironmentServiceImpl;
import com.selrovik.android.environment.EnvironmentServiceImpl_MembersInjector;
import com.selrovik.android.environment.internal.di.modules.EnvironmentModule;
import com.selrovik.android.environment.internal.di.modules.EnvironmentModule_ProvideReceiverFactory;
import com.selrovik.android.environment.receiver.LocalReceiver;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DaggerEnvironmentComponent implements EnvironmentComponent {
  private Provider<LocalReceiver> provideReceiverProvider;

  private MembersInjector<EnvironmentServiceImpl> environmentServiceImplMembersInjector;

  private DaggerEnvironmentComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Shortcut for builder().build(), which relies on the Builder's default module.
   */
  public static EnvironmentComponent create() {
    return builder().build();
  }

  private void initialize(final Builder builder) {

    this.provideReceiverProvider =
        EnvironmentModule_ProvideReceiverFactory.create(builder.environmentModule);

    // Must run after the receiver provider is assigned, because the injector is built around that
    // provider; in the reverse order it would receive null.
    this.environmentServiceImplMembersInjector =
        EnvironmentServiceImpl_MembersInjector.create(provideReceiverProvider);
  }

  @Override
  public void inject(EnvironmentServiceImpl environmentServiceImpl) {
    environmentServiceImplMembersInjector.injectMembers(environmentServiceImpl);
  }

  public static final class Builder {
    private EnvironmentModule environmentModule;

    private Builder() {}

    public EnvironmentComponent build() {
      // A missing module is not an error here; a fresh EnvironmentModule is used, since it needs
      // no constructor arguments.
      if (environmentModule == null) {
        this.environmentModule = new EnvironmentModule();
      }
      return new DaggerEnvironmentComponent(this);
    }

    public Builder environmentModule(EnvironmentModule environmentModule) {
      // Rejects null right away, so build() never sees an explicitly nulled module.
      if (environmentModule == null) {
        throw new NullPointerException("environmentModule");
      }
      this.environmentModule = environmentModule;
      return this;
    }
  }
}
