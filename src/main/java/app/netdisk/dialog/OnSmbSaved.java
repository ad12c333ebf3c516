/*
 * Runs on the main thread after SaveSmbTask succeeds. It dismisses the dialog and calls
 * setSelectable(true, false). On an edit it swaps the old plugin item for the new one and closes
 * the pinned window when the current plugin's path starts with the old name. It then calls
 * setSelectable with the flags reversed and runs onSaved if one was given.
 */
package app.netdisk.dialog;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.GalnoNoMainUI;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginBase.PluginItem;

/**
 * Called on the main thread after SMB config saved.
 * Dismisses dialog and refreshes the server list.
 */
class OnSmbSaved implements Runnable {

    final SaveSmbTask saveTask;
    /**
     * oldItem stays null unless an edit found the original connection's item; newItem is the item
     * SaveSmbTask registered with PluginManager.
     */
    final PluginItem oldItem;
    final PluginItem newItem;

    OnSmbSaved(SaveSmbTask saveTask, PluginItem oldItem, PluginItem newItem) {
        this.saveTask = saveTask;
        this.oldItem = oldItem;
        this.newItem = newItem;
    }

    @Override
    public void run() {
        saveTask.listener.dialog.dismiss();
        FooApp.WebWidgetHelper.setSelectable(true, false);
        if (saveTask.listener.isEdit) {
            // Only edits reach swapItems, and oldItem can still be null here when the original
            // connection was not found.
            FooApp.WebWidgetHelper.swapItems(oldItem, newItem);
            PluginBase plugin = GalnoNoMainUI.getInstance().contentManager.getCurrentPlugin();
            if (plugin != null && plugin.getCurrentPath() != null
                    && plugin.getCurrentPath().startsWith(saveTask.listener.existingName)) {
                FooApp.WebWidgetHelper.closePinnedWindow();
            }
            FooApp.WebWidgetHelper.setSelectable(false, true);
        }
        if (saveTask.listener.onSaved != null) {
            saveTask.listener.onSaved.run();
        }
    }
}
