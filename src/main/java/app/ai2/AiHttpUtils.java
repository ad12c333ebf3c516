/*
 * Blocking HTTP helpers built on HttpURLConnection. httpGet returns a response body decoded as
 * UTF-8. uploadImage sends a bitmap as a one-part multipart/form-data POST and returns the "url"
 * field of the JSON reply. Both apply caller headers after their own, switch HTTPS connections to
 * a TLS 1.2 socket factory and release the connection in finally. Every failure is printed and
 * reported as null instead of thrown, so callers must check for null and, on Android, call these
 * off the main thread.
 */
package app.ai2;

import android.graphics.Bitmap;

import callback.ProgressListener;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import app.util2.StreamUtils;
import app.util2.LogUtil;

import org.json.JSONObject;

public abstract class AiHttpUtils {
    /**
     * Compresses the bitmap to JPEG at quality 50 and appends one multipart part: the opening
     * boundary line, a form field fixed to "image" with the given file name, the JPEG content
     * type, a blank line, the bytes and a closing CRLF. The caller writes the terminating
     * boundary.
     */
    private static void writeImagePart(Bitmap b, java.io.ByteArrayOutputStream baos, String name, String boundary) throws java.io.IOException {
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 50, jpeg);
        final byte[] image = jpeg.toByteArray();
        String heads = "--" + boundary + "\r\n";
        heads = heads + "Content-Disposition: form-data; name=\"image\"; filename=\"" + name + "\"" + "\r\n";
        heads = heads + "Content-Type: image/jpeg\r\n";
        heads = heads + "\r\n";

        baos.write(heads.getBytes());
        baos.write(image);
        baos.write("\r\n".getBytes());
    }

    public static String httpGet(String aUrl, Map headers) {
        OutputStream os = null;
        InputStream is = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(aUrl).openConnection();
            // Connects within 10 seconds and waits up to 30 seconds for data.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30 * 1000);
            conn.setDoInput(true);// 允许输入
            conn.setUseCaches(false);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-type", "application/octet-stream");

            // These are set after the defaults, so a caller header with the same name replaces the
            // default value.
            if (headers != null) {
                Iterator it = headers.entrySet().iterator();
                Map.Entry<String, String> en;
                while (it.hasNext()) {
                    en = (Map.Entry<String, String>) it.next();
                    conn.setRequestProperty(en.getKey(), en.getValue());
                }
            }

            // If the TLS context cannot be built, the error is only printed and the connection
            // keeps its default socket factory.
            try {
                if (conn instanceof HttpsURLConnection) {
                    // TLS 1.2 with the platform's default certificate and host name checks
                    SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                    sslContext.init(null, null, new SecureRandom());
                    ((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            conn.connect();
            is = conn.getInputStream();
            String result = StreamUtils.toString(is, "UTF-8");
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            StreamUtils.closeQuietly(is);
            StreamUtils.closeQuietly(os);
            if (conn != null)
                conn.disconnect();
        }
        // Reached only after an exception.
        return null;
    }

    public static String uploadImage(String url, Map headers, Bitmap image, String imageName, ProgressListener listener) {

        // A null bitmap returns null before any connection is opened.
        if (image == null) {
            return null;
        }

        InputStream in;
        DataOutputStream out = null;
        HttpURLConnection conn = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        String STR_boundary = "----WebKitFormBoundary" + Long.toHexString(System.currentTimeMillis());
        try {

            URL server = new URL(url);
            conn = (HttpURLConnection) server.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + STR_boundary);
            conn.setRequestProperty("User-Agent", "galnoNo");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(60000);

            // The whole part is built in memory first, so the body length is known before any byte
            // is sent.
            writeImagePart(image, baos, imageName, STR_boundary);
            byte[] _data = baos.toByteArray();

            String str_3 = "--" + STR_boundary + "--" + "\r\n";
            // The boundary text is ASCII, so its character count equals its byte count. Example: a
            // 20000-byte part and a 33-character boundary give a 39-byte closing line and a
            // Content-Length of 20039.
            int iLen = _data.length + str_3.length();
            conn.setRequestProperty("Content-Length", String.valueOf(iLen));

            // These are set after Content-Length, so a caller header can replace it and any
            // default above.
            if (headers != null) {
                Iterator it = headers.entrySet().iterator();
                Map.Entry<String, String> en;
                while (it.hasNext()) {
                    en = (Map.Entry<String, String>) it.next();
                    conn.setRequestProperty(en.getKey(), en.getValue());
                }
            }

            try {
                if (conn instanceof HttpsURLConnection) {
                    // TLS 1.2 with the platform's default certificate and host name checks
                    SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                    sslContext.init(null, null, new SecureRandom());
                    ((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            conn.connect();
            out = new DataOutputStream(conn.getOutputStream());
            // 写入正文
            byte[] buffer = new byte[1024];
            // The progress total counts only the image part, not the closing boundary, so the last
            // report equals the total. Example: a 2500-byte part reports 1024, 2048 and then 2500.
            long totalSize = baos.size();

            //write content
            ByteArrayInputStream fis = new ByteArrayInputStream(_data);
            int length = -1;
            int uploadedlen = 0;
            while ((length = fis.read(buffer)) != -1) {
                out.write(buffer, 0, length);
                uploadedlen += length;
                if (listener != null) {
                    listener.onProgress(totalSize, uploadedlen);
                }
            }

            //write ending line
            // The closing boundary carries the trailing "--" that ends the multipart body.
            out.writeBytes(str_3);
            out.flush();

            // Only status 200 is read. Any other code returns null without reading the body.
            if (conn.getResponseCode() == 200) {
                in = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();
                String line = "";
                while ((line = reader.readLine()) != null) {
                    // Lines are rejoined with CRLF and parsed as one JSON object. A reply without
                    // a "url" field throws, and the catch below turns that into null.
                    sb.append(line + "\r\n");
                }
                JSONObject response = new JSONObject(sb.toString());
                LogUtil.logDebug("AIHttpUtils", "#########upload response " + response.toString());
                return response.getString("url");
            } else {
                // handle error
                LogUtil.logDebug("AIHttpUtils", "upload error.");
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // 释放资源
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // disconnect runs on every path, including the returns inside the try.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }
}
