package app.media2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.ConditionVariable;
import android.view.Surface;

import com.galnono.android.FooApp;

import app.util2.DisplayUtil;
import app.util2.WatermarkHelper;

/**
 * A media-projection recorder that draws the screen through GL on its way to the encoder: only a
 * region of it (cropped and scaled to the video size), clipped to a shape, with the video
 * watermark over it when that is on.
 */
public class MediaProjectionRecorder extends ScreenRecorder3 {
    final Object frameLock = new Object();
    private FrameListener frameListener;
    /** The recorded part of the screen, in 0..1 of the screen; null for all of it. */
    private RectF sourceRect;
    private Rect region;
    private Path clipPath;

    public MediaProjectionRecorder(String path) {
        super(path);
    }

    /**
     * Renders each frame of the virtual display (a SurfaceTexture) into the encoder's input
     * Surface on its own GL thread. frameAvailable is set by ProjectionFrameListener.
     */
    class FrameListener implements Runnable {
        final MediaProjectionRecorder recorder = MediaProjectionRecorder.this;
        volatile boolean released;
        boolean frameAvailable;
        final ConditionVariable ready = new ConditionVariable();
        private final Surface output;
        private final int width, height;
        volatile Surface input;
        private Thread thread;

        FrameListener(Surface output, int width, int height) {
            this.output = output;
            this.width = width;
            this.height = height;
        }

        @Override
        public void run() {
            PixelBufferReader egl = null;
            TextureRenderer renderer = new TextureRenderer();
            try {
                egl = new PixelBufferReader(output, width, height);
                egl.makeCurrent();
                SurfaceTexture st = renderer.createSurfaceTexture();
                st.setDefaultBufferSize(displayWidth, displayHeight);
                st.setOnFrameAvailableListener(new ProjectionFrameListener(this));
                renderer.onSizeChanged(width, height);
                renderer.setSourceRect(sourceRect);
                renderer.setMask(createMask(width, height));
                renderer.setOverlay(createWatermark(width, height));
                input = new Surface(st);
                ready.open();
                while (!released) {
                    synchronized (frameLock) {
                        while (!frameAvailable && !released) {
                            frameLock.wait();
                        }
                        if (released) {
                            break;
                        }
                        frameAvailable = false;
                    }
                    renderer.updateTexImage();
                    renderer.onDrawFrame(false, false);
                    egl.setPresentationTime(st.getTimestamp());
                    egl.swapBuffers();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                ready.open();
                if (input != null) {
                    input.release();
                }
                renderer.release();
                if (egl != null) {
                    egl.release();
                }
            }
        }

        void start() {
            thread = new Thread(this, "MediaProjectionRecorder");
            thread.start();
        }

        void release() {
            released = true;
            synchronized (frameLock) {
                frameLock.notifyAll();
            }
            try {
                if (thread != null) {
                    thread.join(1000);
                }
            } catch (InterruptedException e) {
            }
        }
    }

    private Bitmap createMask(int width, int height) {
        if (clipPath == null || region == null || region.isEmpty()) {
            return null;
        }
        Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        Matrix m = new Matrix();
        m.setTranslate(-region.left, -region.top);
        m.postScale(width / (float) region.width(), height / (float) region.height());
        Path path = new Path(clipPath);
        path.transform(m);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        new Canvas(mask).drawPath(path, paint);
        return mask;
    }

    private Bitmap createWatermark(int width, int height) {
        if (!WatermarkHelper.isVideoWatermarkOn()) {
            return null;
        }
        Bitmap overlay = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        WatermarkHelper.getInstance().drawWatermark(new Canvas(overlay), new RectF(0, 0, width, height), 2);
        return overlay;
    }

    @Override
    protected boolean isVideoReady() {
        stopRenderer();
        frameListener = new FrameListener(getSurface(), videoWidth, videoHeight);
        frameListener.start();
        frameListener.ready.block(3000);
        return frameListener.input != null;
    }

    @Override
    protected Surface getInputSurface() {
        return frameListener != null && frameListener.input != null ? frameListener.input : super.getInputSurface();
    }

    @Override
    protected void releaseVideoResources() {
        stopRenderer();
        super.releaseVideoResources();
    }

    private void stopRenderer() {
        if (frameListener != null) {
            frameListener.release();
            frameListener = null;
        }
    }

    /** Records rect of a screenWidth x screenHeight screen, clipped to clipPath (screen coordinates). */
    public void setCaptureRegion(int screenWidth, int screenHeight, Rect rect, Path clipPath, int shapeMode) {
        this.region = new Rect(rect);
        this.clipPath = clipPath;
        sourceRect = new RectF(rect.left / (float) screenWidth, rect.top / (float) screenHeight,
                rect.right / (float) screenWidth, rect.bottom / (float) screenHeight);
        setDestSize(even(rect.width() * videoWidth / (float) screenWidth), even(rect.height() * videoHeight / (float) screenHeight));
    }

    /** Records region scaled to destHeight pixels high (not upscaled) at destBitrate (GIF capture). */
    public void configureCapture(int destHeight, int destBitrate, Rect region, Path clipPath, int shape) {
        DisplayUtil.DisplayInfo info = DisplayUtil.getDisplayInfo(FooApp.context);
        if (region == null || region.isEmpty()) {
            region = new Rect(0, 0, info.width, info.height);
        }
        this.region = new Rect(region);
        this.clipPath = clipPath;
        sourceRect = new RectF(region.left / (float) info.width, region.top / (float) info.height,
                region.right / (float) info.width, region.bottom / (float) info.height);
        int height = Math.min(destHeight, region.height());
        if (destBitrate > 0) {
            bitRate = destBitrate;
        }
        setDestSize(even(region.width() * height / (float) region.height()), even(height));
    }

    private static int even(float size) {
        return Math.max(2, ((int) size) & ~1);
    }
}
