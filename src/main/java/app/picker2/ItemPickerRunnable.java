/*
 * chooseTarget posts this to the main handler. It opens the app chooser with a count of 1 and
 * hands the result to PickedAppListener, which reads isEdit and event back from this object.
 */
package app.picker2;

import com.galnono.android.FooApp;

import app.util2.ResourceUtil;
import app.util2.StringResources;
import workflow2.EventDesc;

class ItemPickerRunnable implements Runnable {
    final WfConditionDialog dialog;
    final boolean isEdit;
    final EventDesc event;

    ItemPickerRunnable(WfConditionDialog dialog, boolean isEdit, EventDesc event) {
        this.dialog = dialog;
        this.isEdit = isEdit;
        this.event = event;
    }

    @Override
    public void run() {
        FooApp.WebWidgetHelper.chooseApp(ResourceUtil.getString(StringResources.action_choose), 1, null, null,
                new PickedAppListener(this), this.dialog.uiCreator);
    }
}
