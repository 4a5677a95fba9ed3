/*
 * An AbstractHttpClient that runs one request at a time, gated by a one-permit semaphore. execute
 * takes the permit, waiting up to the connection timeout and throwing NoLockException if it
 * cannot. The permit stays taken while the returned response is open. It is returned when execute
 * produces no response, or when that response is released, at most once per response. Two
 * DefaultHttpClient instances are built lazily, one with certificate verification and one without,
 * each over its own thread-safe connection manager. clone copies the timeouts and shares the
 * cookie store of the non-verifying client.
 */
package com.selrovik.wd2go.http;

import com.selrovik.wd2go.NoLockException;
import com.selrovik.wd2go.security.IgnoreCertSSLSocketFactory;
import com.selrovik.wd2go.security.WDTrustedSSLSocketFactory;
import com.selrovik.wd2go.util.Log;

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
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.CoreProtocolPNames;

public class SingleClientHttpClient extends AbstractHttpClient {

	static private final String tag = Log.getTag(SingleClientHttpClient.class);

	private DefaultHttpClient mHttpClient;

	private DefaultHttpClient mIgnoreCertHttpClient;

	/**
	 * With one permit, each response must be released before another execute can get past
	 * retryLock.
	 */
	private final Semaphore mSemaphore = new Semaphore(1);

	public SingleClientHttpClient(int connectTimeout, int socketTimeout) {
		super(connectTimeout, socketTimeout);
	}

	@Override
	public synchronized HttpClient getHttpClient() {
		if (mHttpClient == null) {
			mHttpClient = createHttpClient(true);
		}

		return mHttpClient;
	}

	@Override
	public synchronized HttpClient getHttpClientWithoutCertVerification() {
		if (mIgnoreCertHttpClient == null) {
			mIgnoreCertHttpClient = createHttpClient(false);
		}

		return mIgnoreCertHttpClient;
	}

	private DefaultHttpClient createHttpClient(boolean verifyCert) {
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", verifyCert ? new WDTrustedSSLSocketFactory() : new IgnoreCertSSLSocketFactory(), 443));

		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
		DefaultHttpClient client = new DefaultHttpClient(cm, params);

		try {
			// A failure while setting the user agent is only logged; the client is returned either
			// way.
			String userAgent = String.format("Android WD My Cloud: %s, %s", "4.4.32", System.getProperty("http.agent"));
            client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
        } catch (Exception e) {
            Log.w(tag, "USER_AGENT exception", e);
        }
		return client;
	}

	@Override
	public WdHttpResponse execute(HttpRequestBase method, Map<String, String> headers, boolean bAuth) throws IOException {
		if ( !retryLock() ) {
			throw new NoLockException();
		}

		WdHttpResponse response = null;
		try {
			response = super.execute(method, headers, bAuth);
			return response;
		} finally {
			// On success the permit stays held until SingleClientHttpResponse.release; an
			// exception or a null response returns it here.
			if (response == null) {
				unlock();
			}
		}
	}

	public boolean retryLock() {
		boolean ok = false;
		try {
			// Waits at most mConnectionTimeout ms; an interrupt is logged and counts as not
			// acquired.
			ok = mSemaphore.tryAcquire(mConnectionTimeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Log.i(tag, e.getMessage(), e);
		}

		return ok;
	}

	public void unlock() {
		try {
			mSemaphore.release();
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
	}

	@Override
	protected WdHttpResponse createWdHttpResponse(HttpRequest aRequest, HttpResponse response) {
		return new SingleClientHttpResponse(aRequest, response);
	}

	public class SingleClientHttpResponse extends AbstractHttpResponseImpl {

		protected final AtomicBoolean mReleased = new AtomicBoolean(false);

		private SingleClientHttpResponse(HttpRequest aRequest, HttpResponse response) {
			super(SingleClientHttpClient.this, aRequest, response);
		}

		@Override
		public void release() {
			// compareAndSet makes repeated release calls no-ops, so each response returns the
			// permit once and the semaphore cannot gain extra permits.
			if (mReleased.compareAndSet(false, true)) {
				super.release();
				SingleClientHttpClient.this.unlock();
			}
		}
	}

	@Override
	public SingleClientHttpClient clone() {
		SingleClientHttpClient httpClient = new SingleClientHttpClient(mConnectionTimeout, mSocketTimeout);

		DefaultHttpClient ignoreCertHttpClient = mIgnoreCertHttpClient;
		if (ignoreCertHttpClient != null) {
			CookieStore cookieStore = ignoreCertHttpClient.getCookieStore();
			// Builds the clone's non-verifying client so the cookie store can be set on it; the
			// verifying client is created later on demand.
			httpClient.getHttpClientWithoutCertVerification();
			httpClient.mIgnoreCertHttpClient.setCookieStore(cookieStore);
		}

		return httpClient;
	}
}
