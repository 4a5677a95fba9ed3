/*
 * Base for HTTP responses owned by an AbstractHttpClient. Constructing one registers it with its
 * client. release() logs the request URI when debug logging is on, releases the response through
 * the superclass and then unregisters it from the client.
 */
package com.selrovik.wd2go.http;

import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.net.URI;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public abstract class AbstractHttpResponseImpl extends WdHttpResponse {

	private static final String tag = Log.getTag(AbstractHttpResponseImpl.class);

	protected final AbstractHttpClient mHttpClient;

	AbstractHttpResponseImpl(AbstractHttpClient httpClient, HttpRequest aRequest, HttpResponse response) {
		super(aRequest, response);
		this.mHttpClient = httpClient;

		mHttpClient.addWdResponse(this);
	}

	@Override
	public void release() {
		// The cast requires mRequest to be an HttpRequestBase, otherwise release throws
		// ClassCastException before anything is released.
		URI uri = ((HttpRequestBase) mRequest).getURI();
		StringUtils.isIp(uri.getHost());
		if (Log.DEBUG.get()) {
			// URIs containing "password" are left out of the debug log so that credentials in a
			// query string are not written.
			boolean isPassword = uri != null && uri.toString().contains("password");
			if (!isPassword) {
				Log.d(tag, "RELEASE >>> " + uri);
			}
		}

		super.release();

		mHttpClient.removeWdResponse(this);
	}
}
