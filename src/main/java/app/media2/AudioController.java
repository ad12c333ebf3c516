package app.media2;

/**
 * An audio source that an AudioEncoder pulls PCM samples from: its worker hands samples to the
 * callback while it is enabled.
 */
public abstract class AudioController {
    public abstract boolean setEnabled(boolean enabled);

    /** The AAC profile the samples are meant for. */
    public abstract int getState();

    public abstract void setCallback(SampleListener listener);

    public abstract boolean isReady();

    public abstract void reset();
}
