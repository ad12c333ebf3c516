package callback;

/**
 * Receives a result as two values; what each holds is up to the caller (often a source or key, and the data).
 */
public interface DataCallback<T> {
    void onData(Object key, T data);
}
