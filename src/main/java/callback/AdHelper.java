package callback;

/**
 * Told when a query result (simpleorm ResultCursor) is closed; gets the closed result.
 */
public interface AdHelper {
    void onEvent(Object obj);
}
