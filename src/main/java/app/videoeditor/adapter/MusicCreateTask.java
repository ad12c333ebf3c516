/*
 * Encodes the audio of a list of source items, one after another, into one AAC file at outputPath,
 * with each frame prefixed by a 7-byte ADTS header. task() opens the output stream and builds the
 * shared encoder with its data listener. It then creates one VideoReEncoder per item feeding that
 * encoder, prepares and starts them, and runs each encode loop in order. The listener writes
 * frames to the output field and reports progress from totalDuration, and task() sets both before
 * encoding starts. onStop marks the result with code 1 and cancels the re-encoders; onFinished
 * releases the encoder and stream and deletes the file when the task did not succeed.
 */
package app.videoeditor.adapter;

import com.galnono.android.StoragePaths;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.galnono.fvvideoplayer.R;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import app.backup.FileActions;
import app.dialogs.TaskProgressDialog;
import app.item.FileItem2;
import app.item.RemoteException2;
import app.media2.AacEncoderConfig;
import app.media2.AudioController;
import app.media2.AudioEncoder;
import app.model.TaskContext;
import app.source.LocalFile;
import app.task.TitledTask;
import app.util2.AudioUtil;
import app.util2.DisplayItem;
import app.util2.FileLogger;
import app.util2.FileUtils;
import app.util2.LogUtil;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.ShareUtils;
import app.util2.ToastUtils;
import app.util2.TypedMap;
import app.videoedit.VideoReEncoder;
import ftpserver.session.TransferProgress;

public class MusicCreateTask extends TitledTask {

    /**
     * Items of DisplayItem in output order; index i here matches index i in encodedTasks, since
     * task() builds that list by walking this one.
     */
    private List sourceItems;
    private String outputPath;

    private AudioEncoder encoder = null;
    private boolean cancelled = false;
    /**
     * Set in the encoder callback when a write throws IOException, and read by task() after each
     * encode loop; volatile, so a value set in the callback is seen there.
     */
    private volatile boolean writeFailed = false;

    private TaskProgressDialog progressDialog = null;
    private TransferProgress progress = new TransferProgress();
    /**
     * Sum of the per-item durations computed in task(); onData divides presentation times by it to
     * get progress steps.
     */
    private long totalDuration = 0;

    /**
     * One VideoReEncoder per source item, filled in task() and cancelled by onStop.
     */
    private List encodedTasks = new ArrayList();

    /**
     * Opened in task() and written by onData, which skips writing while it is null;
     * releaseResources closes and clears it.
     */
    private OutputStream output = null;

    public MusicCreateTask(TaskContext outCtx, List sourceItems, String outputPath) {
        super(outCtx);
        this.sourceItems = sourceItems;
        this.outputPath = outputPath;
    }

    /**
     * Writes the 7 header bytes into dest, which needs room for them, and aacFrameLength must
     * include the header, as onData passes info.size + 7. The length is spread over bytes 3 to 5:
     * bits from 11 up go into byte 3, the next 8 bits into byte 4, and the low 3 bits into the top
     * of byte 5. For 1031 (a 1024-byte frame), byte 3 is 128, byte 4 is (1031 & 0x7FF) >> 3 = 128,
     * and byte 5 is (7 << 5) + 31 = 255.
     */
    private void fillAdtsHeader(byte[] dest, int aacFrameLength) {
        int profile = encoder.getConfig().channelCount;
        int freqIdx = AacEncoderConfig.getSampleRateIndex(encoder.getChannelCount());
        dest[0] = (byte) 0xFF;
        dest[1] = (byte) 0xF9;
        dest[2] = (byte) (((profile - 1) << 6) + (freqIdx << 2));
        dest[3] = (byte) (128 + (aacFrameLength >> 11));
        dest[4] = (byte) ((aacFrameLength & 0x7FF) >> 3);
        dest[5] = (byte) (((aacFrameLength & 7) << 5) + 31);
        dest[6] = (byte) 0xFC;
    }

    /**
     * Names the file Music_ plus the 14-digit timestamp plus .aac. The sound directory gets a
     * trailing slash first, so the name is not joined onto its last segment.
     */
    public static String buildOutputName() {
        String name = "Music_" + timestamp() + ".aac";
        return PathUtils2.withTrailingSlash(StoragePaths.soundDir) + name;
    }

    /**
     * Adds a zero only below 10, so a four-digit year passes through unchanged and 7 becomes 07.
     */
    private static String padTwoDigits(int value) {
        return (value < 10 ? "0" : "") + value;
    }

    /**
     * Returns the current local time as a compact timestamp string.
     *
     * @return a string in {@code yyyyMMddHHmmss} format
     */
    public static String timestamp() {
        Calendar cal = new GregorianCalendar();
        // Calendar months are zero-based, hence the +1 before padding.
        return "" + padTwoDigits(cal.get(Calendar.YEAR)) + padTwoDigits(cal.get(Calendar.MONTH) + 1) + padTwoDigits(cal.get(Calendar.DAY_OF_MONTH)) +
                padTwoDigits(cal.get(Calendar.HOUR_OF_DAY)) + padTwoDigits(cal.get(Calendar.MINUTE)) + padTwoDigits(cal.get(Calendar.SECOND));
    }

    /**
     * Creates the encoder and installs the listener that writes each encoded frame. Setup fails
     * when the sources report more than two audio channels.
     */
    private boolean initAudioEncoder() {
        AudioController config = null;

        encoder = new AudioEncoder(config);
        encoder.setStartTimeUs(0);

        encoder.setListener(new AudioEncoder.EncoderListener() {
            @Override
            public void onFormatChanged(MediaFormat format) {
                LogUtil.logError("MusicCreateTask", "##@@AudioEncoder onFormatChange");
            }

            @Override
            public void onData(ByteBuffer data, MediaCodec.BufferInfo info) {
                try {
                    LogUtil.logError("MusicCreateTask", "#####create audio " + info.presentationTimeUs + ", size " + info.size);
                    // add adts header
                    int aacLength = info.size + 7;
                    // The buffer holds the header and the payload together: fillAdtsHeader fills
                    // bytes 0 to 6 and the frame data is copied in from index 7, so one write
                    // emits a whole ADTS frame.
                    byte[] head = new byte[aacLength];
                    fillAdtsHeader(head, aacLength);
                    data.get(head, 7, info.size);
                    if (output != null) {
                        output.write(head);
                    }
                    // Progress is the presentation time divided by totalDuration * 10, and it is
                    // reported only when it grows, so the dialog never goes backwards. With
                    // totalDuration 60000 and a time of 30000000 this is 50, out of the totalBytes
                    // of 100 set in task().
                    long p = info.presentationTimeUs / (totalDuration * 10);
                    if (p > progress.doneBytes) {
                        progress.doneBytes = p;
                        onProgress(progress);
                    }
                } catch (Exception e) {
                    // Only a failed write fails the task; a zero totalDuration throws in the
                    // progress division after the frame was written.
                    if (e instanceof java.io.IOException)
                        writeFailed = true;
                    e.printStackTrace();
                }
            }
        });

        // More than two channels aborts setup, so task() fails before the encoder is prepared.
        int maxAudioChannelCount = AudioUtil.getChannelCount(sourceItems);

        if (maxAudioChannelCount > 2) {
            LogUtil.logError("MusicCreateTask", "Max audio channel count > 2 " + maxAudioChannelCount);
            FileLogger.log("initAudioEncoder maxAudioChannelCount invalid " + maxAudioChannelCount);
            return false;
        }

        encoder.setSampleRate(maxAudioChannelCount);
        return true;
    }

    private boolean setupEncoder() {
        boolean ret = initAudioEncoder();

        return ret;
    }

    /**
     * Triggers the preparation of the audio encoder.
     *
     * @return true if the audio encoder is successfully getting ready,
     * otherwise return false.
     */
    private boolean prepareEncoder() {
        if (!encoder.prepare()) {
            FileLogger.log("initAudioEncoder prepare failed");
            return false;
        }
        return true;
    }

    /**
     * Posts the dialog hide to the main handler, then stops the encoder and closes the stream.
     * Each is nulled after release, so a second call finds nothing to do. Exceptions are only
     * printed.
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

            if (encoder != null) {
                encoder.stop();
                encoder = null;
            }

            if (output != null) {
                output.close();
                output = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getDisplayName() {
        return outputPath;
    }

    @Override
    public void createProgressDialog() {
        // The dialog is created once and reused; text mode and hide-on-dismiss are set only when
        // it is created.
        if (progressDialog == null) {
            progressDialog = new TaskProgressDialog(FooApp.context, this, getUiCreator());
            progressDialog.setTextMode(true);
            progressDialog.setHideOnDismiss(false);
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
        if (progressDialog != null) {
            progressDialog.hide();
        }
    }

    @Override
    public boolean isProgressDialogShown() {
        return progressDialog != null && progressDialog.isShowing();
    }

    @Override
    protected void onFinished() {
        // Resources are released before the partial file is deleted, so the stream is closed
        // first. The file is deleted only if it loads from cache, and failures are logged rather
        // than thrown.
        releaseResources();
        if (!isSucceed()) {
            try {
                FileItem2 fileItem = FileItem2.create(outputPath);
                if (fileItem.loadFromCache()) {
                    // delete file
                    fileItem.deleteQuietly();
                }
            } catch (Exception e) {
                FileLogger.logException(e);
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStop() {
        // Result code 1 marks a stop; task() checks for it after the encode loop and then returns
        // true without showing the success dialog.
        setTaskResult(1, null);

        for (VideoReEncoder task : (List<VideoReEncoder>) encodedTasks) {
            task.cancel();
        }
    }

    public void setProgressValue(int newValue) {
        // Creates the dialog on demand, so this works even before any dialog was shown.
        createProgressDialog();
        progressDialog.setHideDelay(newValue);
    }

    @Override
    public void showProgressDialog(boolean foreground) {
        // A dialog is only created or refreshed when none exists yet or when it is not
        // showing.
        if (progressDialog == null || !progressDialog.isShowing()) {
            createProgressDialog();
            progressDialog.requestRefresh(foreground);
        }
    }

    @Override
    protected boolean task() {
        // The parent directory must exist or be created before the stream can open; otherwise a
        // long toast names the directory and the task fails.
        String outputDir = PathUtils2.getParentPath(outputPath);
        if (!FileUtils.ensureDirectory(outputDir)) {
            ToastUtils.show(ResourceUtil.getString(R.string.setting_def_save_location) + "," + ResourceUtil.getString(R.string.file_no_exist) + ":" + outputDir, Toast.LENGTH_LONG);
            return false;
        }
        OutputStream outputStream;
        try {
            FileItem2 fileItem = FileItem2.create(outputPath);
            outputStream = fileItem.openOutputStream2(null);
            // Stored in the field before the encoder exists, so onData has a stream to write to
            // from the first frame.
            this.output = outputStream;
        } catch (Exception e2) {
            e2.printStackTrace();
            FileLogger.logException(e2);
            return false;
        }
        if (outputStream == null) {
            return false;
        }

        if (!setupEncoder()) {
            return false;
        }

        // minFramesNeeded starts at the encoder's channel count and drops to the smallest positive
        // getAudioSampleRate among the sources. With a count of 2 and sources reporting 1 and 0,
        // the 0 is skipped and 1 is applied with setChannelCount before prepare.
        int minFramesNeeded = encoder.getChannelCount();
        for (DisplayItem item: (List<DisplayItem>)sourceItems) {
            VideoReEncoder videoEditor = new VideoReEncoder(null, encoder, null, item);
            encodedTasks.add(videoEditor);
            // Items with trim times use createTime minus modifyTime as their length, and the same
            // pair is later passed to setTrimRange; modifyTime 2000 and createTime 7000 give 5000.
            long duration = videoEditor.getEditedDuration();
            if (item.modifyTime > 0 || item.createTime > 0) {
                duration = item.createTime - item.modifyTime;
            }
            if (videoEditor.getAudioSampleRate() > 0 && minFramesNeeded > videoEditor.getAudioSampleRate()) {
                minFramesNeeded = videoEditor.getAudioSampleRate();
            }
            totalDuration += duration;
        }
        if (minFramesNeeded > 0 && minFramesNeeded != encoder.getChannelCount()) {
            encoder.setChannelCount(minFramesNeeded);
        }

        if (!prepareEncoder()) {
            return false;
        }
        // Every re-encoder is started before encoding begins, and the first one that fails to
        // start fails the task.
        for (VideoReEncoder task : (List<VideoReEncoder>) encodedTasks) {
            if (!task.startReencode()) {
                return false;
            }
        }

        // Progress runs against a total of 100 and cannot be cancelled from the dialog; onData
        // raises doneBytes as frames arrive.
        TransferProgress progress = this.progress;
        progress.progress = 2;
        progress.totalBytes = 100;
        progress.readable = false;
        progress.writable = false;
        progress.cancelable = false;
        onProgress(progress);
        encoder.startEncoding(false);

        boolean succ = true;
        // Sources are encoded one at a time, in list order, into the shared encoder. A failed loop
        // or a failed write stops at that item, and its toast tells a source without audio apart
        // from other failures.
        for (int i = 0; i < encodedTasks.size(); i++) {
            VideoReEncoder task = (VideoReEncoder) encodedTasks.get(i);
            DisplayItem item = (DisplayItem) sourceItems.get(i);
            if (item.modifyTime > 0 || item.createTime > 0) {
                task.setTrimRange(item.modifyTime, item.createTime, null);
            }
            LogUtil.logError("MusicCreateTask", "###reencoder " + task.getPath());
            succ = task.runEncodeLoop() && !writeFailed;
            if (!succ) {
                if (!task.hasAudioOutput()) {
                    ToastUtils.show(ResourceUtil.getString(R.string.no_audio) + ":" + task.getPath(), Toast.LENGTH_LONG);
                } else {
                    ToastUtils.show(ResourceUtil.getString(R.string.task_fail) + ":" + task.getPath(), Toast.LENGTH_LONG);
                }
                break;
            }
            if (this.cancelled) {
                break;
            }
        }

        // When onStop has set code 1, the method returns true and shows no dialog. Otherwise it
        // returns succ, and on success it posts the result dialog to the main thread.
        if (getTaskResult() == null || getTaskResult().code != 1) {
            if (succ) {
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog offers opening the folder through the link, editing, sharing
                        // the path as text and opening the file, and each choice dismisses the
                        // dialog.
                        final MessageDialog dialog = new MessageDialog(FooApp.context, ResourceUtil.getString(R.string.action_hint), FooApp.uiCreator);
                        dialog.setTitle(ResourceUtil.getString(R.string.action_hint));
                        dialog.setMessageText(ResourceUtil.getString(R.string.music_plugin_name) + " " + ResourceUtil.getString(R.string.hint_save_to));
                        dialog.setUnderlinedExtLink(outputPath, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                TypedMap params = new TypedMap();
                                params.putValue("url", PathUtils2.getParentPath(outputPath));
                                FooApp.WebWidgetHelper.openPlugin("file", params);
                                dialog.dismiss();
                            }
                        });
                        dialog.setMiddleButton(R.string.action_edit, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                                List items = new ArrayList<>();
                                items.add(FileItem2.create(outputPath));
                                FooApp.WebWidgetHelper.addSelectedItems(items);
                            }
                        });
                        dialog.setNegativeButton(R.string.action_share, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                                ShareUtils.shareText(outputPath);
                            }
                        });
                        dialog.setPositiveButton(R.string.action_open_file, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                FileActions.openFile(outputPath);
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                        // For a local file, notifyDeleted is called and a media scanner broadcast
                        // is sent for its path, so the system indexes the new file.
                        FileItem2 f = FileItem2.create(outputPath);
                        if (f instanceof LocalFile) {
                            ((LocalFile) f).notifyDeleted();
                            FooApp.context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(new File(f.getIdentifier()))));
                        }
                    }
                });
            }
            return succ;
        }
        return true;
    }
}
