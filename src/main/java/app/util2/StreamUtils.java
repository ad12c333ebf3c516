/*
 * Helpers for streams, readers and writers: quiet closing, copying in 4096-unit chunks, decoding
 * an InputStream to a String, and writing strings or bytes. The int copy methods delegate to
 * copyLarge and return -1 once more than Integer.MAX_VALUE units were copied, though everything is
 * still copied. None of the methods close the streams they are given.
 */
package app.util2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import org.apache.commons.io.Charsets;

public abstract class StreamUtils {
    public static final char SEPARATOR_CHAR = File.separatorChar;
    /**
     * Gets the line separator by printing an empty line through a PrintWriter into a StringWriter.
     */
    public static final String LINE_SEPARATOR = lineSeparator();

    private static String lineSeparator() {
        StringWriter buf = new StringWriter(4);
        PrintWriter out = new PrintWriter(buf);
        out.println();
        return buf.toString();
    }

    /**
     * Null is ignored and IOException swallowed; unchecked exceptions still reach the caller.
     */
    public static void closeQuietly(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {

                // ignore
            }
        }
    }

    public static void closeQuietly(OutputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    public static int copy(InputStream is, OutputStream os) throws IOException {
        long count = copyLarge(is, os);
        if (count > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) count;
    }

    public static int copy(Reader reader, Writer writer) throws IOException {
        long count = copyLarge(reader, writer);
        if (count > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) count;
    }

    public static void copy(InputStream input, Writer output) throws IOException {
        // Decodes with the platform default charset.
        Reader reader = new InputStreamReader(input);
        copy(reader, output);
    }

    public static void copy(InputStream input, Writer output, String encoding) throws IOException {
        // A null encoding falls back to the default charset; an unknown name throws
        // UnsupportedEncodingException when the reader is built.
        if (encoding == null) {
            copy(input, output);
            return;
        }
        Reader reader = new InputStreamReader(input, encoding);
        copy(reader, output);
    }

    public static long copyLarge(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[4096];
        long count = 0;
        int n = 0;
        // Loops until read returns -1, so a read of 0 units just repeats and the count only grows
        // by what was written.
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    public static long copyLarge(Reader input, Writer output) throws IOException {
        char[] buffer = new char[4096];
        long count = 0;
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    /**
     * Decodes the remaining input with the given encoding, or the default one when it is null.
     */
    public static String toString(InputStream input, String encoding) throws IOException {
        StringWriter sw = new StringWriter();
        copy(input, sw, encoding);
        return sw.toString();
    }

    public static void write(String data, OutputStream output) throws IOException {
        write(data, output, Charset.defaultCharset());
    }

    public static void write(String data, OutputStream output,
                             Charset encoding) throws IOException {
        if (data != null) {
            // Charsets.toCharset turns a null charset into the default one; null data writes
            // nothing.
            output.write(data.getBytes(Charsets.toCharset(encoding)));
        }
    }

    public static void write(byte[] data, OutputStream output)
            throws IOException {
        if (data != null) {
            output.write(data);
        }
    }
}
