/*
 * Callback taking two flags: whether a connection is in progress, and whether it is a file upload.
 */
package com.selrovik.android.service.http;

public interface WdHttpConnectionListener {

	public void onHttpConnecting(final boolean isConnecting, final boolean fileUpload);	
}
