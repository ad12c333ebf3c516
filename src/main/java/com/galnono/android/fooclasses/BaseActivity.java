/*
 * Base activity that sends resource lookups and layout inflation through the theme layer whenever
 * themeEnable returns true, which it does unless a subclass overrides it. It also holds a static
 * Runnable that builds and shows a permission explanation dialog from the application-wide
 * context, so the dialog can be posted without an activity instance.
 */
package com.galnono.android.fooclasses;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.galnono.android.FooApp;

import app.permission2.PermissionRequestDialog;
import app.theme.ThemeLayoutInflater;
import app.theme.ThemeResources;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import com.galnono.android.galnono.fvvideoplayer.R;

public abstract class BaseActivity extends Activity {
    protected static final int TIMEOUT_START_APP = 2000;

    @Override
    public Resources getResources() {
        if (themeEnable()) {
            return ThemeResources.wrap(super.getResources());
        } else {
            return super.getResources();
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        if (themeEnable()) {
            // The layout is inflated by the theme inflater with a null parent, and the resulting
            // view goes to the plain setContentView(View).
            super.setContentView(ThemeLayoutInflater.from(this).inflate(layoutResID, null));
        } else {
            super.setContentView(layoutResID);
        }
    }

    /**
     * Hook for subclasses: returning false makes getResources and setContentView fall back to the
     * platform behavior.
     */
    public boolean themeEnable() {
        return true;
    }

    /**
     * Static, so any component can post it. It uses FooApp.context instead of an activity, and any
     * exception thrown while building or showing the dialog is caught and printed.
     */
    protected static Runnable showPermissionRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                LogUtil.logError("FVActivity", "#######show permisison dialog");
                final Context ctx = FooApp.context;
                final Drawable icon = ResourceUtil.getDrawable(R.drawable.guideline_notification);
                final String title = ResourceUtil.getString(StringResources.permission_miui_start_in_background);
                final String desc = ResourceUtil.getFormattedString(StringResources.permission_miui_start_in_background_feature, ResourceUtil.getString(StringResources.app_name));
                final PermissionRequestDialog dialog = new PermissionRequestDialog(ctx, icon, title, desc, null, null);
                dialog.setUsedForVisibility(View.GONE);
                // The dismiss listener is cleared before dismissing, so that listener does not run
                // when the user confirms.
                dialog.setPositiveButton(ResourceUtil.getString(StringResources.button_confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.setDismissListener(null);
                        dialog.dismiss();
                    }
                });
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
