/*
 * Decodes one source clip in real time and writes its audio and video onto a shared output
 * timeline, stretched or squeezed by the clip's speed factor. The constructor and loadMetadata
 * read duration, size, rotation and bitrate, and detectTracks finds the audio and video tracks.
 * restart then builds a MediaDecoder and a DecodeThread per track, and restart must run before
 * process because only restart creates them. process starts decoding and blocks its caller on
 * syncLock until both sides call signalFinished or an error sets cancelled. AudioListener and
 * VideoListener pace decoded buffers against the wall clock and rebase their timestamps;
 * FakeAudioThread writes silence through the mixer when a mixer is set and the source has no audio
 * track.
 */
package app.videoedit;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.ConditionVariable;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

import app.util2.AudioUtil;
import app.util2.DisplayItem;
import app.util2.FileLogger;
import app.util2.LogUtil;
import app.util2.TimeStretcher;
import app.util2.ToastUtils;

import app.media2.AudioFrameSink;
import app.media2.BackgroundMusicProcessor;
import app.media2.MediaDecoder;
import app.media2.VideoPlayer;

/**
 * Decodes an existing video and re-times its audio and video for the clip's speed.
 */
public class VideoReProcessor {

    private static final String TAG = "VideoReProcessor";
    /**
     * Created lazily by loadMetadata, which does nothing while this is non-null; getFrameAt also
     * uses it, and release nulls it so a later restart reads the metadata again.
     */
    private MediaMetadataRetriever metadataRetriever;
    private MediaDecoder audioDecoder;
    private MediaDecoder videoDecoder;
    private VideoPlayer player;
    /**
     * Output sink whose presentation time, sample rate and channel count define the target:
     * decoded audio is converted to its channel count and rate before being written.
     */
    private AudioFrameSink audioInfo;
    /**
     * Guards the finished flags: process waits on it and signalFinished and both onError methods
     * notify it.
     */
    private Object syncLock = new Object();

    private boolean hasVideo;
    private boolean hasAudio;
    private String sourcePath;

    private VideoListener videoListener;
    private AudioListener audioListener;

    /**
     * Source audio format, first from detectTracks and then from onFormatChanged; compared against
     * the sink's format to decide on mono-to-stereo and resampling.
     */
    private int channelCount = 0;
    private int sampleRate = 0;
    /**
     * Set by either listener's onError; it ends the wait loop in process and makes process return
     * false.
     */
    private boolean cancelled = false;

    /**
     * Trim start in milliseconds of source time; output timestamps are rebased by subtracting it.
     */
    private long startTimestamp;
    private long seekTimestamp;
    private long endTimestamp;
    private long startPlayTime;
    /**
     * Output-timeline position in microseconds where this clip begins, fixed at the start of
     * process.
     */
    private long timestampOffsetUs;
    private int videoWidth;
    private int videoHeight;
    private int bitrate;
    private int rotation;
    /**
     * Playable length in milliseconds: the full source length after loadMetadata, or end minus
     * start after setRange.
     */
    private long trimmedDuration = 0;
    private boolean videoFinished;
    private boolean audioFinished;
    private MediaExtractor extractor;
    private long originalDuration = 0;
    private DecodeThread audioThread;
    private DecodeThread videoThread;
    private DisplayItem mediaInfo;
    private boolean released = false;
    /**
     * True between seekTo and the video decoder's onSeeked; pacing waits and frame output stop
     * while it is set.
     */
    private boolean seeking = false;
    private boolean audioSeeking = false;
    private BackgroundMusicProcessor audioMixer = null;
    private FakeAudioThread fakeAudioThread = null;
    /**
     * When true, seekTo treats its argument as relative to startTimestamp.
     */
    private boolean clipRange = false;
    /**
     * Gain from setVolume, applied to decoded audio only while no mixer is set.
     */
    private float volume = 1;


    /**
     * Only metadata and track detection happen here; decoders and threads are not created until
     * restart.
     */
    public VideoReProcessor(AudioFrameSink audioOut, VideoPlayer videoPlayer,
            DisplayItem item) {
        this.audioInfo = audioOut;
        this.player = videoPlayer;
        this.sourcePath = item.file.getIdentifier();
        this.mediaInfo = item;
        loadMetadata();

        openExtractor();
        detectTracks(extractor);
    }

    /**
     * With no audio track, audioFinished is set at once so process does not wait for an audio side
     * that never reports.
     */
    private void initAudioDecoder() {
        if (hasAudio) {
            audioDecoder = new MediaDecoder(sourcePath, false);
            audioSeeking = false;
            audioListener = new AudioListener();
            audioDecoder.setListener(audioListener);
        } else {
            audioFinished = true;
        }
    }

    /**
     * FileNotFoundException is an IOException, so an unreadable file is only printed: extractor
     * stays null, detectTracks then finds no tracks and both has-flags stay false.
     */
    private void openExtractor() {
        try {
            if (extractor == null) {
                File sourceFile = new File(sourcePath);
                if (!sourceFile.canRead()) {
                    FileLogger.log("Unable to read " + sourceFile);
                    throw new FileNotFoundException("Unable to read " + sourceFile);
                }
                extractor = new MediaExtractor();
                extractor.setDataSource(sourceFile.toString());
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Threads are created here but not started; startThreads starts them from inside process.
     */
    private void startDecodeThreads() {
        if (hasAudio) {
            audioThread = new DecodeThread(audioDecoder);
        }
        if (hasVideo) {
            videoThread = new DecodeThread(videoDecoder);
        }
    }

    /**
     * Flags are only ever set to true, never cleared; with several audio tracks the sample rate of
     * the last one wins.
     */
    private void detectTracks(MediaExtractor extractor) {
        if (extractor != null) {
            int numTracks = extractor.getTrackCount();
            for (int i = 0; i < numTracks; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);

                if (mime.startsWith("video/")) {
                    hasVideo = true;
                } else if (mime.startsWith("audio/")) {
                    hasAudio = true;
                    if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    }
                }
            }
        }
    }

    private void initVideoDecoder() {
        if (hasVideo) {
            videoDecoder = new MediaDecoder(sourcePath, true, player.getSurface());
            seeking = false;
            videoListener = new VideoListener();
            videoDecoder.setListener(videoListener);
        } else {
            videoFinished = true;
        }
    }

    /**
     * The decoder's start is taken only when it differs by more than 300 ms: asking for 1000 and
     * getting 1200 keeps 1000, getting 1500 uses 1500. The audio decoder is then given the chosen
     * start so both tracks begin together, and its returned value is only logged.
     */
    private long adjustStartTime(long vStart, long end) {
        long s = vStart;

        if (videoDecoder != null) {
            long videoStart = videoDecoder.setRange(s, end);

            // only take the decoder's start when it moved noticeably
            if (Math.abs(videoStart - vStart) > 300) {
                s = videoStart;
            }
        }

        if (audioDecoder != null) {
            LogUtil.logError(TAG, "setRange video start time " + s + ", audio start time " + audioDecoder.setRange(s, end));
        }

        return s;
    }

    /**
     * Runs under syncLock so the flag change and the notifyAll that wakes process are seen
     * together; quitting the thread also stops it from decoding further.
     */
    private void signalFinished(boolean video) {
        synchronized (syncLock) {
            if (video) {
                videoFinished = true;
                if (videoThread != null) {
                    videoThread.quit();
                }
            } else {
                audioFinished = true;
                if (audioThread != null) {
                    audioThread.quit();
                }
                if (fakeAudioThread != null) {
                    fakeAudioThread.quit();
                    fakeAudioThread = null;
                }
            }
            syncLock.notifyAll();
        }

    }

    /**
     * Silence is fed only when the real audio track is absent; a created FakeAudioThread is
     * ignored while hasAudio is true.
     */
    private void startThreads() {
        if (hasAudio) {
            audioThread.start();
        } else if (fakeAudioThread != null) {
            fakeAudioThread.start();
        }

        if (hasVideo) {
            videoThread.start();
        }
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public long getDuration() {
        LogUtil.logError(TAG, "getDuration " + trimmedDuration + ", " + sourcePath);
        return trimmedDuration;
    }

    /**
     * Length as played at the clip's speed: 10000 ms at scale 2 gives 5000 ms.
     */
    public long getScaledDuration() {
        return (long) (trimmedDuration / mediaInfo.scale);
    }

    /**
     * timeMs is relative to the trim start and is converted to microseconds: 500 with a start of
     * 2000 asks for the frame nearest 2,500,000 µs. Returns null when no retriever exists or no
     * frame comes back.
     */
    public Bitmap getFrameAt(long timeMs) {
        long ms = timeMs + startTimestamp;
        if (metadataRetriever != null) {
            Bitmap frame = metadataRetriever.getFrameAtTime(ms * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (frame == null) {
                frame = metadataRetriever.getFrameAtTime(ms * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            }
            if (frame == null) {
                LogUtil.logError(TAG, "getFrame fail " + ms);
                return null;
            }

            return frame;
        } else {
            return null;
        }
    }

    public DisplayItem getMediaInfo() {
        return mediaInfo;
    }

    public long getOriginalDuration() {
        return originalDuration;
    }

    public float getSpeed() {
        return mediaInfo.scale;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    /**
     * Returns false instead of throwing if any step fails. seekTimestamp is cleared so the next
     * setRange snaps the start through adjustStartTime rather than keeping an old seek position.
     */
    public boolean restart() {
        try {
            loadMetadata();
            if (extractor == null) {
                openExtractor();
                detectTracks(extractor);
            }

            released = false;
            audioFinished = false;
            videoFinished = false;
            seekTimestamp = 0;
            initAudioDecoder();
            initVideoDecoder();
            startDecodeThreads();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.logException(e);
        }

        return false;
    }

    /**
     * Overwrites both trimmedDuration and originalDuration with the full source length, so a
     * previous range is lost when this runs after release.
     */
    public void loadMetadata() {
        if (metadataRetriever == null) {
            try {
                metadataRetriever = new MediaMetadataRetriever();
                metadataRetriever.setDataSource(sourcePath);
                String durationStr = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                long duration = 0;
                if (durationStr != null) {
                    duration = Long.parseLong(durationStr);
                }

                String widthStr = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                int width = 0;
                if (widthStr != null) {
                    width = Integer.parseInt(widthStr);
                }
                String heightStr = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                int height = 0;
                if (heightStr != null) {
                    height = Integer.parseInt(heightStr);
                }

                // For 90 or 270 degrees, width and height are swapped so they describe the
                // displayed frame: 1920x1080 rotated 90 becomes 1080x1920.
                String rotate = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                if (rotate != null) {
                    int r = Integer.parseInt(rotate);
                    if (r == 90 || r == 270) {
                        int temp = width;
                        width = height;
                        height = temp;
                    }

                    rotation = r;
                }
                LogUtil.logError(TAG, "###########duration1 " + duration + ", video rotation " + rotate + ", " + metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));

                // When the metadata lacks a positive duration or size, a MediaPlayer is prepared
                // just to read them and is released in finally even if prepare throws.
                if (duration <= 0 || width <= 0 || height <= 0) {
                    MediaPlayer player = new MediaPlayer();
                    try {
                        player.setDataSource(sourcePath);
                        player.prepare();

                        duration = player.getDuration();
                        width = player.getVideoWidth();
                        height = player.getVideoHeight();
                    } finally {
                        player.release();
                    }

                    LogUtil.logError(TAG, "###########duration2 " + duration);
                }
                videoWidth = width;
                videoHeight = height;
                trimmedDuration = duration;
                originalDuration = duration;
                String bitrateStr = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                if (bitrateStr != null) {
                    bitrate = Integer.parseInt(bitrateStr);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    public boolean isSeekPending() {
        return audioSeeking || seeking;
    }

    /**
     * videoListener.pause also wakes any pacing wait so that loop reaches its pause block instead
     * of finishing its current sleep.
     */
    public void pause() {
        if (audioThread != null) {
            audioThread.pause();
        }

        if (videoThread != null) {
            videoThread.pause();
        }

        if (fakeAudioThread != null) {
            fakeAudioThread.pause();
        }

        if (videoListener != null) {
            videoListener.pause();
        }
    }

    /**
     * Works at current thread.
     */
    public boolean process() {
        // Must run on a thread that may block; it returns only when both sides finish or decoding
        // is cancelled.
        long audioPTS = audioInfo.getPresentationTimeUs();
        long videoPTS = 0;
        if (player != null) {
            videoPTS = player.getPositionUs();
            // Completion of the player opens renderedCond, which keeps onFrameReady from blocking
            // forever once playback has ended.
            player.setOnCompleteListener(new VideoPlayer.OnCompleteListener2() {
                @Override
                public void onComplete() {
                    if (videoListener != null) {
                        videoListener.unblockRender();
                    }

                }
            });
        }
        LogUtil.logError(TAG, "###########VideoReProcessor process\u3000auduoPT " + audioPTS + ", videoPT " + videoPTS);
        // The clip starts after whichever stream has already gone further: audio at 4,000,000 µs
        // and video at 3,900,000 µs give an offset of 4,000,000.
        timestampOffsetUs = audioPTS > videoPTS ? audioPTS : videoPTS;

        if (hasAudio && !cancelled) {
            audioDecoder.startDecoding(false);
        }

        if (hasVideo && !cancelled) {
            videoDecoder.startDecoding(false);
        }

        boolean threadStarted = false;

        // Threads are started while holding syncLock, and signalFinished needs the same lock, so
        // no finish signal can arrive before this thread reaches wait and none is lost; the inner
        // recheck covers flags set before the lock was taken.
        while (!cancelled && (!audioFinished || !videoFinished)) {
            synchronized (syncLock) {
                if (!threadStarted) {
                    threadStarted = true;
                    startThreads();
                }
                try {
                    if (!cancelled && (!audioFinished || !videoFinished)) {
                        syncLock.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // Both decoders are stopped after the loop, whether it ended by finishing or by
        // cancellation.
        if (audioDecoder != null) {
            audioDecoder.stop();
        }

        if (videoDecoder != null) {
            videoDecoder.stop();
        }

        return !cancelled;

    }

    /**
     * Clearing the listeners' pacing baselines makes the next decoded buffer start a fresh
     * wall-clock reference, so time spent paused is not treated as lateness.
     */
    public void reset() {
        if (audioListener != null) {
            audioListener.resetTiming();
        }

        if (videoListener != null) {
            videoListener.resetTiming();
            videoListener.resume();
        }

        if (audioThread != null) {
            audioThread.unpause();
        }

        if (videoThread != null) {
            videoThread.unpause();
        }

        if (fakeAudioThread != null) {
            fakeAudioThread.unpause();
        }
    }

    /**
     * With clipRange, a seek to 500 with a start of 2000 becomes 2500 ms before adjustStartTime
     * snaps it. The seeking flags are cleared by each listener's onSeeked; when silence is being
     * fed, its counter restarts instead.
     */
    public void seekTo(long timestampMs) {
        if (hasVideo) {
            seeking = true;
            if (videoListener != null) {
                videoListener.onSeekStart();
            }
        }

        seekTimestamp = timestampMs;

        if (clipRange) {
            seekTimestamp += startTimestamp;
        }

        seekTimestamp = adjustStartTime(seekTimestamp, endTimestamp);
        startPlayTime = seekTimestamp;
        if (fakeAudioThread == null) {
            if (hasAudio) {
                audioSeeking = true;
            }
        } else {
            fakeAudioThread.resetTime();
        }
    }

    /**
     * The silence thread is only constructed here; process starts it later, and only when the
     * source has no audio track.
     */
    public void setAudioMixer(BackgroundMusicProcessor audioMixer) {
        this.audioMixer = audioMixer;
        audioSeeking = false;
        if (audioMixer != null) {
            if (fakeAudioThread == null) {
                fakeAudioThread = new FakeAudioThread(); // start in process()
            }
        } else {
            if (fakeAudioThread != null) {
                fakeAudioThread.quit();
            }
        }
    }

    /**
     * On a fresh start (seekTimestamp 0) the start is snapped by the decoder; after a seek the
     * given start is kept and playback continues from the seek position. A range of 1000 to 6000
     * gives trimmedDuration 5000.
     */
    public void setRange(long start, long end) {
        startTimestamp = start;
        endTimestamp = end;
        if (seekTimestamp == 0) {
            startTimestamp = adjustStartTime(start, end);
            startPlayTime = startTimestamp;
        } else {
            startPlayTime = seekTimestamp;
        }

        LogUtil.logError(TAG, "setRange orgStart " + start + " " + startTimestamp + ", " + endTimestamp);
        trimmedDuration = endTimestamp - startTimestamp;
    }

    /**
     * Disabling restores the full source length; enabling with an end already set recomputes the
     * length from the current range.
     */
    public void setClipRange(boolean enable) {
        clipRange = enable;
        if (enable) {
            if (endTimestamp > 0) {
                trimmedDuration = endTimestamp - startTimestamp;
            } else if (mediaInfo.createTime > 0 || mediaInfo.modifyTime > 0) {
                setRange(mediaInfo.modifyTime, mediaInfo.createTime);
            }
        } else {
            trimmedDuration = originalDuration;
        }
    }

    /**
     * Forwards the end to both decoders so each stops at the same source time.
     */
    public void setEndTimestamp(long endTimestamp) {
        this.endTimestamp = endTimestamp;
        if (videoDecoder != null) {
            videoDecoder.setStopTime(endTimestamp);
        }
        if (audioDecoder != null) {
            audioDecoder.setStopTime(endTimestamp);
        }
    }

    /**
     * Input is a percentage: 50 gives a gain of 0.5.
     */
    public void setVolume(int volume) {
        this.volume = volume / 100f;
        LogUtil.logDebug(TAG, "setVolume " + this.volume);
    }

    /**
     * Listeners are cancelled first so callbacks blocked on their conditions return, then decoders
     * stop, and signalFinished for both sides wakes process and quits every thread before the
     * extractor and retriever are freed.
     */
    public void release() {
        released = true;

        if (audioListener != null) {
            audioListener.cancel();
        }

        if (videoListener != null) {
            videoListener.cancel();
        }

        if (audioDecoder != null) {
            audioDecoder.stop();
            audioDecoder = null;
        }

        if (videoDecoder != null) {
            videoDecoder.stop();
            videoDecoder = null;
        }

        signalFinished(false);
        signalFinished(true);

        if (extractor != null) {
            extractor.release();
            extractor = null;
        }

        if (metadataRetriever != null) {
            try {
                metadataRetriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            metadataRetriever = null;
        }

    }

    /**
     * Feeds silent audio chunks through the mixer when the source has no audio track.
     */
    private class FakeAudioThread extends Thread {
        private long currentTimeUs = 0;
        /**
         * Holds microseconds: the millisecond duration times 1000.
         */
        long totalTimeMs;
        int samplesPerSecond;
        int samplesPerChunk;
        /**
         * Length of each silent chunk in milliseconds; each write advances currentTimeUs by 50,000
         * µs.
         */
        int chunkMillis = 50;
        private boolean stopped = false;
        private ConditionVariable pauseCond = new ConditionVariable();
        private boolean paused = false;

        /**
         * The length is captured once at construction, so a range set afterwards does not change
         * it; a range of 1000 to 4000 ms gives 3,000,000 µs.
         */
        public FakeAudioThread() {
            totalTimeMs = trimmedDuration * 1000;
            if (startTimestamp > 0 || endTimestamp > 0) {
                totalTimeMs = (endTimestamp - startTimestamp) * 1000;
            }
        }

        /**
         * Each chunk is mixed with music and written at the clip's output time: offset 4,000,000,
         * startPlayTime 1000 and currentTimeUs 100,000 give 5,100,000 µs.
         */
        private void writeSilenceChunk() {
            if (currentTimeUs >= totalTimeMs) {
                signalFinished(false);
                return;
            }

            short[] silence = new short[samplesPerChunk];
            long timestampUs = timestampOffsetUs + startPlayTime * 1000 + currentTimeUs;
            LogUtil.logError(TAG, "########fake audio timestamp " + timestampUs + ", time " + currentTimeUs + ", duration " + totalTimeMs);
            audioMixer.mixInto(silence, 0, silence.length, timestampUs, true);
            audioInfo.writeSamples(silence, 0, silence.length, timestampUs, false);

            currentTimeUs += chunkMillis * 1000;
        }

        /**
         * Opening the condition wakes a paused run loop so it can see the stop flag and exit.
         */
        public synchronized void quit() {
            stopped = true;
            pauseCond.open();
        }

        public void pause() {
            paused = true;
        }

        public void unpause() {
            paused = false;
            pauseCond.open();
        }

        public void resetTime() {
            currentTimeUs = 0;
        }

        @Override
        public void run() {
            while (!stopped) {
                try {
                    // The condition is closed right after waking so the next pause blocks again.
                    if (paused) {
                        pauseCond.block();
                        pauseCond.close();
                    }

                    if (currentTimeUs < totalTimeMs) {
                        writeSilenceChunk();

                    } else {
                        signalFinished(false);
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        @Override
        public synchronized void start() {
            // The sink's format is read at start time: 44100 Hz stereo gives 88,200 samples per
            // second and 4,410 samples per 50 ms chunk.
            samplesPerSecond = audioInfo.getSampleRate() * audioInfo.getChannelCount();
            samplesPerChunk = samplesPerSecond * chunkMillis / 1000;
            super.start();
        }

    }

    /**
     * Calls decodeStep repeatedly until the decoder reports a stop request or quit is called.
     */
    private class DecodeThread extends Thread {
        private volatile boolean stopped = false;
        private ConditionVariable pauseCond = new ConditionVariable();
        private volatile boolean paused = false;
        private MediaDecoder decoder;
        private boolean verbose = false;

        public DecodeThread(MediaDecoder decoder) {
            this.decoder = decoder;
            verbose = decoder.isVideo();
            if (verbose) {
                LogUtil.logError(TAG, "###########video decode create decode thread " + this);
            }
        }

        /**
         * Clearing the decoder makes the loop skip further steps even if it was mid-iteration, and
         * opening the condition releases a paused thread.
         */
        public synchronized void quit() {
            stopped = true;
            decoder = null;
            pauseCond.open();
        }

        public void pause() {
            paused = true;
        }

        public void unpause() {
            paused = false;
            pauseCond.open();
        }

        @Override
        public void run() {
            try {
                if (decoder != null) {
                    decoder.setThreaded(true);
                }
                while (!stopped) {
                    // The decoder is told it is not threaded while this thread sleeps, and
                    // threaded again when it resumes.
                    if (paused) {
                        decoder.setThreaded(false);
                        pauseCond.block();
                        pauseCond.close();
                        decoder.setThreaded(true);
                    }

                    // A local copy is taken because quit can null the field from another thread.
                    MediaDecoder mediaDecoder = decoder;
                    if (mediaDecoder == null) {
                        continue;
                    }

                    if (!mediaDecoder.isStopRequested()) {
                        decoder.decodeStep();
                    } else {
                        break;
                    }

                }
                if (verbose) {
                    LogUtil.logError(TAG, "###########video decode exit " + this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (decoder != null) {
                    decoder.setThreaded(false);
                }

            }

        }
    }

    /**
     * Receives decoded PCM, converts it to the sink's format, applies volume and speed, and writes
     * it to the mixer and sink with rebased timestamps.
     */
    private class AudioListener implements MediaDecoder.DecoderListener {
        private boolean cancelled = false;
        /**
         * Wall-clock and first-timestamp baselines; zero means not yet set, and resetTiming
         * returns them to zero after a seek or reset.
         */
        private volatile long startTimeUs = 0;
        private volatile long firstPtsUs = 0;
        private long curRealTimeUs = 0;
        private long curPresentTimeUs = 0;
        private float speedScale = 0;
        private TimeStretcher sonic;

        /**
         * The stretcher is built for the sink's rate and channels because samples are converted to
         * that format before they reach it.
         */
        private void initSonic() {
            if (sonic == null) {
                sonic = new TimeStretcher(audioInfo.getSampleRate(), audioInfo.getChannelCount());
                sonic.setSpeed(mediaInfo.scale);
            }
        }

        /**
         * An error ends the audio side and cancels the whole run, so process returns false.
         */
        @Override
        public void onError(String errorMsg) {
            if (cancelled) {
                return;
            }
            if (errorMsg != null) {
                ToastUtils.show(errorMsg, Toast.LENGTH_LONG);
            }

            signalFinished(false);
            VideoReProcessor.this.cancelled = true;
            synchronized (syncLock) {
                syncLock.notifyAll();
            }
        }

        @Override
        public void onFrameReady() {
        }

        @Override
        public void onOutputBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
            // Buffers decoded while a seek is pending belong to the old position and are dropped.
            if (cancelled || audioSeeking) {
                return;
            }

            // wait until the video side has produced its first frame
            while (videoListener != null && !videoListener.isFrameDecoded()) {

                try {
                    Thread.sleep(5);
                } catch (InterruptedException exception) {
                    exception.printStackTrace();
                }

                if (cancelled || audioSeeking) {
                    return;
                }
            }

            LogUtil.logError(TAG, "##@@reencoder audio info.pts " + info.presentationTimeUs + ", mStartPlayTimeStampMs " + startPlayTime);

            if (!audioSeeking) {

                long now = System.nanoTime() / 1000;

                if (startTimeUs == 0) {
                    startTimeUs = now;
                }

                if (firstPtsUs == 0) {
                    firstPtsUs = info.presentationTimeUs;
                }

                curRealTimeUs = now - startTimeUs;
                curPresentTimeUs = info.presentationTimeUs - firstPtsUs;

                if (startTimeUs != 0) {
                    long waitTimeUs = curPresentTimeUs - curRealTimeUs;

                    LogUtil.logError(TAG, "##@@reencoder audio adjustPresentationTime mStartTimeUs " + startTimeUs
                            + ", curRealTime " + curRealTimeUs + ", mCurrPresentTimeUs " + curPresentTimeUs + ", wait time" + waitTimeUs / 1000);
                }
            }

            if (cancelled) {
                return;
            }

            ShortBuffer shortBuffer = buffer.asShortBuffer();

            short[] samples;
            // Each mono sample is written to both slots of a stereo pair: 1024 mono samples become
            // 2048 interleaved ones.
            if (channelCount == 1 && audioInfo.getChannelCount() == 2) { // convert mono to left/right
                samples = new short[shortBuffer.limit() * 2];
                for (int i = 0; i < shortBuffer.limit(); i++) {
                    short data = shortBuffer.get();
                    samples[i * 2] = data;
                    samples[i * 2 + 1] = data;
                }
            } else {
                samples = new short[shortBuffer.limit()];
                shortBuffer.get(samples);
            }

            int dataLen = samples.length;
            // After resampling, the valid length is the buffer's position, which can be less than
            // the array's size.
            if (sampleRate != audioInfo.getSampleRate()) {
                shortBuffer = AudioUtil.resampleBuffer(samples, audioInfo.getChannelCount(), sampleRate, audioInfo.getSampleRate());
                samples = shortBuffer.array();
                dataLen = shortBuffer.position();
            }

            // With a mixer present, volume is left to the mixer and samples pass at full level.
            if (audioMixer == null && volume != 1) {
                LogUtil.logDebug(TAG, "change audio volume " + volume);
                AudioUtil.scaleSamples(samples, 0, dataLen, volume);
            }

            LogUtil.logError(TAG, "##reencoder audio " + (timestampOffsetUs + info.presentationTimeUs - startTimestamp * 1000) + ", size " + dataLen + ", byte size " + info.size);
            // Mixer timestamp, unscaled: offset 4,000,000 µs, pts 2,500,000 µs and a start of 2000
            // ms give 4,500,000 µs.
            long pt = timestampOffsetUs + (info.presentationTimeUs - startTimestamp * 1000);

            // At any speed other than 1 the samples pass through the stretcher; end of stream
            // flushes its remainder, and the array grows when more output is ready than it can
            // hold.
            if (mediaInfo.scale != 1) {
                if (sonic == null) {
                    initSonic();
                }

                sonic.writeSamples(samples, dataLen);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    sonic.flush();
                }

                int available = sonic.getAvailableSamples();
                if (available > samples.length) {
                    samples = new short[available];
                }

                dataLen = sonic.readSamples(samples, samples.length);
                // The stretcher may hold input without output yet; such a buffer writes nothing.
                if (dataLen <= 0) {
                    LogUtil.logError(TAG, "mSonic.readShortFromStream no data");
                    return;
                }
            }
            if (audioMixer != null) {
                audioMixer.mixFrame(samples, 0, dataLen, pt);
            }
            // Sink timestamps are scaled by the inverse speed: at scale 2 the same buffer as above
            // lands at 4,000,000 + 500,000 × 0.5 = 4,250,000 µs.
            float speed = 1 / mediaInfo.scale;
            audioInfo.writeSamples(samples, 0, dataLen, timestampOffsetUs + (long) ((info.presentationTimeUs - startTimestamp * 1000) * speed), false);
        }

        /**
         * The stretcher is discarded so samples buffered from before the seek are not played after
         * it.
         */
        @Override
        public void onSeeked(long timeMs) {
            LogUtil.logError(TAG, "##@@reencoder audio onSeeked mSeekTimeStampMs " + seekTimestamp);
            resetTiming();
            audioSeeking = false;
            sonic = null;
        }

        /**
         * Updates the source format that the conversion in onOutputBuffer compares against the
         * sink.
         */
        @Override
        public void onFormatChanged(MediaFormat format) {
            if (cancelled) {
                return;
            }

            channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            LogUtil.logError(TAG, "#############audioDecoder on Format change " + sourcePath + ", channelcount " + channelCount + ", " + sampleRate);
        }

        public void cancel() {
            cancelled = true;
            synchronized (this) {
                notifyAll();
            }
        }

        public void resetTiming() {
            startTimeUs = 0;
            firstPtsUs = 0;
        }

        @Override
        public void onFinish() {
            signalFinished(false);
        }
    }

    /**
     * Paces decoded video frames to the wall clock at the clip's speed and pushes their rebased
     * time to the player.
     */
    private class VideoListener implements MediaDecoder.DecoderListener {
        /**
         * onFrameReady blocks on this until the player's completion listener or cancel opens it.
         */
        private ConditionVariable renderedCond = new ConditionVariable();
        private boolean destroyed = false;
        private volatile long startTimeUs = 0;
        private volatile long firstPtsUs = 0;
        private volatile long currentRealTimeUs = 0;
        private volatile long currentPresentTimeUs = 0;
        private boolean paused = false;
        private boolean needsResync = false;
        private volatile boolean frameDecoded = false;
        private ConditionVariable pauseCond = new ConditionVariable();

        @Override
        public void onError(String error) {
            if (destroyed) {
                return;
            }

            if (error != null) {
                ToastUtils.show(error, Toast.LENGTH_LONG);
            }
            signalFinished(true);
            cancelled = true;
            synchronized (syncLock) {
                syncLock.notifyAll();
            }
        }

        @Override
        public void onFrameReady() {
            if (destroyed) {
                return;
            }

            LogUtil.logError(TAG, "video decoder on Rendered");
            renderedCond.block();
            renderedCond.close();
            LogUtil.logError(TAG, "video encoder drawn");
        }

        /**
         * Times are in microseconds and the wait is split into milliseconds and nanoseconds: start
         * 10,000 and target 40,000 wait 30 ms and 0 ns. The loop ends early on seek or cancel and
         * blocks while paused.
         */
        private void adjustPresentationTime(Object lock, long startTime, long timeToWait) {
            long timeLeft = timeToWait - startTime;
            while (timeLeft > 0 && !destroyed && !seeking) {
                if (paused) {
                    pauseCond.block();
                    pauseCond.close();
                }
                if (destroyed || seeking) {
                    return;
                }
                synchronized (lock) {
                    long wstart = System.currentTimeMillis();
                    try {
                        LogUtil.logError(TAG, "######adjustPresentationTime to wait " + timeLeft / 1000 + ", " + seeking);
                        if (!seeking) {
                            lock.wait(timeLeft / 1000, (int) (timeLeft % 1000 * 1000));
                        }
                    } catch (InterruptedException e) {
                    }
                    // Sometimes, lock.wait() may return immediately; so we must use currentTimeMillis() to ensure the expected wait time.
                    long dt = (System.currentTimeMillis() - wstart) * 1000;
                    timeLeft -= dt;
                }
            }
        }

        @Override
        public void onOutputBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
            LogUtil.logError(TAG, "##@@reencoder video " + info.presentationTimeUs + ", destroy " + destroyed);
            // Set even while seeking, which releases the audio listener's wait for the first
            // frame.
            frameDecoded = true;
            if (!destroyed && !seeking) {

                if (startTimeUs == 0) {
                    startTimeUs = System.nanoTime() / 1000;
                }

                if (firstPtsUs == 0) {
                    firstPtsUs = info.presentationTimeUs;
                }

                currentRealTimeUs = System.nanoTime() / 1000 - startTimeUs;
                currentPresentTimeUs = info.presentationTimeUs - firstPtsUs;
                LogUtil.logError(TAG, "##@@reencoder video info.pts " + info.presentationTimeUs + ", mStartPlayTimeStampMs " + startPlayTime);

                if (startTimeUs != 0) {
                    long waitTimeMs = currentPresentTimeUs - currentRealTimeUs;
                    // Late frames are dropped at normal or faster speed; in slow motion they are
                    // still shown.
                    if (waitTimeMs < 0 && mediaInfo.scale >= 1) {
                        LogUtil.logError(TAG, "##@@reencoder video invalid time " + startTimeUs + ", wait time" + waitTimeMs / 1000);
                        return;
                    }
                    LogUtil.logError(TAG, "##@@reencoder video adjustPresentationTime mStartTimeUs " + startTimeUs + ", curRealTime " + currentRealTimeUs 
                            + ", mCurrPresentTimeUs " + currentPresentTimeUs + ", wait time" + waitTimeMs / 1000);
                }
                // The target is divided by scale: at scale 2 a frame 1,000,000 µs into the clip is
                // due 500,000 µs after the first.
                adjustPresentationTime(this, currentRealTimeUs, (long) (currentPresentTimeUs / mediaInfo.scale));
                // Video timestamps are never stretched beyond real time: scale 0.5 would give 2
                // and is capped at 1, scale 2 gives 0.5.
                float speed = 1 / mediaInfo.scale;
                if (speed > 1) {
                    speed = 1;
                }
                // The microsecond timestamp is multiplied by 1000; offset 4,000,000, pts
                // 3,000,000, start 2000 and speed 0.5 give 4,500,000 µs, passed on as
                // 4,500,000,000.
                long pt = (timestampOffsetUs + (long) ((info.presentationTimeUs - startTimestamp * 1000) * speed)) * 1000;
                LogUtil.logError(TAG, "##@@reencoder video setCurrentPresentTime " + pt + ", mStartTimestamp " + startTimestamp + ", mTimestampOffsetUs " + timestampOffsetUs);
                if (pt < 0) {
                    pt = 0;
                }

                if (!seeking) {
                    player.setDuration(pt);
                    // After a seek that landed near the trim start, the player is realigned once
                    // to the first real frame's time.
                    if (needsResync) {
                        LogUtil.logError(TAG, "##@@reencoder video reset lastPresentTime " + pt);
                        player.seekTo(pt / 1000);
                        needsResync = false;
                    }
                }

            }

        }

        /**
         * A landing within 0.5 s of the trim start snaps to the clip start: 2300 ms with a start
         * of 2000 gives 300,000 µs, so 0 is used and the next frame resyncs. Otherwise 5000 ms at
         * scale 2 maps to offset + 1,500,000 µs.
         */
        @Override
        public void onSeeked(long ms) {

            resetTiming();
            seeking = false;
            long time = ms * 1000 - startTimestamp * 1000;
            if (Math.abs(time) < 500000) {
                needsResync = true;
                time = 0;
            }

            long newTime = timestampOffsetUs + (long) (time / mediaInfo.scale);
            player.seekTo(newTime);
            player.setDuration(newTime * 1000);
            LogUtil.logError(TAG, "##@@reencoder video onSeeked newTimeUs " + newTime + ", seekedTimeMs " + ms + ", mStartTimestamp " + startTimestamp);
        }

        @Override
        public void onFormatChanged(MediaFormat format) {
            if (destroyed) {
                return;
            }
            int width = player.getVideoWidth();
            int height = player.getVideoHeight();
            int rotation2 = player.getRotation();
            if (videoWidth != width || videoHeight != height || rotation != rotation2) {
                player.setSpeed(rotation);
                player.setVolume(videoWidth, videoHeight);
            }
        }

        /**
         * Opens every condition and notifies waiters so any blocked render, pacing or pause wait
         * returns at once.
         */
        public void cancel() {
            destroyed = true;
            renderedCond.open();
            synchronized (this) {
                notifyAll();
            }
            pauseCond.open();
        }

        /**
         * Polled by the audio listener to hold audio until video has produced a frame.
         */
        public boolean isFrameDecoded() {
            return frameDecoded;
        }

        public void unblockRender() {
            renderedCond.open();
        }

        /**
         * The notify wakes a pacing wait so the loop reaches its pause block; resume then opens
         * pauseCond.
         */
        public void pause() {
            paused = true;
            synchronized (this) {
                notifyAll();
            }
        }

        public void resume() {
            paused = false;
            pauseCond.open();
        }

        /**
         * Wakes a pacing wait; since seeking is already true, the wait loop exits instead of
         * sleeping out the old target.
         */
        public void onSeekStart() {
            synchronized (this) {
                notifyAll();
            }
            LogUtil.logError(TAG, "#######onSeek");
        }

        public void resetTiming() {
            startTimeUs = 0;
            firstPtsUs = 0;
        }

        @Override
        public void onFinish() {
            signalFinished(true);
        }
    }

}
