package com.galnono.android.galnono;

import callback.ChoicesChangeListener;

/**
 * Passes every choice change unchanged to the wrapped listener, which must be non-null.
 */
class ForwardChoiceListener implements ChoicesChangeListener {
    final MainUiCallback this$1;
    final ChoicesChangeListener val$listener;
    final boolean val$noAnim;

    ForwardChoiceListener(MainUiCallback mainUiCallback, boolean noAnim, ChoicesChangeListener choicesChangeListener) {
        this.this$1 = mainUiCallback;
        this.val$noAnim = noAnim;
        this.val$listener = choicesChangeListener;
    }

    @Override
    public void onChoiceChanged(int i, Object obj) {
        this.val$listener.onChoiceChanged(i, obj);
    }
}
