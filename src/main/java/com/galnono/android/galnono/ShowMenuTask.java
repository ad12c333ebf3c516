package com.galnono.android.galnono;

import java.util.List;

import callback.ChoicesChangeListener;
import app.model.FloatWindow;
import workflow2.Workflow;

/**
 * Shows the menu for a workflow in a float window, with a wrapped listener that closes a matching
 * workflow page on choice.
 */
class ShowMenuTask implements Runnable {
    final MainUiCallback this$1;
    final List val$items;
    final ChoicesChangeListener val$listener;
    final boolean val$noAnim;
    final FloatWindow val$win;
    final Workflow val$workflow;

    ShowMenuTask(MainUiCallback mainUiCallback, Workflow workflow, boolean noAnim, List items, FloatWindow floatWindow, ChoicesChangeListener choicesChangeListener) {
        this.this$1 = mainUiCallback;
        this.val$workflow = workflow;
        this.val$noAnim = noAnim;
        this.val$items = items;
        this.val$win = floatWindow;
        this.val$listener = choicesChangeListener;
    }

    @Override
    public void run() {
        // A new wrapper each run; it reads the window, workflow and caller's listener back from
        // this task.
        this.this$1.showMenuFor(this.val$workflow, this.val$noAnim, this.val$items, new ShowMenuChoiceListener(this), this.val$win);
    }
}
