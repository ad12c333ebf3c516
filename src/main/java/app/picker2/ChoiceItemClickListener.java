/*
 * Turns a row picked in the system-message chooser into an event type, using the ids list that
 * showMessageChooser fills in the same order as its labels. Type 15 first asks for permission 5
 * and reopens the editor through GrantedCallback once it is granted. Type 14 goes straight to the
 * editor, and every other id is added as an event with no condition.
 */
package app.picker2;

import android.content.DialogInterface;

import com.galnono.android.dialog.ChoiceDialog;

import java.util.List;

import app.permission2.PermissionManager;
import workflow2.EventDesc;

class ChoiceItemClickListener implements DialogInterface.OnClickListener {
    final WfConditionDialog dialog;
    final ChoiceDialog chooser;
    final List ids;

    ChoiceItemClickListener(WfConditionDialog dlg, ChoiceDialog chooser, List ids) {
        this.dialog = dlg;
        this.chooser = chooser;
        this.ids = ids;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        chooser.dismiss();
        EventDesc event = new EventDesc((Integer) ids.get(which));

        if ((Integer) ids.get(which) == 15) {
            PermissionManager.getInstance().requestPermission(5, this.dialog.task.name, this.dialog.uiCreator,
                    new GrantedCallback(this, event));
        } else if ((Integer) ids.get(which) == 14 || (Integer) ids.get(which) == 15) {
            this.dialog.editCondition(event, false);
        } else {
            this.dialog.addCondition(event);
        }
    }
}
