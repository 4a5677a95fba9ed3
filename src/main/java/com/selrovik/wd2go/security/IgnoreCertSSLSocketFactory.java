package com.selrovik.wd2go.security;

/**
 * The wd2go layer's name for com.selrovik.android.service.security.IgnoreCertSSLSocketFactory: one
 * factory that accepts any certificate serves both layers.
 */
public class IgnoreCertSSLSocketFactory extends com.selrovik.android.service.security.IgnoreCertSSLSocketFactory {
}
