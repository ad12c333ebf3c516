/*
 * A delete confirmation dialog that counts the contents of the given files in the background after
 * it is shown, filling in folder, file, picture, music and video counts, total size and a folder
 * hint. setFiles must be called before show(), because show() builds a CountTask over that list.
 * Progress callbacks refresh the views at most once every 800 ms, and finishing or stopping forces
 * a final refresh. Dismissing the dialog stops the task.
 */
package app.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.talretro.StringIds;
import callback.DismissListener2;
import app.media.MediaStoreFile;
import app.model.TaskContext;
import app.task.CountTask;
import app.task.FolderStats;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.FileUtils;
import app.util2.ResourceUtil;
import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.modules.fs.ui.widget.WidgetFileContains;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskProgress;
import com.galnono.android.task.TaskProgressListener;
import com.galnono.android.task.TaskStatusListener;

import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class DeleteConfirmDialog extends StandardDialog {
    /**
     * Set by each show() and read by updateProgress. It stays null until the dialog is first
     * shown.
     */
    private CountTask calculateTask;
    private WidgetFileContains fileContains;
    private List files;
    private TextView hintView;
    private TextView totalSizeView;

    public DeleteConfirmDialog(Context context, String title, TaskContext taskContext) {
        super(context, title, taskContext);
        View bodyView = ThemeLayoutInflater.from(context).inflate(R.layout.dialog_delete_confirm, null);
        this.totalSizeView = (TextView) bodyView.findViewById(R.id.tv_total);
        this.hintView = (TextView) bodyView.findViewById(R.id.tv_hint);
        setBodyView(bodyView);
        WidgetFileContains widgetFileContains = (WidgetFileContains) bodyView.findViewById(R.id.v_file_contains);
        this.fileContains = widgetFileContains;
        widgetFileContains.bindViews();
        // Stopping the count on dismiss keeps it from running after the dialog is gone.
        setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                DeleteConfirmDialog.this.stopTask();
            }
        });
    }

    private void stopTask() {
        BaseTask baseTask = this.calculateTask;
        if (baseTask != null) {
            baseTask.stop();
        }
    }

    private void updateProgress() {
        if (this.calculateTask != null) {
            // The result is read and applied inside a Runnable posted to the main thread, because
            // it updates views.
            AndroidUtils.postToMain(new Runnable() {
                @Override
                public void run() {
                    FolderStats folderStats = DeleteConfirmDialog.this.calculateTask.getResult();
                    DeleteConfirmDialog.this.fileContains.setCounts(folderStats.dirCount, folderStats.fileCount, folderStats.pictureCount, folderStats.musicCount, folderStats.videoCount);
                    // The zero-folder row is hidden when the first file is a MediaStoreFile. This
                    // reads files.get(0), so the list must not be empty.
                    DeleteConfirmDialog.this.fileContains.setShowZeroFolder(!(DeleteConfirmDialog.this.files.get(0) instanceof MediaStoreFile));
                    StringBuilder sb = new StringBuilder();
                    sb.append(ResourceUtil.getString(StringIds.size));
                    sb.append(" : ");
                    // A negative total size is shown as "N/A" instead of a formatted size.
                    sb.append(folderStats.totalSize < 0 ? "N/A" : FileUtils.formatSize(folderStats.totalSize));
                    DeleteConfirmDialog.this.totalSizeView.setText(sb.toString());
                    // The hint is shown only when at least one directory was counted.
                    if (folderStats.dirCount > 0) {
                        DeleteConfirmDialog.this.hintView.setVisibility(View.VISIBLE);
                    } else {
                        DeleteConfirmDialog.this.hintView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    public void setFiles(List list) {
        this.files = list;
    }

    @Override
    public void show() {
        super.show();
        CountTask countTask = new CountTask(this.files);
        this.calculateTask = countTask;
        // Counting by type is needed for the picture, music and video counts passed to setCounts.
        countTask.setCountByType(true);
        this.calculateTask.addProgressListener(new TaskProgressListener() {
            // Per-listener throttle state. Because it starts at 0, the first progress event always
            // updates. With later events at t, t+500 and t+900 ms, the one at t+500 is skipped and
            // the one at t+900 updates.
            long lastUpdate = 0;

            @Override
            public void onProgress(BaseTask task, TaskProgress taskProgress) {
                long now = System.currentTimeMillis();
                if (now - this.lastUpdate > 800) {
                    this.lastUpdate = now;
                    DeleteConfirmDialog.this.updateProgress();
                }
            }
        });
        this.calculateTask.addTaskStatusChangeListener(new TaskStatusListener() {
            @Override
            public void onTaskStatusChanged(BaseTask task, int oldStatus, int newStatus) {
                // A final update on finish or stopping makes sure the last counts appear even if
                // the throttle skipped the latest progress event.
                if (newStatus == BaseTask.TASK_STATUS_FINISH || newStatus == BaseTask.TASK_STATUS_STOPPING) {
                    DeleteConfirmDialog.this.updateProgress();
                }
            }
        });
        // The task is started only after both listeners are attached, so no early event is lost.
        this.calculateTask.start();
    }
}
