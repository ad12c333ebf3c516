package app.permission2;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.model.TaskContext;
import app.permission3.PermissionActivity;
import app.util2.AndroidUtils;
import app.util2.ResourceUtil;

/**
 * Runtime permissions and the special accesses features need. Runtime requests go through
 * PermissionActivity, which hands its result back through handleRequestResult. Feature types for
 * requestPermission: 1 location, 2 do-not-disturb access, 3 changing system settings, 4 device
 * administration (lock screen), 5 notification access, 6 phone state.
 */
public class PermissionManager {
    public interface ResultCallback2 {
        void onResult(boolean granted);
    }

    private static PermissionManager instance;
    private PermissionCallback pending;
    private boolean autoClick = true;
    private app.permission3.PermissionResultListener resultListener;

    /** Told when a system permission request comes up over the app (onPermissionGranted) and when it is answered (onDismiss). */
    public void setResultListener(app.permission3.PermissionResultListener listener) {
        resultListener = listener;
    }

    public static synchronized PermissionManager getInstance() {
        if (instance == null) instance = new PermissionManager();
        return instance;
    }

    public static boolean isStoragePermission(String p) {
        return Manifest.permission.READ_EXTERNAL_STORAGE.equals(p) || Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(p)
                || "android.permission.READ_MEDIA_IMAGES".equals(p) || "android.permission.READ_MEDIA_VIDEO".equals(p)
                || "android.permission.READ_MEDIA_AUDIO".equals(p);
    }

    /** The storage permissions the app needs on this platform. */
    public static String[] getRequiredPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && FooApp.targetSdkVersion >= 33)
            return new String[]{"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_AUDIO"};
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    /** The permission the players cannot run without. */
    public static String getFloatPermission() {
        return getRequiredPermissions()[0];
    }

    /** True when one of the permissions was refused for good, so only the app settings can grant it. */
    public static boolean shouldOpenSettings(String[] permissions) {
        PermissionCallback last = getInstance().pending;
        return last != null && last.isPermanentlyDenied(permissions);
    }

    public boolean hasPermission(Context context, String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasPermissions(Context context, String[] permissions) {
        for (String p : permissions) if (!hasPermission(context, p)) return false;
        return true;
    }

    /** All permissions of getRequiredPermissions are granted. */
    public boolean isAllGranted() {
        return hasPermissions(FooApp.context, getRequiredPermissions());
    }

    /** While enabled, the accessibility service may press the switch on permission settings pages. */
    public void setEnabled(boolean enabled) {
        autoClick = enabled;
    }

    public boolean isAutoClickEnabled() {
        return autoClick;
    }

    /** Asks for the required permissions when check is set and they are not all granted. */
    public void checkPermissions(boolean check) {
        if (check && !isAllGranted()) {
            requestPermissions(getRequiredPermissions(), new PermissionCallback() {
                @Override
                public void onResult(HashMap results) {
                }
            });
        }
    }

    private static void deliver(PermissionCallback cb, String[] permissions, Activity activity, int[] grants) {
        if (cb == null) return;
        HashMap<String, Integer> map = new HashMap<>();
        for (int i = 0; i < permissions.length; i++) {
            boolean granted = grants == null ? getInstance().hasPermission(FooApp.context, permissions[i]) : grants[i] == PackageManager.PERMISSION_GRANTED;
            int state = granted ? PermissionCallback.GRANTED
                    : activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !activity.shouldShowRequestPermissionRationale(permissions[i]) ? PermissionCallback.DENIED_FOREVER : PermissionCallback.DENIED;
            map.put(permissions[i], state);
            cb.onPermissionResult(permissions[i], state);
        }
        cb.onResult(map);
    }

    /** Starts the system request from activity. False when nothing is missing (the callback then gets the result at once). */
    public boolean requestPermissions(Activity activity, String[] permissions, PermissionCallback cb) {
        pending = cb;
        List<String> missing = new ArrayList<>();
        if (permissions != null) for (String p : permissions) if (!hasPermission(activity, p)) missing.add(p);
        if (missing.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            deliver(cb, permissions == null ? new String[0] : permissions, null, null);
            return false;
        }
        if (resultListener != null) resultListener.onPermissionGranted();
        activity.requestPermissions(missing.toArray(new String[0]), 1);
        return true;
    }

    public void handleRequestResult(Activity activity, String[] permissions, int[] grants) {
        if (resultListener != null) resultListener.onDismiss();
        if (permissions.length > 0) deliver(pending, permissions, activity, grants);
        else if (pending != null) pending.onCancelled();
    }

    /** Below Android 6 permissions come with the install, so the current state is the answer. */
    public void requestPermissionsLegacy(Context context, String[] permissions, PermissionCallback cb) {
        deliver(cb, permissions, null, null);
    }

    public void requestPermission(String permission, PermissionCallback cb) {
        requestPermissions(new String[]{permission}, cb);
    }

    public void requestPermissions(String[] permissions, PermissionCallback cb) {
        if (hasPermissions(FooApp.context, permissions)) deliver(cb, permissions, null, null);
        else PermissionActivity.requestPermissions(permissions, cb);
    }

    public void requestPermissions(String[] permissions, PermissionCallback cb, Context context, TaskContext tc, String fallbackText) {
        requestPermissions(permissions, cb, true, null, context, tc, fallbackText);
    }

    /** With explain, a dialog says what the permissions are for before the system asks; onCancel runs when it is refused. */
    public void requestPermissions(String[] permissions, PermissionCallback cb, boolean explain, Runnable onCancel, Context context, TaskContext tc, String fallbackText) {
        if (hasPermissions(FooApp.context, permissions)) deliver(cb, permissions, null, null);
        else if (!explain) PermissionActivity.requestPermissions(permissions, cb);
        else showRequestDialog(permissions, cb, true, onCancel, context, tc, fallbackText);
    }

    public PermissionRequestDialog showRequestDialog(String[] permissions, PermissionCallback cb, boolean dismissOnRequest, Runnable onCancel, Context context, TaskContext tc, String fallbackText) {
        return showRequestDialog(permissions, cb, dismissOnRequest, onCancel, context, tc, fallbackText, true, null);
    }

    /** Shows the explanation; its positive button starts the request, the negative one cancels. */
    public PermissionRequestDialog showRequestDialog(final String[] permissions, final PermissionCallback cb, final boolean dismissOnRequest, final Runnable onCancel,
                                                     Context context, TaskContext tc, String fallbackText, boolean cancelable, Object unused) {
        final PermissionRequestDialog dialog = new PermissionRequestDialog(context, permissions, tc, fallbackText);
        dialog.setCancelable(cancelable);
        dialog.setPositiveButton(R.string.button_confirm, v -> {
            if (dismissOnRequest) dialog.dismiss();
            PermissionActivity.requestPermissions(permissions, cb);
        });
        dialog.setNegativeButton(R.string.button_cancel, v -> {
            dialog.dismiss();
            if (cb != null) cb.onCancelled();
            if (onCancel != null) onCancel.run();
        });
        dialog.show();
        return dialog;
    }

    private static String runtimePermission(int type) {
        return type == 1 ? Manifest.permission.ACCESS_FINE_LOCATION : type == 6 ? Manifest.permission.READ_PHONE_STATE : null;
    }

    private boolean isGranted(int type) {
        Context c = FooApp.context;
        switch (type) {
            case 2:
                return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).isNotificationPolicyAccessGranted();
            case 3:
                return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(c);
            case 4:
                List<ComponentName> admins = ((DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE)).getActiveAdmins();
                if (admins != null) for (ComponentName n : admins) if (c.getPackageName().equals(n.getPackageName())) return true;
                return false;
            case 5:
                return NotificationManagerCompat.getEnabledListenerPackages(c).contains(c.getPackageName());
            default:
                String p = runtimePermission(type);
                return p != null && hasPermission(c, p);
        }
    }

    private static Intent settingsIntent(int type) {
        Context c = FooApp.context;
        Intent i;
        if (type == 2) i = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        else if (type == 3) i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + c.getPackageName()));
        else if (type == 5) i = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        else {
            i = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            i.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(c.getPackageName(), "com.galnono.android.FooDeviceAdminReceiver"));
        }
        return i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private static int titleOf(int type) {
        switch (type) {
            case 1:
                return R.string.request_geo_permission;
            case 2:
                return R.string.permission_name_no_disturb;
            case 3:
                return R.string.permission_name_write_setting;
            case 4:
                return R.string.permission_lock;
            case 6:
                return R.string.perms_label_phone;
            default:
                return R.string.permission_special;
        }
    }

    public void requestPermission(int type, String label, TaskContext tc, ResultCallback2 cb) {
        requestWithDialog(type, label, tc, cb, true);
    }

    /**
     * Reports true at once when the access is there. Otherwise, after the explanation (with
     * explain), a runtime permission is asked for and its answer reported; a special access opens
     * its settings page and false is reported, since the page gives no answer back.
     */
    public void requestWithDialog(final int type, String message, TaskContext tc, final ResultCallback2 cb, boolean explain) {
        if (isGranted(type)) {
            if (cb != null) cb.onResult(true);
            return;
        }
        final Runnable ask = () -> {
            String p = runtimePermission(type);
            if (p != null) {
                PermissionActivity.requestPermissions(new String[]{p}, new PermissionCallback() {
                    @Override
                    public void onResult(HashMap results) {
                        if (cb != null) cb.onResult(isGranted(p));
                    }
                });
            } else {
                AndroidUtils.startActivitySafe(FooApp.context, settingsIntent(type));
                if (cb != null) cb.onResult(false);
            }
        };
        if (!explain) {
            ask.run();
            return;
        }
        final PermissionRequestDialog dialog = new PermissionRequestDialog(FooApp.context, ResourceUtil.getDrawable(R.drawable.foo_icon),
                ResourceUtil.getString(titleOf(type)), message == null ? "" : message, tc, null);
        dialog.setPositiveButton(R.string.button_confirm, v -> {
            dialog.dismiss();
            ask.run();
        });
        dialog.setNegativeButton(R.string.button_cancel, v -> {
            dialog.dismiss();
            if (cb != null) cb.onResult(false);
        });
        dialog.show();
    }
}
