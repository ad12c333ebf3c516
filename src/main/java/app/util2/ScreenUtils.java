/*
 * Static checks and actions for screen, lock and network state, each made through a system service
 * from FooApp.context. One shared wake lock is created lazily in acquireWakeLock without reference
 * counting, so a single releaseWakeLock undoes any number of acquires. tryUnlock combines the lock
 * checks: on a locked device without a secure lock it launches an unlock activity, and otherwise
 * it only shows a toast.
 */
package app.util2;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.widget.Toast;

import com.galnono.android.FooApp;
import com.galnono.android.FvUnlockScreenActivity;
import com.galnono.android.UnlockScreenActivity;

public abstract class ScreenUtils {
  /**
   * Null until the first acquireWakeLock; releaseWakeLock does nothing before that.
   */
  private static PowerManager.WakeLock wakeLock = null;

  public static void releaseWakeLock() {
    if (wakeLock != null)
      wakeLock.release();
  }

  public static void tryUnlock() {
    try {
      // Exceptions, such as a null KeyguardManager in isKeyguardLocked, are caught and printed.
      if (isKeyguardLocked()) {
        if (! isDeviceSecure()) {
          showUnlockScreen(null);
        } else {
          ToastUtils.show(StringResources.action_unlock_view, Toast.LENGTH_LONG);
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static boolean isKeyguardLocked() {
    KeyguardManager km = (KeyguardManager) FooApp.context.getSystemService(Context.KEYGUARD_SERVICE);
    boolean isKeyguardRestricted = km.inKeyguardRestrictedInputMode();
    // The device counts as unlocked when AndroidUtils.startsWithHomeEntry matches this package
    // name, even if the keyguard restricts input.
    if (isKeyguardRestricted && AndroidUtils.startsWithHomeEntry("com.jeejen.family"))
      isKeyguardRestricted = false;

    return isKeyguardRestricted;
  }

  @SuppressWarnings("deprecation")
  public static boolean isScreenOn() {
    PowerManager pm = (PowerManager) (FooApp.context.getSystemService(Context.POWER_SERVICE));
    // isInteractive is used from KITKAT_WATCH on; older versions use the deprecated isScreenOn.
    if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.KITKAT_WATCH)
      return pm.isScreenOn();
    else
      return pm.isInteractive();
  }

  public static boolean isDeviceSecure() {
    KeyguardManager km = (KeyguardManager) (FooApp.context.getSystemService(Context.KEYGUARD_SERVICE));
    // Without a KeyguardManager the device counts as not secure.
    if (km != null) {
      if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.M) {
        return km.isDeviceSecure();
      } else {
        return km.isKeyguardSecure();
      }
    }

    return false;
  }

  public static boolean isWifiConnected() {
    ConnectivityManager cm = (ConnectivityManager) FooApp.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo ni = cm.getActiveNetworkInfo();
    // An active Ethernet network also counts as Wi-Fi; no active network gives false.
    if (ni != null && (ni.getType() == ConnectivityManager.TYPE_WIFI || ni.getType() == ConnectivityManager.TYPE_ETHERNET)) {
      return true;
    }

    return false;
  }

  public static void acquireWakeLock() {
    try {
      if (wakeLock == null) {
        PowerManager pm = (PowerManager) FooApp.context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "ScreenLock");
        // Without reference counting, repeated acquires need only one release.
        wakeLock.setReferenceCounted(false);
      }
      wakeLock.acquire();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void showUnlockScreen(Runnable action) {
    Intent intent = new Intent();
    // Needed because the activity is started from the application context rather than from an
    // activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // Stored in a static field that the unlock activity reads; tryUnlock passes null, so nothing
    // extra runs.
    UnlockScreenActivity.onUnlocked = action;
    if (FooApp.useFvUnlockScreen)
      intent.setClassName(FooApp.context.getPackageName(), FvUnlockScreenActivity.class.getName());
    else
      intent.setClassName(FooApp.context.getPackageName(), UnlockScreenActivity.class.getName());
    FooApp.context.startActivity(intent);
  }

  /** The brightness slider drives the system brightness when this app may write system settings, else only its window. */
  public static boolean useSystemBrightness() {
    // Before M, writing system settings needs no runtime grant, so those versions return true.
    return AndroidVersion.getSdkInt() < Build.VERSION_CODES.M || android.provider.Settings.System.canWrite(FooApp.context);
  }

  public static boolean isTv() {
    android.app.UiModeManager ui = (android.app.UiModeManager) FooApp.context.getSystemService(Context.UI_MODE_SERVICE);
    // A missing UiModeManager gives false.
    return ui != null && ui.getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
  }
}
