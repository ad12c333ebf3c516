/*
 * Writes sequentially into an FsNode from a starting byte and flushes the node after each stretch
 * of more than 5 MiB written.
 */
package usb;

import app.fs.FsNode;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class UsbOutputStream extends OutputStream {
    private FsNode file = null;
    /**
     * The current write position, which each write moves forward by the number of bytes written.
     */
    private long startOffset = 0;
    /**
     * The position at the last flush, or the starting byte if no flush has happened yet.
     */
    private long syncPos = 0;

    public UsbOutputStream(FsNode file, long pos) {
        this.file = file;
        this.startOffset = pos;
        this.syncPos = pos;
    }

    @Override
    public void close() throws IOException {
        if (file != null)
            file.close();
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        try {
            ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
            file.write(startOffset, buffer);
            startOffset += len;
            // Flush after every 5 MB written
            if (startOffset - syncPos > 5 * 1024 * 1024) {
                file.flush();
                syncPos = startOffset;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException();
        }
    }

    @Override
    public void write(int oneByte) throws IOException {
        byte[] data = new byte[1];
        data[0] = (byte) oneByte;
        // Goes through the array write, so single bytes also move the position and count toward
        // the flush threshold.
        write(data, 0, 1);
    }
}
