package app.task;

/**
 * Polled by a long search or scan to learn whether it should stop.
 */
public interface CancelChecker {
    boolean isCancelled();
}
