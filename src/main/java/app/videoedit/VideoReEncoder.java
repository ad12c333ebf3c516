package app.videoedit;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.media.MediaPlayer;
import android.os.ConditionVariable;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

import app.media2.AacEncoderConfig;
import app.media2.AudioEncoder;
import app.media2.BackgroundMusicProcessor;
import app.media2.EncoderConfig;
import app.media2.MediaDecoder;
import app.media2.MediaRetriever;
import app.media2.VideoWriter;
import app.util2.AudioUtil;
import app.util2.DisplayItem;
import app.util2.FileLogger;
import app.util2.LogUtil;
import app.util2.PathUtils2;
import app.util2.TimeStretcher;
import app.util2.ToastUtils;

/**
 * Re-encodes one source file into the shared muxer through the given audio and video writers. The
 * main thread first steps the decoders until both writers have an output format, then per-track
 * threads run until each track reaches end of stream.
 */
public class VideoReEncoder {

    private final String TAG = "VideoReEncoder";
    private MediaMuxer muxer;
    private AudioEncoder audioWriter;
    private VideoWriter videoWriter;
    private MediaExtractor extractor;

    private boolean audioEos;
    private boolean videoEos;
    private Object lock = new Object();
    private ConditionVariable renderedSignal = new ConditionVariable();
    private MediaDecoder audioDecoder;
    private MediaDecoder videoDecoder;
    private TimeStretcher timeStretcher;
    private int audioChannels = 0;

    private boolean hasAudio;
    private boolean hasVideo;
    private boolean failed = false;
    private boolean audioConfigSame = false;
    private boolean videoConfigSame = false;
    private MediaRetriever videoReader = null;
    private MediaRetriever audioReader = null;

    private MediaFormat audioFormat = null;
    private MediaFormat videoFormat = null;
    private int bitrate = 0;
    private int pendingCount = 0;
    private long durationUs = 0;
    private long timeOffsetUs;
    private long trimStart, trimEnd;
    private int audioSampleRate = 0;
    private boolean audioEnabled = true;
    private boolean videoEnabled = true;
    private boolean forceReencode = false;

    private String path;
    private int videoWidth;
    private int videoHeight;
    private int videoRotation;
    private SilenceWriter silenceWriter = null;
    private BackgroundMusicProcessor audioEffect = null;
    private DisplayItem config = null;
    private float volume = 1.0f;

    public interface TimeAdjustListener {
        void onTimeAdjusted(long newStart, long newEnd, long delta);
    }
    private Thread audioThread = new Thread(new Runnable() {
        @Override
        public void run() {
            // Loops until end of stream is set by the decoder, the reader, or cancel(). Each pass
            // either decodes one step or copies one encoded sample unchanged.
            while (!audioEos) {
                if (audioConfigSame == false) {
                    audioDecoder.decodeStep();
                }
                else {
                    // Same format as the encoder: copy encoded samples directly
                    if (audioReader == null) {
                        // Created lazily on the first copy pass. It uses the same trim range and
                        // timestamp offset as the decode path, so copied samples line up with
                        // decoded ones.
                        audioReader = new MediaRetriever(path, false);
                        if (trimStart > 0 || trimEnd > 0) {
                            audioReader.seekRange(trimStart, trimEnd);
                        }
                        audioReader.setTimestampOffset(timeOffsetUs);
                        audioReader.setListener(new MediaRetriever.FrameListener() {
                            @Override
                            public void onFrame(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
                                audioWriter.emitBuffer(byteBuffer, bufferInfo);
                            }

                            @Override
                            public void onFinish() {
                                setEndOfStream(false);
                            }
                        });
                    }
                    LogUtil.logError(TAG, "ConfigFormatSame to read sample : Audio");
                    audioReader.readNextFrame();
                }
            }
        }
    });
    private Thread videoThread = new Thread(new Runnable() {
        @Override
        public void run() {
            while (!videoEos) {
                if (videoConfigSame == false) {
                    videoDecoder.decodeStep();
                } else {
                    // Same format as the encoder: copy encoded samples directly
                    if (videoReader == null) {
                        // Created lazily on the first copy pass. It uses the same trim range and
                        // timestamp offset as the decode path, so copied frames line up with
                        // decoded ones.
                        videoReader = new MediaRetriever(path, true);
                        if (trimStart > 0 || trimEnd > 0) {
                            videoReader.seekRange(trimStart, trimEnd);
                        }
                        videoReader.setTimestampOffset(timeOffsetUs);
                        videoReader.setListener(new MediaRetriever.FrameListener() {
                            @Override
                            public void onFrame(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
                                videoWriter.emitBuffer(byteBuffer, bufferInfo);
                            }

                            @Override
                            public void onFinish() {
                                setEndOfStream(true);
                            }
                        });
                    }
                    LogUtil.logError(TAG, "ConfigFormatSame to read sample : Video");
                    videoReader.readNextFrame();
                }
            }
        }
    });
    /**
     * Switches a track to direct copying when the source matches the writer's config. For audio,
     * that means mime, AAC profile, sample rate and channel count all match, with no audio effect.
     * For video, mime and size must match and re-encoding must not be forced. Only files accepted
     * by isTargetVideoFile() qualify. Once set, the flag is never cleared here.
     */
    private void checkConfigFormatSame() {
        if (hasAudio) {
            MediaFormat track = audioDecoder.getFormat();
            AacEncoderConfig config = audioWriter.getConfig();
            if (audioWriter != null && track != null && audioFormat != null
                    && config.mimeType.equals(track.getString("mime"))
                    && track.containsKey(MediaFormat.KEY_AAC_PROFILE)
                    && config.aacProfile == track.getInteger(MediaFormat.KEY_AAC_PROFILE)
                    && config.sampleRate
                    == audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    && config.channelCount
                    == audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) && audioEffect == null
                    && isTargetVideoFile()) {
                audioConfigSame = true;
                // The writer takes the source track format if it has none yet, because copied
                // samples carry the source encoding.
                if (!audioWriter.hasOutputFormat()) {
                    audioWriter.onFormatChanged(track);
                }
                audioWriter.setOutputEnabled(false);
                LogUtil.logError(TAG, "checkConfigFormatSame AudioConfigFormatSame");
            }
        }
        if (hasVideo) {
            MediaFormat track = videoDecoder.getFormat();
            EncoderConfig config = videoWriter.getConfig();
            if (videoWriter != null && track != null && videoFormat != null
                    && config.mimeType.equals(track.getString("mime"))
                    && config.width == videoWidth
                    && config.height == videoHeight
                    && isTargetVideoFile()
                    && !forceReencode) {
                videoConfigSame = true;
                videoWriter.setOutputEnabled(false);
                LogUtil.logError(TAG, "checkConfigFormatSame VideoConfigFormatSame");
            }
        }
    }

    /**
     * Only paths containing "galnoNoSave" whose file name starts with "Video_" may be copied
     * without re-encoding.
     */
    private boolean isTargetVideoFile() {
        return path.contains("galnoNoSave") && PathUtils2.getName(path).startsWith("Video_");
    }

    /**
     * Without an audio track, the silence writer produces the audio stream in place of the audio
     * thread.
     */
    private void startThreads() {
        if (hasAudio) {
            audioThread.start();
        }
        else
            silenceWriter.start();
        if (hasVideo)
            videoThread.start();
    }

    /**
     * Priming step run on the calling thread. It advances each unfinished track by one step until
     * its writer reports an output format. Returns true only when both sides are ready; a track
     * already at end of stream counts as ready.
     */
    private boolean shouldProcessNext() {
        boolean audioReady = true;
        boolean videoReady = true;
        if (hasAudio) {
            if (!audioEos && !audioWriter.hasOutputFormat()) {
                audioDecoder.decodeStep();
                audioReady = false;
            }
        }
        else {
            if (!audioEos && silenceWriter != null && !audioWriter.hasOutputFormat()) {
                silenceWriter.writeChunk();
                audioReady = false;
            }
        }
        // With no video, setupVideoDecoder() has already set videoEos, so this branch is skipped.
        if (!videoEos && !videoWriter.hasOutputFormat()) {
            videoDecoder.decodeStep();
            videoReady = false;
        }
        return audioReady && videoReady;
    }

    /**
     * notifyAll wakes runEncodeLoop, which waits on the same lock for each end of stream.
     */
    private void setEndOfStream(boolean isVideo) {
        synchronized (lock) {
            if (isVideo)
                videoEos = true;
            else
                audioEos = true;
            lock.notifyAll();
        }
    }

    public VideoReEncoder(MediaMuxer muxer, AudioEncoder audioWriter, VideoWriter videoOp, DisplayItem config) {
        this.muxer = muxer;
        this.audioWriter = audioWriter;
        this.videoWriter = videoOp;
        // A null video writer disables video for good, because detectTracks() only sets hasVideo
        // while videoEnabled is true.
        if (videoOp == null) {
            hasVideo = false;
            videoEnabled = false;
        }
        this.config = config;
        this.path = config.file.getIdentifier();
        readMetadata();
        openExtractor();
        if (extractor != null)
            detectTracks(extractor);
    }

    public void setAudioEnabled(boolean enable) {
        audioEnabled = enable;
        // Disabling clears hasAudio; enabling again does not restore it.
        if (!enable)
            hasAudio = false;
    }

    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    /**
     * durationUs holds milliseconds from metadata. When either config time is set, their
     * difference replaces it. The result is divided by the speed scale, e.g. 10000 ms at scale 2.0
     * gives 5000.
     */
    public long getEditedDuration() {
        long duration = durationUs;
        if (config.modifyTime > 0 || config.createTime > 0)
            duration = config.createTime - config.modifyTime;
        return (long) (duration/config.scale);
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public String getPath() {
        return path;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    /**
     * Returns false if any setup step throws. The extractor is reopened only when it is null.
     */
    public boolean startReencode() {
        try {
            if (extractor == null) {
                openExtractor();
                detectTracks(extractor);
            }
            setupAudioDecoder();
            setupVideoDecoder();
        } catch(Exception e) {
            FileLogger.logException(e);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void readMetadata() {
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        try {
            metadataRetriever.setDataSource(path);

            long duration = 0L;
            String duration1 = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration1 != null) {
                duration = Long.parseLong(duration1);
            }

            int videoWidth = 0;
            String strWidth = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            if (strWidth != null) {
                videoWidth = Integer.parseInt(strWidth);
            }

            int videoHeight = 0;
            String strHeight = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            if (strHeight != null) {
                videoHeight = Integer.parseInt(strHeight);
            }

            String strRotation = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            if (strRotation != null) {
                int rotation = Integer.parseInt(strRotation);
                // Portrait rotation: swap width and height
                if (rotation == 90 || rotation == 270) {
                    int temp = videoWidth;
                    videoWidth = videoHeight;
                    videoHeight = temp;
                }
                videoRotation = rotation;
            }
            LogUtil.logError(TAG, "###########duration1 " + duration + ", video rotation " + strRotation);
            // Fall back to MediaPlayer when the metadata is incomplete
            if (duration <= 0 || videoWidth <= 0 || videoHeight <= 0) {
                MediaPlayer mp = new MediaPlayer();
                try {
                    mp.setDataSource(path);
                    mp.prepare();
                    duration = mp.getDuration();
                    videoWidth = mp.getVideoWidth();
                    videoHeight = mp.getVideoHeight();
                } finally {
                    mp.release();
                }
                LogUtil.logError(TAG, "###########duration2 " + duration);
            }
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            durationUs = duration;
            String strBitrate = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (strBitrate != null) {
                bitrate = Integer.parseInt(strBitrate);
            }

        } catch (IOException e) {
            FileLogger.logException(e);
            e.printStackTrace();
        } finally {
            try {
                metadataRetriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void openExtractor() {
        try {
        // An unreadable file throws inside this try and is caught below, leaving the extractor
        // null.
        if (extractor == null) {
            File inputFile = new File(path);
            if (!inputFile.canRead()) {
                FileLogger.log("Unable to read " + inputFile);
                throw new FileNotFoundException("Unable to read " + inputFile);
            }
            extractor = new MediaExtractor();
            extractor.setDataSource(inputFile.toString());
        }
        } catch(IOException e) {
            FileLogger.logException(e);
            e.printStackTrace();
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
        }
    }

    private void initTimeStretcher() {
        if (timeStretcher == null) {
            timeStretcher = new TimeStretcher(audioWriter.getChannelCount(), audioWriter.getSampleRateValue());
            timeStretcher.setSpeed(config.scale);
        }
    }

    private void detectTracks(MediaExtractor extractor) {
        for (int i = 0; i < extractor.getTrackCount(); ++i) {
            MediaFormat format = extractor.getTrackFormat(i);

            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                if (videoEnabled)
                    hasVideo = true;
            } else if (mime.startsWith("audio/")) {
                if (audioEnabled)
                    hasAudio = true;
                // The sample rate is read from every audio track, even when audio is disabled; the
                // last audio track wins.
                if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                    audioSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                }
            }
        }
    }

    private void setupAudioDecoder() {
        if (hasAudio) {
            audioDecoder = new MediaDecoder(path, false);
            audioDecoder.setListener(new MediaDecoder.DecoderListener() {
                @Override
                public void onOutputBuffer(final ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
                    ShortBuffer shortBuffer = buffer.asShortBuffer();
                    short pcm[] = null;

                    // Duplicate mono samples into both stereo channels
                    if (audioChannels == 1 && audioWriter.getSampleRateValue() == 2) {
                        pcm = new short[shortBuffer.limit()*2];
                        for (int j=0; j<shortBuffer.limit(); j++) {
                            short v = shortBuffer.get();
                            pcm[j*2] = v;
                            pcm[j*2+1] = v;
                        }
                    }
                    else {
                        pcm = new short[shortBuffer.limit()];
                        shortBuffer.get(pcm);
                    }

                    int numSamples = pcm.length;

                    if (audioSampleRate != audioWriter.getChannelCount()) {
                        ShortBuffer buf = AudioUtil.resampleBuffer(pcm, audioWriter.getSampleRate(), audioSampleRate, audioWriter.getChannelCount());
                        pcm = buf.array();
                        numSamples = buf.position();
                    }
                    if (config.scale != 1.0f) {
                        if (timeStretcher == null) {
                            initTimeStretcher();
                        }
                        timeStretcher.writeSamples(pcm, numSamples);
                        // At end of stream the stretcher is flushed, so its buffered tail is still
                        // emitted.
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            timeStretcher.flush();
                        }
                        // The buffer grows when the stretcher holds more samples than the input
                        // chunk gave.
                        if (timeStretcher.getAvailableSamples() > pcm.length) {
                            pcm = new short[timeStretcher.getAvailableSamples()];
                        }
                        numSamples = timeStretcher.readSamples(pcm, pcm.length);
                        // The stretcher may not have output yet. In that case nothing is queued
                        // for this buffer.
                        if (numSamples <= 0) {
                            LogUtil.logError(TAG, "mSonic.readShortFromStream no data");
                            return;
                        }
                    }

                    // Volume is only applied here when no audio effect is set.
                    if (audioEffect == null && volume != 1) {
                        LogUtil.logDebug(TAG, "change audio volume " + volume);
                        AudioUtil.scaleSamples(pcm, 0, numSamples, volume);
                    }

                    // trimStart is in ms and presentation times are in µs. Example: offset
                    // 5,000,000, pts 3,000,000, trimStart 1000 and scale 2 give 5,000,000 +
                    // 2,000,000/2 = 6,000,000.
                    long presentatTimeUs = timeOffsetUs + (long)((bufferInfo.presentationTimeUs - trimStart*1000)/config.scale);
                    if (audioEffect != null) {
                        audioEffect.mixFrame(pcm, 0, numSamples, presentatTimeUs);
                    }
                    audioWriter.queueInput(pcm, 0, numSamples, presentatTimeUs, false);
                }

                @Override
                public void onFormatChanged(MediaFormat newFormat) {
                    boolean firstChange = (audioFormat == null);
                    audioChannels = newFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    audioSampleRate = newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    audioFormat = newFormat;
                    // Only the first format change runs the copy check; later changes just refresh
                    // channel count and rate.
                    if (firstChange) {
                        checkConfigFormatSame();
                    }
                }

                @Override
                public void onFrameReady() {
                }

                @Override
                public void onSeeked(long pts) {

                }

                @Override
                public void onError(String errMsg) {
                    FileLogger.log("audio decode fail " + path);
                    failed = true;
                    // cancel() marks both streams ended, which lets runEncodeLoop return false.
                    cancel();
                    if (errMsg != null)
                        ToastUtils.show(errMsg, Toast.LENGTH_LONG);
                }

                @Override
                public void onFinish() {
                    setEndOfStream(false);
                }
            });

        }
    }

    private void setupVideoDecoder() {
        if (hasVideo) {
            videoDecoder = new MediaDecoder(path, true, videoWriter.getInputSurface());
            videoDecoder.setListener(new MediaDecoder.DecoderListener() {
                @Override
                public void onOutputBuffer(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
                    LogUtil.logError(TAG, "##@@reencoder video ts " + bufferInfo.presentationTimeUs + ", current pts "
                            + (timeOffsetUs + (bufferInfo.presentationTimeUs - trimStart*1000)/config.scale)*1000.0f);
                    // Same timing as audio, multiplied by 1000 because renderFrame takes
                    // nanoseconds.
                    videoWriter.renderFrame((timeOffsetUs + (long) ((bufferInfo.presentationTimeUs - trimStart * 1000) / config.scale)) * 1000);
                }

                @Override
                public void onFormatChanged(MediaFormat newFormat) {
                    boolean firstChange = (videoFormat == null);
                    videoFormat = newFormat;
                    videoWriter.setRotation(videoRotation);
                    videoWriter.setInputSize(videoWidth, videoHeight);
                    if (firstChange)
                        checkConfigFormatSame();
                }

                @Override
                public void onFrameReady() {
                    LogUtil.logError(TAG, "video decoder on Rendered");
                    // Wait until the encoder side has drawn the frame
                    synchronized (renderedSignal) {
                        renderedSignal.block();
                        renderedSignal.close();
                    }
                    LogUtil.logError(TAG, "video encoder drawn");
                }

                @Override
                public void onSeeked(long pts) {

                }

                @Override
                public void onError(String errMsg) {
                    FileLogger.log("video decode fail " + path);
                    failed = true;
                    cancel();
                    if (errMsg != null)
                        ToastUtils.show(errMsg, Toast.LENGTH_LONG);
                }

                @Override
                public void onFinish() {
                    setEndOfStream(true);
                }
            });
        }
        else
            videoEos = true;
    }

    public boolean hasAudioOutput() {
        // An audio effect alone still produces audio output through the silence writer.
        return hasAudio || audioEffect != null;
    }

    public boolean hasVideoOutput() {
        return hasVideo;
    }

    // Returns false if there is nothing to encode, a decoder fails to start or decoding fails
    public boolean runEncodeLoop() {
        if ((hasAudio == false) && (hasVideo == false)) {
            return false;
        }
        long audioStart = 0, videoStart = 0;
        if (hasAudio) audioStart = audioWriter.getLastPtsUs();
        if (hasVideo) {
            videoStart = videoWriter.getLastPtsUs();
            videoWriter.setDrawListener(new VideoWriter.DrawListener() {
                @Override
                public void onGLDrawn() {
                    synchronized (renderedSignal) {
                        LogUtil.logError(TAG, "#######onGLDrawn");
                        renderedSignal.open();
                    }
                }
            });
        }
        // This block starts after whichever writer has advanced further, so its timestamps follow
        // the previous block.
        timeOffsetUs = audioStart > videoStart ? audioStart : videoStart;
        int stage = 0;
        try {
            if (hasAudio) {
                audioWriter.setOutputEnabled(true);
                if(!audioDecoder.startDecoding(false)) {
                    FileLogger.log("audio decode start failed " + path);
                    return false;
                }
            }
            else
                silenceWriter = new SilenceWriter();
            if (hasVideo) {
                videoWriter.setOutputEnabled(true);
                if(!videoDecoder.startDecoding(false)) {
                    FileLogger.log("video decode start failed " + path);
                    return false;
                }
            }
            while (!audioEos || !videoEos) {
                if (stage == 0) {
                    // Stage 0 primes on this thread until both writers have formats, then hands
                    // off to the track threads. Stage 1 only waits for end-of-stream
                    // notifications.
                    if (shouldProcessNext()) {
                        startThreads();
                        // start threads
                        stage = 1;
                        continue;
                    }
                    else {
                        // Once both source formats are known, the copy check runs again on each
                        // priming pass.
                        if (audioFormat != null && videoFormat != null) {
                            checkConfigFormatSame();
                        }
                    }
                }
                if (stage != 0) {
                    synchronized (lock) {
                        try {
                            if (!audioEos || !videoEos)
                                lock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } finally {
            // Decoders are stopped even when a start fails or an exception escapes.
            if (audioDecoder != null) {
                audioDecoder.stop();
            }
            if (videoDecoder != null) {
                videoDecoder.stop();
            }
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
        }
        if (failed)
            return false;
        return true;
    }

    public void setAudioEffect(BackgroundMusicProcessor audioEffect) {
        this.audioEffect = audioEffect;
    }

    public void setForceReencode(boolean forceReencode) {
        this.forceReencode = forceReencode;
    }

    // ms
    public void setTrimRange(long trimSt, long trimEd, TimeAdjustListener adjustListener) {

        trimStart = trimSt;
        trimEnd   = trimEd;
        // Times are in ms. The decoder may start earlier than requested. If the gap exceeds 1000
        // ms, its start is adopted and the listener gets delta = requested - actual. For example,
        // 5000 requested and 3500 returned gives a delta of 1500.
        if (videoDecoder != null) {
            long decoderTrimStartTime = videoDecoder.setRange(trimStart, trimEnd);
            if (Math.abs(decoderTrimStartTime - trimStart) > 1000) {
                long delta = trimStart - decoderTrimStartTime;
                this.trimStart = decoderTrimStartTime;
                if (adjustListener != null) {
                    adjustListener.onTimeAdjusted(trimStart, trimEnd, delta);
                }
            }
        }
        // Audio uses the possibly adjusted start, so both tracks begin at the same point.
        if (audioDecoder != null)
            audioDecoder.setRange(trimStart, trimEnd);
    }

    public void cancel() {
        if (audioDecoder != null)
            audioDecoder.stop();
        if (videoDecoder != null)
            videoDecoder.stop();

        // Marking both tracks ended releases runEncodeLoop and the track threads.
        setEndOfStream(false);
        setEndOfStream(true);
    }

    // Feeds silence (or the audio effect alone) when the source has no audio track
    private class SilenceWriter extends Thread {
        int sampleCount;
        int chunkSamples;
        int chunkMs = 50;
        private long elapsedUs = 0;
        /**
         * durationUs holds milliseconds, so multiplying by 1000 gives µs; a trim range replaces
         * it.
         */
        long totalUs = durationUs*1000;
        short[] buffer;

        public SilenceWriter() {
            if (trimStart > 0 || trimEnd > 0)
                totalUs = (trimEnd - trimStart) * 1000;
            // Shorts per second across all channels. Example: 2 channels at 44100 Hz give 88200,
            // so a 50 ms chunk is 4410 shorts.
            sampleCount = audioWriter.getChannelCount() * audioWriter.getSampleRate();
            chunkSamples = sampleCount * chunkMs/1000;
            buffer = new short[chunkSamples];
        }

        /**
         * Also called from the main thread while priming.
         */
        public void writeChunk() {
            if (elapsedUs >= totalUs) {
                setEndOfStream(false);
                return;
            }
            // With an effect, a fresh zeroed buffer is mixed into for each chunk. Without one, the
            // same zero buffer is queued every time.
            if (audioEffect != null) {
                buffer = new short[chunkSamples];
                audioEffect.mixInto(buffer, 0, buffer.length, timeOffsetUs + elapsedUs, true);
            }
            audioWriter.queueInput(buffer, 0, buffer.length, timeOffsetUs + elapsedUs, false);
            // Timestamps advance by exactly 50,000 µs per chunk, regardless of how many samples
            // were queued.
            elapsedUs += chunkMs*1000;
        }

        @Override
        public synchronized void start() {
            super.start();
        }

        @Override
        public void run() {
            audioWriter.setOutputEnabled(true);
            while(!audioEos) {
                if (elapsedUs >= totalUs) {
                    setEndOfStream(false);
                    break;
                }
                writeChunk();
            }
        }
    }

}
