/*
 * Input stream wrapper that forwards reads, skips, mark, reset and close unchanged to the wrapped
 * stream.
 */
package app.image;

import java.io.IOException;
import java.io.InputStream;

public class LimitedInputStream  extends InputStream implements AutoCloseable {

    final private InputStream wrapped;
    /**
     * Read only by available(); no read or skip consults it.
     */
    final private int limit;

    public LimitedInputStream(InputStream wrapped, int limit) {
        this.wrapped = wrapped;
        this.limit = limit;
    }

    @Override
    public int available() {
        // Reports the limit given at construction, a fixed value that does not shrink as bytes are
        // read.
        return this.limit;
    }

    @Override
    public void close() throws IOException {
        this.wrapped.close();
    }

    @Override
    public void mark(int readLimit) {
        this.wrapped.mark(readLimit);
    }

    @Override
    public boolean markSupported() {
        return this.wrapped.markSupported();
    }

    @Override
    public int read() throws IOException {
        return this.wrapped.read();
    }

    @Override
    public void reset() throws IOException {
        this.wrapped.reset();
    }

    @Override
    public long skip(long byteCount) throws IOException {
        return this.wrapped.skip(byteCount);
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return this.wrapped.read(buffer);
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        return this.wrapped.read(buffer, byteOffset, byteCount);
    }
}
