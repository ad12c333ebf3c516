package app.media2;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.galnono.android.StoragePaths;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

import app.util2.FileLogger;
import app.util2.PathUtils2;

/**
 * Joins the video segments of a root recording into one MP4: each segment is placed at its start
 * time (ms, one per segment) after the first, and the separately recorded audio file (if any) runs
 * from the start.
 */
public class MediaMerger {
    private final String outPath;
    private final List segmentPaths;
    private final List startTimes;
    private final String audioPath;

    public MediaMerger(String outPath, List segmentPaths, List startTimes, String audioPath) {
        this.outPath = outPath;
        this.segmentPaths = segmentPaths;
        this.startTimes = startTimes;
        this.audioPath = audioPath;
    }

    /** A new file under the temp folder named after path. */
    public static String buildTempPath(String path) {
        return StoragePaths.tmpDir + "/" + PathUtils2.getNameWithoutExt(path) + "_" + System.currentTimeMillis() + ".mp4";
    }

    public boolean merge() {
        MediaMuxer muxer = null;
        MediaExtractor audio = null;
        try {
            new File(outPath).getParentFile().mkdirs();
            muxer = new MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            MediaExtractor first = open((String) segmentPaths.get(0), "video/");
            int videoTrack = muxer.addTrack(first.getTrackFormat(first.getSampleTrackIndex()));
            first.release();
            int audioTrack = -1;
            if (audioPath != null && new File(audioPath).exists()) {
                audio = open(audioPath, "audio/");
                audioTrack = muxer.addTrack(audio.getTrackFormat(audio.getSampleTrackIndex()));
            }
            muxer.start();
            ByteBuffer buffer = ByteBuffer.allocateDirect(1 << 21);
            long base = ((Number) startTimes.get(0)).longValue();
            long lastUs = -1;
            for (int i = 0; i < segmentPaths.size(); i++) {
                MediaExtractor ex = open((String) segmentPaths.get(i), "video/");
                long offset = Math.max((((Number) startTimes.get(i)).longValue() - base) * 1000, lastUs + 33333);
                try {
                    lastUs = copy(ex, muxer, videoTrack, buffer, i == 0 ? 0 : offset);
                } finally {
                    ex.release();
                }
            }
            if (audio != null) {
                copy(audio, muxer, audioTrack, buffer, 0);
            }
            muxer.stop();
            return true;
        } catch (Exception e) {
            FileLogger.logException(e);
            return false;
        } finally {
            if (audio != null) {
                audio.release();
            }
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (Exception e) {
                }
            }
        }
    }

    private static MediaExtractor open(String path, String mimePrefix) throws Exception {
        MediaExtractor ex = new MediaExtractor();
        ex.setDataSource(path);
        for (int i = 0; i < ex.getTrackCount(); i++) {
            if (ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith(mimePrefix)) {
                ex.selectTrack(i);
                return ex;
            }
        }
        ex.release();
        throw new IllegalArgumentException("no " + mimePrefix + " track in " + path);
    }

    /** Copies every sample shifted by offsetUs; returns the last time written. */
    private static long copy(MediaExtractor ex, MediaMuxer muxer, int track, ByteBuffer buffer, long offsetUs) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long last = offsetUs;
        int size;
        while ((size = ex.readSampleData(buffer, 0)) >= 0) {
            last = offsetUs + ex.getSampleTime();
            int flags = (ex.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            info.set(0, size, last, flags);
            muxer.writeSampleData(track, buffer, info);
            ex.advance();
        }
        return last;
    }
}
