package ftpserver.plugin;

import static org.junit.Assert.*;

import com.galnono.android.AppSettings2;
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

/** The FTP server service with the plugin's settings (JOBS SV7). */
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
}
