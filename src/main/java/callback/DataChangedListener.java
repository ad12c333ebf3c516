package callback;

/**
 * Told when a value changes, with its source (or key), the old value and the new one.
 */
public interface DataChangedListener {
    void onDataChanged(Object source, Object oldValue, Object newValue);
}
