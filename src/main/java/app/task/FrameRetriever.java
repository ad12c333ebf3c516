/*
 * Decodes the first video track of a file on its own thread and hands frames to a FrameListener as
 * Bitmaps with their presentation time in microseconds. decodeVideo opens a MediaExtractor, makes
 * an offscreen EGL pbuffer current, and has MediaCodec decode onto a Surface that wraps a
 * SurfaceTexture. decodeLoop feeds the decoder and drains it. For each frame it keeps, it waits in
 * awaitFrame for the SurfaceTexture callback, draws the texture into the pbuffer and reads the
 * pixels back in deliverFrame. setRange and setListener are read by the decoding thread, so they
 * belong before start(); requestStop ends the loop.
 */
package app.task;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;

import app.media2.PixelBufferReader;
import app.media2.TextureRenderer;
import app.util2.LogUtil;

public class FrameRetriever extends Thread {
    private long startMs, endMs;
    private int width, height;
    private PixelBufferReader eglSurface = null;
    private TextureRenderer textureRenderer = null;
    private Surface surface = null;
    private String sourcePath = null;
    private long frameIntervalUs = 0;
    private volatile boolean stopRequested = false;

    public static interface FrameListener {
        void onError();
        void onFrame(Bitmap bitmap, long time);
        void onFinish();
    }

    private FrameListener listener;
    private Bitmap frameBitmap = null;

    public FrameRetriever(String sourcePath, int width, int height, int fps) {
        this.sourcePath = sourcePath;
        // Integer division happens first: fps 30 gives 1000 / 30 = 33, so the interval is 33000
        // µs. Above 1000 fps the interval becomes 0, so no frame is skipped for spacing; fps 0
        // throws ArithmeticException.
        frameIntervalUs = 1000 / fps * 1000;
        this.width = width;
        this.height = height;
    }

    // Full-screen quad vertices (x, y, z)
    private final float[] quadVertices = new float[] {
            -1f, 1f, 0f,
            1f, 1f, 0f,
            -1f, -1f, 0f,
            1f, -1f, 0f
    };

    private Object frameLock=new Object();
    private boolean frameReady=false;
    /**
     * Blocks until the SurfaceTexture callback reports a new frame, then clears the flag so each
     * later frame needs its own callback. Only one 2500 ms wait is allowed: if the flag is still
     * unset when wait returns, for any reason, a RuntimeException ends decoding.
     */
    public void awaitFrame() {
        synchronized (frameLock) {
            while (!frameReady) {
                try {
                    frameLock.wait(2500);
                    if (!frameReady) {
                        throw new RuntimeException("frame wait timed out");
                    }
                } catch (InterruptedException ie) {
                    throw new RuntimeException(ie);
                }
            }
            frameReady=false;
        }

        // updateTexImage latches the newest decoded image into the texture; it runs on this
        // thread, where decodeVideo made the EGL context current.
        textureRenderer.checkGlError("before updateTexImage");
        textureRenderer.updateTexImage();
    }

    /**
     * Returns the index of the first track whose MIME type begins with "video/", or -1 when none
     * does.
     */
    private int findVideoTrack(MediaExtractor videoExtractor) {
        int numTracks = videoExtractor.getTrackCount();
        for (int idx = 0; idx < numTracks; idx++) {
            MediaFormat format = videoExtractor.getTrackFormat(idx);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                LogUtil.logDebug("VideoFrameRetriever", "Extractor selected track " + idx + " (" + mime + "): " + format);
                return idx;
            }
        }

        return -1;
    }

    int frameCounter = 0;

    void decodeLoop(MediaExtractor videoExtractor, int trackIndex, MediaCodec decoder) {
        ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean outputDone = false, inputDone = false;

        long start = startMs;
        if (start > 0) {
            // Seeking to the sync frame at or before the start lets the decoder begin from a
            // keyframe. Frames between that keyframe and startMs are still decoded but are not
            // rendered, because of the skip test below.
            videoExtractor.seekTo(start * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }
        // Starting one interval before zero lets a frame at time 0 pass the spacing test: 0 -
        // (-33000) = 33000, which is not less than 33000.
        long lastExtractTime = -frameIntervalUs;
        int submittedCount = 0;

        while (!outputDone && !stopRequested) {
            // Feed more data to the decoder.
            if (!inputDone) {
                int inputBufIndex = decoder.dequeueInputBuffer(10000);
                if (inputBufIndex >= 0) {
                    ByteBuffer inputBuf = decoderInputBuffers[inputBufIndex];

                    // Read the sample data into the ByteBuffer.  This neither respects nor
                    // updates inputBuf's position, limit, etc.
                    int chunkSize = videoExtractor.readSampleData(inputBuf, 0);
                    // A negative size means the extractor has no more samples, so the input side
                    // ends with an empty buffer flagged end-of-stream.
                    if (chunkSize < 0) {
                        // End of stream -- send empty frame with EOS flag set.
                        decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                        LogUtil.logDebug("VideoFrameRetriever", "sent input EOS");
                    } else {
                        if (videoExtractor.getSampleTrackIndex() != trackIndex) {
                            LogUtil.logError("VideoFrameRetriever", "got sample from track " +
                                    videoExtractor.getSampleTrackIndex() + ", expected " + trackIndex);
                        }
                        long presentationTimeUs = videoExtractor.getSampleTime();
                        decoder.queueInputBuffer(inputBufIndex, 0, chunkSize,
                                presentationTimeUs, 0 /*flags*/);
                        LogUtil.logDebug("VideoFrameRetriever", "#########submitted frame " + submittedCount + " to dec, size=" +
                                chunkSize + ", presentationTimeUs " + presentationTimeUs);
                        submittedCount++;
                        videoExtractor.advance();
                    }
                } else {
                    LogUtil.logDebug("VideoFrameRetriever", "input buffer not available");
                }
            }

            if (!outputDone) {
                int decoderStatus = decoder.dequeueOutputBuffer(info, 10000);
                if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // no output available yet
                    LogUtil.logDebug("VideoFrameRetriever", "no output from decoder available");
                } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // not important for us, since we're using Surface
                    LogUtil.logDebug("VideoFrameRetriever", "decoder output buffers changed");
                } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat newFormat = decoder.getOutputFormat();
                    LogUtil.logDebug("VideoFrameRetriever", "decoder output format changed: " + newFormat);
                } else if (decoderStatus < 0) {
                    LogUtil.logError("VideoFrameRetriever", "unexpected result from decoder.dequeueOutputBuffer: " + decoderStatus);
                } else { // decoderStatus >= 0
                    LogUtil.logDebug("VideoFrameRetriever", "surface decoder given buffer " + decoderStatus +
                            " (size=" + info.size + ")");
                    // The end-of-stream buffer still passes through the code below; with size 0 it
                    // is not rendered, and the loop exits once this iteration ends.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        LogUtil.logDebug("VideoFrameRetriever", "output EOS");
                        outputDone = true;
                        if (listener != null)
                            listener.onFinish();
                    }

                    boolean doRender = (info.size != 0);
                    // Spacing is measured from the last delivered frame, not a fixed grid. With a
                    // 33000 µs interval and the last frame at 0, a frame at 20000 is skipped and
                    // one at 40000 is kept, becoming the new reference.
                    boolean skip = info.presentationTimeUs  < startMs * 1000 || info.presentationTimeUs - lastExtractTime < frameIntervalUs;

                    // As soon as we call releaseOutputBuffer, the buffer will be forwarded
                    // to SurfaceTexture to convert to a texture.  The API doesn't guarantee
                    // that the texture will be available before the call returns, so we
                    // need to wait for the onFrameAvailable callback to fire.
                    decoder.releaseOutputBuffer(decoderStatus, doRender && !skip);
                    if (doRender) {
                        LogUtil.logDebug("VideoFrameRetriever", "######doRender frame " + info.presentationTimeUs);
                        // The end bound is checked in microseconds against endMs * 1000; an endMs
                        // of 0 or less means no end bound. With a listener this returns at once
                        // after onFinish; without one it only breaks out.
                        if (endMs > 0 && info.presentationTimeUs  >= endMs * 1000) {
                            if (listener != null) {
                                listener.onFinish();
                                return;
                            }
                            break;
                        }
                        // Only frames at or after startMs that are at least frameIntervalUs after
                        // the last delivered frame are kept and rendered. lastExtractTime starts one
                        // interval before 0, so a frame at time 0 can be kept.
                        if (skip)
                            continue;

                        long time = info.presentationTimeUs;
                        LogUtil.logDebug("VideoFrameRetriever", "######awaiting decode of frame 0, " + time);
                        awaitFrame();

                        // Drawing the freshly latched texture into the pbuffer must happen before
                        // deliverFrame reads the pbuffer's pixels.
                        textureRenderer.onDrawFrame(false, true);
                        deliverFrame(time);
                        lastExtractTime = time;
                    }
                }
            }
        }
    }

    public void decodeVideo() {
        File inputFile;
        MediaExtractor videoExtractor = null;
        MediaCodec decoder = null;

        try {
            inputFile = new File(sourcePath);
            // The MediaExtractor error messages aren't very useful.  Check to see if the input
            // file exists so we can throw a better one if it's not there.
            if (!inputFile.canRead()) {
                // Checking readability first gives a clearer error than MediaExtractor would for a
                // missing file.
                throw new FileNotFoundException("Unable to read " + inputFile);
            }

            videoExtractor = new MediaExtractor();
            videoExtractor.setDataSource(inputFile.toString());
            int trackIndex = findVideoTrack(videoExtractor);
            if (trackIndex < 0) {
                throw new RuntimeException("No video track found in " + inputFile);
            }
            videoExtractor.selectTrack(trackIndex);
            MediaFormat format = videoExtractor.getTrackFormat(trackIndex);
            LogUtil.logDebug("VideoFrameRetriever", "Video size is " + format.getInteger(MediaFormat.KEY_WIDTH) + "x" +
                    format.getInteger(MediaFormat.KEY_HEIGHT));

            // The pbuffer's EGL context has to be current before TextureRenderer and its
            // SurfaceTexture are created, since they make GL objects in that context.
            eglSurface = new PixelBufferReader(width, height);
            eglSurface.makeCurrent();

            // Create a texture to render the content into.
            textureRenderer = new TextureRenderer();

            textureRenderer.setVertexCoords(quadVertices);

            // Signal awaitFrame() whenever the decoder has produced a new frame.
            SurfaceTexture st = textureRenderer.createSurfaceTexture();
            st.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    synchronized (frameLock) {
                        // This callback may run on another thread, so the flag is set and waiters
                        // are woken under the same lock that awaitFrame uses.
                        frameReady = true;
                        frameLock.notifyAll();
                    }
                }
            });

            surface = new Surface(st);


            // Create a MediaCodec decoder, and configure it with the MediaFormat from the
            // extractor.  It's very important to use the format from the extractor because
            // it contains a copy of the CSD-0/CSD-1 codec-specific data chunks.
            String mime = format.getString(MediaFormat.KEY_MIME);
            decoder = MediaCodec.createDecoderByType(mime);
            // Passing the surface makes the decoder output to the SurfaceTexture instead of to
            // readable buffers. That is why changes to the output buffers are ignored in
            // decodeLoop.
            decoder.configure(format, surface, null, 0);
            decoder.start();

            decodeLoop(videoExtractor, trackIndex, decoder);
        } catch (Exception e) {
            // Any failure, including a frame wait timeout, is printed here and ends decoding. The
            // listener is told through onError.
            e.printStackTrace();
            if (listener != null)
                listener.onError();
        } finally {
            // release surface, decoder, extractor and GL resources
            try {
                // The surface is released before the decoder that renders into it. GL objects are
                // released before the EGL pbuffer whose context owns them.
                if (surface != null) {
                    surface.release();
                    surface = null;
                }
                if (decoder != null) {
                    decoder.stop();
                    decoder.release();
                }
                if (videoExtractor != null) {
                    videoExtractor.release();
                }
                if (textureRenderer != null) {
                    textureRenderer.release();
                    textureRenderer = null;
                }
                if (eglSurface != null) {
                    eglSurface.release();
                    eglSurface = null;
                }
                if (frameBitmap != null) {
                    frameBitmap = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void deliverFrame(long time) {
        // Reads the pbuffer's pixels after onDrawFrame has drawn into it.
        ByteBuffer bb = eglSurface.readPixels();

        try {
            // One ARGB_8888 bitmap, at the pbuffer's size, is allocated on first use and reused as
            // a scratch buffer for every frame.
            if (frameBitmap == null)
                frameBitmap = Bitmap.createBitmap(eglSurface.getWidth(), eglSurface.getHeight(), Bitmap.Config.ARGB_8888);
            frameBitmap.copyPixelsFromBuffer(bb);

            // Each frame is given to the listener as a new mutable copy, so the listener can keep
            // it while the scratch bitmap is overwritten. RGB_565 is tried first, falling back to
            // ARGB_8888 if that conversion returns null.
            Bitmap newBitmap = frameBitmap.copy(Bitmap.Config.RGB_565, true);
            if (newBitmap == null) {
                newBitmap = frameBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            if (listener != null)
                listener.onFrame(newBitmap, time);
        } catch (Exception e) {
            // A failure here drops only this frame; decoding goes on.
            e.printStackTrace();
        }
    }

    public void requestStop() {
        // The volatile flag is checked once per decode-loop pass, so a thread blocked in
        // awaitFrame can still wait up to 2500 ms before it stops.
        this.stopRequested = true;
    }

    public void setListener(FrameListener frameListener) {
        this.listener = frameListener;
    }

    public void setRange(long startMs, long endMs) {
        this.startMs = startMs;
        this.endMs = endMs;
    }

    @Override
    public void run() {
        try {
            // decodeVideo reports its own failures through onError; this catch covers exceptions
            // thrown outside its handlers.
            decodeVideo();
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null)
                listener.onError();
        }
    }
}
