/*
 * Stand-in for com.google.android.gms.common.api.Api of Google Play services, which no registry
 * here serves: the key under which a client is given an API's options.
 */
package com.google.android.gms.common.api;

public final class Api<O> {
}
