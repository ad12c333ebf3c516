/*
 * Posts runnables to a host that reports whether it is ready and running.
 */
package app.model;

public interface RunnableHost {
    void post(final Runnable r);
    boolean isReady();
    boolean isRunning();
}
