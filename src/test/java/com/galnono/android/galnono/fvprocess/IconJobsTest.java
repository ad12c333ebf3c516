package com.galnono.android.galnono.fvprocess;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import app.util2.AndroidUtils;
import app.accessibility.PermissionUtils;
import com.galnono.android.clipboard.ClipboardMonitor;
import java.util.List;
import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.app.admin.DevicePolicyManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.service.notification.StatusBarNotification;
import accessibility.input.ActionList;
import accessibility.input.ActionSetManager;
import accessibility.input.GlobalAction;
import android.gesture.Gesture;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import app.accessibility.ScreenLocker;
import app.config.AppHideConfig;
import app.config.ShortcutGroupCache;
import app.gesture.GestureLib;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.IconPositionDialog;
import org.robolectric.android.controller.ServiceController;
import com.galnono.android.galnono.ShortcutGroupPanel;
import java.util.ArrayList;
import app.config.GestureConfig;
import com.galnono.android.BroadcastIntent;
import com.galnono.android.FooDeviceAdminReceiver;
import com.galnono.android.LocalSocketService;
import org.robolectric.util.ReflectionHelpers;
import android.os.Environment;
import android.os.Looper;
import app.permission2.PermissionManager;
import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import org.robolectric.shadows.ShadowEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

/** Floating icon and gestures (JOBS.md section 2). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconJobsTest {
    static FVMainUIService mainUi;

    static GalnoNoService startIcon() {
        Application app = RuntimeEnvironment.getApplication();
        System.setProperty("robolectric.bindRealServices", "true");
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(PermissionManager.getRequiredPermissions());
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath());
        // the icon-position guide of a first start was done before (it is tested on its own)
        AppSettings2.getInstance().setIntPref("float_gravity", 0);
        GalnoNoService s = Robolectric.buildService(GalnoNoService.class, new Intent(app, GalnoNoService.class)).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        // in the app, the :fv process's one LocalSocketService is this one (the main UI's runs in another process)
        mainUi = (FVMainUIService) LocalSocketService.instance;
        LocalSocketService.instance = s;
        return s;
    }

    @Test
    public void fi1_serviceStartsInForegroundWithNotification() {
        GalnoNoService s = startIcon();
        Notification n = shadowOf(s).getLastForegroundNotification();
        // the shortcut slots' custom view
        assertEquals(R.layout.fv_custom_notification, n.contentView.getLayoutId());
        assertEquals("GalnoNoService", s.getSocketName());
    }

    @Test
    public void fi2_iconShownAndItsPositionSaved() {
        GalnoNoService s = startIcon();
        assertTrue(s.floatIcon.isAttachedToWindow());
        GalnoNoService.updateIconBounds(s, 0, 345);
        assertEquals(345, AppSettings2.getInstance().getPortLayoutPosition()[1]);
    }

    @Test
    public void fi4_lockScreenLocksThroughDeviceAdmin() {
        startIcon();
        DevicePolicyManager dpm = (DevicePolicyManager) FooApp.context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(FooApp.context, FooDeviceAdminReceiver.class));
        assertTrue(ScreenLocker.isAdminActive2());
        ScreenLocker.lockScreen();
        assertTrue(((KeyguardManager) FooApp.context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
    }

    @Test
    public void fi7_newestNotificationIsPopped() {
        FooNotificationListenerService nls = Robolectric.setupService(FooNotificationListenerService.class);
        Notification n = new Notification.Builder(FooApp.context, "c").setContentText("hi").build();
        StatusBarNotification sbn = new StatusBarNotification("p.q", "p.q", 7, "t", 0, 0, 0, n, android.os.Process.myUserHandle(), 0);
        nls.onNotificationPosted(sbn);
        assertSame(sbn, FooNotificationListenerService.popNotification());
        assertNull(FooNotificationListenerService.popNotification());
    }

    @Test
    public void fi13_iconSettingBroadcastShowsAHiddenIcon() {
        GalnoNoService s = startIcon();
        ReflectionHelpers.setField(s, "iconHidden", true);
        AppSettings2.getInstance().setBooleanPref("global_icon_disabled", true);
        FooApp.context.sendBroadcast(new BroadcastIntent("com.galnono.android.intent.ICON_SETTING"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppSettings2.getInstance().getBoolean("global_icon_disabled", true));
    }

    @Test
    public void fi9_addedGestureIsRecognised() {
        Gesture g = new Gesture();
        ArrayList<GesturePoint> pts = new ArrayList<>();
        for (int i = 0; i <= 20; i++) pts.add(new GesturePoint(i < 10 ? 0 : (i - 10) * 20, i < 10 ? i * 20 : 200, i * 10L));
        g.addStroke(new GestureStroke(pts));
        GestureLib lib = GestureLib.forType(1);
        int id = lib.addGesture(g, null);
        assertTrue(id > 0);
        assertEquals(id, lib.recognize(g));
    }

    @Test
    public void fi11_fi14_shortcutGroupBroadcastShowsThePanelInTheMainUi() {
        GalnoNoService s = startIcon();
        LocalSocketService.instance = mainUi; // the panel shows in the main UI's process
        ShortcutGroupCache.Group group = new ShortcutGroupCache.Group();
        group.name = "g1";
        group.items = new ArrayList<>();
        ShortcutGroupCache.addGroup(group);
        FooApp.context.sendBroadcast(new BroadcastIntent("com.galnono.android.intent.SHOW_SHORTCUT_GROUP").putExtra("action", "g1"));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(s.actionHandler.handler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        ShortcutGroupPanel panel = ReflectionHelpers.getField(mainUi, "shortcutGroupPanel");
        assertSame(group, ReflectionHelpers.getField(panel, "groupData"));
    }

    @Test
    public void fi19_actionSetAsksForSecureSettingsFirst() {
        GalnoNoService s = startIcon();
        ActionList set = new ActionList();
        set.setName("set1");
        set.addAction(GlobalAction.create(AccessibilityService.GLOBAL_ACTION_RECENTS));
        ActionSetManager.addActionSet(set);
        GestureConfig.GestureItem item = new GestureConfig.GestureItem();
        item.action = 20;
        item.actionSetName = "set1";
        Object[] got = new Object[1];
        s.performAction(0, item, null, (k, d) -> got[0] = k);
        for (int i = 0; i < 3; i++) shadowOf(FooApp.workHandler.getLooper()).idle();
        // without WRITE_SECURE_SETTINGS the run stops before its first step (it goes to the permission page)
        assertEquals(Boolean.FALSE, got[0]);
    }

    @Test
    public void fi19_actionSetInTheIconProcessAsksForSecureSettingsFirst() {
        GalnoNoService s = startIcon();
        // in the icon's own process the work handler is the main one, as GalnoNoService.onCreate sets it
        android.os.Handler worker = FooApp.workHandler;
        FooApp.workHandler = new android.os.Handler(Looper.getMainLooper());
        ActionList set = new ActionList();
        set.setName("set2");
        set.addAction(GlobalAction.create(AccessibilityService.GLOBAL_ACTION_RECENTS));
        ActionSetManager.addActionSet(set);
        GestureConfig.GestureItem item = new GestureConfig.GestureItem();
        item.action = 20;
        item.actionSetName = "set2";
        Object[] got = new Object[1];
        s.performAction(0, item, null, (k, d) -> got[0] = k);
        for (int i = 0; i < 200 && got[0] == null; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        FooApp.workHandler = worker;
        assertEquals(Boolean.FALSE, got[0]);
    }

    @Test
    public void fi6_appSwitcherRingShows() {
        GalnoNoService s = startIcon();
        GestureConfig.GestureItem ring = new GestureConfig.GestureItem();
        ring.action = 8;
        Object[] got = new Object[1];
        s.performAction(0, ring, null, (k, d) -> got[0] = k);
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(s.actionHandler.handler.getLooper()).idle();
        }
        assertEquals(Boolean.TRUE, got[0]);
        assertTrue(s.isCircleShown());
    }

    @Test
    public void fi8_globalHideDetachesTheIcon() {
        GalnoNoService s = startIcon();
        assertTrue(s.floatIcon.isAttachedToWindow());
        AppHideConfig.setModeHideOption(3, false);
        GalnoNoService.switchActiveIcon(s, s.floatIcon.isLeftSide());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(s.floatIcon.isAttachedToWindow());
    }

    @Test
    public void fi12_aiButtonShowsWhenItsSettingIsOn() {
        GalnoNoService s = startIcon();
        View button = ReflectionHelpers.getField(ReflectionHelpers.getField(s, "actionMenu"), "floatView");
        assertFalse(button.isAttachedToWindow());
        AppSettings2.getInstance().setBooleanPref("ai_button_show", true);
        GalnoNoService.switchActiveIcon(s, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(button.isAttachedToWindow());
    }

    @Test
    public void fi18_clipboardMonitorIsSwitchedOffWithoutLogAccess() {
        GalnoNoService s = startIcon();
        AppSettings2.getInstance().setBooleanPref("clip_monitor_enable", true);
        s.startClipboardMonitor();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppSettings2.getInstance().getBoolean("clip_monitor_enable", true));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void fi2_firstStartShowsTheIconPositionGuide() {
        System.setProperty("robolectric.bindRealServices", "true");
        ShadowSettings.setCanDrawOverlays(true);
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath());
        ServiceController<GalnoNoService> c = Robolectric.buildService(GalnoNoService.class, new Intent(FooApp.context, GalnoNoService.class)).create();
        FooApp.uiCreator = null; // the :fv process has no main window of its own
        c.startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, AppSettings2.getInstance().getIntPref("float_gravity", -1));
        IconPositionDialog guide = ReflectionHelpers.getField(c.get(), "mainUi");
        assertTrue(guide.isShown());
    }
    @Test
    public void fi1_appSwitchesReachNoAccessibilityServiceOfThisBuild() {
        GalnoNoService s = startIcon();
        // Android reports app switches to the app's accessibility services: this build declares none
        assertTrue(FooApp.context.getPackageManager().queryIntentServices(new Intent(AccessibilityService.SERVICE_INTERFACE), 0).isEmpty());
        assertNull(FooAccessibilityService.getInstance());
        assertTrue(s.floatIcon.isAttachedToWindow());
    }

    @Test
    public void fi13_globalIconSwitchHidesTheIconAndShowsItAgain() {
        GalnoNoService s = startIcon();
        // the widget's tap goes to the manifest's FooDaemonReceiver (Robolectric routes an explicit
        // broadcast only to the dynamically registered instance, whose filter lacks the action)
        Intent tap = new Intent(FooApp.context, FooDaemonReceiver.class).setAction("com.galnono.android.intent.GLOBAL_ICON_SWITCH");
        new FooDaemonReceiver().onReceive(FooApp.context, tap);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(s.floatIcon.isAttachedToWindow());
        new FooDaemonReceiver().onReceive(FooApp.context, tap);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(s.floatIcon.isAttachedToWindow());
    }
    static void idleBoth(GalnoNoService s) {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(s.actionHandler.handler.getLooper()).idle();
        }
    }

    @Test
    public void fi8_iconSettingTapRefreshesTheIconWithoutTheActionRecorder() {
        FooApp.uiCreator = null; // a new process has no dialog host of an earlier test's app
        GalnoNoService s = startIcon();
        LocalSocketService.instance = mainUi; // the hide-setting dialog it opens shows in the main UI's process
        FooApp.context.sendBroadcast(new BroadcastIntent("com.galnono.android.intent.ICON_SETTING"));
        idleBoth(s);
        assertNull(ReflectionHelpers.getField(s, "actionPanel"));
        assertTrue(s.floatIcon.isAttachedToWindow());
        // each row of hide choices shows four images that look different (the selected one in its tint)
        View dialog = null;
        for (View root : android.view.WindowManagerGlobal.getInstance().getWindowViews()) if (root.findViewById(R.id.v_hide_choice) != null) dialog = root;
        for (int[] row : new int[][] {{R.id.iv_mode_show_float, R.id.iv_mode_show_line, R.id.iv_mode_hide_line, R.id.iv_mode_disable_line},
                {R.id.iv_fullscreen_mode_show_float, R.id.iv_fullscreen_mode_show_line, R.id.iv_fullscreen_mode_hide_line, R.id.iv_fullscreen_mode_disable_line}}) {
            java.util.Set<Integer> seen = new java.util.HashSet<>();
            for (int id : row) {
                android.widget.ImageView choice = dialog.findViewById(id);
                assertTrue(choice.isShown() && choice.getWidth() > 0 && choice.getDrawable() != null);
                android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(choice.getWidth(), choice.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
                choice.draw(new android.graphics.Canvas(b));
                seen.add(b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
            }
            assertFalse(seen.contains(0));
            assertEquals(4, seen.size());
        }
    }

    @Test
    public void fi18_clipboardEventIsRecordedInTheMainUi() {
        GalnoNoService s = startIcon();
        ClipboardManager cm = (ClipboardManager) FooApp.context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("t", "copied words"));
        // the adb monitor's clipboard event (command 10) in the :fv process
        ClipboardMonitor.getInstance().triggerClipboardEvent();
        idleBoth(s);
        assertEquals("copied words", AndroidUtils.getLatestClipboardItem().textOrUri);
    }

    @Test
    public void fi5_action12TypesTheClipboardTextWithTheAppsKeyboard() {
        GalnoNoService s = startIcon();
        ((ClipboardManager) FooApp.context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("t", "typed words"));
        AppSettings2.getInstance().setBooleanPref("fvKeyboardEnable", true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_SECURE_SETTINGS");
        // the user picked the app's keyboard: the system lists it and makes it current
        List<InputMethodInfo> imes = new ArrayList<>();
        for (ResolveInfo r : FooApp.context.getPackageManager().queryIntentServices(new Intent("android.view.InputMethod"), PackageManager.GET_META_DATA)) {
            try { imes.add(new InputMethodInfo(FooApp.context, r)); } catch (Exception e) { throw new AssertionError(e); }
        }
        InputMethodManager imm = (InputMethodManager) FooApp.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        shadowOf(imm).setInputMethodInfoList(imes);
        android.provider.Settings.Secure.putString(FooApp.context.getContentResolver(), "enabled_input_methods", "com.android.inputmethod.latin/.LatinIME");
        PermissionUtils.setDefaultInputMethod(AndroidUtils.getImeId());
        EditText field = new EditText(FooApp.context);
        FooInputMethodService ime = Robolectric.setupService(FooInputMethodService.class);
        ime.onCreateInputMethodInterface().startInput(field.onCreateInputConnection(new EditorInfo()), new EditorInfo());
        GestureConfig.GestureItem paste = new GestureConfig.GestureItem();
        paste.action = 12;
        s.performAction(0, paste, null, null);
        idleBoth(s);
        assertEquals("typed words", field.getText().toString());
    }

    @Test
    public void fi3_eachTouchOnTheHandleLandsOnTheSamePointOfTheIcon() {
        GalnoNoService s = startIcon();
        View handle = s.floatIcon.getHandleView();
        Object touch = ReflectionHelpers.getField(s, "touchListener");
        int[] grabbed = new int[3];
        for (int i = 0; i < 3; i++) {
            // the same short tap on the handle, three times in a row
            long t = android.os.SystemClock.uptimeMillis();
            handle.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 2, 30, 0));
            grabbed[i] = ReflectionHelpers.getField(touch, "touchOffsetX");
            handle.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 2, 30, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the icon sees the finger at the middle of its width each time
        assertEquals(grabbed[0], grabbed[1]);
        assertEquals(grabbed[0], grabbed[2]);
    }
}
