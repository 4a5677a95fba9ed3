/*
 * Base for responses that register with the client that created them and unregister when released.
 * Release logs the request URI in debug mode, except when the URI text contains "password".
 */
package com.selrovik.android.service.http;

import com.selrovik.android.domain.util.Log;
import com.selrovik.android.domain.util.StringUtils;

import java.net.URI;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public abstract class AbstractHttpResponseImpl extends WdHttpResponse {

	private static final String tag = Log.getTag(AbstractHttpResponseImpl.class);
	
	protected final AbstractHttpClient mHttpClient;
	
	
	AbstractHttpResponseImpl(final AbstractHttpClient httpClient, final HttpRequest request, final HttpResponse response) {
		
		super(request, response);

		this.mHttpClient = httpClient;
		// Registration is paired with removeWdResponse in release(), so a response that is never
		// released is never removed.
		this.mHttpClient.addWdResponse(this);
	}

	@Override
	public void release() {

		URI uri = ((HttpRequestBase)mRequest).getURI();
		
		StringUtils.isIp(uri.getHost());
		
		if(Log.DEBUG.get()) {
		
			// URIs that carry a password are not logged
			boolean filter = false;
			if(uri != null) {
				filter = uri.toString().contains("password");
			}
					
			if(!filter) {
				Log.d(tag, "RELEASE >>> " + uri);
			}
		}
				
		// The wrapped response is released before the client drops this one from its list.
		super.release();		
		mHttpClient.removeWdResponse(this);
	}
}
