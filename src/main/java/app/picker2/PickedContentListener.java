/*
 * Applies the location picked after permission was granted, and ignores a null result. For an
 * existing trigger, its first condition is overwritten in place and only its row is redrawn. With
 * no trigger, the condition is wrapped in a new LocationTrigger and appended. Either way the
 * condition gets accessor null, op 1 and the LocationValue as data.
 */
package app.picker2;

import callback.DataCallback;

import app.schedule.LocationTrigger;
import workflow3.LocationValue;
import workflow2.EventDesc;

class PickedContentListener implements DataCallback {
    final PermissionRequestCallback listener;

    PickedContentListener(PermissionRequestCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onData(Object key, Object data) {
        LocationValue lv = (LocationValue) data;
        if (lv != null) {
            EventDesc.Condition cond;
            LocationTrigger trigger = this.listener.trigger;
            if (trigger == null) {
                cond = new EventDesc.Condition();
            } else {
                cond = trigger.conditions.get(0);
            }
            cond.accessor = null;
            cond.op = 1;
            cond.data = lv;
            PermissionRequestCallback callback = this.listener;
            LocationTrigger locationTrigger = callback.trigger;
            if (locationTrigger != null) {
                callback.dialog.refreshItem(locationTrigger);
                return;
            }
            locationTrigger = new LocationTrigger(cond);
            this.listener.dialog.addCondition(locationTrigger);
        }
    }
}
