/*
 * Opens a dialog for defining a new broadcast, titled with the choose and type strings joined by a
 * space, with a cancel button and an add button. It keeps the lists and the choice dialog that
 * AddSelectedClickListener updates once the new broadcast is valid.
 */
package workflow;

import android.view.View;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.ChoiceDialog;

import java.util.List;

import app.model.TaskContext;

import app.picker2.NewBroadcastDialog;

import app.util2.ResourceUtil;
import app.util2.StringResources;

class ChooseTypeClickListener implements View.OnClickListener {
    final TaskContext taskContext;
    /**
     * Labels and icons of the choice dialog's rows, appended in step with items.
     */
    final List names;
    final List icons;
    final List items;
    final ChoiceDialog choiceDialog;

    ChooseTypeClickListener(TaskContext taskContext, List names, List icons, List items, ChoiceDialog choiceDialog) {
        this.taskContext = taskContext;
        this.names = names;
        this.icons = icons;
        this.items = items;
        this.choiceDialog = choiceDialog;
    }

    @Override
    public void onClick(View v) {
        NewBroadcastDialog dialog = new NewBroadcastDialog(FooApp.context,
                ResourceUtil.getString(StringResources.action_choose) + " "
                        + ResourceUtil.getString(StringResources.type), taskContext);
        dialog.setDefaultNegativeButton();
        dialog.setPositiveButton(StringResources.action_add, new AddSelectedClickListener(this, dialog));
        dialog.show();
    }
}
