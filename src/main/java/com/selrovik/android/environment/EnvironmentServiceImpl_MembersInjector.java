/*
 * Fills the mLocalBroadcastReceiver field of an EnvironmentServiceImpl from a Provider. Each
 * injectMembers call asks the provider again, so whether services share one receiver depends on
 * that provider.
 */
package com.selrovik.android.environment;

import com.selrovik.android.environment.receiver.LocalReceiver;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class EnvironmentServiceImpl_MembersInjector
    implements MembersInjector<EnvironmentServiceImpl> {
  private final Provider<LocalReceiver> mLocalBroadcastReceiverProvider;

  public EnvironmentServiceImpl_MembersInjector(
      Provider<LocalReceiver> mLocalBroadcastReceiverProvider) {
    this.mLocalBroadcastReceiverProvider = mLocalBroadcastReceiverProvider;
  }

  @Override
  public void injectMembers(EnvironmentServiceImpl instance) {
    // A null target fails at once with NullPointerException instead of leaving the field unset.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mLocalBroadcastReceiver = mLocalBroadcastReceiverProvider.get();
  }

  public static MembersInjector<EnvironmentServiceImpl> create(
      Provider<LocalReceiver> mLocalBroadcastReceiverProvider) {
    return new EnvironmentServiceImpl_MembersInjector(mLocalBroadcastReceiverProvider);
  }
}
