/*
 * Reads a file from a fixed starting offset to its end through RandomAccessFile. If opening or
 * seeking fails, the constructor only logs the error and leaves file null. Every method then
 * behaves as an empty stream: reads return -1, and available and skip return 0.
 */
package app.source;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class FileRangeInputStream extends InputStream {
    private RandomAccessFile file;

    /**
     * Length of the whole file, not of the range, so available counts bytes up to the end of the
     * file.
     */
    long fileLength = 0;

    private long offset = 0;

    public FileRangeInputStream(File file, long offset) {
        try {
            this.file = new RandomAccessFile(file, "r");
            this.file.seek(offset);
            this.offset = offset;
            fileLength = file.length();
        } catch (Exception e) {
            e.printStackTrace();
            this.file = null;
        }
    }

    public int available() {
        if (file == null) {
            return 0;
        }
        try {
            // Bytes left from the current pointer, capped at Integer.MAX_VALUE; for example a
            // 1000-byte file opened at offset 200 reports 800 before any read.
            return (int) Math.min(Integer.MAX_VALUE, fileLength - file.getFilePointer());
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public void close() {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void mark(int readlimit) {
    }

    public boolean markSupported() {
        return false;
    }

    public int read() throws IOException {
        if (file == null) {
            return -1;
        }
        return file.read();
    }

    /**
     * Always rewinds to the constructor's offset, since mark records nothing and markSupported is
     * false.
     */
    public synchronized void reset() {
        if (file != null) {
            try {
                file.seek(offset);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the count that skipBytes actually skipped, which stops at the end of the file.
     */
    public long skip(long byteCount) {
        if (file != null) {
            try {
                return (long) file.skipBytes((int) byteCount);
            } catch (IOException e) {
                e.printStackTrace();
                return 0;
            }
        } else {
            return 0;
        }
    }

    public int read(byte[] b) {
        if (file == null) {
            return -1;
        }
        try {
            return file.read(b);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public int read(byte[] b, int off, int len) {
        if (file == null) {
            return -1;
        }
        try {
            return file.read(b, off, len);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }
}
