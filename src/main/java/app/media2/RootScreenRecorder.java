/*
 * Records the screen by sending screenrecord commands through a root shell, one video segment per
 * loop pass, then merges the segments with separately recorded audio into one file.
 * startEncodingThread runs the shell with this recorder as stream handler, and handle loops until
 * stop sets stopRequested or recording ends. For each segment, segmentPollRunnable waits on the
 * main handler for the file, starts audio on the first one, and appends a timestamp from the file
 * attributes, so segmentPaths and segmentDurations must stay the same length. MediaMerger then
 * combines them, and finish or onError reports the result.
 */
package app.media2;

import android.os.Handler;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;

import app.capture.RecordCallback;
import app.item.FileSystemItem;
import app.item.RemoteException2;
import app.util2.AndroidUtils;
import app.util2.DisplayUtil;
import app.util2.FileUtils;
import app.util2.LogUtil;
import app.util2.PathUtils2;
import app.util2.RootShell;
import app.util2.StringResources;
import app.util2.ToastUtils;

public class RootScreenRecorder extends ScreenRecorder2 implements RootShell.StreamHandler {
    /**
     * Working directory for segment files; resetSegments deletes it and release recreates it.
     */
    private static final String SEGMENT_ROOT =
            PathUtils2.getAppDir() + "/.recordSegment";
    /**
     * Inside SEGMENT_ROOT, so resetSegments deletes audio segments along with video ones; the
     * constructor hands it to the base recorder and handle passes it to MediaMerger when audio is
     * enabled.
     */
    private static final String AUDIO_SEGMENT_DIR =
            SEGMENT_ROOT + "/audio";

    private int segmentIndex = -1;
    /**
     * One path per screenrecord command, appended by handle.
     */
    private ArrayList segmentPaths = null;
    /**
     * One timestamp per segment, appended by segmentPollRunnable; handle requires its size to
     * equal segmentPaths after each segment.
     */
    private ArrayList segmentDurations = null;
    private RecordCallback recordCallback;
    protected Handler handler2 = new Handler();
    /**
     * Set by stop and cleared by startRecord; handle checks it before starting each segment.
     */
    private boolean stopRequested = false;

    private String currentSegment = null;
    private long startTimeMs = 0;
    /**
     * Orientation at start, compared by checkRootChanged.
     */
    private boolean startedPortrait = false;
    private int stopCheckCount = 0;
    /**
     * Counts 50 ms polls for the current segment file; handle resets it before each segment.
     */
    private int waitCount = 0;
    private String outputPath;
    /**
     * Set only when handle substitutes a temporary output, with outputIsTemp true; finish then
     * reports it through onSaved.
     */
    private String mergedPath = null;
    private boolean outputIsTemp = false;


    /**
     * The base recorder records its audio into AUDIO_SEGMENT_DIR; its muxer is disabled because
     * video comes from screenrecord files that handle merges.
     */
    public RootScreenRecorder(String saveDir) {
        super(AUDIO_SEGMENT_DIR);
        setMuxerEnabled(false);
    }

    /**
     * Replaced by resetSegments after notifyStop, so each recording gets a fresh stopper.
     */
    private RootScreenRecordStopper stopper = new RootScreenRecordStopper();

    /**
     * Reposts every 1000 ms while stopper.cancelStop() returns false and recording continues; stop
     * resets stopCheckCount, so one stop gives at most six runs, the first post plus five reposts.
     */
    private Runnable stopCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (!stopper.cancelStop() && isRecording()) {
                if (stopCheckCount++ < 5) {
                    FooApp.mainHandler.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Removes any pending poll first so it cannot append a timestamp for a segment being deleted,
     * then notifies and swaps the stopper and deletes all segment files; deletion errors are only
     * printed.
     */
    private void resetSegments() {
        FooApp.mainHandler.removeCallbacks(segmentPollRunnable);

        stopper.notifyStop();
        stopper = new RootScreenRecordStopper();

        try {
            FileUtils.deleteRecursive(new File(SEGMENT_ROOT));
            if (mergedPath != null && !outputIsTemp) {
                FileUtils.deletePathRecursive(mergedPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The name is the current time in milliseconds, so two calls in the same millisecond return
     * the same path.
     */
    public static String newSegmentPath() {
        File segDir = new File(SEGMENT_ROOT);
        if (!segDir.exists())
            segDir.mkdirs();
        return SEGMENT_ROOT + "/" + System.currentTimeMillis();
    }

    /**
     * Runs on the main thread 100 ms after each command is sent, then every 50 ms until the
     * segment file exists or waitCount has reached 200, so the 201st retry goes on even without
     * the file.
     */
    private Runnable segmentPollRunnable = new Runnable() {
        @Override
        public void run() {
            if (new File(currentSegment).exists() || waitCount++ >= 200) {
                // Audio starts once, when the first segment appears, through finishSegment calling
                // the base startAudio.
                if (segmentPaths.size() == 1) {
                    finishSegment();
                }
                // inRootCall is set around getFileInfo and restored on every exit path.
                boolean old = FooApp.inRootCall;
                FooApp.inRootCall = true;
                try {
                    FileSystemItem attr = RootShell.getFileInfo(currentSegment);
                    // A missing attribute or a zero timestamp counts as a failed segment:
                    // recording stops and onError runs.
                    if (attr == null || attr.getTimestamp2() == 0) {
                        stop();
                        onError();
                        FooApp.inRootCall = old;
                        return;
                    }
                    if (segmentDurations == null)
                        segmentDurations = new ArrayList();
                    LogUtil.logError("RootScreenRecordStartExecutor", "###########GetTimeRunnable " + attr.getTimestamp2() * 1000L);
                    // Example: a timestamp of 12 is stored as 12000; this append is what lets
                    // segmentDurations match segmentPaths in handle's check.
                    segmentDurations.add(attr.getTimestamp2() * 1000L);
                } catch (Exception e) {
                    e.printStackTrace();
                    stop();
                    onError();
                }
                FooApp.inRootCall = old;
                return;
            }
            // segment file not created yet, try again later
            FooApp.mainHandler.postDelayed(this, 50);
        }
    };

    /**
     * Calls the base implementation directly because this class overrides startAudio with a no-op.
     */
    private void finishSegment() {
        super.startAudio();
    }

    @Override
    protected void onError() {
        // After the base error handling, resetSegments deletes the segment files.
        super.onError();
        resetSegments();
    }

    /**
     * Marks idle and releases, then reports a temporary merged path through onSaved or, for a
     * caller-given output, only onTimeUpdate with the passed value, which handle sets to 0;
     * resetSegments runs last.
     */
    @Override
    protected void finish(long GuessTimestamp) {
        state = 0;
        releaseAll();
        if (listener != null) {
            if (mergedPath != null && outputIsTemp) {
                listener.onSaved(mergedPath, path);
            } else {
                listener.onTimeUpdate(GuessTimestamp);
            }
        }
        resetSegments();
    }

    /**
     * Audio setup, stop and start from the base flow are no-ops here; audio starts through
     * finishSegment instead.
     */
    @Override
    protected boolean initAudio() {
        return true;
    }

    @Override
    protected boolean stopAudio() {
        return true;
    }

    @Override
    protected void startAudio() {
    }

    /**
     * Clears segment lists from an earlier recording before preparing the muxer.
     */
    @Override
    protected boolean prepareVideo() {
        segmentPaths = null;
        segmentDurations = null;
        return prepareMuxer();
    }

    @Override
    public void prepare() {

    }

    @Override
    protected void startEncodingThread() {
        // Captured before the shell starts so checkRootChanged compares against the starting
        // orientation.
        startedPortrait = DisplayUtil.isPortrait();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                {
                    // A false result reports an error and calls the callback's onStop.
                    if (!RootShell.runScript(RootScreenRecorder.this)) {
                        onError();
                        if (recordCallback != null)
                            recordCallback.onStop();
                    }
                }
            }
        });
        thread.start();

        // beginStop runs on its own thread so startEncodingThread returns without waiting for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    stopper.beginStop();
                    LogUtil.logError("RootScreenRecordStartExecutor", "###########RootScreenRecorderStartExecutor mStopExecutor.waitStop() end");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    @Override
    public void setOutputPath(String path) {
        outputPath = path;
    }

    @Override
    public void release() {
        // After base release, recreates the segment directory and forgets any merged path.
        super.release();

        File segDir = new File(SEGMENT_ROOT);
        if (!segDir.exists())
            segDir.mkdirs();
        mergedPath = null;
        outputIsTemp = false;
    }

    @Override
    public void setConfig(final RecordCallback callback) {
        super.setConfig(callback);
        // Kept separately for onStop calls on failure, while getConfig returns the base listener.
        recordCallback = callback;

    }

    /**
     * Talks to the root shell over the two streams; returns -1 when the shell rejects a step or
     * segment counts disagree, 0 otherwise, and rethrows other failures after onError.
     */
    @Override
    public int handle(InputStream inputStream, OutputStream outputStream) throws IOException {
        LogUtil.logError("RootScreenRecordStartExecutor", "########start  ");
        boolean coreMode = AppSettings2.getInstance().supportsFeature();
        boolean useContext = false;
        boolean rootCallNeedClose = false;
        try {
            useContext = AppSettings2.getInstance().getBoolean("suSupportContext", true);
            // Outside core mode a handshake runs first; a nonzero reply saves a preference change,
            // suSupportContext off or rootVforkDisable on depending on useContext, so the next
            // attempt differs, and recording is aborted.
            if (!coreMode) {
                AndroidUtils.writeInt(outputStream, useContext ? 18 : 20);
                LogUtil.logError("RootScreenRecordStartExecutor", "########start  write");
                int supportContext = AndroidUtils.readInt(inputStream);
                if (supportContext != 0) {
                    if (useContext) {
                        AppSettings2.getInstance().setBooleanPref("suSupportContext", false);
                    } else {
                        AppSettings2.getInstance().setBooleanPref("rootVforkDisable", true);
                    }
                    onError();
                    if (recordCallback != null) {
                        recordCallback.onStop();
                    }
                    return -1;
                }
                // Only a shell that passed the handshake gets the exit command in finally.
                rootCallNeedClose = true;
            }
            LogUtil.logError("RootScreenRecordStartExecutor", "########start 2 ");

            // Each pass records one segment; a stop takes effect only after the current
            // screenrecord command returns.
            while (isRecording() && !stopRequested) {
                String segmentPath = newSegmentPath();
                currentSegment = segmentPath;
                if (segmentPaths == null)
                    segmentPaths = new ArrayList();
                LogUtil.logError("RootScreenRecordStartExecutor", "######RootScreentRecord start to record " + segmentPath);
                segmentPaths.add(segmentPath);
                String cmd = "screenrecord " + segmentPath;
                if (coreMode) {
                    // Core mode sends raw text with an echo marker line after the command; the
                    // other mode uses writeString and then reads a status int.
                    cmd += "\necho =======FV===END========\n";
                    outputStream.write(cmd.getBytes());
                    outputStream.flush();
                } else {
                    AndroidUtils.writeString(outputStream, cmd);
                }

                if (!coreMode) {
                    if (AndroidUtils.readInt(inputStream) != 0) {
                        LogUtil.logError("TAG", "failed to start screenrecord");
                        if (useContext)
                            AppSettings2.getInstance().setBooleanPref("suSupportContext", false);
                        onError();
                        if (recordCallback != null) {
                            recordCallback.onStop();
                        }
                        return -1;
                    }
                }
                waitCount = 0;
                // Posted before the blocking read, so the poll can record this segment's timestamp
                // while screenrecord runs.
                FooApp.mainHandler.postDelayed(segmentPollRunnable, 100);

                List ret = null;
                if (!coreMode) {
                    // Blocks until the command's output ends; null ends the loop and the segments
                    // collected so far are merged.
                    ret = RootShell.readLines(inputStream);
                } else {
                    ret = RootShell.readTextLines(inputStream);
                }
                LogUtil.logError("RootScreenRecordStartExecutor", "#########execute ret " + ret);
                if (ret == null)
                    break;
                // segmentPollRunnable must have appended one timestamp per path by now; a
                // mismatch, e.g. three paths and two timestamps, aborts without merging.
                if (segmentDurations == null || segmentPaths.size() != segmentDurations.size()) {
                    // do not get time
                    LogUtil.logError("RootScreenRecordStartExecutor", "#########videoList is not match gapList  " + segmentPaths.size());
                    onError();
                    return -1;
                }
            }

            // Ending with no segments is an error but still returns 0.
            if (segmentPaths == null || segmentPaths.size() <= 0) {
                onError();
                return 0;
            }

            ToastUtils.show(StringResources.msg_waiting, Toast.LENGTH_LONG);
            releaseAll();

            String audioPath = AUDIO_SEGMENT_DIR;
            // A null audio path merges video only.
            if (!isAudioEnabled()) {
                audioPath = null;
            }
            String outPath = outputPath;
            // With no output path set, merges to a temporary path built from path and remembers it
            // so finish reports it through onSaved.
            if (PathUtils2.isEmptyPath(outPath)) {
                outPath = MediaMerger.buildTempPath(path);
                mergedPath = outPath;
                outputIsTemp = true;
            }
            FileUtils.ensureDirectory(PathUtils2.getParentPath(outPath));
            if (new MediaMerger(outPath, segmentPaths, segmentDurations, audioPath).merge()) {
                finish(0);
            } else {
                onError();
            }

        } catch (Throwable e) {
            e.printStackTrace();
            onError();
            // onError runs before the throwable is rethrown to the shell caller.
            throw e;
        } finally {
            LogUtil.logError("RootScreenRecordStartExecutor", "########start execute end " + isRecording());
            if (!coreMode && rootCallNeedClose) {
                LogUtil.logError("EEE", "send close shell cmd");
                try {
                    AndroidUtils.writeString(outputStream, "exit\n");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return 0;
    }

    @Override
    public void pause() {

    }

    /**
     * Returns the inherited listener field, not recordCallback.
     */
    @Override
    public RecordCallback getConfig() {
        return listener;
    }

    /**
     * Stops when orientation differs from the one captured in startEncodingThread.
     */
    public void checkRootChanged() {
        if (DisplayUtil.isPortrait() != startedPortrait) {
            stop();
        }
    }

    /**
     * A null output path is rejected with onStop; handle later replaces a path that
     * PathUtils2.isEmptyPath reports empty with a temporary one.
     */
    public void startRecord() {
        if (outputPath == null) {
            if (recordCallback != null)
                recordCallback.onStop();
            return;
        }
        stopRequested = false;
        start();
    }

    /**
     * stopRequested ends handle's loop at its next check; stopCheckRunnable then retries
     * stopper.cancelStop on the main handler.
     */
    @Override
    public void stop() {
        stopRequested = true;
        stopCheckCount = 0;
        super.stop();
        FooApp.mainHandler.post(stopCheckRunnable);
    }


}
