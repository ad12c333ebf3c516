/*
 * Result for a failed application connection, built by h1_2.createFailedResult. It carries only
 * the given Status; every other getter returns null or false.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Status;

final class g1_2 implements Cast.ApplicationConnectionResult {
    /**
     * The only state; getStatus returns it unchanged.
     */
    final Status a;

    g1_2(h1_2 call, Status status) {
        this.a = status;
    }

    @Override
    public final String getSessionId() {
        return null;
    }

    @Override
    public final ApplicationMetadata getApplicationMetadata() {
        return null;
    }

    @Override
    public final String getApplicationStatus() {
        return null;
    }

    @Override
    public final boolean getWasLaunched() {
        return false;
    }

    @Override
    public final Status getStatus() {
        return this.a;
    }
}
