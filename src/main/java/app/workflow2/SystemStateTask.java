/*
 * Reads one piece of device state, chosen by stateId, and returns it as the payload of a StartNode
 * controller for the running process. stateId and the optional stateArg are written and read back
 * through save/restore under fixed keys, and setArg, createArg and remapArgs manage the single
 * argument slot. createController dispatches on stateId: on/off states become LongValue 1 or 0,
 * battery and volume become numbers, and the Wi-Fi SSID becomes Text. The static getStateIcon and
 * getStateLabel map the same ids to an icon and a label, which createCache and getLabel use. For
 * id 8 on SDK O_MR1 and later, it requests a permission and blocks for up to ten seconds before
 * reading the SSID.
 */
package app.workflow2;

import app.util2.AndroidVersion;
import android.os.Build;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

import app.util2.PathUtils2;
import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.LocationHelper;
import app.util2.NetworkUtil;
import app.util2.ResourceUtil;
import app.util2.ScreenUtils;
import app.util2.StringResources;
import app.util2.ThemeColorMap;
import app.permission2.PermissionManager;
import app.nodes.StartNode;
import com.galnono.android.FooApp;
import com.galnono.android.SystemControl;
import com.galnono.android.StoragePaths;
import workflow.TaskUtils;
import workflow2.WfData;
import workflow2.Workflow;
import workflow2.WorkflowActivity;
import workflow3.LongValue;
import workflow3.Text;
import app.workflow3.EventEntry;
import app.workflow3.Event;
import app.workflow3.ProcessInstance;
import com.galnono.android.galnono.fvvideoplayer.R;

public class SystemStateTask extends WorkflowActivity {
    /**
     * Static, so it is shared by every instance: getItems builds it once for the first id 9 task
     * and hands the same list to all later ones.
     */
    private static List cachedConfigs;
     /**
      * Handled ids are 0 to 9; any other value gives no payload, the generic status icon and a
      * null label.
      */
     public int stateId;
     /**
      * Only id 9 reads this argument; it is resolved at run time to pick which volume level to
      * read.
      */
     public WfData stateArg = null;
     @Override
     public void restore(BinaryBundle out) {
         super.restore(out);
         // When the key is absent, stateId falls back to 0, which is the Wi-Fi on/off state.
         stateId = (Integer) out.get("wf_sys_state_id", 0);
         BinaryBundle arg = (BinaryBundle) out.get("wf_sys_state_arg",null);
         // The argument is kept as a nested bundle; when it is missing, stateArg keeps its null
         // default.
         if(arg != null) stateArg = WfData.createFromData(arg);
     }

    @Override
    public List getChildren() {
        // Only the Wi-Fi name task on O_MR1 or later reports children, a list holding the single
        // value 1; every other case returns null.
        if(stateId == 8 && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.O_MR1){
            List children = new ArrayList();
            children.add(1);
            return children;
        }

        return null;
    }

    @Override
     public void save(BinaryBundle in) {
         super.save(in);
         in.putInt("wf_sys_state_id",stateId);
         // The nested bundle is written only when an argument exists, so restore's null default
         // covers the missing key.
         if(stateArg != null){
             BinaryBundle bb = new BinaryBundle();
             stateArg.storeTo(bb);
             in.putObject("wf_sys_state_arg",bb);
         }
     }

     public SystemStateTask(int id){
         super(id, 18);
     }

     @Override
     public int getDataType() {
         // Id 8 is the only id whose payload can be Text, and it reports 1; all other ids produce
         // LongValue or nothing and report 2.
         if(stateId == 8){
             return 1;
         }
         return 2;
     }

     @Override
     public void setArg(int index,WfData data){
         // Only index 0 is stored; any other index is ignored.
         if(index == 0) this.stateArg = data;
     }

     @Override
     public void remapArgs(Workflow w, SparseIntArray mapping){
         // When the ids cannot be remapped, the argument is dropped, and an id 9 task then returns
         // no payload.
         if(!TaskUtils.remapIds(stateArg, w, mapping)) this.stateArg = null;
         super.remapArgs(w, mapping);
     }

     @Override
     public Thumbnail createCache(){
         int drawable = getStateIcon(stateId);
         // The same drawable id supplies both the bitmap and the theme color lookup.
         Thumbnail t = new Thumbnail(getStateLabel(stateId), ResourceUtil.getBitmap(drawable), ThemeColorMap.getThemeColor(drawable));
         // The thumbnail's y field carries the stateId.
         t.y = stateId;
         return t;
     }

    @Override
     public EventEntry createController(ProcessInstance pi, Event event){
         StartNode controller = new StartNode();
         Workflow w = TaskUtils.getRootNode(pi);
         // Logging goes to the root workflow and happens only when its logActivity flag is set;
         // the finally block writes the end entry even if a state read throws.
         boolean saveLog = w.logActivity;
         if(saveLog){
             TaskUtils.appendLog(w, "execute: "+getStateLabel(stateId));
         }
         try {
             if (stateId == 0) {
                 // Each boolean state is encoded as 1L when on and 0L when off, for example 1
                 // while Wi-Fi is enabled.
                 controller.payload = new LongValue((SystemControl.isWifiEnabled() ? 1L : 0L));
             } else if (stateId == 2) {
                 controller.payload = new LongValue((SystemControl.isBluetoothEnabled() ? 1L : 0L));
             } else if (stateId == 1) {
                 controller.payload = new LongValue((LocationHelper.isGpsEnabled() ? 1L : 0L));
             } else if (stateId == 5) {
                 controller.payload = new LongValue((SystemControl.isAirplaneModeOn() ? 1L : 0L));
             } else if (stateId == 3) {
                 controller.payload = new LongValue((ScreenUtils.isScreenOn() ? 1L : 0L));
             } else if (stateId == 4) {
                 controller.payload = new LongValue((ScreenUtils.isKeyguardLocked() ? 1L : 0L));
             } else if (stateId == 6) {
                 controller.payload = new LongValue(SystemControl.getBatteryLevel());
             } else if (stateId == 7) {
                 controller.payload = new LongValue((SystemControl.isNfcEnabled() ? 1L : 0L));
             } else if (stateId == 8) {
                 if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.O_MR1) {
                     // The counter is read before the request, so the callback's signal and the
                     // wait below refer to the same value.
                     int signal = pi.getSignalCounter();
                     PermissionManager.getInstance().requestPermission(1, pi.getDefinition().name, null, new PermissionManager.ResultCallback2() {
                         @Override
                         public void onResult(boolean success) {
                             pi.signal(signal);
                         }
                     });
                     // wait up to 10 seconds for the permission request to complete
                     pi.awaitSignal(signal, 10000L);

                     // After the wait ends by result or by timeout, the permission is checked
                     // directly and the callback's success flag is not used; without fine location
                     // the payload stays null.
                     if (PermissionManager.getInstance().hasPermission(FooApp.context, "android.permission.ACCESS_FINE_LOCATION")) {
                         String ssid = NetworkUtil.getWifiSsid(FooApp.context);
                         // A null or empty SSID leaves the payload null rather than an empty Text.
                         if (!AndroidUtils.isEmpty(ssid)) {
                             controller.payload = new Text(ssid);
                         }
                     }
                 } else {
                     // Below O_MR1 the SSID is read without any permission request.
                     String ssid = NetworkUtil.getWifiSsid(FooApp.context);
                     if (!AndroidUtils.isEmpty(ssid)) {
                         controller.payload = new Text(ssid);
                     }
                 }
             } else if (stateId == 9) {
                 WfData val = TaskUtils.resolveData(pi, stateArg, false);
                 // The resolved value must be a LongValue whose type3 is 1; its value, cast to
                 // int, is passed to getVolumeLevel. Any other value leaves the payload null.
                 if (val instanceof LongValue && ((LongValue) val).type3 == 1) {
                     controller.payload = new LongValue(SystemControl.getVolumeLevel((int)((LongValue) val).value));
                 }
             }
         }finally{
             if(saveLog){
                 // A missing payload is logged as the word null.
                 TaskUtils.appendLog(w, getStateLabel(stateId)+" execution end, return:"+(controller.payload != null ? controller.payload.getName() : "null"));
             }
         }

         // The controller is returned even when its payload was never set.
         return controller;
     }

     public static int getStateIcon(int stateId){
         // Ids 0 and 8 share the Wi-Fi icon, and unknown ids fall back to the generic status icon.
         if(stateId == 0 || stateId == 8){
             return R.drawable.foo_task_wifi_status;
         }else if(stateId == 9){
             return R.drawable.foo_task_volume;
         }else if(stateId == 1){
             return R.drawable.foo_task_gps;
         }else if(stateId == 5){
             return R.drawable.foo_task_airplanemode;
         }else if(stateId == 6){
             return R.drawable.foo_task_battery;
         }else if(stateId == 3){
             return R.drawable.foo_task_screen_status;
         }else if(stateId == 4){
             return R.drawable.foo_phone_lock;
         }else if(stateId == 7){
             return R.drawable.foo_task_nfc;
         }else if(stateId == 2){
             return R.drawable.foo_task_bluetooth_status;
         }else{
             return R.drawable.foo_task_status;
         }
     }

    @Override
    public WfData createArg(int argIndex){
        // Returns the stored field itself, so the caller receives the same object this task holds.
        if(argIndex == 0) return stateArg;
        return null;
    }

    public static String getStateLabel(int stateId){
         if(stateId == 0){
             // Most labels join the get action, the subject and the state word with the separator,
             // for example get, WiFi, state for id 0. Id 8 ends with name instead of state, id 9
             // has only two parts, and unknown ids return null.
             return ResourceUtil.getString(StringResources.action_get) + StoragePaths.separator+"WiFi"+StoragePaths.separator+ResourceUtil.getString(StringResources.state);
         }else if(stateId == 1){
             return ResourceUtil.getString(StringResources.action_get) + StoragePaths.separator+"GPS"+StoragePaths.separator+ResourceUtil.getString(StringResources.state);
         }else if(stateId == 2) {
             return ResourceUtil.getString(StringResources.action_get) + StoragePaths.separator + ResourceUtil.getString(StringResources.bluetooth) + StoragePaths.separator + ResourceUtil.getString(StringResources.state);
         }else if(stateId == 3) {
             return ResourceUtil.getString(StringResources.action_get) + StoragePaths.separator + ResourceUtil.getString(StringResources.screen) + StoragePaths.separator + ResourceUtil.getString(StringResources.state);
         }else if(stateId == 4) {
             return ResourceUtil.getString(StringResources.action_get) + StoragePaths.separator + ResourceUtil.getString(StringResources.lock_screen) + StoragePaths.separator + ResourceUtil.getString(StringResources.state);
         }else if(stateId == 5) {
             return ResourceUtil.getString(StringResources.action_get) + StoragePaths.separator + ResourceUtil.getString(StringResources.airplane_mode) + StoragePaths.separator + ResourceUtil.getString(StringResources.state);
         }else if(stateId == 6) {
             return ResourceUtil.getString(StringResources.action_get) + StoragePaths.separator + ResourceUtil.getString(StringResources.battery) + StoragePaths.separator + ResourceUtil.getString(StringResources.state);
         }else if(stateId == 7) {
             return ResourceUtil.getString(StringResources.action_get) + StoragePaths.separator +"NFC"+ StoragePaths.separator + ResourceUtil.getString(StringResources.state);
         }else if(stateId == 8) {
             return ResourceUtil.getString(StringResources.action_get) + StoragePaths.separator +"WIFI"+ StoragePaths.separator + ResourceUtil.getString(StringResources.name);
         }else if(stateId == 9){
             return ResourceUtil.getString(StringResources.action_get) + StoragePaths.separator + ResourceUtil.getString(StringResources.audio_volume);
         }else{
             return null;
         }
     }

    @Override
    public String getLabel() {
        // The first call stores the computed label in the inherited field and then defers to
        // super.getLabel; later calls return the stored value. For unknown ids it stays null, so
        // it is recomputed on every call.
        if(label!=null) return label;
        label = getStateLabel(this.stateId);
        return super.getLabel();
    }

    @Override
    public List getItems(){
        if(stateId==9){
            if(cachedConfigs == null) {
                cachedConfigs = new ArrayList(1);
                ActivityArg arg = new ActivityArg();
                // Describes one argument slot: indices {2}, position 1, not editable and shown
                // without a label, named choose, audio volume, type.
                arg.indices = new int[]{2};
                arg.position = 1;
                arg.editable = false;
                arg.showLabel = false;
                arg.name = ResourceUtil.getString(StringResources.action_choose)+StoragePaths.separator+ResourceUtil.getString(StringResources.audio_volume)+StoragePaths.separator+ResourceUtil.getString(StringResources.type);
                cachedConfigs.add(arg);
            }
           // Every id 9 task gets this same list object, so any change made to it by a caller
           // affects all of them.
           return cachedConfigs;
        }
        // Ids other than 9 expose no items.
        return null;
    }
}
