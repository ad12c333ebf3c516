package app.dialogs;

import android.content.Context;
import android.view.View;

import app.model.TaskContext;
import app.model.ViewFactory;

public class VideoDialog extends CheckboxInputDialog {
    public VideoDialog(Context context, TaskContext t) {
        super(context, "video://", t);
    }

    @Override
    protected boolean hasMoreMenu() {
        return false;
    }

    /**
     * Does nothing, since hasMoreMenu reports that there is no more-menu.
     */
    @Override
    protected void showMoreMenu(ViewFactory v, View button) {

    }
}
