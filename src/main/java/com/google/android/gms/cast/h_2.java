/*
 * Listens for unselected MediaRouter routes and stops the remote display service when the route's
 * CastDevice has the same id as the device the service holds. It only logs when the service holds
 * no device, the route has no CastDevice, or the ids differ.
 */
package com.google.android.gms.cast;

import androidx.mediarouter.media.MediaRouter;

final class h_2 extends MediaRouter.Callback {
    final CastRemoteDisplayLocalService a;

    h_2(CastRemoteDisplayLocalService service) {
        this.a = service;
    }

    @Override
    public final void onRouteUnselected(MediaRouter mediaRouter, MediaRouter.RouteInfo routeInfo) {
        CastRemoteDisplayLocalService.zzm(this.a, "onRouteUnselected");
        if (CastRemoteDisplayLocalService.zzc(this.a) == null) {
            CastRemoteDisplayLocalService.zzm(this.a, "onRouteUnselected, no device was selected");
            return;
        }
        // A null device here takes the same mismatch branch as a different id.
        CastDevice fromBundle = CastDevice.getFromBundle(routeInfo.getExtras());
        if (fromBundle == null || !fromBundle.getDeviceId().equals(CastRemoteDisplayLocalService.zzc(this.a).getDeviceId())) {
            CastRemoteDisplayLocalService.zzm(this.a, "onRouteUnselected, device does not match");
        } else {
            CastRemoteDisplayLocalService.stopService();
        }
    }
}
