package callback;

/**
 * Receives one result, such as the app or target the user picked.
 */
public interface ResultCallback2<T> {
    void onResult(T result);
}
