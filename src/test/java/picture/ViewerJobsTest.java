package picture;

import static com.galnono.android.galnono.Jobs.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.os.Environment;
import app.plugin.pdfviewer.PdfViewerPlugin;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.modules.note.NotePlugin;
import com.galnono.android.modules.txtviewer.TxtViewerPlugin;
import com.galnono.android.plugin.PluginBase;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Section 5: viewers, notes and text. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerJobsTest {
    private static File file(String name, byte[] data) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(f.toPath(), data);
        return f;
    }

    @Test
    public void vp1_pictureViewerShowsTheImage() throws Exception {
        start();
        File png = new File(Environment.getExternalStorageDirectory(), "a.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PluginBase p = open("pictureviewer", "url", png.getPath());
        assertTrue(p instanceof PictureViewerPlugin);
        assertEquals(png.getPath(), ((PictureViewerPlugin) p).getCurrentPath());
    }

    @Test
    public void vp5_pdfViewerOpensThePdf() throws Exception {
        start();
        File pdf = file("a.pdf", "%PDF-1.4\n%%EOF\n".getBytes());
        PluginBase p = open("pdfviewer", "url", pdf.getPath());
        assertTrue(p instanceof PdfViewerPlugin);
        assertTrue(waitFor(() -> pdf.getPath().equals(((PdfViewerPlugin) p).getCurrentPath())));
    }

    @Test
    public void vp6_textViewerShowsTheText() throws Exception {
        start();
        File txt = file("a.txt", "hello line one\r\nline two\r\n".getBytes());
        PluginBase p = open("txtviewer", "url", txt.getPath());
        assertTrue(p instanceof TxtViewerPlugin);
        assertTrue(waitFor(() -> txt.getPath().equals(((TxtViewerPlugin) p).getCurrentPath())));
    }

    @Test
    public void vp7_notesListOpens() throws Exception {
        start();
        assertTrue(open("note") instanceof NotePlugin);
    }

    @Test
    public void vp9_cameraOpens() throws Exception {
        start();
        assertTrue(open("camera") instanceof camera.CameraPlugin);
    }

    @Test
    public void vp16_clipboardHistoryListsTheClip() throws Exception {
        start();
        ((android.content.ClipboardManager) RuntimeEnvironment.getApplication().getSystemService("clipboard"))
                .setPrimaryClip(android.content.ClipData.newPlainText(null, "clip text 42"));
        idle();
        assertTrue(open("clipboard") instanceof com.galnono.android.galnono.ui.ClipboardPlugin);
        com.galnono.android.clipboard.FVClipboardItem clip = new com.galnono.android.clipboard.FVClipboardItem();
        clip.textOrUri = "clip text 42";
        assertTrue(waitFor(() -> com.galnono.android.clipboard.ClipboardMgr.findSameItem(clip) != null));
    }

    @Test
    public void vp17_thumbnailOfAnImageFile() throws Exception {
        start();
        File png = new File(Environment.getExternalStorageDirectory(), "t.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        android.widget.ImageView view = new android.widget.ImageView(RuntimeEnvironment.getApplication());
        image.ImageLoader.displayImage(png.getPath(), view);
        assertTrue(waitFor(() -> view.getDrawable() instanceof android.graphics.drawable.BitmapDrawable));
    }
}
