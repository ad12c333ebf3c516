/*
 * Callback delivering samples[offset, offset+length) with a microsecond timestamp.
 */
package app.media2;

public interface SampleListener {
    void onSamples(short[] samples, int offset, int length, long ptsUs);
}
