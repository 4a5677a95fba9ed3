/*
 * Has the same shape as the other clients in this package, but execute and executeGet forward to
 * the base overloads with the extra flag set to true. It is the only client shown here that passes
 * true.
 */
package com.selrovik.wd2go.network;

import com.selrovik.wd2go.http.ThreadSafeClientHttpClient;
import com.selrovik.wd2go.http.WdHttpResponse;

import java.io.IOException;
import java.util.Map;

import org.apache.http.client.methods.HttpRequestBase;

public class NoAuthenticationOpenHttpClient extends ThreadSafeClientHttpClient {

    public NoAuthenticationOpenHttpClient(int connectionTimeoutMs, int socketTimeoutMs) {
        super(connectionTimeoutMs, socketTimeoutMs);
    }

    @Override
	public WdHttpResponse execute(HttpRequestBase request,
			Map<String, String> headers) throws IOException {
		return super.execute(request, headers, true);
	}
	
	@Override
	public WdHttpResponse executeGet(String url) throws IOException {
		return super.executeGet(url, true);
	}
}
