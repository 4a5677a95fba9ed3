/*
 * Supplies PerformanceChecker's three builder fields from the component's providers. Each provider
 * is wrapped in a DoubleCheckLazy, so a builder is created on the first get() and the same
 * instance is returned afterwards. That is what lets the checker's accessors set a listener once
 * and keep it.
 */
package com.selrovik.wd2go.analytics.performance;

import dagger.MembersInjector;
import dagger.internal.DoubleCheckLazy;

import javax.inject.Provider;

public final class PerformanceChecker_MembersInjector implements MembersInjector<PerformanceChecker> {
  private final Provider<UploadMetricBuilder> mUploadMetricBuilderProvider;
  private final Provider<MediaTabsMetricBuilder> mMediaTabsMetricBuilderProvider;
  private final Provider<DeviceStatusMetricBuilder> mDeviceStatusMetricBuilderProvider;

  public PerformanceChecker_MembersInjector(Provider<UploadMetricBuilder> mUploadMetricBuilderProvider, Provider<MediaTabsMetricBuilder> mMediaTabsMetricBuilderProvider, Provider<DeviceStatusMetricBuilder> mDeviceStatusMetricBuilderProvider) {  
    this.mUploadMetricBuilderProvider = mUploadMetricBuilderProvider;
    this.mMediaTabsMetricBuilderProvider = mMediaTabsMetricBuilderProvider;
    this.mDeviceStatusMetricBuilderProvider = mDeviceStatusMetricBuilderProvider;
  }

  @Override
  public void injectMembers(PerformanceChecker instance) {
    // A null target fails at once with a NullPointerException rather than on the first field
    // write.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // A new Lazy is made per injection. The checker injects only once, so its builders stay fixed
    // for its lifetime.
    instance.mUploadMetricBuilder = DoubleCheckLazy.create(mUploadMetricBuilderProvider);
    instance.mMediaTabsMetricBuilder = DoubleCheckLazy.create(mMediaTabsMetricBuilderProvider);
    instance.mDeviceStatusMetricBuilder = DoubleCheckLazy.create(mDeviceStatusMetricBuilderProvider);
  }

  /**
   * Static factory taking the same three providers as the constructor, in the same order.
   */
  public static MembersInjector<PerformanceChecker> create(Provider<UploadMetricBuilder> mUploadMetricBuilderProvider, Provider<MediaTabsMetricBuilder> mMediaTabsMetricBuilderProvider, Provider<DeviceStatusMetricBuilder> mDeviceStatusMetricBuilderProvider) {  
      return new PerformanceChecker_MembersInjector(mUploadMetricBuilderProvider, mMediaTabsMetricBuilderProvider, mDeviceStatusMetricBuilderProvider);
  }
}
