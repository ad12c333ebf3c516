package callback;

/**
 * Told how much of a transfer is done.
 */
public interface ProgressListener {
    void onProgress(long total, long done);
}
