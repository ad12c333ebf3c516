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
    public void fl20_downloadsAUrlThatNeedsALogin() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/a.txt", ex -> {
            boolean ok = ("Basic " + java.util.Base64.getEncoder().encodeToString("user:pass".getBytes()))
                    .equals(ex.getRequestHeaders().getFirst("Authorization"));
            byte[] body = (ok ? "hello" : "login").getBytes();
            ex.sendResponseHeaders(ok ? 200 : 401, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        try {
            File to = new File(FooApp.context.getFilesDir(), "dl/a.txt");
            to.getParentFile().mkdirs();
            app.util2.HttpDownloader d = new app.util2.HttpDownloader("http://127.0.0.1:" + http.getAddress().getPort() + "/a.txt", true);
            d.setFilePath(to.getPath());
            d.setCredentials("user", "pass");
            java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
            d.setListener(new app.util2.HttpDownloader.DownloadListener2() {
                public void onStart(Object extra) {}
                public void onProgress(Object extra, long max, long progress) {}
                public void onFileName(String path) {}
                public void onFinish(Object extra) { done.countDown(); }
                public void onError(Object extra, Throwable th) { done.countDown(); }
            });
            d.start();
            assertTrue(done.await(20, java.util.concurrent.TimeUnit.SECONDS));
            assertTrue(to.exists());
            assertEquals("hello", new String(Files.readAllBytes(to.toPath())));
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void fl20_downloadsNothingFromAHostWhoseCertificateIsNotTrusted() throws Exception {
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        app.util2.AndroidVersion.recheck();
        com.galnono.android.galnono.Jobs.start();
        // an HTTPS server with a certificate of its own, which no authority has signed
        File ks = new File(FooApp.context.getFilesDir(), "server.p12");
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "s", "-dname", "CN=127.0.0.1",
                "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", "secret").inheritIO().start().waitFor();
        java.security.KeyStore store = java.security.KeyStore.getInstance("PKCS12");
        store.load(new java.io.FileInputStream(ks), "secret".toCharArray());
        javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "secret".toCharArray());
        javax.net.ssl.SSLContext ssl = javax.net.ssl.SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        com.sun.net.httpserver.HttpsServer https = com.sun.net.httpserver.HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new com.sun.net.httpserver.HttpsConfigurator(ssl));
        https.createContext("/", ex -> {
            byte[] body = "hello".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        https.start();
        try {
            String url = "https://127.0.0.1:" + https.getAddress().getPort() + "/";
            String fail = app.util2.ResourceUtil.getString(app.talretro.StringIds.action_download) + "-" + app.util2.ResourceUtil.getString(app.talretro.StringIds.task_fail);
            // a web page's link with no name: the name probe is refused, so no download dialog comes
            app.download.ui.DownloadHelper.download(url + "a.txt", null, FooApp.uiCreator, true, true, "web", 0L, null);
            assertTrue(com.galnono.android.galnono.Jobs.waitFor(() -> com.galnono.android.galnono.Jobs.toasted(fail)));
            // a named link with multi-thread downloads off goes, once confirmed, straight to the download task
            com.galnono.android.AppSettings2.getInstance().setBooleanPref("enable_mt_d", false);
            org.robolectric.util.ReflectionHelpers.setStaticField(app.util2.ToastUtils.class, "lastToast", null);
            app.download.ui.DownloadHelper.download(url + "b.txt", "b.txt", FooApp.uiCreator, true, true, "web", 0L, null);
            java.util.Deque<?> dialogs = org.robolectric.util.ReflectionHelpers.getField(org.robolectric.util.ReflectionHelpers.getField(FooApp.uiCreator, "dlgContainer"), "dialogs");
            assertTrue(com.galnono.android.galnono.Jobs.waitFor(() -> !dialogs.isEmpty() && com.galnono.android.galnono.Jobs.find(((com.galnono.android.galnono.ui.FooDlgWrapper) dialogs.getFirst()).getView(), "b.txt") != null));
            ((com.galnono.android.dialog.StandardDialog) org.robolectric.util.ReflectionHelpers.getField(dialogs.getFirst(), "delegate")).getPositiveButton().performClick();
            assertTrue(com.galnono.android.galnono.Jobs.waitFor(() -> com.galnono.android.galnono.Jobs.toasted(fail)));
            assertFalse(new File(com.galnono.android.AppSettings2.getInstance().getDownloadLocation(), "b.txt").exists());
        } finally {
            https.stop(0);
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
