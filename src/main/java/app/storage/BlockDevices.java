/*
 * Wraps a ByteSource in an AppConstants instance to obtain a BlockDevice.
 */
package app.storage;

import app.usb.scsi.AppConstants;
import usb.ByteSource;

public abstract class BlockDevices {

    public static BlockDevice wrap(ByteSource src) {
        return new AppConstants(src);
    }
}
