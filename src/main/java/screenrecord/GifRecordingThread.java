/*
 * Background loop that pulls bitmaps from a FrameSource, throttles them to the configured GIF
 * frame rate, and hands accepted frames to a pool. The pool scales each frame, watermarks it if
 * enabled, and writes it as a JPEG named by its elapsed milliseconds under tempDir. Control
 * methods called from other threads flip atomic flags and open a ConditionVariable, which the loop
 * waits on whenever an iteration takes no frame. Capture ends on stopCapture or when accumulated
 * time would reach 60 seconds, and the source's onCaptureDone runs in a finally block.
 */
package screenrecord;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.ConditionVariable;
import android.widget.Toast;

import com.galnono.android.AppSettings2;
import com.galnono.android.StoragePaths;

import app.item.FileItem2;
import app.item.RemoteException2;
import app.media3.ScreenSize;
import app.util2.FileUtils;
import app.util2.LogUtil;
import app.util2.StringResources;
import app.util2.ToastUtils;
import app.util2.WatermarkHelper;

import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class GifRecordingThread extends Thread {

    /**
     * 抽象帧源，由调用方提供具体截图实现
     */
    public interface FrameSource {
        /** 获取一帧 Bitmap，失败返回 null */
        Bitmap nextFrame();

        /** 截屏结束时回调（用于停止录制等） */
        void onCaptureDone();
    }

    public static final String tempDir = StoragePaths.externalFilesDir + "/gifTemp";
    /**
     * Compared against the sum of accepted frame intervals, not wall-clock time, so a paused
     * stretch does not count toward the limit.
     */
    protected final int maxDurationMs = 60 * 1000;

    private FrameSource source;
    private AtomicBoolean stopped = new AtomicBoolean(false);
    private AtomicBoolean paused = new AtomicBoolean(false);
    private ThreadPoolExecutor saveExecutor;
    private ScreenSize targetSize;

    private long lastFrameTime;
    private long elapsedMs;
    private AtomicBoolean skipFirstFrame = new AtomicBoolean(false);
    /**
     * Opened by onFrameAvailable, resumeCapture and stopCapture; the loop closes it after each
     * wait, so a signal given while a frame is being handled is kept for the next wait.
     */
    private ConditionVariable frameReady = new ConditionVariable();
    private long startTime = -1;
    private int frameIntervalMs = 100;
    private boolean applyFilter = false;

    public GifRecordingThread(FrameSource source) {
        this.source = source;
        // With zero core threads and an unbounded queue, the pool queues every task and keeps at
        // most one worker, so frames are written one at a time in submission order.
        saveExecutor = new ThreadPoolExecutor(0,
                10,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
        targetSize = ScreenSize.currentSize();
        // Integer division: a 10 fps setting gives 100 ms and 15 fps gives 66 ms; a setting of 0
        // throws ArithmeticException here.
        frameIntervalMs = 1000 / AppSettings2.getInstance().getVideoToGifFps();
        applyFilter = WatermarkHelper.isImageGifEnabled();
    }

    public static void deleteTempDir() {
        FileItem2 dir = FileItem2.create(GifRecordingThread.tempDir);
        FileUtils.clearEntry(dir);
    }

    /**
     * Fits the bitmap inside targetSize while keeping its aspect ratio, e.g. 2160x3840 into
     * 1080x1920 gives scale min(0.5, 0.5) = 0.5; when it scales, the source is recycled, so
     * callers must use only the returned bitmap.
     */
    private Bitmap scaleBitmap(Bitmap src) {
        if (src.getWidth() <= targetSize.width && src.getHeight() <= targetSize.height) 
            return src;
        float scale = Math.min(
                (float) targetSize.width / src.getWidth(),
                (float) targetSize.height / src.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        Bitmap result = Bitmap.createBitmap(src, 0, 0,
                src.getWidth(), src.getHeight(), matrix, true);
        src.recycle();
        return result;
    }

    /**
     * The recorders call this from their release threads and treat a thrown RemoteException2 as a
     * failed finish.
     */
    public static void finishGif() throws RemoteException2 {
        FileItem2 d = FileItem2.create(GifRecordingThread.tempDir);
        if (!d.loadFromCache()) {
            d.reload();
        } else {
            FileUtils.clearEntry(d);
        }
        WatermarkHelper.getInstance().clearCache();
    }

    /**
     * 通知有新帧可用
     */
    public void onFrameAvailable() {
        LogUtil.logError("GifRecordingThread", "########onImageAvailable");
        frameReady.open();
    }

    public void pauseCapture() {
        paused.set(true);
    }

    public void resumeCapture() {
        paused.set(false);
        skipFirstFrame.set(true);
        frameReady.open();
    }

    /**
     * Opening the condition wakes a loop waiting for a frame so it can see the flag; tasks still
     * queued after shutdown run but return early because stopped is set.
     */
    public void stopCapture() {
        stopped.set(true);
        frameReady.open();
        saveExecutor.shutdown();
    }

    @Override
    public void run() {
        try {
            while (!stopped.get()) {
                if (!paused.get()) {
                    try {
                        Bitmap frame = source.nextFrame();
                        if (frame != null) {
                            long now = System.currentTimeMillis();
                            if (startTime < 0)
                                startTime = now;

                            // 帧率采样
                            if (lastFrameTime > 0 && (now - lastFrameTime < frameIntervalMs)) {
                                frame.recycle();
                                continue;
                            }

                            // After a resume, the first frame past throttling only re-anchors
                            // lastFrameTime, so the paused gap is never added to elapsedMs.
                            if (skipFirstFrame.get()) {
                                lastFrameTime = now;
                                skipFirstFrame.set(false);
                                continue;
                            }

                            // Example: elapsedMs 59950 plus a 100 ms interval gives 60050 >=
                            // 60000, so the frame is not saved and the loop exits; the very first
                            // frame gets interval 0 and is saved as file 0.
                            long interval = lastFrameTime > 0 ? (now - lastFrameTime) : 0;
                            long totalMs = elapsedMs + interval;
                            if (totalMs >= maxDurationMs) {
                                ToastUtils.show(StringResources.capture_reach_limit, Toast.LENGTH_LONG);
                                break;
                            }
                            lastFrameTime = now;
                            elapsedMs = totalMs;

                            // The task takes ownership of the bitmap, and totalMs becomes its file
                            // name, giving each frame its position on the GIF timeline; a shutdown
                            // between the check and submit surfaces as an exception caught below.
                            FrameSaveTask task = new FrameSaveTask(frame, totalMs);
                            try {
                                if (!saveExecutor.isShutdown()) {
                                    saveExecutor.submit(task);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            continue;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        try { Thread.sleep(10); } catch (InterruptedException ex) { ex.printStackTrace(); }
                    }
                }

                // block() returns at once if the condition is already open; close() then makes the
                // next wait need a fresh signal.
                frameReady.block();
                frameReady.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            source.onCaptureDone();
        }
    }

    class FrameSaveTask implements Runnable {
        private Bitmap frame;
        private long elapsedMs;

        public FrameSaveTask(Bitmap bmp, long ms) {
            frame = bmp;
            elapsedMs = ms;
        }

        @Override
        public void run() {
            // Frames still queued when capture stops are not written.
            if (stopped.get())
                return;
            frame = scaleBitmap(frame);
            try {
                if (applyFilter)
                    frame = WatermarkHelper.getInstance().addImageWatermark(frame);
                // Files are named by elapsed milliseconds without an extension, compressed as JPEG
                // at quality 100.
                FileItem2 item = FileItem2.create(tempDir + "/" + elapsedMs);
                OutputStream out = item.openOutputStream2(null);
                frame.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
