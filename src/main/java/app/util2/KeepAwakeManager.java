/*
 * Shares one partial CPU wake lock and one Wi-Fi lock across the process, each with its own
 * reference count. acquire2 and release change the counts under a single monitor. Only the acquire
 * that raises a count to 1 creates and takes that lock, and only the release that brings it back
 * to zero frees it. For example, two acquireAll calls make both counts 2; the first releaseAll
 * lowers them to 1 with the locks still held, and the second frees both.
 */
package app.util2;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.galnono.android.FooApp;

public abstract class KeepAwakeManager {
    private static PowerManager.WakeLock wakeLock = null;
    private static WifiManager.WifiLock wifiLock = null;
    private static PowerManager powerManager = null;
    private static WifiManager wifiManager = null;

    private static Integer wakeRefCount = 0;
    private static Integer wifiRefCount = 0;
    /**
     * Guards both counts and the lock fields; acquireLocks and releaseLocks rely on their callers
     * holding it.
     */
    private static Object lock = new Object();

    public static void acquireAll() {
        acquire2(true, true);
    }

    public static void acquire2(boolean acquireWake, boolean acquireWifi) {
        synchronized (lock) {
            if (acquireWake) {
                wakeRefCount++;
                if (wakeRefCount == 1) {
                    acquireLocks(true, false);
                }
            }

            if (acquireWifi) {
                wifiRefCount++;
                if (wifiRefCount == 1) {
                    acquireLocks(false, true);
                }
            }

        }
    }

    /**
     * System services are fetched lazily, only for the kind requested. A lock that is already held
     * is not replaced.
     */
    private static void acquireLocks(boolean lockWake, boolean lockWifi) {
        if (powerManager == null && lockWake) {
            powerManager = (PowerManager) FooApp.context.getSystemService(Context.POWER_SERVICE);
        }
        if (wifiManager == null && lockWifi) {
            wifiManager = (WifiManager) FooApp.context.getSystemService(Context.WIFI_SERVICE);
        }

        lockWake = lockWake && (wakeLock == null || !wakeLock.isHeld());
        lockWifi = lockWifi && (wifiLock == null || !wifiLock.isHeld());

        if (lockWake && powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Appview Wake Lock");
            wakeLock.acquire();
        }
        if (lockWifi && wifiManager != null) {
            int osVer = AndroidVersion.getSdkInt();
            try {
                // From SDK 10, high-performance mode is tried first, falling back to full mode if
                // creation throws or returns null.
                if (osVer>=10) {
                    try {
                        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Appview Wifi Lock");
                        if (wifiLock ==null) {
                            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Appview Wifi Lock");
                        }
                    } catch (Exception e) {
                        LogUtil.logErrorForce("Error", "change to acquire WIFI_MODE_FULL lock");
                        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Appview Wifi Lock");
                    }
                } else {
                    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Appview Wifi Lock");
                }
                wifiLock.acquire();
            } catch (Exception e) {
                // If acquiring fails, a second attempt in full mode is made only on SDK 10 and 11.
                // A failure there leaves wifiLock null.
                if (osVer>=10 && osVer < 12) {
                    try {
                        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Appview Wifi Lock");
                        wifiLock.acquire();
                    } catch (Exception e1) {
                        wifiLock = null;
                    }
                }
            }
        }
    }

    /**
     * Errors during release are swallowed. A lock is nulled only after a successful release, so
     * the next acquireLocks creates a fresh one.
     */
    private static void releaseLocks(boolean releaseWake, boolean releaseWifi) {
        try {
            if (releaseWifi && wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
                wifiLock = null;
            }
            if (releaseWake && wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                wakeLock = null;
            }
        } catch (Exception e) {
        }
    }

    public static void releaseAll() {
        release(true, true);
    }

    public static void release(boolean releaseWake, boolean releaseWifi) {
        synchronized (lock) {
            if (releaseWake) {
                // Extra releases are ignored. A zero wake count does not stop the Wi-Fi count from
                // being examined.
                if (wakeRefCount > 0) {
                    wakeRefCount--;
                    if (wakeRefCount == 0) releaseLocks(true, false);
                }
            }

            if (releaseWifi) {
                // With the Wi-Fi count already at zero there is nothing to release, and this is
                // the last step, so returning here skips nothing.
                if (wifiRefCount == 0) return;
                wifiRefCount--;
                if (wifiRefCount == 0) releaseLocks(false, true);
            }
        }
    }

}
