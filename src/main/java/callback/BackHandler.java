package callback;

/**
 * A view that may consume the back key; true means it handled the key.
 */
public interface BackHandler {
    boolean isBackHandled();
}
