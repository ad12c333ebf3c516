/*
 * Holds runnables and runs them on the main handler once the keyguard is unlocked, dropping any
 * that have waited 20 seconds or more. `enqueue` timestamps each task, adds it to `pending` under
 * a lock on that list, and reschedules `flushTask` one second out. `flushTask` purges expired
 * entries, re-posts itself every second while the keyguard is locked, then posts each remaining
 * task and clears the list. `enqueueIntent` wraps an intent launch as one such task.
 */
package com.galnono.android.galnono;

import android.content.Intent;
import android.net.Uri;

import api.IntentQueue;

import com.galnono.android.FooApp;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import app.util2.AndroidUtils;
import app.util2.ScreenUtils;

public class DelayedIntentQueue implements IntentQueue {

    private List<Entry> pending = new LinkedList<>();

    class Entry {
        public long timestamp;
        public Runnable task;
    }

    @Override
    public int size() {
        return pending.size();
    }

    @Override
    public void enqueueIntent(final Intent intent, final ArrayList<String> uris) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                AndroidUtils.startIntent(FooApp.context, intent, uris, false);
            }
        });
    }

    public void enqueue(Runnable task) {
        Entry entry = new Entry();
        entry.timestamp = System.currentTimeMillis();
        entry.task = task;

        synchronized (pending) {
            pending.add(entry);
        }
        // Removing before posting debounces bursts: five enqueues spaced 300 ms apart produce a
        // single flush one second after the last one.
        FooApp.mainHandler.removeCallbacks(flushTask);
        FooApp.mainHandler.postDelayed(flushTask, 1000);
    }

    Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            //purge expired
            synchronized (pending) {
                long cur = System.currentTimeMillis();
                // Removing inside a for-each would make the iterator throw, so each removal
                // restarts the scan from the head through the labelled continue.
                purge:
                while(true) {
                    for(Entry entry : pending) {
                        if(cur - entry.timestamp >= 20*1000) {
                            pending.remove(entry);
                            continue purge;
                        }
                    }
                    break;
                }
                if(pending.size() == 0) {
                    return;
                }
            }

            if (ScreenUtils.isKeyguardLocked()) {
                // Entries keep ageing while the keyguard stays locked, so any that reach 20
                // seconds are dropped on a later pass.
                FooApp.mainHandler.postDelayed(this, 1000);
                return;
            }

            synchronized (pending) {
                for(Entry entry : pending) {
                    FooApp.mainHandler.post(entry.task);
                }
                pending.clear();
            }
        }
    };

}
