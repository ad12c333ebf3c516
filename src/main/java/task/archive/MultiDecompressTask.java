/*
 * Extracts several archives one after another. All archives are opened first, each retrying with
 * stored passwords and then prompting. The unpacked sizes are then summed to set up one shared
 * progress total. Each archive is then extracted by an anonymous DecompressTask subclass that
 * shares this task's progress dialog and password list, and folds its progress into this task's
 * progress. The stop flag is checked between steps and passed on to the running child. Open
 * archives are closed on each failure path, and each one is closed when its child reaches status
 * 4.
 */
package task.archive;

import android.text.TextUtils;
import android.widget.Toast;

import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskProgress;
import com.galnono.android.task.TaskStatusListener;

import java.util.ArrayList;
import java.util.List;

import app.dialogs.TaskProgressDialog;
import app.talretro.StringIds;
import app.item.FileItem2;
import app.item.RemoteException2;
import app.item.ZipEntry2;
import app.model.TaskContext;
import app.permission.PasswordTask;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;

public class MultiDecompressTask extends BaseTask {
    List<FileItem2> archives;
    String pathPattern;
    String charset;
    /**
     * task() reads this flag while onStop sets it, so volatile keeps the write visible to the
     * thread running the task.
     */
    volatile int stopped = 0;
    private TaskProgress progress = new TaskProgress();
    private TaskProgressDialog progressDialog = null;
    private DecompressTask currentTask;
    /**
     * Shared across all archives and with each child task, so a password that worked once is tried
     * first on later archives.
     */
    List passwords = new ArrayList();

    public MultiDecompressTask(List<FileItem2> files, String pathPattern, String charset, TaskContext t) {
        super(t);
        this.archives = files;
        this.pathPattern = pathPattern;
        this.charset = charset;
    }

    @Override
    protected void createProgressDialog() {
        if (progressDialog == null && isProgressDialogEnable()) {
            progressDialog = new TaskProgressDialog(this, getUiCreator());
        }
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
        // The running child is stopped too, so its extraction callback starts returning 1.
        if (currentTask != null) {
            currentTask.onStop();
        }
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
        List<ZipEntry2> zips = new ArrayList();

        for (FileItem2 fi : archives) {


            ZipEntry2 zip = null;
            String pwd = null;
            // Reset for each archive, so each archive tries the stored list from the start.
            int passwordIndex = -1;
            boolean first = true;
            boolean retry;

            do {
                retry = false;
                if (stopped == 1) {
                    closeZips(zips, 0);
                    return false;
                }
                try {
                    // The first attempt passes a null password; later attempts pass a stored or
                    // entered one.
                    zip = ZipEntry2.open(ZipEntry2.toZipUri(fi.getIdentifier()), pwd, null);
                    if (!TextUtils.isEmpty(pwd)) {
                        if (!passwords.contains(pwd)) {
                            passwords.add(pwd);
                        }
                    }
                } catch (RemoteException2 e) {
                    // -2 and -3: a password is needed or the given one is wrong
                    int res = Integer.parseInt(e.getMessage());
                    if (res == -2 || res == -3) {
                        retry = true;
                        // Stored passwords are tried in order. continue re-runs the loop with
                        // retry already true.
                        if (passwordIndex < passwords.size() - 1) {
                            passwordIndex++;
                            pwd = (String) passwords.get(passwordIndex);
                            continue;
                        } else if (!first) {
                            ToastUtils.show(StringIds.wrong_password, Toast.LENGTH_LONG);
                        }

                        PasswordTask passwordTask = new PasswordTask();
                        passwordTask.setHint(ResourceUtil.getString(StringIds.password) + " " + fi.getTitle2());

                        if (progressDialog != null) {
                            progressDialog.setPauseCheck(passwordTask);
                        }

                        passwordTask.begin();
                        if (progressDialog != null) {
                            progressDialog.setPauseCheck(null);
                        }
                        // Cancelling closes every archive opened so far and ends with result code
                        // 1.
                        if (passwordTask.isCancelled()) {
                            setTaskResult(1, null);
                            closeZips(zips, 0);
                            return false;
                        }
                        pwd = passwordTask.getPassword();
                        first = false;
                    } else {
                        closeZips(zips, 0);
                        return false;
                    }
                }
            } while (retry);

            // The retry loop ends only after a successful open, so zip is set here.
            zips.add(zip);
        }

        // with an unknown total size the progress counts archives instead of bytes
        boolean unknownSize = false;
        long totalSize = 0;
        for (ZipEntry2 zipEntry2 : zips) {
            // Sizes 100 and 50 give a total of 150. Sizes 100 and -1 switch progress to counting
            // archives.
            if (zipEntry2.unpackedSize < 0) {
                unknownSize = true;
                break;
            }

            totalSize += zipEntry2.unpackedSize;
        }

        if (unknownSize) {
            // speed carries the total and elapsedTime the amount done, in archives here and in
            // bytes below.
            progress.speed = archives.size();
            progress.elapsedTime = 0;
        } else {
            progress.speed = totalSize;
            progress.elapsedTime = 0;
        }

        onProgress(progress);

        for (int i = 0; i < zips.size(); i++) {
            if (stopped == 1) {
                // Archives before i were closed by their status listener, so closing starts at i.
                closeZips(zips, i);
                return false;
            }
            String fileName = archives.get(i).getTitle2();

            final ZipEntry2 entry = zips.get(i);
            final int pos = i;

            // "*\\" extracts each archive next to itself, into a folder named after it
            String dest = pathPattern;
            if ("*\\".equals(pathPattern)) {
                // For an archive titled "b.zip", the parent path of its identifier is joined
                // directly with "b".
                dest = PathUtils2.getParentPath(archives.get(i).getIdentifier()) + PathUtils2.getNameWithoutExt(fileName);
            }

            final String title = fileName;

            entry.setCharset(charset);
            final boolean fUnknownSize = unknownSize;
            // A null entry list makes the child extract the whole archive.
            currentTask = new DecompressTask(entry.getFd(), dest, null, getUiCreator()) {
                // The child reports a running count per archive, so only the change is added:
                // reports of 30 then 70 add 30 and then 40.
                private long lastProgress = 0;

                @Override
                public TaskProgressDialog getProgressDialog() {
                    return MultiDecompressTask.this.progressDialog;
                }

                @Override
                protected List getPasswords() {
                    return passwords;
                }

                @Override
                public void onProgress(TaskProgress newProg) {
                    // In archive-count mode the child's progress is ignored, and the status
                    // listener advances the count instead.
                    if (!fUnknownSize) {
                        MultiDecompressTask.this.progress.elapsedTime += newProg.elapsedTime - lastProgress;
                        lastProgress = newProg.elapsedTime;
                        MultiDecompressTask.this.onProgress(MultiDecompressTask.this.progress);
                    }
                }

                @Override
                protected String getPasswordPrompt() {
                    return ResourceUtil.getString(StringIds.password) + " " + title;
                }
            };

            currentTask.addTaskStatusChangeListener(new TaskStatusListener() {

                @Override
                public void onTaskStatusChanged(BaseTask task, int oldStatus, int newStatus) {
                    // On status 4 the archive is closed. In count mode the progress is set to pos
                    // + 1, so after the third archive it reads 3 of the archive total.
                    if (newStatus == 4) {
                        entry.close();

                        if (fUnknownSize) {
                            progress.elapsedTime = pos + 1;
                            onProgress(progress);
                        }
                    }
                }
            });

            // isSucceed is read right after start returns, and the loop moves on only when it is
            // true.
            currentTask.start(false, false);

            if (!currentTask.isSucceed()) {
                setTaskResult(currentTask.getTaskResult().code, currentTask.getTaskResult().data);
                // The failed child's result is copied to this task. Only the archives after it are
                // closed here.
                closeZips(zips, i + 1);
                return false;
            }
        }

        return true;
    }

    /**
     * Closes each archive from index from to the end of the list; earlier ones are left untouched.
     */
    private static void closeZips(List<ZipEntry2> zips, int from) {
        for (int i = from; i < zips.size(); i++) {
            zips.get(i).close();
        }
    }
}
