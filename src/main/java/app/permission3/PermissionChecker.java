/*
 * Two checks a permission source implements, each taking a Context and returning a boolean.
 */
package app.permission3;

import android.content.Context;

public interface PermissionChecker {
    boolean checkAvailable(Context context);
    boolean checkPermission(Context context);
}
