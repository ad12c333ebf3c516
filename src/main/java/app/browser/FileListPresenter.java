package app.browser;

import android.widget.Toast;
import com.galnono.android.FooApp;
import com.galnono.android.webdav.WebdavConfig;
import com.galnono.android.webdav.WebdavHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import app.ftp.FtpConfig;
import app.ftp.FtpPluginBridge;
import app.talretro.StringIds;
import app.item.ExtraItem;
import app.item.FileItem2;
import app.item.HistoryFile;
import app.item.MusicFile;
import app.item.PictureFile;
import app.album.LocalAlbumFile;
import callback.DataCallback;
import app.permission2.PermissionCallback;
import app.permission2.PermissionManager;
import app.smb.SmbConnection;
import usb.OtgUtils;
import usb.UsbException;
import app.util2.AndroidUtils;
import app.util2.LogUtil;
import app.util2.PackageUtils;
import app.util2.PathUtils2;
import app.util2.PluginLibManager;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ToastUtils;
import callback.ListCallback;
import file.filter.FileFilter;

/**
 * Default presenter that orchestrates directory loading and navigation state.
 */
public class FileListPresenter extends BaseFileListPresenter {

    /**
     * Runs on a fresh thread for each load. startPath ties every delivery in this run to the
     * folder it was started for.
     */
    Runnable listLoadTask = new Runnable() {
        @Override
        public void run() {
            String startPath = currentPath;
            try {
                // buildFilter always adds VISIBLE_ONLY first, so the composite it returns is never
                // null.
                FileFilter filter = buildFilter((FileItem2) currentItem);
                List<FileItem2> items = null;
                // Only remote paths whose item is virtual are paged. Every other folder falls
                // through to the single list call below.
                if (PathUtils2.isRemotePath(currentPath) && ((FileItem2) currentItem).isVirtual()) {
                    items = new ArrayList<>();
                    int offset = 0;
                    while (true) {
                        // Example: pages of 100, 100 and 37 entries move offset from 0 to 100, 200
                        // and 237. The next call returns an empty page, which ends the loop,
                        // unless loadFinished is set first.
                        options.putValue("offset", offset);
                        options.putValue("limit", 100);
                        List<FileItem2> list = ((FileItem2) currentItem).list(filter, options);
                        // A load the user has left stops here, before it writes the paging keys
                        // that the current load now uses.
                        if (!startPath.equals(currentPath)) {
                            return;
                        }
                        if (list != null) {
                            items.addAll(list);
                            if (startPath.equals(currentPath)) {
                                // Each page re-delivers the whole accumulated list, not only the
                                // new page, so the view grows as pages arrive.
                                listener.onEntriesSelected(currentPath, currentItem, items);
                            }
                            offset += list.size();
                            options.putValue("offset", offset);
                        } else if (startPath.equals(currentPath)) {
                            // A null page before any loadFinished key exists counts as a missing
                            // folder. The run reports -1, then shows a toast and goes back on the
                            // main thread.
                            if (!options.containsKey("loadFinished")) {
                                listener.onEntryAction(currentPath, -1);
                                FooApp.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtils.show(StringIds.folder_no_exist, Toast.LENGTH_LONG);
                                        goBack();
                                    }
                                });
                                return;
                            }
                        }
                        // A true loadFinished in the shared options stops paging at once. This
                        // skips the remote subtitle pass and the final delivery; the finally block
                        // then clears the key.
                        if (options.getBoolean("loadFinished")) {
                            return;
                        }
                        // An empty or null page ends paging.
                        if (list == null || list.size() <= 0) {
                            break;
                        }
                    }
                } else {
                    // History listings whose listener accepts partial results get a callback in
                    // the options. Entries can then appear before list returns, and each partial
                    // delivery is dropped once the user has moved to another folder.
                    if (currentItem instanceof HistoryFile && listener instanceof PartialResultListener) {
                        options.putValue("partial_listener", new ListCallback() {
                            @Override
                            public void accept(List p1) {
                                if (startPath.equals(currentPath)) {
                                    ((PartialResultListener) listener).onList(currentPath, currentItem, p1);
                                }
                            }
                        });
                    }
                    items = ((FileItem2) currentItem).list(filter, options);
                }
                // A null result counts as a missing folder. The toast, goBack and failure callback
                // happen only while the path is still current.
                if (items == null) {
                    if (startPath.equals(currentPath)) {
                        FooApp.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show(StringIds.folder_no_exist, Toast.LENGTH_LONG);
                                goBack();
                            }
                        });
                        listener.onEntryAction(currentPath, -1);
                    }
                    return;
                }
                // Subtitles of remote items are requested here on the worker thread, before the
                // list is handed to the listener. Null entries are skipped.
                if (PathUtils2.isRemotePath(currentPath)) {
                    for (FileItem2 item : items) {
                        if (item != null) {
                            item.getSubtitle();
                        }
                    }
                }
                // For paged folders this repeats the last page's delivery, now after the subtitle
                // pass.
                if (startPath.equals(currentPath)) {
                    listener.onEntriesSelected(currentPath, currentItem, items);
                }
            } catch (Exception e) {
                // The failure callback is posted to the main thread. It reads currentPath when it
                // runs, with no startPath check.
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onEntryAction(currentPath, -1);
                    }
                });
                String needPluginMsg = ResourceUtil.getString(StringIds.need_download_plugin);
                String wrongPasswordMsg = ResourceUtil.getString(StringIds.wrong_password);
                // Exceptions are classified by message against localized strings. A plugin message
                // starts a download; a wrong-password message, compared ignoring case, opens the
                // account dialog. If either handler returns true, the method returns without a
                // toast.
                if ((needPluginMsg.equals(e.getMessage()) && tryDownloadPlugin()) ||
                        (wrongPasswordMsg.equalsIgnoreCase(e.getMessage()) && showAccountDialog(wrongPasswordMsg))) {
                    return;
                }
                // An exception with an empty message gets only the failure callback, with no toast
                // and no navigation.
                if (!AndroidUtils.isEmpty(e.getMessage())) {
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.show(e.getMessage(), Toast.LENGTH_LONG);
                            if (goBack()) {
                                return;
                            }
                            // With no history left, goes to the parent, except when the parent is
                            // a root and the path is FTP.
                            if (!PathUtils2.isRootPath(PathUtils2.getParentPath(currentPath)) || !PathUtils2.isFtpPath(currentPath)) {
                                goToParent();
                            }
                        }
                    });
                }
                e.printStackTrace();
            } finally {
                // Clears the paging keys after every run that is still current, so the next load,
                // paged or not, does not inherit them. A load the user has left leaves them to the
                // current one.
                if (startPath.equals(currentPath)) {
                    options.remove("offset");
                    options.remove("loadFinished");
                    options.remove("limit");
                }
            }
        }
    };

    /**
     * Folders the user has left via openFolder with addHistory. Every access holds the stack's own
     * monitor.
     */
    private Stack<FileItem2> history = new Stack<>();
    /**
     * When true, buildFilter also adds NOT_IGNORED to the composite. It is read at the start of
     * each load.
     */
    private boolean showHiddenFiles = true;

    /**
     * Deletes a plugin's library files before a fresh download. yandexLib has no branch, so
     * nothing is deleted for it.
     */
    private void releaseLib(String libName) {
        if ("ftpLib".equals(libName)) {
            FtpPluginBridge.deleteLibFile();
        } else if ("webdavLib".equals(libName) || "smbLib".equals(libName)) {
            WebdavHelper.delLib();
        }
    }

    /**
     * In this class removeOperationListener adds a filter and setOperationListener removes one.
     * Example: a MusicFile with hide_short_music false and showHiddenFiles true ends with
     * VISIBLE_ONLY and NOT_IGNORED, with LONG_MEDIA removed. Filters added for earlier items, such
     * as DIRECTORY_OR_LARGE, stay in the shared composite until a matching item type removes them.
     */
    private FileFilter buildFilter(FileItem2 item) {
        removeOperationListener(FileFilter.VISIBLE_ONLY);
        if (showHiddenFiles) {
            removeOperationListener(FileFilter.NOT_IGNORED);
        }
        if (item instanceof MusicFile) {
            if (com.galnono.android.AppSettings2.getInstance().getBoolean("hide_short_music", false)) {
                removeOperationListener(FileFilter.LONG_MEDIA);
            } else {
                setOperationListener(FileFilter.LONG_MEDIA);
            }
        } else if (item instanceof PictureFile || item instanceof LocalAlbumFile) {
            if (com.galnono.android.AppSettings2.getInstance().getBoolean("hide_small_pic", false)) {
                removeOperationListener(FileFilter.DIRECTORY_OR_LARGE);
            } else {
                setOperationListener(FileFilter.DIRECTORY_OR_LARGE);
            }
        }
        return filters;
    }

    /**
     * Picks the plugin from the current path's scheme. It returns false for any other path, and
     * the caller then shows the error toast instead.
     */
    private boolean tryDownloadPlugin() {
        String pluginName = null;
        if (PathUtils2.isFtpPath(currentPath)) {
            pluginName = "ftpLib";
        } else if (PathUtils2.isWebdavPath(currentPath)) {
            WebdavConfig cfg = WebdavConfig.getCfg(currentPath);
            if (cfg != null && cfg.isYandex) {
                pluginName = "yandexLib";
            } else {
                pluginName = "webdavLib";
            }
        } else if (PathUtils2.isSmbPath(currentPath)) {
            pluginName = "smbLib";
        }
        if (!AndroidUtils.isEmpty(pluginName)) {
            // Existing library files are deleted before the download starts.
            releaseLib(pluginName);
            final String finalPluginName = pluginName;
            DataCallback callback = new DataCallback() {
                @Override
                public void onData(Object p1, Object success) {
                    // A failed download ends silently. On success the plugin is initialised; if
                    // that fails, a toast is shown, and otherwise the listing restarts from the
                    // main thread.
                    if ((Boolean) success) {
                        boolean init = initLib(finalPluginName);
                        if (!init) {
                            ToastUtils.show(ResourceUtil.getString(StringIds.action_download) + "-" + ResourceUtil.getString(StringIds.task_fail), Toast.LENGTH_LONG);
                            return;
                        }
                        FooApp.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onEntryDeleted(currentPath);
                                new Thread(listLoadTask).start();
                            }
                        });
                    }
                }
            };
            // Returns true right after starting the download, which suppresses the error toast in
            // listLoadTask. The outcome arrives later through the callback.
            PluginLibManager.downloadLib(pluginName, false, false, callback,
                    uiCreator != null ? uiCreator.getUICreator() : FooApp.uiCreator);
            return true;
        }
        return false;
    }

    /**
     * Finds the stored config for the path's scheme. Only FTP makes a new config when none
     * matches, and it marks that config as created so confirm skips saving it.
     */
    private boolean showAccountDialog(String message) {
        boolean created = false;
        FtpConfig ftpConfig = null;
        WebdavConfig webdavConfig = null;
        SmbConnection smbConnection = null;
        if (PathUtils2.isFtpPath(currentPath)) {
            ftpConfig = FtpConfig.findByName(currentPath);
            if (ftpConfig == null) {
                ftpConfig = FtpConfig.getOrCreate(currentPath);
                created = true;
            }
        } else if (PathUtils2.isWebdavPath(currentPath)) {
            webdavConfig = WebdavConfig.getCfg(currentPath);
        } else if (PathUtils2.isSmbPath(currentPath)) {
            smbConnection = SmbConnection.findConnection(currentPath);
        } else {
            return false;
        }
        // A WebDAV or SMB path with no stored config gets no dialog, and the caller falls back to
        // the error toast.
        if (smbConnection == null && webdavConfig == null && ftpConfig == null) {
            return false;
        }
        ToastUtils.show(message, Toast.LENGTH_LONG);
        // This is called from the load thread, so the dialog task is posted to the main handler.
        FooApp.mainHandler.post(new AccountDialogTask(this, smbConnection, ftpConfig, webdavConfig, created));
        return true;
    }

    private boolean initLib(String pluginName) {
        if ("ftpLib".equals(pluginName)) {
            return FtpPluginBridge.loadPlugin();
        }
        if ("webdavLib".equals(pluginName) || "smbLib".equals(pluginName) || "yandexLib".equals(pluginName)) {
            return WebdavHelper.init();
        }
        return false;
    }

    /**
     * Sets or removes the listCache option that list calls read. goBack and goToParent set it;
     * refresh and openChecked clear it.
     */
    private void setListCacheFlag(boolean useCache) {
        if (useCache) {
            options.putValue("listCache", true);
        } else {
            options.remove("listCache");
        }
    }

    /**
     * The listener must already be set, because it is notified before every load, including USB
     * loads.
     */
    public void openFolder(final FileItem2 item, boolean addHistory) {
        if (addHistory) {
            synchronized (history) {
                FileItem2 current = (FileItem2) currentItem;
                if (current != null) {
                    try {
                        // A folder already in history is moved to the top instead of being stacked
                        // twice. contains and remove rely on FileItem2 equality, and exceptions
                        // from them are ignored so the push still happens.
                        if (history.contains(current)) {
                            history.remove(currentItem);
                        }
                    } catch (Exception ignored) {
                    }
                    history.push(current);
                }
            }
        }
        // currentPath changes before the new load starts. Any older listLoadTask still running
        // then fails its path check and drops its results.
        currentPath = item.getLocation();
        currentItem = item;
        listener.onEntryDeleted(currentPath);
        // USB paths need the device loaded and mounted before listing. In that case the listing
        // starts from the load callback instead of below.
        if (currentPath.startsWith("usb://")) {
            if (OtgUtils.getCurrent() == null) {
                OtgUtils.init();
            }
            // A null here means no device matches the path, so the load fails at once with -1.
            final OtgUtils usb = OtgUtils.forPath(currentPath);
            if (usb == null) {
                listener.onEntryAction(currentPath, -1);
                return;
            }
            if (!usb.isReady()) {
                // The widget is put into its animated state before the device load, and
                // setLoading(false) is called when onLoaded runs.
                FooApp.WebWidgetHelper.setAnimated(true, false);
                usb.load(new OtgUtils.LoadCallback() {
                    @Override
                    public void onLoaded(boolean ok) {
                        FooApp.WebWidgetHelper.setLoading(false);
                        LogUtil.logError("FileLoader", "##############load usb " + usb.isMounted());
                        // Gives up when nothing is mounted and no USB device is connected, even if
                        // ok is true.
                        if (!usb.isMounted() && PathUtils2.getConnectedUsbDevices().size() <= 0) {
                            listener.onEntryAction(currentPath, -1);
                            return;
                        }
                        if (!ok) {
                            listener.onEntryAction(currentPath, -1);
                            return;
                        }
                        try {
                            usb.mount();
                        } catch (UsbException e) {
                            // Only the unsupported-type and I/O error codes show a toast, but
                            // every mount failure reports -1.
                            if (e.errorCode == UsbException.UsbErrorCode.USB_ERROR_TYPE_NOT_SUPPORTE) {
                                LogUtil.logError("FileLoader", "#######usb type not supported");
                                ToastUtils.show(StringIds.msg_usb_system_type_unsupported, Toast.LENGTH_LONG);
                            } else if (e.errorCode == UsbException.UsbErrorCode.USB_ERROR_IO_ERROR) {
                                LogUtil.logError("FileLoader", "#######usb io error");
                                ToastUtils.show(StringIds.task_fail, Toast.LENGTH_LONG);
                            }
                            listener.onEntryAction(currentPath, -1);
                            return;
                        }
                        // Once mounted, lists on a new thread, as for any other path.
                        new Thread(listLoadTask).start();
                    }
                });
                return;
            }
        }
        new Thread(listLoadTask).start();
    }

    /**
     * Returns false at a root path. Otherwise it opens the parent with the cached listing and
     * without adding history.
     */
    public boolean goToParent() {
        if (!PathUtils2.isRootPath(currentPath)) {
            String parent = PathUtils2.getParentPath(currentPath);
            setListCacheFlag(true);
            openFolder(FileItem2.create(parent), false);
            return true;
        }
        return false;
    }

    @Override
    public void close() {
        synchronized (history) {
            history.clear();
        }
    }

    @Override
    public void openFolder(ExtraItem item, boolean addHistory) {
        openFolder((FileItem2) item, addHistory);
    }

    /**
     * navigateTo and openPath both go through openChecked, which checks permissions and adds the
     * current folder to history.
     */
    @Override
    public void navigateTo(ExtraItem item) {
        openChecked((FileItem2) item);
    }

    @Override
    public void openPath(String path) {
        openChecked(FileItem2.create(path));
    }

    @Override
    public String getCurrentPath() {
        return currentPath;
    }

    @Override
    public boolean handleBack() {
        return goBack();
    }

    /**
     * Pops and opens the previous folder while still holding the history lock. openFolder with
     * addHistory false does not touch the stack again.
     */
    public boolean goBack() {
        synchronized (history) {
            if (history.isEmpty()) {
                return false;
            }
            setListCacheFlag(true);
            FileItem2 item = history.pop();
            openFolder(item, false);
        }
        return true;
    }

    /**
     * Clears the cache flag and reopens the current folder without adding history, forcing an
     * uncached listing.
     */
    @Override
    public void refresh() {
        setListCacheFlag(false);
        if (currentItem != null) {
            openFolder((FileItem2) currentItem, false);
        }
    }

    @Override
    public FileItem2 getCurrentFolder() {
        return (FileItem2) currentItem;
    }

    /**
     * Read by buildFilter, so a change applies on the next load.
     */
    public void setShowHiddenFiles(boolean show) {
        showHiddenFiles = show;
    }

    /**
     * When permissions are missing, the open happens only through the permission flow.
     */
    public void openChecked(final FileItem2 item) {
        if (!PermissionManager.getInstance().isAllGranted()) {
            final Runnable openTask = new Runnable() {
                @Override
                public void run() {
                    setListCacheFlag(false);
                    openFolder(item, true);
                }
            };
            PermissionCallback callback = new PermissionCallback() {
                @Override
                public void onResult(HashMap results) {
                    FooApp.mainHandler.post(openTask);
                    if (!PermissionManager.getInstance().isAllGranted()) {
                        if (isPermanentlyDenied(PermissionManager.getRequiredPermissions())) {
                            FooApp.WebWidgetHelper.launchIntent(FooApp.context,
                                    PackageUtils.createAppSettingsIntent(FooApp.context.getPackageName()), true);
                        } else {
                            ToastUtils.show(ResourceUtil.getString(StringResources.permission_denied), Toast.LENGTH_LONG);
                        }
                    }
                }
            };
            // When skipPermissionCheck is set and permissions are missing, no request is made and
            // the folder is not opened.
            if (FooApp.skipPermissionCheck) {
                return;
            }
            PermissionManager.getInstance().requestPermissions(
                    PermissionManager.getRequiredPermissions(),
                    callback, true,
                    openTask,
                    FooApp.context, FooApp.uiCreator, null);
            return;
        }
        setListCacheFlag(false);
        openFolder(item, true);
    }
}
