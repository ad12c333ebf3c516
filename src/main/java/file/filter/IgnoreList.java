/*
 * Keeps one shared list of ignored paths, stored one per line in IGNORE_LIST_PATH under the app
 * directory. The holder class creates the instance on the first getInstance call, and its
 * constructor loads the file once. addPath and removePath change the in-memory list and rewrite
 * the whole file. containsPath answers lookups and treats a stored entry with a trailing slash as
 * also matching the same path without it. Write failures are printed and swallowed, so callers get
 * no error signal.
 */
package file.filter;

import android.text.TextUtils;

import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import com.galnono.android.StoragePaths;

import app.item.FileItem2;
import app.util2.ArrayUtils;
import app.util2.FileUtils;
import app.util2.PathUtils2;

public class IgnoreList {
    public static final String IGNORE_LIST_PATH = PathUtils2.getAppDir() + "/data/ignoreList";

    private List<String> items = new ArrayList<>();
    /**
     * Set only after a successful load, so a failed load is retried on the next loadFromFile call.
     */
    private boolean loaded = false;

    public static IgnoreList getInstance() {
        return InstanceHolder.INSTANCE;
    }

    // 将列表内容保存到文件
    private void saveToFile() {
        try {
            OutputStream os = FileItem2.create(IGNORE_LIST_PATH).openOutputStream2(null);
            FileUtils.writeStringToStream(os, ArrayUtils.join(items, "\n"), Charset.defaultCharset());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 添加路径到列表并保存到文件
    public void addPath(String path, boolean isAlter) {
        // Stores the normalized form, converted to its alternate form when isAlter is true. The
        // file is rewritten even when the path was already present.
        String normalizedPath = PathUtils2.normalizePath(path);
        if (isAlter) {
            normalizedPath = PathUtils2.toAlternatePath(normalizedPath);
        }
        if (!containsPath(normalizedPath)) {
            items.add(normalizedPath);
        }
        saveToFile();
    }

    // 从列表中移除路径
    public void removePath(String path, boolean isAlter) {
        removePathAndSave(path, isAlter, true);
    }

    // 从列表中移除路径
    public void removePathAndSave(String path, boolean isAlter, boolean save) {
        // Removes the path as given, without normalizing, and then its alternate form when isAlter
        // is true; each remove drops at most one matching entry. Passing save as false lets
        // callers batch removals and call save once.
        items.remove(path);
        String altPath = path;
        if (isAlter) {
            altPath = PathUtils2.toAlternatePath(altPath);
        }
        items.remove(altPath);
        if(save) {
            saveToFile();
        }
    }

    /**
     * Returns the live list, not a copy, so changes a caller makes are what the next save writes.
     */
    public List<String> getItems() {
        return items;
    }

    // 检查列表中是否包含指定路径
    public boolean containsPath(String path) {
        // Example: a stored "/a/b/" matches a query that normalizes to "/a/b", because the length
        // 4 equals 5 - 1 and the query is a prefix. A stored "/a/b" matches only "/a/b".
        String normalizedPath = PathUtils2.normalizePath(path);
        for (String item : items) {
            if (item.endsWith("/") && !normalizedPath.endsWith("/")) {
                if (normalizedPath.length() == item.length() - 1 && item.startsWith(normalizedPath)) {
                    return true;
                }
            } else if (item.equals(normalizedPath)) {
                return true;
            }
        }
        return false;
    }

    // 从文件加载内容
    public void loadFromFile() {
        if (loaded)
            return;
        synchronized (items) {
            try {
                items.clear();
                FileUtils.getOrCreateDirectory(PathUtils2.getAppDir() + "/data");
                FileItem2 fileItem2 = FileItem2.create(IGNORE_LIST_PATH);
                // When the file cannot be loaded, addPath adds the hidden data directory and
                // writes the file, so the read below finds it. That entry is then already in
                // items, and the containsPath check keeps it from being added twice.
                if (!fileItem2.loadFromCache()){
                    // always add the hidden data directory to the ignore list for the first time.
                    addPath(StoragePaths.hiddenDataDir, true);
                }
                // Blank lines are skipped, and each line is normalized before the duplicate check,
                // so repeated or unnormalized lines in the file do not duplicate entries in
                // memory.
                String[] lines = FileUtils.readStreamText(fileItem2.openInputStream3(null), "UTF-8").split("\n");
                for (String line : lines) {
                    if (!TextUtils.isEmpty(line) && !containsPath(PathUtils2.normalizePath(line))) {
                        items.add(PathUtils2.normalizePath(line));
                    }
                }
                loaded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void save(){
        saveToFile();
    }

    // 私有构造函数，确保外部无法实例化
    private IgnoreList() {
        // 在初始化时加载文件内容
        loadFromFile();
    }

    private static abstract class InstanceHolder {
        private static final IgnoreList INSTANCE = new IgnoreList();
    }
}
