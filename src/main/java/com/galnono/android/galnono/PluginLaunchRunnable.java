package com.galnono.android.galnono;

/**
 * Runs on the main handler and opens the saved item with its saved task context.
 */
class PluginLaunchRunnable implements Runnable {
    final PluginDataCallback outer;

    PluginLaunchRunnable(PluginDataCallback callback) {
        outer = callback;
    }

    @Override
    public void run() {
        outer.outer.outer.onPluginClicked(outer.item, outer.taskContext);
    }
}
