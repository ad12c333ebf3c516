/*
 * Decodes an 8-byte capacity reply into the last logical block address and the block size.
 */
package app.usb.scsi;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CapacityData
{
    private int lastLba;
    private int blockSize;

    private CapacityData() {}

    public static CapacityData parse(ByteBuffer buffer)
    {
        // Big-endian order is set on the caller's buffer and stays set afterwards; reading two
        // ints advances the position by 8, and values above 2147483647 come back negative.
        buffer.order(ByteOrder.BIG_ENDIAN);
        CapacityData cd = new CapacityData();
        cd.lastLba = buffer.getInt();
        cd.blockSize = buffer.getInt();
        return cd;
    }

    public int getBlockSize()
    {
        return blockSize;
    }

    public int getLastLba()
    {
        return lastLba;
    }
}
