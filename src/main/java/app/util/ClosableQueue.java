/*
 * A thread-safe FIFO queue where consumers block in poll until put adds an item and wakes them.
 */
package app.util;

import java.util.ArrayList;

public class ClosableQueue {

    private final ArrayList items = new ArrayList();
    private boolean closed = false;

    public synchronized void put(Object o) {
        if (closed)
            throw new SecurityException("Cannot add to a closed queue.");
        items.add(o);
        notifyAll();
    }

    public Object take() {
        return poll(true, 0);
    }

    /**
     * timeInML -1 returns at once. 0 waits with no limit, looping through spurious wakeups. A
     * positive value waits once for up to that many milliseconds and then returns null if the
     * queue is still empty. An interrupt returns null unless retry is set, and a closed, empty
     * queue returns null.
     */
    public synchronized Object poll(boolean retry, long timeInML) {
        while (items.isEmpty()) {
            if (closed || timeInML == -1)
                return null;
            try {
                wait(timeInML);
            } catch (InterruptedException e) {
                if (!retry)
                    return null;
            }
            if (timeInML != 0 && items.isEmpty())
                return null;
        }

        // Taking index 0 keeps arrival order.
        Object ret = items.get(0);
        items.remove(0);
        return ret;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }
}
