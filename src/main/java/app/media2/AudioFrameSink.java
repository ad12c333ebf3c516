package app.media2;

/**
 * Where decoded PCM goes (a player or a mixer): 16-bit samples at its sample rate and channel count.
 */
public interface AudioFrameSink {
    /** count samples from offset, at t us; isOrigin marks the source's own audio (not added music). */
    void writeSamples(short[] samples, int offset, int count, long t, boolean isOrigin);

    long getPresentationTimeUs();

    int getSampleRate();

    int getChannelCount();
}
