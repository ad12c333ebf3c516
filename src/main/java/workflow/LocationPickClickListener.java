/*
 * Handles a tap in the location choice dialog. Row 0 starts a fresh location request and leaves
 * the dialog open with a progress indicator; LocationDataCallback and its runnables then let the
 * user name the result and append it to these lists. Any other row closes the dialog and passes
 * the matching saved location to callback.
 */
package workflow;

import android.content.DialogInterface;

import callback.DataCallback;

import com.galnono.android.dialog.ChoiceDialog;

import java.util.ArrayList;
import java.util.List;

import app.model.TaskContext;

import app.util2.LocationHelper;

import workflow3.LocationValue;

class LocationPickClickListener implements DialogInterface.OnClickListener {
    final ChoiceDialog dialog;
    final TaskContext taskContext;
    /**
     * Saved LocationValue objects; names, icons and rightIcons are the dialog's row data, extended
     * by NameConfirmClickListener.
     */
    final List locations;
    final ArrayList names;
    final ArrayList icons;
    final ArrayList rightIcons;
    final DataCallback callback;

    LocationPickClickListener(ChoiceDialog choiceDialog, TaskContext taskContext, List locations, ArrayList names, ArrayList icons, ArrayList rightIcons, DataCallback dataCallback) {
        this.dialog = choiceDialog;
        this.taskContext = taskContext;
        this.locations = locations;
        this.names = names;
        this.icons = icons;
        this.rightIcons = rightIcons;
        this.callback = dataCallback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // the first entry requests a new location instead of picking a saved one
        if (which == 0) {
            this.dialog.setTitleProgressVisible(true);
            LocationHelper.requestLocation(new LocationDataCallback(this), 40);
            return;
        }
        this.dialog.setDismissListener(null);
        this.dialog.dismiss();
        // Looks up by name rather than by index and takes the first case-insensitive match; if
        // none matches, null is passed on.
        String name = (String) names.get(which);
        LocationValue locationValue = null;
        int i = 0;
        while (true) {
            if (i >= this.locations.size()) {
                break;
            }
            LocationValue value = (LocationValue) this.locations.get(i);
            if (value.name.equalsIgnoreCase(name)) {
                locationValue = value;
                break;
            }
            i++;
        }
        this.callback.onData(null, locationValue);
    }
}
