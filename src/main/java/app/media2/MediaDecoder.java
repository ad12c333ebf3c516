package app.media2;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.util2.FileLogger;

/**
 * Decodes the first audio or video track of a file one step at a time (decodeStep): PCM goes to
 * the listener, video frames to the output Surface. Range times are in ms.
 */
public class MediaDecoder {
    public interface DecoderListener {
        void onOutputBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info);

        void onFormatChanged(MediaFormat format);

        /** A video frame was released to the output Surface. */
        void onFrameReady();

        /** The seek asked by setRange took place; decoding goes on from ms. */
        void onSeeked(long ms);

        void onError(String message);

        void onFinish();
    }

    private final boolean video;
    private final Surface surface;
    private MediaExtractor extractor;
    private MediaFormat format;
    private MediaCodec codec;
    private DecoderListener listener;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private long endUs = -1;
    private long pendingSeekMs = -1;
    private boolean inputDone;
    private volatile boolean finished, stopped, threaded;

    public MediaDecoder(String path, boolean video) {
        this(path, video, null);
    }

    public MediaDecoder(String path, boolean video, Surface surface) {
        this.video = video;
        this.surface = surface;
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(path);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                if (f.getString(MediaFormat.KEY_MIME).startsWith(video ? "video/" : "audio/")) {
                    extractor.selectTrack(i);
                    format = f;
                    break;
                }
            }
        } catch (Exception e) {
            FileLogger.logException(e);
        }
    }

    public void setListener(DecoderListener listener) {
        this.listener = listener;
    }

    /** The track's own format (as stored in the file). */
    public MediaFormat getFormat() {
        return format;
    }

    public boolean isVideo() {
        return video;
    }

    /** A driving thread lets each step wait a little for buffers; otherwise steps only poll. */
    public void setThreaded(boolean threaded) {
        this.threaded = threaded;
    }

    /** True once the end of the track (or of the range) came out, or after stop(). */
    public boolean isStopRequested() {
        return finished || stopped;
    }

    /** Starts the codec; fromStart rewinds to the start of the track, else decoding keeps the range set. */
    public synchronized boolean startDecoding(boolean fromStart) {
        if (format == null || stopped) {
            return false;
        }
        try {
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, surface, null, 0);
            codec.start();
            if (fromStart) {
                extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }
            return true;
        } catch (Exception e) {
            FileLogger.logException(e);
            if (codec != null) {
                codec.release();
            }
            codec = null;
            return false;
        }
    }

    /**
     * Seeks to the key frame at or before startMs and stops after endMs (0 or less: the end). Returns
     * where decoding resumes (ms); the next step reports it through onSeeked.
     */
    public synchronized long setRange(long startMs, long endMs) {
        setStopTime(endMs);
        if (extractor == null || format == null) {
            return startMs;
        }
        extractor.seekTo(startMs * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        long t = extractor.getSampleTime();
        pendingSeekMs = t >= 0 ? t / 1000 : startMs;
        inputDone = false;
        finished = false;
        return pendingSeekMs;
    }

    public void setStopTime(long endMs) {
        endUs = endMs > 0 ? endMs * 1000 : -1;
    }

    /** Queues one sample and takes at most one output buffer to the listener. */
    public synchronized void decodeStep() {
        DecoderListener l = listener;
        if (codec == null || stopped || finished) {
            return;
        }
        try {
            if (pendingSeekMs >= 0) {
                codec.flush();
                long ms = pendingSeekMs;
                pendingSeekMs = -1;
                if (l != null) {
                    l.onSeeked(ms);
                }
            }
            long timeout = threaded ? 10000 : 0;
            if (!inputDone) {
                int index = codec.dequeueInputBuffer(timeout);
                if (index >= 0) {
                    int size = extractor.readSampleData(codec.getInputBuffer(index), 0);
                    long t = extractor.getSampleTime();
                    if (size < 0 || (endUs > 0 && t > endUs)) {
                        codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        codec.queueInputBuffer(index, 0, size, t, 0);
                        extractor.advance();
                    }
                }
            }
            int index = codec.dequeueOutputBuffer(info, timeout);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (l != null) {
                    l.onFormatChanged(codec.getOutputFormat());
                }
            } else if (index >= 0) {
                boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                boolean render = surface != null && info.size > 0;
                if (l != null && (info.size > 0 || end)) {
                    ByteBuffer data = null;
                    if (surface == null) {
                        data = codec.getOutputBuffer(index);
                        data.position(info.offset);
                        data.limit(info.offset + info.size);
                        data = data.slice().order(ByteOrder.nativeOrder());
                    }
                    l.onOutputBuffer(data, info);
                }
                codec.releaseOutputBuffer(index, render);
                if (render && l != null) {
                    l.onFrameReady();
                }
                if (end) {
                    finished = true;
                    if (l != null) {
                        l.onFinish();
                    }
                }
            }
        } catch (Exception e) {
            FileLogger.logException(e);
            finished = true;
            if (l != null && !stopped) {
                l.onError(FooApp.context.getString(R.string.unsupported_format));
            }
        }
    }

    public void stop() {
        stopped = true;
        synchronized (this) {
            try {
                if (codec != null) {
                    codec.stop();
                }
            } catch (Exception e) {
                FileLogger.logException(e);
            }
            try {
                if (codec != null) {
                    codec.release();
                }
            } catch (Exception e) {
                FileLogger.logException(e);
            }
            codec = null;
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
        }
    }
}
