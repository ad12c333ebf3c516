/*
 * Positive button of the broadcast dialog opened by ChooseTypeClickListener: it turns valid input
 * into a broadcast item and adds it to the owner's choice list.
 */
package workflow;

import android.view.View;

import app.picker2.NewBroadcastDialog;


import workflow2.WfData;

import workflow3.BroadcastItem;
import com.galnono.android.galnono.fvvideoplayer.R;

class AddSelectedClickListener implements View.OnClickListener {
    final ChooseTypeClickListener owner;
    final NewBroadcastDialog dialog;
    AddSelectedClickListener(ChooseTypeClickListener chooseTypeClickListener, NewBroadcastDialog broadcastDialog) {
        this.owner = chooseTypeClickListener;
        this.dialog = broadcastDialog;
    }

    @Override
    public void onClick(View v) {
        // When validation fails nothing happens here and the dialog stays open.
        if (dialog.validate()) {
            BroadcastItem broadcast = dialog.buildBroadcast();
            dialog.dismiss();
            // names, icons and items are appended in step so index i of each refers to the same
            // broadcast, and then the choice dialog is redrawn with no listeners.
            owner.names.add(broadcast.name);
            owner.icons.add(R.drawable.toolbar_close);
            WfData.add(broadcast);
            owner.items.add(broadcast);
            owner.choiceDialog.setSingleChoiceItems(owner.names, -1, null);
            owner.choiceDialog.setRightIcons(owner.icons, null, null, null);
        }
    }
}
