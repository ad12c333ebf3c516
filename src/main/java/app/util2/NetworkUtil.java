/*
 * Reports the device's network state: internet reachability, active transport, local IP and MAC
 * addresses, SSID, hotspot and wireless debugging. Reachability is probed by opening an HTTP
 * connection, either on the calling thread or on a low-priority background thread that reports
 * through ResultCallback2. A positive probe is remembered in a static flag, and later checks
 * return true at once without touching the network. Transport checks use NetworkCapabilities on
 * Android 6.0 and later and the older NetworkInfo types before that. Most methods use
 * FooApp.context, which must be set first.
 */
package app.util2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;

public abstract class NetworkUtil {
    /**
     * Cached reflective handle to WifiManager's isWifiApEnabled, looked up during isHotspotEnabled
     * calls.
     */
    static Method wifiApMethod = null;
    /**
     * Set to true by a successful probe in checkInternetConnection and read by every reachability
     * method; nothing shown sets it back to false.
     */
    private static boolean internetReachable = false;
    /**
     * Non-null while a background probe started by checkInternetAsync runs; a second call made
     * meanwhile starts nothing, and its callback is not invoked.
     */
    private static Thread connectivityThread = null;

    public static void checkInternetAsync(final ResultCallback2 resultCallback2) {
        // When reachability is already known, the callback runs synchronously on the caller's
        // thread; otherwise it runs on the probe thread.
        if (internetReachable) {
            if (resultCallback2 != null) {
                resultCallback2.onResult(true);
            }
        } else if (connectivityThread == null) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (resultCallback2 != null) {
                            resultCallback2.onResult(checkInternetConnection());
                        }
                        // Cleared only after the callback returns, so no new probe can start until
                        // then.
                        connectivityThread = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            connectivityThread = thread;
            // Priority 1 is Thread.MIN_PRIORITY, so the probe yields to other work.
            thread.setPriority(1);
            connectivityThread.start();
        }
    }

    public static boolean checkInternetConnection() {
        boolean reachable = internetReachable;
        if (reachable) {
            return reachable;
        }
        HttpURLConnection httpURLConnection = null;
        try {
            // Success means only that a connection opened within the 500 ms connect timeout; no
            // response is read, and an exception leaves the flag unchanged.
            httpURLConnection = (HttpURLConnection) new URL("http://www.google.com").openConnection();
            httpURLConnection.setConnectTimeout(500);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setUseCaches(false);
            httpURLConnection.connect();
            internetReachable = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        // Returns the shared flag rather than a local result.
        return internetReachable;
    }

    private static String getLocalIpv4Address() {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                String upperCase = networkInterface.getName().toUpperCase();
                // Names are upper-cased before the RMNET and PPP prefix tests, so those match in
                // any case. Interfaces without a hardware address or not up are skipped too.
                if (!upperCase.equalsIgnoreCase("lo") && !upperCase.startsWith("RMNET") && !upperCase.startsWith("PPP") && networkInterface.getHardwareAddress() != null && networkInterface.isUp()) {
                    Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                    while (inetAddresses.hasMoreElements()) {
                        InetAddress inetAddress = inetAddresses.nextElement();
                        if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
                            byte[] address = inetAddress.getAddress();
                            // Java bytes are signed, so each is masked with 255; a byte of -64
                            // becomes 192. The first non-loopback IPv4 address found is returned.
                            return (address[0] & 255) + "." + (address[1] & 255) + "." + (address[2] & 255) + "." + (address[3] & 255);
                        }
                    }
                }
            }
            // Returns null when no interface passes the filters.
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getWifiMacAddress(Context context) {
        byte[] hardwareAddress;
        try {
            // The interface name is stored in AppSettings2 on first use, so later calls skip the
            // system property lookup, which defaults to wlan0.
            String wifiInterface = AppSettings2.getInstance().getStringPref("wifi_interface", null);
            if (wifiInterface == null) {
                wifiInterface = AndroidUtils.getSystemProperty("wifi.interface", "wlan0");
                AppSettings2.getInstance().setStringPref("wifi_interface", wifiInterface);
            }
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.getName().equalsIgnoreCase(wifiInterface) && (hardwareAddress = networkInterface.getHardwareAddress()) != null) {
                    StringBuilder builder = new StringBuilder();
                    for (byte b : hardwareAddress) {
                        // Each byte becomes two upper-case hex digits plus a colon, and the
                        // trailing colon is then removed, giving a form such as 0A:1B:2C:3D:4E:5F.
                        builder.append(String.format("%02X:", Byte.valueOf(b)));
                    }
                    if (builder.length() > 0) {
                        builder.deleteCharAt(builder.length() - 1);
                    }
                    return builder.toString();
                }
            }
            // Before Android 6.0, WifiManager is asked when no matching interface is found; from
            // 6.0 on, the method returns null in that case.
            if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.M) {
                return ((WifiManager) context.getSystemService("wifi")).getConnectionInfo().getMacAddress();
            }
            return null;
        } catch (Exception e) {
            // Any exception yields null.
            return null;
        }
    }

    public static String getIpAddress() {
        if (isWifiOrEthernetConnected()) {
            WifiInfo connectionInfo = ((WifiManager) FooApp.context.getSystemService("wifi")).getConnectionInfo();
            // A zero address from WifiInfo means none is assigned, so the interface scan is used
            // instead.
            if (connectionInfo != null && connectionInfo.getIpAddress() != 0) {
                int ipAddress = connectionInfo.getIpAddress();
                // WifiInfo packs the first octet in the lowest byte, so 0x0101A8C0 yields
                // 192.168.1.1.
                return (ipAddress & 255) + "." + ((ipAddress >> 8) & 255) + "." + ((ipAddress >> 16) & 255) + "." + ((ipAddress >> 24) & 255);
            }
            return getLocalIpv4Address();
        }
        // Without Wi-Fi or Ethernet the interface scan still runs, though it skips interfaces
        // named RMNET or PPP.
        return getLocalIpv4Address();
    }

    public static String getWifiSsid(Context context) {
        try {
            // Returned as WifiManager reports it; any exception gives null.
            return ((WifiManager) context.getSystemService("wifi")).getConnectionInfo().getSSID();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isInternetReachable() {
        return internetReachable;
    }

    public static boolean isMobileDataConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) FooApp.context.getSystemService("connectivity");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Transport 0 is NetworkCapabilities.TRANSPORT_CELLULAR; with no active network the
            // capabilities are null and the result is false.
            NetworkCapabilities defaultNetwork = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if (defaultNetwork != null) {
                return defaultNetwork.hasTransport(0);
            }
            return false;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Type 0 is ConnectivityManager.TYPE_MOBILE.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.getType() == 0;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
        }
        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        // Capability 12 is NET_CAPABILITY_INTERNET, which says the network claims internet access,
        // not that a server was reached.
        return networkCapabilities != null && networkCapabilities.hasCapability(12);
    }

    public static boolean isHotspotEnabled() {
        try {
            WifiManager wifiManager = (WifiManager) FooApp.context.getSystemService("wifi");
            if (wifiApMethod == null) {
                // The search runs again on every call while no method has been found, because the
                // cache stays null in that case.
                for (Method method : wifiManager.getClass().getDeclaredMethods()) {
                    if (method.getName().equals("isWifiApEnabled")) {
                        wifiApMethod = method;
                        break;
                    }
                }
            }
            Method method = wifiApMethod;
            if (method == null) {
                return false;
            }
            // Invoked with no arguments; any exception from the reflective call returns false.
            return ((Boolean) method.invoke(wifiManager, new Object[0])).booleanValue();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isWifiOrEthernetConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) FooApp.context.getSystemService("connectivity");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkCapabilities defaultNetwork = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if (defaultNetwork != null) {
                // Transport 1 is NetworkCapabilities.TRANSPORT_WIFI and 3 is TRANSPORT_ETHERNET.
                return defaultNetwork.hasTransport(1) || defaultNetwork.hasTransport(3);
            }
            return false;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Types 1 and 9 are TYPE_WIFI and TYPE_ETHERNET.
        return activeNetworkInfo != null && (activeNetworkInfo.getType() == 1 || activeNetworkInfo.getType() == 9);
    }

    public static boolean isAdbWifiEnabled() {
        try {
            // Reads the global setting adb_wifi_enabled, where 1 means wireless debugging is on;
            // an absent setting reads as 0.
            return Settings.Global.getInt(FooApp.context.getContentResolver(), "adb_wifi_enabled", 0) == 1;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isWifiConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) FooApp.context.getSystemService("connectivity");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkCapabilities defaultNetwork = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if (defaultNetwork != null) {
                // Transport 1 is TRANSPORT_WIFI; Ethernet does not count here, unlike in
                // isWifiOrEthernetConnected.
                return defaultNetwork.hasTransport(1);
            }
            return false;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.getType() == 1;
    }

    /**
     * Receives the reachability result from checkInternetAsync, either on the caller's thread or
     * on the probe thread.
     */
    public interface ResultCallback2 {
        void onResult(boolean reachable);
    }
}
