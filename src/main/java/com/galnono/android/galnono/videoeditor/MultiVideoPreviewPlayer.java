/*
 * Plays a list of DisplayItem sources back to back as one preview. Each source gets its own
 * VideoReProcessor, and all of them feed one shared VideoProcessor for video and one AudioPlayer
 * for audio. prepare() starts a PrepareThread that builds the renderers and processors, picks the
 * output size, bitrate and sample rate, and sums the durations; startProcessThread() then plays
 * the processors in order and, when looping, rewinds them. seekTo, getFrameBitmap and setEndTime
 * map a time on the joined timeline to one processor by adding up scaled durations. An optional
 * background track built from videoSource is mixed into every processor.
 */
package com.galnono.android.galnono.videoeditor;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

import app.capture.VideoResolution;
import app.media2.AacEncoderConfig;
import app.media2.AudioPlayer;
import app.media2.BackgroundMusicProcessor;
import app.media2.VideoProcessor;
import app.media2.TextureRenderer;
import app.media2.VideoPlayer;
import app.util2.AudioUtil;
import app.util2.DisplayItem;
import app.util2.FileLogger;
import app.util2.LogUtil;
import app.videoedit.VideoReProcessor;

public class MultiVideoPreviewPlayer {
    private VideoProcessor videoRenderer = null;
    private AudioPlayer audioRenderer = null;
    private Surface surface = null;
    private SurfaceTexture surfaceTexture = null;
    private ProcessThread processThread = null;
    private PrepareThread prepareThread = null;
    private RectF clipRect;
    private Path clipPath;
    private List<DisplayItem> sources;
    /**
     * One VideoReProcessor per entry of sources, at the same index; getNextProcessor relies on
     * that parallel indexing. PrepareThread rebuilds it, and structural changes happen while
     * holding its lock.
     */
    private List processors = new ArrayList<>();
    private OnEndListener onEndListener;
    private OnPrepareListener onPrepareListener;
    /**
     * Set by the video renderer's seek listener; it stops ProcessThread after the current source
     * and suppresses onEnd.
     */
    private boolean finished = false;
    private long audioDurationUs;
    private long videoDurationUs;
    private VideoReProcessor currentProcessor = null;
    /**
     * Index of the processor last handed out by getNextProcessor; -1 means none yet, so the next
     * call returns index 0.
     */
    private int currentIndex = -1;
    /**
     * Zero means not set by setDestResolution; PrepareThread then fills width and height from the
     * widest source and the bitrate from the sources.
     */
    private int destWidth = 0;
    private int destHeight = 0;
    private int destBitrate = 0;
    private int layoutWidth;
    private int layoutHeight;
    private int displayWidth;
    private int displayHeight;
    private VideoEditorCanvas canvas = null;
    private OnStateListener onStateListener;
    private DisplayItem videoSource = null;
    private OnPreparedListener onPreparedListener;
    private BackgroundMusicProcessor glRenderer = null;
    private boolean videoEnabled = true;
    private boolean rangeMode = false;
    private boolean prepared = false;
    private OnSourceChangeListener onSourceChangeListener = null;
    /**
     * Volume value read from AudioUtil.getVolumeOrigin and passed to every processor's setVolume;
     * stays 100 until prepare or refreshVolume reads it.
     */
    private int timeBase = 100;
    private boolean looping = false;

    private TextureRenderer displayFilter = null;

    public void setDisplayFilter(TextureRenderer filter) {
        displayFilter = filter;
    }

    public interface OnStateListener {
    }

    public interface OnResolutionChangedListener {
        public void onResolutionChanged(MultiVideoPreviewPlayer player, int width, int height);
    }

    public interface OnPreparedListener {
        public void onPrepared(MultiVideoPreviewPlayer player);
    }

    public interface OnSizeChangedListener {
        public void onSizeChanged(int width, int height);
    }

    public interface OnSourceChangeListener {
        public void onSourceChange(DisplayItem videoSource);
    }

    private class ProcessThread extends Thread {
        @Override
        public void run() {
            try {
                VideoReProcessor p;
                // The outer do-while runs this inner loop once per round; the inner loop plays
                // each processor until getNextProcessor returns null, and another round starts
                // only when not finished, looping is on and rewind succeeds.
                do while ((p = getNextProcessor()) != null) {
                    currentProcessor = p;
                    LogUtil.logError("MultiVideoPreviewPlayer", "############ player to process " + currentIndex);
                    if (onSourceChangeListener != null) {
                        onSourceChangeListener.onSourceChange(p.getMediaInfo());
                    }
                    // The loop moves on only when process returns, so sources play one after
                    // another on this thread.
                    p.process();
                    // Checked after each source so a seek-triggered stop does not start the next
                    // one.
                    if (finished)
                        break;
                } while (!finished && looping && rewind());
                // onEnd fires only when playback ran out on its own, not after a stop through
                // finished.
                if (!finished && onEndListener != null)
                    onEndListener.onEnd(MultiVideoPreviewPlayer.this);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs even after an exception, and clears processThread so startProcessThread can
                // start a new thread later.
                releaseFromThread();
            }
        }
    }

    /** Restarts every processor from its start for another round (looping). */
    private synchronized boolean rewind() {
        // Each processor is released and restarted; the first failed restart returns false,
        // leaving later processors untouched and currentIndex unchanged, which ends looping. The
        // clip range is applied again after restart, as in PrepareThread.
        synchronized (processors) {
            for (Object o : processors) {
                VideoReProcessor p = (VideoReProcessor) o;
                p.release();
                if (!p.restart())
                    return false;
                if (rangeMode)
                    p.setClipRange(true);
            }
        }
        // Back to -1 so getNextProcessor starts again from the first source.
        currentIndex = -1;
        return true;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    /** The source being played, or null when none is. */
    public DisplayItem getCurrentSource() {
        // Read once into a local so the null check and the call see the same processor even if the
        // play thread clears the field meanwhile.
        VideoReProcessor p = currentProcessor;
        return p != null ? p.getMediaInfo() : null;
    }

    /**
     * Advances currentIndex and returns that processor, or null once all are handed out; with 3
     * processors and currentIndex 2, nextIndex 3 returns null and leaves currentIndex at 2.
     */
    private synchronized VideoReProcessor getNextProcessor() {
        int nextIndex = currentIndex + 1;
        if (nextIndex >= processors.size())
            return null;

        currentIndex = nextIndex;
        VideoReProcessor p = (VideoReProcessor) processors.get(currentIndex);
        DisplayItem info = sources.get(nextIndex);
        // The item's modifyTime and createTime serve as start and end inside the source; both zero
        // plays the whole source. Range mode passes them to setRange, otherwise the processor
        // seeks to the start and gets the end as its end timestamp.
        if (info.modifyTime != 0 || info.createTime != 0) {
            if (rangeMode)
                p.setRange(info.modifyTime, info.createTime);
            else {
                p.seekTo(info.modifyTime);
                p.setEndTimestamp(info.createTime);
            }
            LogUtil.logError("MultiVideoPreviewPlayer", "getNextProcessor set processor range " + info.modifyTime + ", " + info.createTime);
        }

        return p;
    }

    private class PrepareThread extends Thread {
        private boolean cancelled = false;

        @Override
        public void run() {
            int sampleRate;
            try {
                boolean ready = true;
                // The whole setup holds the processors lock, so releaseAllProcessors, rewind and
                // refreshVolume wait until the list is rebuilt.
                synchronized (processors) {
                    audioDurationUs = 0;
                    videoDurationUs = 0;
                    timeBase = AudioUtil.getVolumeOrigin();
                    LogUtil.logError("MultiVideoPreviewPlayer", "PrepareThread mLayoutWidth " + layoutWidth + ", mLayoutHeight" + layoutHeight);
                    initRenderersFromThread();
                    // Starts at the renderer's rate and drops to the smallest positive source
                    // rate; a renderer at 48000 with sources at 44100 and 48000 ends at 44100.
                    sampleRate = audioRenderer.getSampleRate();

                    int maxWidth = 0;
                    int maxHeight = 0;
                    int maxBitrate = 0;
                    boolean hasBr = true;

                    processors.clear();
                    currentIndex = -1;
                    for (DisplayItem info : sources) {
                        VideoReProcessor p = new VideoReProcessor(audioRenderer, videoRenderer, info);
                        p.setVolume(timeBase);
                        processors.add(p);
                        // Width and height come together from the widest source; height is never
                        // compared on its own.
                        if (maxWidth < p.getVideoWidth()) {
                            maxWidth = p.getVideoWidth();
                            maxHeight = p.getVideoHeight();
                        }

                        if (p.getSampleRate() > 0 && sampleRate > p.getSampleRate())
                            sampleRate = p.getSampleRate();

                        // The bitrate maximum is used only if every source reports a positive
                        // bitrate; the first source reporting zero or less turns hasBr off, later
                        // sources are skipped and destBitrate is left as it was.
                        if (hasBr) {
                            int br = p.getBitrate();
                            if (br <= 0)
                                hasBr = false;
                            if (maxBitrate < br)
                                maxBitrate = br;
                        }
                    }

                    if (sampleRate > 0 && sampleRate != audioRenderer.getSampleRate()) {
                        audioRenderer.setSampleRate(sampleRate);
                    }

                    // Builds the background track here only when one was set and none exists yet.
                    if (videoSource != null && glRenderer == null) {
                        createGlRendererFromThread();
                    }

                    // A background track with a still lower rate pulls the audio renderer down to
                    // it, and the track is then told the final channel count and rate.
                    if (glRenderer != null && glRenderer.getSampleRate() > 0 && glRenderer.getSampleRate() < sampleRate) {
                        audioRenderer.setSampleRate(glRenderer.getSampleRate());
                        glRenderer.setTargetFormat(audioRenderer.getChannelCount(), audioRenderer.getSampleRate());
                    }

                    if (cancelled)
                        return;

                    // Both zero means no target was set, so the widest source's size is used.
                    if (destWidth == 0 && destHeight == 0) {
                        destWidth = maxWidth;
                        destHeight = maxHeight;
                    }
                    updateViewport(destWidth, destHeight);

                    if (hasBr) {
                        if (destBitrate == 0)
                            destBitrate = maxBitrate;
                    }

                    if (videoRenderer != null && !videoRenderer.prepare()) {
                        ready = false;
                        FileLogger.log("video processor prepare failed ");
                    }

                    if (audioRenderer != null && !audioRenderer.start14()) {
                        ready = false;
                        FileLogger.log("audio processor prepare failed ");
                    }

                    // Restarts each processor and sums durations only for ones that restarted; the
                    // first failure ends the loop with ready false.
                    if (ready) {
                        for (Object _p : processors) {
                            VideoReProcessor p = (VideoReProcessor) _p;
                            ready = p.restart();
                            if (!ready) {
                                break;
                            } else {
                                if (rangeMode)
                                    p.setClipRange(rangeMode);
                                // audioDurationUs sums raw durations, videoDurationUs sums scaled
                                // ones; the scaled sum is the timeline that getDuration and the
                                // seek helpers use.
                                audioDurationUs += p.getDuration();
                                videoDurationUs += p.getScaledDuration();
                            }
                        }
                    }

                    // Failure is reported through onPrepareListener, and the return leaves
                    // prepared false.
                    if (!cancelled && !ready) {
                        if (onPrepareListener != null)
                            onPrepareListener.onPrepare(MultiVideoPreviewPlayer.this);
                        return;
                    }
                }

                if (!cancelled && onPreparedListener != null)
                    onPreparedListener.onPrepared(MultiVideoPreviewPlayer.this);
                // Set only after onPrepared has run, so the callback itself still sees
                // isPrepared() false.
                prepared = true;

            } catch (Exception e) {
                e.printStackTrace();
                FileLogger.logException(e);
                if (!cancelled && onPrepareListener != null)
                    onPrepareListener.onPrepare(MultiVideoPreviewPlayer.this);
            } finally {
                // Runs any pending prepareCallback, then clears prepareThread so prepare() can
                // start another thread.
                if (prepareCallback != null) {
                    prepareCallback.run();
                }

                prepareThread = null;
            }

        }

    }

    public MultiVideoPreviewPlayer(List sources) {
        this.sources = sources;
    }

    public interface OnEndListener {
        public void onEnd(MultiVideoPreviewPlayer player);
    }

    public interface OnPrepareListener {
        public boolean onPrepare(MultiVideoPreviewPlayer player);
    }

    public void setCanvas(VideoEditorCanvas what) {
        canvas = what;
        // Applied at once only when a renderer exists; the stored canvas is also what
        // resumePlayback reattaches.
        if (videoRenderer != null && what != null) {
            videoRenderer.setCanvas(what, what.getMatrix());
        }

    }

    /**
     * At most one play thread; releaseFromThread clears the field when the thread ends.
     */
    public void startProcessThread() {
        if (processThread != null)
            return;

        processThread = new ProcessThread();
        processThread.start();
    }

    public void releaseAllProcessors() {
        synchronized (processors) {
            for (Object video : processors) {
                ((VideoReProcessor) video).release();
            }
        }
    }

    public void setCopyBuffers(boolean set) {
        if (audioRenderer != null)
            audioRenderer.setCopyBuffers(set);
    }

    public void setVideoEnabled(boolean what) {
        videoEnabled = what;
    }

    public RectF getClipRect() {
        if (videoRenderer != null)
            return videoRenderer.getClipRect();
        else
            return clipRect;
    }

    /**
     * Reports the later of the video and audio timestamps, converting microseconds to milliseconds
     * by integer division; 1,234,567 µs gives 1234.
     */
    public int getCurrentPosition() {
        long vtm = 0, atm = 0;
        if (videoRenderer != null)
            vtm = videoRenderer.getLastPtUs();
        if (audioRenderer != null)
            atm = audioRenderer.getPresentationTimeUs();

        long time = vtm > atm ? vtm : atm;
        LogUtil.logError("MultiVideoPreviewPlayer", "getCurrentPosition videoLastPtUs " + vtm + ", audioLastPtUs " + atm);

        int ret = (int) (time / 1000);

        return ret;
    }

    public int getDisplayHeight() {
        return displayHeight;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public int getDuration() {
        // The summed scaled duration, still in microseconds, narrowed to int.
        return (int) videoDurationUs;
    }

    public synchronized Bitmap getFrameBitmap(long timeUs) {
        VideoReProcessor pp = null;
        long start = 0;
        long end = 0;
        // find the processor whose scaled time span contains timeUs
        for (Object p : processors) {
            start = end;
            end += ((VideoReProcessor) p).getScaledDuration();
            ((VideoReProcessor) p).getDuration();
            // With >=, a time exactly on a boundary maps to the earlier source; durations
            // 5,000,000 and 3,000,000 with timeUs 6,000,000 pick the second with start 5,000,000
            // and ask for the frame at 1,000,000. Times past the total return null.
            if (end >= timeUs) {
                pp = (VideoReProcessor) p;
                break;
            }
        }
        if (pp != null) {
            return pp.getFrameAt(timeUs - start);
        }
        return null;
    }

    public List getOriginalDurations() {
        List ret = new ArrayList<>();
        for (Object p : processors) {
            // One entry per processor in source order, narrowed to int.
            ret.add((int) ((VideoReProcessor) p).getOriginalDuration());
        }
        return ret;
    }

    public int getDestBitrate() {
        return destBitrate;
    }

    public int getDestHeight() {
        return destHeight;
    }

    public int getDestWidth() {
        return destWidth;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isCurrentSeekPending() {
        if (currentProcessor != null)
            return currentProcessor.isSeekPending();
        return false;
    }

    /**
     * Releases the old renderers first. The video renderer exists only when video is enabled, so
     * other methods check it for null; clip, filter and surface stored earlier are applied here.
     */
    private void initRenderersFromThread() {
        releaseRenderers();
        if (videoEnabled) {
            videoRenderer = new VideoProcessor(layoutWidth, layoutHeight);
            videoRenderer.setDisplayFilter(displayFilter);
            videoRenderer.setClip(clipRect, clipPath);
            videoRenderer.setOnSeekListener(new VideoPlayer.OnSeekListener() {
                @Override
                public void onSeek() {
                    // Stops ProcessThread after the current source and reports through
                    // onPrepareListener.
                    finished = true;
                    if (onPrepareListener != null)
                        onPrepareListener.onPrepare(MultiVideoPreviewPlayer.this);
                }
            });
            videoRenderer.setSurfaceTexture(surfaceTexture);
        }

        // The audio renderer is always stereo at the AacEncoderConfig default rate; PrepareThread
        // may lower the rate afterwards.
        int sampleRate = (new AacEncoderConfig()).sampleRate;
        audioRenderer = new AudioPlayer(sampleRate, 2);
    }

    private void releaseRenderers() {
        if (videoRenderer != null) {
            videoRenderer.release();
            videoRenderer = null;
        }
        if (audioRenderer != null) {
            audioRenderer.stop();
            audioRenderer = null;
        }
    }

    /**
     * Clears the listeners, renderers, background track, clip and prepared flag; runs when the
     * play thread ends and from release().
     */
    private synchronized void releaseFromThread() {
        currentProcessor = null;
        onEndListener = null;
        onStateListener = null;
        releaseRenderers();

        if (glRenderer != null) {
            glRenderer.release();
            glRenderer = null;
        }
        clipPath = null;
        clipRect = null;
        processThread = null;
        prepared = false;
    }

    /**
     * Rereads the volume value and pushes it to every processor, and refreshes the background
     * track's volumes.
     */
    public void refreshVolume() {
        if (glRenderer != null) {
            glRenderer.updateVolumes();
        }
        timeBase = AudioUtil.getVolumeOrigin();
        synchronized (processors) {
            for (Object video : processors) {
                ((VideoReProcessor) video).setVolume(timeBase);
            }
        }
    }

    public void pausePlayback() {
        // Does nothing until playback has picked a processor.
        if (currentProcessor == null)
            return;

        if (videoRenderer != null) {
            // The canvas is detached before pausing; resumePlayback reattaches it through
            // setCanvas.
            videoRenderer.setCanvas(null, null);
            videoRenderer.pause();
        }

        currentProcessor.pause();

        if (glRenderer != null)
            glRenderer.pause();
    }

    private Runnable prepareCallback = null;

    public void prepare() {
        // Returns early when already prepared, or when a preparation is pending or running.
        if (prepared)
            return;

        if (prepareCallback != null) {
            return;
        }

        if (prepareThread != null)
            return;

        // The runnable starts PrepareThread and clears prepareCallback; it runs at once on the
        // caller's thread.
        prepareCallback = new Runnable() {

            @Override
            public void run() {
                prepareThread = new PrepareThread();
                prepareThread.start();
                prepareCallback = null;
            }
        };

        prepareCallback.run();

    }

    /**
     * Processors are released before the renderers they write into.
     */
    public void release() {
        releaseAllProcessors();
        releaseFromThread();
    }

    public void stopProcessors() {
        releaseAllProcessors();
    }

    public void resumePlayback() {
        if (currentProcessor == null)
            return;

        // Reattaches the canvas that pausePlayback detached.
        setCanvas(canvas);

        currentProcessor.reset();
        if (glRenderer != null)
            glRenderer.resume();
        if (videoRenderer != null)
            videoRenderer.resume();

    }

    public void resetGlRenderer() {
        if (glRenderer != null) {
            glRenderer.release();
            glRenderer.reset();
            glRenderer.awaitDecodeReady();
        }
    }

    public synchronized void seekTo(long timeUs) {
        VideoReProcessor pp = null;
        long start = 0;
        long end = 0;
        // Finds the target processor the same way getFrameBitmap does, with start holding its
        // offset on the timeline.
        for (Object p : processors) {
            start = end;
            end += ((VideoReProcessor) p).getScaledDuration();
            ((VideoReProcessor) p).getDuration();
            if (end >= timeUs) {
                pp = (VideoReProcessor) p;
                break;
            }
        }

        if (pp != null) {
            // Switching sources releases the current one and restarts every processor handed out
            // so far, so ProcessThread can pick up from the target.
            if (!pp.equals(currentProcessor)) {
                int index = processors.indexOf(pp);
                if (currentProcessor != null) {
                    currentProcessor.release();
                }
                // restart every processor already handed out so playback can resume from the target one
                for (int i = 0; i <= currentIndex; i++) {
                    VideoReProcessor curPp = (VideoReProcessor) processors.get(i);
                    curPp.release();
                    curPp.restart();
                    if (rangeMode)
                        curPp.setClipRange(rangeMode);
                }
                // Set one below the target so the next getNextProcessor call returns it.
                currentIndex = index - 1;
            }

            long timeRemain = timeUs - start;
            if (videoRenderer != null)
                videoRenderer.seekTo(start * 1000);

            if (audioRenderer != null)
                audioRenderer.setTimestampUs(start * 1000);

            LogUtil.logError("MultiVideoPreviewPlayer", "############ player seekto " + timeUs + ", next index " + currentIndex + ", offset " + start);
            // The offset inside the source is scaled by its speed; 1,000,000 µs into a source at
            // speed 2 seeks to 2,000,000 in that source.
            pp.seekTo((long) (timeRemain * pp.getSpeed()));
        }

        // Builds a fresh background track on every seek when videoSource is set, then seeks it to
        // the full timeline position.
        createGlRendererFromThread();
        if (glRenderer != null) {
            glRenderer.seek(timeUs);
        }
    }

    /**
     * Drops any existing background track; a new one is built at the next prepare or seek.
     */
    public synchronized void setVideoSource(DisplayItem info) {
        videoSource = info;
        if (glRenderer != null) {
            glRenderer.release();
            glRenderer = null;
        }
    }

    /**
     * Stored as well so initRenderersFromThread applies them to a renderer built later.
     */
    public void setClip(RectF clipRect, Path clipPath) {
        if (videoRenderer != null)
            videoRenderer.setClip(clipRect, clipPath);
        this.clipRect = clipRect;
        this.clipPath = clipPath;
    }

    public void setDestResolution(VideoResolution what) {
        if (what != null) {
            destWidth = what.width;
            destHeight = what.height;
            destBitrate = what.bitrate;
            LogUtil.logDebug("MultiVideoPreviewPlayer", "setDestResolution width " + destWidth + ", height " + destHeight + ", bitrate " + destBitrate);
        }
    }

    public void setDisplaySurface(SurfaceTexture what, int width, int height) {
        LogUtil.logError("MultiVideoPreviewPlayer", "setDisplaySurface surfaceTexture " + what + ", layoutWidth " + width + ", layoutHeight" + height);
        // Layout size changes only for positive values; a null surface or disabled video leaves
        // the surface unchanged.
        if (width > 0 && height > 0) {
            layoutWidth = width;
            layoutHeight = height;
        }

        if (what == null || !videoEnabled)
            return;
        surfaceTexture = what;
        if (videoRenderer != null) {
            videoRenderer.setSurfaceTexture(surfaceTexture);
            if (destWidth > 0) {
                updateViewport(destWidth, destHeight);
            }
        }

    }

    /**
     * Fits the target size into the layout keeping its aspect ratio, using the larger scale
     * factor. A 1920x1080 target in a 1080x1920 layout gives scalex 1.78 and scaley 0.56, so the
     * display is 1080 wide and 607 high.
     */
    private void updateViewport(int destWidth, int destHeight) {
        if (videoRenderer == null)
            return;
        float scalex = (float) destWidth / layoutWidth;
        float scaley = (float) destHeight / layoutHeight;
        float scalecomm;
        if (scalex > scaley) {
            scalecomm = scalex;
            displayWidth = layoutWidth;
            displayHeight = (int) (destHeight / scalecomm);
        } else {
            scalecomm = scaley;
            displayHeight = layoutHeight;
            displayWidth = (int) (destWidth / scalecomm);
        }
        videoRenderer.setDisplaySize(displayWidth, displayHeight);

    }

    public void setOnEndListener(OnEndListener onEndListener) {
        this.onEndListener = onEndListener;
    }

    public void setOnPrepareListener(OnPrepareListener onPrepareListener) {
        this.onPrepareListener = onPrepareListener;
    }

    public void setOnSourceChangeListener(OnSourceChangeListener listener) {
        this.onSourceChangeListener = listener;
    }

    public void setOnPreparedListener(OnPreparedListener onPreparedListener) {
        this.onPreparedListener = onPreparedListener;
    }

    public void setOnStateListener(OnStateListener onStateListener) {
        this.onStateListener = onStateListener;
    }

    public void setRangeMode(boolean rangeMode) {
        this.rangeMode = rangeMode;
    }

    /**
     * Needs the audio renderer for the target format. Replaces any existing track with a looping
     * one, waits until it can decode, and sets it as audio mixer on every processor.
     */
    private synchronized void createGlRendererFromThread() {
        if (audioRenderer == null)
            return;
        if (videoSource != null) {
            if (glRenderer != null) {
                glRenderer.release();
            }
            glRenderer = new BackgroundMusicProcessor(videoSource);
            glRenderer.setTargetFormat(audioRenderer.getChannelCount(), audioRenderer.getSampleRate());
            glRenderer.setLoop(true);
            glRenderer.awaitDecodeReady();

            for (Object p : processors) {
                ((VideoReProcessor) p).setAudioMixer(glRenderer);
            }
        }

    }

    /**
     * Finds the processor containing timeUs and sets its end relative to its own start; later
     * processors keep their ends.
     */
    public synchronized void setEndTime(long timeUs) {
        VideoReProcessor pp = null;
        long start = 0;
        long end = 0;
        for (Object p : processors) {
            start = end;
            end += ((VideoReProcessor) p).getScaledDuration();
            if (end >= timeUs) {
                pp = (VideoReProcessor) p;
                break;
            }
        }
        if (pp != null) {
            pp.setEndTimestamp(timeUs - start);
        }
    }
}
