/*
 * Runs on the main thread after a location lookup: it stops the title progress indicator and, when
 * a location came back, opens a dialog showing it with a name field.
 */
package workflow;

import app.picker2.LocationDialog;

import app.util2.ResourceUtil;
import app.util2.StringResources;

import workflow3.LocationValue;

class LocationDialogRunnable implements Runnable {
    final LocationDataCallback callback;
    final Object result;
    LocationDialogRunnable(LocationDataCallback locationDataCallback, Object result) {
        this.callback = locationDataCallback;
        this.result = result;
    }

    @Override
    public void run() {
        callback.owner.dialog.setTitleProgressVisible(false);
        // A null result only hides the progress; the choice dialog stays open as it was.
        if (result != null) {
            LocationValue locationVal = (LocationValue) result;
            // For latitude 48.85661 and longitude 2.35222 the suffix reads (48.857, 2.352);
            // String.format uses the default locale, so the decimal separator can differ.
            String title = ResourceUtil.getString(StringResources.location) + " ("
                    + String.format("%.3f, %.3f", locationVal.latitude, locationVal.longitude) + ")";
            LocationDialog locationDialog = new LocationDialog(title, callback.owner.taskContext);
            locationDialog.setDefaultNegativeButton();
            locationDialog.setPositiveButton(StringResources.button_confirm, new NameConfirmClickListener(this, locationDialog, (LocationValue) result));
            locationDialog.setSmallBottomBtnStyle();
            locationDialog.showLocation((LocationValue) result);
        }
    }
}
