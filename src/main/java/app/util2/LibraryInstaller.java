package app.util2;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;

import java.io.File;
import java.io.InputStream;

/**
 * Installs the plugin jars built into the app (raw resources) to their run-time path.
 */
public class LibraryInstaller {
    /** The FTP plugin jar. */
    public static final int DEFAULT_SOURCE = R.raw.libftp;
    /** The WebDAV plugin jar, which also holds the SMB plugin. */
    public static final int installer = R.raw.libwebdav;

    private static int running;

    public static synchronized boolean isRunning() {
        return running > 0;
    }

    /** Copies the built-in jar to path (through a temporary file); true when it was installed. */
    public static boolean install(int source, String path) {
        synchronized (LibraryInstaller.class) {
            running++;
        }
        File tmp = new File(path + ".tmp");
        InputStream in = null;
        try {
            FileUtils.ensureDirectory(PathUtils2.getParentPath(path));
            in = FooApp.context.getResources().openRawResource(source);
            if (!FileUtils.copyStreamToFileRaw(in, tmp))
                return false;
            File dst = new File(path);
            dst.delete();
            return tmp.renameTo(dst);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            StreamUtils.closeQuietly(in);
            tmp.delete();
            synchronized (LibraryInstaller.class) {
                running--;
            }
        }
    }
}
