/*
 * Writes into a file starting at a given offset, overwriting bytes in place. Mode "rw" creates the
 * file if it is absent, and errors while opening reach the caller. flush does nothing because
 * RandomAccessFile writes straight to the file without buffering.
 */
package app.source;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class FileRangeOutputStream extends OutputStream {
    private RandomAccessFile file;



    public FileRangeOutputStream(File f, long offset) throws IOException {
        file = new RandomAccessFile(f, "rw");
        file.seek(offset);
    }

    @Override
    public void close() throws IOException {
        file.close();
    }

    @Override
    public void flush() {

    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        file.write(b, off, len);
    }

    @Override
    public void write(byte[] b) throws IOException {
        file.write(b);
    }

    @Override
    public void write(int b) throws IOException {
        file.write(b);
    }
}
