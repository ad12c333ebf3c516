package app.usb.scsi;

import java.nio.ByteBuffer;

public class TestUnitReadyCommand extends CommandWrapper
{
    public TestUnitReadyCommand()
    {
        //No data to transfer, no direction and 6 bytes long
        super(0, CommandWrapper.Direction.NONE, (byte) 0x00, (byte) 0x06);
    }

    @Override
    public void writeTo(ByteBuffer buffer)
    {
        super.writeTo(buffer);
        // First CDB byte after the header. NONE leaves flags at 0.
        buffer.put((byte) 0x00);
    }
}
