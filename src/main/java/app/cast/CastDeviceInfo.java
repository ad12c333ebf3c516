package app.cast;

import java.net.InetAddress;

/**
 * A device that media can be cast to.
 */
public interface CastDeviceInfo {
    String getName();

    InetAddress getIpAddress();

    /** The platform route behind the device (a MediaRouter.RouteInfo). */
    Object getRoute();

    boolean isHidden();
}
