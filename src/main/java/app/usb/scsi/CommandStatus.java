/*
 * Decodes a 13-byte command status reply in little-endian order: a signature, a residue, a tag and
 * a one-byte status.
 */
package app.usb.scsi;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CommandStatus
{
    private static final String TAG = "b";
    private int signature;
    private int residue;
    private int tag;
    private byte status;

    public static CommandStatus parse(ByteBuffer buffer)
    {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        CommandStatus cs = new CommandStatus();
        // A wrong signature is only logged; parsing continues and still returns a result.
        if ((cs.signature = buffer.getInt()) != 0x53425355) {
            Log.e(TAG, "unexpected dCSWSignature");
        }
        cs.residue = buffer.getInt();
        cs.tag = buffer.getInt();
        cs.status = buffer.get(); // dCSWStatus
        return cs;
    }

    public byte getStatus()
    {
        return status;
    }

    public int getResidue()
    {
        return residue;
    }
}
