package com.galnono.android.galnono;

import callback.ChoicesChangeListener;

/**
 * Passes every choice change unchanged to the wrapped listener, which must be non-null.
 */
class GalnoNoMainUI$MainUiCallback$ForwardChoiceListener implements ChoicesChangeListener {
    final GalnoNoMainUI$MainUiCallback this$1;
    final ChoicesChangeListener val$listener;
    final boolean val$noAnim;

    GalnoNoMainUI$MainUiCallback$ForwardChoiceListener(GalnoNoMainUI$MainUiCallback mainUiCallback, boolean z, ChoicesChangeListener choicesChangeListener) {
        this.this$1 = mainUiCallback;
        this.val$noAnim = z;
        this.val$listener = choicesChangeListener;
    }

    @Override
    public void onChoiceChanged(int i, Object obj) {
        this.val$listener.onChoiceChanged(i, obj);
    }
}
