/*
 * Home-screen storage card that shows used and total space for a path with a progress bar, plus an
 * AI task button. The button opens a text dialog when an API key is set, runs the entered task on
 * a background thread, and shows the result in a message dialog on the main thread. refresh2 reads
 * usage straight from the file system, or, when fetchFromTask is set, chooses by path kind between
 * external SD and mounted USB. It redraws only when the used amount changes.
 */
package app.file.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.dialog.EditTextDialog;
import com.galnono.android.dialog.MessageDialog;

import app.fs.Partition;

import java.io.File;
import java.util.List;

import app.agent.JsExecutor;
import app.agent.ScriptRunner;
import app.ai2.AbstractAiClient;
import app.talretro.StringIds;
import app.model.FloatWindowManager;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.ViewDimens;
import app.util2.FileUtils;
import app.util2.LogUtil;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ToastUtils;
import usb.OtgUtils;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FileTalreTroView {
    private TextView usedText;
    private TextView totalText;
    private ProgressBar progressBar;
    private String path;
    ImageView aiTaskButton;
    Context context;
    View itemView;

    /**
     * Last drawn usage as {used, total} in bytes. It starts at zeros, so the first reading with a
     * non-zero used amount draws.
     */
    long[] sizes = {0, 0};

    private boolean fetchFromTask = false;

    public FileTalreTroView(Context context) {
        // Defaults to the internal storage path until setPath is called.
        path = StoragePaths.sdcardPath;
        this.context = context;
        itemView = ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.home_file_plugin_item, null);
        progressBar = itemView.findViewById(R.id.progress);
        usedText = itemView.findViewById(R.id.tv_used);
        totalText = itemView.findViewById(R.id.tv_total);
        aiTaskButton = itemView.findViewById(R.id.ai_task);


        aiTaskButton.setOnClickListener(view -> {
            // Without an API key, only an explanatory message is shown and no task dialog opens.
            if (AndroidUtils.isEmpty(AbstractAiClient.getCurrentClient().getApiKey())) {
                MessageDialog msgDialog = new MessageDialog(aiTaskButton.getContext(), ResourceUtil.getString(StringIds.msg_require_custom_keys),
                        FloatWindowManager.getUICreatorOf(aiTaskButton));
                msgDialog.setPositiveButton(StringIds.button_confirm, v -> msgDialog.dismiss());
                msgDialog.show();
                return;
            }
            EditTextDialog dlg = new EditTextDialog(aiTaskButton.getContext(), ResourceUtil.getString(StringIds.task), FloatWindowManager.getUICreatorOf(aiTaskButton));
            dlg.setNegativeButton(StringIds.button_cancel, v -> {
                // Cancel interrupts the executor obtained under the name "aiExecutor", if any,
                // before closing.
                JsExecutor executor = JsExecutor.obtain("aiExecutor", true);
                if (executor != null) {
                    executor.interrupt();
                }
                dlg.dismiss();
            });

            // One task id per button click, shared by the execute action and the dismiss handler
            // that stops it.
            int taskId = ScriptRunner.nextTaskId();

            dlg.setPositiveButton(StringIds.permission_execute, v -> {
                if (AndroidUtils.isEmpty(dlg.getText())) {
                    ToastUtils.show(StringResources.can_not_be_null, Toast.LENGTH_LONG);
                    return;
                }

                executeTask(taskId, dlg.getText().trim(), dlg);
                dlg.showProgress(true);
            });
            String hint = ResourceUtil.getString(StringIds.describe_task);
            int index = hint.indexOf(",");
            // Only the text before the first comma is used as the hint. For example, "Describe,
            // e.g." becomes "Describe". If the comma is missing or at index 0, the whole string is
            // kept.
            dlg.setHint(index > 0 ? hint.substring(0, index) : hint);
            dlg.setMaxLines(8);
            dlg.setMinHeight(ViewDimens.dpToPx(32) * 6);
            dlg.setGravity(Gravity.START);
            // Dismissing the dialog for any reason stops this task id, including after the task
            // has finished.
            dlg.setDismissListener(() -> ScriptRunner.stopTask(taskId));
            dlg.show();
        });
    }

    /**
     * The script runs off the main thread. The dialog and result message are then handled through
     * mainHandler, because views may only be touched there.
     */
    private void executeTask(int taskId, String task, EditTextDialog dlg) {
        new Thread(() -> {
            String result = ScriptRunner.runScriptSafely(taskId, task);
            FooApp.mainHandler.post(() -> {
                dlg.dismiss();
                // An empty result is reported as success. Otherwise the returned text itself is
                // shown.
                MessageDialog msgDialog = new MessageDialog(FooApp.context, app.util2.AndroidUtils.isEmpty(result) ? ResourceUtil.getString(StringIds.task_success) : result, FooApp.uiCreator);
                msgDialog.setTitle(null);
                msgDialog.setPositiveButton(StringIds.button_confirm, v -> msgDialog.dismiss());
                msgDialog.show();
            });
        }).start();
    }

    public View getView() {
        return itemView;
    }

    public void refresh2() {
        long[] s = null;
        if (fetchFromTask) {
            try {
                // Plain paths not matching either kind leave s null, so nothing is redrawn.
                if (PathUtils2.isExternalSdPath(path)) {
                    s = FileUtils.getStorageUsage(new File(path));
                } else if (PathUtils2.isUsbPath(path)) {
                    OtgUtils otg = OtgUtils.forPath(path);
                    if (otg != null && otg.isMounted()) {
                        List<Partition> partitions = otg.getPartitions();

                        if (partitions != null && partitions.size() > 0) {
                            long start = partitions.get(0).getFreeSize();
                            long end = partitions.get(0).getSize();
                            if (start <= 0 || end <= 0) {
                                return;
                            }
                            // Used is size minus free. For example, 32e9 size and 8e9 free give
                            // {24e9, 32e9}. A zero or negative reading returns before any redraw.
                            s = new long[]{end - start, end};
                        }
                    }
                }
            } catch (Throwable e) {
                LogUtil.logErrorThrowable("FileTalreTroView", "refresh()1 -> " + e.getMessage(), e);
            }

        } else {
            try {
                s = FileUtils.getStorageUsage(new File(path));
            } catch (Throwable e) {
                LogUtil.logErrorThrowable("FileTalreTroView", "refresh()2 -> " + e.getMessage(), e);
            }
        }

        try {
            // Redraws only when the used amount changed, so an unchanged reading skips all view
            // updates.
            if (s != null && sizes[0] != s[0]) {
                sizes = s;
                int factor = 1;
                // ProgressBar takes ints. Totals above Integer.MAX_VALUE are scaled down together,
                // for example 64e9 total and 32e9 used become max 6.4e6 and progress 3.2e6.
                if (sizes[1] > Integer.MAX_VALUE) {
                    factor = 10000;
                }

                progressBar.setMax((int) (sizes[1] / factor));
                progressBar.setProgress((int) (sizes[0] / factor));
                usedText.setText(FileUtils.formatSize(sizes[0]));
                totalText.setText(FileUtils.formatSize(sizes[1]));

            }
        } catch (Exception e) {
            LogUtil.logErrorThrowable("FileTalreTroView", "refresh()3 -> " + e.getMessage(), e);
        }
    }

    public void setFetchFromTask(boolean fetchFromTask) {
        this.fetchFromTask = fetchFromTask;
    }

    public void setPath(String path) {
        // Takes effect on the next refresh2 call.
        this.path = path;
    }
}
