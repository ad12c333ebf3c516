package callback;

/**
 * Told when something (a window, the keyboard, a notification) is shown or hidden.
 */
public interface StatusCallback {
    void onShow(Object obj);

    void onHide(Object obj);
}
