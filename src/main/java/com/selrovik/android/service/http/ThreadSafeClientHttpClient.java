/*
 * Builds two Apache HttpClients on first use, one verifying certificates and one not, each on a
 * thread-safe connection manager, and adds no lock of its own around requests. Responses register
 * with this client and need no extra step on release. saveCurrentCookies puts the non-verifying
 * client's cookie store into a fresh shared context. clone starts over with the same timeouts and
 * carries no cookies.
 */
package com.selrovik.android.service.http;

import com.selrovik.android.domain.util.Log;
import com.selrovik.android.service.security.IgnoreCertSSLSocketFactory;

import java.util.List;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;

public class ThreadSafeClientHttpClient extends AbstractHttpClient {

	private static final String tag = Log.getTag(ThreadSafeClientHttpClient.class);
	
	private DefaultHttpClient mHttpClient;
	private DefaultHttpClient mIgnoreCertHttpClient;
	
	public ThreadSafeClientHttpClient(int connectionTimeout, int scoketTimeout) {
		
		super(connectionTimeout, scoketTimeout);
	}

	@Override	
	public synchronized HttpClient getHttpClient() {

		// Created under this object's lock on the first call and reused afterwards.
		if(mHttpClient == null) {
			mHttpClient = createHttpClient(true);
		}
		
		return mHttpClient;
	}

	@Override
	public synchronized HttpClient getHttpClientWithoutCertVerification() {

		if(mIgnoreCertHttpClient == null) {
			mIgnoreCertHttpClient = createHttpClient(false);
		}
		
		return mIgnoreCertHttpClient;
	}
	
	private DefaultHttpClient createHttpClient(boolean verifySSL) {
		
		final SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", verifySSL ? SSLSocketFactory.getSocketFactory() : new IgnoreCertSSLSocketFactory(), 443)); // <-- HTTPS request verifies SSL cert only when verifySSL is set
		
		// ThreadSafeClientConnManager lets many threads share one HttpClient; params come from the
		// superclass.
		final ClientConnectionManager clientConnectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
		
		final DefaultHttpClient httpClient = new DefaultHttpClient(clientConnectionManager, params);
		
		try {
			httpClient.getParams().setParameter(HttpProtocolParams.USER_AGENT, "Android WD My Cloud: 4.3.0, " + System.getProperty("http.agent"));
		} catch (Exception e) {
			Log.w(tag, "USER_AGENT exception", e);
		}
		
		return httpClient;
	}
	
	@Override
	protected WdHttpResponse createWdHttpResponse(HttpRequest rquest, HttpResponse response) {
		
		return new ThreadSafeHttpResponse(rquest, response);
	}


	@Override
	public ThreadSafeClientHttpClient clone() {
		
		// Unlike SingleClientHttpClient.clone, no cookie store is carried over.
		return new ThreadSafeClientHttpClient(mConnectionTimeout, mSocketTimeout);		
	}	

	public void saveCurrentCookies() {
		CookieStore cookieStore = null;
		// Only the non-verifying client's cookies are saved; if that client was never built,
		// localContext is left unchanged.
		DefaultHttpClient httpClient = mIgnoreCertHttpClient;
		if (httpClient != null) {
			cookieStore = httpClient.getCookieStore();
		}
		if (cookieStore != null) {
			List<Cookie> cookies = cookieStore.getCookies();

			// Each cookie is written to the log at warning level before being saved.
			for (Cookie c : cookies) {
				Log.w(tag, "cook: " + c);
			}

			// Replaces any context saved by an earlier call.
			localContext = new BasicHttpContext();
			localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
		}
	}


	public class ThreadSafeHttpResponse extends AbstractHttpResponseImpl {

		/**
		 * Registers with the enclosing client through the superclass; release() needs no override,
		 * since this client holds no lock to return.
		 */
		private ThreadSafeHttpResponse(HttpRequest rquest, HttpResponse response) {
			
			super(ThreadSafeClientHttpClient.this, rquest, response);
		}
	}
}
