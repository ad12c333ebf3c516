/*
 * Builds and drives the start-side navigation drawer of the main UI. The constructor looks up
 * every row, hides rows by build flags and settings, and wires click handlers that close the
 * drawer and hand work to GalnoNoMainUI, FVMainUIService or a dialog. The drawer listener and the
 * lifecycle callbacks keep several views in step with AppSettings2 while the drawer is shown: the
 * settings warning, the recommend badge, the night-mode icon and the window-mode label. Choosing a
 * window mode goes through applyGalnoNoMode or restartWithMode, which store the mode and relaunch
 * the app or its service, several paths ending the process. openDrawer registers the lifecycle
 * callbacks, and closeDrawer or onDrawerClosed removes them, under the same flag and API-level
 * test.
 */
package com.galnono.android.galnono;

import app.model.FloatWindowManager;
import app.util2.AndroidVersion;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import callback.DataCallback;
import callback.DismissListener2;

import account.AccountHelper;

import app.accessibility.AccessServiceManager;
import app.accessibility.PermissionUtils;

import app.model.FloatWindow;
import app.picker.Refreshable;
import app.product.GalnonoProduct;
import app.product.RecommendCheck;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.BinaryBundle;
import app.util2.DeviceUtils;
import app.util2.DisplayUtil;
import app.util2.FreeFormUtils;
import app.util2.HttpUtils;
import app.util2.LogUtil;
import app.util2.NetworkUtil;
import app.util2.PackageUtils;
import app.util2.ResourceUtil;
import app.util2.ThemeColorMap;
import app.util2.ToastUtils;
import app.util2.TypedMap;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.dialog.BaseDialog;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.fooclasses.FVDrawerLayout;
import com.galnono.android.galnono.fvprocess.GalnoNoService;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.guide.GestureGuideDialog;
import com.galnono.android.galnono.recommend.RecommendUI;
import com.galnono.android.galnono.settings.FooSettingThemeList;

import galnono.ads.AdConfigManager;

import image.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import wechat.auth.CloudAccount;
import wechat.auth.WxLogin;

public class DrawerMenuUI implements View.OnClickListener, Refreshable {
    /**
     * Used for the access checks, the network check, the rating and guide dialogs, and inflating
     * the recommend and honors screens. The mode and restart dialogs use FooApp.context instead.
     */
    private Context context;
    /**
     * All views are looked up before any listener can use them. refreshGalnoNoMode runs last
     * because it needs the mode views assigned above it.
     */
    protected DrawerMenuUI(Context context, GalnoNoMainUI mainUI, FVDrawerLayout drawerLayout, View v, int widht, int height) {
        this.context = context;
        this.mainUI = mainUI;
        this.drawerLayout = drawerLayout;
        drawerView = v;
        // Registers v as the start drawer of the FVDrawerLayout. The listener further down reacts
        // only to events whose drawer view is this same v.
        drawerLayout.setStartDrawerObject(v);
        honorsView = v.findViewById(R.id.v_honors);

        settingsView = v.findViewById(R.id.layout_settings);
        themeView = v.findViewById(R.id.layout_theme);
        nightModeView = v.findViewById(R.id.layout_night_mode);
        nightModeIconView = v.findViewById(R.id.iv_night_mode);
        // The chosen drawable id is cached in nightModeRes so the drawer-open check can skip
        // setImageResource when nothing changed.
        nightModeRes = resolveNightModeIcon();
        nightModeIconView.setImageResource(nightModeRes);
        nightModeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The runnable handed to the dark-mode dialog re-reads the night settings and
                // redraws the icon from them.
                FooSettingThemeList.showDarkModeDialog(FloatWindowManager.getWindowOf(view), new Runnable() {
                    @Override
                    public void run() {
                        nightModeRes = resolveNightModeIcon();
                        nightModeIconView.setImageResource(nightModeRes);
                    }
                }, false, true);
            }
        });
        warningView = settingsView.findViewById(R.id.iv_warning);

        // The guide, demo and game rows all route to onClick. Demo and game get theme-tinted
        // backgrounds but are hidden just below, so only the guide row can be tapped, and the lite
        // build hides that row too.
        View testH = v.findViewById(R.id.v_guide);
        CircleImageView testH2 = v.findViewById(R.id.v_demo);
        testH2.setEnableThemeBitmapBg(true);
        testH2.setBgByTheme(true, ThemeColorMap.getThemeColor(R.drawable.home_video));
        CircleImageView testH3 = v.findViewById(R.id.v_game);
        testH3.setEnableThemeBitmapBg(true);
        testH3.setBgByTheme(true, ThemeColorMap.getThemeColor(R.drawable.home_game));

        testH2.setVisibility(View.GONE);
        testH3.setVisibility(View.GONE);

        if (FooApp.isFvLite) {
            testH.setVisibility(View.GONE);
        }
        if (!FooApp.showHonors) {
            honorsView.setVisibility(View.GONE);
        }

        faqView = v.findViewById(R.id.v_faq);


        settingsView.setOnClickListener(this);
        themeView.setOnClickListener(this);

        testH.setOnClickListener(this);

        // The FAQ row keeps its listener but starts hidden. The translate row is hidden and gets
        // no listener here, though onClick still has a branch for its id.
        faqView.setVisibility(View.GONE);
        faqView.setOnClickListener(this);
        View translateView = v.findViewById(R.id.v_translate);
        translateView.setVisibility(View.GONE);

        testH2.setOnClickListener(this);
        testH3.setOnClickListener(this);
        honorsView.setOnClickListener(this);

        v.findViewById(R.id.v_exit).setOnClickListener(this);

        accountNameView = (TextView) v.findViewById(R.id.tv_account_name);
        accountHeadView = (ImageView) v.findViewById(R.id.iv_account_head);
        // Shared by the avatar and the account-name row. The lite build, or a failed lse_account
        // access check, makes the tap do nothing; otherwise the login dialog opens and the name
        // and avatar are reloaded once it returns data.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (FooApp.isFvLite || !AndroidUtils.checkAccess(context, "lse_account", true)) {
                    return;
                }
                AccountHelper.showLoginDialog(FloatWindowManager.getUICreatorOf(view), new DataCallback() {
                    @Override
                    public void onData(Object data, Object extra) {
                        refreshAccountInfo();
                    }
                });
            }
        };
        accountHeadView.setOnClickListener(clickListener);
        v.findViewById(R.id.v_account_name).setOnClickListener(clickListener);
        // The lite build keeps the toolbar "more" slot's space but makes it invisible.
        if (FooApp.isFvLite) {
            v.findViewById(R.id.v_toolbar_more).setVisibility(View.INVISIBLE);
        }
        recommendView = v.findViewById(R.id.v_recommend);
        recommendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The settings warning is refreshed first. The recommend screen is then attached
                // to the main window at the tapped view, and the drawer closes without animation.
                refresh();
                RecommendUI ui = (RecommendUI) ThemeLayoutInflater.from(context).inflate(R.layout.recommend, null);
                FVMainUIService.getInstance().mainWindow.attachInternalUI(ui, v);
                closeDrawer(false);
                // While the badge is still showing, the tap records recomm_hint_shown, reports an
                // ad shown to AdConfigManager, hides the badge and refreshes the main view, so
                // later opens keep the badge hidden.
                if (recommendWarningView.getVisibility() != View.GONE) {
                    AppSettings2.getInstance().setBooleanPref("recomm_hint_shown", true);
                    AdConfigManager.getInstance().onAdShown(0);
                    recommendWarningView.setVisibility(View.GONE);
                    FVMainUIService.getInstance().mainView.refresh();
                }
            }
        });
        // The row is hidden in e-ink mode, for one named build channel, and whenever
        // RecommendCheck reports that no check is needed.
        if (AppSettings2.getInstance().isEInkMode() || FooApp.channel.equalsIgnoreCase("vivo") || !RecommendCheck.needsCheck()) {
            recommendView.setVisibility(View.GONE);
        }
        // The recommend listener above reads this field. It is assigned here, before any tap could
        // run that listener.
        recommendWarningView = v.findViewById(R.id.iv_warning_recommend);
        updateRecommendWarning();

        supportView = v.findViewById(R.id.v_support);
        // The support row, which opens RatingDialog, is shown only when PackageUtils reports the
        // store package installed.
        if (PackageUtils.isGooglePlayInstalled(context)) {
            supportView.setVisibility(View.VISIBLE);
            supportView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new RatingDialog(context, FloatWindowManager.getUICreatorOf(view)).show();
                }
            });
        } else {
            supportView.setVisibility(View.GONE);
        }
        // Sizes the drawer before the account row is filled. refreshAccountInfo posts its work, so
        // the name and avatar update on a later pass of the main handler.
        adjustDrawerWidth(widht, height);
        refreshAccountInfo();

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Each open of this drawer re-reads the lock-permission warning, the recommend
                // hint and the night-mode icon. The icon is reset only when the resolved drawable
                // differs from the cached one.
                if (drawerView  == v) {
                    refresh();
                    updateRecommendWarning();
                    int nm = resolveNightModeIcon();
                    if (nightModeRes != nm) {
                        nightModeRes = nm;
                        nightModeIconView.setImageResource(nightModeRes);
                    }
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Mirrors closeDrawer: it removes the callbacks that openDrawer registered, using
                // the same restart flag and API-level test, and covers closes that do not go
                // through closeDrawer.
                if (drawerView == v && !FooApp.restartSupported && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.N) {
                    ((Application) FooApp.context).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        galnonoModeText = (TextView) v.findViewById(R.id.tv_galnono_mode);
        galnonoModeIconView = (ImageView) v.findViewById(R.id.iv_galnono_mode);
        galnonoModeView = v.findViewById(R.id.layout_galnono_mode);
        // Window-mode picker. Index 0 is floating window, 1 is normal activity, and 2 is normal
        // activity in freeform, which is listed only on API 24 and up. The tapped index becomes
        // the stored galnonoMode value.
        galnonoModeView.setOnClickListener(view -> {
            ChoiceDialog dialog = new ChoiceDialog(FooApp.context, FloatWindowManager.getUICreatorOf(galnonoModeText));
            List<String> nameList = new ArrayList<>();
            nameList.add(ResourceUtil.getString(R.string.floating_window_mode));
            nameList.add(ResourceUtil.getString(R.string.normal_activity_mode));
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.N)
                nameList.add(ResourceUtil.getString(R.string.normal_activity_mode) + " - " + ResourceUtil.getString(R.string.freeform));
            int currentMode = AppSettings2.getInstance().getGalnonoMode();
            // The interceptor returns false on the paths where it handles the tap itself, and true
            // otherwise.
            dialog.setItemClickInterceptor((index, extra) -> {
                if (index == 0) {
                    // In the video player and lite builds, choosing floating mode launches the
                    // separate com.galnono.android.galnono package through GalnonoProduct and
                    // closes the picker instead of switching mode.
                    if (FooApp.isFvVideoPlayer || FooApp.isFvLite) {
                        GalnonoProduct fv = new GalnonoProduct(ResourceUtil.getString(R.string.app_name_fv), "com.galnono.android.galnono",
                                AndroidUtils.getMarketUrl("com.galnono.android.galnono"), ResourceUtil.getBitmap(R.drawable.foo_main_fv), true, 0);
                        fv.launch();
                        dialog.dismiss();
                        return false;
                    }
                }
                // Freeform chosen on a device without freeform support. With
                // WRITE_SECURE_SETTINGS, the two global settings are written and the choice goes
                // on; without it, a non-cancelable message shows the grant command.
                if (index == 2 && !FreeFormUtils.isFreeformSupported(FooApp.context)) {
                    if (PermissionUtils.hasWriteSecureSettings()) {
                        Settings.Global.putInt(FooApp.context.getContentResolver(), "enable_freeform_support", 1);
                        Settings.Global.putInt(FooApp.context.getContentResolver(), "force_resizable_activities", 1);
                    } else {
                        // the permission can only be granted over adb, so show the command
                        String adbCommand = "adb -d shell pm grant " + FooApp.context.getPackageName() + " " + "android.permission.WRITE_SECURE_SETTINGS";
                        String adbMsg = ResourceUtil.getString(R.string.support_freeform_window)+"\n"+adbCommand;
                        MessageDialog msgDialog = new MessageDialog(
                                FooApp.context,
                                ResourceUtil.getString(R.string.permission),
                                adbMsg,
                                FloatWindowManager.getUICreatorOf(galnonoModeText)
                        );
                        msgDialog.setCancelable(false);
                        // Confirm re-checks the permission, since the grant may have been made
                        // while the message was up. Only then are the settings written and mode 2
                        // applied; either way the message closes.
                        msgDialog.setPositiveButton(R.string.button_confirm, vi -> {
                            if (PermissionUtils.hasWriteSecureSettings()) {
                                Settings.Global.putInt(FooApp.context.getContentResolver(), "enable_freeform_support", 1);
                                Settings.Global.putInt(FooApp.context.getContentResolver(), "force_resizable_activities", 1);
                                applyGalnoNoMode(index);
                            }
                            msgDialog.dismiss();
                        });
                        msgDialog.show();
                        return false;
                    }
                }
                return true;
            });
            // currentMode was read when the picker opened. Picking that same entry only closes the
            // dialog; any other entry goes to applyGalnoNoMode.
            dialog.setSingleChoiceItems(nameList, currentMode, (dialog1, which) -> {
                if (currentMode != which) {
                    applyGalnoNoMode(which);
                }
                dialog.dismiss();
            });
            dialog.show();
        });

        restartView = v.findViewById(R.id.v_restart);
        // The row is shown only when FooApp.restartSupported is set. Confirm shuts down
        // FVMainUIService with true, and cancel just closes the message.
        restartView.setVisibility(FooApp.restartSupported ? View.VISIBLE : View.GONE);
        restartView.setOnClickListener(view -> {
            MessageDialog dlg = new MessageDialog(FooApp.context, ResourceUtil.getString(R.string.action_hint), ResourceUtil.getString(R.string.restart_hint_msg), FloatWindowManager.getUICreatorOf(restartView));
            dlg.setNegativeButton(R.string.button_cancel, view1 -> {
                dlg.dismiss();
            });
            dlg.setPositiveButton(R.string.button_confirm, view12 -> {
                FVMainUIService.getInstance().shutdown(true);
            });
            dlg.show();
        });

        refreshGalnoNoMode();
    }

    /**
     * Picks one of six icons. Following the system wins over auto, which wins over manual, and
     * within each case night_m chooses the on or off drawable. With all three keys unset, the
     * result is toolbar_night_off.
     */
    private int resolveNightModeIcon() {
        int nightMode;
        if (AppSettings2.getInstance().getBoolean("night_m_follow_system", false)) {
            if (AppSettings2.getInstance().getBoolean("night_m", false)) {
                nightMode = R.drawable.toolbar_night_system_on;
            } else {
                nightMode = R.drawable.toolbar_night_system;
            }
        } else if (AppSettings2.getInstance().getBoolean("night_m_auto", false)) {
            if (AppSettings2.getInstance().getBoolean("night_m", false)) {
                nightMode = R.drawable.toolbar_night_on_auto;
            } else {
                nightMode = R.drawable.toolbar_night_off_auto;
            }
        } else {
            if (AppSettings2.getInstance().getBoolean("night_m", false)) {
                nightMode = R.drawable.toolbar_night_on;
            } else {
                nightMode = R.drawable.toolbar_night_off;
            }
        }
        return nightMode;
    }



    /**
     * Returns false for a null activity or below API 24, and true in multi-window mode. Otherwise
     * it compares the default display's metrics width with DisplayUtil's width: 720 against 1080
     * gives true, 1080 against 1080 gives false. outRect is only logged.
     */
    public static boolean isNarrowWindow(Activity activity) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return false;
        if (activity.isInMultiWindowMode()) return true;
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics realDm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(realDm);
        Rect outRect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
        DisplayUtil.DisplayInfo dr = DisplayUtil.getDisplayInfo(activity);
        LogUtil.logError("NAVILeftAccess", "bounds = " + outRect + " displayMetrics = " + realDm + " screen with " + dr.width);

        if (realDm.widthPixels < dr.width) return true;
        return false;
    }

    @Override
    public void refresh() {
        warningView.setVisibility(!FooApp.isFvLite && !AccessServiceManager.hasLockPermission(FooApp.context) && !AppSettings2.getInstance().getBoolean("accessibility_disabled", false) ? View.VISIBLE : View.GONE);
    }

    /**
     * The badge stays visible until the recommend click sets recomm_hint_shown.
     */
    private void updateRecommendWarning() {
        boolean shown = AppSettings2.getInstance().getBoolean("recomm_hint_shown", false);
        recommendWarningView.setVisibility(shown ? View.GONE : View.VISIBLE);
    }

    /**
     * Relaunches the launcher activity of the current build, FVVideoPlayerActivity in the video
     * player and FVFileActivity otherwise. Activity options are built only where freeform is
     * supported: mode 2 asks for the freeform bounds, and other modes pass true with no bounds.
     * Any exception is printed and swallowed.
     */
    private void restartWithMode(int mode) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setClass(FooApp.context,
                    FooApp.isFvVideoPlayer ? FVVideoPlayerActivity.class : FVFileActivity.class);

            boolean freeformEnable = FreeFormUtils.isFreeformSupported(FooApp.context);
            Bundle extras = null;
            if (freeformEnable) {
                if (mode == 2) {
                    extras = FreeFormUtils.makeActivityOptions(
                            false,
                            FreeFormUtils.getFreeFormBounds()).toBundle();
                } else {
                    extras = FreeFormUtils.makeActivityOptions(true, null).toBundle();
                }
            }
            // A final copy is needed because extras is reassigned above, and the confirm lambda
            // can capture only effectively final locals.
            final Bundle extras_ = extras;

            // Freeform applies at once. The mode is committed before the launch, the new task also
            // clears the old one unless the DeviceUtils device check matches, and the process is
            // not ended.
            if (mode == 2) {

                AppSettings2.getInstance().setIntPref("galnonoMode", mode);
                AppSettings2.getInstance().commit();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (!DeviceUtils.isMiui())
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                FooApp.context.startActivity(intent, extras);
                return;
            }
            // Any other mode needs a manual restart. Confirm stores the mode, starts the activity
            // and ends the process with System.exit; cancel changes nothing.
            MessageDialog dlg = new MessageDialog(FooApp.context, ResourceUtil.getString(R.string.action_hint), ResourceUtil.getString(R.string.need_manually_restart_msg), FloatWindowManager.getUICreatorOf(galnonoModeText));
            dlg.setNegativeButton(R.string.button_cancel, view -> {
                dlg.dismiss();
            });
            dlg.setPositiveButton(R.string.button_confirm, view -> {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppSettings2.getInstance().setIntPref("galnonoMode", mode);
                AppSettings2.getInstance().commit();
                FooApp.context.startActivity(intent, extras_);
                System.exit(0);
            });
            dlg.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The video player and lite builds relaunch their activity through restartWithMode. The other
     * builds ask for confirmation, then start GalnoNoService with show_main_ui, commit the mode
     * and exit. The service start and the commit must both come before System.exit, which ends the
     * process.
     */
    private void applyGalnoNoMode(int mode) {
        if (FooApp.isFvVideoPlayer || FooApp.isFvLite) {
            restartWithMode(mode);
            return;
        }
        MessageDialog dlg = new MessageDialog(FooApp.context, ResourceUtil.getString(R.string.action_hint), ResourceUtil.getString(R.string.need_restart_msg), FloatWindowManager.getUICreatorOf(galnonoModeText));
        dlg.setNegativeButton(R.string.button_cancel, view -> {
            dlg.dismiss();
        });
        dlg.setPositiveButton(R.string.button_confirm, view -> {
            Intent intent = new Intent(FooApp.context, GalnoNoService.class);
            intent.putExtra("show_main_ui", true);
            FooApp.context.startService(intent);
            AppSettings2.getInstance().setIntPref("galnonoMode", mode);
            AppSettings2.getInstance().commit();
            System.exit(0);
        });
        dlg.show();
    }


    @Override
    public void onClick(View v) {
        // The settings id is tested in its own if, so the else-if chain below finds no match for
        // it. Settings needs the lse_setting access check, fires action 74 when an actionHandler
        // exists, and opens showSettingsAt with 100; theme passes 600 instead.
        if (v.getId() == R.id.layout_settings) {
            if (!AndroidUtils.checkAccess(context, "lse_setting", true)) return;
            closeDrawer(false);
            if (FooApp.actionHandler != null) {
                FooApp.actionHandler.performAction(74);
            }
            mainUI.showSettingsAt(false, false, 100, v);
        }

        if (v.getId() == R.id.layout_theme) {
            closeDrawer(false);
            mainUI.showSettingsAt(false, false, 600, v);
        } else if (v.getId() == R.id.v_faq) {
            openFaq();
        } else if (v.getId() == R.id.v_translate) {
            // Opens the web plugin at the project's translation page, with the drawer closed
            // first.
            closeDrawerIfAllowed();
            TypedMap params = new TypedMap();
            params.putValue("url", "https://crowdin.com/project/galnono");
            mainUI.openPlugin("web", params);
        } else if (v.getId() == R.id.v_honors) {
            // Honors needs the lse_honors access check. Dismissing the honors screen updates the
            // home view.
            if (AndroidUtils.checkAccess(context, "lse_honors", true)) {
                closeDrawerIfAllowed();
                FooHonorUI honorUI = (FooHonorUI) ThemeLayoutInflater.from(context).inflate(R.layout.foo_honors, null);
                honorUI.setupViews();
                honorUI.addDismissListener(new DismissListener2() {
                    @Override
                    public void onDismiss() {
                        mainUI.updateHome();

                    }
                });
                FVMainUIService.getInstance().mainWindow.attachInternalUI(honorUI, v);
            }
        } else if (v.getId() == R.id.v_exit) {
            // Closes the drawer and requests the main UI with both flags false. In the lite build
            // with a window plugin, it also reports interaction as off.
            closeDrawerIfAllowed();
            mainUI.requestMainUi(false, false);
            if (FooApp.isFvLite && FooApp.windowPlugin != null) {
                FooApp.windowPlugin.onInteractionChanged(false);
            }
        } else if (v.getId() == R.id.v_demo || v.getId() == R.id.v_guide) {
            // The tapped view's float window, if there is one, gets gravity 1 before the gesture
            // guide shows and is paused when the guide is dismissed.
            FloatWindow float_view = FloatWindowManager.getWindowOf(v);
            if (float_view != null) float_view.setWindowGravity(1);

            BaseDialog dlg = new GestureGuideDialog(context, FloatWindowManager.getUICreatorOf(v));
            dlg.setDismissListener(() -> {
                if (float_view != null) {
                    float_view.onPause();
                }
            });
            dlg.show();

        } else if (v.getId() == R.id.v_game) {
            closeDrawer(false);
            mainUI.openPlugin("smash", null);
        }
    }

    /**
     * Fetches the FAQ address on a background thread and opens it in the web plugin. Without a
     * network, a toast shows and no request starts. While a request is in flight, loaderThread is
     * non-null and further taps are ignored.
     */
    private void openFaq() {
        if (!NetworkUtil.isNetworkConnected(context)) {
            ToastUtils.show(R.string.network_error, Toast.LENGTH_LONG);
            return;
        }
        if (loaderThread != null)
            return;
        loaderThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    BinaryBundle param = new BinaryBundle();
                    AndroidUtils.fillDeviceInfo(param);
                    param.putString("action", "faq");
                    param.putString("device", android.os.Build.DEVICE);
                    param.putString("model", android.os.Build.MODEL);
                    param.putString("manufacturer", android.os.Build.MANUFACTURER);
                    param.putString("brand", Build.BRAND);
                    param.putString("lang", Locale.getDefault().getLanguage());

                    // Posts the encoded device bundle to StoragePaths.checkUrl. A null reply opens
                    // nothing, and exceptions are only printed.
                    final String url = HttpUtils.postForString(StoragePaths.checkUrl, param.toBytes());
                    if (url != null) {
                        // This runs on the loader thread, so the drawer and plugin calls are
                        // posted to the main handler.
                        FooApp.mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                closeDrawerIfAllowed();
                                TypedMap params = new TypedMap();
                                params.putValue("url", url);
                                params.putValue("web_is_faq", true);
                                mainUI.openPlugin("web", params);
                            }
                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Cleared in finally, so a failed or empty request still lets the next tap
                    // start a new one.
                    loaderThread = null;
                }
            }

        });
        loaderThread.start();
    }

    /**
     * Sets the drawer width to four fifths of the smaller of the window width and the device's
     * short side. The window width is the given width, or the default display's metrics width when
     * width is 0 or less; height is unused. Example: a 1080 by 2340 device gives w 1080 and
     * minOffset 864; a 600-pixel window gives 480, while a 1200-pixel one stays at 864.
     */
    public void adjustDrawerWidth(int width, int height) {
        int realW;
        if (width > 0)
            realW = width;
        else {
            WindowManager windowManager = (WindowManager) FooApp.context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(dm);
            realW = dm.widthPixels;
        }

        DisplayUtil.DisplayInfo dr = DisplayUtil.getDisplayInfo(FooApp.context);

        int w = Math.min(dr.width, dr.height);
        int minOffset = w * 4 / 5;
        int moveOffsetLeft = minOffset;
        if (realW < w) {
            moveOffsetLeft = realW * 4 / 5;
        }

        LogUtil.logError("NAVILeftAccess", "moveOffsetLeft="+moveOffsetLeft+" mainUIWidth="+width+" windowWidth="+realW+" deviceWidth="+w+" minOffset="+minOffset);

        DrawerLayout.LayoutParams lp = (DrawerLayout.LayoutParams) drawerView.getLayoutParams();
        lp.width = moveOffsetLeft;
        // Only an open drawer is re-laid out here. A closed drawer picks up the new width at its
        // next layout.
        if (isDrawerOpen()) {
            drawerView.requestLayout();
        }
    }

    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(Gravity.START);
    }

    /**
     * Posted to the handler so the views are touched on its thread. An empty nickname keeps the
     * current text. A type 2 account shows its avatar only when unionId and nickname are both present.
     */
    public void refreshAccountInfo() {
        FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AccountHelper.AccountInfo account = AccountHelper.loadAccount(false);

                if (account != null) {
                    if (!AndroidUtils.isEmpty(account.nickname))
                        accountNameView.setText(account.nickname);

                    // Type 1 always shows the default avatar, and type 2 loads headImgUrl from
                    // WxLogin's userInfo. Any other type leaves the avatar as it was.
                    if (account.type == 1) {
                        accountHeadView.setImageResource(R.drawable.access_ic_account);
                    } else if (account.type == 2) {
                        CloudAccount na = WxLogin.getInstance().userInfo;
                        if (na != null && na.unionId != null && na.nickname != null) {
                            ImageLoader.displayImage(na.headImgUrl, accountHeadView);
                        }
                    }
                } else {
                    // With no saved account, the row goes back to the app name and the default
                    // avatar, replacing any earlier login display.
                    accountNameView.setText(R.string.app_name);
                    accountHeadView.setImageResource(R.drawable.access_ic_account);
                }
            }
        });
    }

    /**
     * Opens without animation in e-ink mode. Where restart is not supported, on API 24 and up, it
     * also registers lifecycleCallbacks, so each resumed activity refreshes the mode label while
     * the drawer is open.
     */
    public void openDrawer() {

        drawerLayout.openDrawer(Gravity.START, !AppSettings2.getInstance().isEInkMode());
        if (!FooApp.restartSupported && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.N) {
            Application app = (Application) FooApp.context;
            app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }

    /**
     * Disabled means locked closed, so the user cannot open the drawer by gesture. Enabling
     * unlocks the start edge again.
     */
    public void setDrawerEnabled(boolean enabled) {
        if (enabled) drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
        else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
        }
    }

    /**
     * Example: in the video player with galnonoMode 2 while the current activity is not narrow, m
     * becomes 1 and 1 is stored. A null currentActivity counts as not narrow. Values other than 0,
     * 1 or 2 leave the label and icon unchanged.
     */
    public void refreshGalnoNoMode() {
        boolean isProductUnlocked = FooApp.isFvVideoPlayer || FooApp.isFvLite;
        int m = AppSettings2.getInstance().getGalnonoMode();
        // floating mode, and freeform outside a narrow window, fall back to normal activity mode
        if (isProductUnlocked && (m == 0 || (m == 2 && !isNarrowWindow(FooApp.currentActivity)))) {
            m = 1;
            AppSettings2.getInstance().setIntPref("galnonoMode", 1);
        }

        if (m == 0) {
            galnonoModeText.setText(R.string.floating_window_mode);
            galnonoModeIconView.setImageResource(R.drawable.toolbar_float_window);
        } else if (m == 1) {
            galnonoModeText.setText(R.string.normal_activity_mode);
            galnonoModeIconView.setImageResource(R.drawable.toolbar_window);
        } else if (m == 2) {
            galnonoModeText.setText(ResourceUtil.getString(R.string.normal_activity_mode) + " - " + ResourceUtil.getString(R.string.freeform));
            galnonoModeIconView.setImageResource(R.drawable.toolbar_mini_window);
        }
    }

    private GalnoNoMainUI mainUI = null;
    private FVDrawerLayout drawerLayout = null;
    private View drawerView  = null;
    private View settingsView = null;
    private View honorsView = null;
    private View faqView  = null;
    private View warningView = null;
    private ImageView accountHeadView = null;
    private TextView accountNameView = null;
    /**
     * Registered only between openDrawer and a close. onActivityResumed is the one hook that does
     * work: it re-reads the mode, because isNarrowWindow can answer differently once an activity
     * resumes.
     */
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            refreshGalnoNoMode();
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };
    /**
     * Non-null while an FAQ request runs. openFaq sets it, and the loader thread clears it when it
     * finishes.
     */
    private Thread loaderThread = null;
    private View themeView;
    private View nightModeView;
    private ImageView nightModeIconView;
    /**
     * The drawable id last applied to nightModeIconView. The drawer-open handler compares against
     * it to skip a redundant redraw.
     */
    private int nightModeRes;
    private View recommendView;
    private View recommendWarningView;
    private View supportView;
    private TextView galnonoModeText;
    private ImageView galnonoModeIconView;
    private View galnonoModeView;
    private View restartView;

    /**
     * Animates the close unless e-ink mode is on.
     */
    private void closeDrawerIfAllowed() {
        closeDrawer(!AppSettings2.getInstance().isEInkMode());

    }

    /**
     * Also unregisters lifecycleCallbacks, under the same test openDrawer used to register them.
     */
    public void closeDrawer(boolean animation) {
        drawerLayout.closeDrawer(Gravity.START, animation);
        if (!FooApp.restartSupported && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.N) {
            Application app = (Application) FooApp.context;
            app.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }
}
