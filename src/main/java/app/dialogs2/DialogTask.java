package app.dialogs2;

import android.content.Context;
import android.os.ConditionVariable;

import app.util2.AndroidUtils;

import com.galnono.android.task.BaseTask;

/**
 * Blocks the current BaseTask's thread while a dialog on the main thread collects an answer. Never
 * call begin on the main thread. Every dialog exit must call release(), or begin never returns.
 */
public abstract class DialogTask {
    public boolean succeeded = false;
    public boolean blocking = true;
    public int resultCode = 0;

    public int type = 0;
    public BaseTask currentTask = null;
    private ConditionVariable gate = new ConditionVariable();

    private void waitGate() {
        // Closing after the wait re-arms the gate, so the next begin waits again.
        gate.block();
        gate.close();
    }

    public DialogTask begin() {
        currentTask = BaseTask.getCurrentTask();

        // With no task there is nothing to pause, so the call counts as success.
        if (currentTask == null) {
            succeeded = true;
            return this;
        }

        // A previous blocking success is reused without asking again.
        if (succeeded && blocking) {
            return this;
        }

        AndroidUtils.postToMain(new Runnable() {
            @Override
            public void run() {
                showDialog(currentTask.getContext());
            }
        });
        currentTask.pause();
        waitGate();
        currentTask.resume();
        return this;
    }

    public void release() {
        gate.open();
    }

    /**
     * This also clears blocking, so later begin calls always show the dialog.
     */
    public void reset() {
        succeeded = false;
        blocking = false;
        resultCode = 0;
        type = 0;
    }

    public abstract void showDialog(Context context);

    public abstract boolean isDialogShowing();
}
