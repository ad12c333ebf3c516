/*
 * Talks to a server through HttpURLConnection, with a 10 s connect timeout and a 30 s read timeout
 * on each request. GET requests return the body as UTF-8 text, either directly or on a new thread
 * through Callback. POST requests first pass the payload through NativeUtils.encryptData and send
 * it as a fixed-length octet stream. The reply is then read as text or saved to a file. Text
 * replies are matched against statusMessages, whose position gives the status code, optionally
 * followed by a colon and a JSON payload.
 */
package app.util2;

import android.os.Build;
import com.galnono.android.utils.NativeUtils;
import parser.Parser;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

public abstract class HttpUtils {
    /**
     * Both methods run on the worker thread started by getAsync, not on the caller's thread.
     */
    public interface Callback {
        void onResponse(int status, String data);
        void onError(int errCode, String errMsg, Throwable e);
    }

    // The index of a message is the status code the server reply stands for.
    public static String[] statusMessages =
            {"",
            "User not exists",
            "Version Expired",
            "Invalid Version",
            "Device not registered",
            "Over the limit",
            "Create usage file failed",
            "Internal error",
            "Invalid Parameters",
            "Need upgrade",
            "Try Later",
            "No Data",
            "OK SendNew"
            };
    /**
     * Starts a new thread on each call and returns at once. Any exception ends in onError with
     * code -1 and a null message, including the IOException that HttpURLConnection raises from
     * getInputStream for error statuses. So onResponse only sees statuses whose body could be
     * read.
     */
    public static void getAsync(final String url, final Callback callback) {
        new Thread(new Runnable() {
            public void run() {
                OutputStream out = null;
                InputStream in = null;
                HttpURLConnection conn = null;
                int response;
                try {
                    URL aurl = new URL(url);
                    conn = (HttpURLConnection) aurl.openConnection();
                    conn.setConnectTimeout(1000 * 10);
                    conn.setReadTimeout(1000 * 30);
                    conn.setDoInput(true);
                    conn.setUseCaches(false);
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("Content-type", "application/octet-stream");

                    conn.connect();

                    response = conn.getResponseCode();
                    in = conn.getInputStream();
                    String ret = StreamUtils.toString(in,"UTF-8");
                    // The callback runs inside the try, so an exception thrown from onResponse
                    // also lands in onError.
                    callback.onResponse(response, ret);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(-1, null, e);
                } finally {
                    StreamUtils.closeQuietly(in);
                    StreamUtils.closeQuietly(out);
                    if (conn != null)
                        conn.disconnect();
                }
            }
        }).start();
    }

    /**
     * From API 24 (N) the long getter is used; below that, the int getter returns -1 for lengths
     * that are unknown or above Integer.MAX_VALUE.
     */
    public static long getContentLength(URLConnection conn) {
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.N)
            return conn.getContentLengthLong();

        return conn.getContentLength();
    }

    /**
     * Matches the whole string case-insensitively and returns the first matching index, so "device
     * NOT registered" gives 4; null, empty or unknown text gives -1.
     */
    public static int indexOfStatus(String s) {
        if (AndroidUtils.isEmpty(s))
            return -1;

        for(int i = 0; i<statusMessages.length; i++) {
            if (statusMessages[i].equalsIgnoreCase(s))
                return i;
        }

        return -1;
    }

    /**
     * A blocking counterpart of getAsync that drops the status code; any failure, including an
     * error status, is printed and yields null.
     */
    public static String get(String url) {
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;

        try {
            URL aurl = new URL(url);
            conn = (HttpURLConnection) aurl.openConnection();
            conn.setConnectTimeout(1000*10);
            conn.setReadTimeout(1000*30);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-type", "application/octet-stream");

            conn.connect();

            in = conn.getInputStream();
            return StreamUtils.toString(in, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            StreamUtils.closeQuietly(in);
            StreamUtils.closeQuietly(out);
            if (conn != null)
                conn.disconnect();
        }
    }


    /**
     * status is an index into statusMessages; json stays null when the reply had no payload or the
     * payload failed to parse.
     */
    public static class ServerResult {
        public int status ;
        public Map json = null;
    }

    /**
     * Returns null when postForString fails, the reply is empty or no message matches; otherwise
     * status is the matched index.
     */
    public static ServerResult postGetJson(String url, byte[] data) {
        String sResult = postForString(url, data);
        if (!AndroidUtils.isEmpty(sResult)) {
            LogUtil.logError("HttpUtils","postGetJSON url: " + url + ""+sResult);

            // Indices are tried in order, and for each one an exact match is tested before the
            // "message:" prefix, so the lowest matching index wins.
            for (int i = 0; i < statusMessages.length; i++) {
                if (sResult.equalsIgnoreCase(statusMessages[i])) {
                    ServerResult r =  new ServerResult();
                    r.status = i;
                    r.json = null;
                    return  r;
                } else if (sResult.startsWith(statusMessages[i] + ":")) {
                    ServerResult r =  new ServerResult();
                    r.status = i;
                    Parser parser = new Parser();
                    try {
                        // Example: "Over the limit:{...}" gives status 5 and is parsed from index
                        // 15, just past the 14-character message and its colon. A result that is
                        // not a Map throws ClassCastException, which is caught like a parse error.
                        r.json = (Map) parser.parseString(sResult.substring(statusMessages[i].length() + 1));
                    } catch (Exception e) {
                        LogUtil.logErrorThrowable("EEE", "parse server json failed", e);
                    }
                    return  r;
                }
            }
        }

        return  null;
    }

    /**
     * A reply carrying a ":" payload matches no message exactly, so it gives -1, as a failed or
     * empty reply does.
     */
    public static int postForStatus(String url, byte[] data) {
        int ret = -1;
        String sResult = postForString(url, data);
        if (!AndroidUtils.isEmpty(sResult)) {
            return indexOfStatus(sResult);
        }

        return ret;
    }

    /**
     * Returns 0 when the reply is an octet stream saved by FileUtils.saveStream, 11 when the
     * content type differs, and -1 on any exception or a failed save.
     */
    public static int postDownload(String url, byte[] data, String localFile, callback.ProgressListener progressListener) {
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        int ret = -1;

        try {
            byte[] outData = NativeUtils.encryptData(data);

            URL aurl = new URL(url);
            conn = (HttpURLConnection) aurl.openConnection();
            conn.setConnectTimeout(1000 * 10);
            conn.setReadTimeout(1000 * 30);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setFixedLengthStreamingMode(outData.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-type", "application/octet-stream");

            conn.connect();

            out = conn.getOutputStream();
            out.write(outData);

            in = conn.getInputStream();
            long lSize = getContentLength(conn);

            String cType = conn.getContentType();
            File f = new File(localFile);
            // The old file is deleted before the content type is checked, so a reply of another
            // type leaves no file at localFile.
            f.delete();

            // The comparison ignores only case, so a type with parameters such as "; charset="
            // counts as not a download.
            if ("application/octet-stream".equalsIgnoreCase(cType)) {
                if (FileUtils.saveStream(in, localFile, lSize, progressListener))
                    ret = 0;
            } else
                ret = 11;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            StreamUtils.closeQuietly(in);
            StreamUtils.closeQuietly(out);
            if (conn != null)
                conn.disconnect();
        }

        return ret;
    }

    /**
     * Only the request body is encrypted; the reply is read as plain UTF-8. Returns null on any
     * failure, including an error status.
     */
    public static String postForString(String url, byte[] data) {
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;

        try {
            // Encrypting before the connection opens gives the byte count that fixed-length
            // streaming mode needs.
            byte[] outData = NativeUtils.encryptData(data);

            URL aurl = new URL(url);
            conn = (HttpURLConnection) aurl.openConnection();
            conn.setConnectTimeout(1000*10);
            conn.setReadTimeout(1000*30);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setFixedLengthStreamingMode(outData.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-type", "application/octet-stream");

            conn.connect();

            out = conn.getOutputStream();
            out.write(outData);

            in = conn.getInputStream();
            return StreamUtils.toString(in, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            StreamUtils.closeQuietly(in);
            StreamUtils.closeQuietly(out);
            if (conn != null)
                conn.disconnect();
        }
    }
}
