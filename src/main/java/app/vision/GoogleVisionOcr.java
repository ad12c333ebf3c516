/*
 * Recognizes text in bitmaps through the Google Cloud Vision API's annotate call, as a singleton
 * created on the first getInstance. process starts a RecognizeThread and cancels a running one
 * unless that thread is already handling a bitmap with the same hash. The thread calls recognize,
 * which downscales, base64-encodes and posts the image and caches the last result by bitmap hash.
 * isSupported enforces a request budget kept in AppSettings2 that restarts every 24 hours, and
 * incrementRequestCount is charged only for responses that carry text.
 */
package app.vision;

import android.graphics.Bitmap;

import com.galnono.android.AppSettings2;
import com.galnono.android.utils.NativeUtils;

import app.http.HttpClient;
import app.image.recognize.ImageRecognizer;
import app.util2.ImageUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class GoogleVisionOcr extends ImageRecognizer {
    private static GoogleVisionOcr instance;

    public static GoogleVisionOcr getInstance() {
        if (instance == null)
            instance = new GoogleVisionOcr();
        return instance;
    }

    private String apiKey = null;
    private boolean online = false;
    /**
     * lastBitmapHash and lastResult form a one-entry cache; pendingHash holds the hash of the
     * bitmap most recently sent by recognize and is compared in process.
     */
    private int lastBitmapHash = 0;
    private int pendingHash = 0;
    private String lastResult = null;
    /**
     * Guards worker in process and in the thread's finally block.
     */
    private Object lock = new Object();
    private RecognizeThread worker = null;

    private GoogleVisionOcr() {
        apiKey = NativeUtils.getAccessTokenText();
    }

    /**
     * Called only after a response with text annotations, so empty or failed calls do not use up
     * the budget checked by isSupported.
     */
    private void incrementRequestCount() {
        int c = AppSettings2.getInstance().getGoogleOcrCount();
        AppSettings2.getInstance().setGoogleOcrCount(c + 1);
    }

    /**
     * The first call only records the window start. After that, once more than 86400000 ms (24
     * hours) have passed, the count and start are reset and true is returned. Otherwise it allows
     * use while fewer than 600 requests are counted: 599 still allows one more.
     */
    @Override
    public boolean isSupported() {
        long now = System.currentTimeMillis();
        long last = AppSettings2.getInstance().getGoogleOcrTime();
        if (last == 0l) {
            AppSettings2.getInstance().setGoogleOcrTime(now);
            return true;
        }
        int c = AppSettings2.getInstance().getGoogleOcrCount();
        if (now - last > 86400000) {
            // reset, over 24 hours
            AppSettings2.getInstance().setGoogleOcrCount(0);
            AppSettings2.getInstance().setGoogleOcrTime(now);
            return true;
        }
        return c < 600;
    }

    /**
     * Once a connection to the site succeeds, online stays true for the object's lifetime. A
     * failed connect, including one that hits the 500 ms timeout, leaves online false, so the next
     * call tries again.
     */
    @Override
    public boolean isRunning() {
        if (online)
            return true;
        HttpURLConnection httpOpened = null;
        try {
            httpOpened = (HttpURLConnection) new URL("http://www.google.com").openConnection();
            httpOpened.setConnectTimeout(500);
            httpOpened.setDoOutput(true);
            httpOpened.setDoInput(true);
            httpOpened.setUseCaches(false);


            httpOpened.connect();
            online = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (httpOpened != null) {
                httpOpened.disconnect();
            }
        }
        return online;
    }

    @Override
    public String recognize(Bitmap bitmap) {
        try {
            // A bitmap with the same hashCode as the last successful one returns the cached text
            // without a request.
            if (lastBitmapHash == bitmap.hashCode()) {
                return lastResult;
            }
            HttpClient.Response2 response = null;

            pendingHash = bitmap.hashCode();
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-type", "application/json");
            String url = "https://vision.googleapis.com/v1/images:annotate?key=" + apiKey;

            int maxWidth = 640;
            int maxHeight = 480;
            // Limits follow orientation: 640x480 for landscape or square images, 480x640 for
            // portrait. A 1280x720 bitmap is scaled to fit 640x480, while a 400x300 one is encoded
            // as it is.
            boolean isPortrait = bitmap.getWidth() < bitmap.getHeight();
            if (isPortrait) {
                maxWidth = 480;
                maxHeight = 640;
            }

            String imageB64;
            if (bitmap.getWidth() > maxWidth || bitmap.getHeight() > maxHeight) {
                imageB64 = ImageUtils.toBase64(ImageUtils.scaleToFit(bitmap, maxWidth, maxHeight));
            } else {
                imageB64 = ImageUtils.toBase64(bitmap);
            }

            if (imageB64 == null)
                return null;

            JSONArray requests = new JSONArray();

            // The body has the form
            // {requests:[{image:{content},features:[{type:TEXT_DETECTION}]}]}, with one image per
            // call.
            JSONArray features = new JSONArray("[ { \"type\":\"TEXT_DETECTION\"}]");
            JSONObject image = new JSONObject();
            image.put("content", imageB64);
            JSONObject req = new JSONObject();
            req.put("image", image);
            req.put("features", features);
            requests.put(req);
            JSONObject param1 = new JSONObject();
            param1.put("requests", requests);

            response = HttpClient.post(url, headers, param1.toString().getBytes("UTF-8"));

            // the recognized text is the description of the first text annotation
            if (response != null) {
                JSONObject jsonResult = response.toJson();
                if (jsonResult.has("responses")) {
                    JSONArray res = (JSONArray) jsonResult.get("responses");
                    JSONObject res0 = (JSONObject) res.get(0);
                    // Responses without textAnnotations fall through to null and are neither
                    // cached nor counted.
                    if (res0.has("textAnnotations")) {
                        JSONObject a0 = (JSONObject) ((JSONArray) res0.get("textAnnotations")).get(0);
                        String result = a0.getString("description");
                        // One trailing newline is removed when the text is longer than one
                        // character: "ab\n" becomes "ab", but a lone "\n" is kept.
                        if (result != null && result.length() > 1 && result.endsWith("\n")) {
                            result = result.substring(0, result.length() - 1);
                        }
                        lastResult = result;
                        lastBitmapHash = bitmap.hashCode();
                        incrementRequestCount();
                        return result;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void process(Bitmap bitmap) {
        synchronized (lock) {
            if (worker != null) {
                // A request for the bitmap already pending is dropped. Any other bitmap cancels
                // the old thread, which still finishes its request but does not report.
                if (pendingHash == bitmap.hashCode()) {
                    return;
                }
                worker.cancel();
                worker = null;
            }
            worker = new RecognizeThread(bitmap);
            worker.start();
        }
    }

    @Override
    public int getProgress() {
        return 2;
    }


    /**
     * Runs recognize once and reports to the listener unless cancelled in the meantime. The
     * finally block clears worker under the lock, unless a newer thread has replaced it.
     */
    private class RecognizeThread extends Thread {
        private Bitmap bitmap;
        private volatile boolean cancelled = false;

        public RecognizeThread(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            try {
                String result = recognize(bitmap);
                if (result != null) {
                    if (listener != null && !cancelled) {
                        listener.onError(result);
                    }
                } else {
                    if (listener != null && !cancelled) {
                        listener.onDone();
                    }
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            } finally {
                synchronized (lock) {
                    if (worker == this)
                        worker = null;
                }
            }
        }
    }
}
