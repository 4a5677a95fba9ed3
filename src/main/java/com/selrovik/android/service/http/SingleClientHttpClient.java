/*
 * Runs at most one request at a time over Apache HttpClients built on first use, one that verifies
 * certificates and one that does not. A one-permit semaphore is taken in execute. Once a response
 * exists, the permit is held until that response's release(); a failed execute gives it back at
 * once. Waiting for the permit is bounded by the connection timeout, after which execute throws
 * NoLockException.
 */
package com.selrovik.android.service.http;

import com.selrovik.android.domain.util.Log;
import com.selrovik.android.service.core.NoLockException;
import com.selrovik.android.service.security.IgnoreCertSSLSocketFactory;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpProtocolParams;

public class SingleClientHttpClient extends AbstractHttpClient {

	private static final String tag = Log.getTag(SingleClientHttpClient.class);
	
	private DefaultHttpClient mHttpClient;
	private DefaultHttpClient mIgnoreCertHttpClient;
	/**
	 * One permit: a second execute waits until the first response is released or
	 * mConnectionTimeout ms pass.
	 */
	private final Semaphore mSemaphore = new Semaphore(1);
	
	public SingleClientHttpClient(int connectionTimeout, int scoketTimeout) {
		
		super(connectionTimeout, scoketTimeout);
	}

	@Override	
	public synchronized HttpClient getHttpClient() {

		// Built on first call under this object's lock, so concurrent callers get the same
		// instance.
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
		// Only the https scheme differs between the two clients; http always uses the plain socket
		// factory on port 80.
		schemeRegistry.register(new Scheme("https", verifySSL ? SSLSocketFactory.getSocketFactory() : new IgnoreCertSSLSocketFactory(), 443));
		
		final ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);		
		final DefaultHttpClient httpClient = new DefaultHttpClient(connectionManager, params);
		
		try {
			// A failure to set the user agent is only logged, and the client is still returned.
			httpClient.getParams().setParameter(HttpProtocolParams.USER_AGENT, "Android WD My Cloud: 4.3.0, " + System.getProperty("http.agent"));
		} catch (Exception e) {
			Log.w(tag, "USER_AGENT exception", e);
		}
		
		return httpClient;
	}
	
	@Override	
	public WdHttpResponse execute(HttpRequestBase httpRequestBase, Map<String, String> httpParams) throws IOException {

		if(!retryLock()) {
			throw new NoLockException();
		}

		// executed is set only after super.execute returns, so any exception, checked or not,
		// frees the permit in finally; on success the permit passes to the response.
		boolean executed = false;
		try {
		
			final WdHttpResponse response = super.execute(httpRequestBase, httpParams);
			executed = true;
			return response;
			
		} finally {
			if(!executed) {
				unlock();
			}
		}
	}
	
	public boolean retryLock() {

		try {
			
			// Returns false on timeout. An interrupt is logged and also yields false, which
			// execute turns into NoLockException.
			return mSemaphore.tryAcquire(mConnectionTimeout, TimeUnit.MILLISECONDS);
			
		} catch (InterruptedException ex) {
		
			Log.i(tag, ex.getMessage(), ex);
		}
		
		return false;
	}
	
	public void unlock() {

		try {
			
			// Must run once per acquired permit, because Semaphore.release adds a permit even when
			// none is held, and an extra call would let two requests run together.
			mSemaphore.release();
			
		} catch(Exception e) {
			
			Log.e(tag, e.getMessage(), e);
		}
	}
	
	@Override
	protected WdHttpResponse createWdHttpResponse(HttpRequest rquest, HttpResponse response) {
		
		return new SingleClientHttpResponse(rquest, response);
	}


	@Override
	public SingleClientHttpClient clone() {
		
		final SingleClientHttpClient client = new SingleClientHttpClient(mConnectionTimeout, mSocketTimeout); 

		final DefaultHttpClient httpClient = mIgnoreCertHttpClient;

		if(httpClient != null) {
			
			final CookieStore cookieStore = httpClient.getCookieStore();
			// The new client's non-verifying HttpClient has to be built before its cookie store
			// can be set; the verifying client's cookies are not carried over.
			client.getHttpClientWithoutCertVerification();
			client.mIgnoreCertHttpClient.setCookieStore(cookieStore);
		}
		
		return client;
	}	

	
	public class SingleClientHttpResponse extends AbstractHttpResponseImpl {

		protected final  AtomicBoolean mReleased = new AtomicBoolean(false);
			
		private SingleClientHttpResponse(HttpRequest rquest, HttpResponse response) {
			
			super(SingleClientHttpClient.this, rquest, response);
		}

		
		@Override
		public void release() {
	
			// compareAndSet makes every release() after the first do nothing, so the permit is
			// returned only once.
			if(mReleased.compareAndSet(false, true)) {
				
				super.release();
				
				SingleClientHttpClient.this.unlock();
			}
		}
	}
}
