/*
 * Runs one capture-and-recognize cycle over a screen region. startCapture checks the region and
 * the OCR service, then a CaptureThread grabs a screenshot, crops it, and gets text either from
 * the local ImageRecognizer or from the OCR service, blocking on resultLock until a callback wakes
 * it. Texts pushed in through onAccessibilityTexts or onTextRegions compete with that thread: they
 * can be sent at once, cancel recognition, or be merged into the thread's final result. All
 * results reach the RecoListener through sendResultWithFlags. finish marks the handler stopped, so
 * pushed texts are ignored until resume or startCapture, and delayed runnables on the Handler
 * supply an interim result, a timeout and a fallback stop.
 */
package app.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.LocalSocketService;
import com.galnono.android.galnono.service.ocrservice.TessOcrClient;
import com.galnono.android.galnono.service.ocrservice.TessOcrResultCallback;
import com.galnono.android.galnono.service.ocrservice.TessOcrResultCallback.TessOcrResultCallbackStub;
import app.image.recognize.ImageRecognizer;
import app.ocr3.OcrListener;
import app.util2.AndroidUtils;
import app.util2.DisplayUtil;
import app.util2.LogUtil;
import app.talretro.StringIds;
import app.util2.ToastUtils;
import app.util2.ViewDimens;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ScreenOcrHandler extends CaptureHandler {
    private boolean debugEnabled;
    private Context context;
    private Handler handler;
    /**
     * Holds at most one entry, the first text of the latest accessibility batch, even if it is the
     * loading string; it is sent as result text and is the reference for isDuplicateText.
     */
    private ArrayList<String> lastTexts;
    private boolean capturing;
    private Bitmap lastBitmap;
    private boolean cancelled;
    private boolean timedOut;
    private boolean canCapture;
    private Rect captureRegion;
    private RecoListener resultListener;
    /**
     * Latest accessibility batch minus the loading string; its size decides whether
     * onAccessibilityTexts and CaptureThread send early, cancel, or skip recognition.
     */
    private ArrayList<String> pendingTexts;
    /**
     * Read from the service's getTimeout() in startCapture and subtracted from the region's top
     * edge when cropping the screenshot.
     */
    private int regionOffset;
    private boolean enabled;
    private boolean stopped;
    private ImageRecognizer recognizer;
    /**
     * Both minimums are 15 converted by ViewDimens.toPixels; isRegionValid rejects smaller regions
     * before any capture starts.
     */
    private int minRegionWidth;
    private int minRegionHeight;
    private Runnable stopCaptureRunnable;
    private Runnable timeoutRunnable;
    private Runnable startCaptureRunnable;
    private Runnable showResultRunnable;


    public ScreenOcrHandler(Context ctx) {
        debugEnabled = FooApp.debugEnabled;
        lastTexts = new ArrayList<>();
        pendingTexts = new ArrayList<>();
        capturing = false;
        lastBitmap = null;
        cancelled = false;
        timedOut = false;
        canCapture = false;
        captureRegion = null;
        regionOffset = 0;
        enabled = true;
        stopped = false;
        recognizer = ImageRecognizer.create();
        stopCaptureRunnable = new Runnable() {
            @Override
            public void run() {
                // Posted 2 s after a capture that could not start. Without accessibility it
                // reports a single "invoker" entry with count 0 as a finished result; with
                // accessibility it reports a null list and shows a toast instead.
                boolean usereAccessiblity = AndroidUtils.isAccessibilityServiceEnabled(context);
                if (resultListener != null) {
                    ArrayList<NamedCount> texts = null;
                    if (!usereAccessiblity) {
                        texts = new ArrayList<>();
                        texts.add(new NamedCount("invoker", 0));
                    }
                    resultListener.onResult(texts, null, false, true, false, canCapture);
                    finish();
                }
                if (usereAccessiblity) {
                    ToastUtils.show(StringIds.ocr_system_constraints, Toast.LENGTH_LONG);
                }
            }
        };
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // Posted one hour (3600000 ms) after recognition starts; timedOut makes the
                // thread's finally block send only lastTexts with the last flag set.
                timedOut = true;
                ocrService.cancelRecognition();
            }
        };
        startCaptureRunnable = new Runnable() {
            @Override
            public void run() {
                if (LocalSocketService.isInstanceReady()) {
                    // Only the first element is checked against -2, -1 and -5, which are logged or
                    // clear canCapture. A 0, or a second element equal to 1, sets canCapture. Any
                    // other code leaves canCapture as the previous cycle left it, because
                    // startCapture never resets it.
                    int langError[] = ocrService.loadLanguages(false, false);
                    if (langError[0] == -2) {
                        LogUtil.logError("MainUICaptureHandler", "startCaptureRunnable download error  reload");
                    } else if (langError[0] == -1) {
                        LogUtil.logError("MainUICaptureHandler", "startCaptureRunnable is downloading");
                        if (AppSettings2.getInstance().hasOcrLangs() || AppSettings2.getInstance().getBoolean("galnonoUpdateUser", false)) {
                            ToastUtils.show(StringIds.loading, Toast.LENGTH_SHORT);
                        }
                    } else if (langError[0] == -5) {
                        canCapture = false;
                    }
                    if (langError[0] == 0 || (langError.length == 2 && langError[1] == 1)) {
                        canCapture = true;
                    }
                }
                // A region under the minimum size gets onRetry and ends the cycle with no capture;
                // with no listener it simply returns without calling finish.
                if (captureRegion != null && !isRegionValid(captureRegion)) {
                    if (resultListener != null) {
                        resultListener.onRetry();
                        finish();
                    }
                    return;
                }
                // The listener always sees onStart and then onConfirm before the capture thread
                // starts.
                if (resultListener != null) {
                    resultListener.onStart();
                    resultListener.onConfirm();
                }
                if (LocalSocketService.isInstanceReady()) {
                    capturing = true;
                    (new CaptureThread()).start();
                    return;
                }
                // The service is not ready, so the listener gets onFailed now and
                // stopCaptureRunnable reports the end 2 s later, unless accessibility texts cancel
                // it first.
                handler.postDelayed(stopCaptureRunnable, 2000L);
                if (resultListener != null) {
                    resultListener.onFailed();
                }
            }
        };
        showResultRunnable = new Runnable() {
            @Override
            public void run() {
                // Interim result posted 2 s into recognition: whatever accessibility text and
                // cropped bitmap exist by then, not marked finished.
                sendResult(null, lastTexts, lastBitmap, false, false);
            }
        };
        ocrCallback = new TessOcrResultCallback.TessOcrResultCallbackStub() {
            @Override
            public void onResult(String result) {
                // Calling notifyAll before the assignments is harmless: the waiting thread cannot
                // leave wait() until this block releases the lock, and by then both fields are
                // set.
                synchronized (resultLock) {
                    resultLock.notifyAll();
                    ocrResult = result;
                    resultReady = true;
                }
            }
        };
        // Assigned after the callbacks are built; they only touch the lock when invoked, which
        // happens after the constructor returns.
        resultLock = new Object();
        ocrResult = null;
        context = ctx;
        handler = new Handler();
        ocrService = new TessOcrClient();
        ocrService.setStateListener(new OcrListener() {
            @Override
            public void onStart() {
                // A service start also wakes the capture thread blocked on resultLock; ocrResult
                // is left as it was, which is null unless a result has already arrived.
                synchronized (resultLock) {
                    resultReady = true;
                    resultLock.notifyAll();
                    return;
                }
            }

            @Override
            public void onStop() {
            }
        });
        minRegionWidth = ViewDimens.toPixels(context, 15);
        minRegionHeight = ViewDimens.toPixels(context, 15);
    }

    private boolean isBitmapUsable(Bitmap bitmap) {
        // The local recognizer is used only when the OCR type setting is non-zero, the recognizer
        // is running and supported, and the bitmap is a wide strip. On a 1080x2400 display with
        // dpToPx(20)=60, that needs width ≥ 810 and a height from 300 up to 1799.
        if (AppSettings2.getInstance().getOcrType() == 0 || !recognizer.isRunning() || !recognizer.isSupported()) {
            return false;
        }
        DisplayUtil.DisplayInfo info1 = DisplayUtil.getDisplayInfo(context);
        int px20 = ViewDimens.dpToPx(20);
        return bitmap.getWidth() >= info1.width * 3 / 4 && bitmap.getHeight() >= px20 * 5 && bitmap.getHeight() < info1.height * 3 / 4;
    }

    /**
     * Synchronized on the handler, like onAccessibilityTexts, so lastTexts is not cleared while it
     * is being read.
     */
    private synchronized boolean isDuplicateText(String txt) {
        if (txt != null && txt.length() != 0 && lastTexts.size() != 0) {
            String noSpaceTxt = txt.replaceAll("\\s+", "");
            outer:
            for (String last: lastTexts) {
                String noSpaceLast = last.replaceAll("\\s+", "");
                if (noSpaceLast.length() == noSpaceTxt.length()) {
                    // The mismatch budget is ceil(length × 0.100000024). For 10 characters that
                    // gives ceil(1.00000024)=2, so one differing character still counts as a
                    // duplicate and two do not. When both strings are empty after stripping
                    // whitespace, the inner loop never runs and the text counts as a duplicate.
                    double maxDiff = Math.ceil(noSpaceLast.length() * 0.100000024F);
                    int count = 0;
                    for (int i = 0; i < noSpaceLast.length(); i++) {
                        if (noSpaceLast.charAt(i) != noSpaceTxt.charAt(i)) {
                            ++count;
                        }
                        // Once the budget is reached this candidate fails and the next one in
                        // lastTexts is tried; getting through the loop means a near-match.
                        if (count >= maxDiff) {
                            continue outer;
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    private void finish() {
        // Setting stopped makes onAccessibilityTexts and onTextRegions drop their input until
        // resume or startCapture clears it.
        stopped = true;
        if (resultListener != null) {
            resultListener.onStop();
        }
    }

    public boolean isRegionValid(Rect rect) {
        return rect != null && rect.width() >= minRegionWidth && rect.height() >= minRegionHeight;
    }

    public void sendResult(ArrayList<String> key, ArrayList<String> value, Bitmap bitmap, boolean finish, boolean last) {
        sendResultWithFlags(key, value, bitmap, finish, last, false);
    }

    public synchronized void sendResultWithFlags(ArrayList<String> labels, ArrayList<String> texts, Bitmap bitmap, boolean finish, boolean last, boolean isWeatherMode) {
        // Labels are added first, with weight recognizer.getProgress() when isWeatherMode is set
        // and 0 otherwise; texts follow with weight 1. hasResults is true only when at least one
        // label was added.
        ArrayList<NamedCount> results = new ArrayList<>();
        boolean hasResults = false;

        if (labels != null) {
            for (String label : labels) {
                int weight = isWeatherMode ? recognizer.getProgress() : 0;
                results.add(new NamedCount(label, weight));
                hasResults = true;
            }
        }

        if (texts != null && texts.size() > 0) {
            for (String text : texts) {
                results.add(new NamedCount(text, 1));
            }
        }

        if (debugEnabled) {
            Log.d("MainUICaptureHandler", "############sendResult " + cancelled);
        }

        // After stopCapture sets cancelled, every result is dropped until the capture thread's
        // finally block clears the flag.
        if (resultListener != null && !cancelled) {
            resultListener.onResult(results, bitmap, hasResults, finish, last, canCapture);
            if (debugEnabled) {
                Log.d("MainUICaptureHandler", "############sendResult2");
            }
        }
    }

    @Override
    public void release() {
        ocrService.reset();
    }

    @Override
    public void setEnabled(boolean enable) {
        enabled = enable;
    }

    @Override
    public void onEvent(String event) {
    }

    @Override
    public void onForeground() {
        // Binds the OCR service ahead of any capture and preloads languages; the load result is
        // ignored here and checked again in startCaptureRunnable.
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
        stopped = false;
    }

    @Override
    public synchronized void onAccessibilityTexts(ArrayList<String> texts) {
        // Both lists are replaced on each call, so only the latest batch counts.
        if (!stopped) {
            lastTexts.clear();
            pendingTexts.clear();
            for (String text : texts) {
                if (!context.getString(StringIds.loading).equals(text)) {
                    if (debugEnabled) {
                        Log.d("MainUICaptureHandler", "#######find accessiblity " + text);
                    }
                    pendingTexts.add(text);
                }
            }
            if (texts.size() > 0) {
                lastTexts.add(texts.get(0));
            }
            if (pendingTexts.size() > 0) {
                // Real texts arrived, so the pending fallback stop must not also fire.
                handler.removeCallbacks(stopCaptureRunnable);
                // With no capture thread running, the texts are the final answer. Five or more
                // texts while capturing abort recognition, leaving the thread's finally block to
                // send them. Fewer texts with a bitmap already cropped replace the 2 s interim
                // result with an immediate one.
                if (!capturing) {
                    sendResult(null, lastTexts, null, true, false);
                    finish();
                    return;
                } else if (pendingTexts.size() >= 5) {
                    handler.removeCallbacks(timeoutRunnable);
                    ocrService.cancelRecognition();
                    handler.removeCallbacks(showResultRunnable);
                    return;
                } else if (lastBitmap != null) {
                    handler.removeCallbacks(showResultRunnable);
                    sendResult(null, lastTexts, lastBitmap, false, false);
                    return;
                } else {
                    return;
                }
            }
        }
    }

    @Override
    public void onTextRegions(HashMap<Rect, String> hashMap) {
        if (stopped) {
            return;
        }
        // Keeps texts whose rectangle intersects the capture region. With no region every entry is
        // dropped, and the empty call below only clears the lists.
        ArrayList arrayList = new ArrayList();
        for (Map.Entry entry : hashMap.entrySet()) {
            if (captureRegion != null && Rect.intersects(captureRegion, (Rect) entry.getKey())) {
                if (!context.getString(StringIds.loading).equals(entry.getValue())) {
                    arrayList.add((String) entry.getValue());
                }
            }
        }
        onAccessibilityTexts(arrayList);
    }

    @Override
    public void setOverlayListener(CaptureListener captureListener) {
    }

    @Override
    public void setListener(RecoListener recoListener) {
        resultListener = recoListener;
    }

    @Override
    public void startCapture(Rect rect) {
        // Resets the per-cycle flags. With a region and the handler enabled, startCaptureRunnable
        // runs, after binding if the service is unbound. Otherwise the thread starts directly,
        // skipping the size check and the language check.
        stopped = false;
        if (LocalSocketService.instance != null) {
            regionOffset = LocalSocketService.instance.getTimeout();
        }
        cancelled = false;
        capturing = false;
        captureRegion = rect;
        if (rect != null && enabled) {
            if (LocalSocketService.isInstanceReady()) {
                if (!ocrService.isBound()) {
                    ocrService.bind(startCaptureRunnable);
                    return;
                }
                startCaptureRunnable.run();
                return;
            }
            startCaptureRunnable.run();
            return;
        }
        if (resultListener != null) {
            resultListener.onStart();
            resultListener.onConfirm();
        }
        if (LocalSocketService.isInstanceReady()) {
            capturing = true;
            new CaptureThread().start();
            return;
        }
        handler.postDelayed(stopCaptureRunnable, 2000L);
        if (resultListener != null) {
            resultListener.onFailed();
        }
    }

    @Override
    public void stopCapture() {
        ocrService.cancelRecognition();
        // Recognition is cancelled and cancelled suppresses results; the thread still runs its
        // finally block, which calls finish.
        cancelled = true;
    }

    /**
     * resultLock, ocrResult and resultReady are the handshake between the capture thread and the
     * two callbacks that wake it.
     */
    private Object resultLock;
    private String ocrResult;
    private boolean resultReady;
    private TessOcrResultCallbackStub ocrCallback;

    class CaptureThread extends Thread {
        @Override
        public void run() {
            Bitmap screenshot = null;
            Bitmap croppedBitmap = null;
            ArrayList<String> resultTexts = new ArrayList<>();
            boolean hasRecognizerResult = false;
            try {
                lastBitmap = null;
                // A null screenshot ends the run; the finally block then sends nothing, because
                // screenshot is null, but still calls finish.
                screenshot = LocalSocketService.captureFromInstance();
                if (screenshot == null) {
                    LogUtil.logErrorForce("MainUICaptureHandler", "fail to get the bitmap");
                    ToastUtils.show(StringIds.ocr_system_constraints, Toast.LENGTH_SHORT);
                    return;
                }

                long startMs = System.currentTimeMillis();
                if (resultListener != null) {
                    resultListener.onFailed();
                }

                Rect region = captureRegion;
                if (captureRegion == null) {
                    croppedBitmap = screenshot;
                } else {
                    // The crop is shifted up by regionOffset. Bounds outside the screenshot make
                    // createBitmap throw; the exception is caught, and the finally block then
                    // sends the final result with lastBitmap still null.
                    croppedBitmap = Bitmap.createBitmap(screenshot,
                            region.left,
                            region.top - regionOffset,
                            region.width(),
                            region.height());
                }
                lastBitmap = croppedBitmap;

                if (region != null && enabled) {
                    // More than one pending text skips recognition and goes straight to the
                    // finally block. Exactly one is sent now as an interim result beside the crop,
                    // with resultTexts still empty. None schedules the interim result and the
                    // one-hour timeout.
                    if (pendingTexts.size() > 0) {
                        if (pendingTexts.size() > 1) {
                            return;
                        }
                        sendResult(resultTexts, lastTexts, croppedBitmap, false, false);
                    } else {
                        handler.postDelayed(showResultRunnable, 2000L);
                        handler.postDelayed(timeoutRunnable, 3600000L);
                    }

                    long ocrStartTime = System.currentTimeMillis();
                    if (debugEnabled) {
                        Log.d("", "#########ocr t2 " + (ocrStartTime - startMs));
                    }

                    String recognizerResult = null;
                    // Without the local recognizer and with canCapture false, recognizerResult
                    // stays null and no OCR text is added.
                    if (isBitmapUsable(croppedBitmap)) {
                        recognizerResult = recognizer.recognize(croppedBitmap);
                        hasRecognizerResult = true;
                    } else if (canCapture) {
                        synchronized (resultLock) {
                            // Cleared before the request so the wait cannot take a result left
                            // over from an earlier run.
                            ocrResult = null;
                            resultReady = false;
                        }
                        ocrService.recognize(croppedBitmap, ocrCallback);
                        // Blocks until the OCR callback or the service state listener wakes it up
                        synchronized (resultLock) {
                            try {
                                // The loop absorbs spurious wakeups. The state listener's onStart
                                // also sets resultReady without a result, which leaves ocrResult
                                // null. An interrupt ends the wait with whatever ocrResult holds.
                                while (!resultReady) {
                                    resultLock.wait();
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        recognizerResult = ocrResult;
                    }

                    long ocrEndTime = System.currentTimeMillis();
                    if (debugEnabled) {
                        Log.d("", "#########ocr t3 " + (ocrEndTime - ocrStartTime));
                    }

                    // Add result if valid and not duplicate
                    if (recognizerResult != null && recognizerResult.length() > 0) {
                        // Trims the text and collapses runs of newlines, so "a\n\n\nb " becomes
                        // "a\nb".
                        String text = recognizerResult.trim().replaceAll("(\n)+", "\n");
                        if (!isDuplicateText(text)) {
                            resultTexts.add(text);
                        }
                    }

                    // In debug builds, writes the full screenshot and the crop as quality-100
                    // JPEGs to fixed paths and logs the timing.
                    if (debugEnabled) {
                        Log.d("MainUICaptureHandler", "##########circle result " + resultTexts);
                        if (debugEnabled) {
                            FileOutputStream fos = new FileOutputStream("/sdcard/myscreen.jpg");
                            screenshot.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            fos.close();
                        }
                        FileOutputStream fos = new FileOutputStream("/sdcard/myscreen2.jpg");
                        croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        Log.d("", "#########ocr t4 " + (System.currentTimeMillis() - ocrEndTime));
                        fos.close();
                    }
                } else {
                    // With no region, or with the handler disabled, the finished result carries
                    // only the bitmap, which is the whole screenshot when there is no region.
                    sendResult(null, null, lastBitmap, true, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on every exit path, including the early returns. Pending interim and
                // timeout posts are removed first so they cannot fire after the final result.
                handler.removeCallbacks(showResultRunnable);
                handler.removeCallbacks(timeoutRunnable);
                try {
                    if (captureRegion != null && screenshot != null) {
                        // After a timeout only lastTexts is sent, with last=true; otherwise the
                        // recognized texts go out together with lastTexts. Both calls pass
                        // hasRecognizerResult as isWeatherMode.
                        if (timedOut) {
                            sendResultWithFlags(null, lastTexts, lastBitmap, true, true, hasRecognizerResult);
                        } else {
                            sendResultWithFlags(resultTexts, lastTexts, lastBitmap, true, false, hasRecognizerResult);
                        }
                    }
                    // Locks the outer handler, the same monitor onAccessibilityTexts uses, so a
                    // batch arriving now is not half cleared.
                    synchronized (ScreenOcrHandler.this) {
                        lastTexts.clear();
                        pendingTexts.clear();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Ends the cycle and resets the per-run flags so the next startCapture begins
                // clean.
                finish();
                lastBitmap = null;
                timedOut = false;
                cancelled = false;
            }
        }
    }
}
