package app.document;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.galnono.android.FooApp;

import java.io.File;
import java.io.OutputStream;

import app.media.ScanHelper;

/**
 * Writes to a removable card on SDK 11 to 20, where the app may not write it directly, through the
 * media provider: a row whose _data is the path is inserted, and the provider creates, opens or
 * deletes the file.
 */
public class MediaStoreRefresher {
    private static final Uri FILES = MediaStore.Files.getContentUri("external");

    /** Rescans the whole external storage. */
    public static void refresh() {
        ScanHelper.scanFile(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    private static Uri insert(String path) {
        ContentResolver cr = FooApp.context.getContentResolver();
        cr.delete(FILES, "_data=?", new String[]{path});
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        return cr.insert(FILES, values);
    }

    /**
     * Creates the file, or the directory (a file inside it is created through the images table and
     * deleted again, which leaves the directory).
     */
    public static boolean createLegacy(String path, boolean isDir) {
        try {
            if (isDir) {
                File probe = new File(path, ".fv_tmp.jpg");
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, probe.getAbsolutePath());
                ContentResolver cr = FooApp.context.getContentResolver();
                Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null)
                    cr.delete(uri, null, null);
                return new File(path).isDirectory();
            }
            OutputStream out = openOutputLegacy(path, false);
            if (out == null)
                return false;
            out.close();
            return new File(path).exists();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Opens the file for writing through the media provider; null when it refuses. */
    public static OutputStream openOutputLegacy(String path, boolean append) {
        try {
            Uri uri = insert(path);
            return uri == null ? null : FooApp.context.getContentResolver().openOutputStream(uri, append ? "wa" : "w");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Deletes the file, or the directory and its media store entries, through the media provider. */
    public static boolean deleteLegacy(String path, boolean isDir) {
        try {
            ContentResolver cr = FooApp.context.getContentResolver();
            if (isDir)
                cr.delete(FILES, "_data LIKE ?", new String[]{path + "/%"});
            // A row is made for the path (insert drops any old one); deleting it deletes the file.
            insert(path);
            cr.delete(FILES, "_data=?", new String[]{path});
            return !new File(path).exists();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
