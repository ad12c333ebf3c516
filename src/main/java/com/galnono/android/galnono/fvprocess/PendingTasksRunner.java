/*
 * Runs once per connection on the chosen handler. It sends setBounds and setAnchor built from the
 * owning service's layout, notifies UsageStatManager, posts MarkConnectedRunnable, and then runs
 * the queued calls in insertion order.
 */
package com.galnono.android.galnono.fvprocess;

import android.os.Handler;

class PendingTasksRunner implements Runnable {
    final MainServiceConnection connection;
    final Handler handler;

    PendingTasksRunner(MainServiceConnection connection, Handler handler) {
        this.connection = connection;
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            FVMainServiceWrapper wrapper = connection.wrapper;
            wrapper.remoteService.setBounds(
                    wrapper.service.layoutState.defaultHeight,
                    wrapper.service.layoutState.getHeight2(),
                    wrapper.service.isInCircleMode,
                    wrapper.service.layoutState.getEffectiveHeight());
            wrapper.remoteService.setAnchor(
                    wrapper.service.floatIcon.getTargetX(false),
                    wrapper.service.layoutState.startY,
                    wrapper.service.layoutState.isHidden);

            UsageStatManager.notifyAllUsage();
            handler.post(new MarkConnectedRunnable(this));
            // Tasks run while the queue lock is held, so producers on other threads block until
            // the drain ends. An exception in an earlier step or in a task stops the drain and
            // leaves the rest queued.
            synchronized (FVMainServiceWrapper.getPendingTasks(wrapper)) {
                while (!FVMainServiceWrapper.getPendingTasks(wrapper).isEmpty()) {
                    ((Runnable) FVMainServiceWrapper.getPendingTasks(wrapper).remove(0)).run();
                }
                FVMainServiceWrapper.getPendingTasks(wrapper).clear();
            }
        } catch (Exception ignored) {
        }
    }
}
