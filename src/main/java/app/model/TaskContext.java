package app.model;

import android.content.Context;
import android.view.View;

/**
 * Creates the menus (create) and dialogs of one UI, and gives the window that holds its dialogs.
 */
public interface TaskContext extends ViewFactory {
    FloatWindow getDlgContainer();

    DialogHost createDialog(Context context, View v, DialogHost parent);
}
