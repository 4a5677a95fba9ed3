/*
 * Creates a DELETE request that extends the entity-enclosing base, unlike the library's
 * HttpDelete, so a body can be attached; the URI may be given as a string or URI.
 */
package com.selrovik.wd2go.http;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

public class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase{
	final static public String METHOD_NAME = "DELETE";
	@Override
	public String getMethod() {
		return METHOD_NAME;
	}

	public HttpDeleteWithBody(final String uri) {
		super();
		setURI(URI.create(uri));
	}

	public HttpDeleteWithBody(final URI uri) {
		super();
		setURI(uri);
	}

	public HttpDeleteWithBody() {
		super();
	}
}
