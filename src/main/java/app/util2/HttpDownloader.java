/*
 * Downloads one HTTP(S) or base64 "data:" URL into a file, reporting to a DownloadListener2 from a
 * background thread. start() runs download() on a worker thread. download() opens the connection
 * through openConnection(), follows redirects, picks the target file name, streams the body into a
 * ".tmp" file and then moves it onto the final path with renameTempFile(). Resuming works through
 * the temp file's size: openConnection() reads it into downloadedBytes and sends a Range header.
 * The read loop appends from that offset. cancel() sets a volatile flag that the read loop checks
 * between buffers. Configure with the setters before start().
 */
package app.util2;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.CookieManager;

import com.galnono.android.AppSettings2;
import com.galnono.android.StoragePaths;

import app.item.FileItem2;
import app.item.RemoteException2;
import app.dialogs2.SslWarningTask;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HttpDownloader {
    public final int kind;
    
    /**
     * Callbacks run on the worker thread, and onProgress also runs on a separate once-per-second
     * ticker thread. The extra argument is always the object given to setTag.
     */
    public interface DownloadListener2 {
        
        void onStart(Object extra);
        
        void onProgress(Object extra, long max, long progress);
        
        void onFileName(String path);
        
        void onFinish(Object extra);
        
        void onError(Object extra, Throwable th);
    }
    
    private final int connectTimeout;
    /**
     * Stops the progress ticker thread. It is cleared just before the ticker starts, and set again
     * after the read loop and in download's finally block.
     */
    private volatile boolean done;
    private String filePath;
    private String referer;
    private DownloadListener2 listener;
    private String method;
    private byte[] body;
    private String saveDir;
    /**
     * Expected total size, counting bytes already on disk from an earlier attempt. It stays -1
     * when unknown.
     */
    private long contentLength;
    private final int readTimeout;
    /**
     * Bytes now in the temp file. It doubles as the resume offset and is read by the ticker thread
     * without locking.
     */
    private long downloadedBytes;
    private String url;
    private boolean validateUrl;
    /**
     * Flat name/value pairs read two at a time by openConnection. An odd length makes it index
     * past the end, which download reports through onError.
     */
    private Object[] headers;
    /**
     * Counts redirects for the whole life of this instance, since nothing resets it. download
     * stops following them after 10.
     */
    private int redirectCount;
    private boolean resumable;
    private boolean trustAll;
    private boolean useLocalCache;
    private String userAgent;
    private Thread worker;
    /**
     * Handed back as the extra argument of every listener callback.
     */
    private Object token;
    private String username;
    private String password;
    /**
     * Requested byte window, or null for the whole resource.
     */
    private ByteRange range;
    /**
     * Only mode 0 uses a temp file for a preset path and enables resuming in openConnection.
     */
    public int mode;
    /**
     * Checked between buffer reads, so cancellation takes effect after the current read returns.
     */
    private volatile boolean cancelled;
    public Object extraA, extraB;
    
    /**
     * Inclusive byte bounds in the form of an HTTP Range header, where end <= 0 means open-ended.
     * For example, start 100 and end 199 asks for 100 bytes.
     */
    public static class ByteRange {
        public long start;
        public long end;
        
        public ByteRange(long s, long e) {
            start = s;
            end = e;
        }
    }
    
    /**
     * Data is written to this sibling path and renamed onto the real target only after a complete,
     * uncancelled transfer.
     */
    public static String getTempFilePathFromTarget(String p) {
        return p + ".tmp";
    }
    
    
    /**
     * Defaults are a 20 s connect timeout, a 60 s read timeout, GET, resume on and cache use on.
     * PathUtils2.checkUrl is applied to the URL only when _validateUrl is false.
     */
    public HttpDownloader(String _url, boolean _validateUrl) {
        connectTimeout = 20000;
        readTimeout = 60000;
        method = "GET";
        
        kind = 0;
        mode = 0;
        filePath = null;
        cancelled = false;
        
        body = null;
        saveDir = null;
        listener = null;
        contentLength = -1;
        downloadedBytes = 0;
        useLocalCache = true;
        token = null;
        headers = null;
        worker = null;
        redirectCount = 0;
        referer = null;
        trustAll = false;
        userAgent = null;
        resumable = true;
        range = null;
        done = false;
        extraA = null;
        extraB = null;
        
        validateUrl = _validateUrl;
        url = _url;
    }
    
    /**
     * Runs download() at minimum priority, and its integer result is dropped. All outcomes reach
     * the caller only through the listener.
     */
    private void startWorker() {
        worker = new Thread() {
            @Override
            public void run() {
                download();
            }
        };
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
    }
    
    /**
     * Returns 0 on success or cache hit, -1 on error or cancel, and 7 when a requested range is
     * not served as 206. Redirects are handled by recursion, so each level runs its own finally
     * block.
     */
    private int download() {
        InputStream input = null;
        OutputStream fos = null;
        OutputStream fileOut = null;
        FileItem2 destFile = null;
        
        // If the final file already exists and local cache use is on, the download is reported
        // finished with its size and no request is made. Any exception here falls through to a
        // normal download.
        if (filePath != null) {
            try {
                FileItem2 simpleFile = FileItem2.create(filePath);
                boolean cache = simpleFile.loadFromCache();
                
                if (cache && useLocalCache) {
                    downloadedBytes = simpleFile.getSize();
                    if (listener != null) {
                        listener.onFinish(token);
                    }
                    return 0;
                }
            } catch (Exception e2) {
            }
        }
        // Data URLs skip all networking and are decoded by openDataStream.
        boolean isData = url.startsWith("data:");
        
        try {
            // Wake locks are held for the whole transfer and released in the finally block.
            KeepAwakeManager.acquireAll();
            String currentUrl = url;
            // A temp file is known up front only when a target path was preset. Otherwise it is
            // created after the response headers supply a name.
            if (mode == 0 && filePath != null) {
                destFile = FileItem2.create(getTempFilePathFromTarget(filePath));
            }
            
            HttpURLConnection conn = null;
            if (!isData) {
                URL connectUrl = null;
                if (!validateUrl) {
                    PathUtils2.checkUrl(url);
                }
                
                LogUtil.logError("EEE", "download Url:" + currentUrl);
                connectUrl = new URL(currentUrl);
                // Besides building the request, openConnection sets downloadedBytes from the
                // existing temp file size and adds the Range header.
                conn = openConnection(connectUrl, currentUrl, destFile, trustAll);
                try {
                    conn.connect();
                } catch (SSLException e) {
                    e.printStackTrace();
                    if (new SslWarningTask(currentUrl).begin().resultCode == 2) {
                        conn = openConnection(connectUrl, currentUrl, destFile, true);
                        conn.connect();
                        trustAll = true;
                    } else
                        throw e;
                }
                
                // The request body is written after connect. openConnection already enabled output
                // and fixed-length streaming for it.
                if (body != null) {
                    fos = conn.getOutputStream();
                    fos.write(body);
                }
                
                LogUtil.logError("EEE", "response code: " + conn.getResponseCode());
                // follow redirects, at most 10 times
                if (conn.getResponseCode() >= 300 && conn.getResponseCode() <= 399
                        && redirectCount < 10) {
                    redirectCount++;
                    String location = conn.getHeaderField("Location");
                    if (AndroidUtils.isEmpty(location)) {
                        if (listener != null) {
                            listener.onError(token, new Exception(conn.getResponseMessage()));
                        }
                        return -1;
                    }
                    if (location.startsWith("/")) {
                        // relative location: keep scheme and host of the current url
                        int hostEnd = url.indexOf("/", 8);
                        if (hostEnd > 0) {
                            url = url.substring(0, hostEnd) + location;
                        } else {
                            url = url + location;
                        }
                    } else {
                        url = location;
                    }
                    return download();
                }
                // Any 4xx or 5xx ends the download, and 401 gets its own message.
                if (conn.getResponseCode() >= 400) {
                    if (listener != null) {
                        if (conn.getResponseCode() == 401) {
                            listener.onError(token, new Exception("401 Unauthorized"));
                        } else {
                            listener.onError(token, new Exception("error"));
                        }
                    }
                    return -1;
                }
                // A 200 reply to a resume request carries the whole body. The offset is reset to 0
                // so the stale temp file is deleted below and writing starts over.
                if (downloadedBytes > 0 && conn.getResponseCode() != 206) {
                    downloadedBytes = 0;
                }
                // the server did not honour the requested range
                if (range != null && conn.getResponseCode() != 206) {
                    if (listener != null) {
                        listener.onError(token, null);
                    }
                    return 7;
                }
            }
            
            if (listener != null) {
                listener.onStart(token);
            }
            
            // Starting fresh removes any leftover temp file before writing.
            if (downloadedBytes == 0 && destFile != null) {
                if (destFile.loadFromCache()) {
                    destFile.deleteQuietly();
                }
                destFile.loadMetadata();
            }
            
            if (!cancelled) {
                long lengthField = 0;
                boolean chunked = false;
                if (!isData) {
                    lengthField = HttpUtils.getContentLength(conn);
                    if (lengthField < 0) {
                        chunked = "chunked".equals(conn.getHeaderField("Transfer-Encoding"));
                        if (!chunked) {
                            String adress = NetworkUtil.getIpAddress();
                            if (!url.startsWith("http://127.0.0.1") && !url.startsWith("http://" + adress)) {
                                if (listener != null) {
                                    listener.onError(token, new Exception("error"));
                                }
                                return -1;
                            }
                        }
                    } else {
                        contentLength = lengthField + downloadedBytes;
                    }
                }
                // No preset path. The name comes from Content-Disposition or the URL. The fallback
                // is "file_<millis>", plus the MIME subtype for data URLs. uniqueFileName then
                // picks a free path in saveDir or the default download location.
                if (destFile == null) {
                    String fileName = isData ? null
                            : resolveFileName(conn.getURL().toString(), conn);
                    if (TextUtils.isEmpty(fileName)) {
                        fileName = "file_" + System.currentTimeMillis();
                        if (isData) {
                            String ext = getDataExtension();
                            if (!AndroidUtils.isEmpty(ext)) {
                                fileName += ("." + ext);
                            }
                        }
                    }
                    filePath = AndroidUtils.uniqueFileName(
                            (AndroidUtils.isEmpty(saveDir)
                                    ? AppSettings2.getInstance().getDownloadLocation()
                                    : saveDir) + fileName);
                    setFilePath(filePath);
                    destFile = FileItem2.create(getTempFilePathFromTarget(filePath));
                    if (destFile.loadFromCache()) {
                        destFile.deleteQuietly();
                    }
                    destFile.loadMetadata();
                    if (listener != null) {
                        listener.onFileName(filePath);
                    }
                }
                input = isData ? openDataStream() : conn.getInputStream();
                byte[] buffer = new byte[16384];
                int len;
                
                if (listener != null) {
                    listener.onProgress(token, contentLength, downloadedBytes);
                }
                
                // Reports progress once a second until done is set, independent of how fast reads
                // arrive.
                done = false;
                new Thread() {
                    int interval = 1000;
                    
                    public void run() {
                        while (!done) {
                            try {
                                Thread.sleep(interval);
                            } catch (Exception e) {
                            }
                            if (!done && listener != null)
                                listener.onProgress(token, contentLength, downloadedBytes);
                        }
                    }
                }.start();
                
                // A non-zero offset tells openOutputStream2 to continue writing at the resume
                // point instead of from the start.
                TypedMap map = null;
                if (downloadedBytes > 0) {
                    map = new TypedMap();
                    map.putValue("offset", downloadedBytes);
                }
                
                fileOut = destFile.openOutputStream2(map);
                if (!chunked) {
                    // Stops at end of stream, on cancel, once contentLength is reached, or when a
                    // bounded range's length has been written. For example, range 100-199 stops
                    // once downloadedBytes reaches 100.
                    while ((len = input.read(buffer, 0, buffer.length)) > 0) {
                        if (cancelled)
                            break;
                        if (contentLength <= 0 || downloadedBytes < contentLength) {
                            fileOut.write(buffer, 0, len);
                            downloadedBytes += len;
                            
                            if (range != null && range.end > 0
                                    && downloadedBytes >= (range.end - range.start + 1)) {
                                break;
                            }
                        } else
                            break;
                    }
                } else {
                    // Chunked replies have no known length, so they are read until the stream ends
                    // or is cancelled.
                    while ((len = input.read(buffer)) > 0) {
                        if (cancelled)
                            break;
                        fileOut.write(buffer, 0, len);
                        downloadedBytes += len;
                    }
                }
                
                done = true;
                // On cancel the temp file is left in place, so a later start can resume from its
                // size. deleteTempFile removes it.
                if (cancelled) {
                    if (listener != null)
                        listener.onError(token, new Exception("UserCannelled"));
                    return -1;
                } else {
                    // The stream is closed before renaming so all bytes are on disk. Setting it to
                    // null keeps finally from closing it twice.
                    fileOut.close();
                    fileOut = null;
                    renameTempFile();
                    if (listener != null) {
                        listener.onFinish(token);
                    }
                }
                
            } else {
                if (listener != null)
                    listener.onError(token, new Exception("UserCannelled"));
                return -1;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            if (listener != null)
                try {
                    listener.onError(token, e);
                } catch (Exception e2) {
                }
            return -1;
        } finally {
            KeepAwakeManager.releaseAll();
            done = true;
            try {
                if (input != null) {
                    input.close();
                }
                if (fos != null) {
                    fos.close();
                }
                if (fileOut != null) {
                    fileOut.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
        }
        return 0;
    }
    
    /**
     * Builds but does not connect the request. As a side effect it sets downloadedBytes from the
     * temp file size.
     */
    private HttpURLConnection openConnection(URL url, String uri, FileItem2 destFile,
            boolean trustAllCerts)
            throws IOException, KeyManagementException, NoSuchAlgorithmException {
        URL localUrl = url;
        HttpURLConnection localConnection = null;
        localConnection = (HttpURLConnection) localUrl.openConnection();
        localConnection.setConnectTimeout(connectTimeout);
        localConnection.setReadTimeout(readTimeout);
        localConnection.setRequestMethod(method);
        // Cookies stored by the WebView CookieManager for this URL are sent with every request
        // except those to the update server. Lookup failures are ignored.
        if (!this.url.contains(StoragePaths.updateServerUrl)) {
            try {
                CookieManager cookieManager = CookieManager.getInstance();
                String cookie = cookieManager.getCookie(uri);
                if (!AndroidUtils.isEmpty(cookie))
                    localConnection.setRequestProperty("Cookie", cookie);
            } catch (Exception e) {
            }
        }
        
        downloadedBytes = 0;
        
        // Example: a 500-byte temp file with no range sends "bytes=500-". Range 1000-1999 with 500
        // bytes on disk sends "bytes=1500-1999".
        if (resumable && mode == 0) {
            if (destFile != null && destFile.getSize() > 0) {
                downloadedBytes = destFile.getSize();
            }
            if (range != null) {
                if (range.start + downloadedBytes > 0 || range.end > 0)
                    localConnection.setRequestProperty("Range",
                            "bytes=" + (range.start + downloadedBytes) + "-"
                                    + (range.end > 0 ? range.end : "" + ""));
            } else if (downloadedBytes > 0) {
                localConnection.setRequestProperty("Range", "bytes=" + downloadedBytes + "-");
            }
        }
        if (headers != null) {
            for (int i = 0; i < headers.length; i += 2) {
                localConnection.setRequestProperty("" + headers[i], "" + headers[i + 1]);
            }
        }
        // Caching is disabled and identity encoding is requested, so byte counts and resume
        // offsets match the raw body.
        localConnection.setRequestProperty("Cache-Control", "no-cache");
        localConnection.setRequestProperty("Pragma", "no-cache");
        localConnection.setRequestProperty("Accept-Encoding", "identity");
        if (!AndroidUtils.isEmpty(referer)) {
            localConnection.setRequestProperty("Referer", referer);
        }
        if (method.equalsIgnoreCase("POST")) {
            localConnection.setDoOutput(true);
        }
        // The fixed length must equal body.length, because download writes exactly that array.
        if (body != null) {
            localConnection.setDoInput(true);
            localConnection.setRequestProperty("Connection", "Keep-Alive");
            localConnection.setRequestProperty("Content-type", "application/octet-stream");
            localConnection.setFixedLengthStreamingMode(body.length);
        }
        if (!AndroidUtils.isEmpty(userAgent))
            localConnection.setRequestProperty("User-Agent", userAgent);
        // When trustAllCerts is true, this connection alone gets a socket factory and hostname
        // verifier that accept any certificate and any host name.
        if (localConnection instanceof javax.net.ssl.HttpsURLConnection) {
            if (trustAllCerts) {
                SSLContext sc = SSLContext.getInstance("SSL");
                sc.init(null, new TrustManager[] {
                        new X509TrustManager() {
                            public void checkClientTrusted(java.security.cert.X509Certificate[] chain,
                                    String authType) {
                            }
                            
                            public void checkServerTrusted(java.security.cert.X509Certificate[] chain,
                                    String authType) {
                            }
                            
                            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                                return new java.security.cert.X509Certificate[0];
                            }
                        }
                        }, new java.security.SecureRandom());
                ((javax.net.ssl.HttpsURLConnection) localConnection)
                        .setSSLSocketFactory(sc.getSocketFactory());
                ((javax.net.ssl.HttpsURLConnection) localConnection)
                        .setHostnameVerifier(new javax.net.ssl.HostnameVerifier() {
                            @Override
                            public boolean verify(String hostname, javax.net.ssl.SSLSession session) {
                                return true;
                            }
                        });
            }
        }
        
        // Basic authentication is sent only when both username and password are non-empty, encoded
        // without line wraps.
        if (!AndroidUtils.isEmpty(username) && !AndroidUtils.isEmpty(password)) {
            String credential = username + ":" + password;
            credential = "Basic " + new String(Base64.encode(credential.getBytes(), Base64.NO_WRAP));
            localConnection.setRequestProperty("Authorization", credential);
        }
        return localConnection;
    }
    
    /**
     * Everything after the first comma is Base64-decoded with default flags, and contentLength is
     * set to the decoded size. Without a comma it returns null. A decode failure becomes
     * IllegalArgumentException, which download's catch reports through onError.
     */
    private InputStream openDataStream() {
        try {
            int indexOf = url.indexOf(",");
            if (indexOf < 0)
                return null;
            
            String base64 = url.substring(indexOf + 1);
            byte[] contentBytes = Base64.decode(base64, 0);
            contentLength = contentBytes.length;
            return new ByteArrayInputStream(contentBytes);
            
        } catch (Exception e) {
            throw new IllegalArgumentException("Malformed data url", e);
        }
    }
    
    /**
     * Content-Disposition "filename*=" wins over "filename=". For example,
     * filename*=UTF-8''my%20file.txt leaves "my%20file.txt" after the second quote, which
     * Uri.decode turns into "my file.txt". A quoted plain form such as filename="a.txt" loses its
     * quotes. Without a header name, the URL supplies one.
     */
    public static String parseFileName(String url, String contentDisposition) {
        String fileName = null;
        if (contentDisposition != null) {
            int extIdx = contentDisposition.indexOf("filename*=");
            int childIdx = extIdx != -1 ? extIdx : contentDisposition.indexOf("filename=");
            LogUtil.logError("EEE", "filename= childIdx:" + childIdx);
            if (childIdx != -1) {
                if (extIdx != -1) {
                    String tempStr = contentDisposition.substring(childIdx + 10);
                    int sep1 = tempStr.indexOf("'");
                    int sep2 = tempStr.indexOf("'", sep1 + 1);
                    if (sep1 > 0) {
                        // skip the charset and language parts
                        tempStr.substring(0, sep1);
                        tempStr.substring(sep1 + 1, sep2);
                        tempStr = tempStr.substring(sep2 + 1);
                    }
                    fileName = tempStr;
                } else {
                    fileName = contentDisposition.substring(childIdx + 9);
                }
                if (fileName.charAt(0) == '"') {
                    int eidx = fileName.indexOf("\"", 1);
                    if (eidx > 0) {
                        fileName = fileName.substring(1, eidx);
                    } else
                        fileName = fileName.substring(1, fileName.length() - 1);
                }
                fileName = Uri.decode(fileName);
            }
        }
        if (TextUtils.isEmpty(fileName))
            fileName = PathUtils2.getNameFromUrl(url);
        
        // Last fallback: the URL's final segment with any query string removed.
        if (TextUtils.isEmpty(fileName)) {
            fileName = PathUtils2.getName(url);
            if (fileName.indexOf('?') >= 0) {
                fileName = fileName.substring(0, fileName.indexOf('?'));
            }
        }
        return fileName;
    }
    
    /**
     * Returns the MIME subtype between "data:" and the first ';'. For example,
     * "data:image/png;base64,..." gives "png". It returns null when either separator is missing.
     */
    private String getDataExtension() {
        String mime = null;
        try {
            int indexOf;
            indexOf = url.indexOf(";");
            if (indexOf < 0)
                return null;
            
            mime = url.substring("data:".length(), indexOf);
            indexOf = mime.indexOf("/");
            if (indexOf < 0)
                return null;
            mime = mime.substring(indexOf + 1);
            return mime;
            
        } catch (Exception e) {
        }
        return null;
    }
    
    public static String resolveFileName(String uri, HttpURLConnection conn) {
        
        String contentDisposition = conn.getHeaderField("Content-Disposition");
        String fileName = parseFileName(uri, contentDisposition);
        
        String contentType = conn.getHeaderField("Content-Type");
        if (contentType != null && (contentType.startsWith("image/")
                || contentType.startsWith("image/".toUpperCase()))) {
            if (!FileTypes.isImageFile(fileName)) {
                String ext = contentType.substring("image/".length());
                if (!AndroidUtils.isEmpty(ext) && !ext.equals("*")) {
                    fileName += "." + ext;
                } else {
                    fileName += ".jpg";
                }
            }
        }
        
        if (!AndroidUtils.isEmpty(fileName))
            fileName = fileName.replaceAll("/", "-");
        
        return fileName;
    }
    
    /**
     * Any existing final file is deleted first so the rename can take its place. Failures are only
     * logged, so the listener still gets onFinish.
     */
    private void renameTempFile() {
        try {
            FileItem2 file = FileItem2.create(filePath);
            if (file.loadFromCache()) {
                file.deleteQuietly();
            }
            
            FileItem2 tempFile = FileItem2.create(getTempFilePathFromTarget(filePath));
            tempFile.rename(file.getIdentifier());
        } catch (Exception e) {
            LogUtil.logErrorThrowable("HttpDownloader", "renameFile exception : " + filePath, e);
        }
    }

    /**
     * A non-null body switches the method to POST. Null leaves the current method unchanged.
     */
    public void setBody(byte[] body) {
        this.body = body;
        if (body != null)
            method = "POST";
    }

    public void setTag(Object token) {
        this.token = token;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }
    
    public void setUseLocalCache(boolean b) {
        useLocalCache = b;
    }
    
    public void setTrustAll(boolean t) {
        trustAll = t;
    }
    
    public void setUserAgent(String agent) {
        userAgent = agent;
    }
    
    /**
     * The counter is reset here, but openConnection recomputes it from the temp file anyway.
     */
    public void start() {
        downloadedBytes = 0;
        startWorker();
    }

    public void cancel() {
        cancelAndJoin(true);
    }

    /**
     * Sets the flag, then optionally waits up to one second for the worker. Calling before start
     * leaves worker null, and the resulting exception is swallowed.
     */
    public void cancelAndJoin(boolean join) {
        cancelled = true;
        if (join)
            try {
                worker.join(1000);
            } catch (Exception e) {
            }
    }

    public void deleteFile() {
        try {
            FileItem2.create(filePath).deleteQuietly();
        } catch (Exception e) {
        }
    }

    public void deleteTempFile() {
        try {
            FileItem2.create(getTempFilePathFromTarget(filePath)).deleteQuietly();
        } catch (Exception e) {
        }
    }
    
    public long getContentLength() {
        return contentLength;
    }
    
    public long getDownloadedBytes() {
        return downloadedBytes;
    }
    
    public String getFilePath() {
        return filePath;
    }
    
    public boolean isTrustAll() {
        return trustAll;
    }
    
    public void setCredentials(String u, String p) {
        username = u;
        password = p;
    }

    /**
     * A trailing '/' is added because download concatenates saveDir directly with the file name.
     */
    public void setSaveDir(String saveDir) {
        if (saveDir != null) {
            if (!saveDir.endsWith("/")) {
                saveDir += "/";
            }
            this.saveDir = saveDir;
        } else
            this.saveDir = saveDir;
    }

    public void setRange(ByteRange range) {
        this.range = range;
    }

    /**
     * Calls reload on the parent directory item, ignoring failures, and then stores the path.
     */
    public void setFilePath(String savePath) {
        try {
            FileItem2.create(PathUtils2.getParentPath(savePath)).reload();
        } catch (Exception e) {
            e.printStackTrace();
        }
        filePath = savePath;
    }

    public void setListener(DownloadListener2 listener) {
        this.listener = listener;
    }
}
