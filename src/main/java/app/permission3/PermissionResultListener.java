/*
 * Callbacks for a permission prompt: one runs when the permission is granted, one when the prompt
 * is dismissed.
 */
package app.permission3;

public interface PermissionResultListener {
    void onPermissionGranted();
    void onDismiss();
}
