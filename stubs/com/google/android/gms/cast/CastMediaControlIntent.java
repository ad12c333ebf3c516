// Stand-in for the Cast media-route category (no registry serves Play services).
package com.google.android.gms.cast;

public final class CastMediaControlIntent {
    public static String categoryForCast(String applicationId) {
        return "cast.category/" + applicationId;
    }
}
