package app.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import app.task.DownloadTask2;
import com.galnono.android.FooApp;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Job FL20: downloading a URL from a local HTTP server into the app's storage. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {

    @Test
    public void fl20_downloadsAUrlToAFile() throws Exception {
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        app.util2.AndroidVersion.recheck();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/a.txt", ex -> {
            byte[] body = "hello".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        try {
            File to = new File(FooApp.context.getFilesDir(), "dl/a.txt");
            to.getParentFile().mkdirs();
            DownloadTask2 task = new DownloadTask2("http://127.0.0.1:" + http.getAddress().getPort() + "/a.txt", to.getPath(), true, null, false, "", null, null);
            task.start();
            for (int i = 0; i < 500 && !task.isTaskFinish(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertTrue(task.isSucceed());
            assertEquals("hello", new String(Files.readAllBytes(to.toPath())));
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void fl20_downloadsTwoUrlsIntoTheDownloadFolderByName() throws Exception {
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        app.util2.AndroidVersion.recheck();
        com.galnono.android.galnono.Jobs.start();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            byte[] body = ex.getRequestURI().getPath().getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        try {
            for (String name : new String[]{"one.txt", "two.bin"}) {
                // as a web page's download link hands it on: the name is probed, then confirmed in the dialog
                app.download.ui.DownloadHelper.download("http://127.0.0.1:" + http.getAddress().getPort() + "/" + name, null, FooApp.uiCreator, true, true, "web", 0L, null);
                java.util.Deque<?> dialogs = org.robolectric.util.ReflectionHelpers.getField(org.robolectric.util.ReflectionHelpers.getField(FooApp.uiCreator, "dlgContainer"), "dialogs");
                // the newest dialog that shows the name: the first download's done dialog stays below it
                for (int i = 0; i < 250 && (dialogs.isEmpty() || com.galnono.android.galnono.Jobs.find(((com.galnono.android.galnono.ui.FooDlgWrapper) dialogs.getFirst()).getView(), name) == null); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
                ((com.galnono.android.dialog.StandardDialog) org.robolectric.util.ReflectionHelpers.getField(dialogs.getFirst(), "delegate")).getPositiveButton().performClick();
                File to = new File(com.galnono.android.AppSettings2.getInstance().getDownloadLocation(), name);
                for (int i = 0; i < 500 && !to.exists(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
                assertEquals("/" + name, new String(Files.readAllBytes(to.toPath())));
            }
        } finally {
            http.stop(0);
        }
    }
}
