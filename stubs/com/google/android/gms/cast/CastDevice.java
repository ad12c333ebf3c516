// Stand-in for the Cast device (no registry serves Play services): a media route is a Cast device when its
// extras carry a device id under KEY; no route on this host does.
package com.google.android.gms.cast;

import android.os.Bundle;

public class CastDevice {
    private static final String KEY = "cast_device_id";
    private final String id;

    private CastDevice(String id) {
        this.id = id;
    }

    public static CastDevice getFromBundle(Bundle extras) {
        return extras != null && extras.getString(KEY) != null ? new CastDevice(extras.getString(KEY)) : null;
    }
}
