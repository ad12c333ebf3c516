/*
 * Base for command block wrappers: each subclass passes its data length, direction, LUN and
 * command length, and writeTo emits the shared header before the subclass appends its command
 * bytes.
 */
package app.usb.scsi;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class CommandWrapper
{
    public enum Direction
    {
        IN,
        OUT,
        NONE
    }

    private int tag;
    private byte flags;
    private int dataLength;
    private Direction direction;
    private byte lun;
    private byte cdbLength;

    protected CommandWrapper(int dataLength, Direction direction, byte lun, byte cdbLength)
    {
        this.dataLength = dataLength;
        this.direction = direction;
        // Only IN sets the 0x80 flag bit; OUT and NONE leave flags at 0.
        if (direction == Direction.IN) {
            this.flags = (byte) 0x80;
        }
        this.lun = lun;
        this.cdbLength = cdbLength;
    }

    public Direction getDirection()
    {
        return direction;
    }

    public int getDataLength()
    {
        return dataLength;
    }

    public int getTag()
    {
        return this.tag;
    }

    public void writeTo(ByteBuffer buffer)
    {
        // The header is three 4-byte ints followed by three single bytes, 4+4+4+1+1+1 = 15 bytes
        // in little-endian order, so the buffer needs that much room left.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // command block wrapper signature
        buffer.putInt(1128420181);
        buffer.putInt(this.tag);
        buffer.putInt(this.dataLength);
        buffer.put(this.flags);
        buffer.put(this.lun);
        buffer.put(this.cdbLength);
    }
}
