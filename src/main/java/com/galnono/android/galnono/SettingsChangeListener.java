package com.galnono.android.galnono;

import com.galnono.android.galnono.settings.IconSettings;

import icons.ImageIcon;

class SettingsChangeListener implements IconSettings.IconSelectListener {
    final GalnoNoMainUI.MainUiCallback callback;

    SettingsChangeListener(GalnoNoMainUI.MainUiCallback ownerRef) {
        this.callback = ownerRef;
    }

    /**
     * The chosen icon is ignored. The remote part restarts only while the service is running.
     */
    public void onIconSelected(ImageIcon imageIcon) {
        if (FVMainUIService.getInstance() != null) {
            FVMainUIService.getInstance().resumeRemote();
        }
    }
}
