package com.galnono.android.galnono.screencapture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.galnono.Start;
import android.media.MediaFormat;
import app.capture.MediaProjectManager;
import com.galnono.android.ShadowActivity;
import org.junit.Test;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Screen recording (JOBS.md section 7). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecorderJobsTest {

    static ScreenRecorderManager startRecorderPanel() throws Exception {
        new Start().launch();
        MediaFormat aac = new MediaFormat();
        aac.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        // the device's AAC encoder (Robolectric lists no codecs)
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.aac.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(aac).setIsEncoder(true).build()).build());
        // recording without the accessibility service, as its setting allows
        AppSettings2.getInstance().setBooleanPref("accessibility_disabled", true);
        ScreenRecorderManager m = ScreenRecorderManager.getInstance();
        m.startScreenRecordWithPermission(null);
        shadowOf(Looper.getMainLooper()).idle();
        return m;
    }

    /** The start panel shows once the projection's frames flow, which Robolectric lacks: the consent request is checked. */
    @Test
    public void sc5_fullScreenRecordingAsksForCaptureConsent() throws Exception {
        ScreenRecorderManager m = startRecorderPanel();
        Intent consent = null;
        for (int i = 0; i < 50 && consent == null; i++) {
            Thread.sleep(100);
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
                if (next.getIntExtra("start_activity_request", -1) == 10) consent = next;
        }
        assertNotNull(consent);
        assertEquals(ShadowActivity.class.getName(), consent.getComponent().getClassName());
        assertTrue(m.hasRecorder());
    }

    @Test
    public void sc8_notificationStopButtonStopsTheRecorders() throws Exception {
        ScreenRecorderManager m = startRecorderPanel();
        new ScreenRecorderNotificationReceiver().onReceive(FooApp.context,
                new Intent("com.galnono.android.intent.screenRecorder_stop").putExtra("notification_id", 7));
        assertFalse(m.hasRecorder());
    }
}
