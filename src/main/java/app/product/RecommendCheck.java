/*
 * Requires a check when ProductUtils' build check is false, or once 48 hours have passed since the
 * stored timestamp; a missing timestamp counts as now.
 */
package app.product;

import com.galnono.android.AppSettings2;
import com.galnono.android.ProductUtils;

public abstract class RecommendCheck {
    public static boolean needsCheck() {
        return !ProductUtils.isHuaweiBuild() ||
                System.currentTimeMillis() - AppSettings2.getInstance().getLongPref("recomm_check_timestamp", System.currentTimeMillis()) >= 1000*60*60*48;
    }
}
