/*
 * Holds runnables posted to AdUtils.getHandler() under a lazily created singleton. release drops
 * the singleton, so the next getInstance builds a new one, and removes every stored runnable from
 * the handler.
 */
package com.galnono;

import java.util.Collection;
import java.util.HashMap;

public class TaskScheduler {
    private static TaskScheduler instance;
    private HashMap runnables = new HashMap<>();

    public static TaskScheduler getInstance() {
        if (instance == null) {
            instance = new TaskScheduler();
        }
        return instance;
    }

    public void release() {
        try {
            instance = null;
            Collection<Runnable> list = this.runnables.values();
            for (Runnable next : list) {
                AdUtils.getHandler().removeCallbacks(next);
            }
            this.runnables.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
