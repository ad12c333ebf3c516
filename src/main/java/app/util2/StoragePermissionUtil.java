/*
 * Handles the all-files storage access permission of Android 11 and later, and reads or builds
 * Unix-style permission strings. When both the device and the target SDK are at Android 11 or
 * above, it checks whether the app is the external storage manager. It can show a dialog that
 * sends the user to the system settings page for that access, and it tracks whether the grant
 * changed between calls. The string helpers read a ten-character form with a leading type
 * character and build a nine-character form that uses underscores for unset bits.
 */
package app.util2;

import com.galnono.android.galnono.fvvideoplayer.R;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;

import app.model.TaskContext;
import com.galnono.android.FooApp;
import com.galnono.android.dialog.MessageDialog;
import callback.DismissListener2;

public abstract class StoragePermissionUtil {
    /**
     * Last recorded grant state; syncStorageAccessState sets it, and updateStorageAccessState
     * compares against it and updates it.
     */
    private static boolean manageStorageGranted;

    // Permission strings use the ten-character "drwxrwxrwx" layout; who selects owner (0), group (1) or other.
    public static boolean isExecutable(String perms, int who) {
        // A null or malformed string counts as executable, and the other read helpers use the same
        // permissive default.
        if (perms != null && perms.length() == 10) {
            char c = perms.charAt(who == 0 ? 3 : who == 1 ? 6 : 9);
            // Lower-case s and t mean the execute bit is set along with setuid, setgid or sticky.
            // For example, who 2 on -rwxr-x--t gives true, but on -rwxr-x--T it gives false.
            return c == 'x' || c == 's' || c == 't';
        }
        return true;
    }

    public static boolean isReadable(String perms, int who) {
        // Owner, group and other read bits sit at indexes 1, 4 and 7; isWritable reads the write
        // bits at 2, 5 and 8.
        return perms == null || perms.length() != 10 || perms.charAt(who == 0 ? 1 : who == 1 ? 4 : 7) == 'r';
    }

    public static boolean isWritable(String perms, int who) {
        return perms == null || perms.length() != 10 || perms.charAt(who == 0 ? 2 : who == 1 ? 5 : 8) == 'w';
    }

    /**
     * Shows a cancelable dialog and returns the same result as promptAllFilesAccessCancelable.
     */
    public static boolean promptAllFilesAccess(final TaskContext taskContext, final View.OnClickListener onClickListener, final DismissListener2 dismissListener2) {
        return promptAllFilesAccessCancelable(taskContext, onClickListener, dismissListener2, true);
    }

    /**
     * Returns true only when a dialog was shown, which happens on Android 11 or later with a
     * target SDK of at least 11 and the access not yet granted.
     */
    public static boolean promptAllFilesAccessCancelable(final TaskContext taskContext, final View.OnClickListener onClickListener, final DismissListener2 dismissListener2, boolean cancelable) {
        if (AndroidVersion.isAtLeastR() && FooApp.context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                return false;
            }
            final MessageDialog messageDialog = new MessageDialog(FooApp.context, FooApp.context.getString(R.string.action_hint), FooApp.context.getString(R.string.perms_need_open_hint) + " " + FooApp.context.getString(R.string.colon) + " " + FooApp.context.getString(R.string.all_file_access_permission), taskContext);
            messageDialog.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the all-files access settings page for this package, dismisses the
                    // dialog, then calls the caller's listener with the clicked view.
                    Intent intent = new Intent();
                    intent.setAction("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
                    intent.setData(Uri.fromParts("package", FooApp.context.getPackageName(), null));
                    AndroidUtils.startActivitySafe(FooApp.context, intent);
                    messageDialog.dismiss();
                    FooApp.WebWidgetHelper.setAnimated(true, true);
                    if (onClickListener != null) {
                        onClickListener.onClick(view);
                    }
                }
            });
            messageDialog.setCancelable(cancelable);
            messageDialog.setDismissListener(dismissListener2);
            messageDialog.show();
            LogUtil.logStackTrace();
            return true;
        }
        return false;
    }

    /**
     * Expects at least 12 flags. Indexes 0 to 8 are read, write and execute for owner, group and
     * other, and 9, 10 and 11 are setuid, setgid and sticky; a shorter array throws.
     */
    public static String toPermissionString(boolean[] flags) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 9; i++) {
            int position = i % 3;
            if (position == 0) {
                if (flags[i]) {
                    builder.append("r");
                } else {
                    builder.append("_");
                }
            } else if (position == 1) {
                if (flags[i]) {
                    builder.append("w");
                } else {
                    builder.append("_");
                }
            } else if (position == 2) {
                if (flags[i]) {
                    // A special bit replaces the execute letter: lower case when execute is also
                    // set, upper case when it is not.
                    if ((i == 2 && flags[9]) || (i == 5 && flags[10])) {
                        builder.append("s");
                    } else if (i == 8 && flags[11]) {
                        builder.append("t");
                    } else {
                        builder.append("x");
                    }
                } else if ((i == 2 && flags[9]) || (i == 5 && flags[10])) {
                    builder.append("S");
                } else if (i == 8 && flags[11]) {
                    builder.append("T");
                } else {
                    builder.append("_");
                }
            }
        }
        // The result has nine characters and no type prefix, so it is not the ten-character form
        // the read helpers parse; flags for rwxr-x--- plus setgid give rwxr_s___.
        return builder.toString();
    }

    public static boolean isGroupSetId(String perms) {
        // Index 6 is the group execute slot, and s or S there means setgid whether or not execute
        // is set. isOwnerSetId reads index 3 and isOtherSticky reads index 9 the same way.
        return perms == null || perms.length() != 10 || perms.charAt(6) == 's' || perms.charAt(6) == 'S';
    }

    /**
     * Returns true only when the grant differs from the last recorded state, and records the new
     * state. Below Android 11 or target SDK 11, it always returns false and leaves the state
     * alone.
     */
    public static boolean updateStorageAccessState() {
        if (AndroidVersion.isAtLeastR() && FooApp.context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.R) {
            boolean isExternalStorageManager = Environment.isExternalStorageManager();
            if (manageStorageGranted != isExternalStorageManager) {
                manageStorageGranted = isExternalStorageManager;
                return true;
            }
        }
        return false;
    }

    public static boolean needsAllFilesAccess() {
        // False on older platforms or targets, where this permission check does not apply.
        return AndroidVersion.isAtLeastR() && FooApp.context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager();
    }

    public static boolean isOtherSticky(String perms) {
        return perms == null || perms.length() != 10 || perms.charAt(9) == 'T' || perms.charAt(9) == 't';
    }

    public static boolean isOwnerSetId(String perms) {
        return perms == null || perms.length() != 10 || perms.charAt(3) == 's' || perms.charAt(3) == 'S';
    }

    public static void syncStorageAccessState() {
        // Records the current grant as the baseline for updateStorageAccessState; on older
        // platforms or targets it is recorded as granted.
        manageStorageGranted = !needsAllFilesAccess();
    }
}
