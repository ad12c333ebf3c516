package video.player;

import static com.galnono.android.galnono.Jobs.*;
import static org.junit.Assert.*;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.plugin.PluginBase;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Section 5: the media players. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerJobsTest {
    @Test
    public void vp3_videoPlayerOpensTheVideo() throws Exception {
        start();
        File mp4 = new File(Environment.getExternalStorageDirectory(), "a.mp4");
        Files.write(mp4.toPath(), new byte[64]);
        PluginBase p = open("fvvideoplayer", "url", mp4.getPath());
        assertTrue(p instanceof VideoPlayerPlugin);
    }

    @Test
    public void vp3_closingTheVideoPlayerStopsItsSubtitles() throws Exception {
        start();
        File mp4 = new File(Environment.getExternalStorageDirectory(), "s.mp4");
        Files.write(mp4.toPath(), new byte[64]);
        PluginBase p = open("fvvideoplayer", "url", mp4.getPath());
        View subtitle = ((View) org.robolectric.util.ReflectionHelpers.getField(p, "videoWidget")).findViewById(R.id.subtitle);
        Runnable controller = org.robolectric.util.ReflectionHelpers.getField(subtitle, "controller");
        ((View) org.robolectric.util.ReflectionHelpers.getField(p, "actionBar")).findViewById(R.id.title_bar_access).performClick();
        idle();
        assertFalse(subtitle.isAttachedToWindow());
        // the gone view's subtitle check no longer polls the player
        assertFalse(com.galnono.android.FooApp.mainHandler.hasCallbacks(controller));
    }

    @Test
    public void vp4_musicPlayerOpens() throws Exception {
        start();
        assertTrue(open("fvmusicplayer") instanceof app.playlist.ui.MusicPlugin);
    }

    @Test
    public void vp13_castingIsOffWithoutPlayServices() throws Exception {
        start();
        // the Play services stand-in answers "missing": no route, no device queue
        assertNull(app.cast.CastManager2.getInstance().getQueue());
    }

    private static java.util.List<Object> clip(String name) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(f.toPath(), new byte[64]);
        java.util.List<Object> list = new java.util.ArrayList<>();
        list.add(new app.util2.DisplayItem(app.item.FileItem2.create(f.getPath())));
        return list;
    }

    @Test
    public void vp10_videoEditorShowsItsPanel() throws Exception {
        start();
        com.galnono.android.galnono.videoeditor.VideoEditorPanel panel = app.videoedit.VideoPanelManager.getInstance().getEditorPanel();
        panel.showEditor(clip("c.mp4"));
        idle();
        assertTrue(((android.view.View) org.robolectric.util.ReflectionHelpers.getField(panel, "floatWindow")).isShown());
    }

    @Test
    public void vp11_musicEditorShowsItsPanel() throws Exception {
        start();
        com.galnono.android.galnono.videoeditor.MusicEditorPanel panel = app.videoedit.MusicEditorManager.getInstance().getOrCreatePanel(true);
        panel.open(clip("c.mp3"));
        idle();
        assertTrue(((android.view.View) org.robolectric.util.ReflectionHelpers.getField(panel, "floatWindow")).isShown());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w400dp-h720dp")
    public void fl9_selectionMoreMenuAndPropertiesShowOnTheirOwnBackground() throws Exception {
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        movies.mkdirs();
        for (String n : new String[] {"Beach.mp4", "Birthday.mp4"}) Files.write(new File(movies, n).toPath(), new byte[1024]);
        start();
        View w = org.robolectric.util.ReflectionHelpers.getField(org.robolectric.util.ReflectionHelpers.getStaticField(com.galnono.android.galnono.FVVideoPlayerActivity.class, "instance"), "mainWindowUI");
        layOut(w.getRootView());
        View row = find(w, "Beach.mp4");
        while (!row.isLongClickable()) row = (View) row.getParent();
        row.performLongClick();
        idle();
        drawn(w, w.getContext().getString(R.string.more)).performClick();
        idle();
        row = opaqueBehind(w.findViewById(R.id.v_menu_list_container), w.getContext().getString(R.string.property));
        while (!row.isClickable()) row = (View) row.getParent();
        row.performClick();
        idle();
        View dlg = ((ViewGroup) w.findViewById(R.id.dialog_container)).getChildAt(0);
        opaqueBehind(dlg, w.getContext().getString(R.string.property));
        opaqueBehind(dlg, "Beach.mp4");
    }

    /** The shown menu icon under v that draws the text s. */
    private static View drawn(View v, String s) {
        if (v instanceof com.galnono.android.fooclasses.MenuImageView && s.equals(((com.galnono.android.fooclasses.MenuImageView) v).getDrawText()) && v.isShown()) return v;
        View found = null;
        for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) found = drawn(((ViewGroup) v).getChildAt(i), s);
        return found;
    }

    /** Asserts that v shows the text s and, drawn alone into a clear bitmap, is opaque behind it (at the top left corner of the text inside its padding); answers the text's view. */
    private static TextView opaqueBehind(View v, String s) {
        TextView t = find(v, s);
        assertNotNull(s, t);
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(v.getWidth(), v.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        v.draw(new android.graphics.Canvas(b));
        android.graphics.Rect r = new android.graphics.Rect();
        t.getDrawingRect(r);
        ((ViewGroup) v).offsetDescendantRectToMyCoords(t, r);
        assertEquals(s, 255, android.graphics.Color.alpha(b.getPixel(r.left + t.getTotalPaddingLeft(), r.top + t.getTotalPaddingTop())));
        return t;
    }
}
