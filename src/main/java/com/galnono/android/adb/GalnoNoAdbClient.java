/*
 * Runs a loopback TCP server for one peer at a time and offers blocking file operations on top of
 * a request/reply mechanism. startServer reads framed messages from the peer until its socket
 * fails: type 2 carries a data packet and type 10 signals a clipboard change. Outgoing data frames
 * and one-byte control messages are written on the main thread under lock, which also guards the
 * shared socket and streams. Each file operation builds a BinaryBundle with an action code and a
 * path. It passes the bundle to FooApp.WebWidgetHelper.observe and waits up to three seconds for
 * the parsed reply.
 */
package com.galnono.android.adb;

import android.text.TextUtils;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.clipboard.ClipboardMonitor;

import app.item.DeleteCallback;
import app.item.FileItem2;
import app.item.RemoteException2;

import app.util2.BinaryBundle;
import app.util2.FileEntry;
import app.util2.LogUtil;
import app.util2.PathUtils2;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public abstract class GalnoNoAdbClient {
    /**
     * The current peer connection, or null when there is none. It is written only under lock, by
     * startServer and closeConnection.
     */
    static Socket socket;
    static DataOutputStream output;
    static DataInputStream input;
    static Object lock = new Object();

    /**
     * Sends a path to the ADB channel only when four conditions hold: it lies under the Android
     * data or OBB directory, the widget helper is running, the adb_file_enable setting is on, and
     * the app cannot read the file directly. Both sides are normalized before the prefix test so
     * like forms are compared.
     */
    public static boolean isAdbFileAllowed(String path) {
        String p = PathUtils2.normalizePath(path);
        File f = new File(p);

        boolean isAdbPath = (com.galnono.android.StoragePaths.androidDataDir != null && p.startsWith(PathUtils2.normalizePath(com.galnono.android.StoragePaths.androidDataDir)))
                || (com.galnono.android.StoragePaths.obbDir != null && p.startsWith(PathUtils2.normalizePath(com.galnono.android.StoragePaths.obbDir)));
        return isAdbPath
                    && FooApp.WebWidgetHelper.isRunning() 
                    && AppSettings2.getInstance().getBoolean("adb_file_enable", false)
                    && !f.canRead();
    }

    /**
     * Returns the converted entry list. It returns null for an empty path, a missing result or a
     * parse failure, and it throws RemoteException2 on timeout.
     */
    public static List listFiles(String path) {
        String responseAction = "list";
        var request = buildRequest(14, path, false, null);
        Object result = sendRequestAndWait(request, responseAction, response -> {
            BinaryBundle[] bundles = (BinaryBundle[]) response.get("result", null);
            if (bundles == null) {
                return null;
            }
            return FileEntry.toFileInfoList(bundles);
        });
        return (List) result;
    }

    public static boolean move(String source, String target) {
        String responseAction = "mv";
        // A source ending in "/" is flagged as a directory. Only a Boolean true reply counts as
        // success, so a null or missing result gives false.
        var request = buildRequest(15, source, source.endsWith("/"), target);
        Object result = sendRequestAndWait(request, responseAction, response -> response.get("result", false));
        return Boolean.TRUE.equals(result);
    }

    /**
     * Writes one frame: byte 2, a big-endian 4-byte length, then the bytes. The write is queued on
     * the main thread, so the call returns before sending. Nothing is sent when no peer is
     * connected, and a write failure drops the connection.
     */
    public static void sendData(byte[] data) {
        FooApp.mainHandler.post(() -> {
            synchronized (lock) {
                try {
                    if (socket != null) {
                        output.writeByte(2);
                        output.writeInt(data.length);
                        output.write(data);
                        output.flush();
                    }
                } catch (Exception e) {
                    closeConnection();
                }
            }
        });
    }

    /**
     * The accept loop reads this only after a peer session ends, so setting it does not break out
     * of a blocked accept.
     */
    static boolean stopped = false;
    /**
     * Blocks the calling thread. It binds the fixed loopback port and serves one peer at a time,
     * replacing the shared streams for each accepted socket. It returns true only if the loop ends
     * because stopped was set, and false if binding or accepting throws. The server socket is
     * closed in both cases.
     */
    public static boolean startServer(Consumer dataConsumer, Runnable onConnected, Runnable onDisconnected) {
        ServerSocket server = null;
        try {
            stopped = false;
            server = new ServerSocket(61325, 5, InetAddress.getByName("127.0.0.1"));
            while (!stopped) {

                Socket client = server.accept();
                LogUtil.logError("GalnoNoAdbClient", "#####ADB client accept " + 61325);
                synchronized (lock) {
                    socket = client;
                    output = new DataOutputStream(socket.getOutputStream());
                    input = new DataInputStream(socket.getInputStream());
                }

                // onConnected runs on the main thread one second after accept, not right away.
                FooApp.mainHandler.postDelayed(onConnected, 1000);
                while (true) {
                    try {
                        // 2: data packet, 10: clipboard changed
                        int b = input.readByte();
                        // Any other type byte is consumed and ignored.
                        if (b == 2) {
                            int len = input.readInt();
                            // Reads exactly len bytes. A negative length or an early end of stream
                            // throws and ends this session.
                            byte[] data = readPacket(input, len);
                            if (dataConsumer != null) {
                                dataConsumer.accept(data);
                            }
                        } else if (b == 10) {
                            ClipboardMonitor.getInstance().triggerClipboardEvent();
                        }
                    } catch (Exception e) {
                        LogUtil.logError("FVADB", "client socket exception: " + e.toString());
                        closeConnection();
                        if (onDisconnected != null) {
                            onDisconnected.run();
                        }
                        break;
                    }
                }
            }

            return true;

        } catch (Exception e) {
            LogUtil.logError("FVADB", "start server exception: " + e.toString());
            return false;
        } finally {
            if (server != null) {
                try {
                    server.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Reads in chunks of at most 8192 bytes until len bytes have arrived, since a single read may
     * return fewer. For example, len 20000 needs at least three reads: 8192, 8192 and 3616 bytes.
     * The initial capacity is capped at 8192 so a large claimed length is not allocated up front.
     * A len of 0 returns an empty array.
     */
    private static byte[] readPacket(DataInputStream in, int len) throws IOException {
        if (len < 0) {
            throw new IOException("invalid packet length: " + len);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 8192));
        byte[] buf = new byte[8192];
        int remaining = len;
        while (remaining > 0) {
            int n = in.read(buf, 0, Math.min(remaining, buf.length));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Queues the single control byte 8 on the main thread. Nothing is sent without a peer, and a
     * write failure drops the connection.
     */
    public static void sendCancel() {
        FooApp.mainHandler.post(() -> {
            synchronized (lock) {
                try {
                    if (socket != null) {
                        output.writeByte(8);
                        output.flush();
                    }
                } catch (Exception e) {
                    closeConnection();
                }
            }
        });
    }

    /**
     * Returns null when there is no result, the path is empty or parsing fails.
     */
    public static FileItem2 statFile(String path) {
        String action = "stat";
        var request = buildRequest(12, path, false, null);
        Object result = sendRequestAndWait(request, action, response -> {
            BinaryBundle bb = (BinaryBundle) response.get("result", null);
            LogUtil.logError("GalnoNoAdbClient", "stat result: " + bb);
            if (bb == null) {
                return null;
            }
            return FileEntry.toFileInfo(bb);
        });
        return (FileItem2) result;
    }

    /**
     * Same pattern as sendCancel, but with control byte 9.
     */
    public static void sendReset() {
        FooApp.mainHandler.post(() -> {
            synchronized (lock) {
                try {
                    if (socket != null) {
                        output.writeByte(9);
                        output.flush();
                    }
                } catch (Exception e) {
                    closeConnection();
                }
            }
        });
    }

    public static boolean isConnected() {
        synchronized (lock) {
            return socket != null;
        }
    }

    static BinaryBundle buildPathRequest(int action, String path) {
        return buildRequest(action, path, false, null);
    }

    /**
     * Returns null for a null or empty path, and sendRequestAndWait turns that into a null result
     * without observing anything. dest is added only when given, as move does.
     */
    static BinaryBundle buildRequest(int action, String path, boolean isDir, String dest) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        BinaryBundle request = new BinaryBundle();
        request.putInt("action", action);
        request.putString("path", path);
        request.putBoolean("isDir", isDir);
        if (dest != null) {
            request.putString("dest", dest);
        }

        return request;
    }

    /**
     * Uses action 7 with the package list and adds perms. Returns null when either array is null
     * or empty.
     */
    public static BinaryBundle buildPermsRequest(String[] packages, String[] perms) {
        if (perms == null || perms.length == 0) {
            return null;
        }
        BinaryBundle request = buildApksRequest(7, packages);
        if (request != null) {
            request.putStringArray("perms", perms);
        }
        return request;
    }

    /**
     * Returns null for a null or empty list; otherwise builds action 3 with the APK paths.
     */
    public static BinaryBundle buildInstallRequest(String[] apks) {
        if (apks == null || apks.length == 0) {
            return null;
        }

        BinaryBundle request = new BinaryBundle();
        request.putInt("action", 3);
        request.putStringArray("apks", apks);

        return request;
    }
    /**
     * 构建请求参数
     */
    static BinaryBundle buildApksRequest(int action, String[] apks) {
        // Shared by buildPermsRequest (action 7) and buildAppsRequest (action 4).
        if (apks == null || apks.length == 0) {
            return null;
        }

        BinaryBundle request = new BinaryBundle();
        request.putInt("action", action);
        request.putStringArray("apks", apks);

        return request;
    }

    public static BinaryBundle buildAppsRequest(String[] packages) {
        return buildApksRequest(4, packages);
    }

    /**
     * Closes output, input and socket, ignoring any close failure, then clears all three. After
     * that, isConnected reports false and the send methods skip writing.
     */
    static void closeConnection() {
        synchronized (lock) {
            try {
                output.close();
                input.close();
                socket.close();
            } catch (Exception e) {

            }
            socket = null;
            output = null;
            input = null;
        }
    }

    public static boolean createFile(String path, boolean isDirectory) {
        String responseAction = "create";
        // isDirectory is sent as the isDir flag. Success requires a Boolean true reply.
        var request = buildRequest(11, path, isDirectory, null);
        Object result = sendRequestAndWait(request, responseAction, response -> {
            return response.get("result", false);
        });
        return Boolean.TRUE.equals(result);
    }

    public static boolean deleteFile(String path, DeleteCallback deleteCallback) {
        String responseAction = "delete";
        var request = buildRequest(13, path, false, null);
        Object result = sendRequestAndWait(request, responseAction, response -> {
            return response.get("result", false);
        });
        return Boolean.TRUE.equals(result);
    }

    /**
     * Turns a reply bundle into the value that sendRequestAndWait returns.
     */
    private interface ResponseParser {
        Object parse(BinaryBundle response);
    }

    /**
     * Blocks the caller until the observer fires or three seconds pass. The latch is counted down
     * in finally, so a null reply or a parser exception still releases the wait, with a null
     * result rather than a timeout. A timeout or an interruption throws an undeclared
     * RemoteException2 through sneakyThrow.
     */
    private static Object sendRequestAndWait(BinaryBundle request, String responseAction, ResponseParser parser) {
        if (request == null) {
            return null;
        }
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<Object> resultRef = new AtomicReference<>();

        FooApp.WebWidgetHelper.observe(request, (Consumer<BinaryBundle>) response -> {
            try {
                if (response != null) {
                    try {
                        resultRef.set(parser.parse(response));
                    } catch (Exception e) {
                        LogUtil.logError("GalnoNoAdbClient", responseAction + " parse response failed: " + e.toString());
                    }
                }
            } finally {
                latch.countDown();
            }
        });

        try {
            if (!latch.await(3, TimeUnit.SECONDS)) {
                throw sneakyThrow(new RemoteException2(responseAction + " timeout"));
            }
        } catch (InterruptedException e) {
            throw sneakyThrow(new RemoteException2(responseAction + " interrupted"));
        }
        return resultRef.get();
    }

    /**
     * Same pattern as sendCancel, but with control byte 1.
     */
    public static void sendPing() {
        FooApp.mainHandler.post(() -> {
            synchronized (lock) {
                try {
                    if (socket != null) {
                        output.writeByte(1);
                        output.flush();
                    }
                } catch (Exception e) {
                    closeConnection();
                }

            }
        });
    }

    public static InputStream openInputStream(String path) {
        // The stream is taken from AdbStreamServer only after a Boolean true reply; otherwise this
        // returns null.
        var request = buildPathRequest(16, path);
        Object output = sendRequestAndWait(request, "getInputStream", response -> response.get("result", false));
        if (!Boolean.TRUE.equals(output)) {
            return null;
        }
        return AdbStreamServer.getInstance().takeInputStream(path);
    }

    public static OutputStream openOutputStream(String path) {
        // Mirrors openInputStream with action 17, taking the output stream registered for the same
        // path.
        var request = buildPathRequest(17, path);
        Object output = sendRequestAndWait(request, "getOutputStream", response -> response.get("result", false));
        if (!Boolean.TRUE.equals(output)) {
            return null;
        }
        return AdbStreamServer.getInstance().takeOutputStream(path);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
