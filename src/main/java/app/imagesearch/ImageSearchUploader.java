/*
 * Uploads a bitmap as a multipart/form-data POST to a configured URL on a background thread and
 * passes the server's reply to a LoadCallback. loadIcon, or loadIconFromUrl after decoding a file,
 * starts a thread that calls upload. upload opens and configures the connection, with subclasses
 * adjusting it through onConfigureConnection. It writes the JPEG part, lets subclasses add fields
 * through onBeforeWrite, then closes the body. The result is the Location header of a 303 reply,
 * or else the whole response body. The uploading flag is shared with that thread: loadIcon sets it
 * before starting, and upload's finally clears it.
 */
package app.imagesearch;

import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import app.ocr2.OcrPaths;
import app.search3.BaseSearchEngine;
import app.search3.Checker;
import app.search3.LoadCallback;
import app.util2.ImageUtils;
import app.util2.LogUtil;

public abstract class ImageSearchUploader extends BaseSearchEngine {
    private boolean debug = OcrPaths.debugEnabled;
    private String contentType = "multipart/form-data";

    private String boundaryPrefix = "--";
    /**
     * Every part starts with "--" plus this value, and the body ends with "--" plus this value
     * plus "--". It must match the boundary parameter sent in the Content-Type header.
     */
    private String boundary = "U1DCBvfRB8uKxu-pX-R-854T-dkBP8UH";
    /**
     * Multipart framing needs CRLF between header lines and before each boundary. readResponse
     * also uses it to rejoin response lines.
     */
    private String newline = "\r\n";
    
    private String imageUrl;
    private boolean uploading = false;
    private LoadCallback listener = null;
    private int progress = 0;
    private String searchKey;

    /**
     * Set at the start of each upload, before writeImagePart puts it into the file part's
     * filename.
     */
    private String fileName = null;
    private String uploadUrl;
    private String apiKey;

    public ImageSearchUploader(String imageUrl, String key, String uploadUrl, String apiKey) {
        this.uploadUrl = uploadUrl;
        this.apiKey = apiKey;
        this.imageUrl = imageUrl;
        searchKey = key;
    }

    /**
     * Writes one complete text part: boundary line, headers, blank line, then the value.
     * Subclasses call it from onBeforeWrite, so it lands after the image part and before the
     * closing boundary. writeBytes keeps only the low byte of each char, which matches the
     * ISO-8859-1 charset declared here.
     */
    protected void writeFormField(String key, String value, DataOutputStream dataOutputStream) throws IOException {
        String tmp = boundaryPrefix + boundary + newline;
        tmp += "Content-Disposition: form-data; name=\"" + key + "\"" + newline;
        tmp += "Content-Type: text/plain; charset=ISO-8859-1" + newline;
        tmp += "Content-Transfer-Encoding: 8bit" + newline;
        tmp += newline;
        tmp += value + newline;
        dataOutputStream.writeBytes(tmp);
    }

    /**
     * Overridable header line written directly under the file part's Content-Disposition.
     */
    protected String getFileHeader() {
        return "Content-Type: application/octet-stream";
    }

    /**
     * The quotes are part of the returned value because writeImagePart inserts it without adding
     * any.
     */
    protected String getFieldName() {
        return "\"file\"";
    }

    /**
     * Compresses to JPEG at quality 50 into memory first, so the full byte array exists before any
     * header is sent. The JPEG encoding is used whatever getFileHeader declares.
     */
    private void writeImagePart(Bitmap bitmap, DataOutputStream request) throws IOException {
        java.io.ByteArrayOutputStream bab = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bab);
        byte[] imagedata = bab.toByteArray();

        String tmp = boundaryPrefix + boundary + newline;
        tmp += "Content-Disposition: form-data; name=" + getFieldName() + "; filename=\"" + fileName + "\""
                + newline;
        tmp += getFileHeader() + newline;
        tmp += "Content-Transfer-Encoding: binary" + newline;
        tmp += newline;
        request.writeBytes(tmp);
        request.write(imagedata, 0, imagedata.length);
        // Ends the binary data with CRLF so the next boundary starts on its own line.
        request.writeBytes(newline);
    }

    /**
     * Hook between the image part and the closing boundary. Anything written here becomes extra
     * parts, typically through writeFormField.
     */
    protected void onBeforeWrite(DataOutputStream request) {}

    /**
     * Joins all lines with CRLF. An empty body throws IOException, which upload's catch turns into
     * a null result.
     */
    private String readResponse(BufferedReader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
            sb.append(newline);
        }
        String ret = sb.toString();
        if (ret.equals(""))
            throw new IOException();
        return ret;
    }

    /**
     * Runs after the default setup but before connect(), since request properties cannot be
     * changed once connected.
     */
    protected void onConfigureConnection(HttpURLConnection conn) {}

    /**
     * Returns the Location URL on a 303 with that header, the response body otherwise, and null
     * for a null bitmap or any exception.
     */
    private String upload(Bitmap bitmap) {
        String url = null;
        if (bitmap == null) {
            uploading = false;
            return null;
        }

        HttpURLConnection conn = null;
        DataOutputStream request = null;

        try {
            // Milliseconds divided by 1000 gives whole seconds, so two uploads within the same
            // second get the same file name.
            fileName = System.currentTimeMillis() / 1000 + ".jpg";

            URL getUrl = new URL(uploadUrl);
            conn = (HttpURLConnection) getUrl.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            conn.setReadTimeout(60000);
            conn.setRequestProperty("Connection", "Keep-Alive");
            // The boundary here must be the same one used when writing the parts.
            conn.setRequestProperty("Content-Type", contentType + "; boundary=" + boundary);
            onConfigureConnection(conn);
            conn.connect();

            request = new DataOutputStream(conn.getOutputStream());
            writeImagePart(bitmap, request);
            onBeforeWrite(request);
            // The closing delimiter "--boundary--" tells the server that no more parts follow.
            request.writeBytes(boundaryPrefix + boundary + boundaryPrefix + newline);
            request.flush();
            // Reading the status code sends the buffered request and waits for the reply, bounded
            // by the 60 s read timeout.
            int code = conn.getResponseCode();
            LogUtil.logDebug("SearchBaseImage", "response code " + code);
            url = conn.getHeaderField("Location");
            // A "see other" redirect carries the result page in its Location header
            if (conn.getResponseCode() == HttpURLConnection.HTTP_SEE_OTHER && url != null) {
                LogUtil.logDebug("SearchBaseImage", "redirect to Location: " + url);
                return url;
            }

            // Reached for any reply that is not a 303 with a Location header. getInputStream
            // throws for error statuses, and the catch then yields null.
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            return readResponse(reader);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early return with a URL and any exception, so a
            // later loadIcon can start a new upload.
            uploading = false;
            if (request != null) {
                try {
                    request.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null)
                conn.disconnect();
        }

        return null;
    }

    /**
     * No query URL is built; results for this engine come only from the upload.
     */
    @Override
    public String buildUrl(String q) {
        return null;
    }

    /**
     * Returns the progress field; no code in this class changes it from 0.
     */
    @Override
    public int getColor() {
        return progress;
    }

    @Override
    public boolean isCustom() {
        return false;
    }

    @Override
    public boolean isDefault() {
        return false;
    }

    /**
     * Ignores null, creates the list on first use and allows the same checker to be added twice.
     */
    @Override
    public void addCondition(Checker checker) {
        if (checker == null)
            return;
        if (conditions == null)
            conditions = new ArrayList<Checker>();
        conditions.add(checker);
    }

    @Override
    public String getParam(String q) {
        return null;
    }

    /**
     * Decodes on the caller's thread before handing off. A failed decode gives a null bitmap,
     * which upload turns into onResult(null).
     */
    @Override
    public void loadIconFromUrl(String iconUrl, LoadCallback listener) {
        Bitmap bitmap = null;
        bitmap = ImageUtils.decodeBitmap(iconUrl, 800, true);
        loadIcon(bitmap, listener);
    }

    /**
     * If an upload is running, the callback gets onComplete at once and no thread starts.
     * Otherwise onResult arrives later on the upload thread, not the caller's.
     */
    @Override
    public void loadIcon(final Bitmap bitmap, final LoadCallback listener) {
        if (uploading) {
            listener.onComplete();
            return;
        }

        uploading = true;
        this.listener = listener;

        Thread uploadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String r = upload(bitmap);
                if (listener != null) {
                    listener.onResult(r);
                }
            }
        });
        uploadThread.start();
    }

    @Override
    public String getCategory() {
        return "image";
    }

    /**
     * getRawName returns the constructor's imageUrl, while getName returns its key.
     */
    @Override
    public String getRawName() {
        return imageUrl;
    }

    @Override
    public String getName() {
        return searchKey;
    }
}
