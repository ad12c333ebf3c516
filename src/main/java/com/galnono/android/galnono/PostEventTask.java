/*
 * Runnable that dispatches its stored Event to the WorkflowManager singleton when run, so the
 * caller decides the thread and timing.
 */
package com.galnono.android.galnono;

import app.workflow3.Event;
import workflow.WorkflowManager;

class PostEventTask implements Runnable {

    final MainUiStub stub;
    final Event event;

    PostEventTask(MainUiStub stub, Event event) {
        this.stub = stub;
        this.event = event;
    }

    @Override
    public void run() {
        WorkflowManager.getInstance().dispatchEvent(event);
    }
}
