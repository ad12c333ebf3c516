/*
 * Runnable that passes the service and the captured NotificationSettings to
 * CastRemoteDisplayLocalService.zzq when run, so the call happens on whichever thread runs it.
 */
package com.google.android.gms.cast;

final class l_2 implements Runnable {
    final CastRemoteDisplayLocalService.NotificationSettings a;
    final CastRemoteDisplayLocalService b;

    l_2(CastRemoteDisplayLocalService service, CastRemoteDisplayLocalService.NotificationSettings settings) {
        this.a = settings;
        this.b = service;
    }

    @Override
    public final void run() {
        CastRemoteDisplayLocalService.zzq(this.b, this.a);
    }
}
