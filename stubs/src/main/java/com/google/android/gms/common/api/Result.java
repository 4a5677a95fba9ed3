/*
 * Stand-in for com.google.android.gms.common.api.Result of Google Play services, which no registry
 * here serves: what a call's PendingResult yields.
 */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
