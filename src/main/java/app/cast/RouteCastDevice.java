package app.cast;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;

import java.net.InetAddress;

/**
 * A Cast device found as a media route.
 */
public class RouteCastDevice implements CastDeviceInfo {
    private final MediaRouter.RouteInfo route;

    public RouteCastDevice(MediaRouter.RouteInfo route) {
        this.route = route;
    }

    @Override
    public String getName() {
        return route.getName();
    }

    @Override
    public InetAddress getIpAddress() {
        CastDevice device = CastDevice.getFromBundle(route.getExtras());
        return device != null ? device.getInetAddress() : null;
    }

    @Override
    public Object getRoute() {
        return route;
    }

    /** A route that cannot be selected now is not offered. */
    @Override
    public boolean isHidden() {
        return !route.isEnabled();
    }
}
