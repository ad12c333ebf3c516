/*
 * Builds and binds the rows of the download list, showing each DownloadItem's name, type icon,
 * size, progress ring and status text. bindDownloadItem follows one of three paths. A finished
 * item shows its date and its size on disk. An unfinished item with a running DownloadTask, found
 * by URL, gets live listeners through DownloadViewHolder.bindTask. Any other unfinished item shows
 * the size of its temporary or part files with a paused or failed label. Each holder keeps at most
 * one task subscription, which bindTask replaces and unbindTask removes, and the timeText tag
 * carries the last rate between callbacks and rebinds.
 */
package app.download.ui;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import app.browser.ItemViewFactory;
import app.grouping.Grouper;
import app.talretro.StringIds;
import app.task.DownloadTask;
import app.task.MultiRangeDownloadTask;
import app.theme.ThemeLayoutInflater;
import app.util2.DateUtils;
import app.util2.FileTypes;
import app.util2.FileUtils;
import app.util2.HttpDownloader;
import app.util2.ResourceUtil;
import com.galnono.android.FooApp;
import com.galnono.android.fooclasses.CircularProgressView;
import com.galnono.android.modules.downloadmgr.DownloadItem;
import com.galnono.android.modules.filemgr.FileDetailViewHolder;
import com.galnono.android.modules.fs.ui.BaseViewHolder;
import com.galnono.android.modules.fs.ui.GroupViewHolder;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskProgress;
import com.galnono.android.task.TaskProgressListener;
import com.galnono.android.task.TaskStatusListener;
import fileview.adapter.TextFormatter;
import ftpserver.session.TransferProgress;
import image.FormatIconCache;
import image.ImageLoader;

import java.io.File;
import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class DownloadItemAdapter implements ItemViewFactory {
    private Context context;

    /**
     * Row holder that adds the progress ring and a subscription to one running download task.
     */
    class DownloadViewHolder extends FileDetailViewHolder {
        CircularProgressView progressView;
        DownloadTask downloadTask;
        DownloadItem item;
        TaskProgressListener taskProgressListener;
        TaskStatusListener taskStatusListener;

        /**
         * Names stay on one line and are cut in the middle, so both ends stay visible.
         */
        public DownloadViewHolder(View itemView) {
            super(itemView);
            textView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            textView.setSingleLine(true);
            progressView = (CircularProgressView) itemView.findViewById(R.id.circular_pv);
        }

        /**
         * The listeners are created once per holder and reused. Before subscribing to the new task
         * they are removed from the previous one, so a holder never listens to two tasks.
         */
        void bindTask(DownloadTask task, DownloadItem item) {
            if (taskProgressListener == null) {
                taskProgressListener = new TaskProgressListener() {
                    @Override
                    public void onProgress(BaseTask task, TaskProgress progress) {
                        // View changes are posted to the main handler, which runs them on the main
                        // thread whatever thread reports the progress.
                        FooApp.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The size text shows elapsedTime over speed as formatted sizes,
                                // and the ring shows their percentage.
                                sizeText.setText(FileUtils.formatSize(progress.elapsedTime) + "/" + FileUtils.formatSize(progress.speed));
                                progressView.setPercent(FileUtils.computePercent(progress.elapsedTime, progress.speed));
                                // The progress is read as a TransferProgress. A non-negative
                                // rangeStart is shown as a per-second rate and kept in the
                                // timeText tag for the next rebind; rangeEnd is shown as a
                                // duration when non-negative, otherwise as N/A.
                                TransferProgress ftpSession = (TransferProgress) progress;
                                if (ftpSession.rangeStart >= 0) {
                                    timeText.setText(FileUtils.formatSize(ftpSession.rangeStart)+"/S");
                                    timeText.setTag(ftpSession.rangeStart);
                                    tagText.setVisibility(View.VISIBLE);
                                    if (ftpSession.rangeEnd >= 0) {
                                        tagText.setText(DateUtils.formatDuration(ftpSession.rangeEnd));
                                    } else {
                                        tagText.setText("N/A");
                                    }
                                }
                            }
                        });

                    }
                };

                taskStatusListener = new TaskStatusListener() {
                    @Override
                    public void onTaskStatusChanged(BaseTask task, int oldStatus, int newStatus) {
                        // Only an unsuccessful finish is handled. Result code 1 sets status 2 with
                        // the pause label, and any other code sets status 4 with the fail label.
                        // Clearing the tag keeps a rebind from showing a stale rate.
                        if (newStatus == BaseTask.TASK_STATUS_FINISH && !task.isSucceed()) {
                            if (task.getTaskResult().code == 1) {
                                DownloadViewHolder.this.item.status = 2;
                                FooApp.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        tagText.setVisibility(View.GONE);
                                        timeText.setText(ResourceUtil.getString(StringIds.action_pause));
                                        timeText.setTag(null);
                                    }
                                });
                            } else {
                                DownloadViewHolder.this.item.status = 4;
                                FooApp.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        tagText.setVisibility(View.GONE);
                                        timeText.setText(ResourceUtil.getString(StringIds.action_download) + "-" + ResourceUtil.getString(StringIds.task_fail));
                                        timeText.setTag(null);
                                    }
                                });
                            }
                        }
                    }
                };
            }
            if (downloadTask != null) {
                downloadTask.removeProgressListener(this.taskProgressListener);
                downloadTask.removeTaskStatusChangeListener(this.taskStatusListener);
            }
            downloadTask = task;
            this.item = item;

            downloadTask.addProgressListener(this.taskProgressListener);
            downloadTask.addTaskStatusChangeListener(this.taskStatusListener);
        }

        /**
         * Drops the task subscription and forgets the task and the item; does nothing if no task
         * is bound.
         */
        void unbindTask() {
            if (downloadTask != null) {
                if (taskProgressListener != null) {
                    downloadTask.removeProgressListener(this.taskProgressListener);
                    downloadTask.removeTaskStatusChangeListener(this.taskStatusListener);
                }
                downloadTask = null;
                this.item = null;
            }
        }
    }

    /**
     * Optional formatter for the row name, set through setItemClickListener; when it is null the
     * raw name is shown.
     */
    protected TextFormatter nameFormatter;

    public DownloadItemAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void bindViewHolder(BaseViewHolder holder, Object item) {
        bindDownloadItem((DownloadViewHolder) holder, (DownloadItem) item);
    }

    @Override
    public View createItemView(ViewGroup parent) {
        View v = ThemeLayoutInflater.from(context).inflate(R.layout.foo_file_item_detail, parent, false);
        return v;
    }

    @Override
    public void setItemClickListener(TextFormatter nameTextFormatter) {
        nameFormatter = nameTextFormatter;
    }

    /**
     * Group headers and holder binders are not used by this adapter.
     */
    @Override
    public void bindGroupViewHolder(GroupViewHolder viewHolder, Grouper.Group group, int pos) {
    }

    @Override
    public void setHolderBinder(ViewHolderBinder holderBinder) {
    }

    @Override
    public DownloadViewHolder createViewHolder(View itemView) {
        return new DownloadViewHolder(itemView);
    }

    /**
     * The row is first reset to full opacity, no strike-through and a visible ring, since a
     * recycled holder may still carry a previous row's missing-file styling.
     */
    public void bindDownloadItem(final DownloadViewHolder holder, final DownloadItem item) {
        boolean iconLoaded = false;
        if (nameFormatter != null) {
            holder.textView.setText(nameFormatter.format(item.name, item));
        } else {
            holder.textView.setText(item.name);
        }
        holder.mainView.setAlpha(1);
        holder.textView.getPaint().setFlags(holder.textView.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        holder.progressView.setVisibility(View.VISIBLE);

        // The icon comes from the format cache by file type, with the unknown-format drawable as
        // fallback; an existing media file may replace it with a loaded image below.
        FormatIconCache.FormatEntry entry = FormatIconCache.getInstance().getEntry(FileTypes.getTypeCode(item.destFile));
        if (entry != null) {
            holder.imageView.setImageDrawable(entry.icon);
        } else {
            holder.imageView.setImageResource(R.drawable.file_format_unknow);
        }

        // 3: 下载已完成
        if (item.status == 3) {
            // Finished item: the date replaces the status text, the ring is hidden and the tag is
            // cleared so no old rate is shown.
            holder.timeText.setText(DateUtils.formatDate(item.updateTime));
            holder.timeText.setTag(null);
            holder.progressView.setVisibility(View.INVISIBLE);

            boolean exists = false;
            // The size comes from the file on disk when it exists. Otherwise the recorded length
            // is shown and the row is dimmed to half opacity with a struck-through name; a null
            // destFile also shows the text null as the name.
            if (item.destFile != null) {
                if (item.isFileExist()) {
                    exists = true;
                    holder.sizeText.setText(FileUtils.formatSize(new File(item.destFile).length()));
                } else {
                    holder.sizeText.setText(FileUtils.formatSize(item.length));
                    exists = false;
                    holder.mainView.setAlpha(0.5f);
                    holder.textView.getPaint().setFlags(holder.textView.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }
            } else {
                holder.sizeText.setText(FileUtils.formatSize(item.length));
                exists = false;
                holder.textView.setText("null");
                holder.mainView.setAlpha(0.5f);
                holder.textView.getPaint().setFlags(holder.textView.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
            // Only an existing media file gets a loaded thumbnail, and iconLoaded then stops the
            // final cancelDisplay from cancelling it.
            if (exists && FormatIconCache.getInstance().isMediaPath(item.destFile)) {
                ImageLoader.displayImage(item.destFile, holder.imageView);
                iconLoaded = true;
            }
            holder.unbindTask();
        } else {
            File file;
            long tmpSize = 0;
            // Unfinished item: the bytes already on disk are summed. With more than one thread,
            // each part counts its temp file if present, else the part file itself, else zero;
            // parts of 100 and 250 bytes give tmpSize 350.
            if (item.thread > 1) {
                List<String> splites = MultiRangeDownloadTask.buildPartPaths(item.sourceUrl, item.destFile, item.thread);
                if (splites != null) {
                    for (String name : splites) {
                        file = new File(HttpDownloader.getTempFilePathFromTarget(name));
                        if (!file.exists()) {
                            file = new File(name);
                        }
                        tmpSize += file.exists() ? file.length() : 0;
                    }
                }
            } else {
                file = new File(HttpDownloader.getTempFilePathFromTarget(item.destFile));
                if (file.exists()) {
                    tmpSize = file.length();
                }
            }
            // A task still registered under the source URL means the download is running.
            DownloadTask task = DownloadTask.findByUrl(item.sourceUrl);
            if (task != null) {
                long completedSize = task.getCompletedSize();
                // When the task reports no completed bytes yet, the on-disk total is used instead;
                // completedSize 0 with tmpSize 4096 shows 4096.
                if (completedSize <= 0) {
                    completedSize = Math.max(completedSize, tmpSize);
                }
                // A rate left in the tag by an earlier progress callback is shown again; otherwise
                // a placeholder downloading text stays until the next callback.
                if (holder.timeText.getTag() != null) {
                    long speed = (long) holder.timeText.getTag();
                    holder.timeText.setText(FileUtils.formatSize(speed) +"/S");
                } else {
                    holder.timeText.setText(ResourceUtil.getString(StringIds.action_download) + ResourceUtil.getString(StringIds.action_etc));
                }
                holder.sizeText.setText(FileUtils.formatSize(completedSize) + "/" + FileUtils.formatSize(item.length));
                holder.progressView.setPercent(FileUtils.computePercent(completedSize, item.length));
                // A running item is set to status 1 before the holder subscribes to its task.
                if (item.status != 1) {
                    item.status = 1;
                }
                holder.bindTask(task, item);
            } else {
                // No running task: progress comes from the on-disk size alone. Status 4 keeps the
                // fail label, and any other status is set to 2 and shows the pause label.
                holder.sizeText.setText(FileUtils.formatSize(tmpSize) + "/" + FileUtils.formatSize(item.length));
                holder.progressView.setPercent(FileUtils.computePercent(tmpSize, item.length));
                if (item.status == 4) {
                    holder.tagText.setVisibility(View.GONE);
                    holder.timeText.setText(ResourceUtil.getString(StringIds.action_download) + "-" + ResourceUtil.getString(StringIds.task_fail));
                } else {
                    if (item.status != 2) {
                        item.status = 2;
                    }
                    holder.tagText.setVisibility(View.GONE);
                    holder.timeText.setText(ResourceUtil.getString(StringIds.action_pause));
                }
                // The tag is cleared and the subscription dropped because no rate updates will
                // come for this row.
                holder.timeText.setTag(null);
                holder.unbindTask();
            }
        }

        // Cancelling any pending load keeps a recycled row from later showing another item's image
        // over this format icon.
        if (!iconLoaded) {
            ImageLoader.cancelDisplay(holder.imageView);
        }
    }
}
