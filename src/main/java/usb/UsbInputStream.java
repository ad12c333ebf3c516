/*
 * Reads an FsNode sequentially from a starting byte, tracking the position itself and ending at
 * the length recorded when the stream was opened.
 */
package usb;

import app.fs.FsNode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class UsbInputStream extends InputStream {
    private FsNode file = null;
    private long length = 0;
    private long offset = 0;


    public UsbInputStream(FsNode file, long pos) {
        this.file = file;
        length = file.getLength();
        offset = pos;
    }

    @Override
    public void close() {
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) return 0;
        try {
            // Clamps the request to the bytes left. For example, with length 100, offset 90 and
            // len 20, count is 10, and the next call gets 0 and returns -1.
            int count = (int) (offset + len > length ? length - offset : len);

            if (count <= 0) {
                return -1;
            }
            // The wrapped buffer covers b from off for count bytes, so the node fills exactly that
            // slice.
            ByteBuffer buffer = ByteBuffer.wrap(b, off, count);
            file.read(offset, buffer);
            offset += count;
            return count;
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException();
        }
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read() throws IOException {
        byte[] data = new byte[1];
        int ret = read(data);
        // Masking with 0xFF maps the byte into 0 to 255, so -1 stays reserved for end of stream.
        if (ret > 0) return data[0] & 0xFF;
        return ret;
    }
}
