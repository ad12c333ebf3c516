package callback;

/**
 * Told when a dialog, window or panel has been dismissed.
 */
public interface DismissListener2 {
    void onDismiss();
}
