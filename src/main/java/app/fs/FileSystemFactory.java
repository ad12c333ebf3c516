/*
 * Picks a file system for a partition by reading the first 512 bytes of its block device and
 * testing them against the FAT and Ext signatures in that order. The sector buffer is handed to
 * whichever implementation matches, so it does not have to read it again. A sector that matches
 * neither is logged with the partition's type byte and rejected with a UsbException, and every
 * failure is rethrown without a throws clause.
 */
package app.fs;

import app.fs.ext.ExtFileSystem;
import app.fs.fat.FatFileSystem;
import app.partition.PartitionEntry;
import app.storage.BlockDevice;
import app.util2.FileLogger;

import java.nio.ByteBuffer;

import usb.UsbException;

public abstract class FileSystemFactory {

    public static Partition openFileSystem(String path, PartitionEntry partitionEntry, BlockDevice blockDevice) {
        try {
            ByteBuffer bufAlloc = ByteBuffer.allocate(512);
            blockDevice.read(0L, bufAlloc);
            // FAT is tested first, so a sector that would pass both checks opens as FAT.
            if (FatFileSystem.matches(bufAlloc.array())) {
                return new FatFileSystem(path, blockDevice, bufAlloc);
            }
            if (ExtFileSystem.matches(bufAlloc.array())) {
                return new ExtFileSystem(path, blockDevice, bufAlloc);
            }
            FileLogger.log("createFileSystem unsupported partition type " + ((int) partitionEntry.getType()));
            throw new UsbException("unsupported partition type", UsbException.UsbErrorCode.USB_ERROR_TYPE_NOT_SUPPORTE);
        } catch (Throwable throwable) {
            // Every Throwable, including the UsbException above, reaches the caller unchanged, so
            // this method either returns a Partition or throws.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
