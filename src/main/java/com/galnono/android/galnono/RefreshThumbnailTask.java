package com.galnono.android.galnono;

import com.galnono.android.plugin.HomeViewPlugin;
import com.galnono.android.plugin.PluginManager;

import app.product.HomeRecommendView;
import app.util2.LogUtil;

/**
 * Runs 300 ms after the switch to the main view. It refreshes plugin thumbnails only when asked,
 * then clears the home recommendation data if that view exists.
 */
class RefreshThumbnailTask implements Runnable {
    final SwitchMainViewTask switchTask;
    final boolean refresh;

    RefreshThumbnailTask(SwitchMainViewTask task, boolean refresh) {
        this.switchTask = task;
        this.refresh = refresh;
    }

    @Override
    public void run() {
        try {
            if (this.refresh) {
                LogUtil.logError("EEE", "refresh thumbnail");
                PluginManager.loadDataFor(null, null, false);
            }
            HomeViewPlugin homeViewPlugin = HomeRecommendView.instance;
            if (homeViewPlugin != null) {
                homeViewPlugin.updateData(null);
            }
        } catch (Exception e) {
            // Any failure is rethrown unchecked on the handler thread.
            throw new RuntimeException(e);
        }
    }
}
