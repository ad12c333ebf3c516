package video.player;

import static com.galnono.android.galnono.Jobs.*;
import static org.junit.Assert.*;

import android.os.Environment;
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
}
