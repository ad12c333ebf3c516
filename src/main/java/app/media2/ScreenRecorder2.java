/*
 * Records the screen to MP4 with an AVC encoder that takes its frames from a Surface, muxing them
 * with optional audio from an AudioEncoder. release() checks the save location and free space,
 * resets the per-session fields, sets state 1, then prepares audio and video on a background
 * thread; prepareMuxer moves state to 2. start() needs state 2, sets state 3, starts audio,
 * launches the encoding thread and polls free space every second. stop() raises the stopped flag;
 * the encoding thread then leaves its loop and calls finish, which releases everything and reports
 * through the listener. The muxer starts only once the tracks it needs have been added.
 */
package app.media2;

import app.document.DocumentRWUtil;
import app.util2.AndroidVersion;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.provider.Settings;
import android.view.Surface;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import app.capture.CaptureListener;
import app.capture.RecordCallback;
import app.capture.VideoResolution;
import app.item.FileItem2;
import app.item.RemoteException2;
import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import app.util2.PathUtils2;
import app.util2.DisplayUtil;
import app.util2.FileUtils;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ToastUtils;

public abstract class ScreenRecorder2 extends RecorderBase {

    /**
     * Presentation time of the first written video sample. It is subtracted so the video timeline
     * starts at zero, and start() resets it.
     */
    private long startTimeOffset;

    protected RecordCallback listener ;
    protected CaptureListener callback;

    /**
     * Set by stop() or by a failure on the encoding thread, and polled by the encoding loop.
     */
    protected AtomicBoolean stopped = new AtomicBoolean(false);

    protected Surface inputSurface;

    protected int videoWidth;
    protected int videoHeight;
    protected int densityDpi;
    protected int bitRate;

    protected MediaCodec encoder;
    /**
     * The encoder is started lazily on the encoding thread, on the first loop pass after the audio
     * gate.
     */
    private boolean encoderStarted = false;
    protected MediaMuxer muxer;
    protected boolean muxerStarted = false;
    /**
     * -1 means the track is not added yet; release() resets both indexes for each session.
     */
    protected int videoTrackIndex = -1;
    protected int audioTrackIndex = -1;
    protected MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    /**
     * Created on the constructing thread, which must therefore have a Looper; spaceChecker and
     * callbackPoller run on that thread.
     */
    protected Handler handler = new Handler();
    /**
     * Refreshed from callback.isReady() by callbackPoller, and read when audio preparation fails.
     */
    private boolean hasAudioSource = true;

    private long startTime = 0;
    private long duration = 0;

    private AudioEncoder audioRecorder = null;
    private MediaFormat audioFormat = null;
    private MediaFormat videoFormat = null;

    /**
     * Acts both as the lock for adding tracks and as the gate the encoding thread waits on until
     * the audio format arrives.
     */
    private ConditionVariable trackReady = new ConditionVariable();
    private boolean audioEnabled = false;
    private boolean muxerEnabled = true;

    /**
     * savedShowTouches holds the system value read at start(), and releaseAll restores it only if
     * showTouchesEnabled was set.
     */
    private boolean savedShowTouches = false;
    private boolean showTouchesEnabled = false;

    /**
     * tempPath is the record-dir file used when the target is a document path. needsRename means
     * the muxer could not be redirected, so the data stays at tempPath; otherwise releaseAll
     * deletes tempPath.
     */
    private String tempPath = null;
    private boolean needsRename = false;

    private void setShowTouches(boolean show) {
        try {
            // Writing a system setting needs the settings-write permission; any exception,
            // including a refusal, is only printed.
            Settings.System.putInt(FooApp.context.getContentResolver(), "show_touches", show ? 1 : 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public ScreenRecorder2(String path) {
        super(path);

        // Sets mono input on the shared AudioRecorder before wrapping it in this recorder's
        // AudioEncoder.
        AudioRecorder recorder = AudioRecorder.getInstance();
        recorder.setChannelConfig(AudioFormat.CHANNEL_IN_MONO);

        audioRecorder = new AudioEncoder(recorder);
    }

    private boolean isShowTouches() {
        try {
            return Settings.System.getInt(FooApp.context.getContentResolver(), "show_touches", 0) == 1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    private void writeOutputBuffer(int outputBufferIndex) {
        ByteBuffer buffer;
        // API 21 and later fetch the buffer by index, while older devices index the output buffer
        // array.
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP) {
            buffer = encoder.getOutputBuffer(outputBufferIndex);
        } else {
            buffer = encoder.getOutputBuffers()[outputBufferIndex];
        }

        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            // The codec config data was pulled out and fed to the muxer when we got
            // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
            bufferInfo.size = 0;
        }


        // A zero size, including codec-config buffers zeroed just above, leaves nothing to write.
        if (bufferInfo.size == 0) {
            buffer = null;
        }

        if (buffer != null) {
            // Zero means not yet set. If the first sample is at 5,000,000 µs it is written at 0,
            // and the next one at 5,033,333 µs is written at 33,333.
            if (startTimeOffset == 0)
                startTimeOffset = bufferInfo.presentationTimeUs;

            bufferInfo.presentationTimeUs -= startTimeOffset;
            // Narrows the buffer to exactly the encoded payload before handing it to the muxer.
            buffer.position(bufferInfo.offset);
            buffer.limit(bufferInfo.offset + bufferInfo.size);
            muxer.writeSampleData(videoTrackIndex, buffer, bufferInfo);
        }
    }

    private void configureEncoder() throws IOException {
        // Set some properties.  Failing to specify some of these can cause the MediaCodec
        // configure() call to throw an unhelpful exception.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoWidth, videoHeight);
        // The surface colour format is used because frames arrive through inputSurface rather than
        // through input byte buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1); // 1 seconds between I-frames
        encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface must be created after configure() and before the encoder is started.
        inputSurface = encoder.createInputSurface();
    }

    /**
     * Called both from the encoding thread when the video format arrives and from the audio
     * listener when the audio format arrives. The lock on trackReady serialises the two addTrack
     * calls, and the muxerStarted check makes later calls no-ops.
     */
    private void tryAddTracks() {
        if (muxerStarted)
            return;

        synchronized (trackReady) {
            // The video track is added only when muxing is enabled, and each index is assigned
            // once.
            if (muxerEnabled && videoTrackIndex < 0 && videoFormat != null) {
                LogUtil.logDebug("BaseScreenRecorder", "output format: " + videoFormat.toString());
                videoTrackIndex = muxer.addTrack(videoFormat);
            }

            if (audioTrackIndex < 0 && audioFormat != null) {
                audioTrackIndex = muxer.addTrack(audioFormat);
            }

            startMuxerIfReady();
        }
    }

    /**
     * When disabled, prepareVideo and startEncodingThread return at once, and startMuxerIfReady
     * may start the muxer for audio alone.
     */
    public void setMuxerEnabled(boolean enabled) {
        muxerEnabled = enabled;
    }

    protected Surface getInputSurface() {
        return inputSurface;
    }

    protected abstract boolean initAudio();

    protected abstract boolean stopAudio();

    /**
     * Resets state to 0 and tells the listener before tearing down the encoder, the muxer and
     * audio.
     */
    protected void onError() {
        ToastUtils.show(StringResources.task_fail, Toast.LENGTH_LONG);
        this.state = 0;
        if (listener != null)
            listener.onStop();
        releaseAll();
    }

    /**
     * For a document path the muxer first writes to a record-dir file of the same name, for
     * example a document "…/clip.mp4" goes to record dir + "/clip.mp4". setMuxerOutput then tries
     * to move the native output onto the document's descriptor; if that fails, needsRename leaves
     * the data at tempPath. On success the state becomes 2 (prepared).
     */
    protected boolean prepareMuxer() {
        try {
            String outputPath = path;
            boolean usedStorageFallback = false;
            if (PathUtils2.isDocumentPath(path)) {
                usedStorageFallback = true;
                outputPath = resolveStoragePath(path);
                tempPath = outputPath;
                String dirPath = PathUtils2.getParentPath(path);
                // The document's own parent directory must exist; if it cannot be ensured, a toast
                // names it and onError runs.
                if (!FileUtils.ensureDirectory(dirPath)) {
                    ToastUtils.show(ResourceUtil.getString(StringResources.setting_def_save_location) + "," + ResourceUtil.getString(StringResources.file_no_exist) + ":" + dirPath, Toast.LENGTH_LONG);
                    this.onError();
                    return false;
                }
                FileUtils.ensureDirectory(PathUtils2.getParentPath(outputPath));
            }

            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            if (usedStorageFallback && !RecorderBase.setMuxerOutput(muxer, path)) {
                needsRename = true;
            }
            this.state = 2;
            if (listener != null)
                listener.onRelease();
            return true;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            ToastUtils.show(StringResources.task_fail, Toast.LENGTH_LONG);
            this.onError();
            return false;
        }
    }

    /**
     * Sets state 0 and releases all resources before notifying. The listener gets
     * onSaved(tempPath, path) when the data stayed at the temporary file, and otherwise
     * onTimeUpdate(duration).
     */
    protected void finish(long duration) {
        this.state = 0;
        releaseAll();
        if (listener != null) {
            if (tempPath != null && needsRename) {
                listener.onSaved(tempPath, path);
            } else {
                listener.onTimeUpdate(duration);
            }
        }
    }

    /**
     * Video dimensions follow the display orientation. For example, with vr 720x1280 and a
     * landscape display of 2340x1080, width is not less than height, so the video becomes
     * 1280x720.
     */
    protected boolean prepareVideo() {
        if (!this.muxerEnabled) return true;
        try {
            DisplayUtil.DisplayInfo displayInfo = DisplayUtil.getDisplayInfo(FooApp.context);
            int displayWidth = displayInfo.width;
            int displayHeight = displayInfo.height;
            densityDpi = displayInfo.densityDpi;

            VideoResolution vr = VideoResolution.getCurrentResolution();
            videoWidth = displayWidth < displayHeight ? vr.width : vr.height;
            videoHeight = displayWidth < displayHeight ? vr.height : vr.width;
            bitRate = vr.bitrate;

            configureEncoder();

            if (!initAudio()) {
                onError();
            }


            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            onError();
            return false;
        }
    }

    /**
     * Teardown order: stop audio encoding, release the video encoder, stop and release the muxer,
     * restore show-touches, stop audio, then drop the temporary file. The muxer's stop error, for
     * example when it never started, is caught so release still runs. Setting muxer to null makes
     * repeated calls skip that block, and the method is synchronized so concurrent callers run one
     * at a time.
     */
    protected synchronized void releaseAll() {

        if (audioRecorder != null) {
            try {
                audioRecorder.stop();
            } catch (IllegalStateException e) {
            }
        }

        releaseEncoder();
        if (muxer != null) {
            try {
                muxer.stop();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    muxer.release();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                muxer = null;
            }
        }

        if (showTouchesEnabled) {
            setShowTouches(savedShowTouches);
            showTouchesEnabled = false;
        }
        stopAudio();

        // tempPath is kept only when needsRename is set, because finish hands it to the listener.
        if (tempPath != null && !needsRename) {
            FileUtils.deletePathRecursive(tempPath);
        }

    }

    /**
     * Stop and release each swallow IllegalStateException, such as a stop on an encoder that was
     * configured but never started. The field is null afterwards so repeated calls do nothing.
     */
    protected void releaseEncoder() {
        if (encoder != null) {
            try {
                encoder.stop();
            } catch (IllegalStateException e) {
            }

            try {
                encoder.release();

            } catch (IllegalStateException e) {

            }
            encoder = null;
        }
    }

    protected void startAudio() {
        if (audioEnabled) {
            audioRecorder.start();
        }
    }

    protected void startMuxerIfReady() {
        if (muxerStarted)
            return;

        // The muxer starts in three cases: audio off and the video track added; audio on and both
        // tracks added; or audio on with muxing disabled.
        if ((!audioEnabled && videoTrackIndex >= 0) || (audioEnabled && videoTrackIndex >= 0 && audioTrackIndex >= 0) || (audioEnabled && !muxerEnabled)) {
            // Wall-clock start of muxing, later used to compute duration.
            startTime = System.currentTimeMillis();
            muxer.start();
            muxerStarted = true;
        }
    }

    protected void startEncodingThread() {
        if (!this.muxerEnabled) return;
        // Drains the encoder until stopped is set; the finally block always finishes the session
        // and triggers a media scan.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    state = 3;
                    while (!stopped.get()) {
                        // With audio enabled and no audio track yet, the gate is closed and the
                        // thread waits until the audio listener's onFormatChanged opens it.
                        synchronized (trackReady) {
                            if (audioEnabled && audioTrackIndex < 0) {
                                trackReady.close();
                                trackReady.block();
                            }
                        }
                        // The encoder starts only after the gate, so video output begins once the
                        // audio track exists.
                        if (!encoderStarted) {
                            encoder.start();
                            encoderStarted = true;
                        }

                        // Waits up to 10,000 µs (10 ms) for an encoded buffer.
                        int outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, 10000);

                        if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            // should happen before receiving buffers, and should only happen once
                            videoFormat = encoder.getOutputFormat();
                            tryAddTracks();
                        } else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            // no output available yet
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                            }
                        } else if (outputBufferIndex >= 0 && muxerStarted) {
                            writeOutputBuffer(outputBufferIndex);
                            encoder.releaseOutputBuffer(outputBufferIndex, false);
                        }
                    }

                    // Elapsed wall-clock milliseconds since the muxer started.
                    duration = System.currentTimeMillis() - startTime;

                } catch (Throwable ex) {
                    ex.printStackTrace();
                    ToastUtils.show(StringResources.task_fail, Toast.LENGTH_LONG);
                    stopped.set(true);
                    if (listener != null)
                        listener.onStop();
                } finally {
                    finish(duration);

                    try {
                        FileItem2 fi = FileItem2.create(path);
                        // Only a cached output item with a positive size triggers the media
                        // scanner broadcast for the path.
                        if (fi.loadFromCache()) {
                            if (fi.getSize() > 0)
                                FooApp.context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }).start();

    }

    /**
     * Reschedules itself every 1000 ms while state is 3. When free space drops below the threshold
     * it shows either a write-failure toast or a low-space toast, then stops recording.
     */
    private Runnable spaceChecker = new Runnable() {

        @Override
        public void run() {
            if (state != 3)
                return;

            if (!hasEnoughSpace()) {

                if (!canWriteOutput())
                    ToastUtils.show(StringResources.task_fail, Toast.LENGTH_LONG);
                else
                    ToastUtils.show(StringResources.no_enough_space, Toast.LENGTH_LONG);
                stop();
                return;
            }

            handler.postDelayed(spaceChecker, 1000);
        }
    };

    /**
     * Posted two seconds after prepareAudio begins and removed if audio preparation succeeds.
     */
    private Runnable callbackPoller = new Runnable() {

        @Override
        public void run() {
            if (callback != null)
                hasAudioSource = callback.isReady();
        }
    };

    @Override
    public boolean isRecording() {
        return state == 3;
    }

    @Override
    public void setCallback(CaptureListener callback) {
        this.callback = callback;
    }

    /**
     * Prepares a session and is ignored unless state is 0. If the save location has no mount root
     * or space is short, a toast is shown and state stays 0.
     */
    @Override
    public void release() {
        if (state >= 1)
            return;


        FileUtils.ensureDirectory(PathUtils2.getRecordDir());
        String savePath = AppSettings2.getInstance().getStringPref("s_record_location", PathUtils2.getRecordDir());
        // Storage volumes are refreshed only when the saved location differs from the default
        // record dir.
        if (!PathUtils2.isSamePath(savePath, PathUtils2.getRecordDir())) {
            DocumentRWUtil.updateStorageVolumes();
            DocumentRWUtil.updateStorageVolumes();
        }
        if (PathUtils2.findMountRoot(savePath) == null) {
            ToastUtils.show(ResourceUtil.getString(StringResources.setting_def_save_location) + "," + ResourceUtil.getString(StringResources.file_no_exist) + ":" + savePath, Toast.LENGTH_LONG);
            return;
        }

        if (!hasEnoughSpace()) {
            ToastUtils.show(StringResources.no_enough_space, Toast.LENGTH_LONG);
            return;
        }

        this.duration = 0;
        muxerStarted = false;

        videoTrackIndex = -1;
        audioTrackIndex = -1;
        audioFormat = null;
        videoFormat = null;

        hasAudioSource = true;

        needsRename = false;
        tempPath = null;
        // Audio is taken from the saved preference at the start of each session.
        audioEnabled = AppSettings2.getInstance().isScreenRecordAudio();
        this.state = 1;
        stopped.set(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A failed prepareAudio aborts only when a listener is set; without one, video
                // preparation still runs.
                if (!prepareAudio() && listener != null) {
                    ToastUtils.show(StringResources.task_fail, Toast.LENGTH_LONG);
                    onError();
                    return;
                }

                if (!prepareVideo()) {
                    onError();
                }
            }
        }).start();
    }

    @Override
    public void setConfig(RecordCallback configListener) {
        this.listener = configListener;
    }

    @Override
    public RecordCallback getConfig() {
        return listener;
    }

    /**
     * Refused while recording or when no microphone is available. Otherwise the choice is saved to
     * settings and applied.
     */
    @Override
    public boolean setAudioEnabled(boolean enable) {
        if (state == 3)
            return false;

        if (!AudioRecorder.micAvailable) {
            ToastUtils.show(StringResources.screenrecorder_audio_prepare_failed, Toast.LENGTH_LONG);
            return false;
        }


        AppSettings2.getInstance().setScreenRecordAudio(enable);
        audioEnabled = enable;
        return true;
    }

    @Override
    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    @Override
    public void start() {
        // Only a prepared recorder (state 2) can start.
        if (state != 2)
            return;


        startTimeOffset = 0;
        encoderStarted = false;
        showTouchesEnabled = AppSettings2.getInstance().getBoolean("screen_record_show_touches", false);
        // The current system value is read before any change so releaseAll can put it back.
        savedShowTouches = isShowTouches();
        if (showTouchesEnabled) {
            setShowTouches(true);
        }

        this.state = 3;
        // The first free-space check runs one second after start.
        handler.postDelayed(spaceChecker, 1000);
        if (listener != null)
            listener.onStart();
        startAudio();
        startEncodingThread();
    }

    @Override
    public void stop() {
        // A prepared but unstarted session finishes at once with duration 0; a running one is
        // finished by the encoding thread when it sees stopped.
        if (state == 2)
            finish(0);

        stopped.set(true);
        handler.removeCallbacks(spaceChecker);
    }
    @Override
    public boolean prepareAudio() {
        // If preparation fails, the poller stays scheduled, but the hasAudioSource check below
        // uses the value current at that moment.
        this.handler.postDelayed(this.callbackPoller, 2000);
        // With no microphone, the capture callback is cancelled before the encoder is prepared.
        if (callback != null && !AudioRecorder.micAvailable)
            callback.cancel();
        boolean ret = audioRecorder.prepare();
        if (!ret) {
            if (!hasAudioSource && callback != null)
                callback.setActive(true);
            return ret;
        }
        handler.removeCallbacks(callbackPoller);
        // onFormatChanged stores the audio format, adds tracks and opens the gate the encoding
        // thread waits on. onData drops samples that arrive before the muxer starts.
        audioRecorder.setListener(new AudioEncoder.EncoderListener() {
            @Override
            public void onFormatChanged(MediaFormat outputFormat) {
                audioFormat = outputFormat;
                tryAddTracks();
                trackReady.open();
            }

            @Override
            public void onData(ByteBuffer buffer, MediaCodec.BufferInfo info) {
                if (muxerStarted)
                    muxer.writeSampleData(audioTrackIndex, buffer, info);
            }
        });
        return true;
    }

    @Override
    public void resetVideo() {
        // Only a prepared session (state 2) with muxing enabled rebuilds the encoder, recomputing
        // the size for the current orientation and resolution.
        if (!this.muxerEnabled || state != 2)
            return;
        try {
            releaseEncoder();

            DisplayUtil.DisplayInfo displayInfo = DisplayUtil.getDisplayInfo(FooApp.context);
            int displayWidth = displayInfo.width;
            int displayHeight = displayInfo.height;
            VideoResolution vr = VideoResolution.getCurrentResolution();

            videoWidth = displayWidth < displayHeight ? vr.width : vr.height;
            videoHeight = displayWidth < displayHeight ? vr.height : vr.width;
            bitRate = vr.bitrate;
            configureEncoder();
            if (!initAudio())
                onError();

            LogUtil.logDebug("BaseScreenRecorder", "###########resetVideoResource " + vr.width + " " + vr.height);
        } catch (Exception ex) {
            ex.printStackTrace();
            ToastUtils.show(StringResources.task_fail, Toast.LENGTH_LONG);
            onError();
        }
    }

}
