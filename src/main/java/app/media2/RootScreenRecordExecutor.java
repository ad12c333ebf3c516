package app.media2;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import com.galnono.android.FooApp;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import app.util2.AndroidUtils;
import app.util2.ImageUtils;
import app.util2.LogUtil;
import app.util2.RootShell;
import app.util2.StringResources;
import app.util2.ToastUtils;

/**
 * Captures screen frames through a root shell, running one shell task per frame. Each capture
 * starts the next one as soon as its frame header arrives, so captures overlap.
 */
public class RootScreenRecordExecutor implements RootShell.StreamHandler {

    public interface FrameListener {
        void onFrame(Bitmap bitmap, long time);
        void onException(Exception e);
    }

    private static List<FrameListener> listeners = new CopyOnWriteArrayList<>();
    private static List<RootScreenRecordExecutor> activeThreads = new ArrayList<RootScreenRecordExecutor>();
    private static List<byte[]> bufferPool = new ArrayList<byte[]>();
    private static boolean stopped = false;
    private static AtomicInteger threadCounter = new AtomicInteger(0);

    private boolean finished = false;
    private static Object lock = new Object();
    /**
     * Each run starts a new thread that runs a fresh executor in the root shell.
     */
    private static Runnable captureRunnable = new Runnable() {
        @Override
        public void run() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    RootShell.runTaskA(new RootScreenRecordExecutor());
                }
            }).start();
        }
    };
    @Override
    public int handle(InputStream input, OutputStream output) {
        try{
            byte[] buff;
            LogUtil.logError("RootGLScreenRecordExecutor", "############thread " + threadCounter.addAndGet(1));
            long start = System.currentTimeMillis();
            // Registering here fixes this capture's place in the delivery order.
            synchronized (lock) {
                activeThreads.add(this);
            }
            // Sends request 13 and reads a status back. A nonzero status shows a failure toast and
            // returns -1 without reading a frame.
            AndroidUtils.writeInt(output, 13);
            int err = AndroidUtils.readInt(input);
            if (err == 0) {
                int w = AndroidUtils.readIntOrdered(input, ByteOrder.BIG_ENDIAN);
                int h = AndroidUtils.readIntOrdered(input, ByteOrder.BIG_ENDIAN);
                int format = AndroidUtils.readIntOrdered(input, ByteOrder.BIG_ENDIAN);

                // The next capture starts now, before this frame's pixels are read, so the two
                // overlap.
                scheduleNext(false);
                long time = System.currentTimeMillis();
                LogUtil.logError("###", "############capture " + (time - start));

                boolean bShouldResize = false;

                WindowManager windowManager = (WindowManager) FooApp.context.getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                int rotation = display.getRotation();
                int rotaion;
                DisplayMetrics dm = new DisplayMetrics();
                display.getMetrics(dm);
                // If the frame has the same orientation as the display, no rotation is applied.
                // Otherwise the frame is rotated 90 or 270 degrees, depending on the current
                // rotation. A resize is needed when the width differs from the matching display
                // side.
                if ((w < h && dm.widthPixels < dm.heightPixels) || (w > h && dm.widthPixels > dm.heightPixels)) {
                    if (w != dm.widthPixels) {
                        bShouldResize = true;
                    }
                    rotaion = 0;
                }else {
                    if (w != dm.heightPixels) {
                        bShouldResize = true;
                    }
                    rotaion = (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_0) ? 90 : 270;
                }

                long time2 = System.currentTimeMillis();
                LogUtil.logError("###", "############capture2 " + (time2 - time));
                time = time2;

                Bitmap.Config config = RootShell.toBitmapConfig(format);
                // ALPHA_8 is rejected, and the exception reaches the listeners through
                // onException.
                if (config == Bitmap.Config.ALPHA_8) throw new Exception();
                // For example, 1080 x 2340 pixels at 4 bytes each needs 10,108,800 bytes.
                int bytesLen = w * h * RootShell.bytesPerPixelOf(format);
                buff = obtainBuffer(bytesLen);
                // obtainBuffer returns null when allocation throws. One retry follows a GC and a
                // 50 ms pause, after which the capture fails.
                if (buff == null) {
                    AndroidUtils.forceGc();
                    Thread.sleep(50);
                    buff = obtainBuffer(bytesLen);
                    if (buff == null) throw new Exception();
                }

                long time3 = System.currentTimeMillis();
                AndroidUtils.readFully(input, buff, 0, bytesLen);
                LogUtil.logError("###", "############capture3.1 time" + (System.currentTimeMillis() - time3));
                time2 = System.currentTimeMillis();
                LogUtil.logError("###", "############capture3  need scaled " + bShouldResize + ", time" + (time2 - time));
                time = time2;
                ByteBuffer bBuffer = ByteBuffer.wrap(buff);
                Bitmap bitmap = Bitmap.createBitmap(w, h, config);
                bitmap.copyPixelsFromBuffer(bBuffer);
                if (bShouldResize) {
                    int width = rotaion == 0 ? dm.widthPixels : dm.heightPixels;
                    int height = rotaion == 0 ? dm.heightPixels : dm.widthPixels;
                    bitmap = ImageUtils.cropToRatio(bitmap, width, height);
                }
                time2 = System.currentTimeMillis();
                LogUtil.logError("###", "############capture5 " + (time2 - time));
                if (bitmap != null && rotaion != 0) {
                    bitmap = ImageUtils.rotate(bitmap, rotaion);
                }
                LogUtil.logError("###", "############capture total " + (System.currentTimeMillis() - start));
                synchronized (lock) {
                    // Waits until this is the oldest active capture, so frames reach listeners in
                    // start order. indexOf returns -1 once stop() clears the list, which also ends
                    // the wait.
                    while (activeThreads.indexOf(this) > 0) {
                        lock.wait(50);
                    }
                    if (bitmap != null) {
                        for (FrameListener listener : listeners) {
                            listener.onFrame(bitmap, start);
                        }
                    }
                }
                // The bitmap is recycled right after delivery, so listeners must copy anything
                // they need before onFrame returns.
                bitmap.recycle();
                // After stop() the buffer is dropped rather than pooled, so its memory can be
                // reclaimed.
                if (!stopped) {
                    releaseBuffer(buff);
                } else {
                    AndroidUtils.forceGc();
                }
            }else {
                ToastUtils.show(StringResources.task_fail, Toast.LENGTH_LONG);
                return -1;
            }
        }catch (Exception e) {
            e.printStackTrace();
            for (FrameListener listener : listeners) {
                listener.onException(e);
            }
        }finally {
            // Always leaves the order list and wakes later captures waiting their turn, even on
            // failure.
            synchronized (lock) {
                activeThreads.remove(this);
                lock.notifyAll();
            }
        }
        threadCounter.decrementAndGet();
        if (finished) {
            return 0;
        }else {
            throw RootScreenRecordExecutor.<RuntimeException>sneakyThrow(new Exception());
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private void scheduleNext(boolean delayed) {
        if (!stopped) {
            if (delayed) {
                // Delayed path of 40 ms. handle() never uses it, because it always schedules
                // immediately.
                FooApp.workHandler.postDelayed(captureRunnable, 40);
                return;
            }
            captureRunnable.run();
        }
    }

    private byte[] obtainBuffer(int len) {
        synchronized (bufferPool) {
            try{
                if (bufferPool.size() == 0) {
                    return new byte[len];
                }else{
                    byte[] pooled = bufferPool.remove(0);
                    return pooled.length >= len ? pooled : new byte[len];
                }
            }catch(Throwable e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    private void releaseBuffer(byte[] buff) {
        synchronized (bufferPool) {
            bufferPool.add(buff);
        }
    }

    public static void addListener(FrameListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public static void removeListener(FrameListener listener) {
        listeners.remove(listener);
    }

    public static void resume() {
        stopped = false;
    }

    /**
     * Clearing activeThreads also releases captures waiting their turn. removeCallbacks cancels
     * any pending delayed capture.
     */
    public static void stop() {
        stopped = true;
        synchronized (bufferPool) {
            bufferPool.clear();
        }
        synchronized (lock) {
            activeThreads.clear();
            lock.notifyAll();
        }
        FooApp.workHandler.removeCallbacks(captureRunnable);
        AndroidUtils.forceGc();
    }
}
