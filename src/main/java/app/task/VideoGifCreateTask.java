/*
 * Turns a video file into an animated GIF by sampling a fixed number of frames across its length.
 * task() reads the duration, picks a frame count and layout, and hands the frame times to a
 * FrameExtractor thread, which decodes and scales each frame and pushes the bitmap into a shared
 * list capped at ten. The task thread waits on frameLock, takes bitmaps in order and feeds them to
 * a GifEncoder that is opened only when the first frame arrives, because the output size comes
 * from that frame. pendingCount tracks frames still to be produced or skipped, and the loop ends
 * when it and the list both reach zero. onStop sets a shared flag that both threads poll, and
 * onFinished either offers the finished file to the user or deletes a partial one after a stop.
 */
package app.task;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.ConditionVariable;
import android.view.View;
import android.widget.Toast;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.dialog.MessageDialog;
import ftpserver.session.TransferProgress;

import app.backup.FileActions;
import app.talretro.StringIds;
import app.item.FileItem2;
import app.item.RemoteException2;
import app.dialogs.TaskProgressDialog;
import app.media3.GifEncoder;
import app.media3.ScreenSize;
import app.model.TaskContext;
import app.util2.ImageUtils;
import app.util2.FileUtils;
import app.util2.LogUtil;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.ShareUtils;
import app.util2.StringResources;
import app.util2.ToastUtils;
import app.util2.TypedMap;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class VideoGifCreateTask extends GifTask {
    private File sourceFile;

    private GifEncoder encoder;
    private OutputStream output = null;
    private TaskProgressDialog progressDialog = null;

    private TransferProgress progress = new TransferProgress();

    private String outputPath = null;
    private int outputWidth = 0;
    private int outputHeight = 0;
    private int delayMs = 500;
    private int frameMode = 2;    // MediaMetadataRetriever option for frame extraction; with 2, each frame group mixes options 0, 2 and 1
    private FrameExtractor frameExtractor;
    private MediaMetadataRetriever retriever;

    private ArrayList frames = new ArrayList();
    private Object frameLock = new Object();
    private AtomicInteger pendingCount = new AtomicInteger();

    private AtomicBoolean stopped = new AtomicBoolean(false);

    public VideoGifCreateTask(File file, TaskContext taskContext) {
        super(taskContext);
        sourceFile = file;
    }

    /**
     * Encodes one frame, first opening the encoder if needed; each encoded frame advances
     * progress.doneBytes by one, so progress counts frames, not bytes.
     */
    private boolean encodeFrame(Bitmap bm) {
        try {
            if (encoder == null)
                if (!openEncoder())
                    return false;

            encoder.addFrame(bm);
            progress.doneBytes++;
            onProgress(progress);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Finishes the GIF, then closes the stream in a finally block so it is closed even if finish()
     * throws. Both fields are nulled, so the second call from task()'s finally does nothing.
     * Returns false if either step throws.
     */
    private boolean closeEncoder() {
        try {
            try {
                if (encoder != null) {
                    encoder.finish();
                    encoder = null;
                }
            } finally {
                if (output != null) {
                    output.close();
                    output = null;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * One scheduled frame: a time in microseconds and the MediaMetadataRetriever option used to
     * fetch it.
     */
    class FrameSlot {
        long timeUs;
        int type;

        public FrameSlot(long t, int type) {
            timeUs = t;
            this.type = type;
        }
    }

    /**
     * Producer thread: takes slots in order, decodes each frame, and either queues the bitmap or
     * skips it. It blocks on condition while there is no slot or ten bitmaps are waiting, and it
     * releases the retriever when it exits.
     */
    class FrameExtractor extends Thread {
        private ConditionVariable condition = new ConditionVariable();
        private ArrayList slots = new ArrayList();
        private int frameIndex = 0;
        private volatile boolean cancelled = false;

        /**
         * Returns the total number of slots, which task() uses as the count of frames still to
         * come. In grouped mode that is maxCount % groupCount + 3 * groupCount; with groupCount =
         * maxCount / 3 this equals maxCount.
         */
        public int scheduleFrames(int maxCount, int groupCount, long videoDuration) {

            // [0 ~ duration] is divided into maxCount slots.
            // if groupCount > 0: extract some picture in the first part, then extract continuous picture in the next part.
            // if groupCount == 0: extract picture by a given interval.

            synchronized (condition) {
                // Keeps the last frame 100 ms before the end and converts milliseconds to
                // microseconds. Example: 30100 ms gives 30,000,000 us, and with maxCount 10 each
                // slice is 3,000,000 us.
                long durationUs = (videoDuration - 100) * 1000;
                long end = 0;
                long sliceUs = durationUs / maxCount;

                // Even spacing. Example: 6100 ms with 4 frames gives slots at 1.5, 3, 4.5 and 6
                // seconds.
                if (groupCount == 0) {
                    for (int i = 1; i <= maxCount; i++) {
                        end = end + sliceUs;
                        slots.add(new FrameSlot(end, frameMode));
                    }
                } else {
                    // Frames that do not fill a whole group are spread evenly at the start.
                    // Example: 10 frames in 3 groups puts 1 frame at 3 s.
                    int firstPartCount = maxCount % groupCount;
                    if (firstPartCount > 0) {
                        for (int i = 1; i <= firstPartCount; i++) {
                            end = end + sliceUs;
                            slots.add(new FrameSlot(end, frameMode));
                        }
                    }

                    // The rest of the video is split evenly among the groups. Continuing the
                    // example: 27,000,000 us over 3 groups gives 9,000,000 us per group.
                    long remainDurationUs = durationUs - end;
                    sliceUs = remainDurationUs / groupCount;

                    // Within a group, the three frames are at most one second apart and centred in
                    // the group's span. Example: expectGap = min(3,000,000, 1,000,000) = 1,000,000
                    // and gap = (9,000,000 - 3,000,000) / 2 = 3,000,000, so the first group takes
                    // 6, 7 and 8 s, the next 15, 16 and 17 s, and the last 24, 25 and 26 s.
                    long expectGap = Math.min(sliceUs / 3, 1000000);
                    long gap = (sliceUs - expectGap * 3) / 2;

                    for (int i = 0; i < groupCount; i++) {
                        for (int j = 0; j < 3; j++) {
                            int type = frameMode;
                            // In mode 2, the three frames of a group use previous sync, closest
                            // sync and next sync, in that order. Any other mode uses frameMode for
                            // every slot.
                            if (frameMode == 2) {
                                if (j == 0)
                                    type = 0;
                                else if (j == 2)
                                    type = 1;
                                else
                                    type = 2;
                            }
                            slots.add(new FrameSlot(gap + end + expectGap * j, type));
                        }
                        end = end + sliceUs;
                    }
                }
                // Wakes the extractor, which has been blocked since start because its slot list
                // was empty. So it does not touch retriever before task() has set it up and
                // scheduled frames.
                condition.open();
                return slots.size();
            }

        }

        public void signal() {
            condition.open();
        }

        public void cancel() {
            cancelled = true;
            condition.open();
        }

        @Override
        public void run() {
            LogUtil.logDebug("VideoGifCreateTask", "#######vidoe gif start work");
            try {
                // The thread ends when the task is stopped or the extractor is cancelled. cancel()
                // also opens the condition, so a blocked thread can see the flag.
                while (!stopped.get() && !cancelled) {
                    synchronized (condition) {
                        // The condition is closed before blocking, so only a later open() from
                        // signal(), cancel() or scheduleFrames() lets the thread go on. The task
                        // loop calls signal() on every pass, which frees the thread after a bitmap
                        // has been taken from a full list.
                        if (slots.size() == 0 || isFrameQueueFull()) {
                            condition.close();
                            if (!cancelled)
                                condition.block();
                        }

                        if (stopped.get() || cancelled)
                            return;

                        if (slots.size() == 0)
                            continue;
                    }

                    // A failure on one slot is caught here, so the thread moves on to the next
                    // slot instead of exiting.
                    try {
                        FrameSlot slot = null;
                        synchronized (condition) {
                            slot = (FrameSlot) slots.remove(0);
                        }
                        if (slot != null && slot.timeUs >= 0) {
                            Bitmap bm = retrieveFrame(retriever, frameIndex++, slot.timeUs, slot.type);
                            // A failed decode still has to reduce pendingCount, or the task loop
                            // would wait forever for a frame that never comes.
                            if (bm == null) {
                                skipFrame();
                                LogUtil.logError("VideoGifCreateTask", "Video gif retrive frame fail.");
                            } else
                                queueFrame(bm);
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                showFailure();
                e.printStackTrace();
            } finally {
                try {
                    if (retriever != null)
                        retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the number of three-frame groups. Example: 10 frames gives 3 groups. task() turns
     * any result below 3 into 0, so counts under 9 use even spacing.
     */
    private int calcFrameStep(int count) {
        if (count < 3)
            return 0;

        return count / 3;
    }

    /**
     * Returns 0 for videos of one second or less, which makes task() fail. It also loads the frame
     * delay setting as a side effect, before openEncoder reads it.
     */
    private int calcFrameCount(long videoDuration) {
        if (videoDuration <= 1000)
            return 0;

        delayMs = AppSettings2.getInstance().getIntPref("video_to_gif_delay", 500);

        int maxFrameCount = AppSettings2.getInstance().getIntPref("video_to_gif_max_frame", 200);
        // One frame per three seconds, clamped to the range 4 to the max-frame setting. Example:
        // 6000 ms gives 2, which is raised to 4; 900000 ms gives 300, which is capped at 200 by
        // the default.
        int count = (int) (videoDuration / 3000);
        if (count < 4)
            count = 4;
        else if (count >= maxFrameCount)
            count = maxFrameCount;

        return count;
    }

    /**
     * Uses the output size that retrieveFrame set from the first decoded frame, so it may only be
     * called after a frame exists. If the target folder cannot be created, it shows a toast and
     * returns false, which ends the task.
     */
    private boolean openEncoder() {
        try {
            if (encoder == null) {
                encoder = new GifEncoder();
                encoder.setRepeat(0);
                encoder.setDelay(delayMs);
                outputPath = getGifPath();
                String dir = PathUtils2.getParentPath(outputPath);
                if (!FileUtils.ensureDirectory(dir)) {
                    ToastUtils.show(ResourceUtil.getString(StringResources.setting_def_save_location) +
                            "," + ResourceUtil.getString(StringResources.file_no_exist) + ":" + dir, Toast.LENGTH_LONG);
                    return false;
                }

                encoder.setSize(outputWidth, outputHeight);
                output = FileItem2.create(outputPath).openOutputStream2(null);
                encoder.start(output);
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean isFrameQueueFull() {
        synchronized (frameLock) {
            // The frame list is capped at ten bitmaps to bound memory; the extractor checks this
            // and waits.
            return frames.size() == 10;
        }
    }

    private void showFailure() {
        ToastUtils.show(StringIds.task_fail, Toast.LENGTH_LONG);
        if (frameExtractor != null) {
            frameExtractor.cancel();
        }
    }

    /**
     * Adds a frame and wakes the task loop. pendingCount is lowered under the same lock, so the
     * loop never sees zero pending while this frame is still missing from the list.
     */
    private void queueFrame(Bitmap bm) {
        try {
            synchronized (frameLock) {
                frames.add(bm);
                frameLock.notifyAll();
                pendingCount.decrementAndGet();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lowers both the pending count and the progress total, so the progress bar can still reach
     * its end when some frames cannot be decoded.
     */
    private void skipFrame() {
        try {
            synchronized (frameLock) {
                pendingCount.decrementAndGet();
                progress.totalBytes--;
                onProgress(progress);
                frameLock.notifyAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Bitmap retrieveFrame(MediaMetadataRetriever retriever, int count, long timeUs, int type) {
        try {
            LogUtil.logError("VideoGifCreateTask", "retriveFrame index " + count + ", time " + timeUs);
            Bitmap bm = retriever.getFrameAtTime(timeUs, type);
            // Option 3 asks for the exact frame. If that returns nothing, the closest sync frame
            // is tried instead.
            if (bm == null && type == 3)
                bm = retriever.getFrameAtTime(timeUs, 2);
            if (bm == null) {
                LogUtil.logError("VideoGifCreateTask", "retriveFrame fail " + timeUs);
                return null;
            }
            // The size is fixed once, from the first frame decoded: the width is the screen width
            // and the height keeps the frame's aspect ratio. Example: width 1080 with a 1920x1080
            // frame gives a height of 1080 / 1920 * 1080 = 607.
            if (outputWidth == 0 || outputHeight == 0) {
                ScreenSize screenSize = ScreenSize.currentSize();
                outputWidth = screenSize.width;
                outputHeight = screenSize.height;
                outputHeight = (int) ((float) bm.getHeight() / bm.getWidth() * outputWidth);
            }
            // The decoded bitmap is recycled once the scaled copy exists, so that only the copy is
            // queued.
            Bitmap b = ImageUtils.scaleToFit(bm, outputWidth, outputHeight);
            bm.recycle();
            return b;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void createProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new TaskProgressDialog(FooApp.context, this, getUiCreator());
            progressDialog.setTextMode(true);
        }
    }

    @Override
    public String getSourcePath() {
        return outputPath;
    }

    @Override
    public String getRunningTitle() {
        return ResourceUtil.getString(StringIds.saving_file_msg);
    }

    @Override
    public String getSuccessTitle() {
        return ResourceUtil.getFormattedString(StringIds.file_create_success, "Gif");
    }

    @Override
    public int getTaskType() {
        return 8;
    }

    @Override
    public void hideProgressDialog() {
        if (progressDialog != null)
            progressDialog.hide();
    }

    @Override
    public boolean isProgressDialogShown() {
        return progressDialog != null && progressDialog.isShowing();
    }

    @Override
    protected void onFinished() {
        // The result dialog is built on the main thread through the main handler, because
        // onFinished may run elsewhere. It offers to open the folder, share the path, or open the
        // GIF.
        if (isSucceed()) {
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    MessageDialog dialog = new MessageDialog(FooApp.context, ResourceUtil.getString(StringIds.action_hint), getUiCreator());
                    dialog.setTitle(ResourceUtil.getString(StringIds.action_hint));
                    dialog.setMessageText(ResourceUtil.getString(StringIds.image_gif) + " " + ResourceUtil.getString(StringIds.hint_save_to));
                    dialog.setUnderlinedExtLink(outputPath, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TypedMap params = new TypedMap();
                            String url = PathUtils2.getParentPath(outputPath);
                            params.putValue("url", url);
                            FooApp.WebWidgetHelper.openPlugin("file", params);
                            dialog.dismiss();
                        }
                    });

                    dialog.setMiddleButton(StringIds.action_share, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            ShareUtils.shareText(outputPath);
                        }
                    });

                    dialog.setDefaultNegativeButton();
                    dialog.setPositiveButton(StringIds.action_open_file, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FileActions.openFile(outputPath);
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
            });

            return;
        }

        // After a stop, any partly written GIF is deleted. Errors are only logged, for example
        // when no frame was ever encoded and outputPath is still null.
        if (stopped.get()) {
            try {
                FileItem2 item = FileItem2.create(outputPath);
                if (item.loadFromCache()) {
                    item.deleteQuietly();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStop() {
        // Wakes a task loop blocked in frameLock.wait(). The extractor stops either on its next
        // flag check or through cancel() in task()'s finally.
        stopped.set(true);
        synchronized (frameLock) {
            frameLock.notifyAll();
        }
    }

    @Override
    public void showProgressDialog(boolean waitingForCpu) {
        createProgressDialog();
        progressDialog.requestRefresh(waitingForCpu);
    }

    @Override
    protected boolean task() {
        try {
            frameExtractor = new FrameExtractor();
            frameExtractor.start();
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(sourceFile.getAbsolutePath());
            // If the duration key is missing, parseLong throws and the catch reports failure. A
            // duration of zero or less is read again through MediaPlayer.
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long videoDuration = Long.parseLong(duration);
            LogUtil.logError("VideoGifCreateTask", "###########duration1 " + videoDuration);
            if (videoDuration <= 0) {
                MediaPlayer mp = new MediaPlayer();
                try {
                    mp.setDataSource(sourceFile.getAbsolutePath());
                    mp.prepare();
                    videoDuration = mp.getDuration();
                } finally {
                    mp.release();
                }
                LogUtil.logError("VideoGifCreateTask", "###########duration2 " + videoDuration);
            }
            // Videos under 20 seconds use exact-frame retrieval (option 3) for every slot; longer
            // ones use mode 2, which mixes sync-frame options.
            if (videoDuration < 20000)
                frameMode = 3;
            else
                frameMode = 2;
            int frameCount = calcFrameCount(videoDuration);
            if (frameCount <= 0) {
                showFailure();
                return false;
            }
            int frameGroupCount = calcFrameStep(frameCount);
            if (frameGroupCount < 3)
                frameGroupCount = 0;    // [0:duration] will be divided into frameCount parts

            // totalBytes holds the planned number of frames, and doneBytes counts encoded frames
            // against it.
            progress.progress = 2;
            progress.totalBytes = frameCount;
            progress.readable = false;
            progress.writable = false;
            onProgress(progress);
            int currentIndex = 0;
            int newCount = frameExtractor.scheduleFrames(frameCount, frameGroupCount, videoDuration);
            // Set before waiting, so the loop does not exit at once while the extractor is still
            // producing.
            pendingCount.set(newCount);
            while (pendingCount.get() > 0 || frames.size() > 0) {
                if (stopped.get())
                    break;
                frameExtractor.signal();
                synchronized (frameLock) {
                    // Waits until queueFrame, skipFrame or onStop calls notifyAll, then checks the
                    // list and the stop flag again.
                    if (frames.size() == 0) {
                        frameLock.wait();
                        continue;
                    } else {
                        long s = System.currentTimeMillis();
                        Bitmap bm = (Bitmap) frames.remove(0);
                        if (!encodeFrame(bm))
                            return false;

                        LogUtil.logError("VideoGifCreateTask", "##encode index " + currentIndex + ", time " + (System.currentTimeMillis() - s));
                        currentIndex++;
                    }
                }

            }

            if (!closeEncoder())
                return false;
            // Local files are announced to the media scanner so that gallery apps can list the new
            // GIF.
            if (PathUtils2.isLocalPath(outputPath)) {
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(new File(outputPath)));
                FooApp.context.sendBroadcast(intent);
            }

            LogUtil.logError("VideoGifCreateTask", "###########Video Gif succeed");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            showFailure();
            return false;
        } finally {
            // Runs on every exit path: closeEncoder is a no-op if already closed, and cancel()
            // lets the extractor exit and release the retriever.
            closeEncoder();
            if (frameExtractor != null)
                frameExtractor.cancel();
        }
    }

}
