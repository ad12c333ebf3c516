package com.galnono.android.galnono;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import admanager.AdManager2;
import com.galnono.android.AppSettings2;
import com.galnono.android.FooActionReceiver;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import remoteconfig.RemoteConfigManager;

/** The daily check and the ads gate (JOBS SV16, SV17). */
@RunWith(RobolectricTestRunner.class)
public class DailyAndAdsJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sv16_failedDailyCheckIsResentWhenTheScreenGoesOff() throws Exception {
        new Start().launch();
        // the check server is not reachable here: the check records its failure
        AppSettings2.getInstance().setIntPref("lastDailyCheckTime", 0);
        DailyCheck.runDailyCheck(false);
        for (int i = 0; i < 500 && AppSettings2.getInstance().getIntPref("lastDailyCheckFailed", 0) == 0; i++) Thread.sleep(20);
        assertTrue(DailyCheck.getFailCount() > 0);
        assertEquals(0, AppSettings2.getInstance().getIntPref("lastDailyCheckTime", 0));
        while (shadowOf(app).getNextStartedActivity() != null) { }
        // FooApplication registers the bus once per process; a static left by an earlier test's app is cleared
        ReflectionHelpers.setStaticField(FooActionReceiver.class, "instance", null);
        FooActionReceiver.register(app);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ReSendDailyNotifyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sv17_noAdIsShownAndRemoteConfigAnswersTheDefaults() throws Exception {
        new Start().launch();
        AdManager2 ads = AdManager2.getInstance();
        assertFalse(ads.isAnyAdReady());
        assertFalse(ads.canShowAd(0, 0));
        RemoteConfigManager rc = RemoteConfigManager.getInstance();
        rc.setDefaults(Collections.singletonMap("sv17_key", "shipped"));
        assertEquals("shipped", rc.getString("sv17_key"));
    }
}
