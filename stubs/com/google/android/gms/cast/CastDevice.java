// Stand-in for the Cast device (Play services themselves do not run on this host): a media route is a Cast device when its
// extras carry a device id under KEY (and its address, as a literal IP, under ADDRESS); no route on this host does.
package com.google.android.gms.cast;

import android.os.Bundle;

import java.net.InetAddress;

public class CastDevice {
    private static final String KEY = "cast_device_id";
    private static final String ADDRESS = "cast_device_address";
    private final String id;
    private final String address;

    private CastDevice(String id, String address) {
        this.id = id;
        this.address = address;
    }

    public static CastDevice getFromBundle(Bundle extras) {
        return extras != null && extras.getString(KEY) != null ? new CastDevice(extras.getString(KEY), extras.getString(ADDRESS)) : null;
    }

    public InetAddress getInetAddress() {
        try {
            return address != null ? InetAddress.getByName(address) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
