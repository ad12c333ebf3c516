/*
 * Runnable that calls CastRemoteDisplayLocalService.zzp with the service and the boolean captured
 * at construction, on whatever thread runs it.
 */
package com.google.android.gms.cast;

final class k_2 implements Runnable {
    final boolean a;
    final CastRemoteDisplayLocalService b;

    k_2(CastRemoteDisplayLocalService service, boolean enabled) {
        this.a = enabled;
        this.b = service;
    }

    @Override
    public final void run() {
        CastRemoteDisplayLocalService.zzp(this.b, this.a);
    }
}
