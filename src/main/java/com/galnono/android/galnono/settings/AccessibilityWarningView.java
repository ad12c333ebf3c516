/*
 * Shows a warning icon while the accessibility lock permission is missing, and lets the user tap
 * it to ask for that permission. Subclasses call refresh(), which recomputes granted from the
 * permission check or the "accessibility_disabled" setting and then updates the icon. The icon is
 * found in onFinishInflate, so a refresh before inflation only updates granted.
 */
package com.galnono.android.galnono.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.FooInternalUI;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.guide.PermissionRequestActivity;

import app.accessibility.AccessServiceManager;
import app.picker.Refreshable;

public abstract class AccessibilityWarningView extends FooInternalUI implements Refreshable {

    /**
     * Starts true so the view counts as permitted until refresh() has run.
     */
    protected boolean granted = true;
    private View warningView;

    public AccessibilityWarningView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void refresh() {

        boolean hasPermission = AccessServiceManager.hasLockPermission(FooApp.context) 
                || AppSettings2.getInstance().getBoolean("accessibility_disabled", false);

        granted = hasPermission;

        // update only when the warning's current visibility does not match the state
        if (warningView != null && granted != (warningView.getVisibility() != View.VISIBLE)) {
            warningView.setVisibility(granted || FooApp.hideAccessWarning ? View.GONE : View.VISIBLE);
            // The listener is attached only when permission is missing, so a tap on the icon
            // starts the request flow.
            if (!granted) {
                warningView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestPermission();
                    }
                });
            }
        }
    }

    /**
     * Launches the permission request activity, then tells the main UI service to switch to icon
     * mode; subclasses may override this.
     */
    protected void requestPermission() {
        PermissionRequestActivity.startPermissionActivity(getContext(), null, Boolean.FALSE, 4, true);

        FVMainUIService.getInstance().switchToIconMode(true, true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        warningView = findViewById(R.id.iv_warning);
    }
}
