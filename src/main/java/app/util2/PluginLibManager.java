/*
 * Installs optional plugin files named by a short library key. getLibFileName maps each key to one
 * file name, used both in a download cache folder and in the app's files folder. downloadLib first
 * tries to reinstall from the cached copy; failing that it asks the user through
 * PluginDownloadDialog or, when quiet, calls startDownloadTask directly. startDownloadTask
 * downloads the file, unzips it if needed, copies it to the install folder and reports the result
 * through the second argument of the DataCallback.
 */
package app.util2;

import android.text.TextUtils;
import android.widget.Toast;

import callback.DataCallback;
import app.talretro.StringIds;
import app.model.TaskContext;
import app.task.DownloadTask2;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskStatusListener;
import com.galnono.android.utils.NativeUtils;

import java.io.File;
import java.io.FileInputStream;

public abstract class PluginLibManager {
    /**
     * Downloaded copies stay here after a successful install, which lets downloadLib reinstall
     * later without downloading again.
     */
    private static final String downloadDir = PathUtils2.getAppDir() + "/data/downloadLib/";
    private static final String installDir = StoragePaths.filesDirPath + "/";

    /**
     * Removes only the cached copy. An unknown key gives a null file name, so the path becomes the
     * folder followed by "null".
     */
    public static void deleteLib(String libName) {
        String fn = getLibFileName(libName);
        File f = new File(downloadDir + fn);
        f.delete();
    }

    public static void downloadLib(String libName, boolean cleanInstall, boolean quiet, DataCallback callback, TaskContext taskContext) {
        // Returns without calling the callback at all.
        if (FooApp.downloadDisabled) return;
        String fn = getLibFileName(libName);
        File libFile = new File(downloadDir + fn);
        File instalPath = new File(installDir + fn);
        // The cached copy is reused unless cleanInstall is set.
        if (libFile.exists() && ! cleanInstall) {
            // Any exception in this block, such as the cached file failing to open, is swallowed
            // and falls through to a fresh download below.
            try {
                File dir = new File(StoragePaths.filesDirPath);
                if (! dir.exists())
                    dir.mkdir();
                // The old installed copy is removed before the copy. A cached reinstall reports
                // onData(true, true), unlike the (null, true) that a download reports.
                instalPath.delete();
                if (!FileUtils.copyStreamToFileRaw(new FileInputStream(libFile), instalPath)) {
                    if (! quiet)
                        ToastUtils.show(getLibDisplayName(libName) + ResourceUtil.getString(StringIds.install_plugin_fail), Toast.LENGTH_LONG);
                    callback.onData(null, false);
                    return;
                }
                callback.onData(true, true);
                return;
            } catch (Exception e) {
            }
        }

        boolean needUnZip = false;
        // These two keys are delivered as zip archives and unpacked after the download.
        if (libName.equals("imgLib") || libName.equals("urlLib")) {
            needUnZip = true;
        }

        if (!quiet) {
            // The prompt builds a dialog, so it is posted to the main thread; quiet requests skip
            // it and start at once.
            FooApp.mainHandler.post(new PluginDownloadDialog(libName, taskContext, quiet, libFile, instalPath, callback, needUnZip));
        } else {
            startDownloadTask(libName, quiet, libFile, instalPath, callback, needUnZip, taskContext);
        }
    }

    /**
     * The WebDAV, Yandex and SMB keys share one file. Any other key gives null.
     */
    private static String getLibFileName(String libName){
        String fn;
        if ("zipLib".equals(libName)) {
            fn = "lib7za.so";
        } else if ("ftpLib".equals(libName)) {
            fn = "libftp.jar";
        } else if ("webdavLib".equals(libName) ||
                "yandexLib".equals(libName) ||
                "smbLib".equals(libName)) {
            fn = "libwebdav.jar";
        } else if ("jpgLib".equals(libName)) {
            fn = "libfvjpegturbo.so";
        } else if ("pngLib".equals(libName)) {
            fn = "libpngt.so";
        } else if ("imgLib".equals(libName)) {
            fn = "libfvimg.so";
        } else if ("urlLib".equals(libName)) {
            fn = "liburldb.so";
        } else if ("jquery".equals(libName)) {
            fn = "jquery_3.3.1.min.js";
        } else {
            fn = null;
        }
        return fn;
    }

    /**
     * Unknown keys are shown as the raw key.
     */
    static String getLibDisplayName(String libName) {
        if ("zipLib".equals(libName)) {
            return "Zip";
        } else if ("ftpLib".equals(libName)) {
            return "FTP";
        } else if ("webdavLib".equals(libName)) {
            return "WebDAV";
        } else if ("yandexLib".equals(libName)) {
            return "Yandex";
        } else if ("smbLib".equals(libName)) {
            return "SMB";
        } else if ("jpgLib".equals(libName)) {
            return "JPG";
        } else if ("pngLib".equals(libName)) {
            return "PNG";
        } else if ("imgLib".equals(libName)) {
            return "Image";
        } else if ("urlLib".equals(libName)) {
            return "WebURL";
        } else if ("jquery".equals(libName)) {
            return "jQuery";
        } else {
            return libName;
        }
    }

    /**
     * Unlike deleteLib, this also removes the installed copy.
     */
    public static void deleteLibFiles(String libName){
        String fn = getLibFileName(libName);
        new File(downloadDir + fn).delete();
        new File(installDir + fn).delete();
    }

    static void startDownloadTask(String libName, boolean quiet, File tmpPath, File instalPath, DataCallback callback, final boolean needUnZip, TaskContext taskContext) {
        String url = StoragePaths.checkUrl;
        boolean isJquery = libName.equals("jquery");

        if (isJquery) {
            url = "https://code.jquery.com/jquery-3.3.1.min.js";
        }

        BinaryBundle b = new BinaryBundle();
        if (libName.equals("yandexLib") || libName.equals("smbLib")) { // smbLib use same lib with webdavLib
            libName = "webdavLib";
        }

        // jQuery is fetched from its fixed URL with no request body. Every other key sends an
        // encrypted bundle of device info, the action, the file key and the CPU type to
        // StoragePaths.checkUrl.
        if (! isJquery) {
            AndroidUtils.fillDeviceInfo(b);
            b.putString("action", "download");
            b.putString("fileKey", libName);
            b.putInt("cpuType", AndroidUtils.getCpuType());
        }

        // Copied for the listener because libName is reassigned above. The failure toast therefore
        // shows the raw key, or "webdavLib" for the shared keys, rather than the display name.
        final String finalName = libName;
        (new File(downloadDir)).mkdirs();
        // Zipped downloads are saved with a ".zip" suffix and later unpacked to the plain cache
        // path that the install step reads.
        DownloadTask2 d = new DownloadTask2(url, tmpPath.getAbsolutePath() + (needUnZip ? ".zip" : ""), isJquery ? null : NativeUtils.encryptData(b.toBytes()), taskContext, false,
                "galnono", null, null);
        d.enableHide(false);
        d.setShowResult(false);
        d.setShowProgress(! quiet);
        d.addTaskStatusChangeListener(new TaskStatusListener() {
            @Override
            public void onTaskStatusChanged(BaseTask task, int oldstatus, int newstatus) {
                // Only a change to status 4 is handled; every other status change is ignored.
                if (newstatus != 4) return;

                // Unzip errors are swallowed. The zip is then kept and no plain file exists, so
                // the success check below fails and the caller gets (null, false).
                if (needUnZip) {
                    try {
                        File zipFile = new File(tmpPath.getAbsolutePath() + ".zip");
                        if (zipFile.exists()) {
                            ZipUtil.extractPath(tmpPath.getAbsolutePath() + ".zip", tmpPath.getAbsolutePath());
                        }
                        zipFile.delete();
                    } catch (Exception e) {}
                }

                File tmpFile = tmpPath;
                File dir = new File(StoragePaths.filesDirPath);
                if (! dir.exists())
                    dir.mkdir();

                // Success needs both a succeeded task and the cache file on disk.
                if (task.isSucceed() && tmpFile.exists()) {
                    File installFile = instalPath;
                    installFile.delete();
                    try {
                        if (!FileUtils.copyStreamToFileRaw(new FileInputStream(tmpFile), installFile)) {
                            if (! quiet)
                                ToastUtils.show(finalName + ResourceUtil.getString(StringIds.install_plugin_fail), Toast.LENGTH_LONG);
                            callback.onData(null, false);
                            return;
                        }
                    } catch (Exception e) {
                        callback.onData(null, false);
                        return;
                    }
                    callback.onData(null, true);
                } else {
                    if (!quiet) {
                        // Result code 1 is reported as a cancellation; any other code shows the
                        // failure title, plus the error message if there is one.
                        if (task.getTaskResult().code == 1) {
                            ToastUtils.show(ResourceUtil.getString(StringIds.task_cancel), Toast.LENGTH_LONG);
                        } else {
                            String err = BaseTask.getErrorMessage(task.getTaskResult());
                            if (!TextUtils.isEmpty(err))
                                ToastUtils.show(task.getFailedTitle() + " : " + err, Toast.LENGTH_LONG);
                            else
                                ToastUtils.show(task.getFailedTitle(), Toast.LENGTH_LONG);
                        }
                    }
                    // Removed so that the cache check in downloadLib does not find it later.
                    tmpFile.delete();
                    callback.onData(null, false);
                }
            }
        });

        d.start();
    }

}
