/*
 * Records the screen into an MPEG-4 file: a MediaProjection virtual display draws into the input
 * surface of an AVC encoder, and an optional audio encoder adds a second track. `release()` runs
 * first: it checks the save location and free space, then prepares audio and obtains a projection
 * on a worker thread. `prepareVideo` sizes and configures the encoder, creates the muxer and moves
 * to PREPARED. `start()` creates the virtual display and launches a thread that drains the encoder
 * until `stopRequested` is set. The muxer starts only after every needed track format is known,
 * and the `audioGate` ConditionVariable holds the drain loop until audio is ready and while
 * paused. The inherited `state` field and the timestamp fields are shared between the main
 * handler, the recording thread and the audio encoder callback.
 */
package app.media2;

import app.document.DocumentRWUtil;
import app.util2.AndroidVersion;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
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

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import app.capture.CaptureListener;
import app.capture.MediaProjectManager;
import app.capture.RecordCallback;
import app.capture.VideoResolution;
import app.item.FileItem2;
import app.item.RemoteException2;
import app.source.LocalFile;
import app.util2.PathUtils2;
import app.util2.DeviceUtils;
import app.util2.DisplayUtil;
import app.util2.FileLogger;
import app.util2.FileUtils;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ToastUtils;

public class ScreenRecorder3 extends RecorderBase {
    /**
     * Not final and static, so `setFrameRate` changes it for every instance; it is read only when
     * `configureEncoder` builds the format, so a change applies from the next encoder
     * configuration.
     */
    private static int FRAME_RATE = 30;
    /**
     * Wait passed to dequeueOutputBuffer, in microseconds, so each drain call blocks at most 10
     * ms.
     */
    private static final long TIMEOUT_US = 10000;
    /**
     * The states are numbered in lifecycle order; `release()` relies on this ordering through its
     * `state >= STATE_PREPARING` check.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_RECORDING = 3;
    private static final int STATE_PAUSED = 4;
    private static final String TAG = "FVScreenRecorder";

    /**
     * The video size feeds the encoder format and the display size feeds createVirtualDisplay;
     * `computeVideoSize` sets both pairs to the same values, but `setDestSize` changes only the
     * video pair.
     */
    protected int videoWidth, displayWidth;
    protected int videoHeight, displayHeight;
    protected int dpi;

    protected int bitRate;
    protected MediaProjection mediaProjection;
    /**
     * Written on the main thread by `stop()` and on the recording thread on failure, and read by
     * the drain loop, hence atomic.
     */
    protected AtomicBoolean stopRequested = new AtomicBoolean(false);
    /**
     * Built with the no-argument constructor, so it binds to the looper of the thread that
     * constructs the recorder; that thread must have a looper, and every delayed runnable here
     * runs on it.
     */
    protected Handler handler = new Handler();

    protected MediaProjectManager projectionManager;
    private MediaMuxer muxer;
    private MediaCodec encoder;
    private Surface inputSurface;
    private VirtualDisplay virtualDisplay;
    private MediaFormat outputFormat = null;
    private boolean encoderStarted = false;
    private boolean muxerStarted = false;
    /**
     * A value of -1 means the track has not been added to the muxer yet; `start()` resets both
     * indices before each recording.
     */
    private int videoTrack = -1;
    private int audioTrack = -1;
    /**
     * A value of zero means the first video timestamp has not been seen yet; video timestamps are
     * rebased to it, while audio timestamps are used as the encoder delivers them.
     */
    private long firstPresentationTimeUs;
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * Selects the 600 ms start path and whether the 2 s and 90 s projection timers are armed;
     * `projectionTimeoutRunnable` overwrites it with the listener's readiness.
     */
    private boolean firstStart = true;
    private Runnable startRunnable = null;
    private CaptureListener listener;
    private RecordCallback stateListener;
    private long startTimeMs = 0;
    private long durationMs = 0;
    private AudioEncoder audioRecorder = null;
    private AudioRecorder audioCapture = null;
    private MediaFormat audioFormat = null;
    /**
     * Serves two roles: its monitor guards track registration, and as a gate it is closed while
     * waiting for audio or while paused, then opened by the audio format callback,
     * `startRecording` or `stop`.
     */
    private ConditionVariable audioGate = new ConditionVariable();

    private long pauseStartNanos;
    /**
     * Total paused time in microseconds, accumulated by the drain loop and subtracted from every
     * later video and audio timestamp.
     */
    private long pauseDurationUs;
    private boolean recordAudio = false;

    /**
     * The device value captured in `prepareVideo`; `cleanup` restores only the values 0 or 1, and
     * any other value leaves the system setting as the recording left it.
     */
    private int showTouchesSetting = 0;
    private boolean showTouches = false;

    /**
     * Set only when the target is a document path and is resolved to a real file path; `cleanup`
     * deletes it unless `fallbackSave` is set, in which case `finish` reports it through
     * `onSaved`.
     */
    private String savedPath = null;
    private boolean fallbackSave = false;
    private long lastAudioWriteTime;
    private long lastVideoWriteTime;

    /**
     * The last timestamps written per track; after a pause adjustment, a sample whose timestamp is
     * not later than these is dropped so the muxer never receives time going backwards.
     */
    private long lastVideoPresentUs;
    private long lastAudioPresentUs;
    private boolean internalAudio = false;

    /**
     * Runs every second on the handler while recording and reschedules itself while space remains.
     * Once space runs out, it shows a toast that depends on whether the output is still writable,
     * then stops the recording.
     */
    private Runnable stopCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (state != STATE_RECORDING)
                return;
            if (hasEnoughSpace()) {
                handler.postDelayed(stopCheckRunnable, 1000);
                return;
            }
            if (canWriteOutput()) {
                ToastUtils.show(StringResources.no_enough_space, Toast.LENGTH_LONG);
            } else {
                ToastUtils.show(StringResources.task_fail, Toast.LENGTH_LONG);
            }
            stop();
        }
    };

    /**
     * Writes the system "show_touches" value as 1 or 0; any exception is printed and otherwise
     * ignored.
     */
    private void setShowTouches2(boolean show) {
        try {
            int value = show ? 1 : 0;
            Settings.System.putInt(FooApp.context.getContentResolver(), "show_touches", value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the result of the capture request. The listener removes itself on a later handler
     * turn, so it acts once per request. It cancels the 90 s reset and fails on a null projection.
     * In the paused state it rebuilds the video pipeline; otherwise it runs `prepareVideo` on a
     * new thread after 600 ms.
     */
    private MediaProjectManager.ProjectionListener projectionCallback = new MediaProjectManager.ProjectionListener() {
        @Override
        public void onProjectionReady(MediaProjection projection) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    projectionManager.removeProjectionListener(projectionCallback);
                }
            });
            handler.removeCallbacks(resetRunnable);
            if (projection == null) {
                fail(null);
                return;
            }
            mediaProjection = projection;
            handler.removeCallbacks(projectionTimeoutRunnable);

            if (state == STATE_PAUSED) {
                restartVideo();
                return;
            }
            startRunnable = new Runnable() {
                @Override
                public void run() {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            prepareVideo();
                        }
                    }).start();
                }
            };
            if (firstStart) {
                int delay = 600;
                LogUtil.logError(TAG, "###########setUpVirtualDisplay delay " + delay);
                handler.postDelayed(startRunnable, delay);
            } else {
                if (listener != null) {
                    listener.setActive(true);
                }
                handler.postDelayed(startRunnable, 600);
            }
        }
    };

    /**
     * Reads the buffer described by the shared `bufferInfo` that `dequeueOutputBuffer` just
     * filled. Example: if the first buffer's timestamp is 5,000,000 µs, that value is stored and
     * the buffer is written at 0. A later buffer at 8,000,000 µs becomes 3,000,000, and with
     * 1,000,000 µs paused it becomes 2,000,000. It is dropped if the last written video timestamp
     * was 2,000,000 or more.
     */
    private void writeVideoBuffer(int index) {
        ByteBuffer encodedData = encoder.getOutputBuffer(index);
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            // The codec config data was pulled out and fed to the muxer when we got
            // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
            bufferInfo.size = 0;
        }

        if (bufferInfo.size == 0) {
            encodedData = null;
        }
        if (encodedData != null) {
            if (firstPresentationTimeUs == 0) {
                firstPresentationTimeUs = bufferInfo.presentationTimeUs;
            }
            bufferInfo.presentationTimeUs -= firstPresentationTimeUs;
            LogUtil.logDebug(TAG, "########video encodeVideo size=" + bufferInfo.size
                    + ", presentationTimeUs=" + bufferInfo.presentationTimeUs
                    + ", offset=" + bufferInfo.offset
                    + ", mPauseDuration=" + pauseDurationUs);
            if (pauseDurationUs > 0) {
                long adjustedUs = bufferInfo.presentationTimeUs - pauseDurationUs;
                if (adjustedUs <= lastVideoPresentUs) {
                    return;
                }
                bufferInfo.presentationTimeUs = adjustedUs;
            }
            lastVideoPresentUs = bufferInfo.presentationTimeUs;

            // Narrows the buffer to the bytes this sample occupies before handing it to the muxer.
            encodedData.position(bufferInfo.offset);
            encodedData.limit(bufferInfo.offset + bufferInfo.size);

            if (muxerStarted) {
                muxer.writeSampleData(videoTrack, encodedData, bufferInfo);
            }
            lastVideoWriteTime = System.currentTimeMillis();
        }
    }

    /**
     * Runs on a worker thread. When resumed from pause it only restarts recording; otherwise it
     * builds the encoder and muxer. For a document path the muxer first writes to the resolved
     * real path and is then pointed at the document; if redirection fails, `fallbackSave` keeps
     * the real file. Any exception ends in `fail`.
     */
    private boolean prepareVideo() {
        try {
            FileLogger.log("To prepare video");
            if (state == STATE_PAUSED) {
                startRecording();
                return true;
            }
            computeVideoSize();
            configureEncoder();

            if (!isVideoReady()) {
                fail(null);
                return false;
            }

            boolean isCustomPath = false;
            String realPath = path;
            if (PathUtils2.isDocumentPath(path)) {
                isCustomPath = true;
                realPath = RecorderBase.resolveStoragePath(path);
                savedPath = realPath;
            }

            // The existence check uses the parent of the configured path, while the next step
            // separately creates the parent of the resolved path.
            String saveDir = PathUtils2.getParentPath(path);
            if (!FileUtils.ensureDirectory(saveDir)) {
                String msg = ResourceUtil.getString(StringResources.setting_def_save_location) + "," + ResourceUtil.getString(StringResources.file_no_exist) + ":" + saveDir;
                fail(msg);
                return false;
            }

            FileUtils.ensureDirectory(PathUtils2.getParentPath(realPath));

            muxer = new MediaMuxer(realPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            if (isCustomPath) {
                if (!RecorderBase.setMuxerOutput(muxer, path)) {
                    fallbackSave = true;
                }
            }

            // `registerRecorder` adds this recorder as a reference on the projection manager, and
            // `cleanup` later removes it through `releaseProjectionAutoRequest`.
            state = STATE_PREPARED;
            if (stateListener != null) {
                stateListener.onRelease();
            }
            registerRecorder();
            showTouches = AppSettings2.getInstance().getBoolean("screen_record_show_touches", false);
            showTouchesSetting = DeviceUtils.getShowTouches();
            FileLogger.log("Prepare video succeed");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.logStackTrace(e, true);
            fail(null);
        }
        return false;
    }

    /**
     * Returns true only when an existing projection is reused and `prepareVideo` succeeds. Below
     * API 34 a held projection is reused directly; on API 34 and above consent is always requested
     * again. In that case the result arrives later through `projectionCallback`, and this method
     * returns false.
     */
    private boolean requestProjection() {
        mediaProjection = projectionManager.getProjection();
        if (mediaProjection != null && AndroidVersion.getSdkInt() < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return prepareVideo();
        }
        if (listener != null) {
            listener.cancel();
        }
        projectionManager.addProjectionListener(projectionCallback);
        projectionManager.startCaptureActivity();
        // Both timers are armed only on a first start: after 2 s readiness is sampled, and if no
        // projection arrives within 90 s the recorder returns to idle.
        if (firstStart) {
            handler.postDelayed(projectionTimeoutRunnable, 2000);
            handler.postDelayed(resetRunnable, 90 * 1000);
        }

        return false;
    }

    private Runnable projectionTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                firstStart = listener.isReady();
            }
        }
    };

    private Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            state = STATE_IDLE;
            if (stateListener != null) {
                stateListener.onStop();
            }
        }
    };

    /**
     * Maps the chosen resolution onto the display's orientation and keeps the display's aspect
     * ratio. Example: a 1080x2316 portrait display with a 720x1280 preset gives width 720 and
     * scale 0.6667. Since 1280/2316 differs from that scale, the height becomes 1544, rounded down
     * to a multiple of ten: 1540.
     */
    private void computeVideoSize() {
        DisplayUtil.DisplayInfo dinfo = DisplayUtil.getDisplayInfo(FooApp.context);
        VideoResolution vr = VideoResolution.getCurrentResolution();
        videoWidth = dinfo.width < dinfo.height ? vr.width : vr.height;
        float sr = videoWidth / (float) dinfo.width;
        videoHeight = dinfo.width < dinfo.height ? vr.height : vr.width;
        if (sr != (float) videoHeight / (float) dinfo.height) {
            videoHeight = (int) (dinfo.height * sr) / 10 * 10;
        }

        displayWidth = videoWidth;
        displayHeight = videoHeight;
        bitRate = vr.bitrate;
        dpi = dinfo.densityDpi;
    }

    boolean retryFlag = false;

    /**
     * Sets the shared AudioRecorder singleton to mono and wraps it in an AudioEncoder. Capture of
     * played-back audio is enabled only on API 29 and above, and only when the setting asks for
     * it.
     */
    public ScreenRecorder3(String output) {
        super(output);
        projectionManager = MediaProjectManager.getInstance();
        AudioRecorder audioRecorder = AudioRecorder.getInstance();
        audioRecorder.setChannelConfig(AudioFormat.CHANNEL_IN_MONO);
        this.audioRecorder = new AudioEncoder(audioRecorder);
        audioCapture = audioRecorder;
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.Q && AppSettings2.getInstance().getBoolean("s_record_internal_audio_androidq", false)) {
            internalAudio = true;
        }
    }

    // region *** recordprocess ***

    private void cleanup() {
        // Teardown order: stop audio, drop the projection reference, then stop the encoder and
        // release the display before stopping the muxer. A muxer stop failure is logged with the
        // last write times, and release is still attempted in `finally`.
        if (audioRecorder != null) {
            try {
                audioRecorder.stop();
            } catch (Exception e) {
                FileLogger.logException(e);
            }
        }
        audioCapture = null;
        releaseProjectionAutoRequest();
        releaseVideoResources();
        if (muxer != null) {
            try {
                muxer.stop();
            } catch (Exception e) {
                e.printStackTrace();
                FileLogger.log("last Audio write " + lastAudioWriteTime + ", last Video write " + lastVideoWriteTime);
                FileLogger.logException(e);
            } finally {
                try {
                    muxer.release();
                } catch (Exception e) {
                    e.printStackTrace();
                    FileLogger.log("muxer release fail");
                    FileLogger.logException(e);
                }
                muxer = null;
            }
        }

        if (showTouchesSetting == 0) {
            setShowTouches2(false);
        } else if (showTouchesSetting == 1) {
            setShowTouches2(true);
        }

        // Removes the intermediate file once the muxer has written through to the document path;
        // in fallback mode the file is kept as the saved output.
        if (savedPath != null && !fallbackSave) {
            FileUtils.deletePathRecursive(savedPath);
        }
    }

    /**
     * Called from the recording thread when the video format arrives and from the audio callback
     * when the audio format arrives. The lock on `audioGate` makes each track register once and
     * the muxer start once, after every required track is added, which MediaMuxer needs before
     * `start`.
     */
    private void startMuxerIfReady() {
        if (muxerStarted)
            return;

        synchronized (audioGate) {
            if (videoTrack < 0 && outputFormat != null) {
                LogUtil.logDebug(TAG, "output format: " + outputFormat.toString());
                videoTrack = muxer.addTrack(outputFormat);
            }
            if (audioTrack < 0 && audioFormat != null) {
                audioTrack = muxer.addTrack(audioFormat);
            }

            if ((!recordAudio && videoTrack >= 0) || (recordAudio && videoTrack >= 0 && audioTrack >= 0)) {
                FileLogger.log("muxer ready");
                startTimeMs = System.currentTimeMillis();
                muxer.start();
                muxerStarted = true;
            }
        }
    }

    /**
     * The drain thread owns the encoder output loop. It moves to RECORDING, starts audio, and
     * drains until `stopRequested`. On any Throwable it sets the stop flag and notifies the
     * listener, and `finally` always finishes and asks the media scanner to index a non-empty
     * file.
     */
    private void startRecordingThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    state = STATE_RECORDING;
                    handler.postDelayed(stopCheckRunnable, 1000);
                    if (stateListener != null) {
                        stateListener.onStart();
                    }
                    if (recordAudio) {
                        audioRecorder.start();
                    }
                    while (!stopRequested.get()) {
                        // wait for the audio track before the video is written
                        boolean waitAudio;
                        // Checking `audioTrack` and closing the gate happen under the same lock
                        // used in `startMuxerIfReady`, so a format that arrives between the check
                        // and the block still opens the gate afterwards.
                        synchronized (audioGate) {
                            waitAudio = recordAudio && audioTrack < 0;
                            if (waitAudio) {
                                audioGate.close();
                            }
                        }
                        if (waitAudio) {
                            audioGate.block();
                        }
                        // Blocks until `startRecording` or `stop` opens the gate. Example: a pause
                        // of 2.5 s adds 2,500,000 µs to `pauseDurationUs`.
                        if (state == STATE_PAUSED) {
                            // block while paused and shift later timestamps by the paused time
                            pauseStartNanos = System.nanoTime();
                            audioGate.close();
                            audioGate.block();
                            pauseDurationUs += (System.nanoTime() - pauseStartNanos) / 1000;
                        }
                        drainEncoder();
                    }
                    // Measured from when the muxer started, not when the thread started.
                    durationMs = System.currentTimeMillis() - startTimeMs;
                    LocalFile.fromPath(path).reload();
                } catch (Throwable e) {
                    e.printStackTrace();
                    FileLogger.logException(e);
                    ToastUtils.show(StringResources.task_fail, Toast.LENGTH_LONG);
                    stopRequested.set(true);
                    if (stateListener != null) {
                        stateListener.onStop();
                    }
                } finally {
                    finish(durationMs);
                    try {
                        FileItem2 file = FileItem2.create(path);
                        if (file.loadFromCache() && file.getSize() > 0) {
                            FooApp.context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE",
                                    Uri.fromFile(new File(path))));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Used when a new projection arrives while paused: it replaces the encoder and input surface,
     * leaves `encoderStarted` false so `drainEncoder` starts the new codec, then recreates the
     * display and resumes. The video track index is kept, so the new format is not added again.
     */
    private void restartVideo() {
        try {
            releaseVideoResources();
            configureEncoder();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (startProjection()) {
            startRecording();
        }
    }

    /**
     * True releases the manager's projection so a new one must be requested; false only removes
     * this recorder's reference.
     */
    protected synchronized void setProjectionAutoRequest(boolean autoRequest) {
        if (autoRequest) {
            projectionManager.releaseProjection(true);
        } else {
            projectionManager.removeReference(this);
        }
    }

    // endregion

    /***************
     * public api *
     **************/
    // region *** public ***

    @Override
    public synchronized void prepare() {
        if (state != STATE_PAUSED)
            return;
        if (!projectionManager.hasProjection()) {
            projectionManager.addProjectionListener(projectionCallback);
            projectionManager.startCaptureActivity();
            return;
        }
        virtualDisplay.setSurface(getInputSurface());
        startRecording();
    }

    @Override
    public boolean isRecording() {
        return state == STATE_RECORDING;
    }

    @Override
    public void setCallback(CaptureListener callback) {
        listener = callback;
    }

    @Override
    public void release() {
        if (state >= STATE_PREPARING)
            return;

        FileUtils.ensureDirectory(PathUtils2.getRecordDir());
        String location = AppSettings2.getInstance().getStringPref("s_record_location", PathUtils2.getRecordDir());
        if (!PathUtils2.isSamePath(location, PathUtils2.getRecordDir())) {
            DocumentRWUtil.updateStorageVolumes();
            DocumentRWUtil.updateStorageVolumes();
        }
        if (PathUtils2.findFile(location) == null) {
            String msg = ResourceUtil.getString(StringResources.setting_def_save_location) + "," + ResourceUtil.getString(StringResources.file_no_exist) + ":" + location;
            ToastUtils.show(msg, Toast.LENGTH_LONG);
            return;
        }
        if (!hasEnoughSpace()) {
            ToastUtils.show(StringResources.no_enough_space, Toast.LENGTH_LONG);
            return;
        }
        recordAudio = AppSettings2.getInstance().isScreenRecordAudio();
        state = STATE_PREPARING;
        stopRequested.set(false);
        savedPath = null;
        fallbackSave = false;

        FileLogger.log("Screen recorder to prepare");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // When the microphone is unavailable, recording continues without audio.
                // Otherwise, if a state listener is set, the session ends in IDLE.
                if (!prepareAudio()) {
                    if (!AudioRecorder.micAvailable) {
                        recordAudio = false;
                    } else if (stateListener != null) {
                        ToastUtils.show(StringResources.task_fail, Toast.LENGTH_LONG);
                        state = STATE_IDLE;
                        stateListener.onStop();
                        FileLogger.log("Prepare audio failed");
                        return;
                    }
                } else {
                    FileLogger.log("Prepare audio successed");
                }

                if (requestProjection() && !firstStart && listener != null) {
                    listener.setActive(true);
                }
            }
        }).start();
    }

    protected Surface getInputSurface() {
        return inputSurface;
    }

    protected Surface getSurface() {
        return inputSurface;
    }

    @Override
    public void setConfig(RecordCallback callback) {
        this.stateListener = callback;
    }

    protected void failAndStop() {
        fail(null);
    }

    /**
     * Returns to IDLE, tears everything down, notifies the listener, and shows the given message
     * or a generic failure toast.
     */
    protected void fail(String error) {
        state = STATE_IDLE;
        cleanup();
        if (stateListener != null) {
            stateListener.onStop();
        }
        if (error != null) {
            ToastUtils.show(error, Toast.LENGTH_LONG);
        } else {
            ToastUtils.show(StringResources.task_fail, Toast.LENGTH_LONG);
        }
    }

    @Override
    public RecordCallback getConfig() {
        return stateListener;
    }

    /**
     * The resume path: it restarts audio and opens the gate that the paused drain loop is blocked
     * on. Pause duration is added by that loop once it wakes.
     */
    protected void startRecording() {
        state = STATE_RECORDING;
        if (audioRecorder != null) {
            audioRecorder.resume();
        }
        if (stateListener != null) {
            stateListener.onResume();
        }
        audioGate.open();
        handler.postDelayed(stopCheckRunnable, 1000);
    }

    /**
     * In fallback mode the listener receives both the kept file and the target path; otherwise it
     * receives the duration.
     */
    protected void finish(long duration) {
        state = STATE_IDLE;
        cleanup();
        if (stateListener != null) {
            if (savedPath != null && fallbackSave) {
                stateListener.onSaved(savedPath, path);
            } else {
                stateListener.onTimeUpdate(duration);
            }
        }
    }

    @Override
    public boolean setAudioEnabled(boolean enable) {
        if (state == STATE_RECORDING)
            return false;
        if (AudioRecorder.micAvailable) {
            AppSettings2.getInstance().setScreenRecordAudio(enable);
            recordAudio = enable;
            return true;
        }

        ToastUtils.show(StringResources.screenrecorder_audio_prepare_failed, Toast.LENGTH_LONG);
        return false;
    }

    /**
     * Always true here; `prepareVideo`, `resetVideo` and `setDestSize` fail when it returns false.
     */
    protected boolean isVideoReady() {
        return true;
    }

    /**
     * Creates a surface-input AVC encoder with one keyframe per second. The codec is not started
     * here: the first `drainEncoder` call starts it. The input surface must exist before
     * `startProjection` creates the virtual display on it.
     */
    protected void configureEncoder() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoWidth, videoHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = encoder.createInputSurface();
        encoderStarted = false;
    }

    @Override
    public boolean isAudioEnabled() {
        return recordAudio;
    }

    /**
     * Performs one dequeue per call. The format change registers the video track. Buffers that
     * arrive before the muxer starts are released without being written. An IllegalStateException
     * ends the recording thread, except while paused, when the encoder may be being replaced.
     */
    protected void drainEncoder() {
        try {
            if (!encoderStarted) {
                encoder.start();
                encoderStarted = true;
            }

            int status = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
            if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                outputFormat = encoder.getOutputFormat();
                startMuxerIfReady();
            } else if (status == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            } else if (status >= 0) {
                if (muxerStarted) {
                    writeVideoBuffer(status);
                }
                encoder.releaseOutputBuffer(status, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof IllegalStateException && state != STATE_PAUSED) {
                throw e;
            }
        }
    }

    @Override
    public synchronized void pause() {
        if (state != STATE_RECORDING)
            return;
        state = STATE_PAUSED;
        if (audioRecorder != null) {
            audioRecorder.pause();
        }
        if (stateListener != null) {
            stateListener.onPause();
        }
        virtualDisplay.setSurface(null);
        ToastUtils.show(StringResources.screenrecorder_pause, Toast.LENGTH_LONG);
    }

    protected void registerRecorder() {
        projectionManager.addReference(this);
    }

    @Override
    public void start() {
        if (state != STATE_PREPARED) {
            return;
        }
        retryFlag = false;
        try {
            if (internalAudio && audioCapture != null) {
                AudioPlaybackConfig.checkSupport();
                AudioPlaybackCaptureConfiguration config = AudioPlaybackConfig
                        .createBuilder(mediaProjection)
                        .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                        .addMatchingUsage(AudioAttributes.USAGE_GAME)
                        .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                        .build();
                if (audioCapture != null) {
                    audioCapture.setCaptureConfig(config);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!startProjection())
            return;

        FileLogger.log("screen recorder start");
        durationMs = 0;
        muxerStarted = false;
        encoderStarted = false;
        videoTrack = -1;
        audioTrack = -1;
        audioFormat = null;
        outputFormat = null;
        firstPresentationTimeUs = 0;
        pauseDurationUs = 0;
        firstStart = true;

        startRecordingThread();
        if (showTouches) {
            setShowTouches2(true);
        }
        LogUtil.logError(TAG, "######Lollipop recorder start to record ");
    }

    /**
     * Android 14 and later require a callback registered before `createVirtualDisplay`; this one
     * adds no behaviour. On a SecurityException it retries once by dropping the projection and
     * requesting a new one. A second SecurityException, or any other exception, fails the session.
     */
    protected synchronized boolean startProjection() {
        try {
            mediaProjection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    super.onStop();
                }
            }, null);

            virtualDisplay = mediaProjection.createVirtualDisplay(
                    TAG + "-display",
                    displayWidth, displayHeight, dpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, getInputSurface(),
                    null, null
            );
            return true;
        } catch (SecurityException se) {
            se.printStackTrace();
            state = STATE_IDLE;
            if (retryFlag) {
                fail(null);
                retryFlag = false;
                return false;
            }
            retryFlag = true;
            setProjectionAutoRequest(true);
            return requestProjection();
        } catch (Exception e) {
            fail(null);
            e.printStackTrace();
        }
        return false;
    }

    protected synchronized void releaseProjectionAutoRequest() {
        setProjectionAutoRequest(false);
    }

    @Override
    public void stop() {
        if (state == STATE_PREPARED) {
            finish(0);
        }
        stopRequested.set(true);
        audioGate.open();
        handler.removeCallbacks(stopCheckRunnable);
    }

    @Override
    public boolean prepareAudio() {
        handler.postDelayed(projectionTimeoutRunnable, 2000);
        if (listener != null) {
            if (!AudioRecorder.micAvailable) {
                listener.cancel();
            }
        }
        boolean result = audioRecorder.prepare();
        handler.removeCallbacks(projectionTimeoutRunnable);
        if (!result) {
            if (!firstStart && listener != null) {
                listener.setActive(true);
            }
            return result;
        }
        audioRecorder.setListener(new AudioEncoder.EncoderListener() {
            @Override
            public void onFormatChanged(MediaFormat mediaFormat) {
                FileLogger.log("audio format received");
                audioFormat = mediaFormat;
                startMuxerIfReady();
                audioGate.open();
            }

            @Override
            public void onData(ByteBuffer data, MediaCodec.BufferInfo info) {
                try {
                    if (muxerStarted) {
                        if (pauseDurationUs > 0) {
                            if (info.presentationTimeUs - pauseDurationUs <= lastAudioPresentUs) {
                                LogUtil.logDebug(TAG, "###%%%%%invalid Audio encode , presentationTimeUs=" + info.presentationTimeUs
                                        + ", mPauseDuration=" + pauseDurationUs + ", mLastAudioPresentTimeUs = " + lastAudioPresentUs);
                                return;
                            }
                            info.presentationTimeUs -= pauseDurationUs;
                            LogUtil.logDebug(TAG, "###%%%%%Audio encodeVideo change size=" + info.size
                                    + ", presentationTimeUs=" + info.presentationTimeUs
                                    + ", offset=" + info.offset + ", mPauseDuration=" + pauseDurationUs);
                        }
                        lastAudioPresentUs = info.presentationTimeUs;
                        if (muxer != null) {
                            muxer.writeSampleData(audioTrack, data, info);
                        }
                        lastAudioWriteTime = System.currentTimeMillis();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return true;
    }

    /**
     * Stop and release errors from the codec are ignored so teardown always continues. The input
     * surface is released only when an encoder existed, and the virtual display is released
     * separately.
     */
    protected void releaseVideoResources() {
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

            if (inputSurface != null)
                inputSurface.release();
        }

        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
    }

    @Override
    public void resetVideo() {
        if (state != STATE_PREPARED)
            return;

        try {
            releaseVideoResources();
            computeVideoSize();
            configureEncoder();

            if (!isVideoReady()) {
                fail(null);
            }
            LogUtil.logDebug(TAG, "###########resetVideoResource ");
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.logException(e);
            fail(null);
        }
    }

    /**
     * Returns true without any work when the size is unchanged. The new size is stored before the
     * state check, so a call outside PREPARED fails the whole session. The virtual display keeps
     * its earlier size.
     */
    public boolean setDestSize(int width, int height) {
        if (videoWidth == width && videoHeight == height) {
            return true;
        }
        videoWidth = width;
        videoHeight = height;
        if (state != STATE_PREPARED) {
            fail(null);
            return false;
        }
        boolean result = false;
        try {
            releaseVideoResources();
            configureEncoder();

            result = isVideoReady();
            if (!result) {
                fail(null);
            }
            LogUtil.logDebug(TAG, "###########resetVideoDestWidthHeight ");
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.logException(e);
            fail(null);
        }
        return result;
    }

    /**
     * Updates the shared static rate used by the next `configureEncoder`.
     */
    public void setFrameRate(int FrameRate) {
        FRAME_RATE = FrameRate;
    }

    // endregion
}
