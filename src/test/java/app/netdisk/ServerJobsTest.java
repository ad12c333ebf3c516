package app.netdisk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import app.netdisk.dialog.ServerTypeDialog;
import com.galnono.android.FooApp;
import com.galnono.android.dialog.input.FVEditInput;
import com.galnono.android.galnono.fvvideoplayer.R;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs FL22, FL26: adding remote servers (no cloud here). */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    static void set(Dialog d, int id, String value) {
        ((FVEditInput) d.findViewById(id)).setInputValue(value);
    }

    static android.view.View findText(android.view.View v, String text) {
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.view.View f = findText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    @Test
    public void fl26_cloudRowOpensTheCloudDriveDialog() throws Exception {
        // the OAuth logins and the drives' APIs are on the internet: the app's dialog is tested
        // its type menu is a popup of the window's ui creator, as from the home page's button
        new com.galnono.android.galnono.Start().launch();
        new ServerTypeDialog(FooApp.context, "new", FooApp.uiCreator).showNetdiskDialog(FooApp.uiCreator);
        Object shown = ((java.util.Deque<?>) org.robolectric.util.ReflectionHelpers.getField(
                org.robolectric.util.ReflectionHelpers.getField(FooApp.uiCreator, "dlgContainer"), "dialogs")).getFirst();
        assertTrue(org.robolectric.util.ReflectionHelpers.getField(shown, "delegate") instanceof app.dialogs.NetdiskCreateDialog);
    }

    @Test
    public void fl26_savedCloudAccountIsListed() throws Exception {
        // the login is on the internet: the account is saved as OAuthDialog.fetchToken saves it
        String path = app.util2.PathUtils2.buildPath("oneDrive", "me@example.com", "/");
        com.galnono.android.AppSettings2.getInstance().addServerPath(path, "mine");
        assertTrue(((java.util.List<app.item.FileItem2>) com.galnono.android.AppSettings2.getInstance().getNetdiskItems())
                .stream().anyMatch(i -> path.equals(i.getIdentifier())));
    }

    @Test
    public void fl26_leftCloudFolderIsNotPagedIntoTheNextOne() throws Exception {
        new com.galnono.android.galnono.Start().launch();
        // two drive folders listed in pages of 100; the first answers its first page slowly
        java.util.concurrent.CountDownLatch asked = new java.util.concurrent.CountDownLatch(1), answer = new java.util.concurrent.CountDownLatch(1);
        java.util.List<Object> offsetsOfB = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
        java.util.List<String> shown = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
        String pa = app.util2.PathUtils2.buildPath("googleDrive", "me@example.com", "/a"), pb = app.util2.PathUtils2.buildPath("googleDrive", "me@example.com", "/b");
        app.gdrive.GDriveFile a = new app.gdrive.GDriveFile(pa) {
            @Override
            public java.util.List list(file.filter.FileFilter f, app.util2.TypedMap o) {
                asked.countDown();
                try { answer.await(); } catch (InterruptedException e) { return null; }
                java.util.List<app.item.FileItem2> page = new java.util.ArrayList<>();
                for (int i = 0; i < 100; i++) page.add(new app.gdrive.GDriveFile(pa + "/f" + i));
                return page;
            }
        };
        app.gdrive.GDriveFile b = new app.gdrive.GDriveFile(pb) {
            @Override
            public java.util.List list(file.filter.FileFilter f, app.util2.TypedMap o) {
                offsetsOfB.add(o.get("offset"));
                return new java.util.ArrayList<>();
            }
        };
        app.browser.FileListPresenter presenter = new app.browser.FileListPresenter();
        presenter.setNavigationListener(new app.browser.PathActionListener() {
            public void onEntryAction(String path, int action) { }
            public void onEntryDeleted(String path) { }
            public void onEntriesSelected(String path, app.item.ExtraItem item, java.util.List items) { shown.add(path); }
        });
        presenter.openFolder(a, true);
        asked.await();
        // the user opens the second folder while the first is still loading; it is empty
        presenter.openFolder(b, true);
        await(() -> shown.contains(pb));
        answer.countDown();
        Thread.sleep(500);
        // the second folder was listed once, from its start
        assertEquals(java.util.Arrays.asList(0), offsetsOfB);
    }

    @Test
    public void fl22_serverTypeDialogOffersEachKind() throws Exception {
        ServerTypeDialog types = new ServerTypeDialog(FooApp.context, "new", null);
        types.show();
        java.util.List<?> rows = org.robolectric.util.ReflectionHelpers.getField(types.adapter, "titleList");
        for (int s : new int[]{R.string.new_server_type_cloud, R.string.ftp, R.string.ftps, R.string.sftp, R.string.webdav, R.string.smb})
            assertTrue(rows.contains(FooApp.context.getString(s)));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Taps row n of the server chooser, as the user picks a kind, and returns the config dialog it opens. */
    static Dialog pick(int n) {
        ServerTypeDialog types = new ServerTypeDialog(FooApp.context, "new", null);
        types.show();
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(types.adapter, "onItemClick",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.view.View.class, null),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, n));
        return ShadowDialog.getLatestDialog();
    }

    static void confirm(Dialog d) {
        findText(d.getWindow().getDecorView(), FooApp.context.getString(R.string.button_confirm)).performClick();
    }

    @Test
    public void fl23_ftpRowConnectsToTheAppsOwnFtpServer() throws Exception {
        java.io.File home = java.nio.file.Files.createTempDirectory("ftphome").toFile();
        new java.io.File(home, "a.txt").createNewFile();
        int port;
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) { port = s.getLocalPort(); }
        com.galnono.android.AppSettings2 prefs = com.galnono.android.AppSettings2.getInstance();
        prefs.setIntPref("ftpserver_port", port);
        prefs.setStringPref("ftpserver_user", "u");
        prefs.setStringPref("ftpserver_password", "p");
        prefs.setStringPref("ftpserver_home", home.getPath());
        ((com.galnono.android.galnono.service.ftpservice.IFtpService) org.robolectric.Robolectric.buildService(com.galnono.android.galnono.service.ftpservice.FtpService.class).create().get().onBind(null)).getPort(); // starts it
        new com.galnono.android.galnono.Start().launch();
        Dialog d = pick(1);
        assertTrue(d.isShowing());
        set(d, R.id.ftp_client_dlg_name, "mine");
        set(d, R.id.ftp_client_dlg_host, "127.0.0.1");
        set(d, R.id.ftp_client_dlg_port, "" + port);
        set(d, R.id.ftp_client_dlg_user, "u");
        set(d, R.id.ftp_client_dlg_password, "p");
        confirm(d);
        // the app lists the server's home folder before it saves, then closes the dialog and adds the server's tile
        await(() -> !d.isShowing());
        assertTrue(com.galnono.android.plugin.PluginManager.listItems(true, true).stream().anyMatch(i -> i.id.startsWith("ftp://127.0.0.1_")));
    }

    @Test
    public void fl24_smbRowSavesALocalSambaServer() throws Exception {
        // a Samba server on this machine (Debian's samba), sharing a folder to a local user
        java.io.File dir = java.nio.file.Files.createTempDirectory("smb").toFile();
        String d = dir.getPath();
        new java.io.File(dir, "share").mkdir();
        int port;
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) { port = s.getLocalPort(); }
        java.nio.file.Files.write(new java.io.File(dir, "smb.conf").toPath(), ("[global]\nsmb ports = " + port + "\ninterfaces = 127.0.0.1\nbind interfaces only = yes\ndisable netbios = yes\n"
                + "private dir = " + d + "\nlock directory = " + d + "\nstate directory = " + d + "\ncache directory = " + d + "\npid directory = " + d + "\nncalrpc dir = " + d
                + "\nlog file = " + d + "/log\nlog level = 1 auth_audit:3\npassdb backend = tdbsam:" + d + "/passdb.tdb\n[docs]\npath = " + d + "/share\nread only = no\n").getBytes());
        Process pw = new ProcessBuilder("/usr/bin/smbpasswd", "-c", d + "/smb.conf", "-a", "-s", "root").start();
        pw.getOutputStream().write("pw\npw\n".getBytes());
        pw.getOutputStream().close();
        pw.waitFor();
        Process smbd = new ProcessBuilder("/usr/sbin/smbd", "-F", "-s", d + "/smb.conf").redirectErrorStream(true).redirectOutput(new java.io.File(dir, "out")).start();
        try {
            new com.galnono.android.galnono.Start().launch();
            // the SMB library loaded as by an earlier use: on the main thread the row waits for a load it posts there
            app.smb.SmbPluginBridge.loadPlugin();
            Dialog dl = pick(5);
            set(dl, R.id.smb_client_dlg_name, "lan");
            set(dl, R.id.smb_client_dlg_host, "127.0.0.1:" + port);
            // the server's own name as the domain of its local accounts
            String domain = java.net.InetAddress.getLocalHost().getHostName();
            set(dl, R.id.smb_client_dlg_domain, domain);
            set(dl, R.id.smb_client_dlg_user, "root");
            set(dl, R.id.smb_client_dlg_password, "pw");
            set(dl, R.id.smb_client_dlg_homedir, "/docs");
            confirm(dl);
            // the app lists the server's shares before it saves, then closes the dialog and adds the server's tile
            await(() -> !dl.isShowing());
            assertTrue(com.galnono.android.plugin.PluginManager.listItems(true, true).stream().anyMatch(i -> i.id.startsWith("smb://127.0.0.1:" + port + "_")));
            // the server was asked with the domain the user typed
            assertTrue(new String(java.nio.file.Files.readAllBytes(new java.io.File(dir, "log").toPath())).contains("[" + domain + "]\\[root]"));
        } finally {
            smbd.destroy();
        }
    }

    @Test
    public void fl24_smbRowOpensItsDialogOnFirstUse() throws Exception {
        new com.galnono.android.galnono.Start().launch();
        // the SMB library not loaded yet in this run: the row loads it and opens the SMB dialog
        app.smb.SmbPluginBridge.unloadPlugin();
        // the clock stands still here, so a wait of the row for its load is let run out as on a device
        Thread clock = new Thread(() -> { try { Thread.sleep(5000); } catch (InterruptedException e) { return; } org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(3)); });
        clock.setDaemon(true);
        clock.start();
        Dialog dl = pick(5);
        clock.interrupt();
        assertNotNull(dl.findViewById(R.id.smb_client_dlg_host));
    }

    @Test
    public void fl24_shareTypedAfterTheHostIsTheServersHome() throws Exception {
        new com.galnono.android.galnono.Start().launch();
        app.smb.SmbPluginBridge.loadPlugin();
        ServerTypeDialog types = new ServerTypeDialog(FooApp.context, "new", FooApp.uiCreator);
        types.show();
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(types.adapter, "onItemClick",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.view.View.class, null),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, 5));
        app.smb.SmbClientDialog dl = (app.smb.SmbClientDialog) top();
        dl.setName("nas");
        dl.setHost("10.0.0.5/docs");
        // the connection the confirm button lists and saves opens at the share typed after the host
        assertTrue(dl.buildConnection().getHomeUrl().endsWith("/docs"));
    }

    /** The newest dialog in the main window (a dialog with the window's ui creator, as the home page's "new" button opens them). */
    static Object top() {
        return org.robolectric.util.ReflectionHelpers.getField(((java.util.Deque<?>) org.robolectric.util.ReflectionHelpers.getField(
                org.robolectric.util.ReflectionHelpers.getField(FooApp.uiCreator, "dlgContainer"), "dialogs")).getFirst(), "delegate");
    }

    @Test
    public void fl24_scannedServerFillsTheSmbDialog() throws Exception {
        new com.galnono.android.galnono.Start().launch();
        app.smb.SmbPluginBridge.loadPlugin();
        ServerTypeDialog types = new ServerTypeDialog(FooApp.context, "new", FooApp.uiCreator);
        types.show();
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(types.adapter, "onItemClick",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.view.View.class, null),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, 5));
        // the SMB dialog's search action opens the LAN scan list
        ((android.view.View) org.robolectric.util.ReflectionHelpers.getField(top(), "vTitleActionIcon")).performClick();
        app.smb.SmbSearchDialog scan = (app.smb.SmbSearchDialog) top();
        // no LAN scanner is here: as a scan does, its thread gives the list's listener a start and at once a first server
        app.search.SearchListener l = ((android.util.SparseArray<app.search.SearchListener>) org.robolectric.util.ReflectionHelpers.getStaticField(app.search.EventBus.class, "listeners")).get(445);
        Thread scanner = new Thread(() -> { l.onStart(); l.onResult("10.0.0.5", "Office"); });
        scanner.start();
        scanner.join();
        shadowOf(Looper.getMainLooper()).idle();
        // the user picks that server: the SMB dialog opens again with its host
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(scan.adapter, "onItemClick",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.view.View.class, null),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, 0));
        assertEquals("10.0.0.5", ((FVEditInput) org.robolectric.util.ReflectionHelpers.getField(top(), "hostInput")).getInputValue());
    }

    @Test
    public void fl25_webdavRowListsALocalWebdavFolder() throws Exception {
        // a small WebDAV server: its folder /dav/ holds a.txt
        java.util.List<String> asked = new java.util.ArrayList<>();
        com.sun.net.httpserver.HttpServer http = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/dav", ex -> {
            asked.add(ex.getRequestMethod() + " " + ex.getRequestURI());
            boolean find = ex.getRequestMethod().equals("PROPFIND");
            byte[] body = (find ? "<?xml version=\"1.0\"?><d:multistatus xmlns:d=\"DAV:\"><d:response><d:href>/dav/</d:href><d:propstat><d:prop><d:resourcetype><d:collection/></d:resourcetype></d:prop></d:propstat></d:response>"
                    + "<d:response><d:href>/dav/a.txt</d:href><d:propstat><d:prop><d:resourcetype/><d:getcontentlength>5</d:getcontentlength></d:prop></d:propstat></d:response></d:multistatus>" : "hello").getBytes();
            ex.sendResponseHeaders(find ? 207 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        try {
            new com.galnono.android.galnono.Start().launch();
            Dialog dl = pick(4);
            set(dl, R.id.webdav_client_dlg_name, "dav");
            set(dl, R.id.webdav_client_dlg_host, "127.0.0.1/dav");
            set(dl, R.id.webdav_client_dlg_port, "" + http.getAddress().getPort());
            confirm(dl);
            // the app lists the folder before it saves, then closes the dialog and adds the server's tile
            await(() -> !dl.isShowing());
            assertTrue(asked.contains("PROPFIND /dav"));
            assertTrue(com.galnono.android.plugin.PluginManager.listItems(true, true).stream().anyMatch(i -> i.id.startsWith("webdav://127.0.0.1_")));
            // a file on that server is made as a file, not as the server's root folder
            String root = app.util2.PathUtils2.getServerRoot(com.galnono.android.plugin.PluginManager.listItems(true, true).stream().filter(i -> i.id.startsWith("webdav://127.0.0.1_")).findFirst().get().id);
            assertFalse(app.item.FileItem2.create(root + "dav/a.txt").isDirectory2());
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void fl25_webdavDialogTakesTheHighestPort() throws Exception {
        new com.galnono.android.galnono.Start().launch();
        Dialog dl = pick(4);
        set(dl, R.id.webdav_client_dlg_name, "top");
        set(dl, R.id.webdav_client_dlg_host, "127.0.0.1/dav");
        set(dl, R.id.webdav_client_dlg_port, "65535");
        confirm(dl);
        // 65535 is a valid port: no port error, the app goes on to reach the server (none listens there)
        assertNull(findText(dl.getWindow().getDecorView(), app.util2.ResourceUtil.getString(app.util2.StringResources.port_error)));
        await(() -> dl.findViewById(R.id.load_progress).getVisibility() != android.view.View.VISIBLE);
    }

    @Test
    public void fl25_failedWebdavUploadIsReportedOnClose() throws Exception {
        // a WebDAV server that fails every upload
        com.sun.net.httpserver.HttpServer http = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/dav", ex -> {
            ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(ex.getRequestMethod().equals("PUT") ? 500 : 404, -1);
            ex.close();
        });
        http.start();
        try {
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/dav/b.txt";
            Object client = com.galnono.android.dlplugin.webdav.WebdavPlugin.createWebdavClient("", "", "dav", null);
            java.io.OutputStream os = new com.galnono.android.webdav.WebdavHelper.WebdavOutputStream(
                    com.galnono.android.dlplugin.webdav.WebdavPlugin.getOutputStream(client, url, 0), client);
            os.write("hello".getBytes());
            // the upload failed: a copy must not take the file as written
            assertThrows(java.io.IOException.class, os::close);
        } finally {
            http.stop(0);
        }
    }
}
