/*
 * Captures a region of the screen through a MediaProjection-backed virtual display and turns it
 * into text results for a RecoListener. startCapture may first bind the OCR service and load
 * languages. startScreenCapture then either reuses the projection held by MediaProjectManager or
 * requests user consent and waits for projectionCallback, after which startVirtualDisplay wires an
 * ImageReader to a virtual display. Each frame runs through processImage on a background thread,
 * gated by capturing. There acquireBitmap crops and checks the frame, and text comes from
 * accessibility texts (onAccessibilityTexts, onTextRegions), the local ImageRecognizer or the
 * bound OCR service, whose answer is handed over through lock, ocrResult and ocrDone. Results
 * leave through sendResultWithFlags, and scheduleStop releases the projection 20 seconds after
 * each pass unless a new startCapture cancels it.
 */
package app.capture;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.ShadowActivity;
import com.galnono.android.galnono.service.ocrservice.TessOcrClient;
import com.galnono.android.galnono.service.ocrservice.TessOcrResultCallback;

import app.image.recognize.ImageRecognizer;
import app.ocr2.OcrPaths;
import app.ocr3.OcrListener;
import app.util2.ArrayUtils;
import app.util2.AndroidUtils;
import app.util2.DisplayUtil;
import app.util2.FileLogger;
import app.util2.LogUtil;
import app.util2.StringResources;
import app.util2.ToastUtils;
import app.util2.ViewDimens;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Camera, image and timer callbacks run on mainHandler, while each processImage pass runs on its
 * own new thread. Only capturing and invalidFrames are volatile; lock, the accessibilityTexts list
 * and the instance monitor guard the shared steps.
 */
public class ScreenCaptureHandler extends CaptureHandler {

    /**
     * Application-wide handlers. The main handler runs every delayed runnable and reader callback
     * here; the work handler is used only for the camera registration in the constructor.
     */
    private Handler mainHandler = FooApp.mainHandler;
    private Handler workHandler = FooApp.workHandler;

    public static final boolean DEBUG = OcrPaths.debugEnabled;
    private static final String TAG = "ScreenCaptureHandler";

    /**
     * onEvent tears down the projection as soon as an event arrives from one of these packages.
     */
    private static final String[] EXCLUDED_PACKAGES = {
            "com.google.android.videos",
    };
    /**
     * Created and closed only under the instance monitor (startVirtualDisplay, releaseResources),
     * which acquireBitmap also takes while pulling a frame.
     */
    protected ImageReader imageReader;

    private CaptureListener callback;
    private RecoListener listener;
    /**
     * Latest cropped capture. The processImage worker sets it, accessibility callbacks and
     * accessibilityRunnable attach it to results, and it is cleared when the pass ends.
     */
    private Bitmap lastBitmap = null;
    /**
     * Set by sendRunnable when OCR is given up. processImage then posts its final result without
     * OCR texts and resets the flag at the end of the pass.
     */
    private boolean timedOut = false;
    /**
     * While true, sendResultWithFlags drops every result. stopCapture sets it, and each
     * processImage pass clears it at both its start and its end.
     */
    private boolean ended = false;
    /**
     * Marks that a final result already went out for this capture, so the processImage finally
     * block does not send a second one. startCapture resets it.
     */
    private boolean resultPosted = false;
    /**
     * Reset to true before consent is requested and refreshed from callback.isReady() two seconds
     * later. onProjectionReady uses it to decide whether the overlay callback must be activated
     * first.
     */
    private boolean directCaptureSupported = true;
    private Context context = null;
    /**
     * True once loadLanguages reports loaded languages. It gates the OCR service path in
     * processImage and is passed along with every result.
     */
    private boolean ocrReady = false;
    /**
     * accessibilityTexts holds at most one entry and also serves as the lock for both lists.
     * foundTexts holds the filtered texts, and their count decides whether OCR is still needed.
     */
    private ArrayList accessibilityTexts = new ArrayList<>();
    private ArrayList foundTexts = new ArrayList<>();

    /**
     * Lets only one processImage pass run at a time. processImage sets it, and only
     * startVirtualDisplay clears it when it prepares a display.
     */
    private volatile boolean capturing = false;
    private VirtualDisplay virtualDisplay;
    /**
     * cameraInUse follows the availability callbacks. cameraWasInUse is the snapshot taken when
     * consent is requested, and it lengthens the display setup delay.
     */
    private boolean cameraInUse = false;
    private boolean cameraWasInUse = false;
    /**
     * Pending startVirtualDisplay call created after consent. It is non-null only until
     * startVirtualDisplay runs, so the camera callback can push it back only during that window.
     */
    private Runnable retryRunnable = null;
    private Rect captureRect = null;
    protected boolean enabled = true;
    private MediaProjectManager projectionManager = null;
    private MediaProjection mediaProjection = null;
    /**
     * notifyStopped and pauseCapture set it; startCapture and resume clear it. While it is set,
     * text callbacks are ignored and OCR service stops are not reported.
     */
    private boolean paused = false;

    CameraManager.AvailabilityCallback cameraCallback = new CameraManager.AvailabilityCallback() {
        @Override
        public void onCameraAvailable(String cameraId) {
            cameraInUse = false;
            LogUtil.logDebug(TAG, "#####notified that camera is not in use.");
        }

        @Override
        public void onCameraUnavailable(String cameraId) {
            // When the camera turns busy, the pending display setup is moved to 1300 ms from now
            // instead of keeping its original delay.
            cameraInUse = true;
            LogUtil.logDebug(TAG, "######notified that camera is in use.");
            // if screen capture started and retry posted earlier, we need to restart the retry
            if (retryRunnable != null) {
                // put the retryRunnable to end of queue
                mainHandler.removeCallbacks(retryRunnable);
                mainHandler.postDelayed(retryRunnable, 1300);
            }
        }
    };

    private Runnable refreshDirectRunnable = new Runnable() {
        @Override
        public void run() {
            if (callback != null) {
                // Polled two seconds after consent is requested. If the overlay is not ready by
                // then, onProjectionReady activates it before the display is set up.
                directCaptureSupported = callback.isReady();
            }
        }
    };

    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Fires 90 seconds after consent is requested unless onProjectionReady removes it
            // first. The capture is then reported as failed and stopped.
            ToastUtils.show(StringResources.task_fail, Toast.LENGTH_LONG);
            pauseCapture();
            notifyStopped();
        }
    };

    private Runnable startCaptureRunnable = new Runnable() {
        @Override
        public void run() {
            if (enabled) {
                // Loads OCR languages synchronously. ret[0] is a status code, and an optional
                // ret[1] of 1 also counts as loaded: {0} or {x, 1} set ocrReady, {-5} clears it,
                // and other results leave it unchanged.
                int[] ret = ocrService.loadLanguages(false, false);
                if (ret[0] == -2) {
                    // download error
                    LogUtil.logError(TAG, "startCaptureRunnable download error  reload");
                } else if (ret[0] == -1) {
                    // ocr service is downloading
                    LogUtil.logError(TAG, "startCaptureRunnable is downloading");
                    // The loading toast appears only for users who already have OCR languages or
                    // carry the update flag.
                    if (AppSettings2.getInstance().hasOcrLangs() || AppSettings2.getInstance().getBoolean("galnonoUpdateUser", false)) {
                        ToastUtils.show(StringResources.loading, Toast.LENGTH_SHORT);
                    }
                } else if (ret[0] == -5) {
                    ocrReady = false;
                }
                // got language info, load done
                if (ret[0] == 0 || (ret.length == 2 &&  ret[1] == 1)) {
                    ocrReady = true;
                }
            }

            // A region under the minimum size (15 dp per side, set in the constructor) ends here
            // before any projection is touched. A present listener gets onCancel followed by
            // onStop.
            if (captureRect != null && !isAreaLargeEnough(captureRect)) {
                if (listener != null) {
                    listener.onCancel();
                    notifyStopped();
                }
                return;
            }

            if (listener != null) {
                listener.onStart();
            }
            startScreenCapture();
        }
    };

    /**
     * Synchronous local recognizer. It is used when the capture passes isBitmapSizeValid, or as a
     * fallback when the OCR service yields nothing.
     */
    private ImageRecognizer ocrEngine = ImageRecognizer.create();
    /**
     * True while a request to the OCR service is outstanding, so only one is sent at a time. The
     * result callback, the service's onStop and stopCapture clear it.
     */
    private boolean ocrBusy = false;

    /**
     * Builds the OCR client, sets the minimum region size and registers the camera availability
     * callback on the work thread. Until that registration lands, cameraInUse stays false.
     */
    public ScreenCaptureHandler(Context context) {
        this.context = context;
        projectionManager = MediaProjectManager.getInstance();
        ocrService = new TessOcrClient();
        ocrService.setStateListener(new OcrListener() {
            @Override
            public void onStart() {
            }

            // When the OCR service stops, the display and projection reference are released and
            // any worker waiting on lock is woken with ocrBusy cleared. That worker then reads the
            // null ocrResult set before its request and may fall back to the local engine.
            @Override
            public void onStop() {
                // stop projection
                try {
                    stopProjection();
                    synchronized (lock) {
                        lock.notifyAll();
                        ocrBusy = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The stop reaches the listener only when not paused. notifyStopped itself sets
                // paused, so this reports at most once until startCapture or resume clears the
                // flag.
                if (!paused) {
                    notifyStopped();
                    FileLogger.log("ocr disconnect onstop");
                    LogUtil.logError(TAG, "ocr disconnect onstop");
                }
            }
        });

        // Minimum capture region of 15 dp per side, checked by isAreaLargeEnough.
        minWidth = ViewDimens.toPixels(context, 15);
        minHeight = ViewDimens.toPixels(context, 15);

        workHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on workHandler. An error from getCameraIdList is only printed and
                // registration is still tried; if registration fails, camera tracking stays off.
                CameraManager cameraManager =
                        (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                if (cameraManager == null) {
                    return;
                }
                try {
                    cameraManager.getCameraIdList();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                try {
                    // Callbacks are delivered on mainHandler, the same thread that runs
                    // retryRunnable, so the reschedule in onCameraUnavailable never races it.
                    cameraManager.registerAvailabilityCallback(cameraCallback, mainHandler);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs once consent exists. It clears retryRunnable so the camera callback stops delaying it,
     * tells the listener onConfirm, and after 30 ms rebuilds or reuses the reader and virtual
     * display on the main thread.
     */
    private void startVirtualDisplay() {
        retryRunnable = null;
        try {
            if (listener != null) {
                listener.onConfirm();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // set up the virtual display after a short delay
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (ScreenCaptureHandler.this) {
                        // Reopens the processImage gate for this display.
                        capturing = false;
                        try {
                            // An existing display and reader are reused. Their latest frame is
                            // processed 60 ms later instead of building new ones.
                            if (virtualDisplay != null && imageReader != null) {
                                mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        processImage(imageReader);
                                        LogUtil.logErrorForce(TAG, "setUpVirtualDisplay last not end");
                                    }
                                }, 60);
                                return;
                            }
                        } catch (Exception error) {
                            error.printStackTrace();
                            releaseResources();
                        }

                        // Any earlier display and reader are released before a new reader is sized
                        // to the current display metrics.
                        releaseResources();
                        DisplayUtil.DisplayInfo info = DisplayUtil.getDisplayInfo(context);
                        imageReader = createImageReader(info);
                        // Each new frame calls processImage on the main thread. The capturing gate
                        // drops frames while a pass is running.
                        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                            @Override
                            public void onImageAvailable(ImageReader reader) {
                                processImage(reader);
                            }
                        }, mainHandler);

                        try {
                            mediaProjection.registerCallback(new MediaProjection.Callback() {
                                @Override
                                public void onStop() {
                                    super.onStop();
                                }
                            }, null);
                            // The display mirrors the whole screen into the reader's surface;
                            // acquireBitmap cuts out the capture rectangle later.
                            virtualDisplay = mediaProjection.createVirtualDisplay("Capture_Circle_Reco",
                                    info.width, info.height, info.densityDpi,
                                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                                    imageReader.getSurface(), null, null);
                            projectionRetried = false;
                            LogUtil.logError(TAG, "###########setUpVirtualDisplay ");
                        } catch (SecurityException error) {
                            // A SecurityException gets one retry: the display is torn down with
                            // the projection kept in the manager, and startCapture restarts with
                            // the same rectangle. A second consecutive failure stops with a toast.
                            // projectionRetried is reset on success or after giving up.
                            error.printStackTrace();
                            if (projectionRetried) {
                                notifyStopped();
                                ToastUtils.show(StringResources.task_fail, Toast.LENGTH_SHORT);
                                FileLogger.logException(error);
                                projectionRetried = false;
                            } else {
                                projectionRetried = true;
                                tearDownMediaProjection(true);
                                startCapture(captureRect);
                            }
                        } catch (Exception error) {
                            // Any other setup error stops the capture without a retry.
                            FileLogger.logException(error);
                            notifyStopped();
                            error.printStackTrace();
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    FileLogger.logStackTrace(e, true);
                    notifyStopped();
                }
            }
        }, 30);
    }

    /**
     * Releases the display and reader and drops this handler's reference to the shared projection.
     */
    synchronized private void stopProjection() {
        tearDownMediaProjection(false);
    }

    /**
     * Both paths release the display and reader first. keep=true then asks the manager to hold on
     * to the projection for a restart; false removes this handler's reference.
     */
    synchronized private void tearDownMediaProjection(boolean keep) {
        LogUtil.logError(TAG, "tearDownMediaProjection " + keep);
        releaseResources();
        if (keep) {
            projectionManager.setKeepProjection(true);
        } else {
           projectionManager.removeReference(this);
        }
    }

    /**
     * Decides whether the local recognizer takes the bitmap directly. It must be available, at
     * least three quarters of the screen wide, at least five times 24 dp tall and shorter than
     * three quarters of the screen. On a 1080x2400 screen where 24 dp is 72 px, that means width
     * of 810 or more and height from 360 to 1799.
     */
    private boolean isBitmapSizeValid(Bitmap bitmap) {
        if (isOcrAvailable()) {
            DisplayUtil.DisplayInfo info = DisplayUtil.getDisplayInfo(context);
            int dp = ViewDimens.dpToPx(24);
            return bitmap.getWidth() >= info.width * 3 / 4 && bitmap.getHeight() >= dp * 5
                    && bitmap.getHeight() < info.height * 3 / 4;
        } else {
            return false;
        }
    }

    /**
     * Registers this handler as a user of the shared projection. It then either starts the display
     * at once or launches the consent activity and waits for projectionCallback.
     */
    private void startScreenCapture() {
        FileLogger.log("invoke screen capture");
        projectionManager.addReference(this);
        mediaProjection = projectionManager.getProjection();
        if (mediaProjection != null) {
            // For one specific foreground package, ShadowActivity is started with a fixed request
            // extra before the display is set up.
            final String topPackage= FooApp.WebWidgetHelper.getCurrentPath();
            LogUtil.logError("EEE", "capture, top pkg:" + topPackage);
            if(topPackage!=null && topPackage.contains("com.game.kkiruk.myadorablecats")){
                    Intent intent = new Intent(FooApp.context, ShadowActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("start_activity_request", 21);
                    ShadowActivity.startShadowActivity(intent, false);
            }
            startVirtualDisplay();
        } else {
            // No projection yet, so the overlay callback is cancelled and the camera state is
            // recorded. Two timers are armed: a readiness check after 2 s and a failure timeout
            // after 90 s. Any answer removes the timeout; only an actual projection removes the
            // readiness check.
            if (callback != null) {
                callback.cancel();
            }
            if (DEBUG) {
                Log.d(TAG, "####Requesting confirmation");
            }
            directCaptureSupported = true;
            cameraWasInUse = cameraInUse;
            projectionManager.addProjectionListener(projectionCallback);
            projectionManager.startCaptureActivity();
            mainHandler.postDelayed(refreshDirectRunnable, 2000);
            mainHandler.postDelayed(timeoutRunnable, 90000);
        }
    }

    /**
     * Affects only readers built afterwards by createImageReader; the default is 2.
     */
    public void setMaxImages(int maxImages) {
        mMaxImages = maxImages;
    }

    /**
     * Releases the projection 20 seconds after a pass ends. startCapture removes stopRunnable, so
     * a new capture inside that window keeps the projection.
     */
    synchronized protected void scheduleStop() {
        mainHandler.postDelayed(stopRunnable, 20000);
        LogUtil.logDebug(TAG, "stop screen capture");
    }

    /**
     * Answer to the consent request. Removal of this listener is posted to the main thread rather
     * than done inside the callback. A null projection means no consent, and with a listener set
     * the capture is marked failed and stopped.
     */
    private MediaProjectManager.ProjectionListener projectionCallback =
            new MediaProjectManager.ProjectionListener() {
                @Override
                public void onProjectionReady(MediaProjection projection) {
                    mainHandler.removeCallbacks(timeoutRunnable);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            projectionManager.removeProjectionListener(projectionCallback);
                        }
                    });
                    if (projection == null) {
                        if (listener != null) {
                            pauseCapture();
                            notifyStopped();
                        }
                        return;
                    }
                    mediaProjection = projection;

                    mainHandler.removeCallbacks(refreshDirectRunnable);
                    // Stored so the camera callback can delay it; startVirtualDisplay clears the
                    // field when it runs.
                    retryRunnable = new Runnable() {
                        @Override
                        public void run() {
                            startVirtualDisplay();
                        }
                    };
                    // When an invalid frame has restarted the capture (see acquireBitmap), the
                    // capture helper is prepared and ShadowActivity launched again before the
                    // display is rebuilt.
                    if(FooApp.captureHelper!=null) {
                        if (invalidFrames > 0) {
                            FooApp.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    FooApp.captureHelper.prepare();
                                    Intent intent = new Intent(FooApp.context, ShadowActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("start_activity_request", 21);
                                    ShadowActivity.startShadowActivity(intent, false);
                                }
                            });
                        }
                    }
                    // Display setup waits 600 ms, or 2000 ms when the camera was busy at request
                    // time. If the overlay was not ready, it is activated first and the wait is
                    // 600 ms.
                    if (directCaptureSupported) {
                        int delay = 600;
                        if (cameraWasInUse) {
                            delay = 2000;
                        }
                        LogUtil.logError(TAG, "###########setUpVirtualDisplay delay " + delay);
                        mainHandler.postDelayed(retryRunnable, delay);
                    } else {
                        if (callback != null) {
                            callback.setActive(true);
                        }
                        mainHandler.postDelayed(retryRunnable, 600);
                    }
                }
            };

    /**
     * Local OCR is usable only when an OCR type is configured (non-zero) and the engine is both
     * running and supported.
     */
    private boolean isOcrAvailable() {
        return AppSettings2.getInstance().getOcrType() != 0
                && ocrEngine.isRunning() && ocrEngine.isSupported();
    }

    /**
     * Set after the first SecurityException in startVirtualDisplay, so the next one gives up
     * instead of retrying again.
     */
    boolean projectionRetried = false;
    @Override
    public void release() {
        // Only resets the OCR client. The projection and display are released separately through
        // stopProjection or scheduleStop.
        ocrService.reset();
    }
    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void onEvent(String eventPackage) {
        if (ArrayUtils.contains(EXCLUDED_PACKAGES, eventPackage)) {
            stopProjection();
        }
    }

    @Override
    public void onForeground() {
        if (!enabled) {
            return;
        }
        // Rebinds the OCR service when the app comes to the foreground and loads languages once
        // bound. Nothing happens while disabled.
        if (ocrService != null && !ocrService.isBound()) {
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

    /**
     * foundTexts receives every incoming entry except the loading string, while accessibilityTexts
     * keeps only the first raw entry, which is what results carry. Five or more found texts make
     * OCR unnecessary, so recognition is cancelled and a final result is posted; fewer give a
     * partial result. Without a captured bitmap, nothing is sent yet and processImage reads
     * foundTexts later.
     */
    @Override
    public void onAccessibilityTexts(ArrayList accessibilityTexts) {
        if (paused) {
            return;
        }
        synchronized (this.accessibilityTexts) {
            this.accessibilityTexts.clear();
            foundTexts.clear();
            for (String text : (ArrayList<String>) accessibilityTexts) {
                if (context.getString(StringResources.loading).equals(text)) {
                    continue;
                }
                if (DEBUG) {
                    Log.d(TAG, "#######find accessiblity " + text);
                }
                foundTexts.add(text);
            }
            if (accessibilityTexts.size() > 0) {
                this.accessibilityTexts.add(accessibilityTexts.get(0));
            }
        }

        if (foundTexts.size() > 0) {
            if(foundTexts.size() >= 5) {
                ocrService.cancelRecognition();
                if (lastBitmap != null) {
                    mainHandler.removeCallbacks(accessibilityRunnable);
                    sendResult(null, this.accessibilityTexts, lastBitmap, true, false);
                    resultPosted = true;
                }
            } else {
                if (lastBitmap != null) {
                    mainHandler.removeCallbacks(accessibilityRunnable);
                    sendResult(null, this.accessibilityTexts, lastBitmap, false, false);
                }
            }
        }
    }

    /**
     * Keeps the texts of regions that intersect the capture rectangle, skipping the loading
     * string, and forwards them as accessibility texts. With no rectangle an empty list is
     * forwarded, which clears both stored lists.
     */
    @Override
    public void onTextRegions(HashMap regions) {
        if (paused){
            return;
        }
        ArrayList<String> texts = new ArrayList<>();
        for (Map.Entry entry : (Set<Map.Entry>)(regions.entrySet())) {
            if (captureRect != null &&
                    Rect.intersects(captureRect, (Rect) (entry.getKey()))) {

                if (context.getString(StringResources.loading).equals(entry.getValue())) {
                    continue;
                }
                texts.add((String) (entry.getValue()));
            }
        }
        onAccessibilityTexts(texts);
    }
    @Override
    public void setOverlayListener(CaptureListener callback) {
        this.callback = callback;
    }
    @Override
    public void setListener(RecoListener listener) {
        this.listener = listener;
    }
    /**
     * Entry point for each capture. It cancels a pending stop, resets paused and resultPosted and
     * stores the rectangle. When disabled or without a rectangle, the screen is captured at once
     * and returned without recognition. Otherwise the OCR service is bound if needed and
     * startCaptureRunnable runs once it is.
     */
    @Override
    public void startCapture(Rect rect) {
        mainHandler.removeCallbacks(stopRunnable);
        paused = false;
        captureRect = rect;
        resultPosted = false;
        FileLogger.log("start screen capture");

        if (!enabled || captureRect == null) {
            if (listener != null) {
                listener.onStart();
            }
            startScreenCapture();
            return;
        }

        if (ocrService.isBound()) {
            startCaptureRunnable.run();
        } else {
            ocrService.bind(startCaptureRunnable);
        }
    }
    /**
     * Sets ended so sendResultWithFlags drops further results, cancels OCR and wakes a worker
     * waiting on lock. ended is cleared again when that pass finishes.
     */
    @Override
    public void stopCapture() {
        ocrService.cancelRecognition();
        ended = true;
        ocrBusy = false;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Buffer count for new ImageReaders.
     */
    private int mMaxImages = 2;
    
    /**
     * The reader matches the display size in RGBA_8888, so acquireBitmap sees 4 bytes per pixel
     * plus any row padding.
     */
    protected ImageReader createImageReader(DisplayUtil.DisplayInfo info) {
        return ImageReader.newInstance(info.width, info.height, PixelFormat.RGBA_8888, mMaxImages);
    }

    /**
     * Runs one capture pass on a new thread. It reads a bitmap and chooses between accessibility
     * texts, the local recognizer and the OCR service. Its finally block posts the final result,
     * clears text state, reports the stop and schedules the projection release.
     */
    protected void processImage(ImageReader reader) {
        if (capturing) {
            return;
        }
        capturing = true;
        if (DEBUG) {
            LogUtil.logError(TAG, "#########on image available is called. format");
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // ended is cleared so an earlier stopCapture does not silence this pass.
                lastBitmap = null;
                ended = false;
                ArrayList<String> texts = new ArrayList<>();
                boolean ocrFinished = false;

                try {
                    FileLogger.log("read target bitmap");
                    lastBitmap = acquireBitmap(imageReader);
                    Bitmap bitmap = lastBitmap;
                    // A null bitmap means no frame arrived or an invalid-frame restart began. The
                    // finally block still runs and posts a result with a null bitmap, unless a
                    // restart is pending.
                    if (bitmap == null) {
                        return;
                    }

                    // Without a rectangle or with recognition disabled, the bitmap is returned as
                    // is and text recognition is skipped.
                    if (captureRect == null || !enabled) {
                        sendResult(null, null, lastBitmap, true, false);
                        resultPosted = true;
                        return;
                    }

                    if ((foundTexts.size() > 0)) {
                        // enough accessibility texts, no text recognition needed
                        if (foundTexts.size() >= 5) {
                            return;
                        }
                        // there are accessibility text in rectangle, show it
                        sendResult(texts, accessibilityTexts, lastBitmap, false, false);
                    } else {
                        // accessibility text has not arrived yet, send it later
                        mainHandler.postDelayed(accessibilityRunnable, 300);
                        // sendRunnable fires after one hour (3600000 ms), marks a timeout and
                        // cancels recognition. The finally block removes both runnables.
                        mainHandler.postDelayed(sendRunnable, 3600000);
                    }
                    bitmap = lastBitmap;
                    long t = System.currentTimeMillis();
                    String ocrText = null;
                    // Large captures go synchronously to the local engine. Otherwise the OCR
                    // service is used only when it is idle and languages are loaded.
                    if (isBitmapSizeValid(bitmap)) {
                        ocrText = ocrEngine.recognize(bitmap);
                        LogUtil.logDebug(TAG, "ocr service detect text1  " + ocrText);
                        ocrFinished = true;
                    } else if (!ocrBusy && ocrReady) {
                        // Reset before the request so an earlier answer is not read; the callback
                        // sets both under lock.
                        ocrDone = false;
                        ocrResult = null;
                        ocrBusy = true;
                        FileLogger.log("ocr to recorgnize the Image");
                        Log.i("fv","to recognize the image");
                        ocrService.recognize(bitmap, ocrCallback);
                        // Waits up to two minutes for onResult, the service's onStop or
                        // stopCapture to notify lock. Checking ocrDone first avoids waiting when
                        // the answer arrived before the lock was taken.
                        synchronized (lock) {
                            if (!ocrDone) {
                                try {
                                    lock.wait(2 * 60 * 1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        ocrText = ocrResult;
                    }

                    Log.i("fv","ocr to end, timeout : "+ timedOut);
                    FileLogger.log("ocr to end, timeout : "+ timedOut);
                    long t2 = System.currentTimeMillis();
                    if (DEBUG) {
                        Log.d("", "#########ocr t3 " + (t2 - t));
                    }

                    // Fallback: if the service gave nothing or was skipped and the local engine
                    // has not run, it runs now. A non-blank answer clears a timeout.
                    if (AndroidUtils.isBlank(ocrText) && !ocrFinished && isOcrAvailable()) {
                        ocrText = ocrEngine.recognize(bitmap);
                        LogUtil.logDebug(TAG, "ocr service detect text again " + ocrText);
                        if (timedOut && !AndroidUtils.isBlank(ocrText)) {
                            timedOut = false;
                        }
                        ocrFinished = true;
                    }

                    if (ocrText != null && ocrText.length() > 0) {
                        // Trims the text and collapses runs of newlines, so two lines separated by
                        // three line breaks end up separated by one. Text matching the stored
                        // accessibility text is dropped.
                        ocrText = ocrText.trim().replaceAll("(\n)+", "\n");
                        if (!isSimilarToPrevious(ocrText)) {
                            texts.add(ocrText);
                        }
                    }

                    if (DEBUG) {
                        Log.d(TAG, "##########circle result " + texts);
                        Log.d("", "#########ocr t4 " + (System.currentTimeMillis() - t2));
                    }
                } catch (Exception error) {
                    // Any failure marks the capture failed; the finally block still posts and
                    // stops.
                    error.printStackTrace();
                    pauseCapture();
                    FileLogger.logException(error);
                } finally {
                    // a new capture was started for an invalid image
                    if (invalidFrames > 0) {
                        return;
                    }
                    try {
                        mainHandler.removeCallbacks(accessibilityRunnable);
                        mainHandler.removeCallbacks(sendRunnable);
                        // Only when no final result has gone out yet. After a timeout, OCR texts
                        // are withheld and hasSent is set.
                        if (!resultPosted) {
                            if (timedOut) {
                                sendResultWithFlags(null, accessibilityTexts, lastBitmap, true, true, ocrFinished);
                            } else {
                                sendResultWithFlags(texts, accessibilityTexts, lastBitmap, true, false, ocrFinished);
                            }
                        }
                        // Cleared so the next pass waits for fresh accessibility input.
                        synchronized (accessibilityTexts) {
                            accessibilityTexts.clear();
                            foundTexts.clear();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        FileLogger.logException(e);
                    }
                    // Each completed pass reports a stop, resets per-pass state and arms the
                    // delayed projection release.
                    notifyStopped();
                    lastBitmap = null;
                    timedOut = false;
                    ScreenCaptureHandler.this.ended = false;
                    scheduleStop();
                }
            }
        }).start();
    }

    /**
     * Returns false for null. For example, if 15 dp is 45 px, a 44-pixel-wide rectangle is
     * rejected.
     */
    public boolean isAreaLargeEnough(Rect rect) {
        if(rect==null){
            return false;
        }
        return rect.width() >= minWidth && rect.height() >= minHeight;
    }

    /**
     * Marks the capture failed without reporting onStop; callers that also need a stop call
     * notifyStopped.
     */
    protected void pauseCapture() {
        paused = true;
        if (listener != null) {
            listener.onFailed();
        }
    }

    /**
     * One-second wait between attempts to read a frame in acquireBitmap.
     */
    protected void sleepBriefly() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    /**
     * Reports onStop and sets paused, so text callbacks are ignored until the next startCapture or
     * resume.
     */
    protected void notifyStopped() {
        paused = true;
        if (listener != null) {
            listener.onStop();
        }
    }

    /**
     * Non-zero while an invalid-frame restart is underway. That suppresses the pass's final result
     * and triggers the ShadowActivity step in onProjectionReady.
     */
    private volatile int invalidFrames = 0;
    /**
     * Reads the latest frame in at most four attempts, converts it to a bitmap and crops it to the
     * capture rectangle. A blank frame with no restart pending restarts the whole capture and
     * returns null. Blank frames during a restart are discarded and retried after 200 ms, and a
     * missing frame is retried after one second.
     */
    protected Bitmap acquireBitmap(ImageReader reader) {
        Bitmap bitmap = null;
        int retries = 0;
        Image image = null;
        try {
            long time1 = System.currentTimeMillis();
            Rect rect = captureRect;
            while (retries++ < 4) {
                // The frame is pulled under the instance monitor, so releaseResources cannot close
                // the reader during acquireLatestImage. A null reader ends the loop.
                synchronized (this) {
                    if (imageReader != null) {
                        if (image == null) {
                            image = imageReader.acquireLatestImage();
                        }
                    } else {
                        break;
                    }
                }

                if (image != null) {
                    int width = image.getWidth();
                    int height = image.getHeight();
                    final Image.Plane[] planes = image.getPlanes();
                    final ByteBuffer buffer = planes[0].getBuffer();
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // Rows can be longer than width pixels, so the bitmap is made wide enough for
                    // the padding. For example, width 1080, pixel stride 4 and row stride 4352
                    // give 32 bytes of padding and a 1088-pixel-wide bitmap, later cropped back to
                    // 1080.
                    int rowPadding = rowStride - pixelStride * width;

                    // create bitmap
                    bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(buffer);
                    if (rect == null) {
                        if (rowPadding > 0) {
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
                        }
                    } else {
                        LogUtil.logError(TAG, "bitmap width " + bitmap.getWidth() + ", height "
                                + bitmap.getHeight() + ", rect " + rect);
                        // The crop is taken straight from the padded bitmap in screen coordinates.
                        // A rectangle outside the frame makes createBitmap throw, which the catch
                        // below absorbs.
                        bitmap = Bitmap.createBitmap(bitmap, rect.left, rect.top,
                                rect.width(), rect.height());
                    }
                    if (isValidImage(bitmap)) {
                        image.close();
                        invalidFrames = 0;
                        break;
                    } else if(invalidFrames<1) {
                        invalidFrames++;
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                        LogUtil.logError(TAG, "#########invalid retry ");
                        FileLogger.log("invalid image retry");
                        notifyStopped();

                        releaseResources();
                        tearDownMediaProjection(true);
                        startCapture(captureRect);
                        image.close();
                        image = null;
                        return null;
                    } else {
                        // During a pending restart, further blank frames are discarded and the
                        // loop retries after 200 ms.
                        LogUtil.logError(TAG, "###################invalid image");
                        image.close();
                        image = null;
                        bitmap = null;
                        Thread.sleep(200);
                    }
                } else if (imageReader != null) {
                    // No frame yet, so wait a second and try again while the reader still exists.
                    LogUtil.logError(TAG, "###################image null");
                    sleepBriefly();
                    image = imageReader.acquireLatestImage();
                } else {
                    break;
                }
            }

            // After a short pause the listener gets onRetry once the read loop ends, whether or
            // not a bitmap was produced.
            Thread.sleep(100);
            if (listener != null) {
                listener.onRetry();
            }
            if (retries >= 4) {
                FileLogger.log("Capture find too much invalid image");
            }

            // If a restart was pending and this read still produced no bitmap, the failure toast
            // is shown. The counter is cleared either way.
            if (invalidFrames != 0) {
                if (bitmap == null) {
                    ToastUtils.show(StringResources.task_fail, Toast.LENGTH_LONG);
                }
                invalidFrames = 0;
            }

            long time2 = System.currentTimeMillis();
            if (DEBUG && rect != null) {
                Log.d("", "#########ocr t1 " + (time2 - time1) + ", "
                        + rect.left + ", " + rect.top + ", " + rect.width() + ", " + rect.height() + ", checkout count " + retries);
            }
        } catch (Exception error1) {
            // Errors are only printed; the bitmap last assigned, possibly null, is returned.
            error1.printStackTrace();
        } finally {
            // Closes a frame still held so its buffer goes back to the reader.
            if (image != null) {
                image.close();
            }
        }
        return bitmap;
    }

    /**
     * A frame counts as blank unless row 1, the middle row or the middle column holds a pixel that
     * is neither opaque black nor fully transparent. A bitmap one pixel tall makes the row-1 read
     * throw, so it counts as valid.
     */
    private boolean isValidImage(Bitmap bitmap) {
        boolean valid;
        if (bitmap == null) {
            return false;
        }
        try {
            int top = 1;
            int middle = bitmap.getHeight() / 2;
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            valid = hasValidLine(bitmap, width, height, top, true)
                    || hasValidLine(bitmap, width, height, middle, true)
                    || hasValidLine(bitmap, width, height, width / 2, false);
        } catch (Throwable error) {
            // treat the image as valid when it can't be checked
            valid = true;
            error.printStackTrace();
            FileLogger.logException(error);
        }
        if (!valid) {
            FileLogger.log("Capture isValideImage false");
        }
        return valid;
    }

    /**
     * Scans one full row (horizontal) or column for any pixel other than Color.BLACK and 0. It
     * returns at the first hit, so a dark frame with a single lit pixel on that line passes.
     */
    private boolean hasValidLine(Bitmap bitmap, int width, int height, int line, boolean horizontal) {
        if (horizontal) {
            for (int j = 0; j < width; j++) {
                int color = bitmap.getPixel(j, line);
                if (color != Color.BLACK && color != 0) {
                    LogUtil.logError(TAG, "#####isValideImage valid line");
                    return true;
                }
            }
        } else {
            for (int j =0; j < height; j++) {
                int color = bitmap.getPixel(line, j);
                if (color != Color.BLACK && color != 0) {
                    LogUtil.logError(TAG, "#####isValideImage valid column");
                    return true;
                }
            }
        }
        return false;
    }

    protected int minWidth;
    protected int minHeight;

    /**
     * Releases the display before closing the reader that feeds it, and nulls both so
     * startVirtualDisplay builds fresh ones. It shares the instance monitor with acquireBitmap's
     * frame reads.
     */
    protected synchronized void releaseResources() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }

        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    /**
     * Same as sendResultWithFlags with hasOcrFinished false, so OCR texts carry a count of 0.
     */
    public void sendResult(ArrayList texts, ArrayList ac, Bitmap bitmap,
                              boolean ended, boolean hasSent) {
        sendResultWithFlags(texts, ac, bitmap, ended, hasSent, false);
    }
    /**
     * Builds NamedCount entries: OCR texts get the engine's progress if OCR finished (0
     * otherwise), and accessibility texts get 1 and are copied under their lock. foundText tells
     * whether any OCR text was present. Nothing reaches the listener while the ended field is set;
     * the ended parameter is a separate flag passed through.
     */
    public void sendResultWithFlags(ArrayList texts, ArrayList ac, Bitmap bitmap,
                              boolean ended, boolean hasSent, boolean hasOcrFinished) {
        ArrayList<NamedCount> result = new ArrayList<>();
        boolean foundText = false;
        if (texts != null) {
            for (String text: (ArrayList<String>)texts) {
                result.add(new NamedCount(text, hasOcrFinished ? ocrEngine.getProgress() : 0));
                foundText = true;
            }
        }
        if (ac != null && ac.size() > 0){
            for (String text: copyTexts(ac)){
                result.add(new NamedCount(text, 1));
            }
        }

        if (DEBUG) {
            Log.d(TAG, "############sendResult " + ScreenCaptureHandler.this.ended);
        }
        if (listener != null && !ScreenCaptureHandler.this.ended) {
            listener.onResult(result, bitmap, foundText, ended, hasSent, ocrReady);
            if (DEBUG) {
                Log.d(TAG, "############sendResult2 ");
            }
        }
    }
    /**
     * Snapshot taken under the accessibilityTexts lock, so iterating it does not race the
     * accessibility callback clearing the list.
     */
    private ArrayList<String> copyTexts(ArrayList list) {
        synchronized (accessibilityTexts) {
            return new ArrayList<String>(list);
        }
    }

    /**
     * Hands the OCR service answer from ocrCallback to the waiting worker; ocrResult and ocrDone
     * are written only under it.
     */
    private Object lock = new Object();
    private String ocrResult = null;
    private boolean ocrDone = false;

    private TessOcrResultCallback.TessOcrResultCallbackStub ocrCallback
            = new TessOcrResultCallback.TessOcrResultCallbackStub() {

        // Publishes the answer and wakes the worker waiting in processImage. An answer arriving
        // with no waiter is just stored and gets reset before the next request.
        @Override
        public void onResult(String result) {
            synchronized (lock) {
                ocrResult = result;
                ocrDone = true;
                ocrBusy = false;
                lock.notifyAll();
            }
        }
    };

    /**
     * Compares the OCR text with each stored accessibility text after removing whitespace; only
     * texts of equal length are compared, position by position. The tolerance is the ceiling of
     * about a tenth of the length, and reaching it means not similar. With 10 characters the
     * tolerance is 2, so one differing character still counts as similar; with 5 characters it is
     * 1, so any difference fails.
     */
    private boolean isSimilarToPrevious(String text) {
        if (text == null || text.length() == 0) {
            return false;
        }
        if (accessibilityTexts.size() == 0) {
            return false;
        }

        text = text.replaceAll("\\s+", "");
        for (String frame : copyTexts(accessibilityTexts)) {
            frame = frame.replaceAll("\\s+", "");
            if (frame.length() != text.length()) {
                continue;
            }
            // allow about 10% different characters
            double tolerance = Math.ceil(0.100000024f * frame.length());
            int differences = 0;
            boolean similar = true;
            for (int i = 0; i < frame.length(); i++) {
                if (frame.charAt(i) != text.charAt(i)) {
                    differences++;
                }
                if (differences >= tolerance) {
                    similar = false;
                    break;
                }
            }
            if (similar) {
                return true;
            }
        }

        return false;
    }

    /**
     * Posted by scheduleStop; releases the display and this handler's projection reference.
     */
    private Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            stopProjection();
        }
    };

    /**
     * Posted 300 ms into a pass when no accessibility texts were there yet. It sends whatever has
     * arrived as a partial result with the captured bitmap.
     */
    private Runnable accessibilityRunnable = new Runnable() {
        @Override
        public void run() {
            sendResult(null, accessibilityTexts, lastBitmap, false, false);
        }
    };
    /**
     * Posted with a one-hour delay. It marks a timeout and cancels recognition, so the pass posts
     * its final result without OCR texts.
     */
    private Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            timedOut = true;
            ocrService.cancelRecognition();
        }
    };

}
