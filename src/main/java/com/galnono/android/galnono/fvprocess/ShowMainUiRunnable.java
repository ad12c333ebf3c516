/*
 * Runs on its own thread during a restart. It reloads the settings and notification config, waits
 * 2000 ms, starts GalnoNoService with show_main_ui set, then reloads the theme and clears the item
 * and icon caches.
 */
package com.galnono.android.galnono.fvprocess;

import android.content.Intent;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.galnono.settings.FloatIconSettings;

import app.config.NotifyConfig;
import image.FormatIconCache;
import app.theme.ThemeManager2;
import app.util2.AndroidUtils;

class ShowMainUiRunnable implements Runnable {
    final MainServiceConnection connection;

    ShowMainUiRunnable(MainServiceConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        AppSettings2.resetInstance();
        FloatIconSettings.getInstance().reload();
        AppSettings2.getInstance().reset();
        NotifyConfig.load(true);

        // The sleep blocks only this worker thread, not the main thread, and leaves a gap between
        // the stopService call in MainServiceConnection and this start.
        AndroidUtils.sleepMillis(2000);

        Intent intent = new Intent(FooApp.context, GalnoNoService.class);
        intent.putExtra("show_main_ui", true);
        GalnoNoService.startFooService(FooApp.context, intent);
        ThemeManager2.getInstance().reloadTheme();
        CircleAppContainer.clearItemCache();
        FormatIconCache.getInstance().clearCache();
    }
}
