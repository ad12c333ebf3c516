/*
 * Dismiss listener for dialogs shown through the app-wide uiCreator. When the container holds no
 * more dialogs, it dismisses that creator's dialog container, then calls the wrapped listener.
 */
package com.galnono.android.galnono.ui;

class UiCreatorDismissListener extends FooDlgContainer.WrappedDismissListener {
    final FooDlgContainer container;

    UiCreatorDismissListener(FooDlgContainer container, callback.DismissListener2 oldListener) {
        container.super(oldListener);
        this.container = container;
    }

    @Override
    public void onDismiss() {
        if (FooDlgContainer.getDialogs(container).size() == 0) {
            FooDlgContainer.getUiCreator(container).getDlgContainer().dismiss();
        }

        super.onDismiss();
    }
}
