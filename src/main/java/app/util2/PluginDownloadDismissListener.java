/*
 * Reports onData(null, false) to the prompt's callback when the dialog closes before the download
 * button has set the owner's cancelled flag.
 */
package app.util2;

import callback.DismissListener2;

class PluginDownloadDismissListener implements DismissListener2{
    final PluginDownloadDialog owner;

    PluginDownloadDismissListener(PluginDownloadDialog pluginDownloadDialog) {
        owner = pluginDownloadDialog;
    }

    public void onDismiss() {
        if (!owner.cancelled) {
            owner.callback.onData(null, false);
        }
    }
}
