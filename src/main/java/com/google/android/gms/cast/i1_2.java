/*
 * Mutable builder for a j1_2. Its static methods set b, a or c on the given builder and return it
 * for chaining. d passes all three to a new j1_2 along with fixed false, true and null arguments.
 */
package com.google.android.gms.cast;

import java.util.Collection;

final class i1_2 {
    String b;
    Collection c;
    /**
     * Starts as the general cast category until access$8400 replaces it.
     */
    String a = "com.google.android.gms.cast.CATEGORY_CAST";

    i1_2(zzv accessMarker) {
    }

    static i1_2 access$8300(i1_2 builder, String applicationId) {
        builder.b = applicationId;
        return builder;
    }

    // The argument is ignored; the remote playback category is always set.
    static i1_2 access$8400(i1_2 builder, String category) {
        builder.a = "com.google.android.gms.cast.CATEGORY_CAST_REMOTE_PLAYBACK";
        return builder;
    }

    static i1_2 access$8500(i1_2 builder, Collection namespaces) {
        builder.c = namespaces;
        return builder;
    }

    static j1_2 d(i1_2 builder) {
        return new j1_2(builder.a, builder.b, builder.c, false, true, null);
    }
}
