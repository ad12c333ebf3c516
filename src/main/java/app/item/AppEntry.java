package app.item;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import app.config.AutoSleepApps;
import app.config.PinStore;
import app.source.FileRangeInputStream;
import app.source.LocalFile;
import app.util2.AppCache;
import app.util2.FileUtils;
import app.util2.PackageUtils;
import app.util2.TypedMap;
import file.filter.FileFilter;

public class AppEntry extends FileItem2 {
    /**
     * Set only by the string constructor. Entries built from an AppItem leave it null, and
     * getLocation rebuilds their URI from the app's key instead.
     */
    private String uri;

    private AppCache.AppItem appInfo = null;

    private boolean allApps = false;
    /**
     * Backup state filled in by listFiltered: 0 means none found, and the other values are
     * described above the status loop.
     */
    private int status = 0;

    //used in list method, show sys apps together with normal apps
    boolean includeSystem = false;

    //used in list method, if not null, use it as the filter to list all apps
    Intent intentFilter = null;

    protected AppEntry(String u) {
        uri = u;
        if (uri.equalsIgnoreCase("app://")) {
            allApps = true;
            appInfo = null;
        } else {
            allApps = false;
            appInfo = AppCache.findItemByKey(uri.substring(6));
            if (appInfo != null) {
                // A non-null tokens array marks a split app. getSize adds those files, and
                // buildApkPath then picks the ".apks" suffix.
                appInfo.tokens = PackageUtils.getSplitSourceDirs(appInfo.packageName);
            }
        }
    }

    public AppEntry(AppCache.AppItem info) {
        appInfo = info;
        allApps = false;

        if (appInfo != null) {
            appInfo.tokens = PackageUtils.getSplitSourceDirs(appInfo.packageName);
        }
    }

    /**
     * A null filter accepts every item.
     */
    private void addIfAccepted(ArrayList l, FileItem2 item, FileFilter filter) {
        if (filter != null && !filter.accept(item)) {
            return;
        }
        l.add(item);
    }

    public static AppEntry fromUri(String uri) {
        if (uri.startsWith("app://")) {
            return new AppEntry(uri);
        }
        return null;
    }

    @Override
    public String getPath2() {
        return getLocation();
    }

    @Override
    public boolean isDirectory2() {
        return allApps;
    }

    @Override
    public boolean isFlagged() {
        return false;
    }

    @Override
    public long getSize() {
        // Totals the base APK and any split APKs. File.length gives 0 for a path that cannot be
        // read, so missing parts add nothing.
        long size = 0;
        if (appInfo != null) {
            size += new File(appInfo.sourceDir).length();
            if (appInfo.tokens != null)
                for (String s : appInfo.tokens)
                    size += new File(s).length();
        }
        return size;
    }

    @Override
    public List listAll() throws RemoteException2 {
        return listFiltered(null);
    }

    @Override
    public List listFiltered(FileFilter filter) throws RemoteException2 {
        ArrayList l = new ArrayList();
        // isList marks result lists made only of AppEntry objects, which then get backup status.
        // The "backed" branch adds plain files and leaves it false, which keeps the AppEntry cast
        // in the status loop valid.
        boolean isList = allApps;
        if (allApps) {
            AppCache.init(FooApp.context);
            List<AppCache.AppItem> list;
            if (intentFilter != null) {
                list = AppCache.queryIntent(FooApp.context, intentFilter, 0);
            } else {
                list = AppCache.getAllApps();
            }

            for (AppCache.AppItem appItem : list) {
                // A system app is skipped only when it is not exported and includeSystem is off.
                // Exported system apps always stay in the list.
                if (!appItem.exported && !includeSystem && appItem.isSystem())
                    continue;
                addIfAccepted(l, new AppEntry(appItem), filter);
            }
        } else if ("app://system".equals(uri)) {
            AppCache.init(FooApp.context);
            for (AppCache.AppItem appItem : AppCache.getAllApps()) {
                if (appItem.isSystem())
                    addIfAccepted(l, new AppEntry(appItem), filter);
            }

            isList = true;
        } else if ("app://backed".equals(uri)) {
            List fileList = LocalFile.fromPath(AppSettings2.getInstance().getBackupLocation()).listAll();
            if (fileList != null) {
                for (FileItem2 f : (List<FileItem2>)fileList) {
                    if (f.getIdentifier().endsWith(".apk") || f.getIdentifier().endsWith(".apks")) {
                        // Tags each backup file so that later code can tell it came from this
                        // listing.
                        f.putExtra("backup_apk", true);
                        addIfAccepted(l, f, filter);
                    }
                }
            }
        } else if ("app://hidden".equals(uri)) {
            AppCache.init(FooApp.context);
            for (AppCache.AppItem appItem : AppCache.getAllApps()) {
                if (PinStore.isAppHidden(appItem.packageName, appItem.activityName, 0))
                    addIfAccepted(l, new AppEntry(appItem), filter);
            }

            isList = true;
        } else if ("app://frozen".equals(uri)) {
            for (AppCache.AppItem appItem : AppCache.getHiddenApps()) {
                addIfAccepted(l, new AppEntry(appItem), filter);
            }

            isList = true;
        } else if ("app://sleep".equals(uri)) {
            AppCache.init(FooApp.context);
            List<AppCache.AppItem> list = AppCache.getAllApps();
            for (AppCache.AppItem appItem : list) {
                if (AutoSleepApps.isAutoSleepApp(appItem.packageName))
                    addIfAccepted(l, new AppEntry(appItem), filter);
            }

            isList = true;
        }

        // status 1: a backup of this exact version exists, 2: a backup of another version exists
        if (isList && l.size() > 0) {
            // The backup folder is listed once and reused for every entry in the prefix search
            // below.
            List fileList = LocalFile.fromPath(AppSettings2.getInstance().getBackupLocation()).listAll();
            PackageManager pm = FooApp.context.getPackageManager();
            for (FileItem2 appItem : (ArrayList<FileItem2>)l) {
                AppEntry entry = (AppEntry)appItem;

                // Status 1 needs a file whose name exactly matches what FileUtils.buildApkFileName
                // produces for this app version.
                if (LocalFile.fromPath(AppSettings2.getInstance().getBackupLocation() + "/" + FileUtils.buildApkFileName(pm, entry.appInfo)).loadFromCache()) {
                    entry.status = 1;
                } else if (fileList != null) {
                    String title = FileUtils.getApkBaseName(entry.appInfo);
                    for (FileItem2 f : (List<FileItem2>)fileList) {
                        if (f.getTitle2().endsWith(".apk") || f.getTitle2().endsWith(".apks")) {
                            // A prefix match on the app's base name is enough for status 2. For
                            // example, a base name "Foo" matches "Foo_1.2.apk", and also
                            // "FooBar.apk".
                            if (f.getTitle2().startsWith(title)) {
                                entry.status = 2;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return l;
    }

    @Override
    public boolean loadDir() {
        return false;
    }

    @Override
    public boolean reload() {
        return false;
    }

    @Override
    public boolean rename(String name) {
        return false;
    }

    @Override
    public void setLastModified(long l) {

    }

    @Override
    public void setTitle(String name) {

    }

    public AppCache.AppItem getAppInfo() {
        return appInfo;
    }

    /**
     * Requires a non-null appInfo. For base name "Foo", version name "1.0/beta", no splits and
     * parent "/b", the result is "/b/Foo_1.0_beta.apk". With a null versionName, the numeric
     * versionCode is used instead.
     */
    public String buildApkPath(String parentPath) {
        StringBuilder sb = new StringBuilder(FileUtils.getApkBaseName(appInfo));
        sb.append("_");
        if (appInfo.versionName != null)
            sb.append(appInfo.versionName.replaceAll("/", "_").replaceAll(":", "_"));
        else
            sb.append(appInfo.versionCode);
        sb.append(appInfo.tokens == null ? ".apk" : ".apks");
        return (parentPath + "/" + sb.toString());
    }

    public int getStatus() {
        return status;
    }

    public String getPackageName() {
        return appInfo.packageName;
    }

    public String[] getSplitApks() {
        return appInfo != null ? appInfo.tokens : null;
    }

    public boolean hasSplitApks() {
        return appInfo != null && appInfo.tokens != null;
    }

    @Override
    public boolean equals(Object obj) {
        // Identity equality: two entries built for the same app are not equal.
        return this == obj;
    }

    public void setStatus(int s) {
        status = s;
    }

    @Override
    public long getLastModified() {
        if (appInfo != null) {
            return new File(appInfo.sourceDir).lastModified();
        }
        return 0;
    }

    @Override
    public boolean loadMetadata() {
        return false;
    }

    @Override
    public List list(FileFilter fileFilter, TypedMap pointer) throws RemoteException2 {
        // Options are cleared before reading, so a null pointer lists with the defaults (no system
        // apps, no intent query).
        intentFilter = null;
        if (pointer != null) {
            includeSystem = pointer.getBoolean("includeSysApp");
            intentFilter = (Intent) pointer.get("appByIntent");
        }

        List result = listFiltered(fileFilter);

        // Reset after listing, so a later listAll or listFiltered call does not reuse these
        // options.
        includeSystem = false;
        intentFilter = null;
        return result;
    }

    @Override
    public boolean deleteQuietly() {
        return false;
    }

    @Override
    public boolean delete3(DeleteCallback deleteCallback) {
        return false;
    }

    @Override
    public boolean loadFromCache() {
        // True for the all-apps root or for a URI whose key resolved to an app. Otherwise it is
        // false.
        return allApps || appInfo != null;
    }

    @Override
    public String getIdentifier() {
        return appInfo != null ? appInfo.sourceDir : null;
    }

    @Override
    public long getTimestamp() {
        return getLastModified();
    }

    @Override
    public String toUrl() {
        return getIdentifier();
    }

    @Override
    public InputStream openInputStream3(TypedMap options) {
        // Streams only the base APK from offset 0. Split APKs are not included.
        return appInfo != null ? new FileRangeInputStream(new File(appInfo.sourceDir), 0) : null;
    }

    @Override
    public long getModifiedTime() {
        return getLastModified();
    }

    @Override
    public String getExtraData() {
        return null;
    }

    @Override
    public String getTitle2() {
        return appInfo != null ? appInfo.label : null;
    }

    @Override
    public OutputStream openOutputStream2(TypedMap options) {
        return null;
    }

    @Override
    public String getLocation() {
        return (appInfo != null) ? ("app://" + appInfo.getKey()) : uri;
    }
}
