package com.galnono.android.galnono;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import callback.ReceiverCallback;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.BroadcastIntent;
import com.galnono.android.LocalSocketService;
import com.galnono.android.clipboard.ClipboardMonitor;

import app.workflow3.Event;

import ftpserver.plugin.FtpServerPlugin;

import java.util.Date;
import java.util.GregorianCalendar;

import usb.DeviceManager;

import app.util2.AndroidUtils;
import app.util2.DateUtils;
import app.util2.ScreenUtils;
import app.util2.LogUtil;

import workflow.WorkflowManager;
import workflow3.BroadcastItem;
import workflow3.LongValue;

class BroadcastHandler implements ReceiverCallback {
  private NetworkInfo.State lastMobileState;
  private NetworkInfo.State lastWifiState;
  final FVMainUIService mainService;

  BroadcastHandler(FVMainUIService service) {
    this.mainService = service;
    NetworkInfo.State conn = NetworkInfo.State.CONNECTING;
    this.lastWifiState = conn;
    this.lastMobileState = conn;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    Event event;
    if (LocalSocketService.instance != null) {
      String action = intent.getAction();
      if ("android.intent.action.BOOT_COMPLETED".equalsIgnoreCase(action)) {
        BroadcastItem item = new BroadcastItem();
        item.action = "android.intent.action.BOOT_COMPLETED";
        item.reversed = true;
        WorkflowManager.getInstance().dispatchEvent(new Event(14, item));
      } else if (action.equals("android.intent.action.USER_PRESENT")) {
        mainService.restoreWindowType();
        if (!FooApp.restricted) {
          mainService.mainView.updateRestrictedMode(false);
        }
        Intent refreshIntent = new BroadcastIntent("com.galnono.android.intent.REFRESH_ICON_TYPE");
        refreshIntent.putExtra("shownonlockscreen", AppSettings2.getInstance().isShownOnLockScreen());
        context.sendBroadcast(refreshIntent);
      } else if (action.equals("android.intent.action.SCREEN_OFF")) {
        boolean isOn;
        isOn = AppSettings2.getInstance().isShownOnLockScreen();
        if (isOn && ScreenUtils.isDeviceSecure()) {
          mainService.setOverlayType(false);
          Intent refreshIntent = new BroadcastIntent("com.galnono.android.intent.REFRESH_ICON_TYPE");
          refreshIntent.putExtra("shownonlockscreen", isOn);
          context.sendBroadcast(refreshIntent);
        }
        if (!FooApp.restricted && mainService.isReady()) {
          mainService.mainView.contentManager.resumeAll();
        }
        if (DailyCheck.getFailCount() > 0) {
          ReSendDailyNotifyActivity.launch();
        }
        if (FooApp.disabled) {
        } else {
          WorkflowManager.getInstance().dispatchEvent(new Event(13, null));
        }
      } else if (action.equals("android.intent.action.SCREEN_ON")) {
        boolean isOn = FooApp.screenLocked;
        if (!isOn) {
          ReSendDailyNotifyActivity.finishInstance();
          if (!AndroidUtils.isOreoOrLater()) {
            isOn = FooApp.WebWidgetHelper.tryEnable(true);
            boolean bShownOnLockScreen = false;
            try {
              boolean bCanShowOnLockScreen = AppSettings2.getInstance().isShownOnLockScreen();
              bShownOnLockScreen = bCanShowOnLockScreen;
              if (isOn && bShownOnLockScreen) {
                mainService.setOverlayType(true);
              } else {
                mainService.restoreWindowType();
              }
            } catch (Exception e2) {
              // ignore
            }
            Intent refreshIntent = new BroadcastIntent("com.galnono.android.intent.REFRESH_ICON_TYPE");
            refreshIntent.putExtra("shownonlockscreen", bShownOnLockScreen);
            context.sendBroadcast(refreshIntent);
            if (!FooApp.restricted && isOn) {
              mainService.mainView.updateRestrictedMode(true);
            }
          }
          if (!FooApp.restricted && mainService.isReady()) {
            mainService.mainView.contentManager.pauseAll();
          }
          if (FooApp.disabled) {
          } else {
            WorkflowManager.getInstance().dispatchEvent(new Event(12, null));
          }
        }
      } else if (action.equals("android.intent.action.PHONE_STATE")) {
        Bundle bundle = intent.getExtras();
        String state2 = bundle.getString("state");
        if (state2.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
          if (!FooApp.restricted && LocalSocketService.isInstanceReady()) {
            mainService.switchToIcon(true);
            mainService.hiddenByCall = true;
          }
          mainService.mainView.onEvent(1, null);
        } else if (state2.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
        } else if (state2.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
          if (!FooApp.restricted && mainService.hiddenByCall) {
            mainService.hiddenByCall = false;
            mainService.showMainView(true);
          }
          mainService.mainView.onEvent(2, null);
        }
      } else if (action.equalsIgnoreCase("com.galnono.android.intent.STOP_MAINUI")) {
        if (mainService.canExit(true)) {
          FooApp.mainHandler.post(mainService.exitTask);
        } else {
          mainService.scheduleTerminalCheck(0);
        }
      } else if (action.equalsIgnoreCase("com.galnono.android.intent.HIDE_MAINUI")) {
        if (FooApp.restricted || !LocalSocketService.isInstanceReady()) {
          return;
        }
        mainService.switchToIcon(true);
      } else if (action.equalsIgnoreCase("com.galnono.android.intent.REFRESH_WINDOW_TYPE")) {
        boolean isOn = intent.getBooleanExtra("shownonlockscreen", true);
        if (FooApp.WebWidgetHelper.tryEnable(true)) {
          if (isOn) {
            mainService.setOverlayType(true);
          } else {
            mainService.restoreWindowType();
          }
        } else {
          mainService.restoreWindowType();
        }
        Intent refreshIntent = new BroadcastIntent("com.galnono.android.intent.REFRESH_ICON_TYPE");
        refreshIntent.putExtra("shownonlockscreen", isOn);
        context.sendBroadcast(refreshIntent);
      } else if (action.equalsIgnoreCase("android.net.conn.CONNECTIVITY_CHANGE")
          || action.equalsIgnoreCase("android.net.wifi.supplicant.STATE_CHANGE")
          || (action.equalsIgnoreCase("android.net.wifi.STATE_CHANGE")
          || action.equalsIgnoreCase("android.net.wifi.NETWORK_IDS_CHANGED"))) {
        if (!FooApp.disabled
            && action.equalsIgnoreCase("android.net.conn.CONNECTIVITY_CHANGE")) {
          NetworkInfo networkInfo =
              (NetworkInfo) intent.getParcelableExtra("networkInfo");
          if (networkInfo != null) {
            event = null;
            if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
              if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                  && this.lastWifiState != NetworkInfo.State.CONNECTED) {
                this.lastWifiState = NetworkInfo.State.CONNECTED;
                LogUtil.logError("EEE", "wifi open event");
                event = new Event(8, null);
              } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE
                  && this.lastMobileState != NetworkInfo.State.CONNECTED) {
                this.lastMobileState = NetworkInfo.State.CONNECTED;
                LogUtil.logError("EEE", "mobile open event");
                event = new Event(10, null);
              }
            } else if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
              if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                  && this.lastWifiState != NetworkInfo.State.DISCONNECTED) {
                this.lastWifiState = NetworkInfo.State.DISCONNECTED;
                LogUtil.logError("EEE", "wifi close event");
                event = new Event(9, null);
              } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE
                  && this.lastMobileState != NetworkInfo.State.DISCONNECTED) {
                this.lastMobileState = NetworkInfo.State.DISCONNECTED;
                LogUtil.logError("EEE", "mobile close event");
                event = new Event(11, null);
              }
            }
            if (event != null) {
              WorkflowManager.getInstance().dispatchEvent(event);
            }
          }
        }
        mainService.mainView.onEvent(3, null);
      } else if (action.equalsIgnoreCase("com.galnono.android.intent.OPEN_FTP_SERVER")) {
        AndroidUtils.closeSystemDialogs();
        if (!FooApp.restricted && FooApp.WebWidgetHelper != null) {
          FooApp.WebWidgetHelper.openPlugin("ftpsvr", null);
        }
      } else if (action.equalsIgnoreCase("com.galnono.android.intent.CLOSE_FTP_SERVER")) {
        mainService.mainView.onEvent(4, null);
        if (!FooApp.restricted) {
          FtpServerPlugin.updateSwitchState(false);
        }
      } else if (action.equalsIgnoreCase("com.galnono.android.intent.START_PLUGIN")) {
        LogUtil.logError(FVMainUIService.TAG, "###########$$$$$ intent " + intent);
      } else if (action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
        LogUtil.logError(FVMainUIService.TAG, "###########ACTION_USB_DEVICE_ATTACHED received");
        if (!FooApp.restricted) {
          DeviceManager.getInstance().refresh();
          mainService.mainHandler.removeCallbacks(
              mainService.pluginInstallTask);
        }
      } else if (action.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
        LogUtil.logError(FVMainUIService.TAG, "###########ACTION_USB_DEVICE_DETACHED received " + intent);
        FooApp.mainHandler.removeCallbacks(mainService.usbUpdateTask);
        FooApp.mainHandler.postDelayed(
            () -> this.mainService.usbUpdateTask.run(), 1000L);
      } else {
        if (action.equals("android.intent.action.MEDIA_MOUNTED")) {
          String path2 = intent.getData().getPath();
          LogUtil.logError(FVMainUIService.TAG, "###########ACTION_MEDIA_MOUNTED received " + path2);
          mainService.onMediaMounted(path2);
        } else if (action.equals("android.intent.action.MEDIA_UNMOUNTED")) {
          String path3 = intent.getData().getPath();
          LogUtil.logError(FVMainUIService.TAG, "###########ACTION_MEDIA_UNMOUNTED received " + path3);
          mainService.onMediaUnmounted(path3);
        } else if (action.equals("android.media.AUDIO_BECOMING_NOISY")) {
          mainService.mainView.onEvent(8, null);
        } else if (action.equals("com.galnono.android.intent.WORKFLOW_TIMEOUT")) {
          if (FooApp.disabled) {
          } else {
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTimeInMillis(new Date().getTime());
            LogUtil.logError("EEE", "Get WF TIMEOUT broadcast, now:" + DateUtils.formatCalendar(cal)
                    + ", millis: " + cal.getTimeInMillis());
            event = new Event(3, new LongValue(new Date().getTime() / 1000));
            WorkflowManager.getInstance().dispatchEvent(event);
          }
        } else if (action.equals("android.intent.action.CLOSE_ALL_FLOAT_WINDOW")) {
          FooApp.floatWindowManager.dismissAll();
        } else if (action.equals("android.intent.action.HIDE_ALL_FLOAT_WINDOW")) {
          FooApp.floatWindowManager.setFullMode(false);
        } else if (action.equals("android.intent.action.CLOSE_ALL_WINDOW")) {
          FooApp.floatWindowManager.dismissAll();
          if (FooApp.WebWidgetHelper.isVisible()) {
            FooApp.WebWidgetHelper.setAnimated(false, false);
          } else {
            GalnoNoMainUI.getInstance().onHide(false);

          }
        } else if (action.equals("android.intent.action.ON_CLIPBOARD_EVENT")) {
          ClipboardMonitor.getInstance().triggerClipboardEvent();
        }
      }
    }
  }
}
