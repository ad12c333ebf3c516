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
    final MainUiCallback mainUiCallback;
    final List items;
    final ChoicesChangeListener listener;
    final boolean noAnim;
    final FloatWindow win;
    final Workflow workflow;

    ShowMenuTask(MainUiCallback mainUiCallback, Workflow workflow, boolean noAnim, List items, FloatWindow floatWindow, ChoicesChangeListener choicesChangeListener) {
        this.mainUiCallback = mainUiCallback;
        this.workflow = workflow;
        this.noAnim = noAnim;
        this.items = items;
        this.win = floatWindow;
        this.listener = choicesChangeListener;
    }

    @Override
    public void run() {
        // A new wrapper each run; it reads the window, workflow and caller's listener back from
        // this task.
        this.mainUiCallback.showMenuFor(this.workflow, this.noAnim, this.items, new ShowMenuChoiceListener(this), this.win);
    }
}
