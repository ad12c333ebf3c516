/*
 * Joins a list of clips into one MP4 file. task() opens a MediaMuxer and builds a shared audio
 * encoder, a VideoWriter and, when a track config is set, a looping BackgroundMusicProcessor. It
 * then creates one VideoReEncoder per clip that feeds those shared encoders, and runs the clips
 * one after another. The encoders' format callbacks add tracks and start the muxer once every
 * expected track is known; video samples that arrive earlier are copied and queued, and video
 * samples also drive the progress percentage. onStop marks the result and cancels the re-encoders;
 * onFinished releases everything and deletes the output when the task did not succeed.
 */
package app.videoedit;

import android.content.Intent;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.widget.Toast;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.screencapture.ScreenRecordResultWindow;
import com.galnono.android.galnono.videoeditor.VideoEditorCanvas;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import app.capture.VideoResolution;
import app.dialogs.TaskProgressDialog;
import app.document.DocumentRWUtil;
import app.item.FileItem2;
import app.item.RemoteException2;
import app.media2.AudioEncoder;
import app.media2.BackgroundMusicProcessor;
import app.media2.EncoderConfig;
import app.media2.TextureRenderer;
import app.media2.VideoEncoder;
import app.media2.VideoWriter;
import app.model.TaskContext;
import app.source.LocalFile;
import app.task.TitledTask;
import app.util2.AudioUtil;
import app.util2.DisplayItem;
import app.util2.FileLogger;
import app.util2.FileUtils;
import app.util2.LogUtil;
import app.util2.PathUtils2;
import app.util2.ReflectUtil;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import app.util2.WatermarkHelper;
import ftpserver.session.TransferProgress;

public class VideoCreateTask extends TitledTask {
    private String tempPath = null;
    private boolean failed = false;
    private MediaMuxer muxer;
    private boolean muxerStarted;
    /**
     * Each entry is an Object[] holding a copied ByteBuffer and its BufferInfo; entries are added
     * only before the muxer starts, and the list is emptied when it does.
     */
    private final List pendingVideo = new ArrayList();
    private VideoWriter videoEncoder = null;
    private AudioEncoder audioEncoder = null;
    private AudioEncoder auxEncoder = null;
    /**
     * Stays -1 until startMuxerIfReady adds the track; the same holds for audioTrack.
     */
    private int videoTrack = -1;
    private MediaFormat videoFormat = null;
    private int audioTrack = -1;
    private MediaFormat audioFormat = null;
    /**
     * Set from the video encoder's onEncodingEnd callback; task() checks it after each clip and
     * stops the loop.
     */
    private boolean videoFailed = false;
    private String outputPath;
    private List clips;
    private TaskProgressDialog progressDialog = null;
    private TransferProgress progressInfo = new TransferProgress();
    /**
     * Sum of every clip's edited duration plus any sections reported by trim callbacks; onBuffer
     * divides by it to get the percentage.
     */
    private long duration = 0;
    /**
     * Holds one VideoReEncoder per clip, in the same order as clips, so index i in the encode loop
     * matches clips.get(i).
     */
    private List encodeTasks = new ArrayList();
    /**
     * Both start true and are replaced in task() once every re-encoder has started, before either
     * encoder starts; startMuxerIfReady reads them to know which tracks to wait for.
     */
    private boolean hasAudio = true;
    private boolean hasVideo = true;
    /**
     * Set by setEditConfig from the resolution's bitrate. When positive, it wins for the muxer's
     * bit rate and, when there is no edit config, for the encoder config.
     */
    private int bitrateOverride = 0;
    /**
     * Highest clip bitrate, kept only when every clip reports a positive bitrate.
     */
    private int maxBitrate = 0;
    private VideoResolution editConfig = null;
    private RectF clipRect;
    private Path clipPath;
    private DisplayItem trackConfig = null;
    private BackgroundMusicProcessor filterChain = null;
    private TextureRenderer frameRenderer = null;
    private VideoEditorCanvas videoEditor;

    public VideoCreateTask(TaskContext context, List clips, String outputPath) {
        super(context);
        this.clips = clips;
        this.outputPath = outputPath;
    }

    /**
     * Synchronized because the audio and video format callbacks both call it; each track is added
     * at most once and the muxer starts once.
     */
    private synchronized void startMuxerIfReady() {
        if (muxerStarted) {
            return;
        }

        if (videoTrack < 0 && videoFormat != null && hasVideo) {
            LogUtil.logDebug("VideoCreateTask", "output format: " + videoFormat.toString());
            videoFormat.setString("Galnono encoder", "Galnono Encoder");
            // Example: with bitrateOverride 0 and a config bitRate of 4000000, the track format
            // gets 4000000; any positive override replaces it.
            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrateOverride > 0 ? bitrateOverride : videoEncoder.getConfig().bitRate);
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, videoEncoder.getConfig().frameRate);
            // A landscape config such as 1920x1080 gets rotation-degrees 90 in the track format.
            if (videoEncoder.getConfig().width > videoEncoder.getConfig().height)
                videoFormat.setInteger("rotation-degrees", 90);
            videoTrack = muxer.addTrack(videoFormat);
            LogUtil.logError("VideoCreateTask", "resetFormat video " + videoTrack);
        }
        if (audioTrack < 0 && audioFormat != null && hasAudio) {
            audioTrack = muxer.addTrack(audioFormat);
            LogUtil.logError("VideoCreateTask", "resetFormat audio " + audioTrack);
        }

        // Start when both tracks exist, or the video track exists and no audio is expected, or the
        // audio track exists and no video is expected. Example: hasAudio false and videoTrack 0
        // start the muxer without waiting for audio.
        if ((videoTrack >= 0 && audioTrack >= 0) || (videoTrack >= 0 && !hasAudio) || (audioTrack >= 0 && !hasVideo)) {
            muxer.start();
            muxerStarted = true;
            // Queued samples go out in arrival order before any later one. muxerStarted turns true
            // inside this same lock, so onBuffer writes directly only after this flush.
            for (Object sample : pendingVideo) {
                Object[] s = (Object[]) sample;
                muxer.writeSampleData(videoTrack, (ByteBuffer) s[0], (MediaCodec.BufferInfo) s[1]);
            }
            pendingVideo.clear();
        }
    }

    /**
     * Keeps a copy of a video sample that arrives before the muxer starts. Returns false once the
     * muxer has started.
     */
    private synchronized boolean queueVideoIfNotStarted(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if (muxerStarted) {
            return false;
        }
        // duplicate shares the bytes but has its own position and limit, so the caller's buffer is
        // left as it was.
        ByteBuffer src = buffer.duplicate();
        src.clear();
        // Selects exactly the sample bytes. Example: offset 16 and size 100 give position 16 and
        // limit 116, so 100 bytes are copied and the copy's info gets offset 0.
        src.limit(info.offset + info.size);
        src.position(info.offset);
        ByteBuffer copy = ByteBuffer.allocate(info.size);
        copy.put(src);
        copy.flip();
        MediaCodec.BufferInfo copyInfo = new MediaCodec.BufferInfo();
        copyInfo.set(0, info.size, info.presentationTimeUs, info.flags);
        pendingVideo.add(new Object[]{copy, copyInfo});
        return true;
    }

    /**
     * Pads one-digit values with a leading zero, so 7 becomes 07; values of 10 or more are
     * unchanged.
     */
    private static String two(int n) {
        return (n < 10 ? "0" : "") + n;
    }

    public static String generateFileName() {
        return "Video_" + getTimeStamp() + ".mp4";
    }

    /**
     * Keeps only the file name of outputPath and places it in the record directory.
     */
    public static String buildTempPath(String outputPath) {
        return PathUtils2.getRecordDir() + "/" + PathUtils2.getName(outputPath);
    }

    /**
     * Joins six fields with no separators. MONTH is zero-based in Calendar, hence the +1, so March
     * gives 03.
     */
    public static String getTimeStamp() {
        Calendar calendar = new GregorianCalendar();
        return two(calendar.get(Calendar.YEAR)) + two(calendar.get(Calendar.MONTH) + 1) + two(calendar.get(Calendar.DAY_OF_MONTH))
                + two(calendar.get(Calendar.HOUR_OF_DAY)) + two(calendar.get(Calendar.MINUTE)) + two(calendar.get(Calendar.SECOND));
    }

    private boolean initAudioEncoder() {
        audioEncoder = new AudioEncoder(null);
        audioEncoder.setStartTimeUs(0);
        audioEncoder.setListener(new AudioEncoder.EncoderListener() {
            @Override
            public void onFormatChanged(MediaFormat outputFormat) {
                LogUtil.logError("VideoCreateTask", "##@@AudioEncoder onFormatChange");
                audioFormat = outputFormat;
                startMuxerIfReady();
            }

            @Override
            public void onData(ByteBuffer outputBuffer, MediaCodec.BufferInfo bufferInfo) {
                try {
                    // Audio samples are written only after the audio track is added; earlier ones
                    // are dropped, unlike video samples, which are queued.
                    if (muxer != null && audioTrack >= 0) {
                        muxer.writeSampleData(audioTrack, outputBuffer, bufferInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        int channelCount = AudioUtil.getChannelCount(clips);
        // More than two channels across the clips fails encoder setup, and task() then returns
        // false.
        if (channelCount > 2) {
            LogUtil.logError("VideoCreateTask", "Max audio channel count > 2 " + channelCount);
            FileLogger.log("initAudioEncoder maxAudioChannelCount invalid " + channelCount);
            return false;
        }
        audioEncoder.setSampleRate(channelCount);
        return true;
    }

    private boolean initFilterChain() {
        // The processor exists only when a track config was set; it takes the audio encoder's
        // current format and loops.
        if (trackConfig != null) {
            filterChain = new BackgroundMusicProcessor(trackConfig);
            filterChain.setTargetFormat(audioEncoder.getSampleRateValue(), audioEncoder.getChannelCount());
            filterChain.setLoop(true);
        }

        return true;
    }

    private boolean initEncoders() {
        // Order matters: initFilterChain reads values from the audio encoder, and the && chain
        // stops at the first step that returns false.
        return initAudioEncoder() && initVideoEncoder() && initFilterChain();
    }

    private boolean initVideoEncoder() {
        videoEncoder = new VideoWriter(new EncoderConfig());
        videoEncoder.setVideoEditor(videoEditor);
        videoEncoder.setFrameRenderer(frameRenderer);
        videoEncoder.setClip(clipRect, clipPath);
        videoEncoder.setListener(new VideoEncoder.EncoderListener() {
            @Override
            public void onEncodingEnd() {
                FileLogger.log("initVideoEncoder failed");
                // task() reads the flag only after a clip's encode loop returns, so the current
                // clip's loop finishes before the task stops.
                videoFailed = true;
            }

            @Override
            public void onFormatChanged(MediaFormat outputFormat) {
                LogUtil.logError("VideoCreateTask", "##VideoEncoder onFormatChange");
                videoFormat = outputFormat;

                startMuxerIfReady();
            }

            @Override
            public void onBuffer(ByteBuffer outputBuffer, MediaCodec.BufferInfo bufferInfo) {
                try {
                    if (muxer != null) {
                        // Before the muxer starts, the sample is copied into the queue and nothing
                        // else happens here, including progress.
                        if (queueVideoIfNotStarted(outputBuffer, bufferInfo)) {
                            return;
                        }
                        muxer.writeSampleData(videoTrack, outputBuffer, bufferInfo);

                        // Percentage of the total. Example: duration 60000 and presentationTimeUs
                        // 30000000 give 30000000 / 600000 = 50. The value is capped at 100 and
                        // reported only when it rises. If duration is zero the division throws,
                        // and the catch below handles it after the sample has been written.
                        long p = bufferInfo.presentationTimeUs / (duration * 10);
                        if (p > 100) {
                            p = 100;
                        }
                        if (p > progressInfo.doneBytes) {
                            progressInfo.doneBytes = p;
                            onProgress(progressInfo);
                        }
                        LogUtil.logError("VideoCreateTask", "#####@@@create video " + bufferInfo.presentationTimeUs + ", persent " + p);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return true;
    }

    private boolean prepareEncoders() {
        // Waits for the background track to be ready to decode before preparing either encoder;
        // any false result ends task().
        if (filterChain != null && !filterChain.awaitDecodeReady()) {
            return false;
        }

        if (!audioEncoder.prepare()) {
            FileLogger.log("initAudioEncoder prepare failed");
            return false;
        }

        if (!videoEncoder.prepare()) {
            FileLogger.log("initVideoEncoder prepare failed");
            return false;
        }
        return true;
    }

    /**
     * The dialog is hidden on the main thread. The encoders stop before muxer.stop(). One try
     * covers every step, so an exception skips the steps after it, except the muxer release.
     */
    private void releaseResources() {
        try {
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.hide();
                    }
                }
            });

            if (audioEncoder != null) {
                audioEncoder.stop();
                audioEncoder = null;
            }
            if (videoEncoder != null) {
                videoEncoder.stopEncoding();
                videoEncoder = null;
            }

            if (filterChain != null) {
                filterChain.release();
                filterChain = null;
            }

            if (muxer != null) {
                muxer.stop();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (muxer != null) {
                muxer.release();
                muxer = null;
            }
        }
    }

    /**
     * Redirects an already constructed muxer to a new destination through reflection. It reads the
     * private native handle, releases it, creates a new native muxer on the descriptor for path
     * and stores the new handle. Returns false on null arguments or on any exception; otherwise it
     * returns what setField reports.
     */
    public static boolean replaceMuxerOutput(MediaMuxer muxer, String path) {
        if (muxer == null || path == null) {
            return false;
        }

        try {
            ReflectUtil muxerWrap = ReflectUtil.wrap(muxer);
            java.io.FileDescriptor fd = DocumentRWUtil.getContentFileDescriptor(path);
            Long value = (Long) muxerWrap.getField("mNativeObject");
            long mNativeObject = value.longValue();
            muxerWrap.invoke("nativeRelease", new Class[]{long.class}, new Object[]{mNativeObject});

            int formatInt = 0; // MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4

            // mNativeObject = nativeSetup(fd, format);
            Object newValue = muxerWrap.invoke(
                    "nativeSetup",
                    new Class[]{java.io.FileDescriptor.class, int.class},
                    new Object[]{fd, formatInt}
            );
            return muxerWrap.setField("mNativeObject", newValue);
        } catch (Exception e) {
            FileLogger.logException(e);
            e.printStackTrace();
        }
        return false;
    }

    public void setTrackConfig(DisplayItem fileItem) {
        this.trackConfig = fileItem;
    }

    public void setClip(RectF clipRect, Path clipPath) {
        this.clipRect = clipRect;
        this.clipPath = clipPath;
    }

    public void setEditConfig(VideoResolution videoResolution) {
        this.editConfig = videoResolution;
        // A non-null resolution also sets bitrateOverride; a null one leaves the previous override
        // in place.
        if (videoResolution != null) {
            bitrateOverride = videoResolution.bitrate;
        }
    }

    public void setFrameRenderer(TextureRenderer renderer) {
        frameRenderer = renderer;
    }

    public void setVideoEditor(VideoEditorCanvas editor) {
        this.videoEditor = editor;
    }


    @Override
    public String getDisplayName() {
        return outputPath;
    }

    @Override
    public void createProgressDialog() {
        if (this.progressDialog == null) {
            this.progressDialog = new TaskProgressDialog(FooApp.context, this, this.getUiCreator());
            this.progressDialog.setTextMode(true);
            this.progressDialog.setHideOnDismiss(false);
        }

    }

    @Override
    public String getRunningTitle() {
        return ResourceUtil.getString(R.string.saving_file_msg);
    }

    @Override
    public String getSuccessTitle() {
        return ResourceUtil.getFormattedString(R.string.file_create_success, ResourceUtil.getString(R.string.search_engine_type_video));
    }

    @Override
    public int getTaskType() {
        return 9;
    }

    @Override
    public void hideProgressDialog() {
        if (this.progressDialog != null) {
            this.progressDialog.hide();
        }

    }

    @Override
    public boolean isProgressDialogShown() {
        return this.progressDialog != null && this.progressDialog.isShowing();
    }

    @Override
    protected void onFinished() {
        this.releaseResources();
        if (!this.isSucceed()) {
            try {
                FileItem2 item = FileItem2.create(this.outputPath);
                if (item.loadFromCache()) {
                    item.deleteQuietly();
                }
            } catch (Exception e) {
                FileLogger.logException(e);
                e.printStackTrace();
            }
        }

    }

    @Override
    protected void onStop() {
        // Result code 1 is what task() checks after the encode loop to return early without
        // showing the result window.
        this.setTaskResult(1, (Object) null);

        // Cancels every clip's re-encoder, including ones not yet run.
        for (Object encodeTask : this.encodeTasks) {
            VideoReEncoder task = (VideoReEncoder) encodeTask;
            task.cancel();
        }

    }

    @Override
    public void showProgressDialog(boolean create) {
        // Creates the dialog on first use so the refresh never runs on a null dialog.
        this.createProgressDialog();
        this.progressDialog.requestRefresh(create);
    }

    @Override
    protected boolean task() {
        String tempPath = null;
        // For such paths the muxer is built on a file in the default directory, then redirected to
        // outputPath through a descriptor. A failed redirect sets the failed flag and ends the
        // task.
        boolean needTempPath = PathUtils2.isDocumentPath(outputPath);
        if (needTempPath) {
            tempPath = buildTempPath(outputPath);
            this.tempPath = tempPath;
        } else {
            tempPath = outputPath;
        }

        // The parent folder of outputPath must exist or be creatable; otherwise a toast names it
        // and the task fails before the muxer is opened.
        String destFolder = PathUtils2.getParentPath(outputPath);
        if (!FileUtils.ensureDirectory(destFolder)) {
            ToastUtils.show(ResourceUtil.getString(R.string.setting_def_save_location) +
                    "," + ResourceUtil.getString(R.string.file_no_exist) + ":" + destFolder, Toast.LENGTH_LONG);
            return false;
        }
        try {
            muxer = new MediaMuxer(tempPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Constructor errors are caught below and end the task without setting the failed
            // flag.
            if (needTempPath && !replaceMuxerOutput(muxer, outputPath)) {
                this.failed = true;
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.logException(e);
            return false;
        }


        if (!initEncoders())
            return false;

        boolean allVideoMuted = true;
        int displayVideoWidth = 0;
        int displayVideoHeight = 0;
        int displayAudioBitrate = 0;
        // Starts from the audio encoder's value and drops to the smallest positive value any clip
        // reports. Example: a start of 48000 with clips reporting 44100 and 0 ends at 44100.
        int displayAudioSampleRate = audioEncoder.getChannelCount();
        for (Object value : clips) {
            DisplayItem item = (DisplayItem) value;
            // Every re-encoder shares the same muxer and the same two encoders.
            VideoReEncoder reEncoder = new VideoReEncoder(muxer, audioEncoder, videoEncoder, item);
            // A selected clip contributes no audio.
            if (item.selected) {
                reEncoder.setAudioEnabled(false);
            }
            encodeTasks.add(reEncoder);

            duration += reEncoder.getEditedDuration();
            // Width and height are taken together from the widest clip, so the pair always belongs
            // to one clip.
            if (displayVideoWidth < reEncoder.getVideoWidth()) {
                displayVideoWidth = reEncoder.getVideoWidth();
                displayVideoHeight = reEncoder.getVideoHeight();
            }

            if (reEncoder.getAudioSampleRate() > 0
                    && displayAudioSampleRate > reEncoder.getAudioSampleRate()) {
                displayAudioSampleRate = reEncoder.getAudioSampleRate();
            }
            // Tracks the highest bitrate until a clip reports zero or less. Example: 800 and 1200
            // give 1200, and maxBitrate is used; 800, 0, 1500 stops at the second clip, and
            // maxBitrate stays 0.
            if (allVideoMuted) {
                int audiobr = reEncoder.getBitrate();
                if (audiobr <= 0) {
                    allVideoMuted = false;
                }
                if (displayAudioBitrate < audiobr)
                    displayAudioBitrate = audiobr;
            }
        }

        if (allVideoMuted)
            maxBitrate = displayAudioBitrate;

        EncoderConfig config = videoEncoder.getConfig();
        // An edit config sets size and bit rate outright. Otherwise the widest clip's size is
        // used, and the bit rate is taken from maxBitrate and then bitrateOverride, each only when
        // positive.
        if (editConfig != null) {
            config.width = editConfig.width;
            config.height = editConfig.height;
            config.bitRate = editConfig.bitrate;
        } else {
            config.width = displayVideoWidth;
            config.height = displayVideoHeight;
            if (maxBitrate > 0)
                config.bitRate = maxBitrate;
            if (bitrateOverride > 0)
                config.bitRate = bitrateOverride;
        }
        LogUtil.logDebug("VideoCreateTask", "videoConfig width " + config.width + ", height " + config.height + ", bitrate " + config.bitRate);

        if (displayAudioSampleRate > 0 && displayAudioSampleRate != audioEncoder.getChannelCount()) {
            audioEncoder.setChannelCount(displayAudioSampleRate);
        }

        // A background track with a lower positive rate lowers the encoder value again, and the
        // processor's target format is set to the encoder's new values.
        if (filterChain != null
                && filterChain.getSampleRate() > 0
                && filterChain.getSampleRate() < displayAudioSampleRate) {
            audioEncoder.setChannelCount(filterChain.getSampleRate());
            filterChain.setTargetFormat(audioEncoder.getSampleRate(), audioEncoder.getChannelCount());
        }

        LogUtil.logError("VideoCreateTask", "video dest width " + config.width + ", height " + config.height + ", bitrate " + config.bitRate);
        if (!prepareEncoders())
            return false;


        // These locals are filled while every re-encoder starts and are copied to the fields only
        // after all have started; a failed start returns before the fields change.
        boolean hasAudio = false;
        boolean hasVideo = false;
        for (Object encodeTask : encodeTasks) {
            VideoReEncoder reEncoder = (VideoReEncoder) encodeTask;
            if (!reEncoder.startReencode()) {
                return false;
            }
            if (filterChain != null) {
                // Every re-encoder gets the same processor, which loops across clips.
                reEncoder.setAudioEffect(filterChain);
            }
            if (reEncoder.hasAudioOutput()) {
                hasAudio = true;
            }
            if (reEncoder.hasVideoOutput()) {
                hasVideo = true;
            }
        }
        this.hasAudio = hasAudio;
        this.hasVideo = hasVideo;

        // Progress is a percentage: total is 100, and onBuffer raises doneBytes as video samples
        // arrive.
        progressInfo.progress = 2;
        progressInfo.totalBytes = 100;
        progressInfo.readable = false;
        progressInfo.writable = false;
        progressInfo.cancelable = false;
        onProgress(progressInfo);

        // The encoders start only after hasAudio and hasVideo are final, so the format callbacks
        // see the right expectations.
        if (this.hasAudio)
            audioEncoder.startEncoding(false);

        if (hasVideo)
            videoEncoder.startEncoding();


        boolean success = true;
        boolean isWaterMarkOn = WatermarkHelper.isVideoWatermarkEnabled();

        for (int i = 0; i < encodeTasks.size(); i++) {
            VideoReEncoder reEncoder = (VideoReEncoder) encodeTasks.get(i);

            DisplayItem item = (DisplayItem) this.clips.get(i);
            // The item's modifyTime and createTime serve as trim start and end. When either is
            // positive the trim is set, and each trimmed section the callback reports is added to
            // duration.
            long startTimeUs = item.modifyTime;
            long endTimeUs = item.createTime;
            if (startTimeUs > 0 || endTimeUs > 0) {
                reEncoder.setTrimRange(startTimeUs, endTimeUs, new VideoReEncoder.TimeAdjustListener() {
                    @Override
                    public void onTimeAdjusted(long startUs, long endUs, long sectionUs) {
                        duration += sectionUs;
                    }
                });

                // Within a trimmed clip, re-encoding is forced when an edited object lies in the
                // trimmed range, a frame renderer or clip rectangle is set, or the video watermark
                // is on.
                if ((videoEditor != null && videoEditor.isChanged() && videoEditor.hasObjectInRange(startTimeUs, endTimeUs))
                        || frameRenderer != null
                        || clipRect != null
                        || isWaterMarkOn
                ) {
                    reEncoder.setForceReencode(true);
                }
            }

            LogUtil.logError("VideoCreateTask", "###reencoder " + reEncoder.getPath());
            // Clips run one after another; the first clip that fails shows a toast with its path,
            // and the remaining clips are skipped.
            if (!reEncoder.runEncodeLoop()) {
                success = false;
                ToastUtils.show(FooApp.context.getText(R.string.task_fail) + ":" + reEncoder.getPath(), Toast.LENGTH_LONG);
                break;
            }
            // The video encoder may set videoFailed during the clip; checking after each clip
            // stops the loop before the next one starts.
            if (videoFailed) {
                success = false;
                break;
            }
        }

        // A stopped task returns true here without the result window.
        if (getTaskResult() != null && getTaskResult().code == 1)
            return true;

        if (success) {
            // The local hasAudio, equal to the field by now, is copied into a final for the
            // Runnable.
            final boolean finalHasAudio = hasAudio;
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ScreenRecordResultWindow window = new ScreenRecordResultWindow(FooApp.context);
                    window.setFilePath(outputPath);
                    window.setAudioEnabled(finalHasAudio);
                    window.notifyFileCreated();
                    FileItem2 outFile = FileItem2.create(outputPath);
                    // For local files, notifyDeleted is called on the item and a media scan
                    // broadcast is sent for the file.
                    if (outFile instanceof LocalFile) {
                        ((LocalFile) outFile).notifyDeleted();
                        FooApp.context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                Uri.fromFile(new File(outFile.getIdentifier()))));
                    }
                }
            });
        }
        // Returns true whether or not the clips succeeded; a failed clip has already shown its
        // toast and skipped the result window.
        return true;
    }
}
