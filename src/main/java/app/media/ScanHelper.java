package app.media;

import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.galnono.android.FooApp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

import app.util2.TypedMap;

/**
 * One media scanner connection shared by all scans: paths are queued, the connection is opened
 * when needed and closed once the queue is empty.
 */
public class ScanHelper {
    private static MediaScannerConnection connection;
    private static final LinkedList<String> queue = new LinkedList<String>();
    private static boolean connected;
    private static boolean scanning;

    private static final MediaScannerConnection.MediaScannerConnectionClient client = new MediaScannerConnection.MediaScannerConnectionClient() {
        @Override
        public void onMediaScannerConnected() {
            synchronized (queue) {
                connected = true;
                next();
            }
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            synchronized (queue) {
                next();
            }
        }
    };

    // Called with the queue locked: scans the next path, or closes the connection when none is left.
    private static void next() {
        if (connection == null)
            return;
        String path = queue.poll();
        scanning = path != null;
        if (path != null) {
            connection.scanFile(path, null);
        } else {
            release();
        }
    }

    /** Queues the paths; a missing path drops its media store entry. */
    public static void scanPaths(Collection<String> paths) {
        synchronized (queue) {
            boolean idle = !scanning;
            queue.addAll(paths);
            if (connection == null) {
                connection = new MediaScannerConnection(FooApp.context, client);
                connection.connect();
            } else if (connected && idle) {
                next();
            }
        }
    }

    public static void scanFile(String path) {
        ArrayList<String> list = new ArrayList<String>();
        list.add(path);
        scanPaths(list);
    }

    /** Closes the connection and drops the queued paths. */
    public static void release() {
        synchronized (queue) {
            queue.clear();
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                }
                connection = null;
            }
            connected = false;
        }
    }

    /**
     * Whether the media store may be queried for a listing: the app can read shared storage
     * (all-files access, or a storage or media read permission). options is the listing's.
     */
    public static boolean isEnabled(TypedMap options) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager())
            return true;
        String[] perms = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new String[]{"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_AUDIO"}
                : new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
        for (String p : perms) {
            if (FooApp.context.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED)
                return true;
        }
        return false;
    }
}
