package app.media2;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import app.util2.FileLogger;

/**
 * Reads the encoded samples of a file's first audio or video track one at a time, re-stamped from
 * the range start plus an offset, for copying into a muxer without decoding.
 */
public class MediaRetriever {
    public interface FrameListener {
        void onFrame(ByteBuffer buffer, MediaCodec.BufferInfo info);

        void onFinish();
    }

    private MediaExtractor extractor;
    private FrameListener listener;
    private ByteBuffer buffer;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private long startUs, endUs = -1, offsetUs;
    private boolean finished;

    public MediaRetriever(String path, boolean video) {
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(path);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                if (f.getString(MediaFormat.KEY_MIME).startsWith(video ? "video/" : "audio/")) {
                    extractor.selectTrack(i);
                    int size = f.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE) ? f.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 0;
                    buffer = ByteBuffer.allocateDirect(Math.max(size, 1 << 20));
                    break;
                }
            }
        } catch (Exception e) {
            FileLogger.logException(e);
        }
    }

    /** Starts at the key frame at or before startMs, ends after endMs (0 or less: the end). */
    public void seekRange(long startMs, long endMs) {
        startUs = startMs * 1000;
        endUs = endMs > 0 ? endMs * 1000 : -1;
        if (extractor != null) {
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }
    }

    public void setTimestampOffset(long offsetUs) {
        this.offsetUs = offsetUs;
    }

    public void setListener(FrameListener listener) {
        this.listener = listener;
    }

    /** Hands the next sample to the listener, or reports the end once (and releases the file). */
    public void readNextFrame() {
        if (finished) {
            return;
        }
        int size = buffer == null ? -1 : extractor.readSampleData(buffer, 0);
        long t = size < 0 ? -1 : extractor.getSampleTime();
        if (size < 0 || (endUs > 0 && t > endUs)) {
            finished = true;
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
            if (listener != null) {
                listener.onFinish();
            }
            return;
        }
        int flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
        info.set(0, size, offsetUs + Math.max(0, t - startUs), flags);
        if (listener != null) {
            listener.onFrame(buffer, info);
        }
        extractor.advance();
    }
}
