/*
 * Decodes a music file with MediaDecoder and mixes it into audio frames passed in by the caller.
 * Decoded output is converted to the target channel count and sample rate and appended to a
 * ShortBuffer. mixInto runs decoder steps until enough samples are pending, takes exactly one
 * frame's worth and mixes it in with gains from AudioUtil. The constructor opens a MediaExtractor
 * only to read the source sample rate, then calls reset, which builds the decoder for the
 * configured range; awaitDecodeReady must follow to start decoding. release stops the decoder and
 * extractor and ends any decode loop in progress.
 */
package app.media2;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

import app.util2.AudioUtil;
import app.util2.DisplayItem;
import app.util2.FileLogger;
import app.util2.LogUtil;

public class BackgroundMusicProcessor {

    private String path;
    private MediaExtractor extractor;
    private long startUs = -1;
    private long endUs;
    private MediaFormat decodedFormat = null;
    private MediaDecoder decoder;

    /**
     * decodedChannels and sourceSampleRate come from the decoder's format. targetChannels and
     * targetSampleRate come from setTargetFormat and stay 0 until it is called.
     */
    private int decodedChannels = 0;
    private int sourceSampleRate = 0;
    private int targetChannels = 0;
    private int targetSampleRate = 0;
    private boolean finished = false;
    private boolean stopped = false;

    /**
     * buffer backs pending. pending switches between write mode, while decoded samples arrive, and
     * read mode, while mixInto takes a frame.
     */
    private short[] buffer = null;
    private ShortBuffer pending = null;

    private boolean loop = false;
    private DisplayItem config;
    private AudioFrameSink sink = null;
    private float sourceGain = 1f;
    private float backgroundGain = 1f;

    public BackgroundMusicProcessor(DisplayItem cfg) {
        this.config = cfg;
        path = cfg.file.getIdentifier();
        openExtractor();
        readSampleRate(extractor);
        reset();
    }

    /**
     * Replaces the decoder reference and applies the configured range again when startUs is set.
     * onFinish calls it again to loop.
     */
    private synchronized void startDecoder() {
        decoder = new MediaDecoder(path, false);
        decoder.setListener(new MediaDecoder.DecoderListener() {
            @Override
            public void onOutputBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
                ShortBuffer sb = buffer.asShortBuffer();
                short[] chunk = null;
                // A mono source with a stereo target writes each sample to both left and right, so
                // 1024 mono samples become 2048 shorts. Every other combination is copied
                // unchanged.
                if (decodedChannels == 1 && targetChannels == 2) {
                    chunk = new short[sb.limit() * 2];
                    for (int i = 0; i < sb.limit(); ++i) {
                        short val = sb.get();
                        chunk[i * 2] = val;
                        chunk[i * 2 + 1] = val;
                    }
                } else {
                    chunk = new short[sb.limit()];
                    sb.get(chunk);
                }

                // Resampling runs after the channel step, so it works in the target channel count.
                if (sourceSampleRate != targetSampleRate) {
                    chunk = AudioUtil.resampleBuffer(chunk, targetChannels, sourceSampleRate, targetSampleRate).array();
                }

                // Appended in write mode. The decode loop in mixInto keeps calling decodeStep
                // until at least one frame is pending.
                pending.put(chunk);
                LogUtil.logError("BackgroundMusicProcessor", "##@@music decoder audio " + info.presentationTimeUs + ", short length " + chunk.length + ", info size " + info.size);
            }

            @Override
            public void onError(String message) {
                FileLogger.log("audio decode fail " + path);
                LogUtil.logError("BackgroundMusicProcessor", "audio decode fail " + path);
                // finished makes awaitDecodeReady end its wait loop and return false.
                finished = true;
                release();
            }

            @Override
            public void onSeeked(long timeUs) {

            }

            @Override
            public void onFormatChanged(MediaFormat format) {
                LogUtil.logError("BackgroundMusicProcessor", "#############audioDecoder on Format change " + format);

                decodedChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                sourceSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                decodedFormat = format;
            }

            @Override
            public void onFrameReady() {
            }

            @Override
            public void onFinish() {
                // With loop on, decoding starts again over the configured range with a new
                // decoder. Otherwise the processor releases itself, and mixInto no longer adds
                // background because decoder is null.
                if (loop) {
                    startDecoder();
                    awaitDecodeReady();
                } else
                    release();
            }
        });
        if (startUs >= 0)
            decoder.setRange(startUs, endUs);
    }

    private void openExtractor() {
        try {
            // Opens only once. An unreadable file leaves extractor null, which readSampleRate
            // handles by skipping.
            if (extractor == null) {
                File sourceFile = new File(path);
                if (!sourceFile.canRead()) {
                    FileLogger.log("Unable to read " + sourceFile);
                    throw new FileNotFoundException("Unable to read " + sourceFile);
                }


                extractor = new MediaExtractor();
                extractor.setDataSource(sourceFile.toString());
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Allocated on the first mix, with room for 51200 shorts.
     */
    private void ensureBuffer() {
        if (pending == null) {
            buffer = new short[51200];
            pending = ShortBuffer.wrap(buffer);
        }
    }

    /**
     * Scans every track, so if several audio tracks have a rate, the last one wins.
     * onFormatChanged later replaces it with the decoder's rate.
     */
    private void readSampleRate(MediaExtractor ex) {
        if (ex != null) {
            int numtracks = ex.getTrackCount();
            for (int trackIndex = 0; trackIndex < numtracks; trackIndex++) {
                MediaFormat format = ex.getTrackFormat(trackIndex);
                String mime = format.getString("mime");

                if (mime.startsWith("audio/")) {
                    if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                        sourceSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    }
                }
            }
        }
    }

    /**
     * read true switches to read mode: limit becomes the written position and reading starts at 0.
     * read false moves the unread samples to the front and resumes writing after them. For
     * example, 3000 written and 2048 read leaves 952, copied to index 0, with position 952 and
     * limit at capacity.
     */
    private void swapMode(boolean read) {
        if (read) {
            pending.limit(pending.position());
            pending.position(0);
        } else {
            if (pending.position() > 0) {
                System.arraycopy(buffer, pending.position(), buffer, 0, pending.remaining());
                pending.position(pending.remaining());
                pending.limit(pending.capacity());
            }
        }
    }

    public synchronized void release() {
        try {
            // Setting stopped first ends the decode loops in mixInto and awaitDecodeReady. The
            // listener is detached before the decoder reference is dropped.
            stopped = true;
            if (decoder != null) {
                decoder.stop();
                decoder.setListener(null);
                decoder = null;
            }
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setLoop(boolean b) {
        loop = b;
    }

    /**
     * Both settings are percentages, so 50 gives a gain of 0.5.
     */
    public void updateVolumes() {
        sourceGain = AudioUtil.getVolumeOrigin() / (float) 100d;
        backgroundGain = AudioUtil.getVolumeBack() / 100f;
    }

    public int getSampleRate() {
        return sourceSampleRate;
    }

    /**
     * Starts over: clears finished and stopped and rebuilds the decoder over the range taken from
     * the config's modifyTime and createTime. It then empties pending and reloads the gains.
     * awaitDecodeReady must be called again to begin decoding.
     */
    public synchronized void reset() {
        finished = false;
        stopped = false;
        startUs = config.modifyTime;
        endUs = config.createTime;
        startDecoder();
        if (pending != null)
            pending.clear();
        updateVolumes();
    }

    public void mixFrame(short[] src, int start, int len, long timeUs) {
        mixInto(src, start, len, timeUs, false);
    }

    public void mixInto(short[] src, int start, int len, long timeUs, boolean overrideBackground) {
        try {
            if (decoder != null) {
                ensureBuffer();
                while (!stopped && pending.position() < len) decoder.decodeStep();

                if (!stopped) {
                    swapMode(true);
                    LogUtil.logError("BackgroundMusicProcessor", "onAudioFrame src length " + len + ", pending length " + pending.remaining() + ", timeStampUs " + timeUs);
                    short[] backShorts = new short[len];
                    pending.get(backShorts);

                    // With overrideBackground, the background replaces src[0] to src[len-1]
                    // outright and no gains are applied.
                    if (overrideBackground) {
                        System.arraycopy(backShorts, 0, src, 0, len);
                        swapMode(false);
                        return;
                    }

                    // i runs from start up to len and indexes src and backShorts alike. Each pair
                    // is scaled to [-1, 1), weighted, summed, clamped to [-1, 32767/32768] and
                    // scaled back, so the sum cannot wrap. For example, 20000 and 20000 at gain 1
                    // sum to about 1.22 and clamp to 32767.
                    for (int i = start; i < len; i++) {
                        float out = 0;
                        out = src[i] / (float) 0x8000 * sourceGain
                                + backShorts[i] / (float) 0x8000 * backgroundGain;

                        if (out > 32767f / 0x8000) out = 32767f / 0x8000;

                        if (out < -1) out = -1f;

                        src[i] = (short) (out * 0x8000);
                    }

                    // Moves the leftover samples to the front so they start the next frame.
                    swapMode(false);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public void pause() {

    }

    public void resume() {

    }

    /**
     * Starts decoding, then steps until the first output format arrives, so the channel count and
     * source rate are known before mixing. Returns false when there is no decoder or a decode
     * error set finished.
     */
    public synchronized boolean awaitDecodeReady() {
        try {
            if (decoder == null) return false;
            boolean ret = decoder.startDecoding(false);
            LogUtil.logError("BackgroundMusicProcessor", "audio decode prepare " + ret);

            while (!finished && !stopped && decodedFormat == null)
                decoder.decodeStep();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return !finished;
    }

    /**
     * pos is relative to the start of the range. Past the end with loop on, it wraps, so a 10 s
     * range and pos 25 s seek to start plus 5 s. Without loop the processor releases itself.
     */
    public synchronized void seek(long pos) {
        if (decoder == null)
            return;
        try {
            long duration = endUs - startUs;

            if (pos < duration) {
                decoder.setRange(startUs + pos, endUs);
            } else if (loop) {
                decoder.setRange(startUs + pos % duration, endUs);
            } else {
                release();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Every decoded buffer reads these values, so set them before decoding starts.
     */
    public void setTargetFormat(int channelCount, int sampleRate) {
        targetChannels = channelCount;
        targetSampleRate = sampleRate;
    }
}
