/*
 * Describes a location event (type 5) and decides when the workflow should next check the device
 * position. createInstance first requests location permission and blocks the process until the
 * callback signals or the 60000 timeout passes. It asks for location to be switched on if it was
 * off, then blocks again for a single position fix. If the fix already satisfies the condition it
 * returns null. Otherwise it returns a time event (type 3) due a number of seconds from now.
 * matches reuses a location carried by the event, or fetches one, before handing off to the
 * base-class comparison.
 */
package app.schedule;

import android.Manifest;

import callback.DataCallback;

import com.galnono.android.SystemControl;
import com.galnono.android.FooApp;

import java.util.Date;

import app.permission2.PermissionManager;

import app.workflow3.Event;
import app.workflow3.EventListener;
import app.workflow3.ProcessInstance;

import workflow.TaskUtils;

import app.util2.LocationHelper;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.StringResources;

import workflow3.LocationValue;
import workflow3.LongValue;

import workflow2.EventDesc;

public class LocationTrigger extends EventDesc {

    public LocationTrigger(EventDesc.Condition cond) {
        // 5: location event
        super(5);
        addCondition(cond);
    }

    @Override
    public EventListener createInstance(final ProcessInstance process, int pid, int invokeActivityIndex) {
        if (conditions == null || conditions.size() == 0) {
            LogUtil.logError("EEE", "create event listener return null");
            return null;
        }

        // The signal id is taken before the request, so the callback signals exactly the wait that
        // follows.
        final int waitId = process.getSignalCounter();
        PermissionManager.getInstance().hasPermission(FooApp.context, Manifest.permission.ACCESS_FINE_LOCATION);
        // Location on/off state is read before the permission dialog, and the enable prompt below
        // uses this earlier value.
        boolean enableGps = SystemControl.isLocationEnabled();

        PermissionManager.getInstance().requestPermission(1, process.getDefinition().name, null, new PermissionManager.ResultCallback2() {
            @Override
            public void onResult(boolean allGranted) {
                process.signal(waitId);
            }
        });
        process.awaitSignal(waitId, 60000);

        if (PermissionManager.getInstance().hasPermission(FooApp.context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // The prompt is shown only when permission is held after the wait and location was off
            // at the start.
            if (!enableGps) {
                TaskUtils.requireLocation(process, 10000, false,
                        ResourceUtil.getString(StringResources.task) + " - " + process.getDefinition().name + " " + ResourceUtil.getString(StringResources.colon) + " " + ResourceUtil.getString(StringResources.error_open_gps), true,
                        ResourceUtil.getString(StringResources.location));
            }
        }

        // A one-element array lets the anonymous callback hand the fix back. It stays null if no
        // callback arrives before the timeout.
        final LocationValue[] value = new LocationValue[1];
        final int locationWaitId = process.getSignalCounter();
        LocationHelper.requestLocation(new DataCallback() {
            @Override
            public void onData(Object id, Object data) {
                value[0] = (LocationValue) data;
                process.signal(locationWaitId);
            }
        }, 50);
        process.awaitSignal(locationWaitId, 60000);

        LocationValue curLocation = value[0];
        // No fix means a retry timer: current epoch seconds plus 300.
        if (curLocation == null) {
            LogUtil.logError("EEE", "can not get current location, try again after 5 minutes");
            // 3: time event, fired at the given time in seconds
            EventListener el = new EventListener(3, pid, invokeActivityIndex);
            el.setData(new LongValue(new Date().getTime() / 1000L + 5 * 60));
            return el;
        }

        // Passing the fresh fix wrapped in an event means matches skips its own location request.
        if (matches(process, new Event(5, curLocation))) {
            LogUtil.logError("EEE", "already in location, return null");
            // already match
            return null;
        }
        LogUtil.logError("EEE", "not in location");

        // Only the first condition drives the timing, and only when its data is a location.
        Condition cond = conditions.get(0);
        if (cond.data instanceof LocationValue) {
            long triggerAfter = 60;
            // Op 1 scales the delay with distance; any other op keeps the 60-second default.
            // Example: a distance of 5000 gives 3600 * 5000 / 20000 = 900 seconds. Any distance of
            // 10000 or more reaches 1800 and is capped there.
            if (cond.op == 1) {
                double distance = curLocation.distanceTo((LocationValue) cond.data);
                triggerAfter = (long) (3600 * distance / 20000); // estimated travel time at 20000 per hour
                if (triggerAfter > 1800) // 30 minute max
                    triggerAfter = 1800;
            }

            EventListener el = new EventListener(3, pid, invokeActivityIndex);
            el.setData(new LongValue(new Date().getTime() / 1000L + triggerAfter));

            return el;
        }

        // Condition data that is not a location falls back to a 600-second recheck.
        EventListener el = new EventListener(3, pid, invokeActivityIndex);
        el.setData(new LongValue(new Date().getTime() / 1000L + 10 * 60));
        return el;
    }

    @Override
    public boolean matches(final ProcessInstance process, Event ev) {
        final LocationValue[] value = new LocationValue[1];
        LocationValue curLocation;
        // Events without location data, including null events, trigger a blocking fetch of the
        // current position.
        if (ev == null || ev.data == null || !(ev.data instanceof LocationValue)) {
            // try get current location, and then check
            final int waitId = process.getSignalCounter();
            LocationHelper.requestLocation(new DataCallback() {
                @Override
                public void onData(Object id, Object data) {
                    value[0] = (LocationValue) data;
                    process.signal(waitId);
                }
            }, 50);
            process.awaitSignal(waitId, 60000);
            curLocation = value[0];
        } else {
            curLocation = (LocationValue) ev.data;
        }

        // A missing fix never matches.
        if (curLocation == null) {
            LogUtil.logError("EEE", "can not get location event data");
            return false;
        }

        // The location is rewrapped as a type 5 event so the base class always compares a location
        // event.
        ev = new Event(5, curLocation);
        return super.matches(process, ev);
    }
}
