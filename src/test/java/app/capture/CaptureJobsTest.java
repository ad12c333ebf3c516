package app.capture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.Looper;
import app.image.recognize.ImageRecognizer;
import app.vision.GoogleVisionOcr;
import com.galnono.android.ShadowActivity;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Screen capture (JOBS.md section 7): consent, capture handlers, capture results. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sc4_captureConsentIsAskedAndSharedWithListeners() throws Exception {
        new com.galnono.android.galnono.Start().launch();
        MediaProjectManager mpm = MediaProjectManager.getInstance();
        List<Boolean> ready = new ArrayList<>();
        mpm.addProjectionListener(p -> ready.add(true));
        mpm.startCaptureActivity();
        Intent shadowIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(ShadowActivity.class.getName(), shadowIntent.getComponent().getClassName());
        assertEquals(10, shadowIntent.getIntExtra("start_activity_request", -1));
        Activity shadow = Robolectric.buildActivity(ShadowActivity.class, shadowIntent).setup().get();
        IntentForResult consent = shadowOf(shadow).getNextStartedActivityForResult();
        assertEquals(10, consent.requestCode);
        // the user allows the capture on the system's consent page
        shadowOf(shadow).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, ready.size());
        assertTrue(mpm.hasProjection());
        assertTrue(shadow.isFinishing());
    }

    /** A refused consent leaves the projection service (and its capture notification) unbound. */
    @Test
    public void sc4_refusedCaptureConsentLeavesNoServiceBound() throws Exception {
        new com.galnono.android.galnono.Start().launch();
        MediaProjectManager mpm = MediaProjectManager.getInstance();
        mpm.startCaptureActivity();
        Intent shadowIntent = shadowOf(app).getNextStartedActivity();
        Activity shadow = Robolectric.buildActivity(ShadowActivity.class, shadowIntent).setup().get();
        IntentForResult consent = shadowOf(shadow).getNextStartedActivityForResult();
        // the user refuses the capture on the system's consent page
        shadowOf(shadow).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Object connection = org.robolectric.util.ReflectionHelpers.getField(mpm, "serviceConnection");
        assertFalse(shadowOf(app).getBoundServiceConnections().contains(connection));
    }

    /** The capture source follows the settings: root, then accessibility (Android 12+), then MediaProjection. */
    @Test
    public void sc2_captureHandlerFollowsTheSettings() {
        CaptureHandlerSelector selector = new CaptureHandlerSelector(app);
        CaptureHandler first = selector.selectHandler();
        assertEquals(AccessibilityCaptureHandler.class, first.getClass());
        assertSame(first, selector.selectHandler());
        com.galnono.android.AppSettings2.getInstance().setBooleanPref("screen_capture_accessibility", false);
        assertEquals(ScreenCaptureHandler.class, selector.selectHandler().getClass());
    }

    /** Cloud OCR outside China is Google Vision, within a daily quota of 600 (the request itself needs the internet). */
    @Test
    public void sc21_cloudOcrKeepsItsDailyQuota() {
        ImageRecognizer ocr = ImageRecognizer.create();
        assertTrue(ocr instanceof GoogleVisionOcr);
        com.galnono.android.AppSettings2 s = com.galnono.android.AppSettings2.getInstance();
        s.setGoogleOcrTime(System.currentTimeMillis() - 1000);
        s.setGoogleOcrCount(599);
        assertTrue(ocr.isSupported());
        s.setGoogleOcrCount(600);
        assertFalse(ocr.isSupported());
        s.setGoogleOcrTime(System.currentTimeMillis() - 86400001L);
        assertTrue(ocr.isSupported()); // a new day
    }
}
