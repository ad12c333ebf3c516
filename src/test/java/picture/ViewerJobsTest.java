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
    public void vp2_imageEditorOpensInEditMode() throws Exception {
        start();
        File png = new File(Environment.getExternalStorageDirectory(), "e.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PluginBase p = open("pictureviewer", "url", png.getPath(), "enterImgEditMode", true);
        Object widget = org.robolectric.util.ReflectionHelpers.getField(p, "imageWidget");
        assertTrue(waitFor(() -> {
            com.galnono.android.widget.imgwidget.FVImageWidget page = org.robolectric.util.ReflectionHelpers.getField(widget, "currentWidget");
            return page != null && page.isEditMode();
        }));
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
    public void vp6_forwardDeleteAtABlockEndJoinsTheNextLine() throws Exception {
        start();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 500; i++) sb.append("line ").append(i).append(" of the text file to edit\n");
        PluginBase p = open("txtviewer", "url", file("m.txt", sb.toString().getBytes()).getPath());
        Object widget = org.robolectric.util.ReflectionHelpers.getField(org.robolectric.util.ReflectionHelpers.getField(p, "viewer"), "txtWidget");
        com.galnono.android.widget.textwidget.FVTxtWidgetScrollView sv = org.robolectric.util.ReflectionHelpers.getField(widget, "scrollView");
        android.widget.EditText v = org.robolectric.util.ReflectionHelpers.getField(sv, "topView");
        com.galnono.android.widget.textwidget.TextSegmentManager m = org.robolectric.util.ReflectionHelpers.getField(sv, "blockManager");
        assertTrue(waitFor(() -> sv.setTextEditable(true) && m.getBlockCount() == 2 && v.length() > 0));
        String first = v.getText().toString(), second = m.decodeBlockTrimmed(m.getBlock(1));
        v.setSelection(first.length());
        v.onKeyDown(android.view.KeyEvent.KEYCODE_FORWARD_DEL, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_FORWARD_DEL));
        // the line break between the two blocks goes, and nothing else
        assertEquals(first + second, v.getText().toString());
    }

    @Test
    public void vp7_notesListOpens() throws Exception {
        start();
        assertTrue(open("note") instanceof NotePlugin);
    }

    @Test
    public void vp8_noteEditorOpensOverTheList() throws Exception {
        start();
        com.galnono.android.modules.note.NoteMainPage page = (com.galnono.android.modules.note.NoteMainPage) ((NotePlugin) open("note")).getContentView();
        page.openNote(new com.galnono.android.modules.note.FVNoteItem());
        idle();
        android.view.View editor = org.robolectric.util.ReflectionHelpers.getField(page, "editUI");
        assertNotNull(editor.getParent());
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

    @Test
    public void vp15_selectionActionsCallAndMail() throws Exception {
        start();
        android.view.ActionMode.Callback cb = new android.view.ActionMode.Callback() {
            public boolean onCreateActionMode(android.view.ActionMode m, android.view.Menu u) { return true; }
            public boolean onPrepareActionMode(android.view.ActionMode m, android.view.Menu u) { return true; }
            public boolean onActionItemClicked(android.view.ActionMode m, android.view.MenuItem i) { return false; }
            public void onDestroyActionMode(android.view.ActionMode m) { }
        };
        com.galnono.android.actionmode.FVActionMode mode = com.galnono.android.actionmode.FVActionMode.obtain(
                RuntimeEnvironment.getApplication(), cb, new android.widget.TextView(RuntimeEnvironment.getApplication()), 0);
        assertNull(mode.buildIntent("tel:123")); // no dialer installed
        org.robolectric.shadows.ShadowPackageManager pm = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        android.content.pm.ResolveInfo app = new android.content.pm.ResolveInfo();
        app.activityInfo = new android.content.pm.ActivityInfo();
        app.activityInfo.packageName = app.activityInfo.name = "other";
        app.activityInfo.exported = true;
        app.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        app.activityInfo.applicationInfo.packageName = "other";
        pm.addResolveInfoForIntent(new android.content.Intent(android.content.Intent.ACTION_DIAL, android.net.Uri.parse("tel:123")), app);
        pm.addResolveInfoForIntent(new android.content.Intent(android.content.Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:a@b.com")), app);
        assertEquals(android.content.Intent.ACTION_DIAL, mode.buildIntent("tel:123").getAction());
        android.content.Intent mail = mode.buildIntent("a@b.com");
        assertEquals(android.content.Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:a@b.com", mail.getDataString());
    }

    @Test
    public void vp15_selectionOffersCallForPhoneNumbersOnly() throws Exception {
        start();
        android.view.ActionMode.Callback cb = new android.view.ActionMode.Callback() {
            public boolean onCreateActionMode(android.view.ActionMode m, android.view.Menu u) { return true; }
            public boolean onPrepareActionMode(android.view.ActionMode m, android.view.Menu u) { return true; }
            public boolean onActionItemClicked(android.view.ActionMode m, android.view.MenuItem i) { return false; }
            public void onDestroyActionMode(android.view.ActionMode m) { }
        };
        com.galnono.android.actionmode.FVActionMode mode = com.galnono.android.actionmode.FVActionMode.obtain(
                RuntimeEnvironment.getApplication(), cb, new android.widget.TextView(RuntimeEnvironment.getApplication()), 0);
        assertTrue(mode.isPhoneNumber("+1 (555) 010-0000"));
        assertFalse(mode.isPhoneNumber("2020, 2021"));
    }

    @Test
    public void vp1_textSelectionInTheViewerWindowOpensItsToolbar() throws Exception {
        start();
        File png = file("b.png", new byte[0]);
        open("pictureviewer", "url", png.getPath());
        android.view.View w = (android.view.View) com.galnono.android.FooApp.floatWindowManager.findWindowByTag("pictureviewer");
        android.widget.EditText input = w.findViewById(com.galnono.android.galnono.fvvideoplayer.R.id.title_bar_input);
        input.setText("b.png");
        input.selectAll();
        input.startActionMode(new android.view.ActionMode.Callback2() {
            public boolean onCreateActionMode(android.view.ActionMode m, android.view.Menu u) { return true; }
            public boolean onPrepareActionMode(android.view.ActionMode m, android.view.Menu u) { u.add(0, android.R.id.copy, 0, "Copy"); return true; }
            public boolean onActionItemClicked(android.view.ActionMode m, android.view.MenuItem i) { return false; }
            public void onDestroyActionMode(android.view.ActionMode m) { }
        }, android.view.ActionMode.TYPE_FLOATING);
        android.view.View bar = org.robolectric.util.ReflectionHelpers.getField(w, "actionWidget");
        assertTrue(bar.isShown() && bar.getParent() != null);
    }


    @Test
    public void fl15_scanFolderCountsItsOwnPicturesAndTheirWholeSize() throws Exception {
        start();
        File dir = new File(Environment.getExternalStorageDirectory(), "scan");
        new File(dir, "sub").mkdirs();
        File png = file("scan/a.png", new byte[10]);
        try (java.io.RandomAccessFile big = new java.io.RandomAccessFile(new File(dir, "sub/big.png"), "rw")) {
            big.setLength(3L << 30); // sparse: 3 GB on the list, no disk used
        }
        mediascan.MediaFolder.FolderStats stats = new mediascan.MediaFolder(dir.getPath(), true).getStats(file.filter.FileFilter.IMAGE_FILES);
        assertEquals(2, stats.count);
        assertEquals((3L << 30) + png.length(), stats.size);
    }

    @Test
    public void fl15_pictureTileListsTwoPictures() throws Exception {
        start();
        for (String name : new String[]{"one.png", "two.png"}) {
            File png = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), name);
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        app.picture.PicturePlugin p = (app.picture.PicturePlugin) open("picture");
        // the list the page shows: its two items by their names
        assertTrue(waitFor(() -> p.getContentView().contentWidget.getAdapterList().size() == 2));
        java.util.List<?> shown = p.getContentView().contentWidget.getAdapterList();
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("one.png", "two.png")), new java.util.HashSet<>(java.util.Arrays.asList(((app.item.FileItem2) shown.get(0)).getTitle2(), ((app.item.FileItem2) shown.get(1)).getTitle2())));
    }
}
