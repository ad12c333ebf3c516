package app.media2;

import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.ConditionVariable;
import android.view.Surface;

import java.nio.ByteBuffer;

import app.util2.FileLogger;

/**
 * The video encoder of the editor's export. A decoder renders onto getInputSurface(); each frame
 * is drawn through GL (turned, fitted, cropped, filtered, with the editor's objects over it) into
 * the encoder, stamped with the time given by renderFrame, and the encoded buffers go to the
 * listener. State: 0 idle, 1 prepared, 2 started, 3 stopping.
 */
public class VideoWriter implements VideoEncoder {
    public interface DrawListener {
        void onGLDrawn();
    }

    final Object lock = new Object();
    int state;
    private final EncoderConfig config;
    private MediaCodec codec;
    private EncoderListener listener;
    private DrawListener drawListener;
    private FrameDrawer editor;
    private TextureRenderer frameRenderer;
    private RectF clipRect;
    private Path clipPath;
    private volatile int rotation, inputWidth, inputHeight;
    private volatile long framePtsNs;
    private long lastPtsUs = -1;
    private boolean outputEnabled = true;
    private volatile boolean formatReady;
    private Stage stage;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    public VideoWriter(EncoderConfig config) {
        this.config = config;
    }

    /** The GL thread: waits for each decoded frame (FrameAvailableListener) and draws it into the encoder. */
    class Stage extends Thread {
        final VideoWriter writer = VideoWriter.this;
        boolean frameAvailable;
        volatile boolean released;
        volatile Surface input;
        final ConditionVariable ready = new ConditionVariable();
        private final Surface output;

        Stage(Surface output) {
            super("VideoWriter");
            this.output = output;
        }

        @Override
        public void run() {
            PixelBufferReader egl = null;
            TextureRenderer renderer = frameRenderer != null ? frameRenderer : new TextureRenderer();
            try {
                egl = new PixelBufferReader(output, config.width, config.height);
                egl.makeCurrent();
                SurfaceTexture st = renderer.createSurfaceTexture();
                st.setOnFrameAvailableListener(new FrameAvailableListener(this));
                renderer.onSizeChanged(config.width, config.height);
                input = new Surface(st);
                ready.open();
                while (!released) {
                    synchronized (lock) {
                        while (!frameAvailable && !released) {
                            lock.wait();
                        }
                        if (released) {
                            break;
                        }
                        frameAvailable = false;
                    }
                    renderer.updateTexImage();
                    renderer.drawVideoFrame(rotation, inputWidth, inputHeight, clipRect, clipPath, editor, framePtsNs / 1000000);
                    egl.setPresentationTime(framePtsNs);
                    egl.swapBuffers();
                    drain(false);
                    DrawListener l = drawListener;
                    if (l != null) {
                        l.onGLDrawn();
                    }
                }
            } catch (Exception e) {
                FileLogger.logException(e);
                if (listener != null) {
                    listener.onEncodingEnd();
                }
                DrawListener l = drawListener;
                if (l != null) {
                    l.onGLDrawn();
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
            }
        }

        void quit() {
            released = true;
            synchronized (lock) {
                lock.notifyAll();
            }
            try {
                join(1000);
            } catch (InterruptedException e) {
            }
        }
    }

    public void setListener(EncoderListener listener) {
        this.listener = listener;
    }

    public void setDrawListener(DrawListener drawListener) {
        this.drawListener = drawListener;
    }

    public void setVideoEditor(FrameDrawer editor) {
        this.editor = editor;
    }

    /** A filter (a TextureRenderer subclass) that draws the frames; null draws them unchanged. */
    public void setFrameRenderer(TextureRenderer frameRenderer) {
        this.frameRenderer = frameRenderer;
    }

    /** Only clipRect of the picture (pixels), masked by clipPath, is encoded; null for all of it. */
    public void setClip(RectF clipRect, Path clipPath) {
        this.clipRect = clipRect;
        this.clipPath = clipPath;
    }

    public EncoderConfig getConfig() {
        return config;
    }

    /** Degrees the decoded picture is turned for display. */
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /** The decoded picture's size once turned. */
    public void setInputSize(int width, int height) {
        inputWidth = width;
        inputHeight = height;
    }

    public Surface getInputSurface() {
        return stage != null ? stage.input : null;
    }

    /** The time (ns) of the frame the decoder releases next. */
    public void renderFrame(long ptsNs) {
        framePtsNs = ptsNs;
    }

    public boolean hasOutputFormat() {
        return formatReady;
    }

    /** Off while samples are copied in through emitBuffer instead of encoded. */
    public void setOutputEnabled(boolean enabled) {
        outputEnabled = enabled;
    }

    public void emitBuffer(ByteBuffer data, MediaCodec.BufferInfo info) {
        if (listener != null) {
            listener.onBuffer(data, info);
        }
        lastPtsUs = info.presentationTimeUs;
    }

    public long getLastPtsUs() {
        return lastPtsUs;
    }

    public boolean prepare() {
        if (state != 0) {
            return state == 1;
        }
        try {
            MediaFormat format = MediaFormat.createVideoFormat(config.mimeType, config.width, config.height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, config.bitRate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, config.frameRate);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            codec = MediaCodec.createEncoderByType(config.mimeType);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            stage = new Stage(codec.createInputSurface());
            stage.start();
            stage.ready.block(3000);
            if (stage.input == null) {
                stopEncoding();
                return false;
            }
            state = 1;
            return true;
        } catch (Exception e) {
            FileLogger.logException(e);
            stopEncoding();
            return false;
        }
    }

    public void startEncoding() {
        if (state == 1) {
            codec.start();
            state = 2;
        }
    }

    /** Ends the stream, takes the last buffers out and releases the encoder and the GL thread. */
    public void stopEncoding() {
        try {
            if (state == 2) {
                state = 3;
                try {
                    codec.signalEndOfInputStream();
                    drain(true);
                } catch (Exception e) {
                    FileLogger.logException(e);
                }
            }
            if (stage != null) {
                stage.quit();
                stage = null;
            }
            if (codec != null) {
                try {
                    codec.stop();
                } catch (Exception e) {
                    FileLogger.logException(e);
                }
                codec.release();
            }
        } catch (Exception e) {
            FileLogger.logException(e);
        }
        codec = null;
        state = 0;
    }

    /** Passes the encoded buffers on; toEnd waits until the end of stream comes out. */
    private synchronized void drain(boolean toEnd) {
        int idle = 0;
        while (codec != null && state >= 2) {
            int index = codec.dequeueOutputBuffer(info, toEnd ? 10000 : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!toEnd || ++idle > 200) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                formatReady = true;
                if (listener != null) {
                    listener.onFormatChanged(codec.getOutputFormat());
                }
            } else if (index >= 0) {
                ByteBuffer data = codec.getOutputBuffer(index);
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && data != null && outputEnabled) {
                    data.position(info.offset);
                    data.limit(info.offset + info.size);
                    if (listener != null) {
                        listener.onBuffer(data, info);
                    }
                    lastPtsUs = info.presentationTimeUs;
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }
}
