/*
 * Runnable that logs whether the service was started, as reported by zzs, and calls stopSelf when
 * it was not, so an unstarted service shuts itself down.
 */
package com.google.android.gms.cast;

final class i_2 implements Runnable {
    final CastRemoteDisplayLocalService a;

    i_2(CastRemoteDisplayLocalService service) {
        this.a = service;
    }

    @Override
    public final void run() {
        CastRemoteDisplayLocalService.zzm(this.a, "onCreate after delay. The local service been started: " + CastRemoteDisplayLocalService.zzs(this.a));
        if (!CastRemoteDisplayLocalService.zzs(this.a)) {
            CastRemoteDisplayLocalService.zzn(this.a, "The local service has not been been started, stopping it");
            this.a.stopSelf();
        }
    }
}
