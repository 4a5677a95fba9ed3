/*
 * Configures a ThreadSafeClientHttpClient with the given connection and socket timeouts. Every
 * request and every GET goes through the base overloads with the extra flag fixed to false; what
 * that flag does is decided in the base class.
 */
package com.selrovik.wd2go.network;

import com.selrovik.wd2go.http.ThreadSafeClientHttpClient;
import com.selrovik.wd2go.http.WdHttpResponse;

import java.io.IOException;
import java.util.Map;

import org.apache.http.client.methods.HttpRequestBase;

public class ITunesHttpClient extends ThreadSafeClientHttpClient {

    public ITunesHttpClient(int connectionTimeoutMs, int socketTimeoutMs) {
        super(connectionTimeoutMs, socketTimeoutMs);
    }

    @Override
    public WdHttpResponse execute(HttpRequestBase request,
                                  Map<String, String> headers) throws IOException {
        return super.execute(request, headers, false);
    }

    @Override
    public WdHttpResponse executeGet(String url) throws IOException {
        return super.executeGet(url, false);
    }
}
