package com.galnono.android.galnono;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import app.util2.WatermarkHelper;
import com.galnono.android.galnono.fvvideoplayer.R;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Watermarks and image size (JOBS.md section 7, SC25). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageJobsTest {

    static int changedPixels(Bitmap a, Bitmap b) {
        int n = 0;
        for (int y = 0; y < a.getHeight(); y += 2)
            for (int x = 0; x < a.getWidth(); x += 2)
                if (a.getPixel(x, y) != b.getPixel(x, y)) n++;
        return n;
    }

    @Test
    public void sc25_watermarkIsDrawnAndTheImageResized() throws Exception {
        Bitmap shot = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.WHITE);
        WatermarkHelper.setTextWatermarkEnabled(true);
        WatermarkHelper.getInstance().setWatermarkText(0, "GALNONO");
        Bitmap marked = WatermarkHelper.getInstance().addImageWatermark(shot);
        assertTrue(changedPixels(shot, marked) > 0);
        assertEquals(Color.WHITE, shot.getPixel(790, 590)); // the source stays as it was

        File png = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shot.png");
        try (FileOutputStream os = new FileOutputStream(png)) {
            marked.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        String out = new ImageResizer(png.getPath()).resizeToFile(200, 150);
        assertEquals(new File(png.getParent(), "shot_1.png").getPath(), out);
        Bitmap small = BitmapFactory.decodeFile(out);
        assertEquals(200, small.getWidth());
        assertEquals(150, small.getHeight());
    }

    @Test
    public void honorIconIsGrayedAgainWhenItsRowShowsAnotherIconAtTheSameRate() {
        Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), blue = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        blue.eraseColor(Color.BLUE);
        com.galnono.android.fooclasses.GrayImageView icon = new com.galnono.android.fooclasses.GrayImageView(RuntimeEnvironment.getApplication(), null);
        icon.measure(android.view.View.MeasureSpec.makeMeasureSpec(8, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(8, android.view.View.MeasureSpec.EXACTLY));
        icon.layout(0, 0, 8, 8);
        android.graphics.Canvas canvas = new android.graphics.Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // the honor list binds a row, then binds the same row to another honor with the same rate
        for (Bitmap b : new Bitmap[] {red, blue}) {
            icon.setImageBitmap(b);
            icon.setGrayRate(0.5f);
            icon.draw(canvas);
        }
        int top = ((android.graphics.drawable.BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(0, 0);
        assertEquals(Color.red(top), Color.blue(top)); // the upper half is gray, not blue
    }

    @Test
    public void vp3_previewFramesOfSameNamedVideosInTwoFoldersAreKeptApart() throws Exception {
        Jobs.start();
        // the video preview caches its frames by the video's path and length
        imagecache.BitmapCache.getInstance().putBitmap("/sdcard/a/v.mp4_0", 100, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        assertNotNull(imagecache.BitmapCache.getInstance().getBitmap("/sdcard/a/v.mp4_0", 100));
        assertNull(imagecache.BitmapCache.getInstance().getBitmap("/sdcard/b/v.mp4_0", 100));
    }

    @Test
    public void sc25_aSmallImageAtTwoPercentStillGetsASizeEstimate() throws Exception {
        Jobs.start();
        File png = new File(RuntimeEnvironment.getApplication().getFilesDir(), "small.png");
        try (FileOutputStream os = new FileOutputStream(png)) {
            Bitmap.createBitmap(50, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        // the resolution dialog opened at 2 percent: 1 x 0 pixels
        ImageResolutionDialog dlg = new ImageResolutionDialog(RuntimeEnvironment.getApplication(), com.galnono.android.FooApp.uiCreator, 50, 40, 0.02f, png.getPath());
        long[] size = {0};
        dlg.setListener(s -> size[0] = s);
        assertTrue(Jobs.waitFor(() -> size[0] > 0));
    }

    @Test
    public void vp2_editorSaveWithoutItsWriterLibrariesSaysNotReadyAndWritesNothing() throws Exception {
        Jobs.start();
        File dir = new File(android.os.Environment.getExternalStorageDirectory(), "ed"), png = new File(dir, "e.png");
        dir.mkdirs();
        try (FileOutputStream os = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        long size = png.length();
        Object viewer = org.robolectric.util.ReflectionHelpers.getField(Jobs.open("pictureviewer", "url", png.getPath(), "enterImgEditMode", true), "imageWidget");
        com.galnono.android.widget.imgwidget.FVImageWidget[] page = new com.galnono.android.widget.imgwidget.FVImageWidget[1];
        assertTrue(Jobs.waitFor(() -> (page[0] = org.robolectric.util.ReflectionHelpers.getField(viewer, "currentWidget")) != null && page[0].isEditMode()));
        page[0].findViewById(R.id.foo_widget_image_menu_crop).performClick();
        page[0].findViewById(R.id.foo_widget_image_menu_rotation_container).performClick();
        page[0].findViewById(R.id.foo_widget_title_save).performClick();
        Jobs.idle();
        // the JPEG and PNG writers (fvjpegturbo, pngt) are absent: the app's message, and the image stays as it was
        assertTrue(Jobs.toasted(RuntimeEnvironment.getApplication().getString(R.string.msg_lib_not_ready)));
        assertEquals(java.util.Arrays.asList("e.png"), java.util.Arrays.asList(dir.list()));
        assertEquals(size, png.length());
        // nothing is being saved, so no progress spinner stays on screen
        assertNotEquals(android.view.View.VISIBLE, ((android.view.View) org.robolectric.util.ReflectionHelpers.getField(page[0], "progressView")).getVisibility());
    }

    @Test
    public void vp2_addFontDialogSaysASystemFontNameAlreadyExists() throws Exception {
        // the text tool's add-font dialog, confirmed with a name that a system font has
        com.galnono.android.dialog.AddFontDialog dlg = new com.galnono.android.dialog.AddFontDialog(RuntimeEnvironment.getApplication(), "font", null);
        ((com.galnono.android.dialog.input.FVEditInput) dlg.getDialogView().findViewById(R.id.add_font_dlg_font_name)).setInputValue("Droid Sans");
        assertFalse(dlg.validInput()); // as its confirm button checks
        assertNotNull(Jobs.find(dlg.getDialogView(), RuntimeEnvironment.getApplication().getString(R.string.already_exists)));
    }
}
