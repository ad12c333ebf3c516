/*
 * Menu item with an on/off checked state, set by the constructor and changed through setChecked;
 * the callback goes to the parent's defaultCallback.
 */
package com.galnono.android.plugin;

public class CheckablePluginItem extends PluginMenuItem {
    private boolean checked;

    public CheckablePluginItem(String title, boolean checked, ActionCallback actionCallback) {
        super(title, actionCallback);
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
