package preference;

import static org.junit.Assert.*;

import com.galnono.android.AppSettings2;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import app.util2.BinaryBundle;

/** The settings store that other processes reach through the icon service's socket (JOBS SV18). */
@RunWith(RobolectricTestRunner.class)
public class SharedSettingsJobsTest {

    private static BinaryBundle req(int cmd, String key, Object value, int type) {
        BinaryBundle b = new BinaryBundle();
        b.putInt("cmd", cmd);
        b.putString("module", AppSettings2.appTag);
        b.putString("key", key);
        if (value != null) b.putString("value", (String) value);
        if (type >= 0) b.putInt("type", type);
        return b;
    }

    @Test
    public void sv18_socketRequestsWriteAndReadTheSharedStore() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SocketPreferenceHandler handler = new SocketPreferenceHandler(out);
        handler.process(req(2, "sv18", "on", -1).toBytes()); // put, as another process writes it
        assertEquals("on", AppSettings2.getInstance().getStringPref("sv18", null));
        out.reset();
        handler.process(req(1, "sv18", null, 3).toBytes()); // get a string
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(1, in.read());
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        assertEquals("on", BinaryBundle.parse(data).get("response", null));
    }
}
