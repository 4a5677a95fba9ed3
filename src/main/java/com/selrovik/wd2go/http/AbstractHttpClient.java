/*
 * Implements the shared request pipeline for the HTTP clients on top of Apache HttpClient, leaving
 * subclasses to supply the two underlying clients and to wrap raw responses. Each public executeX
 * overload funnels into executeSimpleMethod, which puts parameters in the query string, or
 * executeMultMethod, which puts them in a form body. Both build a request and hand it to execute,
 * which picks the certificate-verifying or non-verifying client, adds headers, runs the call with
 * the optional cookie context and wraps the result. Wrapped responses registered with an instance
 * are tracked in its list so they can be aborted together, while connection listeners and the
 * in-progress counter are static and shared by every instance.
 */
package com.selrovik.wd2go.http;

import com.selrovik.wd2go.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public abstract class AbstractHttpClient implements WdHttpClient {
	private static final String DEFAULT_ENCODE = "UTF-8";
	private static final int METHOD_OPTIONS = 0;
	private static final int METHOD_GET = 1;
	private static final int METHOD_HEAD = 2;
	private static final int METHOD_DELETE = 3;
	private static final int METHOD_TRACE = 4;
	private static final int METHOD_PUT = 5;
	private static final int METHOD_POST = 6;
	private static final String tag = Log.getTag(AbstractHttpClient.class);
	/**
	 * Static, so it counts connections across all client instances, and inConnection reflects any
	 * of them.
	 */
	protected static final AtomicInteger mInConnectionCounter = new AtomicInteger(0);
	/**
	 * Guarded by the class lock in the add and remove methods.
	 */
	private static final List<WdHttpConnectionListener> mHttpConnectionListeners = new ArrayList<>();
	protected HttpParams params;
	/**
	 * Guarded by synchronizing on the list itself, so addWdResponse, removeWdResponse and
	 * abortAllResponse cannot interleave.
	 */
	protected final List<AbstractHttpResponseImpl> mActivedResponses = new ArrayList<>();
	protected int mConnectionTimeout;
	protected int mSocketTimeout;
	/**
	 * Scheme, host and optional port of the last request that completed without an IOException,
	 * used to detect a switch to another host.
	 */
	private String lastDomain;
	/**
	 * Stays null until setCookies is called; from then on every request runs with this context and
	 * its cookie store.
	 */
	protected HttpContext localContext;

	/**
	 * Saves the timeouts and builds the default connection parameters.
	 */
	public AbstractHttpClient(int connectionTimeout, int soTimeout) {
		this.mConnectionTimeout = connectionTimeout;
		this.mSocketTimeout = soTimeout;

		this.params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(this.params, connectionTimeout);
		HttpConnectionParams.setSoTimeout(this.params, soTimeout);
		HttpClientParams.setRedirecting(params, true);
		HttpClientParams.setCookiePolicy(params, CookiePolicy.BROWSER_COMPATIBILITY);

		// The pool allows 20 connections in total and 20 per route, so a single host may use the
		// whole pool.
		ConnManagerParams.setMaxTotalConnections(this.params, 20);
		ConnPerRouteBean connPerRouteBean = new ConnPerRouteBean(20);
		ConnManagerParams.setMaxConnectionsPerRoute(this.params, connPerRouteBean);
	}

	@Override
	public boolean inConnection() {
		// True while the static counter shared by all instances is positive.
		return mInConnectionCounter.get() > 0;
	}

	@Override
	public void close() {
		// Shuts down the connection managers of both the verifying and the non-verifying client.
		getHttpClient().getConnectionManager().shutdown();
		getHttpClientWithoutCertVerification().getConnectionManager().shutdown();
	}

	public WdHttpResponse execute(HttpRequestBase request, Map<String, String> headers) throws IOException {
		// Certificate verification stays on by default.
		return execute(request, headers, false);
	}

	public WdHttpResponse execute(HttpRequestBase request,
								  Map<String, String> headers, boolean disableSsl)
			throws IOException {
		HttpResponse response = null;
		WdHttpResponse wdResponse = null;
		URI uri = request.getURI();
		String host = uri.getHost();
		int port = uri.getPort();
		String domain = uri.getScheme() + "://" + host;
		if (port > 0) {
			domain += ":" + port;
		}
		boolean isDebug = Log.DEBUG.get();
		if (isDebug){
			// URIs containing "password" or "pw=" are never written to the debug log.
			boolean isPw = uri != null && (uri.toString().contains("password") || uri.toString().contains("pw="));
			if (!isPw){
				Log.d(tag, request.getMethod()+ " >>> " + uri);
			}
		}
		try {
			if (headers != null) {
				// The builder only collects a "key:value, key:value" line for the debug log;
				// headers are added to the request either way.
				StringBuilder builder = new StringBuilder();
				for (Map.Entry<String, String> entry : headers.entrySet()) {
					String key = entry.getKey();
					String value = entry.getValue();
					request.addHeader(key, value);
					if (builder.length() > 0){
						builder.append(", ");
					}
					builder.append(key).append(":").append(value);
				}
				if (Log.DEBUG.get()){
					Log.d(tag, "headers >>> " + builder);
				}
			}
			HttpClient httpClient;
			if (disableSsl) {
				httpClient = getHttpClientWithoutCertVerification();
			} else {
				httpClient = getHttpClient();
			}
			if (httpClient == null) {
				throw new IOException("httpClient is NULL! " + uri);
			}
			// drop stale connections when switching to another host
			if (!domain.equals(lastDomain)){
				ClientConnectionManager connectionManager = httpClient.getConnectionManager();
				connectionManager.closeExpiredConnections();
			}
			try {
				if (localContext == null) {
					response = httpClient.execute(request);
				} else {
					response = httpClient.execute(request, localContext);
				}
			} catch (OutOfMemoryError e) {
				// retry once with a smaller socket buffer
				HttpConnectionParams.setSocketBufferSize(getHttpClient().getParams(), 8192);
				if (localContext == null) {
					response = httpClient.execute(request);
				} else {
					response = httpClient.execute(request, localContext);
				}
			}
			if (response != null) {
				wdResponse = createWdHttpResponse(request, response);
			}
			// Reached only on success, so after a failed call the next request to that host again
			// closes expired connections.
			lastDomain = domain;
		} catch (IOException e) {
			String reqUri = uri.toString();
			int idx = reqUri.indexOf("device_user_auth_code");
			boolean isDebug1 = Log.DEBUG.get();
			if (isDebug1) {
				boolean isPw = uri != null && (uri.toString().contains("password") || uri.toString().contains("pw="));
				if (!isPw) {
					// Failures whose URI contains "device_user_auth_code" after the first
					// character are logged at debug level rather than error.
					if (idx > 0) {
						Log.d(tag, "Connect failed: " + uri);
					} else {
						Log.e(tag, "Connect failed: " + uri);
					}
				}
			}
			// Logging happens only in debug mode and never for password URIs; the exception is
			// always rethrown to the caller.
			throw e;
		} finally {
			// release the connection if the response could not be wrapped
			if (wdResponse == null && response != null) {
				// A response arrived but was not wrapped, because createWdHttpResponse returned
				// null or threw, so aborting releases its connection.
				request.abort();
			}
		}
		return wdResponse;
	}

	/**
	 * sets cookies for the next coming request
	 */
	public void setCookies(List<Cookie> cookies) {
		// Each call builds a fresh store, so earlier cookies are replaced rather than merged.
		CookieStore cookieStore = new BasicCookieStore();
		for (Cookie ck : cookies) {
			cookieStore.addCookie(ck);
		}
		if (localContext == null) {
			this.localContext = new BasicHttpContext();
		}
		localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
	}

	/**
	 * Builds a PUT when type is METHOD_PUT and a POST for any other type, with parameters sent as
	 * a body instead of in the URL.
	 */
	private WdHttpResponse executeMultMethod(String url,
											 Map<String, String> paramsMap, Map<String, String> headers, int type, boolean disableSsl)
			throws IOException {
		WdHttpResponse wdHttpResponse = null;
		// A null map makes composeUrl return the URL unchanged.
		String urlParams = composeUrl(url, null);
		HttpEntityEnclosingRequestBase httpRequest;
		if (type == METHOD_PUT) {
			httpRequest = new HttpPut(urlParams);
		} else {
			httpRequest = new HttpPost(urlParams);
		}

		if (paramsMap != null && !paramsMap.isEmpty()) {
			List<BasicNameValuePair> valuePairs = new ArrayList<>();
			for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				valuePairs.add(new BasicNameValuePair(key, value));
				if (Log.DEBUG.get()){
					// Only parameter names are logged; values are masked.
					Log.d(tag, key + " = ***");
				}
			}
			// Pairs are form-encoded as UTF-8 in map iteration order; with a null or empty map the
			// request has no entity.
			httpRequest.setEntity(new UrlEncodedFormEntity(valuePairs, "UTF-8"));
		}

		wdHttpResponse = execute(httpRequest, headers, disableSsl);
		return wdHttpResponse;
	}

	/**
	 * Builds a bodiless request whose parameters are appended to the URL; any unknown type falls
	 * through to GET.
	 */
	private WdHttpResponse executeSimpleMethod(String url,
											   Map<String, String> paramsMap, Map<String, String> headers, int type, boolean disableSsl)
			throws IOException {
		WdHttpResponse wdHttpResponse = null;
		String urlParams = composeUrl(url, paramsMap);
		HttpRequestBase httpRequest = null;
		switch (type) {
			case METHOD_DELETE:
				httpRequest = new HttpDelete(urlParams);
				break;
			case METHOD_HEAD:
				httpRequest = new HttpHead(urlParams);
				break;
			case METHOD_OPTIONS:
				httpRequest = new HttpOptions(urlParams);
				break;
			// Unlike executeMultMethod's PUT, this one carries its parameters in the query string
			// and has no body.
			case METHOD_PUT:
				httpRequest = new HttpPut(urlParams);
				break;
			case METHOD_TRACE:
				httpRequest = new HttpTrace(urlParams);
				break;
			case METHOD_GET:
			default:
				httpRequest = new HttpGet(urlParams);
				break;
		}

		wdHttpResponse = execute(httpRequest, headers, disableSsl);
		return wdHttpResponse;
	}

	private String composeUrl(String url, Map<String, String> paramsMap) {
		StringBuilder paramsBuilder = new StringBuilder(url);
		if (paramsMap != null && !paramsMap.isEmpty()) {
			if (url.contains("?")) {
				paramsBuilder.append("&");
			} else {
				paramsBuilder.append("?");
			}
			// Marks that one pair has been written, so the first pair gets no leading "&" and each
			// later pair does.
			boolean first = false;
			for (Map.Entry<String, String> param : paramsMap.entrySet()) {
				try {
					String key = param.getKey();
					String value = URLEncoder.encode(param.getValue(),
							DEFAULT_ENCODE);
					if (first) {
						paramsBuilder.append("&");
					} else {
						first = true;
					}
					paramsBuilder.append(key);
					paramsBuilder.append("=");
					paramsBuilder.append(value);
				} catch (UnsupportedEncodingException e) {
					// A pair whose value cannot be encoded is logged and skipped, and the
					// remaining pairs are still appended.
					Log.e(tag, e.getMessage(), e);
				}
			}
		}
		String urlParams = paramsBuilder.toString();
		return urlParams;
	}

	/**
	 * Subclasses wrap the raw response; returning null makes execute abort the request and return
	 * null.
	 */
	protected abstract WdHttpResponse createWdHttpResponse(HttpRequest request, HttpResponse response);

	@Override
	public WdHttpResponse executeGet(String url,
									 Map<String, String> paramsMap, Map<String, String> headers, boolean disableSsl)
			throws IOException {
		return executeSimpleMethod(url, paramsMap, headers, METHOD_GET, disableSsl);
	}

	@Override
	public WdHttpResponse executeGet(String url, Map<String, String> paramsMap, boolean disableSsl) throws IOException {
		return executeSimpleMethod(url, paramsMap, null, METHOD_GET, disableSsl);
	}

	public WdHttpResponse executeGet(String url) throws IOException {
		// Same as executeGet(url, false): no parameters, no headers, certificate verification on.
		return executeGet(url, false);
	}

	@Override
	public WdHttpResponse executeGet(String url, boolean disableSsl)
			throws IOException {
		return executeSimpleMethod(url, null, null, METHOD_GET, disableSsl);
	}

	@Override
	public WdHttpResponse executeDelete(String url,
			Map<String, String> paramsMap, Map<String, String> headers, boolean disableSsl)
			throws IOException {
		return executeSimpleMethod(url, paramsMap, headers, METHOD_DELETE, disableSsl);
	}

	@Override
	public WdHttpResponse executeDelete(String url,
			Map<String, String> paramsMap, boolean disableSsl) throws IOException {
		return executeSimpleMethod(url, paramsMap, null, METHOD_DELETE, disableSsl);
	}

	@Override
	public WdHttpResponse executeDelete(String url, boolean disableSsl)
			throws IOException {
		return executeSimpleMethod(url, null, null, METHOD_DELETE, disableSsl);
	}

	@Override
	public WdHttpResponse executeOptions(String url,
			Map<String, String> paramsMap, Map<String, String> headers, boolean disableSsl)
			throws IOException {
		return executeSimpleMethod(url, paramsMap, headers, METHOD_OPTIONS, disableSsl);
	}

	@Override
	public WdHttpResponse executeOptions(String url,
			Map<String, String> paramsMap, boolean disableSsl) throws IOException {
		return executeSimpleMethod(url, paramsMap, null, METHOD_OPTIONS, disableSsl);
	}

	@Override
	public WdHttpResponse executeOptions(String url, boolean disableSsl)
			throws IOException {
		return executeSimpleMethod(url, null, null, METHOD_OPTIONS, disableSsl);
	}

	@Override
	public WdHttpResponse executeTrace(String url,
			Map<String, String> paramsMap, Map<String, String> headers, boolean disableSsl)
			throws IOException {
		return executeSimpleMethod(url, paramsMap, headers, METHOD_TRACE, disableSsl);
	}

	@Override
	public WdHttpResponse executeTrace(String url,
			Map<String, String> paramsMap, boolean disableSsl) throws IOException {
		return executeSimpleMethod(url, paramsMap, null, METHOD_TRACE, disableSsl);
	}

	@Override
	public WdHttpResponse executeTrace(String url, boolean disableSsl)
			throws IOException {
		return executeSimpleMethod(url, null, null, METHOD_TRACE, disableSsl);
	}

	@Override
	public WdHttpResponse executePost(String url,
			Map<String, String> paramsMap, Map<String, String> headers, boolean disableSsl)
			throws IOException {
		return executeMultMethod(url, paramsMap, headers, METHOD_POST, disableSsl);
	}

	@Override
	public WdHttpResponse executePost(String url,
			Map<String, String> paramsMap, boolean disableSsl) throws IOException {
		return executeMultMethod(url, paramsMap, null, METHOD_POST, disableSsl);
	}

	@Override
	public WdHttpResponse executePost(String url, boolean disableSsl)
			throws IOException {
		return executeMultMethod(url, null, null, METHOD_POST, disableSsl);
	}

	@Override
	public WdHttpResponse executePost(HttpRequestBase request, Map<String, String> headers, boolean disableSsl) throws IOException {
		// Sends the caller's prebuilt request as is, whatever its method.
		return execute(request, headers, disableSsl);
	}

	@Override
	public WdHttpResponse executePut(String url,
			Map<String, String> paramsMap, Map<String, String> headers, boolean disableSsl)
			throws IOException {
		return executeSimpleMethod(url, paramsMap, headers, METHOD_PUT, disableSsl);
	}

	@Override
	public WdHttpResponse executePut(String url,
			Map<String, String> paramsMap, boolean disableSsl) throws IOException {
		return executeSimpleMethod(url, paramsMap, null, METHOD_PUT, disableSsl);
	}

	@Override
	public WdHttpResponse executePut(String url, boolean disableSsl)
			throws IOException {
		return executeSimpleMethod(url, null, null, METHOD_PUT, disableSsl);
	}

	@Override
	public void setConnectionTimeout(int connectionTimeoutMillis) {
		// Changes only the verifying client's parameters; the non-verifying client and
		// mConnectionTimeout keep their values.
		HttpParams params = getHttpClient().getParams();
		HttpConnectionParams.setConnectionTimeout(params, connectionTimeoutMillis);
	}

	@Override
	public void setSoTimeout(int soTimeoutMillis) {
		// Same scope as setConnectionTimeout: only the verifying client is affected.
		HttpParams params = getHttpClient().getParams();
		HttpConnectionParams.setSoTimeout(params, soTimeoutMillis);
	}

	/**
	 * A null listener is ignored; otherwise it is registered and immediately told whether a
	 * connection is in progress, along with the caller's auth-failure flag.
	 */
	public static void addHttpConnectionListener(WdHttpConnectionListener listener, boolean hasAuthFailure) {
		if (listener == null) {
			return;
		}
		// avoid concurrent access
		synchronized (AbstractHttpClient.class) {
			mHttpConnectionListeners.add(listener);
		}
		// make sure the listener get the current status
		listener.onHttpConnecting(mInConnectionCounter.get() > 0, hasAuthFailure);
	}

	public static void removeHttpConnectionListener(WdHttpConnectionListener listener) {
		if (listener == null) {
			return;
		}
		// avoid concurrent access
		synchronized (AbstractHttpClient.class) {
			mHttpConnectionListeners.remove(listener);
		}
	}

	void addWdResponse(AbstractHttpResponseImpl response) {
		synchronized (mActivedResponses){
			mActivedResponses.add(response);
		}
	}
	void removeWdResponse(AbstractHttpResponseImpl response) {
		synchronized (mActivedResponses){
			mActivedResponses.remove(response);
		}
	}

	@Override
	public void abortAllResponse() {
		// Holding the list's lock keeps new responses from being added or removed while they are
		// aborted.
		synchronized (mActivedResponses){
			if (!mActivedResponses.isEmpty()){
				Log.w(tag, "Abort All Request! " + mActivedResponses.size());
			}
			Iterator<AbstractHttpResponseImpl> iterator = mActivedResponses.iterator();
			while (iterator.hasNext()){
				AbstractHttpResponseImpl next = iterator.next();
				// Each tracked response is aborted and removed through the iterator, leaving the
				// list empty afterwards.
				next.abort();
				iterator.remove();
			}
		}
	}

	@Override
	public abstract AbstractHttpClient clone();
}
