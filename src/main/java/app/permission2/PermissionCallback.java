package app.permission2;

import java.util.HashMap;

/**
 * Receives the outcome of a runtime permission request. Each permission is first reported with
 * onPermissionResult (GRANTED, DENIED or DENIED_FOREVER when the system will not ask again), then
 * onResult gets the whole map. onCancelled is called when the request ends without an answer.
 */
public abstract class PermissionCallback {
    public static final int GRANTED = 0, DENIED = 1, DENIED_FOREVER = 2;
    protected final HashMap<String, Integer> results = new HashMap<>();

    public void onPermissionResult(String permission, int state) {
        results.put(permission, state);
    }

    public abstract void onResult(HashMap results);

    public void onCancelled() {
    }

    public boolean isGranted(String permission) {
        Integer s = results.get(permission);
        return s == null ? PermissionManager.getInstance().hasPermission(com.galnono.android.FooApp.context, permission) : s == GRANTED;
    }

    public boolean isDenied(String permission) {
        Integer s = results.get(permission);
        return s != null && s != GRANTED;
    }

    public boolean isPermanentlyDenied(String permission) {
        Integer s = results.get(permission);
        return s != null && s == DENIED_FOREVER;
    }

    /** True when one of the permissions can now only be granted in the app settings. */
    public boolean isPermanentlyDenied(String[] permissions) {
        if (permissions != null) for (String p : permissions) if (isPermanentlyDenied(p)) return true;
        return false;
    }
}
