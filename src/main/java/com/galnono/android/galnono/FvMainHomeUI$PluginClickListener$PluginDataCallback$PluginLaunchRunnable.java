package com.galnono.android.galnono;

/**
 * Runs on the main handler and opens the saved item with its saved task context.
 */
class FvMainHomeUI$PluginClickListener$PluginDataCallback$PluginLaunchRunnable implements Runnable {
    final FvMainHomeUI$PluginClickListener$PluginDataCallback outer;

    FvMainHomeUI$PluginClickListener$PluginDataCallback$PluginLaunchRunnable(FvMainHomeUI$PluginClickListener$PluginDataCallback callback) {
        outer = callback;
    }

    @Override
    public void run() {
        outer.outer.outer.onPluginClicked(outer.item, outer.taskContext);
    }
}
