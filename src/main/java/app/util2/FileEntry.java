/*
 * Converts file metadata to and from BinaryBundle records with the keys path, size, modify_time,
 * create_time and is_dir. fromFile and fromFiles build records from java.io.File objects.
 * toFileInfo and toFileInfoList turn records back into FileItem objects.
 */
package app.util2;

import app.item.FileItem;
import app.item.FileItem2;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class FileEntry extends BinaryBundle {
    /**
     * modifyTime is in seconds and is stored under both time keys, so a record's creation time
     * equals its modification time.
     */
    public FileEntry(String path, long size, int modifyTime, boolean isDir) {
        putString("path", path);
        putLong("size", size);
        putInt("modify_time", modifyTime);
        putInt("create_time", modifyTime);
        putBoolean("is_dir", isDir);
    }

    /**
     * Each key is read with a default, so a record missing a key still converts: size 0, time 0,
     * and not a directory.
     */
    public static FileItem2 toFileInfo(BinaryBundle entry) {
        String path = (String) entry.get("path", "");
        String title = PathUtils2.getName(path);
        Long size = (Long) entry.get("size", 0L);
        Integer modifyTime = (Integer) entry.get("modify_time", 0);
        int createTime = (Integer) entry.get("create_time", 0);
        Boolean isDir = (Boolean) entry.get("is_dir", false);
        return new FileItem(path, title, size, modifyTime, isDir);
    }

    /**
     * Keeps the input order; passing a null array throws.
     */
    public static List toFileInfoList(BinaryBundle[] entries) {
        List ret = new LinkedList();
        for (BinaryBundle e: entries) {
            ret.add(toFileInfo(e));
        }
        return ret;
    }

    public static BinaryBundle fromFile(File file) {
        // lastModified is in milliseconds and is divided by 1000 before the int cast, so 5000 ms
        // is stored as 5.
        return new FileEntry(file.getPath(), file.length(), (int)(file.lastModified() / 1000), file.isDirectory());
    }

    public static BinaryBundle[] fromFiles(File[] files) {
        // The result has the same length and order as the input.
        BinaryBundle[] ret = new BinaryBundle[files.length];
        for (int i = 0; i < files.length; ++i) {
            ret[i] = fromFile(files[i]);
        }
        return ret;
    }

}
