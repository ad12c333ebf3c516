/*
 * Base task that adds only an abstract display name for subclasses to supply.
 */
package app.task;

import app.model.TaskContext;

import com.galnono.android.task.BaseTask;

public abstract class TitledTask extends BaseTask {
    public TitledTask(TaskContext configManager) {
        super(configManager);
    }

    public abstract String getDisplayName();
}
