package com.galnono.android.galnono;

import android.util.Log;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.KeepNetworkActivity;

import app.cast.CastManager2;
import app.notify.ForegroundNotifier;
import app.permission2.PermissionManager;
import app.util2.AndroidUtils;
import app.util2.LogUtil;
import app.util2.TypedMap;
import galnono.ads.AdConfigManager;
import usb.DeviceManager;
import android.content.ComponentName;
import java.util.List;

/**
 * Completes a switch to the main view. The done flag makes every run after the first do nothing.
 */
class SwitchMainViewTask implements Runnable {
    final TypedMap params;
    final boolean remoteRefresh;
    final boolean autoDismiss;
    final FVMainUIService service;
    boolean done = false;

    SwitchMainViewTask(FVMainUIService fVMainUIService, TypedMap map, boolean remoteRefresh, boolean autoDismiss) {
        this.service = fVMainUIService;
        this.params = map;
        this.remoteRefresh = remoteRefresh;
        this.autoDismiss = autoDismiss;
    }

    @Override
    public void run() {
        if (!this.done) {
            this.done = true;
            LogUtil.logError("EEE", "end switch to main view");
            boolean setPrefPath = false;
            try {
                // A failure to notify the remote service is ignored so the switch still completes.
                this.service.getRemoteService().setEnabledFlags(true, false);
            } catch (Exception e) {
            }
            this.service.isSwitching = false;
            this.service.checkVersionResult();
            ForegroundNotifier.showHiddenIconNotice();
            if (this.service.pendingRunnable != null) {
                // The pending runnable waits 50 ms in deferred mode and 0 ms otherwise. The lambda
                // checks the field again, since it may be cleared before it runs.
                int delay = FooApp.deferredMode ? 50 : 0;
                FooApp.mainHandler.postDelayed(() -> {
                    if (service.pendingRunnable != null) {
                        service.pendingRunnable.run();
                    }
                    service.pendingRunnable = null;
                }, delay);
                setPrefPath = false;
            } else if (!this.service.isKeepContext()) {
                if (this.service.pendingRunnable != null) {
                    this.service.pendingRunnable.run();
                    this.service.pendingRunnable = null;
                } else {
                    this.service.mainView.handleShowArgs(this.params);
                    if (this.params == null) {
                        setPrefPath = true;
                    }
                }
            } else {
                // With a kept context the current panel is resumed instead of reapplying params.
                this.service.mainView.contentManager.resumeCurrent();
            }
            // The keep-context flag is cleared after every switch.
            this.service.keepContext = false;
            // The thumbnail flag is captured here, before setPrefPath is reused for the permission
            // check.
            this.service.mainHandler.postDelayed(new RefreshThumbnailTask(this, setPrefPath), 300);
            if (this.remoteRefresh) {
                try {
                    this.service.getRemoteService().refresh();
                } catch (Exception e2) {
                }
            }
            this.service.getPackageManager().setComponentEnabledSetting(new ComponentName(this.service.getPackageName(), this.service.getPackageName() + ".MainActivity"), 0, 1);
            if (!FooApp.restricted) {
                int n = 0;
                int length;
                if (!this.service.permissionsChecked) {
                    this.service.permissionsChecked = true;
                    // true is passed only while pms_read_phone_state is unset and ui_shown_c is at
                    // least 5. The pref is then set, so true is passed at most once.
                    if (!AppSettings2.getInstance().getBoolean("pms_read_phone_state", false) && AppSettings2.getInstance().getIntPref("ui_shown_c", n) >= 5) {
                        setPrefPath = true;
                    } else {
                        setPrefPath = false;
                    }
                    PermissionManager.getInstance().checkPermissions(setPrefPath);
                    if (setPrefPath) {
                        AppSettings2.getInstance().setBooleanPref("pms_read_phone_state", true);
                    }
                }
                List usbMassStorage = DeviceManager.getInstance().getDeviceNames();
                if (usbMassStorage != null) {
                    length = usbMassStorage.size();
                } else {
                    length = 0;
                }
                // With USB mass storage attached, devices are refreshed. KeepNetworkActivity is
                // started unless params contain 4 or an instance already exists.
                if (length > 0) {
                    Log.e("EEE", "usbMassStorage number:" + usbMassStorage.size());
                    DeviceManager.getInstance().refresh();
                    if ((this.params == null || !this.params.containsValue(4)) && KeepNetworkActivity.instance == null) {
                        KeepNetworkActivity.startIfNeeded(true);
                    }
                }
            }
            this.service.mainView.onShow(this.params);
            try {
                boolean serverPathExists = FooApp.WebWidgetHelper.tryEnable(true);
                boolean showOnLockScreen = AppSettings2.getInstance().isShownOnLockScreen();
                // 2010 = TYPE_SYSTEM_ERROR (above the lock screen), 2002 = TYPE_PHONE
                if (!serverPathExists || !showOnLockScreen) {
                    // The window is switched only when its current type differs from the wanted
                    // one. Repeated switches leave an already matching window alone.
                    if (this.service.windowParams.type != AndroidUtils.overlayWindowType(2002)) {
                        this.service.restoreWindowType();
                    }
                } else if (this.service.windowParams.type != AndroidUtils.overlayWindowType(2010)) {
                    this.service.setOverlayType(true);
                }
            } catch (Throwable th) {
                // Window errors are only printed, so the rest of the switch still runs.
                th.printStackTrace();
            }
            if (this.autoDismiss) {
                this.service.mainWindow.setAutoDismiss(true);
            }
            if (this.service.isReady()) {
                this.service.mainWindow.invalidate();
            }
            this.service.notifyLayoutChanged();

            // Skipped in deferred mode and when params contain 4.
            if (!FooApp.deferredMode && (this.params == null || !this.params.containsValue(4))) {
                KeepNetworkActivity.tryStart();
            }
            // The ad config is created on the first switch that finds it null.
            if (FooApp.adConfig == null) {
                FooApp.adConfig = AdConfigManager.getInstance();
            }
            CastManager2.getInstance().stopAll();
        }
    }
}
