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
}
