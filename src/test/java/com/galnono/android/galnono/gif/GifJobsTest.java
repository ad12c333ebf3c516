package com.galnono.android.galnono.gif;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import app.gif.GifCreatorManager;
import app.util2.DisplayItem;
import com.galnono.android.AppSettings2;
import org.robolectric.RuntimeEnvironment;
import com.galnono.android.galnono.Start;
import com.galnono.android.galnono.fvvideoplayer.R;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** GIF from images (JOBS.md section 7). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifJobsTest {

    @Test
    public void sc14_gifIsMadeFromTheImages() throws Exception {
        new Start().launch();
        // saved in a folder the app writes directly (shared storage takes a document-tree grant)
        File dir = new File(app.util2.PathUtils2.getAppDir(), "gifs");
        dir.mkdirs();
        AppSettings2.getInstance().setStringPref("s_shot_location", dir.getPath());
        List<DisplayItem> frames = new ArrayList<>();
        for (int c : new int[]{Color.RED, Color.GREEN, Color.BLUE}) {
            Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            bm.eraseColor(c);
            frames.add(new DisplayItem(bm));
        }
        ReflectionHelpers.setStaticField(GifCreatorManager.class, "instance", null); // a new process
        GifCreatorPanel panel = GifCreatorManager.getInstance().getPanel();
        panel.showImages(frames);
        for (int i = 0; i < 50 && (int) ReflectionHelpers.getField(panel, "imageWidth") == 0; i++) {
            Thread.sleep(100); // the frames are scaled to a common size
            shadowOf(Looper.getMainLooper()).idle();
        }
        panel.findViewById(R.id.title_save).performClick();
        File[] gifs = null;
        for (int i = 0; i < 100 && (gifs == null || gifs.length == 0 || gifs[0].length() < 100); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            gifs = dir.listFiles((d, n) -> n.startsWith("Gif_") && n.endsWith(".gif"));
        }
        assertEquals(1, gifs.length);
        assertEquals("GIF89a", new String(Files.readAllBytes(gifs[0].toPath()), 0, 6, "US-ASCII"));
    }

    /** Red frames of the given size in dir, each named by its time in ms, as the GIF result dialog lists them. */
    private static void writeRedFrames(File dir, int width, int height, int... times) throws Exception {
        for (int t : times) {
            Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bm.eraseColor(Color.RED);
            try (java.io.FileOutputStream os = new java.io.FileOutputStream(new File(dir, t + ".png"))) {
                bm.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
        }
    }

    /** The GIF result's play, tapped at once, waits for frames that are not decoded yet. */
    @Test
    public void sc14_gifResultPlayTappedBeforeItsFramesAreDecodedWaitsForThem() throws Exception {
        new Start().launch();
        File dir = new File(app.util2.PathUtils2.getAppDir(), "gifframes");
        dir.mkdirs();
        writeRedFrames(dir, 800, 800, 0, 100, 200);
        app.gif.GifResultDialog result = new app.gif.GifResultDialog(dir.getPath(), (com.galnono.android.galnono.ui.FooUiCreator) com.galnono.android.FooApp.uiCreator);
        result.show();
        android.view.View play = ReflectionHelpers.getField(result, "playIcon");
        play.performClick();
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(android.view.View.GONE, play.getVisibility());
    }

    /** The GIF result's new GIF shows each frame for the gap to the next frame's time, the last for the fps setting's. */
    @Test
    public void sc14_gifResultSavesEachFrameWithItsOwnDelay() throws Exception {
        new Start().launch();
        File dir = new File(app.util2.PathUtils2.getAppDir(), "gifdelays"), out = new File(app.util2.PathUtils2.getAppDir(), "delaygifs");
        dir.mkdirs();
        out.mkdirs();
        AppSettings2.getInstance().setStringPref("s_shot_location", out.getPath());
        writeRedFrames(dir, 40, 30, 0, 100, 300);
        app.gif.GifResultDialog result = new app.gif.GifResultDialog(dir.getPath(), (com.galnono.android.galnono.ui.FooUiCreator) com.galnono.android.FooApp.uiCreator);
        result.show();
        shadowOf(Looper.getMainLooper()).idle();
        ((com.galnono.android.dialog.StandardDialog) ReflectionHelpers.getField(result, "dialog")).getPositiveButton().performClick();
        byte[] gif = null;
        for (int i = 0; i < 100 && (gif == null || gif[gif.length - 1] != 0x3b); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            File[] gifs = out.listFiles((d, n) -> n.endsWith(".gif"));
            gif = gifs.length == 1 ? Files.readAllBytes(gifs[0].toPath()) : null;
        }
        List<Integer> delays = new ArrayList<>(); // of each graphic control extension, in 1/100 s
        for (int i = 0; i + 5 < gif.length; i++)
            if (gif[i] == 0x21 && gif[i + 1] == (byte) 0xf9 && gif[i + 2] == 4)
                delays.add((gif[i + 4] & 255) | (gif[i + 5] & 255) << 8);
        assertEquals(java.util.Arrays.asList(10, 20, 1000 / AppSettings2.getInstance().getVideoToGifFps() / 10), delays);
    }

    /** Video to GIF opens its clip dialog (decoding frames takes a codec Robolectric lacks); a touch on its clip frame before the rectangle is laid out does not crash it. */
    @Test
    public void sc13_videoToGifDialogShows() throws Exception {
        new Start().launch();
        File video = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rec.mp4");
        Files.write(video.toPath(), new byte[64]);
        app.dialogs.VideoToGifDialog dialog = new app.dialogs.VideoToGifDialog(video.getPath(), com.galnono.android.FooApp.uiCreator);
        dialog.show();
        android.view.View frame = ((android.view.View) ReflectionHelpers.getField(dialog, "clipView")).findViewById(R.id.clip_layout);
        assertTrue(frame.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w400dp-h720dp")
    public void sc14_creatorShowsPreviewSpeedRowAndFramesBelowItsTitleRow() throws Exception {
        new Start().launch();
        List<DisplayItem> frames = new ArrayList<>();
        frames.add(new DisplayItem(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        ReflectionHelpers.setStaticField(GifCreatorManager.class, "instance", null);
        GifCreatorPanel panel = GifCreatorManager.getInstance().getPanel();
        panel.showImages(frames);
        shadowOf(Looper.getMainLooper()).idle();
        panel.measure(android.view.View.MeasureSpec.makeMeasureSpec(400, 1073741824), android.view.View.MeasureSpec.makeMeasureSpec(720, 1073741824));
        panel.layout(0, 0, 400, 720);
        android.view.View save = panel.findViewById(R.id.title_save), content = panel.findViewById(R.id.content_view);
        assertTrue(panel.isShown() && save.getWidth() == 48 && save.getRight() == 400);
        assertTrue(content.getTop() == 48 && content.getBottom() == 720);
        assertTrue(panel.findViewById(R.id.content_image).getHeight() > 100 && panel.findViewById(R.id.image_list).getHeight() > 100);
        assertTrue(((android.widget.TextView) panel.findViewById(R.id.delay_value)).getText().length() > 0);
    }
}
