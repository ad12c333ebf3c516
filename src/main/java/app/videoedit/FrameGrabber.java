/*
 * Renders a source bitmap once through a TextureRenderer into an offscreen PixelBufferReader on a
 * worker thread, reads the pixels back and returns them as an ARGB_8888 bitmap. capture() starts
 * the worker and blocks on the ConditionVariable until the worker's finally block opens it; the
 * worker then releases the renderer and the reader. Because the worker clears renderer, only the
 * first capture renders; later calls, and any call made without a renderer, return the source
 * bitmap.
 */
package app.videoedit;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.ConditionVariable;
import android.view.Surface;

import java.nio.ByteBuffer;

import app.media2.PixelBufferReader;
import app.media2.TextureRenderer;

public class FrameGrabber {
    private PixelBufferReader size = null;
    private Surface surface = null;
    private Bitmap source = null;
    private Bitmap frame = null;
    /**
     * Starts closed and is opened once by the worker; nothing in this class closes it again.
     */
    private ConditionVariable ready = new ConditionVariable();
    private Runnable captureTask = new Runnable() {
        @Override
        public void run() {
            try {
                try {
                    // The reader is sized to the source, so the frame read back has the source's
                    // width and height.
                    size = new PixelBufferReader(source.getWidth(), source.getHeight());
                    size.makeCurrent();

                    SurfaceTexture surfaceTexture = renderer.initSurfaceTexture(false);
                    renderer.onSizeChanged(source.getWidth(), source.getHeight());

                    surfaceTexture.setDefaultBufferSize(source.getWidth(), source.getHeight());
                    size.makeCurrent();

                    renderer.loadBitmap(source);
                    renderer.drawFrameVariant(true);

                    ByteBuffer buffer = size.readPixels();
                    // Created at the reader's size on first use and then reused;
                    // copyPixelsFromBuffer fills it starting at the buffer's current position.
                    if (frame == null) {
                        frame = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
                    }
                    frame.copyPixelsFromBuffer(buffer);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } finally {
                // Opened before the release calls and even after an exception, so capture() never
                // waits on the release calls or hangs when rendering fails.
                TextureRenderer used = renderer;
                renderer = null;
                ready.open();
                try {
                    if (surface != null) {
                        surface.release();
                        surface = null;
                    }
                    if (used != null) {
                        used.release();
                    }
                    if (size != null) {
                        size.release();
                        size = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    private TextureRenderer renderer;

    public FrameGrabber(Bitmap source, TextureRenderer renderer) {
        this.source = source;
        this.renderer = renderer;
    }

    public Bitmap capture() {
        if (renderer == null) {
            return source;
        }

        new Thread(captureTask).start();
        ready.block();
        // If rendering threw, frame is still null and the source bitmap is returned instead.
        if (frame == null) {
            frame = source;
        }

        return frame;
    }

}
