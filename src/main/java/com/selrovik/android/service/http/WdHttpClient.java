/*
 * Common contract for the HTTP clients in this package. Each HTTP method has three overloads: a
 * URI alone, a URI with headers, or a URI with headers and extra parameters, and all of them
 * return a WdHttpResponse. Two accessors expose underlying Apache clients, one with and one
 * without certificate verification. The remaining methods cover timeouts, closing, open responses
 * and cloning.
 */
package com.selrovik.android.service.http;

import java.io.IOException;
import java.util.Map;

import org.apache.http.client.HttpClient;

public interface WdHttpClient {

	/**
	 * The single and thread-safe clients build this on first call and return the same instance
	 * afterwards; the pool returns the first free client's one, or null.
	 */
	public HttpClient getHttpClient();
	
	public HttpClient getHttpClientWithoutCertVerification();
	
	public void setConnectionTimeout(int connectionTimeout);

	public void setSoTimeout(int socketTimeout);

	public WdHttpResponse executeGet(String uri) throws IOException;

	public WdHttpResponse executeGet(String uri, Map<String, String> httpHeaders) throws IOException;

	public WdHttpResponse executeGet(String uri, Map<String, String> httpHeaders, final Map<String, String> httpParams) throws IOException;

	public WdHttpResponse executeOptions(String uri) throws IOException;

	public WdHttpResponse executeOptions(String uri, Map<String, String> httpHeaders) throws IOException;

	public WdHttpResponse executeOptions(String uri, Map<String, String> httpHeaders, final Map<String, String> httpParams) throws IOException;

	public WdHttpResponse executeDelete(String uri) throws IOException;

	public WdHttpResponse executeDelete(String uri, Map<String, String> httpHeaders) throws IOException;

	public WdHttpResponse executeDelete(String uri, Map<String, String> httpHeaders, final Map<String, String> httpParams) throws IOException;

	public WdHttpResponse executePost(String uri) throws IOException;

	public WdHttpResponse executePost(String uri, Map<String, String> httpHeaders) throws IOException;

	public WdHttpResponse executePost(String uri, Map<String, String> httpHeaders, final Map<String, String> httpParams) throws IOException;

	public WdHttpResponse executePut(String uri) throws IOException;

	public WdHttpResponse executePut(String uri, Map<String, String> httpHeaders) throws IOException;

	public WdHttpResponse executePut(String uri, Map<String, String> httpHeaders, final Map<String, String> httpParams) throws IOException;

	public WdHttpResponse executeTrace(String uri) throws IOException;

	public WdHttpResponse executeTrace(String uri, Map<String, String> httpHeaders) throws IOException;

	public WdHttpResponse executeTrace(String uri, Map<String, String> httpHeaders, final Map<String, String> httpParams) throws IOException;
	
	public void close();
	
	public void abortAllResponse();	
	
	public boolean inConnection(); 
	
	/**
	 * The shown implementations differ: the single client copies its non-verifying cookie store,
	 * the thread-safe client starts fresh, and the pool returns itself.
	 */
	public WdHttpClient clone();
}
