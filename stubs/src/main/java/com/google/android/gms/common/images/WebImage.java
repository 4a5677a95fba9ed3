/*
 * Stand-in for com.google.android.gms.common.images.WebImage of Google Play services, which no
 * registry here serves: an image on the web, such as a cover.
 */
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage {
    private final Uri mUrl;

    public WebImage(Uri url) {
        mUrl = url;
    }
}
