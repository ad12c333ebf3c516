/*
 * Backs up the app's settings and data into a timestamped .zip in the backup directory, and
 * restores them from an archive the user picks, through two items on a settings screen. Backup
 * first flattens every shared-preferences file into one BinaryBundle and writes it to
 * data/bk_all_settings under the app directory. It then hands the files directory and the target
 * path to FooApp.WebWidgetHelper.showCategory and waits on a ConditionVariable for the result.
 * Restore hands the archive to WebWidgetHelper.addBookmark with a temporary directory, rewrites
 * preferences from any bk_all_settings found there, copies app, data and files content back, and
 * finally deletes the temporary directory and the database side files. The static backupRunning
 * and restoreRunning flags are shared by every instance, and both click handlers refuse to start
 * while either flag is set.
 */
package com.galnono.android.galnono.settings;

import app.util2.AndroidVersion;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.ConditionVariable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.galnono.android.StoragePaths;
import com.galnono.android.AppSettings2;
import com.galnono.android.ConfigMigrator;
import com.galnono.android.FooApp;
import com.galnono.android.FooInternalUI;
import com.galnono.android.ProductUtils;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskStatusListener;
import com.galnono.android.widget.FVPrefItem;

import app.dialogs.PathPickerDialog;
import app.dialogs.TaskProgressDialog;
import app.document.DocumentRWUtil;
import app.history.BookmarkDatabase;
import app.item.ExtraItem;
import app.item.FileItem2;
import app.model.FloatWindowManager;
import app.model.TaskContext;
import app.source.LocalFile;
import app.task.CopyTask;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.BinaryBundle;
import app.util2.DateUtils;
import app.util2.FileUtils;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import callback.DataCallback;
import file.filter.FileFilter;
import sort.NaturalComparator;
import com.galnono.android.simpleorm.OrmDatabase;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class FooSettingBackup extends FooInternalUI {
    /**
     * Computed once at class load. Both the backup file names and the lookup in getLastBackupFile
     * depend on it, so archives made under another product name are not found as the last backup.
     */
    static final String backupNameHead = getBackupNameHead();
    /**
     * Guards initViews so its listeners are attached only once.
     */
    private boolean initialized = false;
    /**
     * Assigned in initViews; updateBackupDesc dereferences it, so the description cannot be
     * refreshed before views are initialised.
     */
    FVPrefItem backupItem = null;

    /**
     * Static so every screen instance sees the same busy state. Set before a task starts and
     * cleared by that task's status listener.
     */
    private static boolean backupRunning = false;
    private static boolean restoreRunning = false;
    /**
     * Sibling of the files directory: for a filesDirPath of /x/files this is /x/shared_prefs.
     * collectAllSettings lists this folder to learn the preference names.
     */
    public static final String SHARED_PREFS_DIR = new java.io.File(StoragePaths.filesDirPath).getParent() + "/shared_prefs";
    public FooSettingBackup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Static bridge used from the backup listener's posted Runnable to refresh the item's
     * description.
     */
    static void refreshBackupItem(FooSettingBackup foSet) {
        foSet.updateBackupDesc();
    }

    /**
     * The "galnono" product gets a bare prefix and any other product gets its own lowercased name
     * in front. For example, a product named "Example" gives "example_setting_backup_".
     */
    private static String getBackupNameHead() {
        String productName = ProductUtils.getProductName();
        String productFlag = productName.toLowerCase();
        if ("galnono".equals(productFlag))
            return "setting_backup_";
        else
            return ProductUtils.getProductName().toLowerCase() + "_setting_backup_";
    }

    /**
     * Returns the first matching archive after sorting, or null when the directory holds none or
     * listing throws. Names are backupNameHead plus a 14-digit yyyyMMddHHmmss stamp plus .zip, so
     * their fixed width makes natural order follow creation time; NaturalComparator(false) decides
     * which end becomes element 0.
     */
    private FileItem2 getLastBackupFile() {
        List<FileItem2> f = null;
        try {
            f = LocalFile.fromPath(PathUtils2.getBackupDir()).list(new FileFilter() {
                @Override
                public boolean accept(ExtraItem file) {
                    return matches((FileItem2) file);
                }

                public boolean matches(FileItem2 file) {
                    if (file.getTitle2().startsWith(backupNameHead) && file.getTitle2().endsWith(".zip")) {
                        return true;
                    }
                    return false;
                }
            }, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (f != null && f.size() > 0) {
            Collections.sort(f, new NaturalComparator(false));
            return f.get(0);
        }
        return null;
    }

    static boolean isBackupRunning() {
        return backupRunning;
    }

    static boolean isRestoreRunning() {
        return restoreRunning;
    }

    /**
     * The boolean returned by task() is what the status listener in initViews reads through
     * isSucceed.
     */
    public static class BackupTask extends BaseTask {
        String backupPath;
        private TaskProgressDialog progressDialog;

        public BackupTask(TaskContext context) {
            super(context);
            enableHide(false);
            // The path is fixed at construction with the current time, so a task built now and
            // started later still carries the construction stamp. setBackupDir rebuilds it with a
            // fresh stamp.
            backupPath = PathUtils2.getBackupDir() + "/" + backupNameHead
                    + DateUtils.formatWith(System.currentTimeMillis(), new SimpleDateFormat("yyyyMMddHHmmss")) + ".zip";
        }

        public String getBackupPath() {
            return backupPath;
        }

        @Override
        public void createProgressDialog() {
            if (progressDialog == null && isProgressDialogEnable()) {
                progressDialog = new TaskProgressDialog(this, getUiCreator());
                progressDialog.setTextMode(true);
                progressDialog.setIndeterminateMode(true);
                // The negative button does not stop the task. Pressing it only shows a waiting
                // toast while the indeterminate dialog stays up.
                progressDialog.dialog.setNegativeButton(com.galnono.android.galnono.fvvideoplayer.R.string.button_confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToastUtils.show(com.galnono.android.galnono.fvvideoplayer.R.string.msg_waiting, Toast.LENGTH_SHORT);
                    }
                });
            }
        }

        /**
         * Appends a slash when missing, so /storage/bk and /storage/bk/ both give /storage/bk/
         * followed by the head, a new stamp and .zip.
         */
        public void setBackupDir(String dir) {
            if (!dir.endsWith("/"))
                dir = dir + "/";
            backupPath = dir + backupNameHead
                    + DateUtils.formatWith(System.currentTimeMillis(), new SimpleDateFormat("yyyyMMddHHmmss")) + ".zip";
        }

        @Override
        public String getRunningTitle() {
            return ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.action_backup) + "...";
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
        public void showProgressDialog(boolean immediately) {
            // Builds the dialog lazily. When dialogs are disabled nothing is created, which is why
            // hide and isProgressDialogShown check for null.
            if (isProgressDialogEnable()) {
                createProgressDialog();
                progressDialog.requestRefresh(immediately);
            }
        }

        @Override
        protected boolean task() {
            try {
                // The two database checkpoints run first, before settings are collected and before
                // the files directory is handed over for archiving.
                BookmarkDatabase.getInstance().checkpoint();
                OrmDatabase.checkpointAll();
                final ConditionVariable cv = new ConditionVariable();
                List<String> backupList = new ArrayList<String>();
                BinaryBundle allSettingBundle = collectSettings();
                // Restore looks for this file at data/bk_all_settings and at
                // files/galnoNo/data/bk_all_settings inside the archive.
                String allSettingFile = PathUtils2.getAppDir() + "/data/bk_all_settings";
                // A null bundle means the prefs folder could not be read or held no files. The
                // task then fails before anything is written.
                if (allSettingBundle == null) {
                    return false;
                }
                // The bundle is written inside the app directory so it travels in the archive. It
                // is deleted after the wait whatever the result.
                FileUtils.writeBytesToPath(allSettingFile, allSettingBundle.toBytes());
                // Only the app's files directory is listed for archiving, and only if it exists.
                // An exception here leaves the list empty.
                try {
                    if (new File(FooApp.context.getFilesDir().getPath()).exists()) {
                        backupList.add(FooApp.context.getFilesDir().getPath());
                    }
                } catch (Exception e) {
                }
                // A one-element array lets the anonymous callback hand its result back to this
                // thread.
                final boolean[] ret = new boolean[1];
                FileUtils.ensureDirectory(PathUtils2.getBackupDir());
                for (int i = 0; i < backupList.size(); ++i) {
                    File f = new File(backupList.get(i));
                    if (!f.exists())
                        f.mkdirs();
                }
                // The callback reports success as a Boolean in data1, and null or false counts as
                // failure. cv.open releases the block below, so task() waits until the callback
                // fires.
                FooApp.WebWidgetHelper.showCategory(backupPath,
                        backupList, null, new DataCallback() {

                            @Override
                            public void onData(Object data1, Object data2) {
                                if (data1 != null && ((Boolean) data1).booleanValue()) {
                                    ret[0] = true;
                                } else {
                                    ret[0] = false;
                                }
                                cv.open();
                            }
                        });
                cv.block();
                new File(allSettingFile).delete();
                // Under scoped storage, a successful archive is also copied through
                // DocumentRWUtil. A failed copy is only logged and the task still reports success.
                if (AndroidVersion.isScopedStorage() && ret[0]) {
                    if (!DocumentRWUtil.copyToDocument(backupPath)) {
                        LogUtil.logDebug("FooSettingBackup", "Fail to move to saf");
                    }
                }
                return ret[0];
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    static void setBackupRunning(boolean isRunning) {
        backupRunning = isRunning;
    }

    static void setRestoreRunning(boolean isRunning) {
        restoreRunning = isRunning;
    }

    /**
     * Package-level entry points to the private collect and restore routines.
     */
    static BinaryBundle collectSettings() {
        return collectAllSettings();
    }

    static boolean restoreSettingsFile(String path) {
        return restoreSettings(path);
    }

    /**
     * Builds one bundle per file in SHARED_PREFS_DIR and stores them as an array under
     * galnono_all_settings. AppSettings2 is committed first so its pending writes reach the file
     * being read. Only Boolean, Long, String and Integer values are copied; others, such as Float
     * or string sets, are dropped. Any exception, including a missing folder where listFiles gives
     * null, makes it return null.
     */
    private static BinaryBundle collectAllSettings() {
        BinaryBundle vbk = null;
        BinaryBundle[] spbks = null;
        try {
            File f = new File(SHARED_PREFS_DIR);
            File[] fs = f.listFiles();
            AppSettings2.getInstance().commit();
            for (int j = 0; j < fs.length; j++) {
                // The array length follows the file count. With no files it stays null and the
                // method returns null.
                if (spbks == null) {
                    spbks = new BinaryBundle[fs.length];
                }
                // The slot is filled before the foo_wx check, so a skipped file leaves an empty
                // bundle with no file-name key, which restoreSettings passes over.
                BinaryBundle spbk = new BinaryBundle();
                spbks[j] = spbk;
                String preName = fs[j].getName();
                // Turns the file name into a preference name for getSharedPreferences; for
                // example, main.xml becomes main.
                if (preName.endsWith(".xml")) {
                    preName = preName.substring(0, preName.length() - 4);
                }

                if ("foo_wx".equals(preName))
                    continue;

                SharedPreferences sp = FooApp.context.getSharedPreferences(preName,
                        0);

                Map<String, ?> values;
                values = sp.getAll();

                for (String key : values.keySet()) {
                    Object value = values.get(key);
                    if (value instanceof Boolean) {
                        spbk.putBoolean(key, (Boolean) value);
                    } else if (value instanceof Long) {
                        spbk.putLong(key, (Long) value);
                    } else if (value instanceof String) {
                        spbk.putString(key, (String) value);
                    } else if (value instanceof Integer) {
                        spbk.putInt(key, (Integer) value);
                    }
                }
                // Each bundle carries its own preference name so restore knows which file to
                // rewrite.
                spbk.putString("galnono_setting_bk_file_name", preName);

                // Account entries are removed from the main app preferences before they enter the
                // backup.
                if (AppSettings2.appTag.equals(preName)) {
                    removeAccountSettings(spbk);
                }
            }
            if (spbks != null) {
                vbk = new BinaryBundle();
                vbk.putObjectArray("galnono_all_settings",
                        spbks);
            }
        } catch (Exception e) {
        }
        return vbk;
    }

    // Strips the signed-in account entries from a settings bundle.
    private static void removeAccountSettings(BinaryBundle spbk) {
        // Works only when account_type is present. The per-account key is built from the account
        // string's hashCode, so an auth_account of "a" removes icon_move_up_count_97.
        // fv_acccount_nickname goes in the same branch.
        if (spbk.contains("account_type")) {
            spbk.remove("account_type");
            if (spbk.contains("auth_account")) {
                String acc = (String) spbk.get("auth_account", null);
                spbk.remove("auth_account");
                if (acc != null) {
                    spbk.remove("icon_move_up_count_" + acc.hashCode());
                }
            }
            spbk.remove("fv_acccount_nickname");
        }
    }

    /**
     * A settingFile that reads as null counts as success. A bundle without "galnono_all_settings"
     * throws and returns false. Each listed preference file is cleared and then rewritten from the
     * backup.
     */
    private static boolean restoreSettings(String settingFile) {
        try {
            byte[] allSettings = FileUtils.readFileBytes(settingFile);
            if (allSettings == null) {
                return true;
            }
            BinaryBundle bk = BinaryBundle.parse(allSettings);
            BinaryBundle[] spbks = (BinaryBundle[]) bk.get("galnono_all_settings",
                    null);

            boolean configMigrated = false;
            boolean iconMigrated = false;
            // The migration flags are read from the current install before anything is rewritten,
            // then put into every restored file. The backup's own config_migrated and
            // icon_migrated values therefore never survive.
            configMigrated = ConfigMigrator.getInstance().isAllMigrated();
            iconMigrated = ConfigMigrator.getInstance().isIconMigrated();

            for (int i = 0; i < spbks.length; i++) {

                BinaryBundle spbk = spbks[i];

                String preName = (String) spbk.get(
                        "galnono_setting_bk_file_name", null);

                // Skips bundles without a name, such as the empty slot left for foo_wx during
                // backup.
                if (preName == null || "foo_wx".equals(preName))
                    continue;

                // Account keys are stripped again, so account entries inside an archive never
                // reach the restored main preferences.
                if (AppSettings2.appTag.equals(preName)) {
                    removeAccountSettings(spbk);
                }

                SharedPreferences sp = FooApp.context.getSharedPreferences(preName,
                        0);
                SharedPreferences.Editor ed = sp.edit();

                // clear and the puts share one editor, so on commit the file's contents are
                // replaced by the backup's.
                ed.clear();

                Map<String, Object> values = spbk.toMap();
                for (String key : values.keySet()) {
                    // The bookkeeping key added at backup is not written back into the
                    // preferences.
                    if (key.equalsIgnoreCase("galnono_setting_bk_file_name")) {
                        continue;
                    }
                    Object value = values.get(key);
                    if (value instanceof Boolean) {
                        ed.putBoolean(key, (Boolean) value);
                    } else if (value instanceof Long) {
                        ed.putLong(key, (Long) value);
                    } else if (value instanceof String) {
                        ed.putString(key, (String) value);
                    } else if (value instanceof Integer) {
                        ed.putInt(key, (Integer) value);
                    }
                }

                ed.putBoolean("config_migrated", configMigrated);
                ed.putBoolean("icon_migrated", iconMigrated);
                // commit writes synchronously, so each preference file is updated before the next
                // bundle is processed.
                ed.commit();

            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Unpacks backupFile into restore_tmp under the app directory and copies its content back. The
     * status listener in initViews reads the result.
     */
    public static class RestoreTask extends BaseTask {
        private FileItem2 backupFile;
        private TaskProgressDialog progressDialog;

        public RestoreTask(TaskContext context, FileItem2 backupFile) {
            super(context);
            enableHide(false);
            this.backupFile = backupFile;
        }

        @Override
        public void createProgressDialog() {
            if (progressDialog == null && isProgressDialogEnable()) {
                progressDialog = new TaskProgressDialog(this, getUiCreator());
                progressDialog.setTextMode(true);
                progressDialog.setIndeterminateMode(true);
                progressDialog.dialog.setNegativeButton(com.galnono.android.galnono.fvvideoplayer.R.string.button_confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToastUtils.show(com.galnono.android.galnono.fvvideoplayer.R.string.msg_waiting, Toast.LENGTH_SHORT);
                    }
                });
            }
        }

        @Override
        public String getRunningTitle() {
            return ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.action_restore) + "...";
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
        public void showProgressDialog(boolean immediately) {
            if (isProgressDialogEnable()) {
                createProgressDialog();
                progressDialog.requestRefresh(immediately);
            }
        }

        /**
         * When the page-icon data directory loads, any existing cache directory is deleted and the
         * data directory is renamed to the cache path. The rename result is only logged.
         */
        private void moveOldPageIcons() {
            try {
                FileItem2 oldData = FileItem2.create(StoragePaths.pageIconsDataDir);
                FileItem2 oldCache = FileItem2.create(StoragePaths.pageIconsCacheDir);
                if (oldData.loadFromCache()) {
                    if (oldCache.loadFromCache()) {
                        FileUtils.deleteEntry(oldCache);
                    }
                    LogUtil.logDebug("FooSettingBackup", "### moveOldPageIcon ret " + oldData.rename(oldCache.getIdentifier()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected boolean task() {
            try {
                // The restore click handler has already set this flag; the status listener clears
                // it.
                setRestoreRunning(true);
                final ConditionVariable cv = new ConditionVariable();
                String tmpPath = PathUtils2.getAppDir() + "/restore_tmp";
                LocalFile tmpLF = LocalFile.fromPath(tmpPath);
                // A leftover restore_tmp from an earlier run is removed first, so old entries
                // cannot mix with this archive.
                try {
                    if (tmpLF.loadFromCache()) {
                        tmpLF.deleteQuietly();
                    }
                } catch (Exception e) {
                }

                // Receives the archive's identifier and restore_tmp. The callback ignores its
                // arguments and only opens cv, so a failed unpack shows up later as missing
                // entries rather than as an error here.
                FooApp.WebWidgetHelper.addBookmark(backupFile.getIdentifier(), tmpPath, null, "UTF-8",
                        new DataCallback() {
                            @Override
                            public void onData(Object data1, Object data2) {
                                cv.open();
                            }
                        });

                cv.block();

                AndroidUtils.sleepMillis(500);

                LocalFile oemInfo = LocalFile.fromPath(tmpPath + "/oem_info");
                // The archive's oem_info names the product it came from. A missing, empty, or
                // "galnoNo"-ending value counts as "galnoNo".
                String oemName = "galnoNo";
                if (oemInfo.loadFromCache()) {
                    oemName = FileUtils.readStreamText(oemInfo.openInputStream3(null), null);
                    if (TextUtils.isEmpty(oemName) || oemName.endsWith("galnoNo")) {
                        oemName = "galnoNo";
                    }
                }

                // ret starts true, so an archive without any bk_all_settings still counts as
                // restored. When both locations exist, the second result overwrites the first.
                boolean ret = true;
                try {
                    if (FileUtils.fileExists(tmpPath + "/data/bk_all_settings")) {
                        ret = restoreSettingsFile(tmpPath + "/data/bk_all_settings");
                        // Each settings file is deleted after use so it is not copied into the app
                        // directory together with data below.
                        new File(tmpPath + "/data/bk_all_settings").delete();
                    }

                    if (FileUtils.fileExists(tmpPath + "/files/galnoNo/data/bk_all_settings")) {
                        ret = restoreSettingsFile(tmpPath + "/files/galnoNo/data/bk_all_settings");
                        new File(tmpPath + "/files/galnoNo/data/bk_all_settings").delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // app, data and fv_keywords are copied back only when the app directory path ends
                // with the archive's product name. An archive from another product restores only
                // settings and the files directory.
                if (PathUtils2.getAppDir().endsWith(oemName)) {
                    List<LocalFile> srcList = new ArrayList<LocalFile>();
                    LocalFile srcApp = LocalFile.fromPath(tmpPath + "/app");
                    LocalFile srcData = LocalFile.fromPath(tmpPath + "/data");
                    LocalFile srcKeyword = LocalFile.fromPath(tmpPath + "/fv_keywords");
                    if (srcApp.loadFromCache()) {
                        srcList.add(srcApp);
                    }
                    if (srcData.loadFromCache()) {
                        srcList.add(srcData);
                    }
                    if (srcKeyword.loadFromCache()) {
                        srcList.add(srcKeyword);
                    }
                    if (srcList.size() > 0) {
                        LocalFile dstF = LocalFile.fromPath(PathUtils2.getAppDir());
                        CopyTask mt = new CopyTask(srcList, dstF, getUiCreator());
                        mt.resetCopyEngine();
                        mt.start(false, false);
                    }
                }

                // The files directory is matched by its last path part. For a files directory at
                // /d/pkg/files, restore_tmp/files is copied into /d/pkg.
                String name = FooApp.context.getFilesDir().getPath();
                LocalFile srcdata = LocalFile.fromPath(tmpPath + "/" + PathUtils2.getName(name));
                if (srcdata.loadFromCache()) {
                    LocalFile dstdata = LocalFile.fromPath(PathUtils2.getParentPath(name));
                    CopyTask mtdata = new CopyTask(srcdata, dstdata, null, getUiCreator());

                    mtdata.resetCopyEngine();
                    mtdata.start(false, false);
                }

                // restore_tmp is removed after both copy steps, whatever they did.
                LocalFile temp = LocalFile.fromPath(tmpPath);
                try {
                    if (temp.loadFromCache()) {
                        temp.deleteQuietly();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Side files of the two databases under the app directory are deleted, so the
                // restored database files are opened without those left from before. Each
                // deletion's errors are ignored separately.
                String[] shmWal = {
                        PathUtils2.getAppDir() + "/app/foo.db-shm",
                        PathUtils2.getAppDir() + "/app/foo.db-wal",
                        PathUtils2.getAppDir() + "/app/foo.db-journal",
                        PathUtils2.getAppDir() + "/data/fooSimpleORM.db-shm",
                        PathUtils2.getAppDir() + "/data/fooSimpleORM.db-wal",
                        PathUtils2.getAppDir() + "/data/fooSimpleORM.db-journal"
                };
                for (int i = 0; i < shmWal.length; i++) {
                    try {
                        FileItem2 f = FileItem2.create(shmWal[i]);
                        f.deleteQuietly();
                    } catch (Exception e) {
                    }
                }


                moveOldPageIcons();
                // ret reflects only the settings step; the copy steps do not change it.
                return ret;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

    }

    /**
     * Shows the chosen archive's name when one exists, otherwise a generic backup label.
     */
    private void updateBackupDesc() {
        FileItem2 lbf = getLastBackupFile();
        if (lbf != null) {
            backupItem.setDescText(ResourceUtil.getString(R.string.app_backuped) + ": " + lbf.getTitle2());
        } else {
            backupItem.setDescText(ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.action_backup) + " ("
                    + ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.menu_setting) + ")");
        }
    }

    /**
     * Only the first call wires the views; later calls return at once.
     */
    public void initViews() {
        if (initialized) {
            return;
        }
        initialized = true;
        setOnClickListener(null);

        findViewById(com.galnono.android.galnono.fvvideoplayer.R.id.title_bar_back).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });

        backupItem = (FVPrefItem) findViewById(R.id.v_setting_backup);
        updateBackupDesc();
        backupItem.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A backup or a restore in progress blocks a new backup.
                if (isBackupRunning() || isRestoreRunning()) {
                    return;
                }
                // Set before the task starts; only the listener's status-4 branch clears it.
                setBackupRunning(true);
                BackupTask task = new BackupTask(FloatWindowManager.getUICreatorOf(v));
                task.addTaskStatusChangeListener(new TaskStatusListener() {
                    @Override
                    public void onTaskStatusChanged(BaseTask t, int oldStatus, int newStatus) {
                        // Status 4 is the only value handled. On success the toast shows the
                        // archive path from task.getBackupPath.
                        if (newStatus == 4) {
                            if (t.isSucceed()) {
                                ToastUtils.show(ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.action_backup) + "-"
                                        + ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.task_success) + "\n"
                                        + ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.location) + ": " + task.getBackupPath(), Toast.LENGTH_LONG);
                                // The description refresh goes through mainHandler, so the view
                                // update runs on that handler's thread.
                                FooApp.mainHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        FooSettingBackup.refreshBackupItem(FooSettingBackup.this);
                                    }
                                });
                            } else {
                                ToastUtils.show(ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.action_backup) + "-"
                                        + ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.task_fail), Toast.LENGTH_LONG);
                            }
                            setBackupRunning(false);
                        }
                    }
                });
                task.start();
            }
        });

        findViewById(R.id.v_setting_restore).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (isBackupRunning() || isRestoreRunning()) {
                    return;
                }
                // Makes sure the picker opens on a backup directory that exists.
                FileUtils.ensureDirectory(PathUtils2.getBackupDir());
                final PathPickerDialog fcd = new PathPickerDialog(FooApp.context, PathUtils2.getBackupDir(),
                        FloatWindowManager.getUICreatorOf(FooSettingBackup.this));
                fcd.setTitle(ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.action_restore));
                fcd.setSelectMode(true);
                // Directories pass so the user can browse; among files, only .zip names are shown.
                fcd.setFilter(new FileFilter() {
                    @Override
                    public boolean accept(ExtraItem file) {
                        return matches((FileItem2) file);
                    }

                    public boolean matches(FileItem2 file) {
                        if (file.isDirectory2() || file.getTitle2().endsWith(".zip"))
                            return true;
                        return false;
                    }
                });

                fcd.setSelectListener(new PathPickerDialog.PathSelectValidator() {

                    @Override
                    public boolean accept(FileItem2 file) {
                        // The restore flag is set when a file is picked, not when the picker
                        // opens, so cancelling the dialog leaves it clear.
                        setRestoreRunning(true);
                        RestoreTask task = new RestoreTask(
                                FloatWindowManager.getUICreatorOf(FooSettingBackup.this), file);
                        task.addTaskStatusChangeListener(new TaskStatusListener() {
                            @Override
                            public void onTaskStatusChanged(BaseTask t, int oldStatus, int newStatus) {
                                if (newStatus == 4) {
                                    if (t.isSucceed()) {
                                        ToastUtils.show(ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.action_restore) + "-"
                                                + ResourceUtil
                                                .getString(com.galnono.android.galnono.fvvideoplayer.R.string.task_success),
                                                Toast.LENGTH_LONG);
                                        // After a successful restore, the main UI service is shut
                                        // down 2000 ms after the success toast.
                                        FooApp.mainHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                FVMainUIService.getInstance().shutdown(true);
                                            }
                                        }, 2000);
                                    } else {
                                        ToastUtils.show(ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.action_restore) + "-"
                                                + ResourceUtil
                                                .getString(com.galnono.android.galnono.fvvideoplayer.R.string.task_fail),
                                                Toast.LENGTH_LONG);
                                    }
                                    setRestoreRunning(false);
                                }
                            }
                        });
                        task.start();
                        // Returning true accepts the selection in the picker.
                        return true;
                    }
                });
                fcd.show();
            }
        });

    }
}
