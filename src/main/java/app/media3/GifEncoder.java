package app.media3;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an animated GIF89a: start(out), then addFrame for each bitmap, then finish. Each frame
 * gets its own 256-colour table (the most used colours at 5 bits per channel) and is compressed
 * with LzwEncoder. Frames of another size are scaled to the GIF size (the first frame's size
 * unless setSize was called).
 */
public class GifEncoder {
    private OutputStream out;
    private int width, height;
    private int delay = 0; // hundredths of a second
    private int repeat = -1; // -1 writes no loop block, 0 loops forever
    private boolean started = false;
    private boolean firstFrame = true;

    /** Number of loops after the first play; 0 loops forever. Call before the first frame. */
    public void setRepeat(int iterations) {
        if (iterations >= 0)
            repeat = iterations;
    }

    /** Delay before the next frame, in milliseconds. */
    public void setDelay(int ms) {
        delay = Math.round(ms / 10.0f);
    }

    /** Size of the GIF; only before the first frame is written. */
    public void setSize(int w, int h) {
        if (firstFrame) {
            width = w < 1 ? 320 : w;
            height = h < 1 ? 240 : h;
        }
    }

    /** Whether frames are taken: start() turns it on and finish() off. */
    public void setRunning(boolean running) {
        started = running && out != null;
    }

    public boolean start(OutputStream os) {
        if (os == null)
            return false;
        out = os;
        try {
            writeString("GIF89a");
            started = true;
        } catch (IOException e) {
            started = false;
        }
        return started;
    }

    public boolean addFrame(Bitmap frame) {
        if (frame == null || !started)
            return false;
        try {
            if (firstFrame && (width < 1 || height < 1))
                setSize(frame.getWidth(), frame.getHeight());
            Bitmap bmp = frame.getWidth() == width && frame.getHeight() == height ? frame
                    : Bitmap.createScaledBitmap(frame, width, height, true);
            int[] argb = new int[width * height];
            bmp.getPixels(argb, 0, width, 0, 0, width, height);
            if (bmp != frame)
                bmp.recycle();
            byte[] palette = new byte[256 * 3];
            byte[] indexed = quantize(argb, palette);
            if (firstFrame) {
                // logical screen descriptor: size, global table flag with 256 entries
                writeShort(width);
                writeShort(height);
                out.write(0x80 | 0x70 | 7);
                out.write(0);
                out.write(0);
                out.write(palette);
                if (repeat >= 0) {
                    out.write(0x21);
                    out.write(0xff);
                    out.write(11);
                    writeString("NETSCAPE2.0");
                    out.write(3);
                    out.write(1);
                    writeShort(repeat);
                    out.write(0);
                }
            }
            // graphic control extension: no transparency, dispose none
            out.write(0x21);
            out.write(0xf9);
            out.write(4);
            out.write(0);
            writeShort(delay);
            out.write(0);
            out.write(0);
            // image descriptor; later frames carry a local table
            out.write(0x2c);
            writeShort(0);
            writeShort(0);
            writeShort(width);
            writeShort(height);
            out.write(firstFrame ? 0 : 0x80 | 7);
            if (!firstFrame)
                out.write(palette);
            new LzwEncoder(width, height, indexed, 8).encodeAll(out);
            firstFrame = false;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Writes the trailer and flushes; the stream stays open for the caller to close. */
    public boolean finish() {
        if (!started)
            return false;
        started = false;
        try {
            out.write(0x3b);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // Fills palette with the 256 most used 15-bit colours and maps every pixel to its nearest one.
    private static byte[] quantize(int[] argb, byte[] palette) {
        int[] counts = new int[32768];
        for (int c : argb)
            counts[((c >> 9) & 0x7c00) | ((c >> 6) & 0x3e0) | ((c >> 3) & 0x1f)]++;
        int[] colors = new int[256];
        int n = 0;
        for (int k = 0; k < 256; k++) {
            int best = -1;
            for (int i = 0; i < 32768; i++) {
                if (counts[i] > 0 && (best < 0 || counts[i] > counts[best]))
                    best = i;
            }
            if (best < 0)
                break;
            counts[best] = 0;
            colors[n++] = best;
        }
        for (int k = 0; k < 256; k++) {
            int c = k < n ? colors[k] : 0;
            palette[k * 3] = (byte) (((c >> 10) & 31) << 3);
            palette[k * 3 + 1] = (byte) (((c >> 5) & 31) << 3);
            palette[k * 3 + 2] = (byte) ((c & 31) << 3);
        }
        int[] map = new int[32768];
        java.util.Arrays.fill(map, -1);
        byte[] indexed = new byte[argb.length];
        for (int p = 0; p < argb.length; p++) {
            int c = argb[p];
            int key = ((c >> 9) & 0x7c00) | ((c >> 6) & 0x3e0) | ((c >> 3) & 0x1f);
            if (map[key] < 0) {
                int r = key >> 10, g = (key >> 5) & 31, b = key & 31, best = 0, bestDist = Integer.MAX_VALUE;
                for (int k = 0; k < Math.max(n, 1); k++) {
                    int dr = r - ((colors[k] >> 10) & 31), dg = g - ((colors[k] >> 5) & 31), db = b - (colors[k] & 31);
                    int d = dr * dr + dg * dg + db * db;
                    if (d < bestDist) {
                        bestDist = d;
                        best = k;
                    }
                }
                map[key] = best;
            }
            indexed[p] = (byte) map[key];
        }
        return indexed;
    }

    private void writeShort(int v) throws IOException {
        out.write(v & 0xff);
        out.write((v >> 8) & 0xff);
    }

    private void writeString(String s) throws IOException {
        for (int i = 0; i < s.length(); i++)
            out.write((byte) s.charAt(i));
    }
}
