/*
 * Counts installed apps and apk files on the work handler and posts a CountUpdateTask only when
 * either number changed.
 */
package app.actions;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;

import app.item.ApkEntry;
import app.item.AppEntry;

import file.filter.FileFilter;

class CountLoaderTask implements Runnable {
    final AppPluginView pluginView;

    CountLoaderTask(AppPluginView pluginView) {
        this.pluginView = pluginView;
    }

    @Override // java.lang.Runnable
    public void run() {
        int appCount = 0;
        int apkCount = 0;
        try {
            appCount = AppEntry.fromUri("app://").listAll().size();
            // Hidden files are left out unless the setting shows them. Any exception leaves
            // whichever count was not yet computed at 0.
            apkCount = ApkEntry.fromPath("apk://").list(AppSettings2.getInstance().isShowHiddenFile() ? null : FileFilter.VISIBLE_ONLY, null).size();
        } catch (Exception e) {
        }
        // The counts start at 0, so if both totals are 0 no update is posted and the placeholders
        // remain.
        if (this.pluginView.counts[0] != appCount || this.pluginView.counts[1] != apkCount) {
            int[] counts = this.pluginView.counts;
            counts[0] = appCount;
            counts[1] = apkCount;
            FooApp.mainHandler.post(new CountUpdateTask(this));
        }
    }
}
