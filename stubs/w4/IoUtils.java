// Stand-in for the SVG path library's stream helper (not served).
package w4;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {
    /** Closes the stream, if any; a failure to close is of no consequence. */
    public static void close(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
