package com.galnono.android.galnono.fvprocess;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import app.capture.ScreenCaptureHandler;
import app.permission2.PermissionManager;
import com.galnono.android.AppSettings2;
import com.galnono.android.galnono.screencapture.ScreenShotter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/** Whole-screen screenshot through the floating icon's service (JOBS.md section 7, SC1). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotJobsTest {

    static GalnoNoService startIcon() {
        Application app = RuntimeEnvironment.getApplication();
        System.setProperty("robolectric.bindRealServices", "true");
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(PermissionManager.getRequiredPermissions());
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath());
        // not the first start: the icon-position guide (ST11, FooDlgWrapper refuses its orientation) stays away
        AppSettings2.getInstance().setIntPref("float_gravity", 0);
        GalnoNoService s = Robolectric.buildService(GalnoNoService.class, new Intent(app, GalnoNoService.class)).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        return s;
    }

    /** MediaProjection has no frames here: the consent is asked, then a frame is handed on as the handler does. */
    @Test
    public void sc1_wholeScreenShotReachesTheCaller() {
        GalnoNoService s = startIcon();
        AppSettings2.getInstance().setBooleanPref("screen_capture_accessibility", false);
        Object[] got = new Object[1];
        GalnoNoService.applyCallback(s, true, (src, data) -> got[0] = data);
        shadowOf(Looper.getMainLooper()).idle();
        Intent consent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(10, consent.getIntExtra("start_activity_request", -1));
        ScreenShotter shotter = ReflectionHelpers.getField(s, "screenCapture");
        ScreenCaptureHandler handler = ReflectionHelpers.getField(shotter, "controller");
        Bitmap frame = Bitmap.createBitmap(108, 240, Bitmap.Config.ARGB_8888);
        handler.sendResult(null, null, frame, true, false);
        assertSame(frame, got[0]);
    }

    /** The region / long-shot panel opens over a captured frame (handed in as the icon's capture does). */
    @Test
    public void sc3_regionCapturePanelOpensOverTheFrame() {
        GalnoNoService s = startIcon();
        AppSettings2.getInstance().setBooleanPref("accessibility_disabled", true);
        // the icon's process: its LocalSocketService is GalnoNoService (the main UI's :fv one bound in this same JVM)
        com.galnono.android.LocalSocketService.instance = s;
        Bitmap frame = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
        ReflectionHelpers.callInstanceMethod(s, "showMultiCapturePanel",
                ReflectionHelpers.ClassParameter.from(callback.DataCallback.class, null),
                ReflectionHelpers.ClassParameter.from(Bitmap.class, frame),
                ReflectionHelpers.ClassParameter.from(android.graphics.Rect.class, null));
        shadowOf(Looper.getMainLooper()).idle();
        com.galnono.android.galnono.screencapture.MultiCapturePanel panel = ReflectionHelpers.getField(s, "multiCapturePanel");
        assertTrue(panel.isShown());
    }

    /** The long-shot mode button opens its options with the auto-scroll interval row in them. */
    @Test
    public void sc3_longShotOptionsShowTheScrollInterval() {
        GalnoNoService s = startIcon();
        AppSettings2.getInstance().setBooleanPref("accessibility_disabled", true);
        com.galnono.android.LocalSocketService mainUi = com.galnono.android.LocalSocketService.instance;
        com.galnono.android.LocalSocketService.instance = s;
        Bitmap frame = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
        ReflectionHelpers.callInstanceMethod(s, "showMultiCapturePanel",
                ReflectionHelpers.ClassParameter.from(callback.DataCallback.class, null),
                ReflectionHelpers.ClassParameter.from(Bitmap.class, frame),
                ReflectionHelpers.ClassParameter.from(android.graphics.Rect.class, null));
        shadowOf(Looper.getMainLooper()).idle();
        com.galnono.android.galnono.screencapture.MultiCapturePanel panel = ReflectionHelpers.getField(s, "multiCapturePanel");
        com.galnono.android.LocalSocketService.instance = mainUi; // its dialogs ask the main UI's process for colours
        panel.findViewById(com.galnono.android.galnono.fvvideoplayer.R.id.scroll_mode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Object dialog = ReflectionHelpers.getField(panel, "scrollModeDialog");
        android.view.View interval = ReflectionHelpers.getField(dialog, "intervalItem");
        assertTrue(interval.isShown());
    }

    /**
     * Icon action 55 asks for the AI screen-recognition overlay on the service's UI handler and
     * answers. The overlay itself needs the accessibility service (its show() reports the missing
     * service) and nothing creates the screen panel here: only the action's run is checked.
     */
    @Test
    public void sc19_aiScreenScanActionRuns() {
        GalnoNoService s = startIcon();
        Object[] done = new Object[1];
        app.config.GestureConfig.GestureItem item = new app.config.GestureConfig.GestureItem();
        item.action = 55;
        s.performAction(0, item, null, (src, data) -> done[0] = src);
        shadowOf(s.uiHandler.getLooper()).idle();
        assertEquals(Boolean.TRUE, done[0]);
    }

    /** The shape list's label stays on its last row: a row bound again at another place shows none. */
    @Test
    public void sc3_shapeLabelLeavesARowReboundElsewhere() {
        com.galnono.android.regionclip.ClipShapeAdapter shapes = new com.galnono.android.regionclip.ClipShapeAdapter(RuntimeEnvironment.getApplication());
        shapes.setItems(app.clip.ShapePaths.shapeOrder(0));
        shapes.setDrawText("shape");
        com.galnono.android.regionclip.ClipShapeAdapter.ViewHolder row = shapes.onCreateViewHolder(null, 0);
        shapes.onBindViewHolder(row, shapes.getItemCount() - 1);
        shapes.onBindViewHolder(row, 0);
        assertTrue(android.text.TextUtils.isEmpty(row.imageView.getDrawText()));
    }
}
