/*
 * Compresses a buffer of palette indices into GIF image data. encodeAll writes the minimum code
 * size byte, runs the LZW loop in encode, then writes the zero-length terminator block. encode
 * turns runs of pixels into codes by looking up (prefix, pixel) pairs in an open-addressed hash
 * table. outputCode packs each code least-significant bit first at the current code width, and
 * widens that width as the table grows. bufferByte gathers the packed bytes into length-prefixed
 * sub-blocks. The bit accumulator, code width and table counters are shared fields, so each run
 * must start through encodeAll.
 */
package app.media3;

import java.io.IOException;
import java.io.OutputStream;

// GIF LZW compressor with a hashed string table
class LzwEncoder {
    /**
     * Holds the pending bytes of the current sub-block, which is flushed with a length byte in
     * front once it reaches 254 bytes.
     */
    byte[] buffer = new byte[256];
    int bufferCount;
    int clearCode;
    private int dataPos;
    int endCode;
    private int pixelHeight;
    private int pixelWidth;
    private byte[] pixels;
    private int remaining;
    int initCodeSize;
    /**
     * Keys are stored as (pixel << 12) + prefix, and -1 marks an empty slot. The code assigned to
     * slot i is kept in codeTable[i].
     */
    int[] hashCodes = new int[5003];
    boolean clearPending = false;
    int codeSize;
    int curAccum = 0;
    int bitCount = 0;
    /**
     * bitMasks[n] keeps the low n bits, so outputCode can drop stale accumulator bits above
     * bitCount.
     */
    int[] bitMasks = {0, 1, 3, 7, 15, 31, 63, 127, 255, 511, 1023, 2047, 4095, 8191, 16383, 32767, 65535};
    private int minCodeSize;
    int maxCode;
    int hashSize = 5003;
    int nextCode = 0;
    int maxBits = 12;
    int[] codeTable = new int[5003];
    int maxTableSize = 4096;

    LzwEncoder(int width, int height, byte[] pixels, int colorDepth) {
        this.pixelWidth = width;
        this.pixelHeight = height;
        this.pixels = pixels;
        // A depth of 1 or less is raised to 2, the smallest minimum code size this encoder writes.
        this.minCodeSize = Math.max(2, colorDepth);
    }

    // Next pixel index, or -1 when all pixels are consumed
    private int readPixel() {
        if (this.remaining == 0) {
            return -1;
        }
        this.remaining--;
        byte[] data = this.pixels;
        int pos = this.dataPos;
        this.dataPos = pos + 1;
        return data[pos] & 255;
    }

    final int bitMask(int bits) {
        return (1 << bits) - 1;
    }

    void bufferByte(byte b, OutputStream outputStream) throws IOException {
        byte[] buf = this.buffer;
        int pos = this.bufferCount;
        this.bufferCount = pos + 1;
        buf[pos] = b;
        if (this.bufferCount >= 254) {
            flushBuffer(outputStream);
        }
    }

    void clearTable(OutputStream outputStream) throws IOException {
        resetHashTable(this.hashSize);
        // Codes above the clear and end codes become free again. clearPending makes outputCode
        // drop back to the initial width only after the clear code itself has been written at the
        // old width.
        this.nextCode = this.clearCode + 2;
        this.clearPending = true;
        outputCode(this.clearCode, outputStream);
    }

    void resetHashTable(int size) {
        for (int index = 0; index < size; index++) {
            this.hashCodes[index] = -1;
        }
    }

    void encode(int initBits, OutputStream outputStream) throws IOException {
        this.initCodeSize = initBits;
        int shiftCount = 0;
        this.clearPending = false;
        this.codeSize = initBits;
        this.maxCode = bitMask(initBits);
        // Worked example: an 8-bit depth gives initBits 9, so clearCode is 256, endCode 257, the
        // first free code 258, and the width stays 9 until code 511 is assigned.
        this.clearCode = 1 << (initBits - 1);
        this.endCode = this.clearCode + 1;
        this.nextCode = this.clearCode + 2;
        this.bufferCount = 0;
        int prefix = readPixel();
        // Doubling from 5003 up to 65536 takes four steps, so hashShift is 4. Then (pixel << 4) ^
        // prefix stays below 4096 for pixel < 256 and prefix < 4096, which is inside the table.
        for (int size = this.hashSize; size < 65536; size *= 2) {
            shiftCount++;
        }
        int hashShift = 8 - shiftCount;
        int tableSize = this.hashSize;
        resetHashTable(tableSize);
        outputCode(this.clearCode, outputStream);
        outer:
        while (true) {
            int pixel = readPixel();
            if (pixel == -1) {
                break;
            }
            int fullCode = (pixel << this.maxBits) + prefix;
            int index = (pixel << hashShift) ^ prefix;
            int entry = this.hashCodes[index];
            // On a hit, prefix+pixel already has a code, so the current string is extended instead
            // of emitted.
            if (entry == fullCode) {
                prefix = this.codeTable[index];
                continue;
            }
            if (entry >= 0) {
                // Secondary hash probing
                int step = tableSize - index;
                if (index == 0) {
                    step = 1;
                }
                int probe;
                do {
                    index -= step;
                    if (index < 0) {
                        index += tableSize;
                    }
                    probe = this.hashCodes[index];
                    if (probe == fullCode) {
                        prefix = this.codeTable[index];
                        continue outer;
                    }
                } while (probe >= 0);
            }
            // On a miss, emit the code of the longest known string, then add prefix+pixel as the
            // next code while there is room. At 4096 codes the table is cleared instead.
            outputCode(prefix, outputStream);
            int code = this.nextCode;
            if (code < this.maxTableSize) {
                this.nextCode = code + 1;
                this.codeTable[index] = code;
                this.hashCodes[index] = fullCode;
            } else {
                clearTable(outputStream);
            }
            // The unmatched pixel starts the next string.
            prefix = pixel;
        }
        outputCode(prefix, outputStream);
        outputCode(this.endCode, outputStream);
    }

    void encodeAll(OutputStream outputStream) throws IOException {
        outputStream.write(this.minCodeSize);
        // remaining counts down in readPixel while dataPos walks the pixels from index 0.
        this.remaining = this.pixelWidth * this.pixelHeight;
        this.dataPos = 0;
        encode(this.minCodeSize + 1, outputStream);
        outputStream.write(0);
    }

    void flushBuffer(OutputStream outputStream) throws IOException {
        // An empty buffer writes nothing, so no zero-length block appears before the terminator.
        if (this.bufferCount > 0) {
            outputStream.write(this.bufferCount);
            outputStream.write(this.buffer, 0, this.bufferCount);
            this.bufferCount = 0;
        }
    }

    void outputCode(int code, OutputStream outputStream) throws IOException {
        // Clear the bits above bitCount left over from earlier shifts before merging the new code
        // in at bit offset bitCount.
        this.curAccum &= this.bitMasks[this.bitCount];
        if (this.bitCount > 0) {
            this.curAccum |= code << this.bitCount;
        } else {
            this.curAccum = code;
        }
        this.bitCount += this.codeSize;
        while (this.bitCount >= 8) {
            bufferByte((byte) (this.curAccum & 255), outputStream);
            this.curAccum >>= 8;
            this.bitCount -= 8;
        }
        // Grow the code size, or reset it after a table clear
        if (this.nextCode > this.maxCode || this.clearPending) {
            if (this.clearPending) {
                this.codeSize = this.initCodeSize;
                this.maxCode = bitMask(this.codeSize);
                this.clearPending = false;
            } else {
                this.codeSize++;
                if (this.codeSize == this.maxBits) {
                    this.maxCode = this.maxTableSize;
                } else {
                    this.maxCode = bitMask(this.codeSize);
                }
            }
        }
        // The end code writes out the final partial byte, padded with zero high bits, and then
        // flushes the sub-block.
        if (code == this.endCode) {
            while (this.bitCount > 0) {
                bufferByte((byte) (this.curAccum & 255), outputStream);
                this.curAccum >>= 8;
                this.bitCount -= 8;
            }
            flushBuffer(outputStream);
        }
    }
}
