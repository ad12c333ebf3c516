package com.galnono.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's broadcast bus (JOBS SV5). */
@RunWith(RobolectricTestRunner.class)
public class BroadcastJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sv5_busHandsSystemBroadcastsToGroupListenersAndMediaKeysToMusic() {
        // the app's own actions go explicitly to the bus receiver
        assertEquals(FooActionReceiver.class.getName(), new BroadcastIntent("com.galnono.android.intent.STOP_MAINUI").getComponent().getClassName());
        // FooApplication has registered it for the process
        List<String> got = new ArrayList<>();
        FooActionReceiver.addListener(3, (c, i) -> got.add(i.getAction()));
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        send(new Intent(Intent.ACTION_DATE_CHANGED)); // another group: not this listener's
        assertEquals(List.of(Intent.ACTION_SCREEN_OFF), got);
        send(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT)));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.galnono.android.intent.MUSIC_NEXT", sent.get(sent.size() - 1).getAction());
    }
}
