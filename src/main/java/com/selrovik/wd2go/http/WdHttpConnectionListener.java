/*
 * Callback that reports a connecting flag together with a local flag.
 */
package com.selrovik.wd2go.http;

/**
 * Http Connection Listener
 *
 */
public interface WdHttpConnectionListener {

    void onHttpConnecting(boolean connecting, boolean local);

}
