package app.media2;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.ConditionVariable;
import android.view.Surface;

import app.util2.FileLogger;

/**
 * The editor's preview renderer. A decoder renders onto getSurface(); each frame is drawn through
 * GL onto the display SurfaceTexture (a TextureView's), fitted into the display size, cropped,
 * filtered and with the editor's objects over it. After each frame the complete listener is told;
 * a GL failure is told to the seek listener. Sizes, rotation and times come from the decoding
 * side (setVolume gives the picture size, setSpeed its rotation, setDuration the next frame's time).
 */
public class VideoProcessor implements VideoPlayer {
    final Object lock = new Object();
    private final int layoutWidth, layoutHeight;
    private volatile int displayWidth, displayHeight;
    private SurfaceTexture display;
    private TextureRenderer displayFilter;
    private volatile RectF clipRect;
    private volatile Path clipPath;
    private volatile FrameDrawer canvas;
    private OnCompleteListener2 completeListener;
    private OnSeekListener seekListener;
    private volatile int rotation, videoWidth, videoHeight;
    private volatile long framePtsNs, lastPtUs;
    private volatile boolean paused;
    private Stage stage;

    public VideoProcessor(int layoutWidth, int layoutHeight) {
        this.layoutWidth = displayWidth = layoutWidth;
        this.layoutHeight = displayHeight = layoutHeight;
    }

    /** The GL thread: waits for each decoded frame (FrameListener) and draws it on the display. */
    class Stage extends Thread {
        final VideoProcessor processor = VideoProcessor.this;
        boolean frameAvailable;
        volatile boolean released;
        volatile Surface input;
        final ConditionVariable ready = new ConditionVariable();

        Stage() {
            super("VideoProcessor");
        }

        @Override
        public void run() {
            PixelBufferReader egl = null;
            TextureRenderer renderer = displayFilter != null ? displayFilter : new TextureRenderer();
            Surface output = new Surface(display);
            try {
                egl = new PixelBufferReader(output, layoutWidth, layoutHeight);
                egl.makeCurrent();
                SurfaceTexture st = renderer.createSurfaceTexture();
                st.setOnFrameAvailableListener(new FrameListener(this));
                input = new Surface(st);
                ready.open();
                while (!released) {
                    synchronized (lock) {
                        while ((!frameAvailable || paused) && !released) {
                            lock.wait();
                        }
                        if (released) {
                            break;
                        }
                        frameAvailable = false;
                    }
                    renderer.updateTexImage();
                    renderer.onSizeChanged(displayWidth, displayHeight);
                    renderer.drawVideoFrame(rotation, videoWidth, videoHeight, clipRect, clipPath, canvas, framePtsNs / 1000000);
                    egl.swapBuffers();
                    lastPtUs = framePtsNs / 1000;
                    OnCompleteListener2 l = completeListener;
                    if (l != null) {
                        l.onComplete();
                    }
                }
            } catch (Exception e) {
                FileLogger.logException(e);
                OnSeekListener l = seekListener;
                if (l != null && !released) {
                    l.onSeek();
                }
            } finally {
                ready.open();
                if (input != null) {
                    input.release();
                }
                renderer.release();
                if (egl != null) {
                    egl.release();
                }
                output.release();
            }
        }
    }

    public void setSurfaceTexture(SurfaceTexture display) {
        this.display = display;
    }

    /** A filter (a TextureRenderer subclass) that draws the frames; set before prepare. */
    public void setDisplayFilter(TextureRenderer filter) {
        displayFilter = filter;
    }

    public void setClip(RectF clipRect, Path clipPath) {
        this.clipRect = clipRect;
        this.clipPath = clipPath;
    }

    public RectF getClipRect() {
        return clipRect;
    }

    /** The editor whose objects are drawn over the frames; null draws none (its own view shows them). */
    public void setCanvas(FrameDrawer canvas, Matrix matrix) {
        this.canvas = canvas;
    }

    public void setDisplaySize(int width, int height) {
        displayWidth = width;
        displayHeight = height;
    }

    public void setOnSeekListener(OnSeekListener listener) {
        seekListener = listener;
    }

    @Override
    public void setOnCompleteListener(OnCompleteListener2 completeListener) {
        this.completeListener = completeListener;
    }

    /** Starts the GL thread on the display; false without a display or when GL cannot start. */
    public boolean prepare() {
        if (display == null) {
            return false;
        }
        if (stage == null) {
            stage = new Stage();
            stage.start();
            stage.ready.block(3000);
        }
        return stage.input != null;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public void release() {
        Stage s = stage;
        stage = null;
        if (s != null) {
            s.released = true;
            synchronized (lock) {
                lock.notifyAll();
            }
            try {
                s.join(1000);
            } catch (InterruptedException e) {
            }
        }
        OnCompleteListener2 l = completeListener;
        if (l != null) {
            l.onComplete();
        }
    }

    @Override
    public Surface getSurface() {
        return stage != null ? stage.input : null;
    }

    @Override
    public int getVideoWidth() {
        return videoWidth;
    }

    @Override
    public int getVideoHeight() {
        return videoHeight;
    }

    /** The rotation (degrees) of the decoded picture. */
    @Override
    public void setSpeed(int rotation) {
        this.rotation = rotation;
    }

    @Override
    public int getRotation() {
        return rotation;
    }

    /** The size of the decoded picture once turned. */
    @Override
    public void setVolume(float width, float height) {
        videoWidth = (int) width;
        videoHeight = (int) height;
    }

    /** The time (ns) of the frame the decoder releases next. */
    @Override
    public void setDuration(long ptsNs) {
        framePtsNs = ptsNs;
    }

    @Override
    public void seekTo(long timeUs) {
        lastPtUs = timeUs;
    }

    @Override
    public long getPositionUs() {
        return lastPtUs;
    }

    public long getLastPtUs() {
        return lastPtUs;
    }
}
