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

/** The main UI's broadcasts through the app's bus (JOBS SV6). */
@RunWith(RobolectricTestRunner.class)
public class MainUiBroadcastJobsTest {

    private void phone(String state) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra("state", state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sv6_ringingHidesTheMainUiAndIdleBringsItBack() throws Exception {
        new Start().launch();
        FVMainUIService main = FVMainUIService.getInstance();
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        assertTrue(main.hiddenByCall);
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertFalse(main.hiddenByCall);
    }
}
