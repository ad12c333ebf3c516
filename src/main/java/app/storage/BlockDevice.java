/*
 * Block-level storage contract: read and write byte buffers at device offsets, report block size,
 * and initialize.
 */
package app.storage;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface BlockDevice {
    void read(long deviceOffset, ByteBuffer block) throws IOException;

    void write(long deviceOffset, ByteBuffer block) throws IOException;

    int getBlockSize();

    void init() throws IOException;
}
