package com.galnono.android;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.ConditionVariable;
import android.os.IBinder;

import java.io.InputStream;

import app.util2.StreamUtils;
import app.util2.AndroidUtils;
import callback.DataCallback;
import com.galnono.android.fooclasses.BaseService;

/**
 * A service that owns a local server socket named socketPrefix plus getSocketName(). Other callers
 * can probe the socket to see whether the service is running.
 */
public abstract class LocalSocketService extends BaseService {
    public static LocalSocketService instance;
    public static String socketPrefix = FooApp.context.getPackageName() + ".sockserver.";
    private int instanceId = 0;
    private LocalServerSocket serverSocket = null;
    private boolean stopping = false;

    // Socket names are scoped by package name and uid.
    static {
        ApplicationInfo applicationInfo = FooApp.context.getApplicationInfo();
        // With package "p", uid 10123 and getSocketName() "X", the full name is
        // "p.sockserver.10123.X".
        socketPrefix = socketPrefix + applicationInfo.uid + ".";
    }

    protected void shutdownServer() {
        // Set this first: the accept loop checks it after each accepted connection.
        stopping = true;

        if (serverSocket != null) {
            // Connecting once wakes the blocked accept(), so the loop sees stopping, closes the
            // socket and ends.
            isServerAlive(getSocketName());
        }

        if (instance != null) {
            instance.hashCode();
        }
    }

    public abstract String getSocketName();

    /**
     * Returns -1 by default, and subclasses may override it.
     */
    public int getTimeout() {
        return -1;
    }

    public int getPriority() {
        return -1;
    }

    public abstract Bitmap captureBitmap();

    public abstract boolean isReady();



    public static Bitmap captureFromInstance() {
        if (instance != null)
            return instance.captureBitmap();

        return null;
    }

    public static boolean isInstanceReady() {
        if (instance != null)
            return instance.isReady();
        return false;
    }

    /**
     * The default handler reads a single byte and returns. The caller closes the socket.
     */
    public void handleClient(LocalSocket socket) {
        InputStream in = null;
        try {
            in = socket.getInputStream();
            in.read();
        } catch (Exception e) {
            return;
        } finally {
            StreamUtils.closeQuietly(in);
        }
    }

    /**
     * The callback runs on the worker thread with connected true only if connect succeeded. The
     * callback is skipped if it is null.
     */
    public static void pingServer(final String name, final DataCallback callback) {
        new Thread() {
            public void run() {
                LocalSocketAddress address = new LocalSocketAddress(socketPrefix + name, LocalSocketAddress.Namespace.ABSTRACT);
                LocalSocket client = new LocalSocket();
                boolean connected = false;
                try {
                    client.connect(address);
                    connected = true;
                } catch (Exception e) {
                } finally {
                    try {
                        client.close();
                    } catch (Exception e) {
                    }
                    if (callback != null)
                        callback.onData(null, connected);
                }
            }
        }.start();
    }

    /**
     * Blocks the caller for at most 2000 ms. A timed-out probe returns false.
     */
    public static boolean isServerAlive(final String name) {
        // When skipServiceCheck is set, this name is reported as not alive without probing.
        if (FooApp.skipServiceCheck && name.equalsIgnoreCase("GalnoNoService")) {
            return false;
        }
        final ConditionVariable cv = new ConditionVariable();
        // A one-element array lets the worker thread hand its result back to this method.
        final boolean[] ret = new boolean[1];
        ret[0] = false;
        new Thread() {
            public void run() {
                LocalSocketAddress address = new LocalSocketAddress(socketPrefix + name, LocalSocketAddress.Namespace.ABSTRACT);
                LocalSocket client = new LocalSocket();
                try {
                    client.connect(address);
                    ret[0] = true;
                } catch (Exception e) {
                } finally {
                    try {
                        client.close();
                    } catch (Exception e) {
                    }
                    cv.open();
                }
            }
        }.start();

        cv.block(2000);
        cv.close();
        return ret[0];
    }

    @Override
    public void onCreate() {
        stopping = false;
        new Thread() {
            public void run() {
                int retry = 0;
                // The socket is created up to 3 times, with 1 s between attempts.
                while (retry < 3) {
                    try {
                        serverSocket = new LocalServerSocket(socketPrefix + getSocketName());
                        while (true) {
                            // once the server socket exists, no further retries
                            retry = 10;
                            final LocalSocket client = serverSocket.accept();
                            // Any connection that arrives after stopping is set ends the loop
                            // instead of being handled.
                            if (stopping) {
                                try {
                                    client.close();
                                } catch (Exception e) {
                                }
                                serverSocket.close();
                                serverSocket = null;
                                break;
                            }
                            new Thread() {
                                public void run() {
                                    try {
                                        handleClient(client);
                                    } catch (Exception e) {

                                    } finally {
                                        try {
                                            client.close();
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            }.start();
                        }
                    } catch (Exception e) {
                        // Because retry is 10 after a successful create, a later failure exits
                        // without sleeping or retrying.
                        if (retry < 3) {
                            AndroidUtils.sleepMillis(1000);
                        }
                        retry++;
                    }
                }
            }
        }.start();

        // This is set right after the server thread starts, so the socket may not be bound yet.
        instance = this;
        instanceId = hashCode();
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        shutdownServer();
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

}
