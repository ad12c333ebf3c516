package callback;

/**
 * Marks a listener passed along for results; its users declare no callback methods on it.
 */
public interface ResultListener {
}
