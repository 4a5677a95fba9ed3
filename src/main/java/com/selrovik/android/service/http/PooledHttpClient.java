/*
 * Spreads requests over a fixed set of SingleClientHttpClient instances held in a free queue and a
 * used queue, both guarded by this object's monitor. execute moves a client from free to used,
 * runs the request on it and returns a wrapper whose release() moves the client back. An
 * IOException during the request moves it back at once. After a login request, the cookie store of
 * the client that logged in is set on every other pooled client, so all of them share one session.
 */
package com.selrovik.android.service.http;

import com.selrovik.android.domain.util.Log;

import java.io.IOException;
import java.net.URI;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;

public class PooledHttpClient extends AbstractHttpClient {

	private static final String tag = Log.getTag(PooledHttpClient.class);
	
	private final Queue<AbstractHttpClient> mFreeQueue; 
	private final Queue<AbstractHttpClient> mUsedQueue;
	
	/**
	 * Fixed at construction; zero leaves the free queue empty, so every execute throws an
	 * IOException.
	 */
	private int mPoolSize;
	
	public PooledHttpClient(int connectionTimeout, int scoketTimeout, int poolSize) {
		
		super(connectionTimeout, scoketTimeout);

		mPoolSize = poolSize;

		mFreeQueue = new LinkedList<AbstractHttpClient>();
		mUsedQueue = new LinkedList<AbstractHttpClient>();

		for(int i = 0; i < mPoolSize; i++) {
			
			final AbstractHttpClient client = new SingleClientHttpClient(connectionTimeout, scoketTimeout);
			mFreeQueue.add(client);
		}
	}


	@Override
	public HttpClient getHttpClient() {
		// NOT SUPPORTED
		Log.e(tag, "can not invoke getHttpClient() method!");
		// Only peeks, so the client is not moved to the used queue; null when every pooled client
		// is in use.
		final AbstractHttpClient client = peekWdHttpClient();
		return client == null ? null : client.getHttpClient();
	}

	@Override
	public HttpClient getHttpClientWithoutCertVerification() {
		// NOT SUPPORTED
		Log.e(tag, "can not invoke getHttpClient() method!");
		final AbstractHttpClient client = peekWdHttpClient();
		return client == null ? null : client.getHttpClientWithoutCertVerification();
	}

	private synchronized AbstractHttpClient peekWdHttpClient() {
		return mFreeQueue.peek();
	}

	
	private synchronized AbstractHttpClient getWdHttpClient() {

		// Does not wait: with all clients in use it returns null, which execute turns into an
		// IOException. Example: with a pool of 2 and two unreleased responses, the third call
		// fails at once.
		if(mFreeQueue.size() > 0) {

			final AbstractHttpClient client = mFreeQueue.remove();
			mUsedQueue.add(client);
			return client;
		}
		
		return null;
	}

	@Override
	public WdHttpResponse execute(HttpRequestBase httpRequestBase, Map<String, String> httpParams) throws IOException {

		URI uri = httpRequestBase.getURI();

		AbstractHttpClient client = getWdHttpClient();

		if(client == null)
			throw new IOException("httpClient is NULL!");	
		
		WdHttpResponse res;
		try {
			res = client.execute(httpRequestBase, httpParams);
		} catch (IOException e) {
			// Without this the client would stay in the used queue for good, shrinking the usable
			// pool by one.
			synchronized (this) {
				mUsedQueue.remove(client);
				mFreeQueue.add(client);
			}
			throw e;
		}

		// after a login, share the session cookies with every pooled client
		if(uri.getPath().contains("/api/1.0/rest/login")) {
			
			// The store comes from the client's verifying HttpClient (getHttpClient), and that
			// same store object is set on the verifying clients of all the others, free or in use.
			CookieStore cookieStore = ((org.apache.http.impl.client.AbstractHttpClient)client.getHttpClient()).getCookieStore();
			
			synchronized (this) {
				
				for(AbstractHttpClient cli : mUsedQueue) {
					
					if(cli == client)
						continue;
					((org.apache.http.impl.client.AbstractHttpClient)cli.getHttpClient()).setCookieStore(cookieStore);
				}
				
				for(AbstractHttpClient cli : mFreeQueue) {
					((org.apache.http.impl.client.AbstractHttpClient)cli.getHttpClient()).setCookieStore(cookieStore);
				}
			}
		}
		
		// The pooled client stays in the used queue until the caller releases this wrapper.
		return new PooledClientHttpResponse(client, httpRequestBase, res);
	}

	@Override
	protected WdHttpResponse createWdHttpResponse(HttpRequest rquest, HttpResponse response) {
		
		// NOT SUPPORTED
		Log.e(tag, "can not invoke createWdHttpResponse() method!");
		// Returns null, because responses here are only built by execute wrapping the pooled
		// client's response.
		return null;
	}

	
	/**
	 * Returns this same pool rather than a copy.
	 */
	@Override
	public PooledHttpClient clone() {
		
		// NOT SUPPORTED
		return this;
	}
	
	
	public class PooledClientHttpResponse extends AbstractHttpResponseImpl {

		private WdHttpResponse mWdHttpResponse;
		
		private PooledClientHttpResponse(final AbstractHttpClient httpClient, final HttpRequest request, final WdHttpResponse wdHttpResponse) {
			
			super(httpClient, request, wdHttpResponse.mResponse);

			mWdHttpResponse = wdHttpResponse;
		}

		@Override
		public void release() {
			
			// The inner response is released first, then the client goes back to the free queue
			// under the pool's lock, and only then does the superclass remove this wrapper from
			// the client's response list.
			mWdHttpResponse.release();
			
			synchronized (PooledHttpClient.this) {
				
				mUsedQueue.remove(this.mHttpClient);
				mFreeQueue.add(this.mHttpClient);
				
				if(Log.DEBUG.get()) {
					Log.d(tag, "----------> PooledClientHttpResponse release(" + mFreeQueue.size() +") <----------");
				}			
			}
			
			super.release();
		}
		
	}
}
