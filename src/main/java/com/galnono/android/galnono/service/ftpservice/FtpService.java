/*
 * Hosts an FTP server inside a bound service and exposes it to clients through the serverCallback
 * stub. getPort builds the server from the ftpserver_* preferences if needed and starts it.
 * isStarted stops it, clears it and hides the notification. Notification changes and stopRunnable
 * are posted to the handler, so they run after the binder call returns. The service stops itself
 * only when no server runs and no client is bound. FtpReceiver stops the server on network loss or
 * on the notification's close broadcast, and re-applies preferences on a refresh broadcast. Two
 * static helpers build the URL and probe the port.
 */
package com.galnono.android.galnono.service.ftpservice;

import app.util2.AndroidVersion;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.galnono.android.StoragePaths;
import com.galnono.android.FooApp;
import com.galnono.android.BroadcastIntent;
import com.galnono.android.AppSettings2;
import com.galnono.android.PluginUiStub;
import com.galnono.android.LocalSocketService;

import ftpserver.FtpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import app.notify.NotificationWrapper;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.NetworkUtil;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FtpService extends LocalSocketService {

    /**
     * Null while stopped; getPort rebuilds it, and isStarted or a port change clears it.
     */
    private FtpServer server = null;
    /**
     * The port the current server was built with, compared on refresh to detect a changed
     * preference.
     */
    private int serverPort = 0;
    /**
     * Created on the thread that constructs the service, so the posted runnables run there rather
     * than on binder threads.
     */
    Handler handler = new Handler();

    /**
     * Posted by both isStarted and onUnbind, so whichever of stopping the server and the last
     * unbind happens second ends the service.
     */
    Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            if (server == null || !server.isRunning()) {
                if (!bound) {
                    shutdownServer();
                    stopSelf();
                }
            }
        }
    };

    private IFtpService.FtpServiceStub serverCallback = new IFtpService.FtpServiceStub() {

        @Override
        public synchronized int getPort() {
            // The preference is read on every call, but it only takes effect when server is null,
            // so a new port needs the server cleared first.
            int port = AppSettings2.getInstance().getIntPref("ftpserver_port",
                    2222);
            if (server == null) {
                String username = AppSettings2.getInstance().getStringPref("ftpserver_user", "");
                String password = AppSettings2.getInstance().getStringPref("ftpserver_password", "");
                String home = AppSettings2.getInstance().getStringPref(
                        "ftpserver_home", PathUtils2.getStorageRoot());
                String encoding = AppSettings2.getInstance().getStringPref("ftpserver_charset",
                        "UTF-8");
                server = new FtpServer(username, password, port, home,
                        encoding);
                serverPort = port;
            }

            // start is called on an existing server too; only a result of 0 shows the
            // notification.
            int result = server.start(FtpService.this);
            if (result == 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showForegroundNotification();
                    }
                });
            }
            return result;
        }

        @Override
        public synchronized boolean isStarted() {
            // Returns true whether or not a server existed.
            if (server == null)
                return true;

            server.stop();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    hideForegroundNotification();
                }
            });
            // Clearing the field makes the next getPort build a fresh server from current
            // preferences.
            server = null;
            handler.post(stopRunnable);
            return true;
        }

        @Override
        public String getAddress() {
            // An empty string while stopped.
            if (server == null)
                return "";

            return server.getUrl();
        }

        @Override
        public boolean isRunning() {
            return server != null && server.isRunning();
        }

    };

    public class FtpReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equalsIgnoreCase("android.net.conn.CONNECTIVITY_CHANGE")
                    || action.equalsIgnoreCase("android.net.wifi.supplicant.STATE_CHANGE")
                    || action.equalsIgnoreCase("android.net.wifi.STATE_CHANGE")
                    || action.equalsIgnoreCase("android.net.wifi.NETWORK_IDS_CHANGED")) {

                // The server stops only when neither Wi-Fi/Ethernet nor a hotspot is available.
                if (!NetworkUtil.isWifiOrEthernetConnected()
                        && !NetworkUtil.isHotspotEnabled()) {
                    try {
                        serverCallback.isStarted();
                    } catch (Exception e) {
                    }
                }
            } else if (action.equalsIgnoreCase("com.galnono.android.intent.CLOSE_FTP_SERVER")) {
                try {
                    serverCallback.isStarted();
                } catch (Exception e) {
                }
            } else if (action.equalsIgnoreCase("com.galnono.android.intent.REFRESH_FTP_SERVER")) {
                try {
                    // Synchronized methods of the stub lock on the stub itself, so this block
                    // cannot interleave with getPort or isStarted.
                    synchronized (serverCallback) {
                    if (serverCallback.isRunning()) {
                        String username = AppSettings2.getInstance().getStringPref("ftpserver_user", "");
                        String password = AppSettings2.getInstance().getStringPref("ftpserver_password", "");
                        int port = AppSettings2.getInstance().getIntPref(
                                "ftpserver_port", 2222);
                        String home = AppSettings2.getInstance().getStringPref(
                                "ftpserver_home", PathUtils2.getStorageRoot());
                        String encoding = AppSettings2.getInstance().getStringPref(
                                "ftpserver_charset", "UTF-8");


                        // a changed port needs a restart of the server
                        if (port != serverPort) {
                            server.stop();
                            server = null;
                            serverCallback.getPort();
                            // getPort posted showForegroundNotification, which runs on the handler
                            // only after this receiver returns. Resetting the flag here lets it
                            // show a new notification with the new URL.
                            foregroundShown = false;
                            return;
                        }

                        // The encoding, credentials and root change on the running server without
                        // a restart.
                        if (!encoding.equalsIgnoreCase(server.getEncoding())) {
                            server.setEncoding(encoding);
                        }

                        server.setCredentials(username, password);
                        server.setRootPath(home);
                    }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Kept so onDestroy can unregister the same instance.
     */
    FtpReceiver receiver = null;

    /**
     * Set by onBind and cleared by onUnbind; stopRunnable stops the service only while this is
     * false.
     */
    boolean bound = false;

    /**
     * Prevents a second startForeground call; cleared on hide and on a port change.
     */
    private boolean foregroundShown = false;

    private void registerNetworkReceiver() {
        receiver = new FtpReceiver();

        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.wifi.supplicant.STATE_CHANGE");
            intentFilter.addAction("android.net.wifi.STATE_CHANGE");
            intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            intentFilter.addAction("com.galnono.android.intent.CLOSE_FTP_SERVER");
            intentFilter.addAction("com.galnono.android.intent.REFRESH_FTP_SERVER");
            // The priority only affects ordered broadcasts.
            intentFilter.setPriority(999);
            registerReceiver(receiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the current IP and the port preference, not the running server's port; returns null if
     * either lookup throws.
     */
    public static String getFtpUrl() {
        try {
            return "ftp://" + NetworkUtil.getIpAddress() + ":"
                    + AppSettings2.getInstance().getIntPref("ftpserver_port", 2222)
                    + "/";
        } catch (Exception e) {

        }

        return null;
    }

    /**
     * Connects to this device's own IP on the configured port and returns true only if the first
     * 15 bytes received match the greeting. Any exception, missing IP or short read returns false.
     */
    public static boolean isServerAlive() {
        Socket client = null;
        try {

            String host = NetworkUtil.getIpAddress();
            if (host == null)
                return false;


            int port = AppSettings2.getInstance().getIntPref("ftpserver_port",
                    2222);
            client = new Socket();

            SocketAddress addr = new InetSocketAddress(InetAddress.getByName(host), port);
            client.connect(addr);

            InputStream is = client.getInputStream();

            int n = 0;

            // Polls at most three times, 100 ms apart, so about 300 ms. Data arriving after 150 ms
            // ends the loop after the second sleep.
            while (is.available() < 15) {
                if (n >= 3)
                    break;

                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }

                n += 1;
            }

            if (is.available() < 15) {
                client.close();
                // Thrown only to reach the catch, which returns false.
                throw new Exception();
            }

            byte[] buffer = new byte[100];
            client.getInputStream().read(buffer, 0, 15);
            client.close();

            int off = 0;
            int len = 15;

            // the server identifies itself by its greeting line
            String s1 = "220 FVFtpServer";
            String s2 = new String(buffer, off, len, "UTF-8");

            return s1.equals(s2);
        } catch (Throwable e) {
            try {
                if (client != null)
                    client.close();
            } catch (Exception ignored) {
            }
        }

        return false;
    }

    public void showForegroundNotification() {
        try {
            // A local copy, since binder threads may clear server between the post and this run.
            FtpServer s = server;
            // Skips if the notification is already shown or if the server was stopped before this
            // ran.
            if (foregroundShown || s == null)
                return;

            foregroundShown = true;

            int notifyId = 9234712;

            Notification.Builder builder = new Notification.Builder(FtpService.this);
            final String url = s.getUrl();

            builder.setContentTitle(ResourceUtil.getString(StringResources.ftpserver_plugin_name)
                    + "(" + url + ")");
            builder.setContentText(ResourceUtil.getString(StringResources.action_click) + StoragePaths.separator
                    + ResourceUtil.getString(StringResources.action_stop));
            builder.setOngoing(true);

            // Tapping the notification sends the close broadcast, which FtpReceiver handles by
            // stopping the server.
            Intent intent = new BroadcastIntent("com.galnono.android.intent.CLOSE_FTP_SERVER");
            // Passed as the flags argument; FLAG_MUTABLE is added on Android 12 and later.
            int requestCode = 0;
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.S)
                requestCode = requestCode | PendingIntent.FLAG_MUTABLE;
            PendingIntent pIntent = PendingIntent.getBroadcast(FtpService.this, 0, intent, requestCode);
            builder.setContentIntent(pIntent);
            builder.setSmallIcon(R.drawable.foo_icon);
            NotificationWrapper.attachChannel((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE), notifyId, null, builder);
            Notification notification = null;
            // build() exists from API 16; older versions use getNotification().
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.JELLY_BEAN) {
                notification = builder.build();
            } else {
                notification = builder.getNotification();
            }

            startForeground(notifyId, notification);
        } catch (Exception e) {
        }
    }

    public void hideForegroundNotification() {
        if (foregroundShown) {
            foregroundShown = false;
            AndroidUtils.stopForegroundSafe(this, true);
        }
    }

    @Override
    public Bitmap captureBitmap() {
        return null;
    }

    @Override
    public String getSocketName() {
        return "ftpServerSocket";
    }

    @Override
    public synchronized IBinder onBind(Intent arg0) {
        // Every bind returns the same stub instance.
        bound = true;
        return serverCallback;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Publishes this service's context and handler through FooApp statics for other code in
        // this process.
        FooApp.serviceRunning = true;
        FooApp.context = this;
        FooApp.mainHandler = handler;
        FooApp.WebWidgetHelper = new PluginUiStub();
        registerNetworkReceiver();
    }

    @Override
    public void onDestroy() {
        try {
            // Stops the server and hides the notification through the same path as the close
            // broadcast.
            serverCallback.isStarted();
        } catch (Exception e) {

        }

        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {

        }

        super.onDestroy();
    }

    @Override
    public synchronized boolean onUnbind(Intent intent) {
        bound = false;
        // A running server keeps the service alive after unbinding, because stopRunnable checks
        // the server first.
        handler.post(stopRunnable);
        return super.onUnbind(intent);
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Unlike the download service, the system may recreate this service after killing it.
        return START_STICKY;
    }

}
