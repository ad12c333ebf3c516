package task;

/**
 * Tracks the work that keeps a side process alive: running tasks and open guide screens. The
 * process may exit once neither is left.
 */
public abstract class ProgressHandle {
    public abstract void onTaskStart();

    public abstract void onTaskEnd();

    public abstract void onGuideCreated();

    public abstract void onGuideDestroyed();

    public abstract boolean shouldExit();

    /** Counts tasks and guide screens. */
    public static class Task extends ProgressHandle {
        private int tasks, guides;

        public synchronized void onTaskStart() {
            tasks++;
        }

        public synchronized void onTaskEnd() {
            if (tasks > 0) tasks--;
        }

        public synchronized void onGuideCreated() {
            guides++;
        }

        public synchronized void onGuideDestroyed() {
            if (guides > 0) guides--;
        }

        public synchronized boolean shouldExit() {
            return tasks == 0 && guides == 0;
        }
    }
}
