/*
 * Declares a byte channel with offset-based read and write, plus chunked variants that take only a
 * buffer and size.
 */
package usb;

import java.io.IOException;

public interface ByteSource {
    public int read(byte[] buf, int offset, int size) throws IOException;
    public int write(byte[] buf, int offset, int size) throws IOException;

    public int readChunk(byte[] buf, int size) throws IOException;

    public int writeChunk(byte[] buf, int size) throws IOException;
}
