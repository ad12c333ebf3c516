package app.view;

/**
 * Told when a plugin page asks to be closed.
 */
public interface ExitListener {
    void onExit();
}
