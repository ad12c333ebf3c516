// Stand-in for the Cast media-route category (Play services themselves do not run on this host).
package com.google.android.gms.cast;

public final class CastMediaControlIntent {
    /** The library's default media receiver app. */
    public static final String DEFAULT_MEDIA_RECEIVER_APPLICATION_ID = "CC1AD845";

    public static String categoryForCast(String applicationId) {
        return "cast.category/" + applicationId;
    }
}
