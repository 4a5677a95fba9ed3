/*
 * Dagger members injector for HealthChecker: on each injectMembers call it writes a value from its
 * provider into the instance's mConnReportMgr field, and it rejects a null instance with a
 * NullPointerException.
 */
package com.selrovik.wd2go.analytics.health;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class HealthChecker_MembersInjector implements MembersInjector<HealthChecker> {
  private final Provider<ConnectivityReportManager> mConnReportMgrProvider;

  public HealthChecker_MembersInjector(Provider<ConnectivityReportManager> mConnReportMgrProvider) {  
    this.mConnReportMgrProvider = mConnReportMgrProvider;
  }

  @Override
  public void injectMembers(HealthChecker instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The provider is asked again on every call, so its scoping decides whether checkers share one
    // manager.
    instance.mConnReportMgr = mConnReportMgrProvider.get();
  }

  public static MembersInjector<HealthChecker> create(Provider<ConnectivityReportManager> mConnReportMgrProvider) {  
      return new HealthChecker_MembersInjector(mConnReportMgrProvider);
  }
}
