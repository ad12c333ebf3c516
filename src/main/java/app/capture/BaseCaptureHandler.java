package app.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.image.recognize.ImageRecognizer;
import app.ocr2.OcrPaths;
import app.ocr3.OcrListener;
import app.util2.DisplayUtil;
import app.util2.FileLogger;
import app.util2.LogUtil;
import app.util2.StringResources;
import app.util2.AndroidUtils;
import app.util2.ToastUtils;
import app.util2.ViewDimens;
import com.galnono.android.AppSettings2;
import com.galnono.android.galnono.service.ocrservice.TessOcrClient;
import com.galnono.android.galnono.service.ocrservice.TessOcrResultCallback.TessOcrResultCallbackStub;

/**
 * Captures a screen region, runs OCR on it and merges the result with accessibility texts before
 * passing everything to the RecoListener. Subclasses supply only the bitmap capture.
 */
public abstract class BaseCaptureHandler extends CaptureHandler {

    /**
     * Each capture runs once on its own thread. The thread always ends in stopDelivery, which
     * pauses the handler until resume or the next startCapture.
     */
    class ScreenshotThread extends Thread {
        @Override
        public void run() {
            boolean isWorthOcr = false;

            ArrayList<String> texts = new ArrayList<>();
            String ocrResult = null;
            try {
                long stime = System.currentTimeMillis();

                FileLogger.log("start screenshot");
                Bitmap bitmap = captureBitmap(region);
                if (bitmap == null) {
                    if (listener != null)
                        listener.onFailed();
                    ToastUtils.show(StringResources.task_fail, Toast.LENGTH_SHORT);
                    FileLogger.log("fail to get screenshot");
                }

                if (bitmap != null) {
                    lastBitmap = bitmap;

                    // With no region, or when disabled, only the bitmap is delivered, as a final
                    // result. resultSent stops the finally block from dispatching a second time.
                    if (region == null || !enabled) {
                        sendResult(null, null, lastBitmap, true, false);
                        resultSent = true;
                        return;
                    }

                    // Interim result carrying accessibility texts so far. OCR text follows in the
                    // final dispatch.
                    synchronized (BaseCaptureHandler.this) {
                        sendResult(texts, lastTexts, bitmap, false, false);
                    }
                    // After one hour timeoutTask cancels recognition. The final dispatch then
                    // carries no OCR texts and fullText is true.
                    handler.postDelayed(timeoutTask, 60 * 60 * 1000);

                    long t2 = System.currentTimeMillis();
                    if (debug)
                        Log.d("", "#########ocr t2 " + (t2 - stime));
                    if (isWorthOcr(bitmap)) {
                        ocrResult = ocrEngine.recognize(bitmap);

                        LogUtil.logDebug("NativeCaptureHandler", "ocr service detect text1  " + ocrResult);
                        isWorthOcr = true;
                    } else if (ocrEnabled) {
                        // Reset before the request so a flag left over from an earlier run cannot
                        // skip the wait.
                        ocrDone = false;
                        BaseCaptureHandler.this.ocrResult = null;
                        ocrService.recognize(bitmap, ocrCallback);
                        synchronized (lock) {
                            // Checked under the lock so a callback that finished before this point
                            // is not waited for.
                            if (!ocrDone) {
                                try {
                                    // Bounded at ten minutes. The wait wakes on ocrCallback or on
                                    // the service's onStart, so ocrResult may still be null here.
                                    lock.wait(10 * 60 * 1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        ocrResult = BaseCaptureHandler.this.ocrResult;
                    }

                    long t3 = System.currentTimeMillis();
                    if (debug)
                        Log.d("", "#########ocr t3 " + (t3 - t2));
                    // Second chance with the local engine when the service gave nothing and the
                    // engine was not already used.
                    if (AndroidUtils.isBlank(ocrResult) && !isWorthOcr && isOcrAvailable()) {
                        ocrResult = ocrEngine.recognize(bitmap);
                        LogUtil.logDebug("NativeCaptureHandler", "ocr service detect text again " + ocrResult);
                        if (timedOut && !AndroidUtils.isBlank(ocrResult)) {
                            timedOut = false;
                        }
                        isWorthOcr = true;
                    }

                    if (ocrResult != null && ocrResult.length() > 0) {
                        ocrResult = ocrResult.trim();
                        // Collapses runs of newlines, so "a\n\n\nb" becomes "a\nb".
                        ocrResult = ocrResult.replaceAll("(\n)+", "\n");
                        if (!isSimilarToPrevious(ocrResult)) {
                            texts.add(ocrResult);

                        }
                    }
                    if (debug) {
                        if (debug)
                            Log.d("NativeCaptureHandler", "##########circle result " + texts);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    handler.removeCallbacks(sendCachedTask);
                    handler.removeCallbacks(timeoutTask);
                    Rect previousValidRegion = region;
                    // Skipped when onAccessibilityTexts or the no-region path already sent a final
                    // result.
                    synchronized (BaseCaptureHandler.this) {
                        if (!resultSent)
                            if (timedOut) {
                                dispatchResult(null, lastTexts, lastBitmap, true, true, isWorthOcr);
                            } else
                                dispatchResult(texts, lastTexts, lastBitmap, true, false, isWorthOcr);
                        // Cleared so texts from this capture do not leak into the next one.
                        lastTexts.clear();
                        accessibilityTexts.clear();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                stopDelivery();
                lastBitmap = null;
                timedOut = false;
                stopped = false;

            }
        }

    }

    private ImageRecognizer ocrEngine;
    private boolean debug = OcrPaths.debugEnabled;
    private ArrayList<String> lastTexts = new ArrayList<>();
    private ArrayList<String> accessibilityTexts = new ArrayList<>();
    private Bitmap lastBitmap = null;
    private boolean stopped = false;
    private boolean timedOut = false;
    private boolean ocrEnabled = false;

    private boolean resultSent = false;

    private Handler handler;
    private RecoListener listener;
    private int minWidth;
    private int minHeight;

    private Rect region = null;

    private Context context;
    private boolean enabled = true;

    private boolean paused = false;

    public BaseCaptureHandler(Context context) {
        ocrEngine = ImageRecognizer.create();

        this.context = context;
        handler = new Handler();
        ocrService = new TessOcrClient();
        ocrService.setStateListener(new OcrListener() {
            @Override
            public void onStop() {
            }

            @Override
            public void onStart() {
                // Also wakes the OCR wait in ScreenshotThread when the service (re)starts, not
                // only when a result arrives.
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        });

        // Regions smaller than 15 in either dimension are rejected by isLargeEnough.
        minWidth = ViewDimens.toPixels(context, 15);
        minHeight = ViewDimens.toPixels(context, 15);
    }

    /**
     * Decides whether the local engine is used instead of the service. The bitmap must be at least
     * three quarters of the display width, e.g. 810 px on a 1080 px display, and at least five
     * 20dp lines tall.
     */
    private boolean isWorthOcr(Bitmap bitmap) {
        if (!isOcrAvailable()) return false;

        DisplayUtil.DisplayInfo displayInfo = DisplayUtil.getDisplayInfo(context);
        int minLineHeight = ViewDimens.dpToPx(20);

        return bitmap.getWidth() >= displayInfo.width * 3 / 4 &&
                bitmap.getHeight() >= minLineHeight * 5 &&
                bitmap.getHeight() < displayInfo.height * 3 / 4;
    }

    private boolean isOcrAvailable() {
        return AppSettings2.getInstance().getOcrType() != 0 && ocrEngine.isSupported() && ocrEngine.isRunning();
    }

    // Texts of equal length that differ in fewer than about 10% of their characters count as similar
    private synchronized boolean isSimilarToPrevious(String ocrResult) {
        if (ocrResult == null)
            return false;
        if (ocrResult.length() == 0)
            return false;
        if (lastTexts.size() == 0)
            return false;
        ocrResult = ocrResult.replaceAll("\\s+", "");
        outer:
        for (String s : lastTexts) {
            s = s.replaceAll("\\s+", "");
            if (s.length() != ocrResult.length()) {
                continue;
            }
            // Mismatch limit. For 10 characters, 10 × 0.100000024f rounds up to 2, so one
            // differing character is still similar and the second makes the text different.
            double n = (Math.ceil(s.length() * 0.100000024f));
            int num = 0;
            for (int i = 0; i < s.length(); ++i) {
                if (s.charAt(i) != ocrResult.charAt(i)) {
                    ++num;
                }
                if (num >= n) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }

    private void stopDelivery() {
        paused = true;
        if (listener != null)
            listener.onStop();
    }

    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // Read in the thread's finally block to send a full-text final result without OCR
            // texts.
            timedOut = true;
            ocrService.cancelRecognition();
        }
    };

    private void scheduleCapture(long timeout) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onStart();
                    listener.onConfirm();
                }

                ScreenshotThread st = new ScreenshotThread();
                st.start();
            }
        }, timeout);
    }

    private Runnable startCaptureTask = new Runnable() {
        @Override
        public void run() {
            long t2 = System.currentTimeMillis();
            // Result codes: -2 download error, -1 still downloading, -5 disables OCR. 0, or a
            // second element of 1, enables it.
            int[] ret = ocrService.loadLanguages(false, false);
            if (ret[0] == -2) {
                LogUtil.logError("NativeCaptureHandler", "startCaptureRunnable download error  reload");
            } else if (ret[0] == -1) {
                LogUtil.logError("NativeCaptureHandler", "startCaptureRunnable is downloading");
                if (AppSettings2.getInstance().hasOcrLangs() || AppSettings2.getInstance().getBoolean("galnonoUpdateUser", false))
                    ToastUtils.show(StringResources.loading, Toast.LENGTH_SHORT);
            } else if (ret[0] == -5) {
                ocrEnabled = false;
            }
            if (ret[0] == 0 || (ret.length == 2 && ret[1] == 1)) {
                ocrEnabled = true;
            }
            // Too-small regions end the capture before any screenshot. Only the listener is told,
            // and only if one is set.
            if (region != null && !isLargeEnough(region)) {
                if (listener != null) {
                    listener.onRetry();
                    stopDelivery();
                }
                return;
            }

            LogUtil.logError("NativeCaptureHandler", "##########init ocr service " + (System.currentTimeMillis() - t2));

            scheduleCapture(0);
        }
    };

    private Runnable sendCachedTask = new Runnable() {
        @Override
        public void run() {
            sendResult(null, lastTexts, lastBitmap, false, false);
        }
    };

    private String ocrResult = null;
    private boolean ocrDone = false;
    private TessOcrResultCallbackStub ocrCallback = new TessOcrResultCallbackStub() {
        @Override
        public void onResult(String text) {
            // ocrResult is written inside the lock, so the waiting thread reads it after it wakes.
            synchronized (lock) {
                lock.notifyAll();
                ocrResult = text;
                ocrDone = true;
            }
        }
    };
    private Object lock = new Object();

    public boolean isLargeEnough(Rect rect) {
        return rect != null && rect.width() >= minWidth && rect.height() >= minHeight;
    }

    public abstract Bitmap captureBitmap(Rect region);

    public void sendResult(ArrayList<String> ocrTexts, ArrayList<String> focusedText, Bitmap bitmap, boolean buildCache, boolean fullText) {
        dispatchResult(ocrTexts, focusedText, bitmap, buildCache, fullText, false);
    }

    /**
     * OCR texts are typed by the engine's result type only when detected by the local engine,
     * otherwise 0. Accessibility texts are always typed 1.
     */
    public void dispatchResult(ArrayList<String> ocrTexts, ArrayList<String> focusedText, Bitmap bitmap, boolean buildCache, boolean fullText, boolean isDetectByOcr) {
        ArrayList<NamedCount> results = new ArrayList<NamedCount>();

        boolean hasText = false;
        if (ocrTexts != null && ocrTexts.size() > 0) {
            for (String text : ocrTexts) {
                int focused = 0;
                if (isDetectByOcr)
                    focused = ocrEngine.getProgress();
                results.add(new NamedCount(text, focused));
            }
            hasText = true;
        }

        if (focusedText != null && focusedText.size() > 0) {
            for (String text : focusedText) {
                results.add(new NamedCount(text, 1));
            }
        }

        if (debug)
            Log.d("NativeCaptureHandler", "############sendResult " + stopped);
        // After stopCapture nothing more reaches the listener until startCapture clears stopped.
        if (listener != null && !stopped) {
            listener.onResult(results, bitmap, hasText, buildCache, fullText, ocrEnabled);
            if (debug)
                Log.d("NativeCaptureHandler", "############sendResult2");
        }
    }

    @Override
    public void release() {
        ocrService.reset();
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void onEvent(String eventData) {

    }

    @Override
    public void onForeground() {
        // Binds the service early and loads languages so a later capture need not wait.
        if (enabled && ocrService != null && !ocrService.isBound()) {
            ocrService.bind(new Runnable() {
                @Override
                public void run() {
                    ocrService.loadLanguages(false, false);
                }
            });
        }
    }

    @Override
    public void resume() {
        paused = false;
    }

    @Override
    public synchronized void onAccessibilityTexts(ArrayList<String> texts) {
        // Ignored while paused, i.e. after a capture has finished delivering.
        if (paused)
            return;
        lastTexts.clear();
        accessibilityTexts.clear();
        for (String s : texts) {
            if (!context.getString(StringResources.loading).equals(s)) {
                if (debug)
                    Log.d("NativeCaptureHandler", "#######find accessiblity " + s);
                accessibilityTexts.add(s);
            }
        }

        // Only the first text is kept, taken before the loading-string filter.
        if (texts.size() > 0)
            lastTexts.add(texts.get(0));

        if (accessibilityTexts.size() > 0) {
            // Five or more texts are treated as enough. OCR is cancelled and they are sent as the
            // final result.
            if (accessibilityTexts.size() >= 5) {
                ocrService.cancelRecognition();
                if (lastBitmap != null) {
                    handler.removeCallbacks(sendCachedTask);
                    sendResult(null, lastTexts, lastBitmap, true, false);
                    resultSent = true;
                }
            } else if (lastBitmap != null) {
                handler.removeCallbacks(sendCachedTask);
                sendResult(null, lastTexts, lastBitmap, false, false);
            }
        }
    }

    @Override
    public void onTextRegions(HashMap<Rect, String> regions) {
        if (paused)
            return;

        ArrayList<String> texts = new ArrayList<>();
        for (Map.Entry<Rect, String> entry : regions.entrySet()) {
            // Without a region no text can match, so the result is an empty list, which still
            // clears lastTexts.
            if (region == null)
                continue;
            if (Rect.intersects(region, entry.getKey())) {
                String text = entry.getValue();
                if (!context.getString(StringResources.loading).equals(text)) {
                    texts.add(text);
                }
            }
        }

        onAccessibilityTexts(texts);
    }

    @Override
    public void setOverlayListener(CaptureListener l) {
    }

    @Override
    public void setListener(RecoListener l) {
        this.listener = l;
    }

    @Override
    public void startCapture(Rect region) {
        stopped = false;
        resultSent = false;
        this.region = region;
        paused = false;
        // Only a real region with the handler enabled needs the OCR service bound first. Otherwise
        // capture starts right away.
        if (region != null && enabled) {
            if (ocrService.isBound())
                startCaptureTask.run();
            else
                ocrService.bind(startCaptureTask);
        } else {

            scheduleCapture(0);
        }
    }

    @Override
    public void stopCapture() {
        // Has no effect while disabled.
        if (enabled) {
            ocrService.cancelRecognition();
            stopped = true;
        }
    }

}
