package com.galnono.android;

import android.view.View;

/**
 * Accessibility-service side of window handling, held in FooApp.accessibilityHelper.
 */
public interface AccessibilityHelper {
    /** Whether the view is added as an accessibility overlay rather than a system window. */
    boolean shouldUseAccessibilityOverlay(View view);

    void onCloseSystemDialogs();
}
