/*
 * Connects the app to the device's own wireless ADB service on 127.0.0.1. mDNS discovery finds the
 * connect or pairing port, pairDevice pairs using a PIN, and runShellCommand runs a command and
 * collects its output. A static pendingCallback, guarded by the connectMdns monitor, links
 * waitForAdbPort to the discovery listener, so a waiter gets either the first port or a timeout,
 * never both. startShizukuServer builds a command from the bundled native library and the APK
 * path, then runs it by either route.
 */
package com.galnono.android.adb;

import android.content.pm.ApplicationInfo;
import android.widget.Toast;

import callback.DataCallback;
import callback.DismissListener2;

import com.galnono.android.FooApp;

import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ToastUtils;

import com.galnono.android.AppSettings2;

import java.io.File;
import java.util.Objects;
import java.util.function.Consumer;

import moe.shizuku.manager.adb.AdbClient;
import moe.shizuku.manager.adb.AdbKey;
import moe.shizuku.manager.adb.AdbMdns;
import moe.shizuku.manager.adb.AdbPairingClient;

public abstract class AdbConnector {
    /**
     * Only one waiter is held at a time; a newer waitForAdbPort call replaces it, and the replaced
     * callback is never called.
     */
    static DataCallback pendingCallback = null;
    static AdbMdns connectMdns = new AdbMdns(FooApp.context, "_adb-tls-connect._tcp", port -> {
        synchronized (AdbConnector.connectMdns) {
            if (pendingCallback != null) {
                pendingCallback.onData(true, port);
                pendingCallback = null;
            }
        }
    });

    /**
     * With a positive timeout, a check is scheduled on the main thread. With zero or less, the
     * callback waits until a port appears, and nothing here stops discovery, since only that
     * timeout check stops it.
     */
    public static void waitForAdbPort(long timeout, DataCallback callback) {
        synchronized (connectMdns) {
            pendingCallback = callback;
        }

        connectMdns.start();
        if (timeout > 0) {
            FooApp.mainHandler.postDelayed(() -> {
                synchronized (connectMdns) {
                    // Discovery stops if the waiter was already served or is still this one; if a
                    // newer call replaced it, discovery keeps running for that call.
                    if (pendingCallback == null || pendingCallback == callback) {
                        connectMdns.stop();
                    }
                    if (pendingCallback == callback) {
                        callback.onData(false, 0);
                        pendingCallback = null;
                    }
                }
            }, timeout);
        }
    }

    /**
     * Returns false if building the key or pairing throws. The key is read from the same stored
     * key that runShellCommand uses.
     */
    public static boolean pairDevice(int port, String password) {
        try {
            AdbKey key = new AdbKey(new GalnoNoAdbKeyStore(), "galnono");
            AdbPairingClient client = new AdbPairingClient("127.0.0.1", port, password, key);

            return client.start();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Blocks the calling thread for the whole command. Each output chunk is appended with a
     * trailing newline. The callback gets true with the text, or false with the exception message,
     * and a created client is closed either way.
     */
    public static void runShellCommand(int port, String cmd, DataCallback callback) {
        AdbClient client = null;

        try {
            AdbKey key = new AdbKey(new GalnoNoAdbKeyStore(), "galnono");
            client = new AdbClient("127.0.0.1", port, key);
            client.connect();

            StringBuilder result = new StringBuilder();
            client.shellCommand(cmd, (data) -> {
                if (data != null) {
                    result.append(new String(data));
                    result.append("\n");
                }
                return null;
            });
            if (callback != null) {
                callback.onData(true, result.toString());
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onData(false, e.getMessage());
            }
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    public static void runShellAfterDiscovery(String cmd, DataCallback callback) {
        // A timeout delivers (false, 0), which fails the port test, so the callback reports
        // failure instead of running the command.
        waitForAdbPort(2000, (result, data) -> {
            if (data instanceof Integer port && port > 0) {
                runShellCommand(port, cmd, callback);
            } else {
                callback.onData(false, "get Adb Port failed");
            }
        });
    }

    /**
     * Must be set before pairingRunnable runs, because the runnable uses it without null checks.
     */
    static AdbPermGuideWnd permGuideWnd = null;
    static Runnable pairingRunnable = () -> {
        permGuideWnd.showCheckIcon();
        // A one-element array lets the dismiss listener reach the mDNS object that is created
        // after it.
        AdbMdns[] mdnss = new AdbMdns[1];

        DismissListener2 listener = () -> mdnss[0].stop();
        mdnss[0] = new AdbMdns(FooApp.context, "_adb-tls-pairing._tcp", port -> {
            if (!Objects.nonNull(port) || port <= 0) {
                return;
            }

            // Removes the dismiss listener and stops discovery after the first usable port.
            // Dismissing the window before then stops discovery instead.
            permGuideWnd.removeDismissListener(listener);
            listener.onDismiss();
            FooApp.mainHandler.post(() -> {
                permGuideWnd.showWarnIcon();
                permGuideWnd.setInputEnabled(true);
                permGuideWnd.setPairBtnClickListener(view -> {
                    // Pairing runs on a new thread and its result is saved as adb_pair_device. The
                    // toast and the window removal then happen on the main thread whether pairing
                    // succeeded or not.
                    new Thread(() -> {
                        boolean result = pairDevice(port, permGuideWnd.getPinCode());
                        AppSettings2.getInstance().setBooleanPref("adb_pair_device", result);
                        FooApp.mainHandler.post(() -> {
                            if (!result) {
                                ToastUtils.show(ResourceUtil.getString(StringResources.task_fail), Toast.LENGTH_LONG);
                            } else {
                                ToastUtils.show(ResourceUtil.getString(StringResources.task_success), Toast.LENGTH_LONG);
                            }
                            permGuideWnd.removeWindow();
                        });
                    }).start();
                });
            });
        });

        mdnss[0].start();

        permGuideWnd.addDismissListener(listener);
    };

    /**
     * Uses the given port when it is positive, otherwise discovers one first. cb receives the
     * shell result flag when it is a Boolean and false otherwise; it receives nothing when cb is
     * null.
     */
    public static void startShizukuServer(int port, Consumer cb) {
        ApplicationInfo info = FooApp.context.getApplicationInfo();
        File shizukuFile = new File(info.nativeLibraryDir, "libshizuku.so");
        String cmd = shizukuFile.getAbsolutePath() + " --apk=" + info.sourceDir;

        DataCallback shellCallback = (result, data) -> {
            if (cb == null) {
                return;
            }

            if (result instanceof Boolean boolResult) {
                cb.accept(boolResult);
            } else {
                cb.accept(false);
            }
        };

        if (port > 0) {
            runShellCommand(port, cmd, shellCallback);
        } else {
            runShellAfterDiscovery(cmd, shellCallback);
        }
    }
}
