/*
 * Runs an OCR service that hands every client one OcrBinder, loads and downloads language data
 * through TessOcr, and ends the whole process with System.exit once idle. Two engines are kept: a
 * per-binder TessOcr built for the requested languages, and a shared OcrEngine. The shared engine
 * is fetched, initialised, used and destroyed only on a dedicated HandlerThread, and recognition
 * prefers it when it is enabled and loaded. Most binder calls push back a single exit timer on
 * FooApp's main handler, which fires exitRunnable after 120 seconds, or after 5 if startup had
 * nothing to load. Exit proceeds only while TessOcr is not loading, and the idle path used by load
 * callbacks also requires the bind count to be zero.
 */
package com.galnono.android.galnono.service.ocrservice;

import static app.util2.LogUtil.logDebug;
import static app.util2.LogUtil.logError;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.galnono.android.FooActionReceiver;
import com.galnono.android.FooApp;
import com.galnono.android.LocalSocketService;

import app.capture.CaptureCallback;
import app.ocr2.TessOcr;
import app.ocr3.OcrEngine;

import callback.ReceiverCallback;

import java.util.concurrent.atomic.AtomicInteger;

public class CircleService extends LocalSocketService implements CaptureCallback {

    /**
     * Static so it is registered once, when the class loads, and reaches the static binder and
     * exit timer without a service instance.
     */
    private static ReceiverCallback daemonReceiver = new ReceiverCallback() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                logDebug("TessOCRService", "CircleDaemonReceiver receive action " + action);
                // Screen off ends the process at once unless a load is in progress; unlike the
                // exit action, a busy load does not reschedule the exit here.
                if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                    logDebug("TessOCRService", "CircleDaemonReceiver receive screen off");
                    if (!TessOcr.isLoading()) {
                        cancelExit();
                        // Passing false keeps releaseEngine from posting a fresh exit timer just
                        // before the process ends.
                        if (binder != null) binder.releaseEngine(false);
                        System.exit(0);
                    }
                } else if (action.equals("com.galnono.android.intent.EXIT_CIRCLE_SERVICE")) {
                    logDebug("TessOCRService", "CircleDaemonReceiver receive exit");
                    if (TessOcr.isLoading()) {
                        delayExit();
                    } else {
                        // Runs the exit logic directly on the receiver's thread instead of waiting
                        // for the timer.
                        exitRunnable.run();
                    }
                }
            } catch (Exception e) {
                // A null action throws at equals and is swallowed here, leaving the process
                // running.
                e.printStackTrace();
            }

        }
    };


    /**
     * Counts live client bindings: incremented in onBind, decremented in onUnbind, and exitIfIdle
     * exits only when it is zero.
     */
    private static AtomicInteger bindCount = new AtomicInteger(0);

    private static Runnable exitRunnable;

    static {
        // Registration happens once per process when the class is first loaded. It also hands the
        // receiver its callback; without one, CircleServiceReceiver exits the process.
        FooActionReceiver.addGlobalListener(daemonReceiver);
        CircleServiceReceiver.callback = daemonReceiver;
        exitRunnable = new Runnable() {
            @Override
            public void run() {
                logDebug("TessOCRService", "###TessOCRServce mExitRunnable");
                // While TessOcr is still loading, the exit is pushed back another 120 seconds
                // instead, so the timer does not cut a load short.
                if (!TessOcr.isLoading()) {
                    logDebug("TessOCRService", "###TessOCRServce exit " + System.currentTimeMillis());
                    cancelExit();
                    if (binder != null) binder.releaseEngine(false);
                    System.exit(0);
                } else
                    delayExit();
            }
        };
    }


    /**
     * Static, so one binder serves every bind in the process until onDestroy clears it.
     */
    private static OcrBinder binder;
    private Handler handler = null;

    /**
     * Binder handed to all clients; it holds the TessOcr engine for the languages last loaded and
     * reaches the shared OcrEngine and work thread through the enclosing service.
     */
    class OcrBinder extends TessOcrService.TessOcrServiceStub {

        /**
         * Null until loadLanguages builds it; replaced whenever a different language set is
         * requested, and destroyed by releaseEngine.
         */
        TessOcr tessOcr = null;

        private OcrBinder() {
        }

        private boolean isGalnonoOnly(String[] langs) {
            // True only for exactly one entry equal to "galnono". A null array throws.
            return langs.length == 1 && "galnono".equals(langs[0]);
        }

        @Override
        public void prepare() {
            // Restarts the idle timer and stops any language download TessOcr has in progress.
            delayExit();
            TessOcr.cancelLangDownload();
        }

        @Override
        public void reset() {
            releaseEngine(true);
        }

        @Override
        public void registerCallback(ILangDownloadCallback cb) {
            delayExit();
            TessOcr.registerLangCallback(cb);
        }

        @Override
        public boolean areLanguagesReady(String[] langs) {
            // The shared engine answers first; otherwise the languages are queued as pending and
            // loadData decides, with any exception counting as not ready.
            if (ocrEngine != null && ocrEngine.supportsAll(langs)) {
                return true;
            }
            try {
                TessOcr.setPendingLangs(langs, true);
                return TessOcr.loadData(FooApp.context, true);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        public boolean isRecognizing() {
            return TessOcr.isLoading();
        }

        @Override
        public void unregisterCallback(ILangDownloadCallback cb) {
            delayExit();
            TessOcr.unregisterLangCallback(cb);
        }

        @Override
        public int[] loadLanguages(String[] langs, boolean forceDownload) {
            delayExit();
            // Fast path: when the shared engine covers every language, it is initialised on the
            // work thread and re-enabled only if init succeeds, and {0} is returned when that
            // works.
            if (ocrEngine != null) {
                if (ocrEngine.supportsAll(langs)) {
                    // Disabling first keeps GetResultRunnable off the shared engine while init
                    // runs.
                    ocrEngine.setEnabled(false);
                    ConditionVariable cv = new ConditionVariable();
                    // 确保在工作线程上初始化 OCR 引擎
                    workHandler.post(() -> {
                        if (outerService().ocrEngine.init())
                            outerService().ocrEngine.setEnabled(true);
                        cv.open();
                    });
                    try {
                        // Blocks the binder thread until the work thread has finished init, so
                        // isEnabled below reflects the outcome.
                        cv.block();
                    } catch (Exception ignored) {
                    }
                    if (ocrEngine.isEnabled()) return new int[]{0};
                }
                // Reached when the shared engine lacks a language or failed to init; it stays
                // disabled so recognition falls back to TessOcr.
                ocrEngine.setEnabled(false);
            }

            // Result codes: {0} engine ready, {-1} data still loading, {-2} engine creation failed
            // or a download is under way. A second element 1 means a TessOcr engine already covers
            // the languages filterNotInstalled returned. Example: compareLangs gives 1, the
            // library is loaded and TessOcr is loading, so the result is {-1, 1}.
            boolean isGalnonoOnly = isGalnonoOnly(langs);
            boolean isGlobalNotInstalled = false;
            boolean isFullyInstalled = false;
            boolean isPartiallyInstalled = false;
            if (isGalnonoOnly) {
                // For the single "galnono" entry only the native library matters, so no TessOcr
                // engine is built and {0} is returned once the library is loaded.
                isFullyInstalled = TessOcr.isLibLoaded();
            } else {
                int compareResult = TessOcr.compareLangs(langs);
                isPartiallyInstalled = compareResult == 1;
                isGlobalNotInstalled = compareResult == 0;
                isFullyInstalled = TessOcr.isLibLoaded() && isGlobalNotInstalled;
            }
            if (isFullyInstalled) {
                if (isGalnonoOnly) return new int[]{0};
                // An engine for other languages is destroyed first, so only one TessOcr instance
                // is held at a time.
                if (tessOcr != null && !tessOcr.hasSameLangs(langs)) {
                    tessOcr.destroy();
                    tessOcr = null;
                }
                if (tessOcr == null) {
                    tessOcr = TessOcr.createEngine(langs, false);
                    if (tessOcr == null) return new int[]{-2};
                }
                return new int[]{0};

            } else {
                // Recording the languages as pending lets the later loadLibrary and loadData calls
                // fetch them.
                TessOcr.setPendingLangs(langs, true);
                if (isPartiallyInstalled && TessOcr.isLibLoaded()) {
                    String[] installedLangs = TessOcr.filterNotInstalled(langs);
                    if (tessOcr != null && !tessOcr.hasSameLangs(installedLangs)) {
                        tessOcr.destroy();
                        tessOcr = null;
                    }
                    if (tessOcr == null) {
                        tessOcr = TessOcr.createEngine(installedLangs, false);
                        if (tessOcr == null) return new int[]{-2};
                        logError("TessOCRService", "###########init create a a tessocr object");
                    }
                }

                if (TessOcr.isLoading()) {
                    if (isPartiallyInstalled && TessOcr.isLibLoaded())
                        return new int[]{-1, 1};
                    return new int[]{-1};
                }

                // While a download runs, library and data loading are started again with the
                // caller's forceDownload flag, and the state after those calls picks the code.
                if (TessOcr.isDownloading()) {
                    TessOcr.loadLibrary(CircleService.this, true);
                    TessOcr.loadData(CircleService.this, forceDownload);
                    if (isPartiallyInstalled && TessOcr.isLibLoaded())
                        return new int[]{-2, 1};
                    if (TessOcr.isLoading()) return new int[]{-1};
                    return new int[]{-2};
                }

                if (isGlobalNotInstalled && TessOcr.isLibLoaded())
                    return new int[]{-6};
                // No load or download yet: start both, then report loading.
                TessOcr.loadLibrary(CircleService.this, true);
                TessOcr.loadData(CircleService.this, forceDownload);
                if (isPartiallyInstalled && TessOcr.isLibLoaded())
                    return new int[]{-1, 1};
                return new int[]{-1};
            }
        }

        @Override
        public void recognize(Bitmap bitmap, TessOcrResultCallback cb) {
            // If neither engine is usable, the call returns without ever invoking cb, so the
            // client gets no result.
            delayExit();
            logDebug("TessOCRService", "###getLangDependentResult called");
            if (tessOcr == null && (ocrEngine == null || !ocrEngine.isLoaded())) {
                logDebug("TessOCRService", "###getLangDependentResult null ");
                return;
            }

            // Recognition runs on a new thread at priority 4 (NORM_PRIORITY 5 minus 1), so the
            // binder thread returns at once.
            Thread thread = new Thread(new GetResultRunnable(this, bitmap, cb));
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            thread.start();
        }

        @Override
        public String[] getLanguages() {
            delayExit();
            return TessOcr.getLangsInProgress();
        }

        /**
         * Exit paths pass false so releasing does not post a fresh exit timer. TessOcr is
         * destroyed on the caller's thread, and the shared engine on the work thread after any
         * work already queued there.
         */
        public void releaseEngine(boolean delayExit) {
            if (delayExit) delayExit();
            if (tessOcr != null) {
                tessOcr.destroy();
                tessOcr = null;
            }
            if (ocrEngine != null) {
                workHandler.post(() -> outerService().ocrEngine.destroy());
            }
        }

        @Override
        public void cancelRecognition() {
            delayExit();
            if (tessOcr != null) {
                logDebug("TessOCRService", "###TessOCRServce stopTessOCR");
                // Only the TessOcr engine can be stopped here; work already running on the shared
                // engine is not cancelled.
                tessOcr.stopRecognition();
            }
        }

        /**
         * Gives GetResultRunnable, a separate class, access to the service's shared engine and
         * work handler.
         */
        CircleService outerService() {
            return CircleService.this;
        }
    }

    /**
     * Assigned on the work thread shortly after onCreate, so it is null until that post runs;
     * every reader checks for null.
     */
    OcrEngine ocrEngine;

    @Override
    public Bitmap captureBitmap() {
        return null;
    }

    @Override
    public String getSocketName() {
        return "TessOCRService";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // One binder is created on first bind and reused for later binds.
        if (binder == null)
            binder = new OcrBinder();
        bindCount.incrementAndGet();
        logDebug("TessOCRService", "###TessOCRServce onbind count " + bindCount.get());
        return binder;
    }

    /**
     * Single work thread that owns every init, recognizeText and destroy call on the shared
     * engine.
     */
    HandlerThread workThread;
    Handler workHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();

        TessOcr.init(this);
        // If data loading starts and TessOcr is not ready yet, the service listens for load events
        // and loads everything; otherwise it schedules an exit after 5 seconds.
        if (TessOcr.loadData(this, false) && !TessOcr.isReady()) {
            TessOcr.addListener(this);
            TessOcr.loadAll(this);
        } else {
            postExitDelayed(5);
        }

        if (workThread == null) {
            workThread = new HandlerThread("Prefer OCR Thread");
            workThread.start();
            workHandler = new Handler(workThread.getLooper());
        }
        // Fetching the engine on the work thread keeps all use of it on that one thread.
        workHandler.post(() -> {
            ocrEngine = OcrEngine.getSharedEngine();
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logDebug("TessOCRService", "###TessOCRServce onDestroy");
        if (binder != null) {
            // The binder posts to this instance's work thread, so it is dropped along with it.
            binder.releaseEngine(false);
            binder = null;
        }
        if (workThread != null) {
            // quitSafely lets messages already due, such as the destroy just posted by
            // releaseEngine, run before the looper stops.
            workThread.quitSafely();
        }
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void onStart() {
        // Exits only once TessOcr reports ready.
        checkExit();
    }

    @Override
    public void onFinish() {
        logDebug("TessOCRService", "###onLibraryError");
        if (!TessOcr.isLoading()) {
            // Load events end the process only when no client is bound; otherwise the exit timer
            // is reset.
            exitIfIdle();
        }
    }

    @Override
    public void onFailure() {
        checkExit();

    }

    @Override
    public void onRelease() {
        logDebug("TessOCRService", "###onDataError");
        if (!TessOcr.isLoading()) {
            exitIfIdle();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // The action match ignores case; other intents are accepted with no effect.
            if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("com.galnono.android.intent.DOWNLOAD_CIRCLE_LIB")) {
                logDebug("TessOCRService", "onStart to download lib");
                TessOcr.loadLibrary(this, true);
            }
        }
        // START_NOT_STICKY: the system does not recreate this service on its own after the process
        // is killed.
        return START_NOT_STICKY;
    }

    private static void delayExit() {
        // 120 seconds of idle time before exitRunnable fires.
        postExitDelayed(120);
    }

    private static void postExitDelayed(int delay) {
        // Cancelling first keeps at most one exit pending; delay is in seconds, so 120 becomes
        // 120000 ms.
        cancelExit();
        FooApp.mainHandler.postDelayed(exitRunnable, delay * 1000);
        logError("TessOCRService", "resetExitTimeout " + System.currentTimeMillis());
    }


    @Override
    public boolean onUnbind(Intent intent) {
        logDebug("TessOCRService", "###TessOCRServce onUnbind");
        bindCount.decrementAndGet();
        logDebug("TessOCRService", "###TessOCRServce onUnbind count " + bindCount.get());
        // Even after the last unbind, the process waits the full idle period; exitRunnable then
        // checks only for loading, not the bind count.
        delayExit();
        return super.onUnbind(intent);
    }

    private void checkExit() {
        if (TessOcr.isReady()) {
            exitIfIdle();
        }
    }

    /**
     * Unlike exitRunnable, this path checks the bind count and skips the loading check, which its
     * callers make themselves.
     */
    private void exitIfIdle() {
        if (bindCount.get() == 0) {
            logDebug("TessOCRService", "###readyExit");
            cancelExit();
            System.exit(0);
        } else {
            delayExit();
        }
    }

    private static void cancelExit() {
        // Removes every pending post of exitRunnable from the main handler.
        FooApp.mainHandler.removeCallbacks(exitRunnable);
    }


}
