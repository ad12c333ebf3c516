package com.galnono.android.galnono.service.downloadservice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Bundle;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The download service (JOBS SV8): a bound client's download, then the idle exit alarm. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceJobsTest {

    @Test
    public void sv8_downloadServiceFetchesTheFileAndSchedulesItsExit() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/f.txt", ex -> { byte[] b = "data".getBytes(); ex.sendResponseHeaders(200, b.length); ex.getResponseBody().write(b); ex.close(); });
        http.start();
        try {
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/f.txt";
            File out = new File(RuntimeEnvironment.getApplication().getFilesDir(), "f.txt");
            DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
            IDownloadService svc = (IDownloadService) service.onBind(null);
            CountDownLatch done = new CountDownLatch(1);
            boolean[] ok = new boolean[1];
            svc.startTask(url, out.getPath(), null, new IDownloadCallback.Stub() {
                public void onStart(String id, Bundle p) {}
                public void onProgress(String id, Bundle p, long d, long t) {}
                public void onFinish(String id, Bundle p) { ok[0] = true; done.countDown(); }
                public void onError(String id, Bundle p) { done.countDown(); }
            });
            assertTrue(done.await(10, TimeUnit.SECONDS));
            assertTrue(ok[0]);
            assertEquals("data", new String(Files.readAllBytes(out.toPath())));
            AlarmManager am = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
            // the idle exit, set once the task has ended (after the client's onFinish)
            for (int i = 0; i < 100 && shadowOf(am).peekNextScheduledAlarm() == null; i++) Thread.sleep(20);
            assertNotNull(shadowOf(am).peekNextScheduledAlarm());
        } finally {
            http.stop(0);
        }
    }
}
