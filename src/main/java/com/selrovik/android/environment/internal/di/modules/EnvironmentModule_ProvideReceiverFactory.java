/*
 * Supplies a LocalReceiver for injection. Each get calls EnvironmentModule.provideReceiver afresh,
 * with no caching here, and rejects a null result.
 */
package com.selrovik.android.environment.internal.di.modules;

import com.selrovik.android.environment.receiver.LocalReceiver;

import dagger.internal.Factory;

public final class EnvironmentModule_ProvideReceiverFactory implements Factory<LocalReceiver> {
  private final EnvironmentModule module;

  public EnvironmentModule_ProvideReceiverFactory(EnvironmentModule module) {
    this.module = module;
  }

  @Override
  public LocalReceiver get() {
    LocalReceiver provided = module.provideReceiver();
    // A null from the module fails here, before it can reach an injected field.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<LocalReceiver> create(EnvironmentModule module) {
    return new EnvironmentModule_ProvideReceiverFactory(module);
  }
}
