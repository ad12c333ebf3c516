/*
 * Full-screen activity that shows permission hints over an inflated AccessibilityGuideContainer.
 * With a non-zero DIALOG_HINT_TYPE it first shows a confirm-only dialog with the container hidden;
 * on dismiss, the hint type decides whether the container is revealed or the activity finishes.
 * Without a hint type, the first true boolean extra picks one container guide, and the activity
 * finishes early if that guide can't be shown. Tapping the container finishes, and in
 * accessibility mode onResume finishes once lock permission is held.
 */
package com.galnono.android.galnono.guide;

import app.util2.AndroidVersion;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import callback.DismissListener2;

import com.galnono.android.FooApp;
import com.galnono.android.AppSettings2;
import com.galnono.android.dialog.BaseDialog;
import com.galnono.android.fooclasses.BaseActivity;
import com.galnono.android.galnono.fvprocess.AccessibilityGuideContainer;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.accessibility.AccessServiceManager;
import app.theme.ThemeLayoutInflater;
import app.util2.PathUtils2;
import app.util2.DeviceUtils;
import app.util2.ResourceUtil;

public class GuideSysPermsWindowActivity extends BaseActivity {

    boolean accessibilityMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the app-wide flag recording that a guide was shown.
        FooApp.guideShown = true;
        accessibilityMode = getIntent().getBooleanExtra("ACCESSIBILITY", false);
        boolean miuiFloatingWindow = getIntent().getBooleanExtra("MIUI_FLOATING_WINDOW", false);
        boolean vivoPowerManager = getIntent().getBooleanExtra("VIVO_POWER_MANAGER", false);
        boolean vivoPowerManager2 = getIntent().getBooleanExtra("VIVO_POWER_MANAGER2", false);

        int dialogHintType = getIntent().getIntExtra("DIALOG_HINT_TYPE", 0);
        // Inflated in both branches, because the dismiss listener may reveal it later and it
        // always becomes the content view.
        AccessibilityGuideContainer container = (AccessibilityGuideContainer) ThemeLayoutInflater.from(this).inflate(R.layout.accessibility_permission_guide, null);
        if (dialogHintType != 0) {
            PermissionGuideView guideView = new PermissionGuideView(this, dialogHintType, getIntent().getBooleanExtra("show_safeguard_galnono", false), false);
            View contentView = guideView.getView();
            guideView.setConfirmText(ResourceUtil.getString(R.string.button_confirm));
            guideView.setConfirmButton(true, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            guideView.setCancelButton(false, null);
            // The confirm listener above reaches this dialog through the field, which is assigned
            // before any click can happen.
            dialog = new BaseDialog(this, null) {
                @Override
                public View getDialogView() {
                    return contentView;
                }
            };
            dialog.setDismissListener(new DismissListener2() {
                public void onDismiss() {
                    // 1: float window hint, 2: accessibility hint
                    if (dialogHintType == 1) {
                        try {
                            // Runs only on API 23+ and only while the key is absent. The key is
                            // written right after the check, so the flag bits and the user-info
                            // report happen once while it stays stored.
                            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.M
                                    && !AppSettings2.getInstance().hasKey("pms_req_float_window")) {
                                AppSettings2.getInstance().setBooleanPref("pms_req_float_window", true);
                                AppSettings2.getInstance().setFlagBits("guide_pms_flag", 536870912);
                                FooApp.guideCallback.onReportUserInfo();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (miuiFloatingWindow) {
                            container.setVisibility(View.VISIBLE);
                            // On a dev build, or when the container reports it could not show its
                            // guide, the activity closes instead.
                            if (DeviceUtils.isMiuiDevBuild() || !container.showMiuiPermissionGuide())
                                finish();
                        } else
                            finish();
                    } else if (dialogHintType == 2) {
                        container.setVisibility(View.VISIBLE);
                    } else
                        finish();
                }
            });
            dialog.show();

            // The container stays invisible behind the dialog until the dismiss listener sets it
            // visible.
            container.setVisibility(View.INVISIBLE);
        } else {
            // The extras are checked in order and only the first true one is used; with none true,
            // the container is shown as inflated.
            if (miuiFloatingWindow) {
                if (DeviceUtils.isMiuiDevBuild() || !container.showMiuiPermissionGuide()) {
                    finish();
                    return;
                }
            } else if (vivoPowerManager) {
                if (!container.showAppNameGuide()) {
                    finish();
                    return;
                }
            } else if (vivoPowerManager2) {
                if (!container.showVivoGuide()) {
                    finish();
                    return;
                }
            }
        }
        Window window = getWindow();
        // Lays content out behind the status and navigation bars and makes both bars transparent.
        // This is skipped only when an early return above has already finished the activity.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        );
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        setContentView(container);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private BaseDialog dialog;

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so returning to this screen with lock permission granted closes
        // the guide.
        if (accessibilityMode && AccessServiceManager.hasLockPermission(this))
            finish();
    }
}
