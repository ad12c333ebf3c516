package com.galnono.android.galnono;

import callback.ChoicesChangeListener;

/**
 * Passes every choice change unchanged to the wrapped listener, which must be non-null.
 */
class ForwardChoiceListener implements ChoicesChangeListener {
    final MainUiCallback owner;
    final ChoicesChangeListener listener;
    final boolean noAnim;

    ForwardChoiceListener(MainUiCallback mainUiCallback, boolean noAnim, ChoicesChangeListener choicesChangeListener) {
        this.owner = mainUiCallback;
        this.noAnim = noAnim;
        this.listener = choicesChangeListener;
    }

    @Override
    public void onChoiceChanged(int i, Object obj) {
        this.listener.onChoiceChanged(i, obj);
    }
}
