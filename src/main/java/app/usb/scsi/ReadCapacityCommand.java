/*
 * Read capacity command: it expects 8 bytes inbound and declares a 16-byte command block.
 */
package app.usb.scsi;

import java.nio.ByteBuffer;

public class ReadCapacityCommand extends CommandWrapper
{
    public ReadCapacityCommand()
    {
        //Read capacity is 8 bytes
        super(8, CommandWrapper.Direction.IN, (byte) 0x00, (byte) 0x10);
    }

    @Override
    public void writeTo(ByteBuffer buffer)
    {
        super.writeTo(buffer);
        // This byte follows the 15-byte base header, so it becomes the first byte of the command
        // block.
        buffer.put((byte) 0x25);
    }
}
