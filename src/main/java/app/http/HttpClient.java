package app.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Small blocking HTTP helper for the cloud drives, OCR and AI services. Every call returns the
 * status and headers; the body is read into body unless the caller asked for the stream.
 */
public class HttpClient {
    private static final int TIMEOUT = 30000;

    public static class Response2 {
        public int statusCode = -1;
        public Map<String, List<String>> headers;
        public String body;
        /** Set instead of body by getWithKeepAlive; the caller closes it. */
        public InputStream stream;

        /** The body parsed as a JSON object, or null when it is not one. */
        public JSONObject toJson() {
            try {
                return body == null ? null : new JSONObject(body);
            } catch (Exception e) {
                return null;
            }
        }
    }

    public static Response2 get(String url, Map<String, String> headers) {
        return request("GET", url, headers, null, 0, 0, null, false);
    }

    public static Response2 getWithKeepAlive(String url, Map<String, String> headers) {
        return request("GET", url, headers, null, 0, 0, null, true);
    }

    public static Response2 post(String url, Map<String, String> headers, byte[] data) {
        return request("POST", url, headers, data, 0, data == null ? 0 : data.length, null, false);
    }

    public static Response2 put(String url, Map<String, String> headers, byte[] data) {
        return request("PUT", url, headers, data, 0, data == null ? 0 : data.length, null, false);
    }

    public static Response2 patch(String url, Map<String, String> headers, byte[] data) {
        return request("PATCH", url, headers, data, 0, data == null ? 0 : data.length, null, false);
    }

    public static Response2 putRange(String url, Map<String, String> headers, byte[] buffer, int offset, int size) {
        return request("PUT", url, headers, buffer, offset, size, null, false);
    }

    public static Response2 putStream(String url, Map<String, String> headers, BodyStream body) {
        return request("PUT", url, headers, null, 0, 0, body, false);
    }

    public static Response2 postForm(String url, Map<String, String> headers, Map<String, String> form) {
        try {
            byte[] data = buildUrlWithOptions("", form, true).substring(1).getBytes("UTF-8");
            return post(url, headers, data);
        } catch (Exception e) {
            return null;
        }
    }

    public static JSONObject postFormForJson(String url, Map<String, String> headers, Map<String, String> form) {
        Response2 r = postForm(url, headers, form);
        return r == null ? null : r.toJson();
    }

    public static JSONObject getJson(String url, Map<String, String> headers) {
        return get(url, headers).toJson();
    }

    /** Returns the status code, or -1 when the request failed. */
    public static int sendDelete(String url, Map<String, String> headers) {
        return request("DELETE", url, headers, null, 0, 0, null, false).statusCode;
    }

    /** Appends "?k=v&k2=v2" to base (values URL-encoded when encode is true). */
    public static String buildUrlWithOptions(String base, Map<String, String> args, boolean encode) {
        StringBuilder sb = new StringBuilder(base);
        char sep = base.contains("?") ? '&' : '?';
        try {
            for (Map.Entry<String, String> e : args.entrySet()) {
                sb.append(sep).append(e.getKey()).append('=')
                        .append(encode ? URLEncoder.encode(e.getValue(), "UTF-8") : e.getValue());
                sep = '&';
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    private static Response2 request(String method, String url, Map<String, String> headers, byte[] data,
                                     int offset, int size, BodyStream body, boolean keepStream) {
        Response2 res = new Response2();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            try {
                conn.setRequestMethod(method);
            } catch (ProtocolException e) {
                // PATCH is not accepted by every HttpURLConnection: tunnel it through POST
                conn.setRequestMethod("POST");
                conn.setRequestProperty("X-HTTP-Method-Override", method);
            }
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet())
                    conn.setRequestProperty(h.getKey(), h.getValue());
            }
            if (data != null || body != null) {
                conn.setDoOutput(true);
                if (body != null && body.length >= 0)
                    conn.setFixedLengthStreamingMode(body.length);
                else if (body == null)
                    conn.setFixedLengthStreamingMode(size);
                else
                    conn.setChunkedStreamingMode(64 * 1024);
                OutputStream os = conn.getOutputStream();
                if (data != null) {
                    os.write(data, offset, size);
                } else {
                    byte[] buf = new byte[64 * 1024];
                    long left = body.length < 0 ? Long.MAX_VALUE : body.length;
                    int n;
                    while (left > 0 && (n = body.stream.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
                        os.write(buf, 0, n);
                        left -= n;
                    }
                }
                os.close();
            }
            res.statusCode = conn.getResponseCode();
            res.headers = conn.getHeaderFields();
            InputStream in = res.statusCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (keepStream) {
                res.stream = in;
                conn = null;
            } else if (in != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0)
                    bos.write(buf, 0, n);
                in.close();
                res.body = bos.toString("UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
            res.statusCode = -1;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        return res;
    }
}
