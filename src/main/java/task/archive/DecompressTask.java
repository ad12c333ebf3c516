/*
 * Extracts entries from an archive that is already open as a native handle into destDir. The loop
 * builds the entry list, listing the whole archive when none was given. It asks once about entries
 * that already exist, then extracts. On a password error it tries the stored passwords in order,
 * then prompts the user, and loops again. Selected entries are extracted into a timestamped folder
 * inside destDir and then moved flat into destDir. Subclasses can supply stored passwords, the
 * prompt text and the progress dialog, as MultiDecompressTask does.
 */
package task.archive;

import android.text.TextUtils;
import android.widget.Toast;

import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskProgress;
import com.galnono.android.utils.NativeUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.dialogs.TaskProgressDialog;
import app.talretro.StringIds;
import app.item.FileItem2;
import app.media.FileScanner;
import app.model.TaskContext;
import app.permission.FileOverwriteTask;
import app.permission.PasswordTask;
import app.source.LocalFile;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;

public class DecompressTask extends BaseTask {
    /**
     * Native archive handle. This class reads from it but never opens or closes it.
     */
    int handle = -1;
    /**
     * A null or empty list means the whole archive is extracted. Listing fills the list, and the
     * overwrite answers then trim it.
     */
    List files = null;
    String destDir;
    int stopped = 0;
    private TaskProgress progress = new TaskProgress();
    private TaskProgressDialog progressDialog = null;

    public DecompressTask(int handle, String destDir, List files, TaskContext t) {
        super(t);
        this.handle = handle;
        this.files = files;
        this.destDir = destDir;
    }

    @Override
    protected void createProgressDialog() {
        if (progressDialog == null && isProgressDialogEnable()) {
            progressDialog = new TaskProgressDialog(this, getUiCreator());
        }
    }

    protected TaskProgressDialog getProgressDialog() {
        return progressDialog;
    }

    public String getDestDir() {
        return destDir;
    }

    /**
     * Null means there are no stored passwords, so the first password error goes straight to a
     * prompt.
     */
    protected List getPasswords() {
        return null;
    }

    protected String getPasswordPrompt() {
        return ResourceUtil.getString(StringIds.password);
    }

    @Override
    public String getFailedTitle() {
        return ResourceUtil.getString(StringIds.task_fail) + " (" + ResourceUtil.getString(StringIds.decompress) + ")";
    }

    @Override
    public String getRunningTitle() {
        return ResourceUtil.getString(StringIds.decompressing);
    }

    @Override
    public String getSuccessTitle() {
        return ResourceUtil.getString(StringIds.task_success) + " (" + ResourceUtil.getString(StringIds.decompress) + ")";
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = 1;
    }

    @Override
    public void showProgressDialog(boolean requestFocus) {
        if (isProgressDialogEnable()) {
            createProgressDialog();
            progressDialog.requestRefresh(requestFocus);
        }
    }

    @Override
    protected boolean task() {
        boolean retry = false;

        // Decided from the list as given to the constructor, before listing fills it, so a full
        // extraction stays full on every pass.
        boolean fullDecompress = (files == null || files.size() == 0);
        // Stays true until the first prompt, so the wrong-password toast shows only from the
        // second prompt on.
        boolean first = true;

        List passwords = getPasswords();
        // Starts at -1 so the first stored password tried is at index 0.
        int passwordIndex = -1;
        String pwd = null;
        boolean skip = false;
        boolean filteredFilelist = false;
        // 0 means each conflict is asked about. Once the dialog reports blocking, its resultCode
        // applies to later conflicts: 2 excludes each later existing entry, and any other non-zero
        // value lets it through.
        int overwriteMode = 0;
        do {

            // Listing and the overwrite check run only until filteredFilelist is set, so password
            // retries reuse the trimmed list.
            if (filteredFilelist == false) {
                if (files == null || files.size() == 0) {

                    NativeUtils.listFiles(handle, null, new NativeUtils.ListItemCallback() {

                        @Override
                        public void onListItem(String name, boolean isDir, long size, long time) {
                            // The callback may be the first to allocate the list, and the contains
                            // check drops names listed twice.
                            if (files == null) {
                                files = new ArrayList();
                            }

                            if (!files.contains(name))
                                files.add(name);

                        }
                    });
                }
            }


            if (files != null && files.size() > 0 && filteredFilelist == false) {
                try {
                    // ask what to do with entries that already exist in the destination
                    List excludeList = new ArrayList();
                    for (int i = 0; i < files.size(); i++) {
                        // For a full extraction the whole entry path is checked; otherwise only the
                        // last name part, so "a/b.txt" is compared with destDir + "/b.txt".
                        String destFile = destDir + "/" + (fullDecompress ? (String) files.get(i) : PathUtils2.getName((String) files.get(i)));
                        FileItem2 fi = FileItem2.create(destFile);
                        // A true result from loadFromCache is treated as a conflict with an
                        // existing destination item.
                        if (fi.loadFromCache()) {
                            if (overwriteMode != 0) {
                                if (overwriteMode == 2) {
                                    excludeList.add((String) files.get(i));
                                }
                            } else {
                                FileOverwriteTask dialogTask = new FileOverwriteTask();
                                dialogTask.applyArgs(new Object[]{destFile, false, null, fi, false});
                                dialogTask.begin();
                                // resultCode 2 leaves this entry out of the extraction.
                                if (dialogTask.resultCode == 2) {
                                    excludeList.add((String) files.get(i));
                                }
                                if (dialogTask.blocking) {
                                    overwriteMode = dialogTask.resultCode;
                                    // A blocking answer of 1 stops the check, so the remaining
                                    // entries are not examined and stay in the list.
                                    if (dialogTask.resultCode == 1)
                                        break;
                                }
                            }
                        }
                    }

                    // Entries are removed only after the loop, so the indexes used inside it stay
                    // valid.
                    for (int i = 0; i < excludeList.size(); i++) {
                        files.remove(excludeList.get(i));
                    }

                    // When every entry was excluded, nothing is extracted and no temporary folder
                    // is made, yet the task still ends with success and a scan.
                    if (files.size() == 0) {
                        skip = true;
                    }
                    // If the block throws before this line, the flag stays false and a later pass
                    // repeats the listing and the check.
                    filteredFilelist = true;
                } catch (Exception e) {

                }


            }

            // selected entries are extracted into a temporary folder first
            String newDir = destDir;
            // A full extraction writes straight into destDir. Otherwise, with destDir
            // "/sdcard/out", the entries go to "/sdcard/out/" followed by the current
            // milliseconds.
            if (!fullDecompress && !skip) {
                newDir += "/" + System.currentTimeMillis();
                new File(newDir).mkdirs();
            }
            int ret = 0;
            if (!skip) {
                ret = NativeUtils.extractFiles(handle, newDir, files, new NativeUtils.ExtractProgressCallback() {

                    @Override
                    public int onExtractProgress2(long currentNum, long speed) {
                        progress.speed = speed;
                        progress.elapsedTime = currentNum;
                        onProgress(progress);
                        return stopped;
                    }
                });
            }

            // On failure the temporary folder is deleted, so a retry starts from an empty one.
            if (ret < 0) {
                if (!fullDecompress) {
                    try {
                        LocalFile f = LocalFile.fromPath(newDir);
                        f.deleteQuietly();
                    } catch (Exception e) {
                    }
                }

                // -2 and -3: a password is needed or the given one is wrong
                if (ret == -2 || ret == -3) {
                    // Stored passwords are tried one by one before any prompt. continue jumps to
                    // the loop test with retry true.
                    if (passwords != null && passwordIndex < passwords.size() - 1) {
                        passwordIndex++;
                        pwd = (String) passwords.get(passwordIndex);
                        NativeUtils.setPassword(handle, pwd);
                        retry = true;
                        continue;
                    }

                    if (!first) {
                        ToastUtils.show(StringIds.wrong_password, Toast.LENGTH_LONG);
                    }
                    PasswordTask passwordTask = new PasswordTask();
                    passwordTask.setHint(getPasswordPrompt());
                    TaskProgressDialog dialog = getProgressDialog();
                    if (dialog != null) {
                        // The dialog is linked to the prompt only while the prompt is open, and
                        // the link is cleared afterwards.
                        dialog.setPauseCheck(passwordTask);
                    }

                    passwordTask.begin();
                    if (dialog != null) {
                        dialog.setPauseCheck(null);
                    }
                    // Cancelling the prompt ends the task as failed with result code 1.
                    if (passwordTask.isCancelled()) {
                        setTaskResult(1, null);
                        return false;
                    }
                    pwd = passwordTask.getPassword();
                    NativeUtils.setPassword(handle, pwd);
                    retry = true;
                    first = false;
                } else {
                    // Any other negative result fails at once, with no retry.
                    return false;
                }
            } else {
                // A password that worked and is not stored yet is added. With MultiDecompressTask
                // this list is shared, so later archives try it first.
                if (passwords != null) {
                    if (!TextUtils.isEmpty(pwd) && !passwords.contains(pwd)) {
                        passwords.add(pwd);
                    }
                }

                retry = false;
                if (!fullDecompress && !skip) {
                    // Each entry moves by its last name part only, so "a/b.txt" ends up at destDir
                    // + "/b.txt".
                    for (int i = 0; i < files.size(); i++) {
                        String file = (String) files.get(i);
                        File src = new File(newDir + "/" + file);
                        String dest = destDir + "/" + PathUtils2.getName(file);
                        File destFile = new File(dest);
                        // Moves that would leave either folder are skipped; a name such as "../x"
                        // resolves outside newDir and is not moved.
                        if (!isInside(new File(newDir), src) || !isInside(new File(destDir), destFile)) {
                            continue;
                        }
                        src.renameTo(destFile);
                    }

                    try {
                        LocalFile f = LocalFile.fromPath(newDir);
                        f.deleteQuietly();
                    } catch (Exception e) {
                    }
                }
            }

        } while (retry);

        // Runs after every successful pass, including one where all entries were skipped.
        FileScanner.scan(destDir);

        return true;
    }

    /**
     * Compares canonical paths. The separator added to the prefix keeps "/a/bc" from counting as
     * inside "/a/b", and the length check rejects the base itself. An IOException counts as
     * outside.
     */
    private static boolean isInside(File base, File f) {
        try {
            String b = base.getCanonicalPath();
            String p = f.getCanonicalPath();
            String prefix = b.endsWith(File.separator) ? b : b + File.separator;
            return p.startsWith(prefix) && p.length() > prefix.length();
        } catch (IOException e) {
            return false;
        }
    }
}
