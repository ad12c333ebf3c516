package com.galnono.android.galnono;

import com.galnono.android.FooApp;
import com.galnono.android.plugin.PluginBase;

import app.model.TaskContext;

import callback.DataCallback;

/**
 * Relaunches the saved item after the storage access result arrives. value must be a Boolean, and
 * only true launches, via the main handler.
 */
class PluginDataCallback implements DataCallback {
    final PluginClickListener outer;
    final PluginBase.PluginItem item;
    final TaskContext taskContext;

    PluginDataCallback(PluginClickListener listener, PluginBase.PluginItem pluginItem, TaskContext context) {
        outer = listener;
        item = pluginItem;
        taskContext = context;
    }

    @Override
    public void onData(Object source, Object value) {
        if ((boolean) ((Boolean) value)) {
            Runnable r = new PluginLaunchRunnable(this);
            FooApp.mainHandler.post(r);
        }
    }
}
