package com.galnono.android.galnono.fvprocess;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.util2.AndroidUtils;
import app.util2.DeviceUtils;
import app.util2.DisplayUtil;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;

/**
 * Full-screen overlay window with a permission guide. It is dismissed by a tap anywhere or by the
 * back key.
 */
public class AccessibilityGuideContainer  extends FrameLayout {

    private boolean attached = false;
    private   WindowManager windowManager;
    private  WindowManager.LayoutParams layoutParams = null;
    private boolean initialized = false;

    public AccessibilityGuideContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs once, before the first add. It builds the window manager and layout params, and sets
     * the click-to-dismiss listener.
     */
    private void ensureInitialized() {
        if (initialized) {
            return;
        }
        windowManager = (WindowManager) FooApp.context.getSystemService(Context.WINDOW_SERVICE);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissGuide();
            }
        });

        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT),
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                PixelFormat.TRANSPARENT);

        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.x = 0;
        layoutParams.y = 0;
        // This replaces the TYPE_SYSTEM_ALERT-based type passed to the constructor above.
        layoutParams.type = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_PHONE);
        initialized = true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Reacting only to ACTION_DOWN dismisses once per press. The event still goes on to super.
        if (KeyEvent.KEYCODE_BACK == event.getKeyCode()
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            dismissGuide();
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * The attached flag makes repeated calls, or a call before any show, a no-op.
     */
    public void dismissGuide() {
        if (attached) {
            AndroidUtils.removeViewImmediateSafe(windowManager, this);
            attached = false;
        }
    }

    /**
     * Labels are read from the MIUI security center's own resources, so they match the text shown
     * there. Returns false if that package cannot be opened or any of the three strings is
     * missing. The second permission row is optional: it appears only when both its strings exist
     * and background start is not yet allowed. true is returned either way.
     */
    public boolean showMiuiPermissionGuide() {
        try {
            Context securityCenterContext = getContext().createPackageContext("com.lbe.security.miui", Context.CONTEXT_IGNORE_SECURITY);

            int subTitleResId = securityCenterContext.getResources().getIdentifier("permission_group_title_settings_related", "string", "com.lbe.security.miui");
            int enableItemResId = securityCenterContext.getResources().getIdentifier("HIPS_Perm_SystemAlert", "string", "com.lbe.security.miui");
            int tipsItemResId = securityCenterContext.getResources().getIdentifier("HIPS_Perm_SystemAlert_Desc", "string", "com.lbe.security.miui");

            if (subTitleResId == 0 || enableItemResId == 0 || tipsItemResId == 0) {
                return false;
            }

            TextView view = (TextView) findViewById(R.id.tv_sub_title);
            view.setText(securityCenterContext.getString(subTitleResId));

            TextView permissionName = (TextView) findViewById(R.id.tv_permission_name);
            permissionName.setText(securityCenterContext.getString(enableItemResId));

            TextView permissionDesc = (TextView) findViewById(R.id.tv_permission_desc);
            permissionDesc.setText(securityCenterContext.getString(tipsItemResId));

            enableItemResId = securityCenterContext.getResources().getIdentifier("HIPS_Perm_background_start_activity", "string", "com.lbe.security.miui");
            tipsItemResId = securityCenterContext.getResources().getIdentifier("HIPS_Perm_background_start_activity_Desc", "string", "com.lbe.security.miui");
            if (enableItemResId != 0 && tipsItemResId != 0 && !DeviceUtils.isMiuiBackgroundStartAllowed(getContext(), false)) {
                findViewById(R.id.permission2_layout).setVisibility(VISIBLE);

                permissionName = (TextView) findViewById(R.id.tv_permission_name2);
                permissionName.setText(securityCenterContext.getString(enableItemResId));

                permissionDesc = (TextView) findViewById(R.id.tv_permission_desc2);
                permissionDesc.setVisibility(VISIBLE);
                permissionDesc.setText(securityCenterContext.getString(tipsItemResId));
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Always returns true.
     */
    public boolean showAppNameGuide() {
        TextView view = (TextView) findViewById(R.id.tv_sub_title);
        view.setVisibility(GONE);

        View icon = findViewById(R.id.iv_galnono_icon);
        icon.setVisibility(VISIBLE);

        TextView permissionName = (TextView) findViewById(R.id.tv_permission_name);
        permissionName.setText(ResourceUtil.getString(R.string.app_name));

        View permissionDesc = findViewById(R.id.tv_permission_desc);
        permissionDesc.setVisibility(View.GONE);

        return true;
    }

    /**
     * Always returns true.
     */
    public boolean showVivoGuide() {
        TextView view = (TextView) findViewById(R.id.tv_sub_title);
        view.setTextColor(ResourceUtil.getColor2(R.color.black));
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        view.setText(ResourceUtil.getString(R.string.vivo_high_power_consumption) + "  >");

        View icon = findViewById(R.id.iv_galnono_icon);
        icon.setVisibility(VISIBLE);

        TextView permissionName = (TextView) findViewById(R.id.tv_permission_name);
        permissionName.setText(ResourceUtil.getString(R.string.app_name));

        View permissionDesc = findViewById(R.id.tv_permission_desc);
        permissionDesc.setVisibility(View.GONE);

        return true;
    }

    /**
     * attached is checked again inside the delayed task, so two delayed calls add the window only
     * once. A dismissGuide during the delay does not cancel the pending add.
     */
    public void showGuide(long delay) {
        if (!attached) {
            ensureInitialized();
            if(delay > 0) {
                FooApp.mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!attached) {
                            AndroidUtils.addViewToWindow(windowManager, AccessibilityGuideContainer.this, layoutParams);
                            attached = true;
                        }
                    }
                }, delay);
            } else {
                if (!attached) {
                    AndroidUtils.addViewToWindow(windowManager, AccessibilityGuideContainer.this, layoutParams);
                    attached = true;
                }
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        View guideView = findViewById(R.id.v_guide_view);
        // Shifts the guide view down by 16 dp.
        guideView.setTranslationY(ViewDimens.dpToPx(16));

        TextView permissionName = (TextView) findViewById(R.id.tv_permission_name);

        // The build flags pick the accessibility name. If neither flag is set, the layout's own
        // text stays.
        if (FooApp.context.getResources().getBoolean(R.bool.accessibility_service_enable))
            permissionName.setText(ResourceUtil.getString(R.string.galnono_accessibility));
        else if (FooApp.context.getResources().getBoolean(R.bool.accessibility_adv_service_enable))
            permissionName.setText(ResourceUtil.getString(R.string.galnono_accessibility_adv_name));

        // Vendor checks run in this order and the first match wins. Other devices keep the
        // layout's subtitle.
        if (DeviceUtils.isFlyme()) {
            TextView subTitle = findViewById(R.id.tv_sub_title);
            subTitle.setText(ResourceUtil.getString(R.string.flyme_accessibility) + " -> " + ResourceUtil.getString(R.string.services));
            subTitle.setTextColor(ResourceUtil.getColor2(R.color.text_dialog_content));
        } else if (DeviceUtils.isSamsung()) {
            TextView subTitle = findViewById(R.id.tv_sub_title);
            String imeiInfo = DeviceUtils.getSystemProperty("mdc.omc.config_version", "");
            // An OMC config version containing any of these region codes selects the non-global
            // menu text. An empty value falls through to the global text.
            if (imeiInfo.contains("CTC") || imeiInfo.contains("CHM") || imeiInfo.contains("CHU") ||
                    imeiInfo.contains("CHN") || imeiInfo.contains("CHC")) {
                subTitle.setText(ResourceUtil.getString(R.string.sumsung_accessibility_menu));
            } else {
                subTitle.setText(ResourceUtil.getString(R.string.sumsung_accessibility_menu_global));
            }
            subTitle.setTextColor(ResourceUtil.getColor2(R.color.text_dialog_content));
        } else if (DeviceUtils.isMiui()) {
            TextView subTitle = findViewById(R.id.tv_sub_title);
            subTitle.setText(ResourceUtil.getString(R.string.miui_accessibility_menu));
            subTitle.setTextColor(ResourceUtil.getColor2(R.color.text_dialog_content));
        } else if (DeviceUtils.isHarmonyOs()) {
            TextView subTitle = findViewById(R.id.tv_sub_title);
            subTitle.setText(ResourceUtil.getString(R.string.sumsung_accessibility_menu));
            subTitle.setTextColor(ResourceUtil.getColor2(R.color.text_dialog_content));
        }

        DisplayUtil.DisplayInfo displayInfo = DisplayUtil.getDisplayInfo(getContext());
        // The shorter screen side is used, so the content keeps the same width in landscape. It is
        // left unchanged if the reported size is 0.
        int width = Math.min(displayInfo.width, displayInfo.height);
        if (width > 0) {
            LinearLayout contentV = (LinearLayout) findViewById(R.id.v_content);
            contentV.getLayoutParams().width = width;
            contentV.requestLayout();
        }
    }
}
