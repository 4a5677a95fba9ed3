/*
 * Checks that UploadMetricBuilder.to picks the metric that later calls write to: after
 * to("b").fileSize(2) and then to("a").fileSize(1), mMetrics keeps 1 under a and 2 under b.
 */
package com.selrovik.wd2go.analytics.performance;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UploadMetricBuilderTest {

    @Test
    public void goingBackToAnIdNoThreadHoldsWritesToThatMetric() {
        UploadMetricBuilder builder = new UploadMetricBuilder(null, null);
        builder.to("a");
        builder.to("b").fileSize(2);
        builder.to("a").fileSize(1);
        assertEquals(1, builder.mMetrics.get("a").mFileSizeBytes);
        assertEquals(2, builder.mMetrics.get("b").mFileSizeBytes);
    }
}
