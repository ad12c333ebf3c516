/*
 * Dismiss listener for dialogs shown over the main UI. When the container's dialog list is empty
 * and the main drawer is hidden, it switches the service to icon mode, then calls the wrapped
 * listener.
 */
package com.galnono.android.galnono.ui;

import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.GalnoNoMainUI;

class MainUiDismissListener extends FooDlgContainer.WrappedDismissListener {
    final FooDlgContainer container;

    MainUiDismissListener(FooDlgContainer container,callback.DismissListener2 oldListener) {
        container.super(oldListener);
        this.container = container;
    }

    @Override
    public void onDismiss() {
        if (!GalnoNoMainUI.getInstance().isDrawerVisible() && FooDlgContainer.getDialogs(container).size() == 0) {
            FVMainUIService.getInstance().switchToIconMode(true, true);
        }

        super.onDismiss();
    }
}
