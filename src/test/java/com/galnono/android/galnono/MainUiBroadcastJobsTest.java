package com.galnono.android.galnono;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import com.galnono.android.FooActionReceiver;

/** The main UI's broadcasts through the app's bus (JOBS SV6). */
@RunWith(RobolectricTestRunner.class)
public class MainUiBroadcastJobsTest {

    private void phone(String state) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra("state", state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sv6_ringingHidesTheMainUiAndIdleBringsItBack() throws Exception {
        // FooApplication registers the bus once per process: statics left by an earlier test's app are cleared
        ReflectionHelpers.setStaticField(FooActionReceiver.class, "instance", null);
        ReflectionHelpers.<java.util.List<?>>getStaticField(FooActionReceiver.class, "globalListeners").clear();
        FooActionReceiver.register(RuntimeEnvironment.getApplication());
        new Start().launch();
        FVMainUIService main = FVMainUIService.getInstance();
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        assertTrue(main.hiddenByCall);
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertFalse(main.hiddenByCall);
    }
}
