package com.galnono.android.galnono;

import com.galnono.android.FooInternalUI;
import com.galnono.android.galnono.ui.FooFloatWndUI;
import com.galnono.android.galnono.workflow.WorkflowUI;

import callback.ChoicesChangeListener;

/**
 * Wraps the caller's listener; the window must be a FooFloatWndUI, or the cast throws.
 */
class ShowMenuChoiceListener implements ChoicesChangeListener {
    final ShowMenuTask showMenuTask;

    ShowMenuChoiceListener(ShowMenuTask showMenuTask) {
        this.showMenuTask = showMenuTask;
    }

    @Override
    public void onChoiceChanged(int index, Object choice) {
        // Names compare case-insensitively, so "Foo" and "foo" count as the same workflow.
        FooInternalUI lastInternalUI = ((FooFloatWndUI) this.showMenuTask.win).getLastInternalUI();
        // Close the top page if it is showing the same workflow
        if ((lastInternalUI instanceof WorkflowUI) && ((WorkflowUI) lastInternalUI).workflow.name.equalsIgnoreCase(this.showMenuTask.workflow.name)) {
            // Posted instead of run inline, so the page closes after the caller's listener below
            // has run.
            GalnoNoMainUI.handlerOf(this.showMenuTask.mainUiCallback.owner).post(new MenuDismissUiRunnable(this, lastInternalUI));
        }
        // The caller's listener is always notified, whether or not a page was closed.
        this.showMenuTask.listener.onChoiceChanged(index, choice);
    }
}
