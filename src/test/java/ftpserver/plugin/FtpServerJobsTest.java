package ftpserver.plugin;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.galnono.Start;
import com.galnono.android.plugin.MainInterface;
import com.galnono.android.plugin.PluginManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import com.galnono.android.galnono.service.ftpservice.FtpService;
import com.galnono.android.galnono.service.ftpservice.IFtpService;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import org.apache.commons.net.ftp.FTPClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The FTP server: its plugin's switch and the service with the plugin's settings (JOBS SV7). */
@RunWith(RobolectricTestRunner.class)
public class FtpServerJobsTest {

    @Test
    public void sv7_ftpServiceServesTheHomeFolderWithTheSettings() throws Exception {
        File home = Files.createTempDirectory("ftphome").toFile();
        new File(home, "a.txt").createNewFile();
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        AppSettings2 prefs = AppSettings2.getInstance();
        prefs.setIntPref("ftpserver_port", port);
        prefs.setStringPref("ftpserver_user", "u");
        prefs.setStringPref("ftpserver_password", "p");
        prefs.setStringPref("ftpserver_home", home.getPath());
        ServiceController<FtpService> svc = Robolectric.buildService(FtpService.class).create();
        IFtpService ftp = (IFtpService) svc.get().onBind(null);
        assertEquals(0, ftp.getPort()); // starts the server: 0 = started
        assertTrue(ftp.isRunning());
        assertTrue(ftp.getAddress().endsWith(":" + port + "/"));
        FTPClient client = new FTPClient();
        client.connect("127.0.0.1", port);
        assertFalse(client.login("u", "wrong"));
        client.disconnect();
        client.connect("127.0.0.1", port);
        assertTrue(client.login("u", "p"));
        client.enterLocalPassiveMode();
        assertTrue(Arrays.asList(client.listNames()).contains("a.txt"));
        client.disconnect();
        ftp.isStarted(); // stops it
        assertFalse(ftp.isRunning());
    }

    @Test
    public void sv7_badPortCommandIsAnsweredAndTheSessionGoesOn() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        ftpserver.FtpServer server = new ftpserver.FtpServer("u", "p", port, Files.createTempDirectory("ftphome").toString(), "UTF-8");
        assertEquals(0, server.start(FooApp.context));
        try {
            FTPClient client = new FTPClient();
            client.connect("127.0.0.1", port);
            assertTrue(client.login("u", "p"));
            assertEquals(501, client.sendCommand("PORT 127,0,0,1,x,1"));
            assertEquals(200, client.sendCommand("NOOP"));
            client.disconnect();
        } finally {
            server.stop();
        }
    }

    @Test
    public void sv7_pluginSwitchStartsTheServerOnWifiAndShowsItsAddress() throws Exception {
        new Start().launch();
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        AppSettings2.getInstance().setIntPref("ftpserver_port", port);
        // the service lives in its own process (:ftpsvr): the globals its onCreate sets are the main UI's again here
        Context ctx = FooApp.context; Handler h = FooApp.mainHandler; MainInterface ui = FooApp.WebWidgetHelper;
        FtpService svc = Robolectric.buildService(FtpService.class).create().get();
        FooApp.context = ctx; FooApp.mainHandler = h; FooApp.WebWidgetHelper = ui;
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        FtpServerPlugin plugin = (FtpServerPlugin) PluginManager.createPlugin("ftpsvr", null);
        plugin.openWithArgs(null);
        // the bind's answer, as Android delivers it across the processes
        plugin.serviceConnection.onServiceConnected(new ComponentName(ctx, FtpService.class), svc.onBind(null));
        plugin.switchItem.performClick();
        try {
            assertTrue(plugin.ftpService.isRunning());
            assertTrue(plugin.switchItem.isChecked());
            assertTrue(plugin.addressText.getText().toString().endsWith(":" + port + "/"));
        } finally {
            plugin.switchItem.performClick(); // stops it
        }
        assertFalse(plugin.ftpService.isRunning());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    @org.robolectric.annotation.Config(qualifiers = "w400dp-h720dp")
    public void sv7_pageShowsItsSwitchBelowTheBar() throws Exception {
        new Start().launch();
        com.galnono.android.galnono.FVMainUIService.getInstance().mainView.openPlugin("ftpsvr", null);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        FtpServerPlugin plugin = (FtpServerPlugin) com.galnono.android.galnono.FVMainUIService.getInstance().mainView.getCurrentShownPlugin();
        app.web.WebJobsTest.shot(plugin.switchItem.getRootView(), "sv7");
        android.view.View bar = ((android.view.View) plugin.switchItem.getParent()).findViewById(com.galnono.android.galnono.fvvideoplayer.R.id.title_bar);
        assertTrue(plugin.switchItem.getWidth() == 400 && plugin.switchItem.getHeight() >= 48);
        assertEquals(bar.getBottom(), plugin.switchItem.getTop());
        assertEquals("FTP server", ((android.widget.TextView) plugin.switchItem.findViewById(com.galnono.android.galnono.fvvideoplayer.R.id.tv_setting_item_title)).getText().toString());
    }
}
