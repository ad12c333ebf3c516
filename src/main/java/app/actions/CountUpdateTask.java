/*
 * Runs on the main handler to write the stored counts into the two tile texts, formatted for the
 * locale.
 */
package app.actions;

import app.util2.LocaleUtils;

class CountUpdateTask implements Runnable {
    final CountLoaderTask loader;

    CountUpdateTask(CountLoaderTask loader) {
        this.loader = loader;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.loader.pluginView.views[0].setText(LocaleUtils.formatNumber(this.loader.pluginView.counts[0]));
        this.loader.pluginView.views[1].setText(LocaleUtils.formatNumber(this.loader.pluginView.counts[1]));
    }
}
