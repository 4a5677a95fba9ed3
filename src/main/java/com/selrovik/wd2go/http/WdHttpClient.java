/*
 * Declares the contract for an HTTP client wrapper built on Apache HttpClient, through which
 * callers run requests and get results back as WdHttpResponse objects. Each verb (GET, POST,
 * DELETE, OPTIONS, PUT, TRACE) has overloads taking a URL alone, a URL with headers, or a URL with
 * parameters and headers. Every overload ends in a boolean verify flag, and POST also accepts a
 * prebuilt request. Beside the requests, implementations expose their Apache clients, timeouts,
 * copying, shutdown and aborting of open responses.
 */
package com.selrovik.wd2go.http;

import java.io.IOException;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;

public interface WdHttpClient {

	public abstract HttpClient getHttpClient();

	public abstract HttpClient getHttpClientWithoutCertVerification();

	/**
	 * Redeclaring clone here makes it public and typed as WdHttpClient, so callers get a copy
	 * without a cast.
	 */
	public abstract WdHttpClient clone();

	public abstract void close();

	public abstract void setSoTimeout(int timeout);

	public abstract void setConnectionTimeout(int timeout);

	public abstract void abortAllResponse();

	public abstract boolean inConnection();

	/**
	 * Every execute method may throw IOException; a returned WdHttpResponse is finished with
	 * release, which aborts its request if not yet aborted.
	 */
	public abstract WdHttpResponse executeGet(String url, boolean verify) throws IOException;

	public abstract WdHttpResponse executeGet(String url,
			Map<String, String> headers, boolean verify) throws IOException;

	public abstract WdHttpResponse executeGet(String url,
			Map<String, String> parameters, Map<String, String> headers,
			boolean verify) throws IOException;

	public abstract WdHttpResponse executePost(String url, boolean verify)
			throws IOException;

	public abstract WdHttpResponse executePost(String url,
			Map<String, String> headers, boolean verify) throws IOException;

	public abstract WdHttpResponse executePost(String url,
			Map<String, String> parameters, Map<String, String> headers,
			boolean verify) throws IOException;

	/**
	 * Takes a caller-built HttpRequestBase instead of a URL, the only overload here that does.
	 */
	public abstract WdHttpResponse executePost(HttpRequestBase request,
			Map<String, String> headers, boolean verify) throws IOException;

	public abstract WdHttpResponse executeDelete(String url, boolean verify)
			throws IOException;

	public abstract WdHttpResponse executeDelete(String url,
			Map<String, String> headers, boolean verify) throws IOException;

	public abstract WdHttpResponse executeDelete(String url,
			Map<String, String> parameters, Map<String, String> headers,
			boolean verify) throws IOException;

	public abstract WdHttpResponse executeOptions(String url, boolean verify)
			throws IOException;

	public abstract WdHttpResponse executeOptions(String url,
			Map<String, String> headers, boolean verify) throws IOException;

	public abstract WdHttpResponse executeOptions(String url,
			Map<String, String> parameters, Map<String, String> headers,
			boolean verify) throws IOException;

	public abstract WdHttpResponse executePut(String url, boolean verify)
			throws IOException;

	public abstract WdHttpResponse executePut(String url,
			Map<String, String> headers, boolean verify) throws IOException;

	public abstract WdHttpResponse executePut(String url,
			Map<String, String> parameters, Map<String, String> headers,
			boolean verify) throws IOException;

	public abstract WdHttpResponse executeTrace(String url, boolean verify)
			throws IOException;

	public abstract WdHttpResponse executeTrace(String url,
			Map<String, String> headers, boolean verify) throws IOException;

	public abstract WdHttpResponse executeTrace(String url,
			Map<String, String> parameters, Map<String, String> headers,
			boolean verify) throws IOException;

}
