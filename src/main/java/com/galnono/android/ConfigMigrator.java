/*
 * Moves app data out of the hidden data directory in two stages, recording progress in the
 * persisted flags config_migrated and icon_migrated. migrate() first checks which process it runs
 * in. On non-legacy platforms it then copies everything but the ocr folder into the download
 * directory, and stages the ocr folder through an ocr_bk copy that replaces the live OCR directory
 * once that copy finishes. The icon stage runs only after the config flag is set and renames the
 * page-icon data directory onto the page-icon cache path. A flag stays false when its main step
 * fails, so the next migrate() call retries that stage.
 */
package com.galnono.android;

import app.util2.AndroidVersion;
import java.util.List;

import app.item.FileItem2;
import app.item.RemoteException2;
import app.ocr2.OcrPaths;
import app.task.CopyTask;
import app.util2.ArrayUtils;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.FileUtils;
import app.util2.LogUtil;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskStatusListener;
import file.filter.FileFilter;
import app.item.ExtraItem;

public class ConfigMigrator {
    /**
     * Created by getInstance() on its first call and reused by every later call.
     */
    private static ConfigMigrator instance;
    /**
     * Single-entry list of paths left out of the config copy; each listed item's getIdentifier()
     * is compared against it, so the entry must have the same form as those identifiers.
     */
    private static String []ocrPaths = {StoragePaths.hiddenDataDir + "/ocr"};

    static String[] getOcrPaths() {
        return ocrPaths;
    }

    public static ConfigMigrator getInstance() {
        if (instance == null)
            instance = new ConfigMigrator();
        return instance;
    }

    /**
     * Returns false while the setting has never been written, so migration counts as pending until
     * setConfigMigrated(true) runs.
     */
    public boolean isConfigMigrated() {
        return AppSettings2.getInstance().getBoolean("config_migrated", false);
    }

    public boolean isIconMigrated() {
        return AppSettings2.getInstance().getBoolean("icon_migrated", false);
    }

    public boolean isMigrationNeeded() {
        return !isAllMigrated();
    }

    /**
     * True only when both flags are set; isMigrationNeeded() returns the negation.
     */
    public boolean isAllMigrated() {
        return isConfigMigrated() && isIconMigrated();
    }

    public void migrate(){
        String processName = AndroidUtils.getCurrentProcessName(FooApp.context);
        // Returns unless the app runs as a single process (neither multiProcess nor splitProcess)
        // or the current process is named exactly as the package.
        if (!((!FooApp.multiProcess && ! FooApp.splitProcess) || FooApp.context.getPackageName().equals(processName))) {
            return;
        }

        // Second gate: only a process whose name is the package name followed by ":fv" continues
        // past this point.
        if (!(FooApp.context.getPackageName() + ":fv").equals(processName)) {
            return;
        }

        // Start time for the total duration logged at the end of the method.
        long s = System.currentTimeMillis();

        // On a legacy platform this stage is skipped and the config flag stays false, which also
        // keeps the icon stage below from running.
        if (!isConfigMigrated() && !AndroidVersion.isLegacy()) {
            LogUtil.logError(ConfigMigrator.class.getSimpleName(), "start to migrate config!!!");

            try {
                // delete all data files under ../galnono/data/downloadLib/
                FileUtils.deletePathRecursive(StoragePaths.hiddenDataDir + "/data/downloadLib/");

                // copy all files except the ocr ones to the download dir
                List<FileItem2> files = FileItem2.create(StoragePaths.hiddenDataDir).listFiltered(new FileFilter() {

                    @Override
                    public boolean accept(ExtraItem file) {
                        // Delegates to acceptFile, which keeps an item only when its identifier is
                        // not in getOcrPaths(), so the ocr folder stays out of this copy.
                        return acceptFile((FileItem2) file);
                    }


                    public boolean acceptFile(FileItem2 file) {
                        return !ArrayUtils.contains(getOcrPaths(), file.getIdentifier());
                    }
                });
                // An empty listing skips the copy and goes straight on to setting the config flag.
                if (files.size() > 0) {
                    CopyTask copyTask = new CopyTask(files, FileItem2.create(PathUtils2.getDownloadDir()), null);
                    copyTask.showProgressDialog(false);
                    copyTask.resetCopyEngine();
                    copyTask.start(false);
                    // Success is read straight after start(false); on failure the method returns
                    // before setConfigMigrated, so the next migrate() call repeats the whole
                    // config stage.
                    if (!copyTask.isSucceed()) {
                        LogUtil.logErrorForce(ConfigMigrator.class.getSimpleName(), "settings migrate failed!!!");
                        return;
                    }
                }

                // The flag is set before the OCR step, so an OCR copy that fails later does not
                // cause the config files to be copied again.
                setConfigMigrated(true);

                FileItem2 ocrn = FileItem2.create(OcrPaths.baseDir);
                FileItem2 bkDir = FileItem2.create(PathUtils2.getAppDir() + "/ocr_bk");
                // The OCR folder is staged only when both the live OCR directory and the ocr_bk
                // backup are empty; otherwise only success is logged.
                if (FileUtils.isEmptyDirectory(ocrn) && FileUtils.isEmptyDirectory(bkDir)) {
                    final FileItem2 realDir = ocrn;
                    // Copies the hidden ocr folder into the app directory under the name ocr_bk,
                    // leaving the live OCR directory untouched until the copy ends.
                    CopyTask copyTask = new CopyTask(FileItem2.create(StoragePaths.hiddenDataDir + "/ocr")
                            , FileItem2.create(PathUtils2.getAppDir()),"/ocr_bk"  , null);
                    copyTask.showProgressDialog(false);
                    copyTask.resetCopyEngine();
                    copyTask.addTaskStatusChangeListener(new TaskStatusListener() {
                        @Override
                        public void onTaskStatusChanged(BaseTask task, int oldStatus, int newStatus) {
                            // Acts only on status 4. On success the live directory is deleted and
                            // ocr_bk is renamed into its place; on failure the partial ocr_bk is
                            // deleted.
                            if (newStatus == 4) {
                                if (task.isSucceed()) {
                                    try {
                                        LogUtil.logError(ConfigMigrator.class.getSimpleName(), "### migrate ocr succeed");
                                        FileUtils.deletePathRecursive(realDir.getIdentifier());
                                        bkDir.rename(realDir.getIdentifier());
                                    }catch (Exception e) {
                                        // Errors from the delete or rename are only printed; the
                                        // config flag stays set either way.
                                        e.printStackTrace();
                                    }
                                } else {
                                    FileUtils.deletePathRecursive(bkDir.getIdentifier());
                                }
                            }
                        }
                    });
                    copyTask.start();
                } else {
                    LogUtil.logError(ConfigMigrator.class.getSimpleName(), "### migrate config succeed");
                }

            } catch (Exception e) {
                // Any exception in the config stage is printed and swallowed; if it was thrown
                // before setConfigMigrated, the flag stays false and the icon stage below is
                // skipped.
                e.printStackTrace();
            }

        }

        try {
            // Requires the config flag and repeats on later calls only while the icon flag is
            // still false.
            if (isConfigMigrated() && !isIconMigrated()) {
                long s2 = System.currentTimeMillis();
                FileItem2 pageIconsDataDir = FileItem2.create(StoragePaths.pageIconsDataDir);
                FileItem2 pageIconsCacheDir = FileItem2.create(StoragePaths.pageIconsCacheDir);

                // Starts true, so when the data directory does not pass loadFromCache() there is
                // nothing to move and the stage still counts as done.
                boolean boRet = true;
                // Removes whatever is already at the cache path so the rename below has a free
                // target.
                if (pageIconsCacheDir.loadFromCache()) {
                    FileUtils.deleteEntry(pageIconsCacheDir);
                }

                if (pageIconsDataDir.loadFromCache()) {
                    // The whole data directory is renamed to the cache directory's path; the
                    // rename result decides the flag.
                    boRet = pageIconsDataDir.rename(pageIconsCacheDir.getIdentifier());
                }
                LogUtil.logError(ConfigMigrator.class.getSimpleName(), "###migrate icon ret " + boRet + ", time " + (System.currentTimeMillis() - s2));

                // A false result leaves the flag unset, so the rename is tried again on the next
                // migrate() call.
                setIconMigrated(boRet);

                if (boRet){
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }).start();
                }
            }
        } catch (RemoteException2 e) {
            // Only RemoteException2 is caught here; other exceptions from the icon stage reach the
            // caller.
            e.printStackTrace();
        }

        LogUtil.logError(ConfigMigrator.class.getSimpleName(), "###migrate time " + (System.currentTimeMillis() - s));

    }

    /**
     * Sets both flags without moving any files; afterwards isMigrationNeeded() returns false and
     * migrate() skips both stages.
     */
    public void markAllMigrated() {
        setConfigMigrated(true);
        setIconMigrated(true);
    }

    public void setConfigMigrated(boolean migrated) {
        AppSettings2.getInstance().setBooleanPref("config_migrated", migrated);
    }

    public void setIconMigrated(boolean migrated) {
        AppSettings2.getInstance().setBooleanPref("icon_migrated", migrated);
    }
}
