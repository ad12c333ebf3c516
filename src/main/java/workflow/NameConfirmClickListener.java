/*
 * Confirm button of the new-location dialog: it checks the entered name, stores the location and
 * adds it as a row in the pick dialog reached through owner.callback.owner.
 */
package workflow;

import android.view.View;
import android.widget.Toast;

import app.picker2.LocationDialog;

import app.util2.AndroidUtils;
import app.util2.StringResources;
import app.util2.ToastUtils;

import workflow2.WfData;

import workflow3.LocationValue;
import com.galnono.android.galnono.fvvideoplayer.R;

class NameConfirmClickListener implements View.OnClickListener {
    final LocationDialogRunnable owner;
    final LocationDialog dialog;
    final LocationValue location;
    NameConfirmClickListener(LocationDialogRunnable locationDialogRunnable, LocationDialog locDlg, LocationValue locationVal) {
        this.owner = locationDialogRunnable;
        this.dialog = locDlg;
        this.location = locationVal;
    }

    @Override
    public void onClick(View v) {
        String name = dialog.getName();
        // An empty name shows a toast and keeps the dialog open.
        if (AndroidUtils.isEmpty(name)) {
            ToastUtils.show(StringResources.can_not_be_null, Toast.LENGTH_LONG);
            return;
        }
        LocationPickClickListener pickClickListener = owner.callback.owner;
        // Names are compared ignoring case, so "Home" is refused when "home" already exists, and
        // the dialog stays open.
        for (int i = 0; i < pickClickListener.locations.size(); i++) {
            if (((LocationValue) pickClickListener.locations.get(i)).name.equalsIgnoreCase(name)) {
                ToastUtils.show(StringResources.already_exists, Toast.LENGTH_LONG);
                return;
            }
        }
        // The location is named, passed to WfData.add and added to locations before its row
        // appears, so a later pick by this name finds it.
        location.name = name;
        WfData.add(location);
        pickClickListener.locations.add(location);
        dialog.dismiss();
        // Row data is appended in step (the label, an icon of 0 and a delete icon) before the
        // dialog is redrawn.
        pickClickListener.names.add(location.name);
        pickClickListener.icons.add(0);
        pickClickListener.rightIcons.add(R.drawable.toolbar_delete);
        pickClickListener.dialog.setChoiceItems(pickClickListener.names, pickClickListener.icons, -1, null);
        pickClickListener.dialog.setRightIcons(pickClickListener.rightIcons, null, null, null);
    }
}
