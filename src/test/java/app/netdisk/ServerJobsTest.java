package app.netdisk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import app.netdisk.dialog.ServerTypeDialog;
import com.galnono.android.FooApp;
import com.galnono.android.dialog.input.FVEditInput;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.webdav.WebdavConfig;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs FL22, FL24-FL26: adding remote servers (a local WebDAV server; no SMB server or cloud here). */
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
    public void fl22_serverTypeDialogOffersEachKind() throws Exception {
        ServerTypeDialog types = new ServerTypeDialog(FooApp.context, "new", null);
        types.show();
        java.util.List<?> rows = org.robolectric.util.ReflectionHelpers.getField(types.adapter, "titleList");
        for (int s : new int[]{R.string.new_server_type_cloud, R.string.ftp, R.string.ftps, R.string.sftp, R.string.webdav, R.string.smb})
            assertTrue(rows.contains(FooApp.context.getString(s)));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void fl24_smbServerThatDoesNotAnswerIsNotSaved() throws Exception {
        ServerTypeDialog.showSmbDialog(null, null, null, null, null);
        Dialog d = ShadowDialog.getLatestDialog();
        set(d, R.id.smb_client_dlg_name, "nas");
        set(d, R.id.smb_client_dlg_host, "127.0.0.1");
        d.findViewById(R.id.tv_confirm).performClick();
        Thread.sleep(3000);
        shadowOf(Looper.getMainLooper()).idle();
        java.util.List<?> saved = app.smb.SmbConnection.loadConnections();
        assertTrue(saved == null || saved.isEmpty());
    }

    @Test
    public void fl25_webdavServerIsCheckedThenSaved() throws Exception {
        HttpServer dav = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        dav.createContext("/", ex -> {
            String base = ex.getRequestURI().getPath();
            byte[] body = ("<?xml version=\"1.0\"?><d:multistatus xmlns:d=\"DAV:\"><d:response><d:href>" + base
                    + "</d:href><d:propstat><d:prop><d:resourcetype><d:collection/></d:resourcetype></d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>"
                    + "<d:response><d:href>" + base + "a.txt</d:href><d:propstat><d:prop><d:resourcetype/><d:getcontentlength>1</d:getcontentlength></d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response></d:multistatus>").getBytes();
            ex.getResponseHeaders().add("Content-Type", "application/xml");
            ex.sendResponseHeaders(207, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        dav.start();
        try {
            ServerTypeDialog.showWebdavDialog(null, false, null, null, null);
            Dialog d = ShadowDialog.getLatestDialog();
            set(d, R.id.webdav_client_dlg_name, "dav");
            set(d, R.id.webdav_client_dlg_host, "127.0.0.1");
            set(d, R.id.webdav_client_dlg_port, "" + dav.getAddress().getPort());
            d.findViewById(R.id.tv_confirm).performClick();
            await(() -> WebdavConfig.getConfigs() != null && !WebdavConfig.getConfigs().isEmpty());
            assertEquals("127.0.0.1", WebdavConfig.getConfigs().get(0).getHost());
        } finally {
            dav.stop(0);
        }
    }
}
