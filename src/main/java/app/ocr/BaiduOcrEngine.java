/*
 * Recognizes text in a bitmap through Baidu's general OCR REST service. An access token comes from
 * a separate token server and is cached in AppSettings2 together with its expiry time. recognize
 * shrinks the image, sends it base64-encoded with the chosen language and joins the returned
 * lines; it also remembers the last result by bitmap hashCode. process runs recognize on a worker
 * thread, and the lock keeps at most one current task.
 */
package app.ocr;

import android.graphics.Bitmap;

import app.http.HttpClient;
import app.image.recognize.ImageRecognizer;
import app.util2.BinaryBundle;
import app.util2.HttpUtils;
import app.util2.ImageUtils;
import app.util2.StringResources;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaiduOcrEngine extends ImageRecognizer {
    /**
     * Each pair is a localized label at index 0 and, at index 1, the language_type code that is
     * stored in settings and sent to the service. The table is built when the class loads, so
     * FooApp.context must already be set by then.
     */
    public static final String[][] LANGUAGES = {new String[]{FooApp.context.getString(StringResources.ocr_language_chi), "CHN_ENG"}, new String[]{FooApp.context.getString(StringResources.ocr_language_eng), "en"}, new String[]{FooApp.context.getString(StringResources.ocr_language_portuguese), "POR"}, new String[]{FooApp.context.getString(StringResources.ocr_language_french), "FRE"}, new String[]{FooApp.context.getString(StringResources.ocr_language_german), "GER"}, new String[]{FooApp.context.getString(StringResources.ocr_language_italian), "ITA"}, new String[]{FooApp.context.getString(StringResources.ocr_language_spanish), "SPA"}, new String[]{FooApp.context.getString(StringResources.ocr_language_russian), "RUS"}, new String[]{FooApp.context.getString(StringResources.ocr_language_japanese), "JAP"}, new String[]{FooApp.context.getString(StringResources.ocr_language_korean), "KOR"}};


    /**
     * Created lazily by getInstance.
     */
    private static BaiduOcrEngine instance = null;
    private String accessToken = null;
    /**
     * hashCode of the last bitmap that was recognized successfully; together with lastText it lets
     * a repeat call skip the network.
     */
    private int lastBitmapHash = 0;

    /**
     * hashCode of the bitmap whose request was started most recently; process compares against it
     * to ignore the same bitmap while a task runs.
     */
    private int pendingBitmapHash = 0;
    private String lastText = null;
    /**
     * Guards task between process and the worker's cleanup.
     */
    private Object lock = new Object();
    private RecognizeTask task = null;

    public static String getAccessToken() {
        long exp = AppSettings2.getInstance().getBaiduOcrExp();
        // The stored expiry is an absolute time in epoch milliseconds. A new token is requested
        // when none is stored (exp <= 0) or when one day (86,400,000 ms) or less remains; for
        // example, an expiry 10 hours away triggers a refresh.
        if (exp <= 0 || exp - System.currentTimeMillis() <= 86400000)
            return requestAccessToken();
        String token = AppSettings2.getInstance().getBaiduOcrToken();
        return token;
    }

    public static String getLanguageLabel() {
        String lang = AppSettings2.getInstance().getBaiduOcrLang();
        for (String[] l : LANGUAGES) {
            if (l[1].equals(lang))
                return l[0];
        }
        // null when the stored code matches no entry.
        return null;
    }

    public static BaiduOcrEngine getInstance() {
        if (instance == null)
            instance = new BaiduOcrEngine();
        return instance;
    }

    public static String requestAccessToken() {
        try {
            BinaryBundle params = new BinaryBundle();
            params.putString("action", "getbaidutoken");
            String res = HttpUtils.postForString("http://cloud.example:37623/gettoken", params.toBytes());

            // The reply must be JSON with expire and token. The token is saved first, then the
            // expiry; any failure returns null, and a failure before saving leaves the stored
            // values untouched.
            JSONObject json = new JSONObject(res);

            long exp = json.getLong("expire");

            String token = json.getString("token");
            AppSettings2.getInstance().setBaiduOcrToken(token);
            AppSettings2.getInstance().setBaiduOcrExp(exp);
            return token;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean isRunning() {
        return true;
    }

    @Override
    public String recognize(Bitmap bitmap) {
        try {
            if (lastBitmapHash == bitmap.hashCode())
                return lastText;

            String accessToken = getAccessToken();
            // Without a token, no image is prepared or sent.
            if (accessToken == null)
                return null;

            // Recorded before the upload, so process can recognize a duplicate while this request
            // is in flight.
            pendingBitmapHash = bitmap.hashCode();
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-type", "application/x-www-form-urlencoded");

            String serviceUrl = "https://aip.baidubce.com/rest/2.0/ocr/v1/general_basic";
            serviceUrl += "?access_token=" + accessToken;

            int size = 640;

            // Upload at most 640x480, or 480x640 for portrait images
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // The landscape window is 640x480 (640*3/4 = 480). A square image counts as landscape,
            // since only width < height picks the portrait window. For example, a 1920x1080 frame
            // exceeds the window and is scaled to fit within 640x480, while a 600x400 image is
            // sent unchanged.
            int winWidth = size, winHeight = size * 3 / 4;
            if (width < height) {
                winWidth = size * 3 / 4;
                winHeight = size;
            }

            Bitmap scaled = bitmap;
            if (bitmap.getWidth() > winWidth || bitmap.getHeight() > winHeight)
                scaled = ImageUtils.scaleToFit(bitmap, winWidth, winHeight);

            String imgParam = ImageUtils.toBase64(scaled);
            if (imgParam == null)
                return null;


            HashMap<String, String> pairs = new HashMap<>();
            pairs.put("image", imgParam);
            pairs.put("language_type", AppSettings2.getInstance().getBaiduOcrLang());

            // The token travels in the query string; the image and language go in the form body.
            HttpClient.Response2 res = HttpClient.postForm(serviceUrl, headers, pairs);
            if (res != null) {
                org.json.JSONObject json = res.toJson();
                // A reply without words_result, such as an error reply, falls through to null and
                // leaves the cache unchanged.
                if (json.has("words_result")) {
                    JSONArray words = (JSONArray) json.get("words_result");
                    String resStr = "";
                    // Entries are joined with newlines, and an entry without "words" still adds an
                    // empty line.
                    for (int i = 0; i < words.length(); i++) {
                        if (i > 0)
                            resStr += "\n";
                        JSONObject wj = words.getJSONObject(i);
                        if (wj.has("words")) {
                            resStr += wj.getString("words");
                        }
                    }
                    lastText = resStr;
                    // The cache is updated only after a successful parse.
                    lastBitmapHash = bitmap.hashCode();
                    return resStr;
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
            if (task != null) {
                // A running task for the same bitmap is left alone. Otherwise the old task is only
                // flagged as cancelled, which suppresses its listener calls; its request still
                // runs to the end.
                if (pendingBitmapHash == bitmap.hashCode()) {
                    return;
                }
                task.cancel();
                task = null;
            }
            task = new RecognizeTask(bitmap);
            task.start();
        }
    }

    @Override
    public int getProgress() {
        return 3;
    }

    private class RecognizeTask extends Thread {
        private Bitmap bitmap;
        /**
         * volatile, so a flag set by process on another thread is seen by the worker.
         */
        private volatile boolean cancelled = false;

        public RecognizeTask(Bitmap b) {
            this.bitmap = b;
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            try {
                String res = recognize(bitmap);
                if (res != null) {
                    if (listener != null && !cancelled)
                        listener.onError(res);
                } else {
                    if (listener != null && !cancelled)
                        listener.onDone();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                // Clears task only while it still points to this worker, so an older worker
                // finishing late cannot drop a newer task.
                synchronized (lock) {
                    if (task == this)
                        task = null;
                }
            }
        }
    }
}
