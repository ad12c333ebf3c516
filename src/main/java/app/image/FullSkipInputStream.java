/*
 * Stream wrapper whose skip keeps going until the requested count or end of stream, even when one
 * underlying skip moves fewer bytes.
 */
package app.image;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FullSkipInputStream extends FilterInputStream {

    public FullSkipInputStream(InputStream in) {
        super(in);
    }

    @Override
    public long skip(long byteCount) throws IOException {
        long totalSkipped = 0L;
        while (totalSkipped < byteCount) {
            long skipped = in.skip(byteCount - totalSkipped);
            // A zero skip is ambiguous, so one byte is read: -1 means end of stream, and anything
            // else counts as one skipped byte. For example, skip(10) over underlying skips of 4, 0
            // and 5 returns 10.
            if (skipped == 0L) {
                int b = this.read();
                if (b < 0) {
                    break; // we reached EOF
                } else {
                    skipped = 1; // we read one byte
                }
            }
            totalSkipped += skipped;
        }
        return totalSkipped;
    }
}
