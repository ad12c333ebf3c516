/*
 * Holds one 11-byte DOS 8.3 name record in a byte array wrapped by a ByteBuffer: eight name bytes,
 * then three extension bytes, padded with spaces. A record is built from name and extension
 * strings or read from a buffer. It can then be written back, turned into a dotted display name,
 * or checksummed. equals compares the raw bytes, so two records match only when every byte is the
 * same, padding included.
 */
package app.fs.dosname;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

public class DosName {
    /**
     * Record size used for allocation, the checksum loop, read and write; the name takes bytes 0
     * to 7 and the extension bytes 8 to 10.
     */
    private static int RECORD_LENGTH = 11;
    private ByteBuffer buffer;

    // Builds the 11-byte 8.3 record, padded with spaces; the name is cut to 8 bytes.
    public DosName(String fileName, String extension) {
        byte[] data = new byte[RECORD_LENGTH];
        Arrays.fill(data, (byte) 0x20);
        int copySize = Math.min(fileName.length(), 8);
        System.arraycopy(fileName.getBytes(Charset.forName("ASCII")), 0, data, 0, copySize);
        System.arraycopy(extension.getBytes(Charset.forName("ASCII")), 0, data, 8, extension.length());
        // In the FAT format a leading 0xE5 marks a deleted entry, so that byte is stored as 0x05
        // instead; toFileName maps it back.
        if(data[0] == (byte)0xE5) {
            data[0] = 0x05;
        }

        buffer = ByteBuffer.wrap(data);
    }

    private DosName(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    // Rotate-right-and-add checksum over the 11 record bytes.
    public byte computeChecksum() {
        int value = 0;

        for(int i = 0; i < RECORD_LENGTH; i++) {
            // Each round rotates the low 8 bits right by one and then adds the next byte; for
            // example, a value of 0x41 becomes 0x20 + 0x80 = 0xA0 before the add. Bytes from get
            // are signed, so the 0xFF mask at the start of each round keeps the rotation within 8
            // bits.
            value = (((value & 0xFF) >> 1) + ((value & 0x0001) == 1 ? 0x80 : 0)) + buffer.get(i);
        }

        return (byte) (value & 0xFF);
    }

    /**
     * Consumes exactly 11 bytes from the buffer's current position, advancing it, and copies them
     * into a new array, so the record does not share the caller's buffer.
     */
    public static DosName read(ByteBuffer buffer) {
        byte[] data = new byte[RECORD_LENGTH];
        buffer.get(data);
        return new DosName(ByteBuffer.wrap(data));
    }

    public String toFileName() {
        char[] temp = new char[8];
        char[] temp2 = new char[3];
        for(int i = 0; i < 8; i++) {
            temp[i] = (char)(buffer.get(i) & 0xFF);
        }

        // The 0x05 marker is mapped back to 0xE5 before trim runs, because trim removes every char
        // up to 0x20 and would otherwise strip it.
        if(buffer.get(0) == 0x05) {
            temp[0] = (char)0xE5;
        }

        for(int i = 0; i < 3; i++) {
            temp2[i] = (char)(buffer.get(i + 8) & 0xFF);
        }

        // trim drops the space padding; an all-space extension becomes empty, so no dot is added,
        // for example README plus three spaces gives README.
        String name = new String(temp).trim();
        String extension = new String(temp2).trim();

        if(extension.isEmpty()) {
            return name;
        }

        return name + "." + extension;
    }

    public void write(ByteBuffer buffer) {
        // Writes the 11 bytes at the target buffer's current position and advances that position.
        buffer.put(this.buffer.array(), 0, RECORD_LENGTH);
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof DosName)) {
            return false;
        }

        return Arrays.equals(buffer.array(), ((DosName)obj).buffer.array());
    }

    @Override
    public String toString() {
        return toFileName();
    }
}
