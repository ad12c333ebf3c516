package com.galnono.android.ui.notification;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import com.galnono.android.FvNotificationReceiver;
import com.galnono.android.galnono.Start;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Taps on task and window notifications (JOBS SV9). */
@RunWith(RobolectricTestRunner.class)
public class TaskNotificationJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private void post(int id) {
        nm.notify(id, new Notification.Builder(app, "c").setSmallIcon(android.R.drawable.ic_dialog_info).build());
    }

    private static boolean shown(String text) {
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        List<View> found = new ArrayList<>();
        for (View r : roots) {
            if (r.isShown()) r.findViewsWithText((ArrayList<View>) (List) found, text, View.FIND_VIEWS_WITH_TEXT);
        }
        return !found.isEmpty();
    }

    @Test
    public void sv9_failedTaskTapOffersRetryAndClearsItsNotification() throws Exception {
        new Start().launch();
        post(77);
        Intent tap = new Intent(app, TaskNotificationReceiver.class).putExtra("taskFailed", true)
                .putExtra("title", "Failed").putExtra("message", "download of x failed")
                .putExtra("taskSource", "http://127.0.0.1:1/x").putExtra("notification_id", 77).putExtra("autoCancel", true);
        app.sendBroadcast(tap);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown("download of x failed"));
        assertNull(shadowOf(nm).getNotification(77));
    }

    @Test
    public void sv9_stopTtsTapCancelsItsNotification() {
        post(601);
        app.sendBroadcast(new Intent(app, FvNotificationReceiver.class).putExtra("stop_tts", true).putExtra("notification_id", 601));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(601));
    }
}
