/*
 * A subclass of ThreadSafeClientHttpClient that only pins behavior. The timeouts go straight to
 * the base constructor, and execute and executeGet delegate to the base overloads that take an
 * extra flag, always passing false.
 */
package com.selrovik.wd2go.network;

import com.selrovik.wd2go.http.ThreadSafeClientHttpClient;
import com.selrovik.wd2go.http.WdHttpResponse;

import java.io.IOException;
import java.util.Map;

import org.apache.http.client.methods.HttpRequestBase;

public class OrionCatalogServerHttpClient extends ThreadSafeClientHttpClient {

    public OrionCatalogServerHttpClient(int connectionTimeoutMs, int socketTimeoutMs) {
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
