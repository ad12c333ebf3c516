/*
 * Reads one 512-byte sector from a BlockDevice into a little-endian buffer and rejects it unless
 * the three signature ints at offsets 0, 484 and 508 match. It then exposes the free count at 488
 * and the next-free value at 492 as absolute reads and writes on that buffer. Setters change only
 * memory until flush writes the sector back.
 */
package app.fs.fat;

import app.storage.BlockDevice;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class FsInfo {
  // fixed field offsets
  private static int leadSigOffset = 0, structSigOffset = 484, trailSigOffset = 508;

  private static int freeCountOffset = 488, nextFreeOffset = 492;

  /**
   * Marks an unknown free count; adjustFreeCount leaves the field alone while it holds this value.
   */
  static int unsetValue = -1;

  private static int leadSignature = 0x41615252, structSignature = 0x61417272,
      trailSignature = 0xaa550000;

  private ByteBuffer buffer;
  private BlockDevice device;
  private int sector;


  private FsInfo(BlockDevice device, int startSector) throws IOException {
    this.device = device;
    this.sector = startSector;
    buffer = ByteBuffer.allocate(512);
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    device.read(startSector, buffer);
    ((Buffer) buffer).clear();
    // check structure
    if (buffer.getInt(leadSigOffset) != leadSignature
        || buffer.getInt(structSigOffset) != structSignature
        || buffer.getInt(trailSigOffset) != trailSignature) {
      throw new IOException("invalid fs info structure!");
    }
  }

  static FsInfo create(BlockDevice device, int startSector) throws IOException {
    return new FsInfo(device, startSector);
  }

  /**
   * Subtracts adjust, so a positive value uses up free entries: a count of 100 adjusted by 3
   * becomes 97.
   */
  void adjustFreeCount(long adjust) {
    long freeCount = getFreeCount();
    if (freeCount != unsetValue) {
      setFreeCount(freeCount - adjust);
    }
  }

  long getFreeCount() {
    return buffer.getInt(freeCountOffset);
  }

  long getNextFree() {
    return buffer.getInt(nextFreeOffset);
  }

  /**
   * The cast truncates values outside the int range.
   */
  void setFreeCount(long value) {
    buffer.putInt(freeCountOffset, (int) value);
  }

  void setNextFree(long value) {
    buffer.putInt(nextFreeOffset, (int) value);
  }

  void flush() throws IOException {
    device.write(sector, buffer);
    ((Buffer) buffer).clear();
  }
}
