/*
 * Writes a 10,000-byte multipart upload body into memory and checks that the progress listener
 * sees growing running totals that end at the full written size. It then swaps in a listener that
 * throws CancelledException and expects writeTo to fail with an IOException that wraps it, so a
 * cancel raised in the listener aborts the write.
 */
package com.selrovik.wd2go.core.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.selrovik.wd2go.core.OrionDeviceAgent.CancelledException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MultipartEntityWithProgressListenerTest {

    @Test
    public void reportsRunningTotalsAndStopsWhenCancelled() throws Exception {
        MultipartEntityWithProgressListener entity = new MultipartEntityWithProgressListener(
                HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));
        // The part holds 10,000 zero bytes, and the boundary and part headers make the written
        // body larger than that, which the first assertion checks.
        entity.addPart("uploadedfile", new ByteArrayBody(new byte[10000], "photo.jpg"));
        final List<Long> totals = new ArrayList<Long>();
        entity.setProgressListener(new MultipartEntityWithProgressListener.ProgressListener() {
            public void onTransferred(long num) {
                totals.add(num);
            }
        });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        entity.writeTo(out);
        assertTrue(out.size() > 10000);
        // The last total equals everything written, so the listener gets cumulative counts rather
        // than per-write sizes, and a smaller first total shows it was called more than once.
        assertEquals(out.size(), (long) totals.get(totals.size() - 1));
        assertTrue(totals.get(0) < totals.get(totals.size() - 1));

        entity.setProgressListener(new MultipartEntityWithProgressListener.ProgressListener() {
            public void onTransferred(long num) throws CancelledException {
                throw new CancelledException(num);
            }
        });
        try {
            entity.writeTo(new ByteArrayOutputStream());
            fail();
        } catch (IOException e) {
            // The listener may throw only CancelledException, so writeTo surfaces it as the cause
            // of an IOException.
            assertTrue(e.getCause() instanceof CancelledException);
        }
    }
}
