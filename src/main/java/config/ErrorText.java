package config;

import app.util2.ResourceUtil;

import com.galnono.android.galnono.fvvideoplayer.R;

/**
 * Why an action of the floating icon could not run. GalnoNoService.showError passes the action
 * code that failed, or 12 (text recognition failed), 15 (capture goes through the accessibility
 * service) or 2 (not supported here).
 */
public class ErrorText {
    public static String getErrorMessage(int code) {
        if (code == 12) return ResourceUtil.getString(R.string.ocr_data_load_error);
        if (code == 15) return ResourceUtil.getString(R.string.ocr_authorize_accessibility_permission);
        if (code == 2) return ResourceUtil.getString(R.string.msg_operation_unsupported);
        // The other codes are actions that run through the accessibility service.
        return ResourceUtil.getString(R.string.gesture_error_for_requirement) + " " + ResourceUtil.getString(R.string.galnono_accessibility);
    }
}
