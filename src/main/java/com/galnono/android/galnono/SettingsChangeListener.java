/*
 * Reacts to an icon being chosen in the float icon settings by resuming the main UI service's
 * remote side; it does nothing when the service instance is absent, and the chosen icon is not
 * read.
 */
package com.galnono.android.galnono;

import com.galnono.android.galnono.settings.FloatIconSettings;

import image.IconItem;

class SettingsChangeListener implements FloatIconSettings.IconSelectListener {
    final MainUiCallback callback;

    SettingsChangeListener(MainUiCallback ownerRef) {
        this.callback = ownerRef;
    }

    public void onIconSelected(IconItem imageIcon) {
        if (FVMainUIService.getInstance() != null) {
            FVMainUIService.getInstance().resumeRemote();
        }
    }
}
