/*
 * Stand-in for com.google.android.gms.cast.CastMediaControlIntent of Google Play services' cast
 * library, which no registry here serves: the media route category of a receiver application.
 */
package com.google.android.gms.cast;

public final class CastMediaControlIntent {
    private CastMediaControlIntent() {
    }

    public static String categoryForCast(String applicationId) {
        if (applicationId == null) {
            throw new IllegalArgumentException("applicationId cannot be null");
        }
        return "com.google.android.gms.cast.CATEGORY_CAST/" + applicationId;
    }
}
