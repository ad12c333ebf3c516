package com.galnono.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import com.galnono.android.galnono.DelayedIntentQueue;
import app.util2.StringResources;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowLooper;

/** The transparent helper activities between the app and system screens (JOBS SV12-SV15). */
@RunWith(RobolectricTestRunner.class)
public class SystemActivityJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object[]> results = new ArrayList<>();
    private final ShadowActivity.ActivityResultListener listener = (req, code, data) -> results.add(new Object[]{req, code, data});

    private ShadowKeyguardManager keyguard() {
        return shadowOf((KeyguardManager) app.getSystemService(KeyguardManager.class));
    }

    @Test
    public void sv12_trampolinePicksAFileAndHandsTheResultOn() {
        ShadowActivity.addResultListener(listener);
        Intent req = new Intent(app, ShadowActivity.class).putExtra("start_activity_request", 11).putExtra("accept_type", "image/*");
        Activity a = Robolectric.buildActivity(ShadowActivity.class, req).setup().get();
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        Intent picked = new Intent().setData(Uri.parse("content://x/1"));
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, picked);
        assertEquals(11, results.get(0)[0]);
        assertEquals(Activity.RESULT_OK, results.get(0)[1]);
        assertSame(picked, results.get(0)[2]);
        assertTrue(a.isFinishing());
        ShadowActivity.removeResultListener(listener);
    }

    @Test
    public void sv13_transparentAuthOpensWriteSettingsAndReportsBack() {
        AuthTransparentActivity.registerResultCallback(30002, listener);
        Activity a = Robolectric.buildActivity(AuthTransparentActivity.class, new Intent().putExtra("req", 30002)).setup().get();
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        shadowOf(a).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(30002, results.get(0)[0]);
        assertTrue(a.isFinishing());
    }

    @Test
    public void sv14_actsOnlyOnceTheKeyguardIsGone() {
        keyguard().setinRestrictedInputMode(true);
        keyguard().setKeyguardLocked(true);
        boolean[] ran = new boolean[2];
        UnlockScreenActivity.onUnlocked = () -> ran[0] = true;
        Activity a = Robolectric.buildActivity(UnlockScreenActivity.class).setup().get();
        new DelayedIntentQueue().enqueue(() -> ran[1] = true);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(ran[0] || ran[1]);
        keyguard().setinRestrictedInputMode(false);
        keyguard().setKeyguardLocked(false);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(ran[0] && ran[1]);
        assertTrue(a.isFinishing());
        UnlockScreenActivity.onUnlocked = null;
    }

    @Test
    public void sv15_hiddenActivitiesRunTheirTasksAndKeepTheNetwork() {
        boolean[] ran = new boolean[1];
        FVWebviewActivity.start(() -> ran[0] = true);
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(FVWebviewActivity.class.getName(), start.getComponent().getClassName());
        Robolectric.buildActivity(FVWebviewActivity.class, start).setup();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(ran[0]);
        // the keep-alive activity does not start while the web view activity stands in for it
        assertFalse(KeepNetworkActivity.startIfNeeded(true));
    }

    @Test
    public void sv19_miuiKeyboardWarningOpensTheSettings() {
        new android.widget.ProgressBar(app); // as Start does: the framework's progress drawable class, looked up once
        Activity a = Robolectric.buildActivity(MIUIKeyboardAlertDialogActivity.class).setup().get();
        ArrayList<android.view.View> set = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(set, a.getString(StringResources.action_set), android.view.View.FIND_VIEWS_WITH_TEXT);
        set.get(0).performClick();
        // another app's screen from the app context: relayed through the trampoline (request 18)
        Intent relay = shadowOf(app).getNextStartedActivity();
        assertEquals(18, relay.getIntExtra("start_activity_request", -1));
        assertEquals("android.settings.SETTINGS", ((Intent) relay.getParcelableExtra("startIntent")).getAction());
        assertTrue(a.isFinishing());
    }
}
