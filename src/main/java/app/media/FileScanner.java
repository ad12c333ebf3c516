package app.media;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.galnono.android.FooApp;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Brings the media store in line with the disk after file operations.
 */
public class FileScanner {

    public static void scan(String path) {
        ScanHelper.scanFile(path);
    }

    /**
     * Scans the files, and for each directory everything under it on disk and every media store
     * entry under it (entries whose file is gone are dropped). Either list may be null.
     */
    public static void scan(Collection files, Collection dirs) {
        List<String> paths = new ArrayList<String>();
        if (files != null)
            paths.addAll((Collection<String>) files);
        if (dirs != null) {
            Uri uri = MediaStore.Files.getContentUri("external");
            for (Object d : dirs) {
                String dir = (String) d;
                if (dir.endsWith("/"))
                    dir = dir.substring(0, dir.length() - 1);
                paths.add(dir);
                collect(new File(dir), paths);
                try (Cursor c = FooApp.context.getContentResolver().query(uri, new String[]{"_data"}, "_data LIKE ?", new String[]{dir + "/%"}, null)) {
                    while (c != null && c.moveToNext()) {
                        String p = c.getString(0);
                        if (p != null && !new File(p).exists())
                            paths.add(p);
                    }
                } catch (Exception e) {
                    throw new ScanException(e);
                }
            }
        }
        if (!paths.isEmpty())
            ScanHelper.scanPaths(paths);
    }

    private static void collect(File dir, List<String> paths) {
        File[] children = dir.listFiles();
        if (children == null)
            return;
        for (File f : children) {
            paths.add(f.getAbsolutePath());
            if (f.isDirectory())
                collect(f, paths);
        }
    }
}
