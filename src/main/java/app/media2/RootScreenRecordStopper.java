package app.media2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.util2.RootShell;

/**
 * Ends the root "screenrecord" of a RootScreenRecorder. beginStop holds a root shell open (on its
 * own thread) until cancelStop has it interrupt screenrecord (SIGINT, so the file is finished) or
 * notifyStop lets it go.
 */
class RootScreenRecordStopper implements RootShell.StreamHandler {
    private final Object lock = new Object();
    private boolean waiting, stopAsked, done;

    public void beginStop() {
        RootShell.runScript(this);
        synchronized (lock) {
            waiting = false;
            done = true;
        }
    }

    @Override
    public int handle(InputStream in, OutputStream out) throws IOException {
        synchronized (lock) {
            waiting = true;
            try {
                while (!stopAsked && !done) {
                    lock.wait();
                }
            } catch (InterruptedException e) {
                return -1;
            } finally {
                waiting = false;
            }
            if (!stopAsked) {
                return 0;
            }
        }
        out.write("pkill -2 screenrecord\nexit\n".getBytes());
        out.flush();
        while (in.read() >= 0) {
            // until the shell has run it and exited
        }
        return 0;
    }

    /** Asks the shell to interrupt screenrecord; false while no shell is waiting (ask again later). */
    public boolean cancelStop() {
        synchronized (lock) {
            if (!waiting) {
                return false;
            }
            stopAsked = true;
            lock.notifyAll();
            return true;
        }
    }

    /** Lets the waiting shell go without stopping anything. */
    public void notifyStop() {
        synchronized (lock) {
            done = true;
            lock.notifyAll();
        }
    }
}
