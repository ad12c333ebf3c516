package com.galnono.android.galnono;

import com.galnono.android.FooInternalUI;

/**
 * Dismisses the captured page when the handler runs it, after the current choice is handled.
 */
class MenuDismissUiRunnable implements Runnable {
    final ShowMenuChoiceListener this$3;
    final FooInternalUI val$lastUi;

    MenuDismissUiRunnable(ShowMenuChoiceListener choiceListener, FooInternalUI fooInternalUI) {
        this.this$3 = choiceListener;
        this.val$lastUi = fooInternalUI;
    }

    @Override
    public void run() {
        this.val$lastUi.dismiss();
    }
}
