package app.httpserver;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import app.item.FileItem2;
import app.util2.FileTypes;
import app.util2.PathUtils2;
import app.util2.TypedMap;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;

/**
 * Serves any FileItem2 path (remote drives, archives, local files) over HTTP with byte ranges, so
 * that players, cast receivers and other apps can read it. A URL is
 * http://host:port/s/<encoded path>/<file name>.
 */
public class FileStreamServer extends BaseHttpServer {
    private static final String PREFIX = "/s/";
    private static FileStreamServer server;
    private static final AtomicInteger activeCount = new AtomicInteger();

    private FileStreamServer(int port) {
        super(port);
    }

    /** Responses being streamed now; the process is not ended while this is above 0. */
    public static int getActiveCount() {
        return activeCount.get();
    }

    /** Starts the server on the process's port once; FooApp.streamServerPort tells it is up. */
    public static synchronized boolean startServer() {
        if (server == null)
            server = new FileStreamServer(StoragePaths.updatePort);
        if (!server.start())
            return false;
        FooApp.streamServerPort = server.port;
        return true;
    }

    public static String buildUrl(String path, int port, boolean withName) {
        return buildUrlFull(path, port, false, withName);
    }

    /**
     * lanAddress gives a URL that other devices on the network can reach (the device's IPv4
     * address) instead of 127.0.0.1; withName appends the file name so readers see its type.
     */
    public static String buildUrlFull(String path, int port, boolean lanAddress, boolean withName) {
        try {
            String host = lanAddress ? getLanAddress() : "127.0.0.1";
            String url = "http://" + host + ":" + port + PREFIX + URLEncoder.encode(path, "UTF-8");
            if (withName)
                url += "/" + URLEncoder.encode(PathUtils2.getName(path), "UTF-8").replace("+", "%20");
            return url;
        } catch (Exception e) {
            return path;
        }
    }

    /** The original path of a URL built here; other paths come back unchanged. */
    public static String resolvePath(String url) {
        if (url == null || !url.startsWith("http://"))
            return url;
        int p = url.indexOf(PREFIX, "http://".length());
        if (p < 0 || url.indexOf('/', "http://".length()) != p)
            return url;
        String enc = url.substring(p + PREFIX.length());
        int slash = enc.indexOf('/');
        try {
            return URLDecoder.decode(slash >= 0 ? enc.substring(0, slash) : enc, "UTF-8");
        } catch (Exception e) {
            return url;
        }
    }

    private static String getLanAddress() throws Exception {
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                if (!a.isLoopbackAddress() && a instanceof Inet4Address)
                    return a.getHostAddress();
            }
        }
        return "127.0.0.1";
    }

    @Override
    protected void handle(String method, String uri, Map<String, String> headers, OutputStream out) throws Exception {
        String path = uri.startsWith(PREFIX) ? resolvePath("http://h" + uri) : null;
        FileItem2 item = path == null ? null : FileItem2.create(path);
        if (item == null || item.isDirectory2()) {
            sendHeaders(out, 404, "Not Found", null, 0);
            return;
        }
        long size = item.getSize();
        long start = 0, end = size - 1;
        String range = headers.get("range");
        boolean partial = range != null && range.startsWith("bytes=") && size > 0;
        if (partial) {
            String[] r = range.substring(6).split("-", -1);
            if (r[0].length() > 0) {
                start = Long.parseLong(r[0].trim());
                if (r.length > 1 && r[1].trim().length() > 0)
                    end = Math.min(end, Long.parseLong(r[1].trim()));
            } else if (r.length > 1 && r[1].trim().length() > 0) {
                start = Math.max(0, size - Long.parseLong(r[1].trim()));
            }
            if (start > end) {
                Map<String, String> h = new HashMap<>();
                h.put("Content-Range", "bytes */" + size);
                sendHeaders(out, 416, "Range Not Satisfiable", h, 0);
                return;
            }
        }
        Map<String, String> h = new HashMap<>();
        String mime = FileTypes.getMimeType(item.getTitle2());
        h.put("Content-Type", mime == null ? "application/octet-stream" : mime);
        h.put("Accept-Ranges", "bytes");
        if (partial)
            h.put("Content-Range", "bytes " + start + "-" + end + "/" + size);
        long length = size < 0 ? -1 : end - start + 1;
        sendHeaders(out, partial ? 206 : 200, partial ? "Partial Content" : "OK", h, length);
        if ("HEAD".equals(method))
            return;
        TypedMap extras = new TypedMap();
        if (start > 0)
            extras.putValue("offset", start);
        InputStream in = item.openInputStream3(extras);
        if (in == null)
            return;
        activeCount.incrementAndGet();
        try {
            byte[] buf = new byte[64 * 1024];
            long left = length < 0 ? Long.MAX_VALUE : length;
            int n;
            while (left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
                out.write(buf, 0, n);
                left -= n;
            }
        } finally {
            activeCount.decrementAndGet();
            in.close();
        }
    }
}
