/*
 * Describes a workflow trigger as an integer type plus an optional list of conditions, each paired
 * with an entry in a parallel ops list, and decides whether a given event or the current device
 * state satisfies it. Instances are rebuilt from a BinaryBundle through fromBundle, which picks a
 * class by type and then calls load; save writes the same keys back. At run time createInstance
 * turns a description into an EventListener, and matches adapts the conditions into a
 * TaskUtils.ListSource for TaskUtils.matchesCursor. Static helpers map a type code to an icon, a
 * theme color and a localized label for display.
 */
package workflow2;

import java.util.ArrayList;

import app.permission2.PermissionManager;
import app.schedule.LocationTrigger;
import app.schedule.RepeatingTimeTrigger;
import app.util2.BinaryBundle;
import app.util2.NetworkUtil;
import app.util2.ResourceUtil;
import app.util2.ScreenUtils;
import app.util2.StringResources;
import app.util2.ThemeColorMap;
import app.workflow3.Event;
import app.workflow3.EventListener;
import app.workflow3.ProcessInstance;
import com.galnono.android.StoragePaths;
import workflow.TaskUtils;
import workflow3.BroadcastItem;
import workflow3.ValueAccessor;
import com.galnono.android.galnono.fvvideoplayer.R;

public class EventDesc {
    /**
     * Type code shared with the static helpers; describeType shows the label each known code maps
     * to, and fromBundle uses it to choose the concrete class.
     */
    public int type;
    /**
     * Null until the first addCondition or a load with a positive count; matches treats null
     * differently from an empty list, so an empty list is not the same as no conditions.
     */
    public ArrayList<Condition> conditions;
    /**
     * Kept the same length as conditions by addCondition; matches reads entry i as the order value
     * for condition i. Save and load store each entry as a byte, so values must fit in -128..127.
     */
    public ArrayList<Integer> ops;

    public EventDesc(int type) {
        this.type = type;
    }

    /**
     * Reads the type first to choose the class: 3 builds a RepeatingTimeTrigger and 5 a
     * LocationTrigger, both with a null argument, and any other code a plain EventDesc; load then
     * fills the instance from the same bundle. Any exception during lookup, cast or loading, such
     * as a count with no matching array, is swallowed and null is returned, so callers must check
     * for null.
     */
    public static EventDesc fromBundle(BinaryBundle binaryBundle) {
        try {
            // A missing key yields the default 0, which falls to the default branch and builds a
            // plain EventDesc of type 0.
            int type = (Integer) binaryBundle.get("wf_event_desc_type",0);
            EventDesc trigger;
            switch (type) {
                case 3:
                    trigger = new RepeatingTimeTrigger(null);
                    break;
                case 5:
                    trigger = new LocationTrigger(null);
                    break;
                default:
                    trigger = new EventDesc(type);
                    break;
            }
            trigger.load(binaryBundle);
            return trigger;
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Looks up the theme color keyed by the icon resource from iconForType, so types sharing an
     * icon share a color; if the lookup throws, the fixed ARGB value 0xFF0288D1 is returned.
     */
    public static int colorForType(int type) {
        try {
            return ThemeColorMap.getThemeColor(iconForType(type));
        }catch (Exception e){}
        return 0xFF0288D1;
    }
    /**
     * Groups types by drawable: 5 and 3 get their own icons, 1, 2, 6, 7, 19, 22 and 23 share
     * foo_apps, 8 to 16 share foo_setting, 24 to 29 share home_file, 30 to 38 share
     * file_format_folder, and any other code, such as 17, also gets home_file.
     */
    public static int iconForType(int type) {
        try {
        switch (type) {
            case 5:
                return R.drawable.home_position;
            case 3:
                return R.drawable.home_time;
            case 1:
            case 2:
            case 6:
            case 7:
            case 23:
            case 22:
            case 19:
                return R.drawable.foo_apps;
            case 14:
            case 16:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 15:
                return R.drawable.foo_setting;
            case 24:
            case 27:
            case 28:
            case 29:
            case 25:
            case 26:
                return R.drawable.home_file;
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
                return R.drawable.file_format_folder;
            default:
                return R.drawable.home_file;
        }
        }catch (Exception e){}
        return 0;
    }

    /**
     * Returns a localized label via ResourceUtil.getString, or null when the type has no case (0,
     * 4, 17, 18, 20, 21 or any code above 38) or when a resource lookup throws. File and folder
     * types build a two-part label joined by StoragePaths.separator: type 24 gives the file
     * string, the separator, then the open-action string, while 35 and 36 put the action first and
     * the folder string second.
     */
    public static String describeType(int type) {
        switch (type){
            case 5:
                try {
                    return ResourceUtil.getString(StringResources.location);
                }catch (Exception e){}
                return null;
            case 3:
                try {
                    return ResourceUtil.getString(StringResources.time);
                }catch (Exception e){}
                return null;
            case 1:
                try {
                    return ResourceUtil.getString(StringResources.message_app_opened);
                }catch (Exception e){}
                return null;
            case 2:
                try {
                    return ResourceUtil.getString(StringResources.message_app_closed);
                }catch (Exception e){}
                return null;
            case 6:
                try {
                    return ResourceUtil.getString(StringResources.message_app_installed);
                }catch (Exception e){}
                return null;
            case 7:
                try {
                    return ResourceUtil.getString(StringResources.message_app_uninstalled);
                }catch (Exception e){}
                return null;
            case 8:
                try {
                    return ResourceUtil.getString(StringResources.message_wifi_on);
                }catch (Exception e){}
                return null;
            case 9:
                try {
                    return ResourceUtil.getString(StringResources.message_wifi_off);
                }catch (Exception e){}
                return null;
            case 10:
                try {
                    return ResourceUtil.getString(StringResources.message_mobile_on);
                }catch (Exception e){}
                return null;
            case 11:
                try {
                    return ResourceUtil.getString(StringResources.message_mobile_off);
                }catch (Exception e){}
                return null;
            case 12:
                try {
                    return ResourceUtil.getString(StringResources.message_screen_on);
                }catch (Exception e){}
                return null;
            case 13:
                try {
                    return ResourceUtil.getString(StringResources.message_screen_off);
                }catch (Exception e){}
                return null;
            case 14:
                try {
                    return ResourceUtil.getString(StringResources.message_broadcast);
                }catch (Exception e){}
                return null;
            case 15:
                try {
                    return ResourceUtil.getString(StringResources.set_ringtone_notification);
                }catch (Exception e){}
                return null;
            case 16:
                try {
                    return ResourceUtil.getString(StringResources.clipboard);
                }catch (Exception e){}
                return null;
            case 23:
                try {
                    return ResourceUtil.getString(StringResources.message_app_upgrade);
                }catch (Exception e){}
                return null;
            case 22:
                try {
                    return ResourceUtil.getString(StringResources.message_app_suspend);
                }catch (Exception e){}
                return null;
            case 19:
                try {
                    return ResourceUtil.getString(StringResources.message_app_page_opened);
                }catch (Exception e){}
                return null;
            case 24:
                try {
                    return ResourceUtil.getString(StringResources.file) + StoragePaths.separator + ResourceUtil.getString(StringResources.action_open);
                }catch (Exception e){}
                return null;
            case 27:
                try {
                    return ResourceUtil.getString(StringResources.file) + StoragePaths.separator + ResourceUtil.getString(StringResources.action_close);
                }catch (Exception e){}
                return null;
            case 28:
                try {
                    return ResourceUtil.getString(StringResources.file) + StoragePaths.separator + ResourceUtil.getString(StringResources.action_delete);
                }catch (Exception e){}
                return null;
            case 29:
                try {
                    return ResourceUtil.getString(StringResources.file) + StoragePaths.separator + ResourceUtil.getString(StringResources.action_move);
                }catch (Exception e){}
                return null;
            case 25:
                try {
                    return ResourceUtil.getString(StringResources.file) + StoragePaths.separator + ResourceUtil.getString(StringResources.file_write);
                }catch (Exception e){}
                return null;
            case 26:
                try {
                    return ResourceUtil.getString(StringResources.file) + StoragePaths.separator + ResourceUtil.getString(StringResources.file_read);
                }catch (Exception e){}
                return null;
            case 30:
                try {
                    return ResourceUtil.getString(StringResources.folder) + StoragePaths.separator + ResourceUtil.getString(StringResources.action_open);
                }catch (Exception e){}
                return null;
            case 31:
                try {
                    return ResourceUtil.getString(StringResources.folder) + StoragePaths.separator + ResourceUtil.getString(StringResources.action_close);
                }catch (Exception e){}
                return null;
            case 32:
                try {
                    return ResourceUtil.getString(StringResources.folder) + StoragePaths.separator + ResourceUtil.getString(StringResources.action_delete);
                }catch (Exception e){}
                return null;
            case 33:
                try {
                    return ResourceUtil.getString(StringResources.folder) + StoragePaths.separator + ResourceUtil.getString(StringResources.action_move);
                }catch (Exception e){}
                return null;
            case 34:
                try {
                    return ResourceUtil.getString(StringResources.in_folder) + StoragePaths.separator + ResourceUtil.getString(StringResources.action_new);
                }catch (Exception e){}
                return null;
            case 35:
                try {
                    return ResourceUtil.getString(StringResources.move_out) + StoragePaths.separator + ResourceUtil.getString(StringResources.folder);
                }catch (Exception e){}
                return null;
            case 36:
                try {
                    return ResourceUtil.getString(StringResources.action_move_to) + StoragePaths.separator + ResourceUtil.getString(StringResources.folder);
                }catch (Exception e){}
                return null;
            case 37:
                try {
                    return ResourceUtil.getString(StringResources.in_folder) + StoragePaths.separator + ResourceUtil.getString(StringResources.action_delete);
                }catch (Exception e){}
                return null;
            case 38:
                try {
                    return ResourceUtil.getString(StringResources.folder) + StoragePaths.separator + ResourceUtil.getString(StringResources.file_read);
                }catch (Exception e){}
                return null;
        }
        return null;
    }

    /**
     * Creates both lists together on first use so they stay the same length, then appends the
     * condition and the fixed order value 16 at the same index. It assumes ops is non-null
     * whenever conditions is, which holds after addCondition and after a load that read a positive
     * op count.
     */
    public void addCondition(Condition condition) {
        if (this.conditions == null) {
            this.conditions = new ArrayList<>();
            ops = new ArrayList<>();
        }
        this.conditions.add(condition);
        ops.add(16);
    }

    /**
     * Reports every description as valid; no field is checked.
     */
    public boolean isValid() {
        return true;
    }

    /**
     * Builds a listener carrying the type and the two ids; only type 14 attaches data, taken from
     * the first condition, so a type-14 description must have at least one condition. When that
     * data is a BroadcastItem whose action equals android.intent.action.PHONE_STATE ignoring case,
     * the method asks PermissionManager for permission code 6 under the process definition's name
     * and blocks the calling thread until the callback signals or the wait times out; the
     * request's result is not used, and the listener is returned either way.
     */
    public EventListener createInstance(ProcessInstance processInstance, int parallelID, int threadID) {
        EventListener listener = new EventListener(type, parallelID, threadID);
        if (type == 14) {
            WfData cd = conditions.get(0).data;
            if (cd instanceof BroadcastItem && ((BroadcastItem)cd).action.equalsIgnoreCase("android.intent.action.PHONE_STATE")) {
                // The signal id is taken before the request so the callback and the wait below
                // refer to the same id.
                int id = processInstance.getSignalCounter();
                PermissionManager.getInstance().requestPermission(6, processInstance.getDefinition().name, null, new PermissionManager.ResultCallback2() {
                    @Override
                    public void onResult(boolean b) {
                        processInstance.signal(id);
                    }
                });
                // wait up to a minute for the permission request to finish
                processInstance.awaitSignal(id, 60000);

            }
            // For type 14 the first condition's data is set whether or not it is a BroadcastItem.
            listener.setData(cd);
        }
        return listener;
    }

    /**
     * Returns null here; a plain description produces no label.
     */
    public String getLabel() {
        return null;
    }

    /**
     * Without conditions, a null event means a state check and any event matches: for type 8 with
     * no conditions, matches(pi, null) returns NetworkUtil.isWifiConnected() and matches(pi,
     * someEvent) returns true. With conditions, a null event never matches; otherwise the
     * conditions are exposed to TaskUtils.matchesCursor through an anonymous ListSource.
     */
    public boolean matches(final ProcessInstance processInstance, final Event event) {
        if (conditions == null) {
            if (event == null)
                return checkSystemState();
            return true;
        }

        if (event == null) {
            return false;
        }
        // Each method reads the conditions and ops fields at call time rather than a copy, so
        // changing those lists while matching changes what the cursor sees.
        final TaskUtils.ListSource obj = new TaskUtils.ListSource() {
            @Override
            public int getKind(int index) {
                return conditions.get(index).op;
            }

            @Override
            public WfData getItem(int index) {
                // A condition with no accessor is tested against the whole event data; otherwise
                // its accessor resolves a value out of that data.
                if (conditions.get(index).accessor == null)
                    return event.data;
                return conditions.get(index).accessor.resolve(event.data);
            }

            @Override
            public WfData getEntry(int index) {
                return conditions.get(index).data;
            }

            @Override
            public int getOrder(int index) {
                return ops.get(index);
            }

            @Override
            public int getCount() {
                // Guarded for null, though matches only reaches here with a non-null list.
                return conditions == null? 0: conditions.size();
            }
        };
        return TaskUtils.matchesCursor(obj);
    }

    /**
     * One test within a description: the accessor selects a value from the event data, data is the
     * entry handed to matchesCursor through getEntry, and op is the kind code returned by getKind.
     */
    public static class Condition {
        public ValueAccessor accessor;
        public WfData data;
        public int op;

        /**
         * Absent accessor or data keys leave those fields untouched, which is null on a new
         * Condition, and a missing op reads as 0.
         */
        public void load(BinaryBundle binaryBundle) {
            BinaryBundle accessorBundle = (BinaryBundle) binaryBundle.get("wf_ev_desc_cond_accessor",null);
            if (accessorBundle != null) {
                accessor = new ValueAccessor();
                accessor.load(accessorBundle);
            }

            BinaryBundle dataBundle = (BinaryBundle) binaryBundle.get("wf_ev_desc_cond_data",null);
            if (dataBundle != null) {
                data = WfData.createFromData(dataBundle);
            }
            op = (int) binaryBundle.get("wf_ev_desc_cond_op",0);
        }

        /**
         * Writes only the non-null parts, each as a nested bundle, so load restores nulls as
         * nulls; op is always written.
         */
        public void save(BinaryBundle binaryBundle) {
            if (accessor != null) {
                BinaryBundle accessorBundle = new BinaryBundle();
                accessor.save(accessorBundle);
                binaryBundle.putObject("wf_ev_desc_cond_accessor",accessorBundle);
            }

            if (data != null) {
                BinaryBundle dataBundle = new BinaryBundle();
                data.storeTo(dataBundle);
                binaryBundle.putObject("wf_ev_desc_cond_data",dataBundle);
            }
            binaryBundle.putInt("wf_ev_desc_cond_op",op);
        }
    }

    // Checks the current system state for types that can be tested without an event.
    private boolean checkSystemState() {
        // Paired codes test one state both ways: 8 and 9 Wi-Fi connected or not, 10 and 11 mobile
        // data, 12 and 13 screen on or off; 17 always returns true and every other type returns
        // false.
        if (type == 8) {
            return NetworkUtil.isWifiConnected();
        }
        if (type == 9) {
            return !NetworkUtil.isWifiConnected();
        }
        if (type == 10) {
            return NetworkUtil.isMobileDataConnected();
        }
        if (type == 11) {
            return !NetworkUtil.isMobileDataConnected();
        }
        if (type == 12) {
            return ScreenUtils.isScreenOn();
        }
        if (type == 13) {
            return !ScreenUtils.isScreenOn();
        }
        return type == 17;
    }

    /**
     * Overwrites type with the stored value, defaulting to 0. Conditions and ops are read from
     * separate counts, so a bundle may hold lists of different lengths; a positive count needs its
     * array under the matching key with at least that many elements, else the cast or index
     * throws. With a count of 0 the list field is left as it was, which is null on a freshly built
     * instance.
     */
    public void load(BinaryBundle binaryBundle) {
        type = (int) binaryBundle.get("wf_event_desc_type",0);
        int size = (int) binaryBundle.get("wf_event_desc_cond_num",0);
        if (size > 0) {
            conditions = new ArrayList<>();

            BinaryBundle[] array = (BinaryBundle[]) binaryBundle.get("wf_event_desc_conditions",null);
            for (int i = 0; i < size; i++) {
                Condition cd = new Condition();
                cd.load(array[i]);
                conditions.add(cd);
            }
        }

        int opSize = (int) binaryBundle.get("wf_event_desc_ops_num",0);
        if (opSize > 0) {
            ops = new ArrayList<>();
            byte[] opsBuf = (byte[]) binaryBundle.get("wf_event_desc_condition_ops",null);
            for (int i=0; i<opSize; i++) {
                // Bytes widen with their sign, so a saved op of 200 comes back as -56.
                ops.add((int) opsBuf[i]);
            }
        }
    }

    /**
     * Writes the type and both counts every time, and each array only when its count is positive,
     * matching the defaults load uses when keys are missing.
     */
    public void save(BinaryBundle binaryBundle) {
        binaryBundle.putInt("wf_event_desc_type", type);

        int cdNum = conditions == null ? 0 : conditions.size();
        binaryBundle.putInt("wf_event_desc_cond_num", cdNum);
        if (cdNum > 0) {
            BinaryBundle[] array = new BinaryBundle[cdNum];
            for (int i=0; i<cdNum; i++) {
                BinaryBundle cdb = new BinaryBundle();
                conditions.get(i).save(cdb);
                array[i] = cdb;
            }

            binaryBundle.putObjectArray("wf_event_desc_conditions",array);
        }

        int opNum = ops == null ? 0 : ops.size();
        binaryBundle.putInt("wf_event_desc_ops_num",opNum);
        if (opNum > 0) {
            byte[] opArray = new byte[opNum];
            for (int i=0; i<opNum; i++)
                opArray[i] = (byte) (int) ops.get(i);
            binaryBundle.putByteArray("wf_event_desc_condition_ops",opArray);
        }
    }
}
