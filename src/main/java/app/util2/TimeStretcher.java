package app.util2;

/**
 * Changes the speed of 16-bit PCM without changing its pitch: windows of the input, taken one
 * speed-scaled hop apart, are overlap-added at the offset where they best match the output's tail.
 * Counts given to and taken from it are in shorts (all channels, interleaved).
 */
public class TimeStretcher {
    private final int channels, window, overlap, range;
    private float speed = 1f;
    private double pos;
    private short[] in = new short[0];
    private int inFrames;
    private short[] out = new short[0];
    private int outFrames;
    private short[] tail;

    public TimeStretcher(int sampleRate, int channels) {
        this.channels = Math.max(1, channels);
        window = Math.max(64, sampleRate / 25);
        overlap = window / 4;
        range = window / 4;
    }

    public void setSpeed(float speed) {
        this.speed = speed > 0 ? speed : 1f;
    }

    public void writeSamples(short[] samples, int count) {
        int frames = count / channels;
        in = grow(in, (inFrames + frames) * channels);
        System.arraycopy(samples, 0, in, inFrames * channels, frames * channels);
        inFrames += frames;
        int hop = window - overlap;
        while ((int) pos + window + range <= inFrames) {
            int p = (int) pos;
            if (tail != null) {
                p += bestOffset(p);
                short[] mixed = new short[overlap * channels];
                for (int i = 0; i < mixed.length; i++) {
                    float f = (i / channels) / (float) overlap;
                    mixed[i] = (short) (tail[i] * (1 - f) + in[p * channels + i] * f);
                }
                append(mixed, 0, overlap);
                append(in, p + overlap, hop - overlap);
            } else {
                append(in, p, hop);
            }
            tail = new short[overlap * channels];
            System.arraycopy(in, (p + hop) * channels, tail, 0, tail.length);
            pos += hop * speed;
        }
        int drop = Math.min((int) pos, inFrames);
        System.arraycopy(in, drop * channels, in, 0, (inFrames - drop) * channels);
        inFrames -= drop;
        pos -= drop;
    }

    /** The offset (0 .. range) from p where the input best continues the tail. */
    private int bestOffset(int p) {
        int best = 0;
        double bestScore = -Double.MAX_VALUE;
        for (int k = 0; k < range; k++) {
            double corr = 0, energy = 1;
            int base = (p + k) * channels;
            for (int i = 0; i < tail.length; i += 2) {
                corr += tail[i] * (double) in[base + i];
                energy += in[base + i] * (double) in[base + i];
            }
            double score = corr / Math.sqrt(energy);
            if (score > bestScore) {
                bestScore = score;
                best = k;
            }
        }
        return best;
    }

    /** Emits what is held: the tail and the input not yet used. */
    public void flush() {
        if (tail != null) {
            append(tail, 0, overlap);
        }
        int p = Math.min((int) pos + (tail != null ? overlap : 0), inFrames);
        append(in, p, inFrames - p);
        inFrames = 0;
        pos = 0;
        tail = null;
    }

    public int getAvailableSamples() {
        return outFrames * channels;
    }

    /** Moves up to max shorts of output into dest; returns how many. */
    public int readSamples(short[] dest, int max) {
        int frames = Math.min(max / channels, outFrames);
        System.arraycopy(out, 0, dest, 0, frames * channels);
        System.arraycopy(out, frames * channels, out, 0, (outFrames - frames) * channels);
        outFrames -= frames;
        return frames * channels;
    }

    private void append(short[] src, int frame, int frames) {
        out = grow(out, (outFrames + frames) * channels);
        System.arraycopy(src, frame * channels, out, outFrames * channels, frames * channels);
        outFrames += frames;
    }

    private static short[] grow(short[] a, int size) {
        if (a.length >= size) {
            return a;
        }
        short[] b = new short[Math.max(size, a.length * 2)];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }
}
