/*
 * Folds each HTTP method's overloads into one execute path. GET, OPTIONS, DELETE and TRACE add
 * parameters to the query string, while POST and PUT send them as a UTF-8 form body. Then headers
 * are added, the request is logged and run on the certificate-free client, and the subclass wraps
 * the raw response. Shorter overloads pass null for maps they lack. A shared list of active
 * responses, changed only through the package-private add and remove methods, drives inConnection
 * and abortAllResponse.
 */
package com.selrovik.android.service.http;

import com.selrovik.android.domain.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * Base of this layer's http clients. The map after the uri holds the request's parameters (query
 * parameters, or the form body of a POST or PUT) and the next one its headers, as the agents pass
 * them. Requests go through the client without certificate checks: this layer talks to the
 * device on the local network, which signs its own certificate.
 */
public abstract class AbstractHttpClient implements WdHttpClient {

    private static final String tag = Log.getTag(AbstractHttpClient.class);

    /**
     * Holds the timeout, redirect and cookie settings; the timeout setters change it in place
     * together with the int fields.
     */
    protected HttpParams params;
    protected int mConnectionTimeout;
    protected int mSocketTimeout;
    /**
     * Optional; while null, requests run without an HttpContext.
     */
    protected HttpContext localContext;
    /**
     * Every access below locks on this list itself, because responses are added, removed and
     * aborted from different calls.
     */
    private final List<AbstractHttpResponseImpl> mActiveResponses = new ArrayList<AbstractHttpResponseImpl>();

    public AbstractHttpClient(int connectionTimeout, int socketTimeout) {
        mConnectionTimeout = connectionTimeout;
        mSocketTimeout = socketTimeout;
        params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
        HttpConnectionParams.setSoTimeout(params, socketTimeout);
        // Redirects are followed automatically, and cookies are handled in the browser-compatible
        // way.
        HttpClientParams.setRedirecting(params, true);
        HttpClientParams.setCookiePolicy(params, CookiePolicy.BROWSER_COMPATIBILITY);
    }

    /**
     * Subclasses turn the raw response into a WdHttpResponse; the request is passed along with the
     * response.
     */
    protected abstract WdHttpResponse createWdHttpResponse(HttpRequest request, HttpResponse response);

    public WdHttpResponse execute(HttpRequestBase request, Map<String, String> headers) throws IOException {
        // Headers are added rather than set, so a name already on the request gets a second value.
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.addHeader(header.getKey(), header.getValue());
            }
        }
        // Logs only with debug on, and never a URI containing "password", so those query values
        // stay out of the log.
        if (Log.DEBUG.get() && !request.getURI().toString().contains("password")) {
            Log.d(tag, request.getMethod() + " >>> " + request.getURI());
        }
        // Every request in this class goes through the client without certificate checks; a null
        // client becomes an IOException naming the URI.
        HttpClient httpClient = getHttpClientWithoutCertVerification();
        if (httpClient == null) {
            throw new IOException("httpClient is NULL! " + request.getURI());
        }
        HttpResponse response = localContext == null ? httpClient.execute(request) : httpClient.execute(request, localContext);
        return createWdHttpResponse(request, response);
    }

    private WdHttpResponse execute(HttpRequestBase request, Map<String, String> requestParams,
            Map<String, String> headers) throws IOException {
        // Only POST/PUT-style requests get a body, and only when the map has entries; null or
        // empty leaves the request without a body.
        if (request instanceof HttpEntityEnclosingRequestBase && requestParams != null && !requestParams.isEmpty()) {
            List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
            for (Map.Entry<String, String> param : requestParams.entrySet()) {
                pairs.add(new BasicNameValuePair(param.getKey(), param.getValue()));
            }
            ((HttpEntityEnclosingRequestBase) request).setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
        }
        // Headers are applied after the body is set, in the shared execute.
        return execute(request, headers);
    }

    private static String composeUrl(String uri, Map<String, String> requestParams) {
        if (requestParams == null || requestParams.isEmpty()) {
            return uri;
        }
        StringBuilder builder = new StringBuilder(uri);
        // A uri that already has a query gets '&' so its existing parameters are kept.
        char separator = uri.contains("?") ? '&' : '?';
        for (Map.Entry<String, String> param : requestParams.entrySet()) {
            try {
                builder.append(separator).append(param.getKey()).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
                // After the first parameter, later ones join with '&'.
                separator = '&';
            } catch (UnsupportedEncodingException e) {
                Log.e(tag, e.getMessage(), e);
            }
        }
        return builder.toString();
    }

    @Override
    public WdHttpResponse executeGet(String uri) throws IOException {
        // Each short overload passes null for the maps it lacks, and the three-argument form
        // handles null.
        return executeGet(uri, null, null);
    }

    @Override
    public WdHttpResponse executeGet(String uri, Map<String, String> requestParams) throws IOException {
        return executeGet(uri, requestParams, null);
    }

    @Override
    public WdHttpResponse executeGet(String uri, Map<String, String> requestParams, Map<String, String> headers)
            throws IOException {
        return execute(new HttpGet(composeUrl(uri, requestParams)), headers);
    }

    @Override
    public WdHttpResponse executeOptions(String uri) throws IOException {
        return executeOptions(uri, null, null);
    }

    @Override
    public WdHttpResponse executeOptions(String uri, Map<String, String> requestParams) throws IOException {
        return executeOptions(uri, requestParams, null);
    }

    @Override
    public WdHttpResponse executeOptions(String uri, Map<String, String> requestParams, Map<String, String> headers)
            throws IOException {
        return execute(new HttpOptions(composeUrl(uri, requestParams)), headers);
    }

    @Override
    public WdHttpResponse executeDelete(String uri) throws IOException {
        return executeDelete(uri, null, null);
    }

    @Override
    public WdHttpResponse executeDelete(String uri, Map<String, String> requestParams) throws IOException {
        return executeDelete(uri, requestParams, null);
    }

    @Override
    public WdHttpResponse executeDelete(String uri, Map<String, String> requestParams, Map<String, String> headers)
            throws IOException {
        return execute(new HttpDelete(composeUrl(uri, requestParams)), headers);
    }

    @Override
    public WdHttpResponse executePost(String uri) throws IOException {
        return executePost(uri, null, null);
    }

    @Override
    public WdHttpResponse executePost(String uri, Map<String, String> requestParams) throws IOException {
        return executePost(uri, requestParams, null);
    }

    @Override
    public WdHttpResponse executePost(String uri, Map<String, String> requestParams, Map<String, String> headers)
            throws IOException {
        // The uri is used as given; parameters travel in the form body, not in the query string.
        return execute(new HttpPost(uri), requestParams, headers);
    }

    @Override
    public WdHttpResponse executePut(String uri) throws IOException {
        return executePut(uri, null, null);
    }

    @Override
    public WdHttpResponse executePut(String uri, Map<String, String> requestParams) throws IOException {
        return executePut(uri, requestParams, null);
    }

    @Override
    public WdHttpResponse executePut(String uri, Map<String, String> requestParams, Map<String, String> headers)
            throws IOException {
        // Same as POST: the form body carries the parameters.
        return execute(new HttpPut(uri), requestParams, headers);
    }

    @Override
    public WdHttpResponse executeTrace(String uri) throws IOException {
        return executeTrace(uri, null, null);
    }

    @Override
    public WdHttpResponse executeTrace(String uri, Map<String, String> requestParams) throws IOException {
        return executeTrace(uri, requestParams, null);
    }

    @Override
    public WdHttpResponse executeTrace(String uri, Map<String, String> requestParams, Map<String, String> headers)
            throws IOException {
        // Like GET, parameters go into the query string.
        return execute(new HttpTrace(composeUrl(uri, requestParams)), headers);
    }

    @Override
    public void setConnectionTimeout(int connectionTimeout) {
        mConnectionTimeout = connectionTimeout;
        // The field and params are updated together so they always agree.
        HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
    }

    @Override
    public void setSoTimeout(int socketTimeout) {
        mSocketTimeout = socketTimeout;
        HttpConnectionParams.setSoTimeout(params, socketTimeout);
    }

    @Override
    public void close() {
        // Shuts down the connection managers of both clients, including the certificate-free one
        // that execute uses.
        getHttpClient().getConnectionManager().shutdown();
        getHttpClientWithoutCertVerification().getConnectionManager().shutdown();
    }

    @Override
    public boolean inConnection() {
        synchronized (mActiveResponses) {
            // True while at least one response is registered.
            return !mActiveResponses.isEmpty();
        }
    }

    /**
     * Package-private, so only code in this package can register a response.
     */
    void addWdResponse(AbstractHttpResponseImpl response) {
        synchronized (mActiveResponses) {
            mActiveResponses.add(response);
        }
    }

    void removeWdResponse(AbstractHttpResponseImpl response) {
        synchronized (mActiveResponses) {
            mActiveResponses.remove(response);
        }
    }

    @Override
    public void abortAllResponse() {
        List<AbstractHttpResponseImpl> responses;
        synchronized (mActiveResponses) {
            responses = new ArrayList<AbstractHttpResponseImpl>(mActiveResponses);
            // The list is copied and cleared under the lock, and each abort runs after the lock is
            // released.
            mActiveResponses.clear();
        }
        for (AbstractHttpResponseImpl response : responses) {
            response.abort();
        }
    }

    /**
     * Covariant return type, so callers get an AbstractHttpClient; each subclass must supply its
     * own copy.
     */
    @Override
    public abstract AbstractHttpClient clone();
}
