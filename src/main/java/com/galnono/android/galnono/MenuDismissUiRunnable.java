package com.galnono.android.galnono;

import com.galnono.android.FooInternalUI;

/**
 * Dismisses the captured page when the handler runs it, after the current choice is handled.
 */
class MenuDismissUiRunnable implements Runnable {
    final ShowMenuChoiceListener showMenuChoiceListener;
    final FooInternalUI lastUi;

    MenuDismissUiRunnable(ShowMenuChoiceListener choiceListener, FooInternalUI fooInternalUI) {
        this.showMenuChoiceListener = choiceListener;
        this.lastUi = fooInternalUI;
    }

    @Override
    public void run() {
        this.lastUi.dismiss();
    }
}
