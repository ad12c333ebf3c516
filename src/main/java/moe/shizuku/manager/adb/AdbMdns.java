package moe.shizuku.manager.adb;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.function.Consumer;

/**
 * Watches the local network (DNS-SD) for an adb service of one type, such as "_adb-tls-connect._tcp"
 * or "_adb-tls-pairing._tcp", and reports the port of the one this device offers.
 */
public class AdbMdns {
    private static final String TAG = "AdbMdns";
    private final Context context;
    private final String serviceType;
    private final Consumer<Integer> onPort;
    private NsdManager nsd;
    private NsdManager.DiscoveryListener discovery;

    public AdbMdns(Context context, String serviceType, Consumer<Integer> onPort) {
        this.context = context;
        this.serviceType = serviceType;
        this.onPort = onPort;
    }

    public synchronized void start() {
        if (discovery != null) return;
        nsd = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        discovery = new NsdManager.DiscoveryListener() {
            public void onStartDiscoveryFailed(String type, int error) {
                Log.w(TAG, "discovery of " + type + " failed: " + error);
                synchronized (AdbMdns.this) {
                    discovery = null;
                }
            }

            public void onStopDiscoveryFailed(String type, int error) {
            }

            public void onDiscoveryStarted(String type) {
            }

            public void onDiscoveryStopped(String type) {
            }

            public void onServiceFound(NsdServiceInfo service) {
                nsd.resolveService(service, new NsdManager.ResolveListener() {
                    public void onResolveFailed(NsdServiceInfo s, int error) {
                    }

                    public void onServiceResolved(NsdServiceInfo s) {
                        if (isThisDevice(s.getHost())) onPort.accept(s.getPort());
                    }
                });
            }

            public void onServiceLost(NsdServiceInfo service) {
            }
        };
        try {
            nsd.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discovery);
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot discover " + serviceType, e);
            discovery = null;
        }
    }

    public synchronized void stop() {
        if (discovery == null) return;
        try {
            nsd.stopServiceDiscovery(discovery);
        } catch (RuntimeException ignored) {
        }
        discovery = null;
    }

    private static boolean isThisDevice(InetAddress address) {
        try {
            return address != null && (address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null);
        } catch (Exception e) {
            return false;
        }
    }
}
