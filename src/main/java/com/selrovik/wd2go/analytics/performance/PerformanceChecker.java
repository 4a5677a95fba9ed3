/*
 * Turns finished performance metrics into analytics events. One lazily created instance injects
 * three lazy metric builders through a shared component. Each builder accessor registers this
 * instance as the builder's listener before returning it, so a built metric comes back through
 * onMetricComplete. That callback picks a report method by the metric's type and logs a parameter
 * map through WDAnalytics. Callers must go through getInstance so that injection runs before any
 * builder field is read.
 */
package com.selrovik.wd2go.analytics.performance;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.selrovik.wd2go.analytics.WDAnalytics;
import com.selrovik.wd2go.analytics.performance.internal.DaggerPerformanceCheckerComponent;
import com.selrovik.wd2go.analytics.performance.internal.PerformanceCheckerComponent;
import com.selrovik.wd2go.analytics.performance.internal.PerformanceCheckerModule;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import dagger.Lazy;

import java.util.HashMap;
import java.util.Map;

public class PerformanceChecker implements MetricBuilderListener{

    private static final String TAG = Log.getTag(PerformanceChecker.class);
    private static PerformanceCheckerComponent sComponent;
    /**
     * Filled in by injection in init and null until then, so the accessors below rely on
     * getInstance having run first.
     */
    protected Lazy<UploadMetricBuilder> mUploadMetricBuilder;
    protected Lazy<MediaTabsMetricBuilder> mMediaTabsMetricBuilder;
    protected Lazy<DeviceStatusMetricBuilder> mDeviceStatusMetricBuilder;
    private boolean mInitialized;
    /**
     * Bytes per mebibyte (2^20). Sizes are divided by it with integer division, so 3,500,000 bytes
     * becomes 3.
     */
    private static final long MEGABYTE = 1048576;

    private PerformanceChecker() {
    }
    
    /**
     * @return Singleton instance of {@link PerformanceChecker}
     */
    public static PerformanceChecker getInstance() {
        // The holder class creates the instance the first time it is touched. init is guarded by
        // mInitialized, so injection only happens on the first call.
        PerformanceCheckerLoader.INSTANCE.init();
        return PerformanceCheckerLoader.INSTANCE;
    }

    public UploadMetricBuilder uploadMetricBuilder() {
        // The listener is set only when none is set yet, so a listener placed elsewhere is kept.
        // DoubleCheckLazy returns the same builder on every get(), so the registration sticks.
        if (mUploadMetricBuilder.get().getListener() == null) {
            mUploadMetricBuilder.get().setListener(this);
        }
        return mUploadMetricBuilder.get();
    }
    
    /**
     * Same listener wiring as uploadMetricBuilder, applied to the media-tab builder.
     */
    public MediaTabsMetricBuilder mediaTabsMetricBuilder() {
        if (mMediaTabsMetricBuilder.get().getListener() == null) {
            mMediaTabsMetricBuilder.get().setListener(this);
        }
        return mMediaTabsMetricBuilder.get();
    }
    
    public DeviceStatusMetricBuilder deviceStatusMetricBuilder() {
        if (mDeviceStatusMetricBuilder.get().getListener() == null) {
            mDeviceStatusMetricBuilder.get().setListener(this);
        }
        return mDeviceStatusMetricBuilder.get();
    }

    @Override
    public void onMetricComplete(BaseMetric metric) {
        // Dispatch is by runtime type. A metric of any other type, including MediaTabsMetric,
        // produces no event.
        if (metric instanceof UploadMetric) {
            reportUploadMetric((UploadMetric)metric);
        } else if (metric instanceof DeviceStatusMetric) {
            reportDeviceStatusMetric((DeviceStatusMetric)metric);
        }

    }

    private void reportUploadMetric(UploadMetric metric) {
        Map<String, String> params = new HashMap<String, String>();
        // The whole event is skipped when the connection status is null or empty.
        if (!TextUtils.isEmpty(metric.getLocalDeviceCommunicationStatus())) {
            // The size is reduced to whole megabytes before it is grouped.
            params.put("FileSize", StringUtils.groupUploadFile((metric.mFileSizeBytes / MEGABYTE)));
            params.put("ClientConnectionMode", metric.getLocalDeviceCommunicationStatus());
            WDAnalytics.logEvent("FileUpload", params);
        }
    }

    @SuppressWarnings("unused")
    private void reportMediaTabsMetric(MediaTabsMetric metric) {

        // Network is added first, then the raw response time and its bucket from group(), then the
        // request settings packed into one string; for example, dirs true and files false give
        // dirs=1;files=0.
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        populateNetworkAwareMetric(metric, params);
        params.put("metadb_api_response_time_ms", String.valueOf(metric.getMetadbApiResponseTimeMs()));
        params.put("metadb_api_response_time_ms_range", group(metric.getMetadbApiResponseTimeMs()));
        params.put("metadb_api_request_params",
                String.format("type=%s;dirs=%s;files=%s;recursive=%s;category=%s",
                        metric.mType,
                        encodeBoolean(metric.mDirs),
                        encodeBoolean(metric.mFiles),
                        encodeBoolean(metric.mRecursive),
                        metric.mCategory));

        WDAnalytics.logEvent("Perf Media Tabs", params);
    }

    private void reportDeviceStatusMetric(DeviceStatusMetric metric) {

        Map<String, String> params = new HashMap<String, String>();
        // Each parameter is added only when its source is present, so the event can carry an empty
        // map.
        if (metric.getLocalDeviceCommunicationStatus() != null) {
            params.put("ConnectionMode", metric.getLocalDeviceCommunicationStatus());
        }
        if (metric.mMediaType != null) {
            params.put("Type", metric.getMediaType());
            params.put("FileSize", StringUtils.groupUploadFile((metric.fileSizeBytes / MEGABYTE)));
        }
        if (!(metric.mEventTitle == "SignInType")) {
            populateNetworkAwareMetric(metric, params);
        }

        WDAnalytics.logEvent(metric.getEventTitle(), params);
    }

    /**
     * mOnLan true gives Network=LAN, and false gives WAN.
     */
    private void populateNetworkAwareMetric(NetworkAwareMetric metric, Map<String, String> params) {
        params.put("Network", metric.mOnLan ? "LAN" : "WAN");
    }

    public PerformanceCheckerComponent getComponent() {
        // The component is static, built once and then shared; init calls it before any injection.
        if (sComponent == null) {
            sComponent = DaggerPerformanceCheckerComponent.builder()
                .performanceCheckerModule(new PerformanceCheckerModule())
                .build();
        }
        return sComponent;
    }

    private void init() {
        if(!mInitialized) {
            getComponent().inject(this);
            mInitialized = true;
        }
    }

    private static class PerformanceCheckerLoader {
        private static final PerformanceChecker INSTANCE = new PerformanceChecker();
    }
    
    /**
     * Default bucketing uses a 50 ms base with ranges that double, capped at step 30.
     */
    private String group(long value) {
        return group(value, (byte) 5, (byte) 1, 30);
    }

    private String group(long value, byte startValue, byte multiplier, int maxValue) {

        // minRange is startValue * 10^multiplier, which is 50 for the defaults. rangeStep is the
        // bit length of value/minRange, so each range doubles. For 120: 120/50 = 2, bit length 2,
        // giving [100-200). For 30: 30/50 = 0, bit length 0, giving [0-50), because 2^-1 truncates
        // to 0.
        int minRange = (int) (startValue * Math.pow(10, multiplier));
        long rangeStepRaw = value / minRange;
        int rangeStep = 32 - Integer.numberOfLeadingZeros((int) rangeStepRaw);

        // A step above maxValue collapses into one open-ended ">=" label.
        if (rangeStep > maxValue) {
            return ">=" + ((int) Math.pow(2, maxValue)) * minRange;
        } else {
            int rangeStart = ((int) Math.pow(2, rangeStep - 1)) * minRange;
            int rangeEnd = ((int) Math.pow(2, rangeStep)) * minRange;
            return String.format("[%s-%s)", rangeStart, rangeEnd);
        }
    }

    /**
     * Writes true as 1 and false as 0 in the packed request string.
     */
    private String encodeBoolean(boolean value) {
        return value ? "1" : "0";
    }
}
