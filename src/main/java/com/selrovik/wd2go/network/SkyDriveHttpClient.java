/*
 * An HTTP client built on the thread-safe client that passes its two timeouts to the parent and
 * sends every two-argument execute through the parent's three-argument form with false.
 */
package com.selrovik.wd2go.network;

import com.selrovik.wd2go.http.ThreadSafeClientHttpClient;
import com.selrovik.wd2go.http.WdHttpResponse;

import java.io.IOException;
import java.util.Map;

import org.apache.http.client.methods.HttpRequestBase;

public class SkyDriveHttpClient extends ThreadSafeClientHttpClient {

    public SkyDriveHttpClient(int connTimeout, int soTimeout) {
        super(connTimeout, soTimeout);
    }

    @Override
    public WdHttpResponse execute(HttpRequestBase request,
                                  Map<String, String> headers) throws IOException {
        // The flag is fixed at false, so requests made through this class never use the parent's
        // other setting.
        return super.execute(request, headers, false);
    }
}
