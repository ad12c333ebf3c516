/*
 * Reads and writes little-endian integers in byte arrays, with the least significant byte at
 * offset. No bounds are checked, so an offset too close to the end throws
 * ArrayIndexOutOfBoundsException.
 */
package app.util;

public abstract class ByteArrayUtils {
    public static int readSignedByte(byte[] arr, int offset) {
        return arr[offset];
    }

    public static int readShort(byte[] arr, int offset) {
        int v = ((arr[offset + 1] & 255) << 8) | (arr[offset] & 255);
        // The cast to short sign-extends: bytes FF FF give -1, where readUnsignedShort returns
        // 65535.
        return (int) (short) v;
    }

    public static int readInt24(byte[] arr, int offset) {
        // The three bytes fill the top 24 bits, and the arithmetic shift right by 8 copies the
        // sign back down: bytes 00 00 80 give 0x80000000 >> 8 = -8388608.
        return ((arr[offset + 2] & 255) << 24 | (arr[offset + 1] & 255) << 16 | (arr[offset] & 255) << 8)
                >> 8;
    }

    public static int readInt32(byte[] arr, int offset) {
        // The top byte lands in the sign bit, so the result is signed.
        return ((arr[offset + 3] & 255) << 24 | (arr[offset + 2] & 255) << 16
                | (arr[offset + 1] & 255) << 8 | (arr[offset] & 255));
    }

    public static long readLong64(byte[] arr, int offset) {
        // Each byte is widened to long before shifting, because an int shift by 32 or more would
        // wrap the shift distance.
        return ((long) (arr[offset + 7] & 255) << 56
                | (long) (arr[offset + 6] & 255) << 48
                | (long) (arr[offset + 5] & 255) << 40
                | (long) (arr[offset + 4] & 255) << 32
                | (long) (arr[offset + 3] & 255) << 24
                | (long) (arr[offset + 2] & 255) << 16
                | (long) (arr[offset + 1] & 255) << 8
                | (long) (arr[offset] & 255));
    }

    public static int readUnsignedShort(byte[] arr, int offset) {
        return ((arr[offset + 1] & 255) << 8) | (arr[offset] & 255);
    }

    public static int readUnsignedByte(byte[] arr, int offset) {
        return (arr[offset] & 255);
    }

    public static int readUnsignedInt24(byte[] arr, int offset) {
        return (arr[offset + 2] & 255) << 16 | (arr[offset + 1] & 255) << 8 | (arr[offset] & 255);
    }

    public static long readUnsignedInt32(byte[] arr, int offset) {
        // Only the top byte needs the long cast, since the lower three stay below 2^24 as ints.
        // Bytes FF FF FF FF give 4294967295.
        return ((long) (arr[offset + 3] & 255) << 24 | (arr[offset + 2] & 255) << 16
                | (arr[offset + 1] & 255) << 8 | (arr[offset] & 255));
    }

    public static long readUnsignedInt40(byte[] arr, int offset) {
        return
                ((long) (arr[offset + 4] & 255) << 32 |
                        (long) (arr[offset + 3] & 255) << 24 |
                        (long) (arr[offset + 2] & 255) << 16 |
                        (long) (arr[offset + 1] & 255) << 8 |
                        (long) (arr[offset] & 255));
    }

    public static void writeShort(byte[] arr, int offset, int number) {
        // The low byte is written first and bits above 16 are dropped, so 0x12345 is written as 45
        // 23.
        arr[offset++] = (byte) (number & 255);
        arr[offset] = (byte) ((number >>> 8) & 255);
    }
}
