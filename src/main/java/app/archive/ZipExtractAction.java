/*
 * Opens items shown in a file listing, extracting archive entries to a temporary folder first.
 * dispatchItemClick routes every click into extractZip, which hands local files and directories to
 * the parent's click handling; any other item is treated as an archive entry. For audio or video
 * entries a copy already extracted is reused; otherwise a DecompressTask extracts only that entry.
 * When the task finishes with success, extractZip is called again on the main thread with the
 * extracted LocalFile, which then takes the parent path; a failure shows a toast.
 */
package app.archive;

import android.content.Context;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.talretro.StringIds;
import app.item.ExtraItem;
import app.item.FileItem2;
import app.item.ZipEntry2;
import app.model.FloatWindowManager;
import app.source.LocalFile;
import app.util2.AndroidUtils;
import app.util2.FileTypes;
import app.util2.PathUtils2;
import app.util2.ToastUtils;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.modules.fs.ui.widget.FileContentWidget;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskStatusListener;

import task.archive.DecompressTask;

public class ZipExtractAction extends FileContentWidget {

    public ZipExtractAction(Context context) {
        super(context);
    }

    protected void extractZip(final FileItem2 zipItem) {
        if (zipItem == null)
            return;

        // Ends the recursion: the extracted copy comes back here as a LocalFile.
        if (zipItem instanceof LocalFile || zipItem.isDirectory2()) {
            super.dispatchItemClick(zipItem);
            return;
        }

        final ZipEntry2 zipEntry = (ZipEntry2) zipItem;
        // One folder per identifier hash, so reopening an entry reuses its folder; an identifier
        // hashing to -42 gives tmpDir/zip_tmp_-42.
        final String tmpPath = StoragePaths.tmpDir + "/" + "zip_tmp_" + zipItem.getIdentifier().hashCode();

        AndroidUtils.ensureDataDir();

        final List<String> filter = new ArrayList<>();
        // Limits decompression to this single entry.
        filter.add(zipEntry.getEntryPath());


        // Open an already extracted media file directly
        if (FileTypes.isAudioFile(zipEntry.getEntryPath()) || FileTypes.isVideoFile(zipEntry.getEntryPath())) {
            try {
                final LocalFile localFile = LocalFile.fromPath(tmpPath + "/" + PathUtils2.getName(zipEntry.getEntryPath()));
                // A cached copy skips the task entirely.
                if (localFile.loadFromCache()) {
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            extractZip(localFile);
                        }
                    });
                    return;
                }
            } catch (Exception ignored) {
            }
        }

        BaseTask fileTask = new DecompressTask(zipEntry.getFd(),tmpPath,filter, FloatWindowManager.getUICreatorOf(getContentView())){
            @Override
            public boolean supportHide() {
                return false;
            }
        };
        fileTask.addTaskStatusChangeListener(new TaskStatusListener() {
            @Override
            public void onTaskStatusChanged(BaseTask task, int preStatus, int newStatus) {
                // Other status transitions are ignored.
                if (newStatus != BaseTask.TASK_STATUS_FINISH)
                    return;
                // Same path the cache check looks at: the folder plus the entry's base name.
                String filePath = tmpPath + "/" + PathUtils2.getName(zipEntry.getEntryPath());
                if (task.getTaskResult().code == 0 && new File(filePath).exists()) {
                    final String finalPath = filePath;
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            extractZip(LocalFile.fromPath(finalPath));
                        }
                    });
                }else {
                    ToastUtils.show(StringIds.task_fail, Toast.LENGTH_LONG);
                }
            }
        });
        fileTask.start();
    }

    @Override
    protected void dispatchItemClick(ExtraItem v) {
        extractZip((FileItem2) v);
    }
}
