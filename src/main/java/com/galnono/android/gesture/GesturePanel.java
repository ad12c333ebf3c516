/*
 * Turns a finished finger-drawn gesture into a small bitmap, runs OCR on it and reports the result
 * through a listener, while optionally drawing a start dot and end arrow over the strokes.
 * dispatchTouchEvent records the down point and every touch position; on release it posts
 * displayRun after fadingTime. displayRun either recognizes at once or first makes the engine
 * ready, through a bound TessOcrClient or a background init thread, then recognizes. In the
 * right-edge strip, or while a child has disallowed interception, strokes are hidden and quick
 * left swipes are reported instead. startX/startY, touchPoints, initThread and ocrEngine are
 * shared between the touch, drawing and init paths.
 */
package com.galnono.android.gesture;

import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GestureStroke;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Toast;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.galnono.service.ocrservice.TessOcrClient;

import java.util.ArrayList;

import app.model.FloatWindowManager;
import app.monitor.ActionHandler;
import app.ocr2.OcrDownloadHelper;
import app.ocr2.OcrEngine;
import app.ocr2.OcrPaths;
import app.ocr2.ProgressListener;
import app.ocr2.RecognizeListener;
import app.ocr2.TessOcr;
import app.ocr3.PlatformOcrEngine;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.AndroidUtils;
import app.util2.ToastUtils;
import app.util2.ViewDimens;
import com.galnono.android.galnono.fvvideoplayer.R;

public class GesturePanel extends GestureOverlayView {
    public static final String TAG = GesturePanel.class.getSimpleName();
    public static final boolean DEBUG = OcrPaths.debugEnabled;
    private Context context = null;
    private boolean initialized = false;
    private RecognizeListener gestureListener = null;
    private ProgressListener clickListener = null;
    /**
     * Down position of the current touch. clear() resets both to 0, and onDraw reads startX == 0
     * as "unknown" and rebuilds it from the gesture.
     */
    private int startX = 0, startY = 0;
    private long startTime = 0;
    private boolean clearOnFinish = false;
    /**
     * Stays -1 until initView sets it to 6 dp in pixels. It is both the move threshold for
     * interception and the minimum gesture size that renderGesture will rasterize.
     */
    private int minMoveDistance = -1;
    private OcrEngine ocrEngine = null;
    private Object lock = new Object();
    /**
     * Delay in ms between finger up and displayRun. At 0 or below, displayRun is never posted, so
     * no recognition happens.
     */
    private int fadingTime = 400;
    private Handler handler;
    private TessOcrClient ocrManager;
    /**
     * Non-null while an engine init thread runs. The thread nulls it itself when done, which lets
     * displayRun and initOcr start new work.
     */
    private Thread initThread = null;
    private boolean showDownloadToast = true;
    public boolean drawPreview = false;
    /**
     * Flat x,y pairs of the current touch, restarted on every ACTION_DOWN. onDraw uses them for
     * the arrow angle and end point.
     */
    private final ArrayList<Integer> touchPoints = new ArrayList<>();
    /**
     * Flat x,y pairs drawn as extra dots in the preview. Emptied by clear().
     */
    public final ArrayList<Integer> tapPoints = new ArrayList<>();
    /**
     * Width in pixels of the right-edge strip that switches a touch into scroll mode.
     */
    private int scrollEdgeWidth = ViewDimens.toPixels(getContext(), 36);
    private boolean inScrollPart = false;
    private boolean scrollPartEnabled = false;

    /**
     * Checks the OCR language data. If the first element of the result is 0, it releases the
     * client and initializes the engine on a new thread. If it is -1, it shows a "downloading"
     * toast; anything else shows a load-error toast. Toasts appear only while the view is shown
     * and showDownloadToast is set.
     */
    private Runnable initOcrRunnable = new Runnable() {

        @Override
        public void run() {
            // ocrEngine is always assigned in initOcr before ocrManager is created, so it is
            // non-null whenever ocrManager is.
            if (ocrManager == null || ocrEngine.isReady())
                return;

            int[] ret = ocrManager.checkLanguages(true);
            if (ret[0] == 0) {
                ocrManager.release();
                initThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        ocrEngine.init();
                        // Clearing the field here marks init as finished for displayRun's join
                        // logic and for initOcr's early-return check.
                        initThread = null;
                    }
                });
                initThread.start();
            } else if (ret[0] == -1) {
                if (isShown() && showDownloadToast) {
                    ToastUtils.show(StringResources.ocr_data_downloading, Toast.LENGTH_SHORT);
                }
            } else {
                if (isShown() && showDownloadToast) {
                    ToastUtils.show(StringResources.ocr_data_load_error, Toast.LENGTH_SHORT);
                }
            }
        }

    };

    public GesturePanel(Context con, AttributeSet attrs) {
        super(con, attrs);
        this.context = con;
        initView(this.context);
        // The overlay's own interception of child events is switched off. Interception is decided
        // in onInterceptTouchEvent below.
        this.setEventsInterceptionEnabled(false);
    }

    private void initView(Context c) {
        if (initialized)
            return;
        initialized = true;
        this.minMoveDistance = ViewDimens.toPixels(context, 6);
        setGestureStrokeWidth(20.0f);
        // Multiple strokes are merged into one gesture. Together with removeCallbacks in
        // dispatchTouchEvent, this lets several strokes form one character.
        setGestureStrokeType(GestureOverlayView.GESTURE_STROKE_TYPE_MULTIPLE);
        setFadeEnabled(true);
        setFadeOffset(1000);

        // The Handler is bound to the looper of the thread that builds the view. Posts from worker
        // threads in displayRun therefore run back on that thread.
        handler = new Handler();
    }

    /**
     * Posted fadingTime ms after finger up. It takes the current gesture and recognizes it if the
     * engine is ready. Otherwise it drops the gesture while an init thread is running, returning
     * before clear(), or readies the engine and then recognizes. After handing the gesture off, it
     * clears the strokes.
     */
    Runnable displayRun = new Runnable() {
        @Override
        public void run() {
            try {
                final Gesture gesture = getGesture();
                if (gesture != null) {
                    if (ocrEngine.isReady()) {
                        recognizeGesture(gesture);
                    } else {
                        if (initThread != null) {
                            LogUtil.logErrorForce(TAG, "mDisplayRun Tess is initing");
                            return;
                        }
                        // Runs the init check. If no init thread was started, it recognizes
                        // immediately when the engine is ready. Otherwise a helper thread joins
                        // the init thread and then posts recognition to the handler, so the UI
                        // thread is never blocked waiting.
                        final Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                initOcrRunnable.run();
                                final Thread t = initThread;
                                if (t == null) {
                                    if (ocrEngine.isReady()) {
                                        recognizeGesture(gesture);
                                    }
                                    return;
                                }
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            t.join();
                                        } catch (InterruptedException e) {
                                            return;
                                        }
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (ocrEngine.isReady()) {
                                                    recognizeGesture(gesture);
                                                }
                                            }
                                        });
                                    }
                                }).start();
                            }
                        };
                        // A bound client that is not recognizing goes through the data-download
                        // check before running the runnable. A client that is recognizing runs it
                        // directly. An unbound client is bound first, and the same choice is made
                        // in the bind callback.
                        if (ocrManager.isBound()) {
                            if (!ocrManager.isRecognizing()) {
                                OcrDownloadHelper.ensureDataReadyOrSkip(null, runnable, false,
                                        FloatWindowManager.findUICreator(GesturePanel.this, FooApp.uiCreator));
                            } else {
                                runnable.run();
                            }
                        } else {
                            ocrManager.bind(new Runnable() {
                                @Override
                                public void run() {
                                    if (!ocrManager.isRecognizing()) {
                                        OcrDownloadHelper.ensureDataReadyOrSkip(null, runnable, false,
                                                FloatWindowManager.findUICreator(GesturePanel.this, FooApp.uiCreator));
                                    } else {
                                        runnable.run();
                                    }
                                }
                            });
                        }
                    }
                }
                // The local final gesture keeps its strokes for any later recognition, so clearing
                // the overlay here does not affect a pending result.
                clear(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Rasterizes the strokes to 28x28 with 4 px padding, white on black. If a bitmap comes back
     * and the engine is ready, it recognizes, fires action 12 and passes results plus bitmap to
     * the listener. A too-small gesture gives an empty list with no bitmap. If the bitmap exists
     * but the engine is not ready, no callback is made.
     */
    private void recognizeGesture(Gesture gesture) {
        try {
            long time = System.currentTimeMillis();
            ArrayList<GestureStroke> strokes = gesture.getStrokes();

            // 28x28 with padding 4 leaves a 20x20 drawing area inside the bitmap.
            Bitmap map = renderGesture(strokes, 28, 28, 4, Color.WHITE);
            if (map != null && ocrEngine.isReady()) {
                final ArrayList<String> ret = ocrEngine.recognize(map);
                if (DEBUG && ret != null && ret.size() > 0)
                    LogUtil.logDebug(TAG, "#########OCR result " + ret.get(0)
                            + " time " + (System.currentTimeMillis() - time));

                ActionHandler actionHandler = FooApp.actionHandler;
                if (actionHandler != null)
                    actionHandler.performAction(12);

                if (gestureListener != null)
                    gestureListener.onGestureResult(gesture, ret, map);
            } else if (map == null && gestureListener != null) {
                // when map is null, for example, too short line,
                // we still call the callback with empty list
                ArrayList<String> emptyRet = new ArrayList<>();
                gestureListener.onGestureResult(gesture, emptyRet, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scales the combined stroke path uniformly to fit the area inside the padding and centers it
     * along the shorter axis. Example: bounds 200x100 with w=h=28 and padding 4 give sx=20/200=0.1
     * and sy=20/100=0.2, so s=0.1. The stroke width is 1.5/0.1=15 path units (1.5 px on screen).
     * offx=-left+0 and offy=-top+(20-10)/2/0.1=-top+50, i.e. 5 px of vertical centering.
     */
    private Bitmap renderGesture(ArrayList<GestureStroke> strokes, int w, int h,
                                 int padding, int color) {
        Path path = appendStrokes(null, strokes);
        RectF gestureRegion = new RectF();
        path.computeBounds(gestureRegion, true);
        // Returns null only when both sides are under the threshold. A flat line of width 100 and
        // height 0 still renders: sy becomes infinite, so the min picks the finite sx.
        if (gestureRegion.width() < minMoveDistance
                && gestureRegion.height() < minMoveDistance)
            return null;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(color);
        paint.setStyle(Style.STROKE);
        paint.setStrokeJoin(Join.ROUND);
        paint.setStrokeCap(Cap.ROUND);
        paint.setStrokeWidth(1);

        float sx = (float) (w - padding * 2) / gestureRegion.width();
        float sy = (float) (h - padding * 2) / gestureRegion.height();
        float s = sx > sy ? sy : sx;
        paint.setStrokeWidth(1.5f / s);
        float offx = (-gestureRegion.left + ((float) (w - padding * 2) - gestureRegion
                .width() * s) / 2 / s);
        float offy = (-gestureRegion.top + ((float) (h - padding * 2) - gestureRegion
                .height() * s) / 2 / s);
        path.offset(offx, offy);

        canvas.translate(padding, padding);
        canvas.scale(s, s);

        canvas.drawColor(Color.BLACK);
        canvas.drawPath(path, paint);

        return bitmap;
    }

    /**
     * Adds each stroke's path into the given path, or into a new one when null. Strokes are not
     * joined, so gaps between them stay visible.
     */
    private Path appendStrokes(Path strokes, ArrayList<GestureStroke> list) {
        final Path stroke = (strokes != null) ? strokes : new Path();
        int count = list.size();
        for (int i = 0; i < count; i++) {
            GestureStroke origin = list.get(i);
            final Path pp = origin.getPath();
            stroke.addPath(pp);
        }
        return stroke;
    }

    /**
     * Besides removing the strokes, this resets the start point and tap dots, so onDraw recomputes
     * the start from the next gesture.
     */
    @Override
    public void clear(boolean animated) {
        super.clear(animated);
        startX = startY = 0;
        tapPoints.clear();
    }

    /**
     * Tracks every touch for preview, scroll-swipe and click detection, then always passes the
     * event to the overlay so strokes are still recorded.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startX = (int) event.getX();
            startY = (int) event.getY();
            touchPoints.clear();
            touchPoints.add(startX);
            touchPoints.add(startY);
            startTime = System.currentTimeMillis();
            boolean wasInScrollPart = inScrollPart;
            // Example: on a 1080 px wide view with a 108 px strip, only downs with x > 972 enter
            // scroll mode, and only when scroll mode is enabled.
            inScrollPart = scrollPartEnabled && startX > getWidth() - scrollEdgeWidth;
            if (inScrollPart || disallowIntercept) {
                this.setGestureVisible(false);
            } else {
                if (wasInScrollPart) { //if we are not intercept touch, clear the visible state first
                    clear(false);
                    this.setGestureVisible(true);
                }
                // A new stroke started before the pending displayRun fires cancels it. All strokes
                // are then recognized together after the last release.
                removeCallbacks(displayRun);
                if (gestureListener != null)
                    gestureListener.onStart();
            }

        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            touchPoints.add((int) event.getX());
            touchPoints.add((int) event.getY());
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            touchPoints.add((int) event.getX());
            touchPoints.add((int) event.getY());
            if (inScrollPart || disallowIntercept) {
                int upX = (int) event.getX();
                int upY = (int) event.getY();
                int downX = startX;
                int downY = startY;
                // a quick horizontal swipe to the left reports its length class
                if (Math.abs(downX - upX) > Math.abs(downY - upY)
                        && downX - upX > ViewDimens.dpToPx(30) && System.currentTimeMillis() - startTime < 800) {
                    // Example: a left swipe of 100 dp in 500 ms, more horizontal than vertical,
                    // reports 1. One of 200 dp reports 2. A swipe of 20 dp or one taking 900 ms
                    // reports nothing.
                    if (downX - upX > ViewDimens.dpToPx(150))
                        gestureListener.onProgress(2);
                    else
                        gestureListener.onProgress(1);
                }
            } else {
                // The engine is created lazily on the first ordinary release, before displayRun
                // can run.
                if (ocrEngine == null)
                    init();

                if (fadingTime > 0) {
                    postDelayed(displayRun, fadingTime);
                }
                // A release within 300 ms of the down counts as a click, whatever the movement,
                // and its position is passed to the click listener.
                if (System.currentTimeMillis() - startTime < 300
                        && clickListener != null)
                    clickListener.onUpdate((int) event.getX(),
                            (int) event.getY());
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Gates requestDisallowInterceptTouchEvent. While false, children cannot switch this view into
     * scroll-like pass-through mode.
     */
    private boolean interceptEnabled = false;

    public void setInterceptEnabled(boolean enabled) {
        interceptEnabled = enabled;
    }

    public void destroy() {
        if (ocrManager != null && ocrManager.isBound())
            ocrManager.release();
        if (ocrEngine != null)
            ocrEngine.destroy();
    }

    /**
     * Default init: a platform-selected engine, started asynchronously.
     */
    public synchronized void init() {
        initOcr(null, true);
    }

    /**
     * Returns early while a client is bound or an init thread is alive, so repeated calls do not
     * start duplicate work. When the library needs loading, init goes through TessOcrClient and
     * initOcrRunnable. Otherwise the engine initializes on its own thread. The async flag is not
     * read here.
     */
    public synchronized void initOcr(final OcrEngine engine, boolean async) {
        if ((ocrManager != null && ocrManager.isBound()) || initThread != null)
            return;

        ocrEngine = engine;
        if (ocrEngine == null) {
            ocrEngine = PlatformOcrEngine.selectEngine();
        }

        if (TessOcr.needsLibraryLoad()) {
            if (ocrManager == null) {
                ocrManager = new TessOcrClient();
            }
            if (!ocrManager.isBound()) {
                ocrManager.bind(new Runnable() {
                    @Override
                    public void run() {
                        if (!ocrManager.isRecognizing()) {
                            // The data check runs only once the stored count reaches 3. Example:
                            // count 0 is stored as 1 with no init, so the first three binds skip
                            // the check and leave the engine unready.
                            int showCount = AppSettings2.getInstance().getIntPref("mainui_show_count", 0);
                            if (showCount >= 3) {
                                OcrDownloadHelper.ensureDataReadyOrSkip(null, initOcrRunnable, true,
                                        FloatWindowManager.findUICreator(GesturePanel.this, FooApp.uiCreator));
                            } else {
                                AppSettings2.getInstance().setIntPref("mainui_show_count", showCount + 1);
                            }
                        } else {
                            initOcrRunnable.run();
                        }
                    }
                });
            }
            return;
        }

        initThread = new Thread(new Runnable() {

            @Override
            public void run() {
                ocrEngine.init();
                initThread = null;
            }
        });
        initThread.start();
    }

    public void setGestureListener(RecognizeListener listener,
                                   boolean clearOnFinish) {
        this.gestureListener = listener;
        this.clearOnFinish = clearOnFinish;
    }

    /**
     * Draws the preview only when drawPreview is set: a dot at the start, dots at tap points, and
     * a V-shaped arrow at the end, rotated to the stroke direction.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!drawPreview) {
            return;
        }

        Path path = null;
        // With no known start, the first point of the first stroke is shifted by the offset that
        // centers the gesture bounds in the view. Example: bounds left 100 and width 200 in a 1000
        // px view give off_x = -100+400 = 300, so x 100 maps to 400.
        if (startX == 0) {
            Gesture gesture = getGesture();
            if (gesture != null && gesture.getStrokes() != null
                    && gesture.getStrokes().size() > 0) {
                GestureStroke stroke = gesture.getStrokes().get(0);
                float[] points = stroke.points;
                if (points == null || points.length < 0)
                    return;
                path = gesture.toPath();
                RectF bound = new RectF();
                path.computeBounds(bound, true);
                float off_x = (-bound.left + ((float) getWidth() - bound
                        .width()) / 2);
                float off_y = (-bound.top + ((float) getHeight() - bound
                        .height()) / 2);
                startX = (int) (points[0] + off_x);
                startY = (int) (points[1] + off_y);
            } else {
                return;
            }
        }

        Paint paint = new Paint();
        paint.setColor(ResourceUtil.getColor2(R.color.gesture_start_point));
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(20);
        canvas.drawCircle(startX, startY, 30, paint);
        for (int i = 0; i < tapPoints.size(); i += 2) {
            canvas.drawCircle(tapPoints.get(i), tapPoints.get(i + 1), 30, paint);
        }
        int deg;
        int endX, endY;
        // Fewer than 4 values means under two touch points, so the angle and end point come from
        // the first stroke, with the same centering offset as above.
        if (touchPoints.size() < 4) {
            Gesture gesture = getGesture();
            if (gesture != null && gesture.getStrokes() != null
                    && gesture.getStrokes().size() > 0) {
                GestureStroke stroke = gesture.getStrokes().get(0);
                float[] points = stroke.points;
                if (points == null || points.length < 4)
                    return;
                deg = AndroidUtils.computeAngle(points, 0, points.length);
                path = gesture.toPath();
                RectF bound = new RectF();
                path.computeBounds(bound, true);
                float off_x = (-bound.left + ((float) getWidth() - bound
                        .width()) / 2);
                float off_y = (-bound.top + ((float) getHeight() - bound
                        .height()) / 2);
                endX = (int) (points[points.length - 2] + off_x);
                endY = (int) (points[points.length - 1] + off_y);
            } else {
                return;
            }
        } else {
            deg = AndroidUtils.getAngleFromList(touchPoints);
            endX = touchPoints.get(touchPoints.size() - 2);
            endY = touchPoints.get(touchPoints.size() - 1);
        }
        // Save and restore confine the translate and rotate to the arrow, so later drawing on this
        // canvas is not shifted.
        canvas.save();
        canvas.translate(endX, endY);
        canvas.rotate(deg);
        int v = ViewDimens.dpToPx(20);
        paint.setColor(ResourceUtil.getColor2(R.color.gesture_end_arrow));
        canvas.drawLine(0, 0, v, -v, paint);
        canvas.drawLine(0, 0, -v, -v, paint);
        canvas.restore();
    }

    protected boolean disallowIntercept = false;

    /**
     * Never intercepts in scroll mode or while a child has disallowed it. On a move it intercepts
     * immediately once past minMoveDistance on either axis. Within that distance it intercepts
     * only after 300 ms, i.e. a press-and-hold before drawing. Example with an 18 px threshold:
     * (+10,+5) at 200 ms is not intercepted, at 350 ms it is, and (+25,0) always is.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        if (inScrollPart || disallowIntercept) {
            LogUtil.logError("EEE", "onInterceptTouchEvent return false");
            return false;
        }

        // intercept event for gesture check
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            if (Math.abs(x - startX) < minMoveDistance
                    && Math.abs(y - startY) < minMoveDistance) {
                return System.currentTimeMillis() - startTime >= 300;
            }
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {

        }
        return false;
    }

    /**
     * Ignored unless interceptEnabled is set. The stored flag also makes dispatchTouchEvent hide
     * strokes and treat releases as scroll swipes.
     */
    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        if (!interceptEnabled)
            return;
        LogUtil.logError("EEE", "set disallowIntecept:" + disallowIntercept);
        this.disallowIntercept = disallowIntercept;
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    /**
     * Values of 0 or less stop displayRun from being posted, which turns off recognition.
     */
    public void setFadingTime(int time) {
        this.fadingTime = time;
    }

    public void setGestureOnClickListener(ProgressListener l) {
        this.clickListener = l;
    }

    @Override
    public void setGestureVisible(boolean visible) {
        // The global gestureDisabled flag overrides any request to show strokes.
        super.setGestureVisible(FooApp.gestureDisabled ? false : visible);
    }

    public void setScrollPartEnabled(boolean enable) {
        scrollPartEnabled = enable;
    }

    public void setShowDownloadToast(boolean v) {
        showDownloadToast = v;
    }

}
