package com.galnono.android.galnono.screencapture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.galnono.Start;
import com.galnono.android.galnono.fvvideoplayer.R;
import android.media.MediaFormat;
import app.capture.MediaProjectManager;
import com.galnono.android.ShadowActivity;
import org.junit.Before;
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

    @Before
    public void addAudioEncoder() {
        // the framework keeps the list it read first
        org.robolectric.util.ReflectionHelpers.setStaticField(android.media.MediaCodecList.class, "sRegularCodecInfos", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(android.media.MediaCodecList.class, "sAllCodecInfos", null);
        MediaFormat aac = new MediaFormat();
        aac.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        // the device's AAC encoder (Robolectric lists no codecs)
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.aac.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(aac).setIsEncoder(true).build()).build());
    }

    /** The capture consent request (ShadowActivity, request 10) that a recorder makes while it prepares. */
    static Intent awaitConsent() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
                if (next.getIntExtra("start_activity_request", -1) == 10) return next;
        }
        return null;
    }

    static ScreenRecorderManager newManager() throws Exception {
        new Start().launch();

        // recording without the accessibility service, as its setting allows
        AppSettings2.getInstance().setBooleanPref("accessibility_disabled", true);
        // a new process: the manager of an earlier test is gone
        org.robolectric.util.ReflectionHelpers.setStaticField(ScreenRecorderManager.class, "instance", null);
        app.media2.AudioRecorder.micAvailable = false;
        return ScreenRecorderManager.getInstance();
    }

    static ScreenRecorderManager startRecorderPanel() throws Exception {
        ScreenRecorderManager m = newManager();
        m.startScreenRecordWithPermission(null);
        shadowOf(Looper.getMainLooper()).idle();
        return m;
    }

    /** The start panel shows once the projection's frames flow, which Robolectric lacks: the consent request is checked. */
    @Test
    public void sc5_fullScreenRecordingAsksForCaptureConsent() throws Exception {
        ScreenRecorderManager m = startRecorderPanel();
        Intent consent = awaitConsent();
        assertNotNull(consent);
        assertEquals(ShadowActivity.class.getName(), consent.getComponent().getClassName());
        assertTrue(m.hasRecorder());
    }

    /** On a full disk (its size known, no block free) the recorder says so and asks for no consent. */
    @Test
    public void sc5_fullScreenRecordingOnAFullDiskSaysNotEnoughSpace() throws Exception {
        org.robolectric.shadows.ShadowStatFs.registerStats("/", 100000, 0, 0);
        startRecorderPanel();
        assertTrue(com.galnono.android.galnono.Jobs.toasted(FooApp.context.getString(com.galnono.android.galnono.fvvideoplayer.R.string.no_enough_space)));
        assertNull(awaitConsent());
    }

    @Test
    public void sc8_notificationStopButtonStopsTheRecorders() throws Exception {
        ScreenRecorderManager m = startRecorderPanel();
        new ScreenRecorderNotificationReceiver().onReceive(FooApp.context,
                new Intent("com.galnono.android.intent.screenRecorder_stop").putExtra("notification_id", 7));
        assertFalse(m.hasRecorder());
    }

    /** The recorder hands the finished file to the main UI, which opens the result window. */
    @Test
    public void sc12_recordingResultWindowShowsTheFile() throws Exception {
        new Start().launch();
        java.io.File video = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "rec.mp4");
        java.nio.file.Files.write(video.toPath(), new byte[64]);
        com.galnono.android.galnono.FVMainUIService fvm = com.galnono.android.galnono.FVMainUIService.getInstance();
        com.galnono.android.galnono.IMainUIService ui = org.robolectric.util.ReflectionHelpers.getField(fvm, "binder");
        ui.setTimeout(video.getPath(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        ScreenRecordResultWindow window = org.robolectric.util.ReflectionHelpers.getField(fvm, "floatPanel");
        assertTrue(window.isShown());
        assertEquals(video.getPath(), org.robolectric.util.ReflectionHelpers.getField(window, "filePath"));
    }

    @Test
    public void sc6_regionRecordingAsksForCaptureConsent() throws Exception {
        ScreenRecorderManager m = newManager();
        m.startRegionRecorder(null, new android.graphics.Rect(0, 0, 200, 200), true);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(awaitConsent());
        assertNotNull(m.getRegionRecorder());
    }

    /** On a small screen (Robolectric's 320 px) GIFs are recorded frame by frame: the GIF panel shows. */
    @Test
    public void sc7_gifRecordingShowsItsPanel() throws Exception {
        ScreenRecorderManager m = newManager();
        m.startRegionGifRecord(null, new android.graphics.Rect(0, 0, 200, 200));
        for (int i = 0; i < 30 && (m.getGifRecorder().getState() != 2); i++) Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppSettings2.getInstance().getBoolean("gif_record_region", false));
        assertTrue(m.getGifPanel().isShown());
    }

    /** The notification's camera button reaches the main UI (restore), which shows the webcam bubble. */
    @Test
    public void sc9_webcamBubbleShowsWhileRecording() throws Exception {
        new Start().launch();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        com.galnono.android.galnono.IMainUIService ui = org.robolectric.util.ReflectionHelpers.getField(
                com.galnono.android.galnono.FVMainUIService.getInstance(), "binder");
        ui.restore();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ScreenRecoderCamera.isShowing());
    }

    /** The notification's edit button reaches the main UI (clearCache), which shows the drawing panel. */
    @Test
    public void sc10_drawOnScreenPanelShows() throws Exception {
        new Start().launch();
        com.galnono.android.galnono.IMainUIService ui = org.robolectric.util.ReflectionHelpers.getField(
                com.galnono.android.galnono.FVMainUIService.getInstance(), "binder");
        ui.clearCache();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ScreenRecoderEditPanel.isVisible());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w400dp-h720dp")
    public void sc7_gifPanelShowsItsRegionHandlesAndOneToolbarOfButtons() throws Exception {
        ScreenRecorderManager m = newManager();
        m.startRegionGifRecord(null, null);
        for (int i = 0; i < 30 && (m.getGifRecorder().getState() != 2); i++) Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        GifRecorderPanel p = m.getGifPanel();
        p.measure(android.view.View.MeasureSpec.makeMeasureSpec(400, 1073741824), android.view.View.MeasureSpec.makeMeasureSpec(720, 1073741824));
        p.layout(0, 0, 400, 720);
        android.view.View bar = p.findViewById(com.galnono.android.galnono.fvvideoplayer.R.id.start_layout);
        assertTrue(p.isShown() && bar.isShown() && bar.getBottom() <= 720 && bar.getHeight() == 48);
        int x = -48;
        for (int i = 0; i < ((android.view.ViewGroup) bar).getChildCount(); i++) {
            android.view.View b = ((android.view.ViewGroup) bar).getChildAt(i);
            if (b.getVisibility() != android.view.View.VISIBLE) continue;
            assertTrue(b.getWidth() == 48 && b.getLeft() >= x + 48); // side by side, not stacked
            x = b.getLeft();
        }
        assertEquals(24, p.findViewById(com.galnono.android.galnono.fvvideoplayer.R.id.corner_left_top_icon).getWidth());
    }

    /** The result window's edit opens the recording in the video editor; a tap on the clip's range selects it and keeps it. */
    @Test
    public void sc12_editedRecordingsClipStaysWhenTapped() throws Exception {
        new Start().launch();
        java.io.File video = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "edit.mp4");
        java.nio.file.Files.write(video.toPath(), new byte[64]);
        com.galnono.android.galnono.FVMainUIService fvm = com.galnono.android.galnono.FVMainUIService.getInstance();
        com.galnono.android.galnono.IMainUIService ui = org.robolectric.util.ReflectionHelpers.getField(fvm, "binder");
        ui.setTimeout(video.getPath(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        ScreenRecordResultWindow window = org.robolectric.util.ReflectionHelpers.getField(fvm, "floatPanel");
        android.view.View more = ((android.view.View) org.robolectric.util.ReflectionHelpers.getField(window, "contentView")).findViewById(R.id.image_icon6);
        more.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.view.View edit = com.galnono.android.galnono.Jobs.find(more.getRootView(), FooApp.context.getString(R.string.action_edit));
        while (!edit.hasOnClickListeners()) edit = (android.view.View) edit.getParent();
        edit.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the clips menu (the player, which would open it once prepared, does not prepare here)
        com.galnono.android.galnono.videoeditor.VideoEditorPanel panel = app.videoedit.VideoPanelManager.getInstance().getEditorPanel();
        panel.findViewById(R.id.video_editor_menu_crop).performClick();
        com.galnono.android.galnono.Jobs.layOut(panel.getRootView());
        androidx.recyclerview.widget.RecyclerView list = org.robolectric.util.ReflectionHelpers.getField(panel, "itemList");
        android.view.View clip = list.getChildAt(0).findViewById(R.id.clip_layout);
        long t = android.os.SystemClock.uptimeMillis();
        clip.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 50, 30, 0));
        clip.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 50, 30, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
