/*
 * Represents one download as a stored row: its URL, target file, size, thread count and status,
 * with helpers to find, rename and delete its files. It also serves as a list item through
 * ExtraItem and ChildItem. There, list returns every stored download newest first, and the text
 * getters expose the name and URL. Lookups by URL or by target path pick the row with the latest
 * updateTime.
 */
package com.galnono.android.modules.downloadmgr;

import com.galnono.android.simpleorm.OrmEntity;

import app.sort.ChildItem;

import app.task.MultiRangeDownloadTask;

import java.util.List;

import app.util2.LogUtil;
import app.util2.FileUtils;
import app.util2.PathUtils2;
import app.util2.TypedMap;
import app.util2.HttpDownloader;

import app.item.ExtraItem;
import app.item.FileItem2;
import app.item.RemoteException2;

import file.filter.FileFilter;

public class DownloadItem extends OrmEntity implements ExtraItem, ChildItem {

    private static final String TAG = "DownloadItem";
    /**
     * Values for status; only STATUS_SUC lets isFileExist report true.
     */
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_PAUSE = 2;
    public static final int STATUS_SUC = 3;
    public static final int STATUS_FAIL = 4;

    public String sourceUrl;
    public String name = null;
    public String destFile = null;
    public long updateTime;
    public long length;
    public String refUrl;
    /**
     * Above 1, the temporary file path comes from MultiRangeDownloadTask; otherwise it comes from
     * HttpDownloader.
     */
    public int thread;
    public String createBy = null;
    public int status;
    public boolean trustAll=false;

    public boolean isFileExist() {
        if (status != STATUS_SUC)
            return false;
        return FileUtils.matchesFileType(destFile, false);
    }

    public void onDestFileRenamed(String orig) {
        name = orig;
        // Keeps the parent folder, swaps in the new name, then persists with update(); for
        // example, destFile /sdcard/Download/a.mp4 renamed to b.mp4 becomes
        // /sdcard/Download/b.mp4.
        destFile = PathUtils2.withTrailingSlash(PathUtils2.getParentPath(destFile)) + orig;
        update();
    }

    public void deleteDestFile() {
        try {
            FileItem2 f = FileItem2.create(destFile);
            // Deletes only when the item loads and is not a directory; any failure is logged, not
            // thrown.
            if (f.loadFromCache()) {
                if (!f.isDirectory2())
                    f.deleteQuietly();
            }
        } catch (Exception e) {
            LogUtil.logErrorThrowable(TAG, "deleteDestFile -> " + e.getMessage(), e);
        }
    }

    public void deleteTempFile() {
        try {
            if (thread > 1) {
                FileItem2.create(MultiRangeDownloadTask.buildLocalPath(sourceUrl, destFile)).deleteQuietly();
            } else {
                FileItem2.create(HttpDownloader.getTempFilePathFromTarget(destFile)).deleteQuietly();
            }
        } catch (Exception e) {
            LogUtil.logErrorThrowable(TAG, "deleteTempFile -> " + e.getMessage(), e);
        }
    }

    @Override
    public String getText() {
        return sourceUrl;
    }

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public String getTextForFilter() {
        return name;
    }

    @Override
    public String getTextForOrder() {
        return name;
    }

    @Override
    public List list(FileFilter filter, TypedMap params) throws RemoteException2 {
        // The filter and params are ignored: every DownloadItem row is returned, newest updateTime
        // first.
        return query(DownloadItem.class, false, null, null, null, null, "updateTime desc", null, null);
    }

    @Override
    public long getLastModified() {
        return updateTime;
    }

    @Override
    public Object getExtra(String key) {
        // Extras are not kept: the getter and putter both return null, and removeExtra does
        // nothing.
        return null;
    }

    @Override
    public Object putExtra(String key, Object obj) {
        return null;
    }

    public void removeExtra(String key) {
    }

    public static DownloadItem query(String sourceUrl) {
        // Ordering by updateTime desc makes the first match the most recently updated one; the
        // method returns null when nothing matches.
        List<DownloadItem> retList = query(DownloadItem.class, false, "sourceUrl = ?", new String[] { sourceUrl }, null, null, "updateTime desc", null, null);
        if (retList != null && retList.size() > 0)
            return retList.get(0);
        return null;
    }

    public static DownloadItem queryByDestFile(String destFile) {
        List<DownloadItem> retList = query(DownloadItem.class, false, "destFile = ?", new String[] { destFile }, null, null, "updateTime desc", null, null);
        if (retList != null && retList.size() > 0)
            return retList.get(0);
        return null;
    }

    @Override
    public long getChildId() {
        return this.getId();
    }
}
