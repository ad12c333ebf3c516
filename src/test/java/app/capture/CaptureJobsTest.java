package app.capture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.Looper;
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
}
