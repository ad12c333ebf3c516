package com.galnono.android.galnono;

import com.galnono.android.FooInternalUI;

/**
 * Dismisses the captured page when the handler runs it, after the current choice is handled.
 */
class GalnoNoMainUI$MainUiCallback$ShowMenuTask$ChoiceListener$DismissUiRunnable implements Runnable {
    final GalnoNoMainUI$MainUiCallback$ShowMenuTask$ChoiceListener this$3;
    final FooInternalUI val$lastUi;

    GalnoNoMainUI$MainUiCallback$ShowMenuTask$ChoiceListener$DismissUiRunnable(GalnoNoMainUI$MainUiCallback$ShowMenuTask$ChoiceListener choiceListener, FooInternalUI fooInternalUI) {
        this.this$3 = choiceListener;
        this.val$lastUi = fooInternalUI;
    }

    @Override
    public void run() {
        this.val$lastUi.dismiss();
    }
}
