package app.util2;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.galnono.android.FooApp;

import callback.DataCallback;
import workflow3.LocationValue;

/**
 * One-shot location requests, and the map datum conversions used for Chinese map links.
 */
public class LocationHelper {
    private static final long TIMEOUT = 30000;

    public static boolean isGpsEnabled() {
        LocationManager lm = (LocationManager) FooApp.context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Listens to the GPS and network providers until a fix within accuracy meters arrives, or
     * TIMEOUT passes; then hands the best fix seen (else the last known one, else null) to
     * callback.onData(null, LocationValue).
     */
    public static void requestLocation(final DataCallback callback, final int accuracy) {
        final LocationManager lm = (LocationManager) FooApp.context.getSystemService(Context.LOCATION_SERVICE);
        final Location[] best = {null};
        final boolean[] done = {false};
        final LocationListener[] listener = new LocationListener[1];
        final Runnable finish = new Runnable() {
            @Override
            public void run() {
                if (done[0])
                    return;
                done[0] = true;
                FooApp.mainHandler.removeCallbacks(this);
                Location loc = best[0];
                try {
                    lm.removeUpdates(listener[0]);
                    for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                        Location last = loc == null ? lm.getLastKnownLocation(p) : null;
                        if (last != null)
                            loc = last;
                    }
                } catch (Exception e) {
                }
                LocationValue value = null;
                if (loc != null) {
                    value = new LocationValue();
                    value.latitude = loc.getLatitude();
                    value.longitude = loc.getLongitude();
                }
                callback.onData(null, value);
            }
        };
        listener[0] = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (best[0] == null || location.getAccuracy() < best[0].getAccuracy())
                    best[0] = location;
                if (location.getAccuracy() <= accuracy)
                    finish.run();
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                        if (lm.isProviderEnabled(p))
                            lm.requestLocationUpdates(p, 1000, 0, listener[0], Looper.getMainLooper());
                    }
                } catch (Exception e) {
                    finish.run();
                    return;
                }
                FooApp.mainHandler.postDelayed(finish, TIMEOUT);
            }
        });
    }

    private static final double A = 6378245.0, EE = 0.00669342162296594323;

    private static double shiftLat(double x, double y) {
        double r = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        r += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        r += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        r += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return r;
    }

    private static double shiftLon(double x, double y) {
        double r = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        r += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        r += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        r += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return r;
    }

    private static LocationValue copy(LocationValue src, double lat, double lon) {
        LocationValue v = new LocationValue();
        v.latitude = lat;
        v.longitude = lon;
        v.name = src.name;
        v.radius = src.radius;
        return v;
    }

    /** GPS (WGS-84) coordinates to the datum of Chinese maps (GCJ-02); unchanged outside China. */
    public static LocationValue wgs84ToGcj02(LocationValue lv) {
        double lat = lv.latitude, lon = lv.longitude;
        if (lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271)
            return copy(lv, lat, lon);
        double dLat = shiftLat(lon - 105.0, lat - 35.0), dLon = shiftLon(lon - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * Math.PI;
        double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return copy(lv, lat + dLat, lon + dLon);
    }

    /** GCJ-02 to the datum of Baidu maps (BD-09). */
    public static LocationValue gcj02ToBd09(LocationValue lv) {
        double x = lv.longitude, y = lv.latitude, xPi = Math.PI * 3000.0 / 180.0;
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * xPi);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * xPi);
        return copy(lv, z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065);
    }
}
