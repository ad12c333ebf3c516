package com.galnono.android.galnono.guide;

import app.util2.AndroidVersion;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import app.accessibility.AccessServiceManager;
import app.accessibility.PermissionUtils;
import app.accessibility.ScreenLocker;
import app.model.TaskContext;
import app.overlay.LockGuideDialog;
import app.permission2.PermissionCallback;
import app.permission2.PermissionManager;
import app.permission2.PermissionRequestDialog;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.BinaryBundle;
import app.util2.DeviceUtils;
import app.util2.EmailUtils;
import app.util2.HttpUtils;
import app.util2.NetworkUtil;
import app.util2.PackageUtils;
import app.util2.ResourceUtil;
import app.util2.ScreenUtils;
import app.util2.ToastUtils;
import app.util2.ViewDimens;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.BroadcastIntent;
import com.galnono.android.LocalSocketService;
import com.galnono.android.StoragePaths;
import com.galnono.android.dialog.EditTextDialog;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.galnono.HomeKeyMonitor;
import com.galnono.android.galnono.fvprocess.AccessibilityGuideContainer;
import com.galnono.android.galnono.fvprocess.GalnoNoService;
import com.galnono.android.galnono.fvprocess.UsageStatManager;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.service.ocrservice.TessOcrClient;
import com.galnono.android.widget.FVPrefItem;
import com.galnono.android.widget.FVPrefItemImgSwitch;

import java.util.HashMap;
import java.util.Locale;

import accessibility.AccessibilityUtils;

public class PermissionSettingsActivity extends GuideActivityBase implements View.OnClickListener {
   private FVPrefItemImgSwitch floatWindowSwitch;
   private FVPrefItemImgSwitch notificationSwitch;
   private FVPrefItemImgSwitch postNotificationSwitch;
   private FVPrefItemImgSwitch accessibilitySwitch;
   private FVPrefItemImgSwitch deviceAdminSwitch;
   private TextView floatWindowDescView;
   private TextView notificationDescView;
   private TextView postNotificationDescView;
   private TextView accessibilityDescView;
   private TextView deviceAdminDescView;
   private TextView titleView;
   private TextView accessibilityTitleView;
   private PermissionRequestDialog permissionDialog;
   private FVPrefItem whiteListItem;
   private FVPrefItem lockItem;
   private View whiteListHintView;
   private boolean notificationListenerEnabled = false;
   private boolean accessibilitySettingsAvailable = false;
   private boolean floatWindowNeeded = false;
   private boolean deviceAdminNeeded = false;
   private boolean fromCloseNotificationIcon = false;
   private boolean fromMainSetting = false;
   private Spanned accessibilityDescHtml;
    private long lastSettingsOpenTime;
    private String guideType;
    private AccessibilityGuideContainer accessibilityGuideView;

    private static final int FLOAT_WINDOW_PERMISSION = 1;
   private static final int ACCESSIBILITY_PERMISSION = 4;
   private static final int NOTIFICATION_LISTENER_PERMISSION = 2;
   private static final int DEVICE_ADMIN_PERMISSION = 8;
   private static final int EXIT_WITHOUT_FLAGS_BIT = 16;
   private static final int EXIT_WITH_MAIN_FLAGS_BIT = 32;
   private static final int EXIT_WITH_RECENT_FLAGS_BIT = 64;
   private static final int IGNORE_PERMISSION_BIT = 128;
   private static final int RECENT_MASK_FLAGS_BIT = 256;
   private static final int WHITE_LIST_BTN_FLAGS_BIT = 512;
   private final int modeDialog = 2;
   private final int modePerms = 3;
   private final int gestureCount = 21;
   private final int modeDefault = modeDialog;
   private CheckBox rememberCheckBox = null;
   private int layoutMode = modePerms;
   private Handler handler = new Handler();
   private boolean forceShowSafeguard = false;

   public String highlightColor = "\"#" + Integer.toHexString(ResourceUtil.getColor2(R.color.text_pms_desc_hightlight) & 0xffffff) + "\"";
   private View hintView = null;
   private ImageView indicatorView = null;
   private boolean settingsLaunched = false;

   private void saveGuideFlag(int flag) {
      AppSettings2.getInstance().setFlagBits("guide_pms_flag", flag);
   }

   private View.OnClickListener finishClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         if (fromCloseNotificationIcon) {
            PermissionSettingsActivity.this.finish();
            return;
         }
         if (!handleMissingPermission()) {
            PermissionSettingsActivity.this.finish();
         }
      }
   };

   private boolean initialized = false;
   private boolean accessibilityCheckPending = false;
   private boolean rebootRequired;
   private Thread safeguardThread = null;
   private boolean resumed = false;
   boolean floatWindowGranted = false;
   boolean notificationGranted = false;
   boolean accessibilityGranted = false;
   boolean deviceAdminGranted = false;
   private boolean permissionsChanged = false;
   /** True after we launch the floating-permission settings; triggers a delayed re-check. */
   private boolean alertWindowRequested = false;
   private boolean permissionWindowShown = false;

    private HomeKeyMonitor guideWatcher = null;

   private void showPermissionRequest(boolean shouldShow) {
      String[] needPermissions = PermissionManager.getRequiredPermissions();
      if (!PermissionManager.getInstance().isAllGranted()) {
         if (shouldShow) {
            PermissionRequestDialog dialog = permissionDialog =
                    PermissionManager.getInstance().showRequestDialog(needPermissions, new PermissionCallback() {
                   @Override
                   public void onResult(HashMap result) {
                      if (!PermissionManager.getInstance().isAllGranted()) {
                         boolean hasDenied = this.isPermanentlyDenied(PermissionManager.getRequiredPermissions());
                         if (hasDenied) {
                            PermissionUtils.openAppSettings(
                                    PermissionSettingsActivity.this,
                                    PermissionSettingsActivity.this.getPackageName());
                         }
                      } else {
                         showPermissionRequest(false);
                      }
                   }
                },
                    false,
                    null,
                    this,
                    FooApp.uiCreator,
                    null);
            final boolean[] neverShowAgain = {false};

            dialog.setNegativeButton(R.string.button_cancel, new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  if (!neverShowAgain[0]) {
                     neverShowAgain[0] = true;
                     MessageDialog d = new MessageDialog(
                             PermissionSettingsActivity.this,
                             ResourceUtil.getString(R.string.action_hint),
                             ResourceUtil.getString(R.string.perms_float_window_exit_hint),
                             FooApp.uiCreator);
                     d.setPositiveButton(ResourceUtil.getString(R.string.button_confirm), (View.OnClickListener) new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                           d.dismiss();
                           permissionDialog.getPositiveButton().callOnClick();
                        }
                     });
                     d.setNegativeButton(R.string.button_exit, (View.OnClickListener) new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                           d.dismiss();
                           permissionDialog.getNegativeButton().callOnClick();
                        }
                     });
                     d.show();
                  } else {
                     System.exit(0);
                  }
               }
            });
         }
      } else {
         if (permissionDialog != null && permissionDialog.isShown()) {
            permissionDialog.dismiss();
         }
      }
   }

   private boolean isNotificationListenerEnabled() {
      return PermissionUtils.isNotificationListenerSupported() && PackageUtils.isActionResolvable(this, "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
   }

   private Activity asActivity() {
      return this;
   }

   public static String buildDeviceInfo(Context context) {
      StringBuilder sb = new StringBuilder();
      try {
         String info = "BRAND : "
                 + Build.MANUFACTURER + "/"
                 + Build.BRAND + "/"
                 + Build.MODEL + "/"
                 + Build.DEVICE + "/"
                 + Build.VERSION.RELEASE + "/"
                 + DeviceUtils.getSystemProperty("os.version", null) + "/"
                 + "PMS:" + PermissionUtils.getPermissionState() + "/"
                 + AndroidVersion.getSdkInt()+"\n"
                 + "FWE : " + PermissionUtils.canDrawOverlay(context) + "/"
                 + "SK : " + ScreenUtils.isDeviceSecure() + "/"
                 + "HEF : " + ScreenLocker.hasFingerprint(context)
                 + "\nguide_played:" + AppSettings2.getInstance().getIntPref("guide_anim_played_flag",0)
                 + "/pms_flag:" + AppSettings2.getInstance().getIntPref("guide_pms_flag",0);
         sb.append(info);

         if(DeviceUtils.isHuawei()) {
            String properties = "\nro.build.version.emui : " + DeviceUtils.getSystemProperty("ro.build.version.emui", "");
            sb.append(properties);
         }

         String fingerprint = "\nro.build.fingerprint : " + DeviceUtils.getSystemProperty("ro.build.fingerprint", "");
         sb.append(fingerprint);

         String displayId = "\ndisplay.id :" + DeviceUtils.getSystemProperty("ro.build.display.id", "");
         sb.append(displayId);
      }catch (Exception e) {
         sb.append("\n"+e.getMessage());
      }

      return sb.toString();
   }

   private Spanned buildDescHtml(String featureName, int count, String extraText) {
      String html = ResourceUtil.getFormattedString(R.string.perms_settings_desc, "<font color="+ highlightColor +">" + featureName + "</font>", "<font color="+ highlightColor +">" + count + "</font>");
      html += extraText != null ? "<br/>" + extraText : "";
      return Html.fromHtml(html);
   }

   private void bindAccessibilityDesc() {
      if (accessibilitySettingsAvailable) {
         this.accessibilitySwitch.setOnClickListener(this);
         String descStr = ResourceUtil.getString(R.string.custom_gesture) + ": " + ResourceUtil.getString(R.string.action_back) + "\n" +
                 ResourceUtil.getString(R.string.custom_gesture) + ": " + ResourceUtil.getString(R.string.action_home) + "\n" +
                 ResourceUtil.getString(R.string.custom_gesture) + ": " + ResourceUtil.getString(R.string.gesture_recent_desc) + "\n" +
                 ResourceUtil.getString(R.string.custom_gesture) + ": " + ResourceUtil.getString(R.string.gesture_open_last_app_desc) + "\n" +
                 ResourceUtil.getString(R.string.custom_gesture) + ": " + ResourceUtil.getString(R.string.action_mode_paste) + "\n" +
                 ResourceUtil.getString(R.string.sort_by_frequency) + "\n" +
                 ResourceUtil.getString(R.string.setting_white_list_hide) + "\n" +
                 ResourceUtil.getString(R.string.app_switcher) + "\n" +
                 ResourceUtil.getString(R.string.auto_grant_screen_capture);
         if (!FooApp.isFvLite) {
            descStr += "\n" +
                    ResourceUtil.getString(R.string.record_action) + "\n" +
                    ResourceUtil.getString(R.string.action_select_window) + "(" + ResourceUtil.getString(R.string.search_engine_type_image) + ", " + ResourceUtil.getString(R.string.txt) + "...)" + "\n" +
                    ResourceUtil.getString(R.string.character_recognition) + "(" + ResourceUtil.getString(R.string.translate_plugin_name)
                    + ", " + ResourceUtil.getString(R.string.action_search) + ", " + ResourceUtil.getString(R.string.action_copy) + ", " + ResourceUtil.getString(R.string.action_share) +
                    ", " + ResourceUtil.getString(R.string.action_search_tel) + "...";
         }

         TextView tvAccessibilityDesc = this.findViewById(R.id.tv_accessibility_desc);
         tvAccessibilityDesc.setText(descStr);
         if (rebootRequired) {
            accessibilityDescHtml = Html.fromHtml("<font color=\"#c2185b\">"+ResourceUtil.getString(R.string.guide_accessibility_reboot)+"</font>");
         } else {
            accessibilityDescHtml = buildDescHtml(ResourceUtil.getString(R.string.custom_gesture) + " : " + ResourceUtil.getString(R.string.action_back), gestureCount, null);
         }
         this.accessibilityTitleView.setText(this.accessibilityDescHtml);
         this.findViewById(R.id.v_accessibility_desc_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               PermissionSettingsActivity.this.handler.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                     setAccessibilityDescExpanded(
                             PermissionSettingsActivity.this.accessibilityDescView.getVisibility() != View.VISIBLE);
                  }
               }, 100L);
            }
         });
      } else {
         this.accessibilitySwitch.setVisibility(View.GONE);
         this.findViewById(R.id.v_accessibility_desc).setVisibility(View.GONE);
      }
   }

   private boolean refreshAccessibilitySwitch() {
      if (AccessServiceManager.hasLockPermission(asActivity())) {
         this.accessibilitySwitch.setChecked(true);
         return true;
      }
      this.accessibilitySwitch.setChecked(false);
      return false;
   }

   private void bindDeviceAdminDesc() {
      if (deviceAdminNeeded) {
         this.deviceAdminSwitch.setVisibility(View.VISIBLE);
         this.findViewById(R.id.v_device_admin_desc).setVisibility(View.VISIBLE);
         this.deviceAdminSwitch.setOnClickListener(this);
         String descStr = ResourceUtil.getString(R.string.lock_screen) + "\n" + ResourceUtil.getString(R.string.setting_notification_icon_desc);
         final TextView tvDeviceAdminDesc = this.findViewById(R.id.tv_device_admin_desc);
         tvDeviceAdminDesc.setText(descStr);

         final TextView deviceAdminTitle = (TextView) this.findViewById(R.id.tv_device_admin_desc_title);
         final Spanned deviceAdminDesc =
                 buildDescHtml(
                         ResourceUtil.getString(R.string.lock_screen),
                         2,
                         "\n" + ResourceUtil.getString(R.string.device_admin_desc_uninstall));
         deviceAdminTitle.setText(deviceAdminDesc);

         this.findViewById(R.id.v_device_admin_desc_title)
                 .setOnClickListener(
                         new View.OnClickListener() {
                            public void onClick(View v) {
                               PermissionSettingsActivity.this.handler.postDelayed(
                                       new Runnable() {
                                          public void run() {
                                             if (PermissionSettingsActivity.this.deviceAdminDescView.getVisibility()
                                                     != View.VISIBLE) {
                                                PermissionSettingsActivity.this.deviceAdminDescView.setVisibility(
                                                        View.VISIBLE);
                                                ((ImageView) PermissionSettingsActivity.this
                                                        .findViewById(R.id.iv_device_admin_desc_indicator))
                                                        .setImageResource(R.drawable.indicator_close);
                                                deviceAdminTitle.setText(R.string.perms_for_functions);
                                             } else {
                                                PermissionSettingsActivity.this.deviceAdminDescView.setVisibility(View.GONE);
                                                ((ImageView) PermissionSettingsActivity.this
                                                        .findViewById(R.id.iv_device_admin_desc_indicator))
                                                        .setImageResource(R.drawable.indicator_open);
                                                deviceAdminTitle.setText(deviceAdminDesc);
                                             }
                                          }
                                       },
                                       100L);
                            }
                         });
      } else {
         this.deviceAdminSwitch.setVisibility(View.GONE);
         this.findViewById(R.id.v_device_admin_desc).setVisibility(View.GONE);
      }
   }

   private boolean refreshDeviceAdminSwitch() {
      this.deviceAdminSwitch.setEnabled(true);
      if (ScreenLocker.isAdminActive2()) {
         this.deviceAdminSwitch.setChecked(true);
         return true;
      }
      this.deviceAdminSwitch.setChecked(false);

      return false;
   }

   private void bindFloatWindowDesc() {
      if (floatWindowNeeded) {
         this.floatWindowSwitch.setOnClickListener(this);
         final TextView floatWindowTitle = (TextView) this.findViewById(R.id.tv_alert_window_desc_title);
         floatWindowDescView.setText(
                 ResourceUtil.getString(R.string.icon_setting_show_float) + "\n" + ResourceUtil.getString(R.string.menu_float));

         final Spanned floatWindowTitleText =
                 buildDescHtml(ResourceUtil.getString(R.string.icon_setting_show_float),2, null);
         floatWindowTitle.setText(floatWindowTitleText);
         this.findViewById(R.id.v_alert_window_desc_title)
                 .setOnClickListener(
                         new View.OnClickListener() {
                            public void onClick(View v) {
                               PermissionSettingsActivity.this.handler.postDelayed(
                                       new Runnable() {
                                          public void run() {
                                             if (PermissionSettingsActivity.this.floatWindowDescView.getVisibility()
                                                     != View.VISIBLE) {
                                                PermissionSettingsActivity.this.floatWindowDescView.setVisibility(
                                                        View.VISIBLE);
                                                ((ImageView) PermissionSettingsActivity.this.findViewById(R.id.iv_alert_window_desc_indicator))
                                                        .setImageResource(R.drawable.indicator_close);
                                                floatWindowTitle.setText(R.string.perms_for_functions);
                                             } else {
                                                PermissionSettingsActivity.this.floatWindowDescView.setVisibility(View.GONE);
                                                ((ImageView) PermissionSettingsActivity.this.findViewById(R.id.iv_alert_window_desc_indicator))
                                                        .setImageResource(R.drawable.indicator_open);
                                                floatWindowTitle.setText(floatWindowTitleText);
                                             }
                                          }
                                       },
                                       100L);
                            }
                         });
      } else {
         this.floatWindowSwitch.setVisibility(View.GONE);
         this.findViewById(R.id.v_alert_window_desc).setVisibility(View.GONE);
      }
   }

   private boolean refreshFloatWindowSwitch() {
      if (PermissionUtils.canDrawOverlay(asActivity())) {
         this.floatWindowSwitch.setChecked(true);
         return true;
      }
      this.floatWindowSwitch.setChecked(false);
      return false;
   }

   private void bindNotificationDesc() {
      if (notificationListenerEnabled) {
         this.notificationSwitch.setVisibility(View.VISIBLE);
         this.findViewById(R.id.v_notification_desc).setVisibility(View.VISIBLE);
         this.notificationSwitch.setOnClickListener(this);
         this.postNotificationSwitch.setOnClickListener(this);
         this.postNotificationSwitch.setVisibility(AndroidVersion.getSdkInt() >= Build.VERSION_CODES.TIRAMISU? View.VISIBLE : View.GONE);
         this.findViewById(R.id.v_post_notification_desc).setVisibility(AndroidVersion.getSdkInt() >= Build.VERSION_CODES.TIRAMISU? View.VISIBLE : View.GONE);
         final TextView postNotificationTitle = (TextView) this.findViewById(R.id.tv_post_notification_desc_title);
         final Spanned postNotificationTitleHtml = buildDescHtml(ResourceUtil.getString(R.string.show_notification_icons), 1, null);
         postNotificationTitle.setText(postNotificationTitleHtml);
         this.findViewById(R.id.v_post_notification_desc_title)
                 .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                       PermissionSettingsActivity.this.handler.postDelayed(new Runnable() {
                          @Override
                          public void run() {
                             if (PermissionSettingsActivity.this.postNotificationDescView.getVisibility() != View.VISIBLE) {
                                PermissionSettingsActivity.this.postNotificationDescView.setVisibility(View.VISIBLE);
                                ((ImageView)PermissionSettingsActivity.this.findViewById(R.id.iv_post_notification_desc_indicator)).setImageResource(R.drawable.indicator_close);
                                postNotificationTitle.setText(R.string.perms_for_functions);
                             } else {
                                PermissionSettingsActivity.this.postNotificationDescView.setVisibility(View.GONE);
                                ((ImageView)PermissionSettingsActivity.this.findViewById(R.id.iv_post_notification_desc_indicator)).setImageResource(R.drawable.indicator_open);
                                postNotificationTitle.setText(postNotificationTitleHtml);
                             }
                          }
                       }, 100L);
                    }
                 });

         final TextView tvNotificationDesc = this.findViewById(R.id.tv_notification_desc);
         tvNotificationDesc.setText(ResourceUtil.getString(R.string.show_last_notification) + "\n"
                 + ResourceUtil.getString(R.string.setting_notification_icon_desc)
                 + "\n" + ResourceUtil.getString(R.string.remove_float_displaying_notification));
         final TextView notificationTitle_ = (TextView)this.findViewById(R.id.tv_notification_desc_title);
         final Spanned notificationTitle = buildDescHtml(ResourceUtil.getString(R.string.show_last_notification),3, null);
         notificationTitle_.setText(notificationTitle);
         this.findViewById(R.id.v_notification_desc_title).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               PermissionSettingsActivity.this.handler.postDelayed(new Runnable() {
                  public void run() {
                     if (PermissionSettingsActivity.this.notificationDescView.getVisibility() != View.VISIBLE) {
                        PermissionSettingsActivity.this.notificationDescView.setVisibility(View.VISIBLE);
                        ((ImageView)PermissionSettingsActivity.this.findViewById(R.id.iv_notification_desc_indicator)).setImageResource(R.drawable.indicator_close);
                        notificationTitle_.setText(R.string.perms_for_functions);
                     } else {
                        PermissionSettingsActivity.this.notificationDescView.setVisibility(View.GONE);
                        ((ImageView)PermissionSettingsActivity.this.findViewById(R.id.iv_notification_desc_indicator)).setImageResource(R.drawable.indicator_open);
                        notificationTitle_.setText(notificationTitle);
                     }
                  }
               }, 100L);
            }
         });
      } else {
         this.notificationSwitch.setVisibility(View.GONE);
         this.postNotificationSwitch.setVisibility(View.GONE);
         this.findViewById(R.id.v_notification_desc).setVisibility(View.GONE);
         this.findViewById(R.id.v_post_notification_desc).setVisibility(View.GONE);
      }
   }

   private boolean refreshNotificationSwitch() {
      if(AndroidVersion.getSdkInt() >= Build.VERSION_CODES.TIRAMISU){
         this.postNotificationSwitch.setChecked(NotificationManagerCompat.from(FooApp.context).areNotificationsEnabled());
      }
      if (PermissionUtils.isNotificationListenerEnabled(this)) {
         this.notificationSwitch.setChecked(true);
         return true;
      } else {
         this.notificationSwitch.setChecked(false);
         return false;
      }
   }

   private void bindWhiteListAndLock() {
      this.whiteListHintView = this.findViewById(R.id.v_hint_white_list);
      this.whiteListItem = (FVPrefItem) this.findViewById(R.id.v_white_list);
      this.lockItem = (FVPrefItem) this.findViewById(R.id.v_lock);
      boolean showWhiteList = VendorSettingsHelper.needsBackgroundGuide(this);
      boolean showLock = VendorSettingsHelper.needsAutoStartGuide(this);
      if (showWhiteList || showLock) {
         if (showWhiteList) {
            this.whiteListItem.setVisibility(View.VISIBLE);
            this.whiteListItem.setDescText(VendorSettingsHelper.getSettingsPathHint());
            this.whiteListItem.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  PermissionSettingsActivity.this.openPowerManagerSettings();
               }
            });
         } else {
            this.whiteListItem.setVisibility(View.GONE);
         }
         if (showLock) {
            this.lockItem.setTitleText(
                    ResourceUtil.getFormattedString(
                            R.string.permission_lock, ResourceUtil.getString(R.string.app_name)));
            this.lockItem.setDescText(ResourceUtil.getString(R.string.setting_notification_icon_desc));
            this.lockItem.setOnClickListener(
                    new View.OnClickListener() {
                       public void onClick(View v) {
                          final LockGuideDialog guideDialog2 =
                                  new LockGuideDialog(
                                          PermissionSettingsActivity.this,
                                          ResourceUtil.getFormattedString(
                                                  R.string.permission_lock,
                                                  ResourceUtil.getString(R.string.app_name)),
                                          ResourceUtil.getString(R.string.msg_set_howto) + "\n",
                                          null);
                          guideDialog2.setPositiveButton(
                                  R.string.button_confirm,
                                  new View.OnClickListener() {
                                     public void onClick(View v) {
                                        guideDialog2.dismiss();
                                        if (LocalSocketService.isServerAlive("GalnoNoService")
                                                && AccessServiceManager.hasLockPermission(
                                                FooApp.context)) {
                                           PermissionSettingsActivity.this.sendBroadcast(
                                                   new BroadcastIntent("com.galnono.android.intent.OPEN_RECENT_LIST"));
                                        }
                                     }
                                  });
                          guideDialog2.show();
                       }
                    });
         } else {
            this.lockItem.setVisibility(View.GONE);
         }
      } else {
         this.whiteListItem.setVisibility(View.GONE);
         this.lockItem.setVisibility(View.GONE);
         TextView textView = (TextView) this.whiteListHintView.findViewById(R.id.tv_hint_white_list);
         textView.setText(ResourceUtil.getString(R.string.permission_hint_white_list) + " >>>");
         this.whiteListHintView.setOnClickListener(
                 new View.OnClickListener() {
                    public void onClick(View v) {
                       PermissionSettingsActivity.this.whiteListHintView.postDelayed(
                               new Runnable() {
                                  public void run() {
                                     PermissionSettingsActivity.this.whiteListHintView
                                             .findViewById(R.id.iv_wraning)
                                             .setVisibility(View.GONE);
                                     textView.setTextColor(
                                             PermissionSettingsActivity.this.getResources()
                                                     .getColor(R.color.text_link));
                                  }
                               },
                               1000L);
                       PermissionSettingsActivity.this.saveGuideFlag(
                               PermissionSettingsActivity.WHITE_LIST_BTN_FLAGS_BIT);
                       PermissionSettingsActivity.this.openSafeguardPage();
                    }
                 });
         if ((AppSettings2.getInstance().getIntPref("guide_pms_flag", 0)
                 & PermissionSettingsActivity.WHITE_LIST_BTN_FLAGS_BIT)
                 == 0) {
            this.whiteListHintView.findViewById(R.id.iv_wraning).setVisibility(View.VISIBLE);
            textView.setTextColor(getResources().getColor(R.color.text_warning));
         }
      }
   }

   private void refreshPermissionStates(boolean reFromTimerCheck) {
      if (this.floatWindowNeeded) {
         this.floatWindowGranted = refreshFloatWindowSwitch();
      } else {
         this.floatWindowGranted = true;
      }
      if (notificationListenerEnabled) {
         this.notificationGranted = refreshNotificationSwitch();
      } else {
         this.notificationGranted = true;
      }
      if (this.accessibilitySettingsAvailable) {
         this.accessibilityGranted = refreshAccessibilitySwitch();
         AppSettings2.getInstance().setBooleanPref("accessibility_granted", this.accessibilityGranted);
         if (this.accessibilityGranted) {
            UsageStatManager.scheduleAccessibilityCheck(0);
         }
      } else {
         this.accessibilityGranted = true;
      }
      if (this.deviceAdminNeeded) {
         this.deviceAdminGranted = refreshDeviceAdminSwitch();
      } else {
         this.deviceAdminGranted = true;
      }
      if (StoragePaths.debugMode) {
         this.findViewById(R.id.v_title)
                 .setOnLongClickListener(
                         new View.OnLongClickListener() {
                            public boolean onLongClick(View v) {
                               Toast.makeText(
                                       PermissionSettingsActivity.this,
                                       buildDeviceInfo(PermissionSettingsActivity.this),
                                       Toast.LENGTH_LONG)
                                       .show();
                               return false;
                            }
                         });
         this.accessibilitySwitch.setOnLongClickListener(
                 new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                       Toast.makeText(
                               PermissionSettingsActivity.this,
                               "SettingsOn : "
                                       + AccessServiceManager.isFvAccessibilityEnabled(
                                       PermissionSettingsActivity.this.asActivity())
                                       + "\nServiceStart : "
                                       + AccessServiceManager.hasLockPermission(
                                       PermissionSettingsActivity.this.asActivity()),
                               Toast.LENGTH_LONG)
                               .show();
                       return false;
                    }
                 });
      }
      bindDebugCommandDialog(this, this.findViewById(R.id.v_title), FooApp.uiCreator);

      if(!reFromTimerCheck) {
         AppSettings2.getInstance().reloadPrefs();
         if (this.floatWindowGranted && this.notificationGranted && this.accessibilityGranted) {
            AppSettings2.getInstance().setAutoStart(true);
            if (StoragePaths.appVersion < 23 && AndroidVersion.getSdkInt() < Build.VERSION_CODES.M) {
               TessOcrClient.startServiceIfNeeded();
            } else {
               PermissionManager.getRequiredPermissions();
               if (PermissionManager.getInstance().isAllGranted()) {
                  TessOcrClient.startServiceIfNeeded();
               }
            }
         }
      }

      if (this.floatWindowGranted && this.notificationGranted && this.accessibilityGranted && this.deviceAdminGranted && permissionsChanged
              && !fromCloseNotificationIcon && !fromMainSetting && this.whiteListHintView.getVisibility() != View.VISIBLE) {
         startGalnoNo(asActivity(), false, false);
         settingsLaunched = true;
         finish();
      }

   }

   private void setAccessibilityDescExpanded(boolean show) {
      if (show) {
         accessibilityDescView.setVisibility(View.VISIBLE);
         ((ImageView) findViewById(R.id.iv_accessibility_desc_indicator)).setImageResource(R.drawable.indicator_close);
         if (rebootRequired) {
            accessibilityTitleView.setText(Html.fromHtml("<font color=\"#c2185b\">" + ResourceUtil.getString(R.string.guide_accessibility_reboot) + "</font>" + "<br />" + ResourceUtil.getString(R.string.perms_for_functions)));
         } else {
            accessibilityTitleView.setText(R.string.perms_for_functions);
         }
      } else {
         accessibilityDescView.setVisibility(View.GONE);
         ((ImageView) findViewById(R.id.iv_accessibility_desc_indicator)).setImageResource(R.drawable.indicator_open);
         accessibilityTitleView.setText(accessibilityDescHtml);
      }
   }

   private void setPermissionWindowShown(boolean shown) {
      if (shown) {
         if (LocalSocketService.isServerAlive("GalnoNoService")) {
            this.sendBroadcast(new BroadcastIntent("com.galnono.android.intent.PERMISSION_WINDOW_SHOWN"));
            permissionWindowShown = true;
         }
      } else {
         if (LocalSocketService.isServerAlive("GalnoNoService")) {
            this.sendBroadcast(new BroadcastIntent("com.galnono.android.intent.PERMISSION_WINDOW_HIDDEN"));
         }
         permissionWindowShown = false;
      }
   }

   /** Five taps within two seconds open a hidden command dialog. */
   private void bindDebugCommandDialog(final Context context, View v, final TaskContext t) {
      v.setOnClickListener(new View.OnClickListener() {
         long[] b = new long[5];
         public void onClick(View v) {
            System.arraycopy(b, 1, b, 0, b.length - 1);
            b[5 - 1] = SystemClock.uptimeMillis();
            if (SystemClock.uptimeMillis() - b[0] <= 2000L) {
               final EditTextDialog dialog = new EditTextDialog(context, "Hello world !", t);
               dialog.getEditText().setHint("cmd");
               dialog.setPositiveButton(
                       R.string.button_confirm,
                       new View.OnClickListener() {
                          public void onClick(View v2) {
                             try {
                                String command = dialog.getText().trim();
                                if (command.startsWith("exec_")) {
                                   command = AndroidUtils.runShellCommand(command.substring(5));
                                   final MessageDialog d = new MessageDialog(context, command, null);
                                   d.setDefaultNegativeButton();
                                   d.show();
                                   return;
                                }
                                if ("deviceinfo".equals(command) || command.startsWith("_")) {
                                   String result = "*empty*";
                                   if (command.startsWith("_")) {
                                      if (command.startsWith("__.")) {
                                         result = DeviceUtils.getSystemProperty(command.substring(3), null);
                                      } else if (command.startsWith("___.")) {
                                         result = AndroidUtils.getSystemProperty(command.substring(4), null);
                                      } else if (command.startsWith("_sgs.")) {
                                         result = "sgs=" + Settings.Global.getString(context.getContentResolver(), command.substring(5));
                                      } else if (command.startsWith("_sgi.")) {
                                         result = "sgi=" + Settings.Global.getInt(context.getContentResolver(), command.substring(5), -999);
                                      } else if (command.startsWith("_sgl.")) {
                                         result = "sgl=" + Settings.Global.getLong(context.getContentResolver(), command.substring(5), -999L);
                                      } else if (command.startsWith("_fvs.")) {
                                         result = "fvs=" + AppSettings2.getInstance().getStringPref(command.substring(5), "empty");
                                      } else if (command.startsWith("_fvi.")) {
                                         result = "fvi=" + AppSettings2.getInstance().getIntPref(command.substring(5), 1);
                                      } else if (command.startsWith("_fvl.")) {
                                         result = "fvl=" + AppSettings2.getInstance().getLongPref(command.substring(5), 1L);
                                      } else if (command.startsWith("_fvb.")) {
                                         result = "fvb=" + AppSettings2.getInstance().getBoolean(command.substring(5), false);
                                      }
                                   } else {
                                      result = buildDeviceInfo(context);
                                   }
                                   final MessageDialog d = new MessageDialog(context, result, null);
                                   d.setDefaultNegativeButton();
                                   d.show();
                                   return;
                                }

                                String[] s = dialog.getText().trim().split("/");
                                Intent intent = new Intent();
                                if (s.length >= 2) {
                                   intent.setClassName(s[0], s[1]);
                                } else {
                                   intent.setAction(dialog.getText().trim());
                                }
                                context.startActivity(intent);
                             } catch (Exception e) {
                                Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                             }
                          }
                       });
               dialog.setDefaultNegativeButton();
               dialog.show();
            }
         }
      });
   }

   private void showExitHintDialog(int type, int state) {
      final MessageDialog dialog = new MessageDialog(this, getString(R.string.action_hint), null);
      String title = "";
      if (type == 0) {
         title = getString(R.string.perms_float_window_exit_hint);
      } else {
         int missing = notificationListenerEnabled && (state & 2) == 0 ? 3 : 0;
         missing += this.accessibilitySettingsAvailable && (state & 4) == 0 ? 21 : 0;
         if (this.deviceAdminNeeded) {
            missing += (state & 8) != 0 ? 0 : 2;
         }
         title = ResourceUtil.getFormattedString(R.string.perms_exit_hint, missing + "");
      }
      dialog.setMessageText(title);
      dialog.setNegativeButton(
              getString(R.string.button_cancel),
              new View.OnClickListener() {
                 public void onClick(View v) {
                    dialog.dismiss();
                 }
              });
      dialog.setPositiveButton(
              R.string.action_done,
              new View.OnClickListener() {
                 public void onClick(View v) {
                    dialog.dismiss();
                    PermissionSettingsActivity.this.saveGuideFlag(EXIT_WITHOUT_FLAGS_BIT);
                    PermissionSettingsActivity.this.finish();
                 }
              });
      dialog.setUnderlinedExtLink(
              getString(R.string.guide_email_for_help),
              new View.OnClickListener() {
                 public void onClick(View v) {
                    dialog.dismiss();
                    EmailUtils.sendFeedback(PermissionSettingsActivity.this);
                 }
              });
      dialog.show();
   }

   @Override // android.app.Activity
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      requestWindowFeature(1);
      FooApp.inActivity = true;
      settingsLaunched = false;
      Bundle bundle = getIntent().getExtras();
      if (bundle != null) {
         fromCloseNotificationIcon = bundle.getBoolean("from_close_notification_icon", false);
         fromMainSetting = bundle.getBoolean("from_main_setting", false);
         forceShowSafeguard = bundle.getBoolean("force_show_safeguard_galnono", false);
      }
      boolean missingNotification = false;
      boolean missingAdmin = false;

      if (!forceShowSafeguard) {
         if (fromCloseNotificationIcon || !AppSettings2.getInstance().getBoolean("accessibility_granted", false) || bundle != null && !bundle.getBoolean("show_safeguard_galnono", true) || AccessServiceManager.hasLockPermission(FooApp.context)) {
            // 不满足启动隐藏权限运行条件
         } else {
            // 验证 accessibility 是否可用
            AndroidUtils.sleepMillis(60);
            int st = PermissionUtils.getPermissionState();
            if((st & ACCESSIBILITY_PERMISSION) == 0){// 无权限
               forceShowSafeguard = true;
               missingNotification = (st & NOTIFICATION_LISTENER_PERMISSION) == 0;
               missingAdmin = (st & DEVICE_ADMIN_PERMISSION) == 0;
            }
         }
      } else {
         int st = PermissionUtils.getPermissionState();
         missingNotification = (st & NOTIFICATION_LISTENER_PERMISSION) == 0;
         missingAdmin = (st & DEVICE_ADMIN_PERMISSION) == 0;
      }
      if (forceShowSafeguard) {
         layoutMode = modeDialog;
      }
      if (layoutMode == modeDialog) {
         setTheme(R.style.dialog_activity);
         setContentView(R.layout.permission_settings_activity_dialog);
         getWindow().setLayout(-1, -2);
         ScrollView scrollView = (ScrollView) this.findViewById(R.id.sv_settings_content);
         scrollView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
         scrollView.setPadding(ViewDimens.dpToPx(8), 0, ViewDimens.dpToPx(8), 0);
      } else if (layoutMode == modePerms) {
         setContentView(R.layout.permission_settings_perms);
         getWindow().setLayout(-1, -1);
      }
      setFinishOnTouchOutside(false);
      this.floatWindowSwitch = (FVPrefItemImgSwitch) this.findViewById(R.id.v_alert_window);
      this.notificationSwitch = (FVPrefItemImgSwitch) this.findViewById(R.id.v_notification);
      this.postNotificationSwitch = (FVPrefItemImgSwitch) this.findViewById(R.id.v_post_notification);
      this.accessibilitySwitch = (FVPrefItemImgSwitch) this.findViewById(R.id.v_accessibility);
      this.deviceAdminSwitch = (FVPrefItemImgSwitch) this.findViewById(R.id.v_device_admin);
      this.floatWindowDescView = (TextView) this.findViewById(R.id.tv_alert_window_desc);
      this.notificationDescView = (TextView) this.findViewById(R.id.tv_notification_desc);
      this.postNotificationDescView = (TextView) this.findViewById(R.id.tv_post_notification_desc);
      this.accessibilityDescView = (TextView) this.findViewById(R.id.tv_accessibility_desc);
      this.deviceAdminDescView = (TextView) this.findViewById(R.id.tv_device_admin_desc);
      if (layoutMode == modeDialog) {
         int padding = this.floatWindowSwitch.getInternalPadding()[0];
         int padding2 = ViewDimens.dpToPx(6);
         LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.floatWindowSwitch.getLayoutParams();
         int margin = padding - padding2;
         int margin2 = margin - ViewDimens.dpToPx(2);
         layoutParams.rightMargin = margin2;
         layoutParams.leftMargin = margin2;
         LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) this.accessibilitySwitch.getLayoutParams();
         int margin3 = margin - ViewDimens.dpToPx(2);
         layoutParams2.rightMargin = margin3;
         layoutParams2.leftMargin = margin3;
         LinearLayout.LayoutParams layoutParamsJob = (LinearLayout.LayoutParams) this.postNotificationSwitch.getLayoutParams();
         int marginJob = margin - ViewDimens.dpToPx(2);
         layoutParamsJob.rightMargin = marginJob;
         layoutParamsJob.leftMargin = marginJob;
         LinearLayout.LayoutParams layoutParams3 = (LinearLayout.LayoutParams) this.notificationSwitch.getLayoutParams();
         int margin4 = margin - ViewDimens.dpToPx(2);
         layoutParams3.rightMargin = margin4;
         layoutParams3.leftMargin = margin4;
         LinearLayout.LayoutParams layoutParams4 = (LinearLayout.LayoutParams) this.deviceAdminSwitch.getLayoutParams();
         layoutParams4.rightMargin = margin;
         layoutParams4.leftMargin = margin;
         this.floatWindowSwitch.setHorizontalPadding(0, 0);
         this.notificationSwitch.setHorizontalPadding(0, 0);
         this.postNotificationSwitch.setHorizontalPadding(0, 0);
         this.accessibilitySwitch.setHorizontalPadding(0, 0);
         this.deviceAdminSwitch.setHorizontalPadding(0, 0);
      } else if (layoutMode == modePerms) {
         int hPadding = ViewDimens.dpToPx(10);
         this.floatWindowSwitch.setHorizontalPadding(hPadding, hPadding);
         this.notificationSwitch.setHorizontalPadding(hPadding, hPadding);
         this.postNotificationSwitch.setHorizontalPadding(hPadding, hPadding);
         this.accessibilitySwitch.setHorizontalPadding(hPadding, hPadding);
         this.deviceAdminSwitch.setHorizontalPadding(
                 hPadding + ViewDimens.dpToPx(2), hPadding + ViewDimens.dpToPx(2));
      }
      this.titleView = (TextView) this.findViewById(R.id.tv_title);
      this.accessibilityTitleView = (TextView) this.findViewById(R.id.tv_accessibility_desc_title);
      TextView tvHint = this.findViewById(R.id.tv_hint);
      if (layoutMode == modePerms) {
         this.floatWindowNeeded = PermissionUtils.needsFloatPermissionSetup();
       this.notificationListenerEnabled = isNotificationListenerEnabled();
      } else {
         this.floatWindowNeeded =
                 PermissionUtils.needsFloatPermissionSetup()
                         && !PermissionUtils.canDrawOverlay(this);
      this.notificationListenerEnabled = isNotificationListenerEnabled();
         if (this.forceShowSafeguard) {
               this.setAccessibilityDescExpanded(false);
               this.notificationListenerEnabled = missingNotification && this.notificationListenerEnabled;
               if (missingAdmin) this.deviceAdminNeeded = true;
               if (notificationListenerEnabled || deviceAdminNeeded) {
                  findViewById(R.id.line).setVisibility(View.VISIBLE);
                  findViewById(R.id.tv_kill_hint).setVisibility(View.VISIBLE);
               }
               this.titleView.setText(R.string.action_hint);
               tvHint.setVisibility(View.VISIBLE);
               tvHint.setText(R.string.msg_safeguard_galnono_process);
               tvHint.setTextColor(getResources().getColor(R.color.color_ff0288d1));
         }
      }
      this.accessibilitySettingsAvailable =
              PackageUtils.isActionResolvable(this, "android.settings.ACCESSIBILITY_SETTINGS");
      AppSettings2.getInstance()
              .setBooleanPref("accessibility_disabled", !this.accessibilitySettingsAvailable);
      if (bundle != null) {
         if (fromMainSetting) {
            this.deviceAdminNeeded = true;
         }
         if (fromCloseNotificationIcon) {
            this.floatWindowNeeded = false;
            this.accessibilitySettingsAvailable = false;
            this.titleView.setText(R.string.action_hint);
            TextView tv = this.findViewById(R.id.tv_hint);
            tv.setText(
                    ResourceUtil.getString(R.string.authorize_notification_permission)
                            + ", "
                            + ResourceUtil.getString(R.string.setting_notification_icon_desc));
            if (!this.notificationListenerEnabled) {
               findViewById(R.id.tv_hint).setVisibility(View.GONE);
               findViewById(R.id.tv_privacy_statement).setVisibility(View.GONE);
            }
            this.findViewById(R.id.tv_msg).setVisibility(View.VISIBLE);
         }
      }
      bindFloatWindowDesc();
      bindAccessibilityDesc();
      bindNotificationDesc();
      bindDeviceAdminDesc();
      TextView tv = (TextView) this.findViewById(R.id.tv_privacy_statement);
      tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
      tv.setOnClickListener(
              new View.OnClickListener() {
                 public void onClick(View v) {
                    Intent intent =
                            new Intent(PermissionSettingsActivity.this, WebPageActivity.class);
                    intent.putExtra("PRIVACY_STATEMENT", true);
                    PermissionSettingsActivity.this.startActivity(intent);
                 }
              });
      if (layoutMode == modeDialog) {
         this.findViewById(R.id.tv_confirm).setOnClickListener(this.finishClickListener);
         View viewTvCancel = this.findViewById(R.id.tv_cancel);
         viewTvCancel.setOnClickListener(
                 new View.OnClickListener() {
                    public void onClick(View v) {
                       if (!PermissionSettingsActivity.this.handleMissingPermission()) {
                          PermissionSettingsActivity.this.finish();
                       }
                    }
                 });
      } else if (layoutMode == modePerms) {
         this.findViewById(R.id.title_bar_back).setOnClickListener(this.finishClickListener);
      }
      bindWhiteListAndLock();

      startGuideWatcher();

      showPermissionRequest(true);

      this.initialized = true;
   }

   @Override
   public void onDestroy() {
      stopGuideWatcher();
      if (!settingsLaunched) {
         launchMainUi();
      }
      super.onDestroy();
      accessibilityGuideView = null;
   }

   @Override
   protected void onPause() {
      super.onPause();
      resumed = false;
      long elapsed = Math.abs(System.currentTimeMillis() - lastSettingsOpenTime);
      if (elapsed < 5000L) {
         lastSettingsOpenTime = 0L;
         final Bundle guideArgs = getIntent().getExtras();
         // Show the accessibility guide overlay, or otherwise the system permission guide window
         if (guideArgs != null && PermissionUtils.canDrawOverlay(this) && "ACCESSIBILITY".equals(guideType)) {
            accessibilityGuideView = (AccessibilityGuideContainer) ThemeLayoutInflater.from(this).inflate(R.layout.accessibility_permission_guide, null);
            accessibilityGuideView.showGuide(260L);
         } else {
            AndroidUtils.postToMainDelayed(new Runnable() {
               @Override
               public void run() {
                  Intent intent = new Intent(asActivity(), GuideSysPermsWindowActivity.class);
                  intent.putExtra(guideType, true);
                  startActivity(intent);
               }
            }, 360L);
         }

         if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.N) {
            this.setPermissionWindowShown(true);
         }
      }
   }

   private void startGuideWatcher() {
      if (this.guideWatcher != null) {
         return;
      }
      this.guideWatcher = new HomeKeyMonitor();
      this.guideWatcher.setListener(new HomeKeyMonitor.HomeKeyListener() {
         @Override
         public void onHomeKey() {
            if (PermissionSettingsActivity.this.resumed) {
               PermissionSettingsActivity.this.saveGuideFlag(EXIT_WITH_MAIN_FLAGS_BIT);
            } else {
               PermissionSettingsActivity.this.saveGuideFlag(EXIT_WITH_RECENT_FLAGS_BIT);
            }
            PermissionSettingsActivity.this.launchMainUi();
            PermissionSettingsActivity.this.setPermissionWindowShown(false);
         }

         @Override
         public void onRecentApps() {
            if (PermissionSettingsActivity.this.resumed) {
               AppSettings2.getInstance().setFlagBits("guide_pms_flag", RECENT_MASK_FLAGS_BIT);
            }
            PermissionSettingsActivity.this.setPermissionWindowShown(false);
         }
      });
      this.guideWatcher.register();
   }

   private void stopGuideWatcher() {
      if (this.guideWatcher != null) {
         this.guideWatcher.unregister();
         this.guideWatcher = null;
      }
   }

   private void openPowerManagerSettings() {
      if (DeviceUtils.isVivo()) {
         try {
            Intent intent = new Intent();
            intent.setClassName("com.vivo.abe", "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity");
            this.startActivity(intent);
            lastSettingsOpenTime = System.currentTimeMillis();
            guideType = "VIVO_POWER_MANAGER";
         } catch (Exception e) {
            try {
               Intent intent = new Intent();
               intent.setClassName("com.iqoo.powersaving", "com.iqoo.powersaving.PowerSavingManagerActivity");
               startActivity(intent);
               lastSettingsOpenTime = System.currentTimeMillis();
               guideType = "VIVO_POWER_MANAGER2";
            } catch (Exception ignored) {
            }
         }
      } else {
         final WhiteListDialog2 d = new WhiteListDialog2(this, null, true);
         d.setEnableOutsideDismiss(false);
         d.setCancelable(false);
         d.setDefaultNegativeButton();
         d.show();
      }
   }

   private void openSafeguardPage() {
      if (NetworkUtil.isNetworkConnected(this)) {
         if (this.safeguardThread != null) {
            return;
         }
         this.safeguardThread = new Thread(new Runnable() {
            @Override
            public void run() {
               try {
                  BinaryBundle bundle = new BinaryBundle();
                  AndroidUtils.fillDeviceInfo(bundle);

                  bundle.putString("action", "getsafeguardurl");
                  bundle.putString("device", Build.DEVICE);
                  bundle.putString("model", Build.MODEL);
                  bundle.putString("manufacturer", Build.MANUFACTURER);
                  bundle.putString("brand", Build.BRAND);
                  bundle.putString("lang", Locale.getDefault().getLanguage());
                  String url = HttpUtils.postForString(StoragePaths.checkUrl, bundle.toBytes());
                  if (url != null) {
                     PermissionSettingsActivity.this.stopGuideWatcher();
                     Intent intent = new Intent(PermissionSettingsActivity.this.asActivity(), WebPageActivity.class);
                     intent.putExtra("title", ResourceUtil.getString(R.string.permission_hint_white_list));
                     intent.putExtra("url", url);
                     PermissionSettingsActivity.this.startActivity(intent);
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               } finally {
                  PermissionSettingsActivity.this.safeguardThread = null;
               }
            }
         });
         this.safeguardThread.start();
      } else {
         ToastUtils.show(R.string.network_error, Toast.LENGTH_LONG);
      }
   }

   private boolean handleMissingPermission() {
      if (!this.fromCloseNotificationIcon) {
         int state = PermissionUtils.getPermissionState();
         if (this.floatWindowSwitch.getVisibility() == View.VISIBLE && (state & 1) == 0) {
            showExitHintDialog(0, state);
            return true;
         }
         if (this.accessibilitySwitch.getVisibility() == View.VISIBLE && (state & 4) == 0) {
            showExitHintDialog(1, state);
            return true;
         }
      }
      return false;
   }

   private void launchMainUi() {
      if (this.floatWindowNeeded && !PermissionUtils.canDrawOverlay(this)) {
         return;
      }
      if (!this.fromCloseNotificationIcon) {
         AppSettings2.getInstance().setAutoStart(true);
         AppSettings2.getInstance().commit();
      }
      PermissionSettingsActivity.startGalnoNo(null, false, true);
      settingsLaunched = true;
   }

   @Override
   public void finish() {
      if (getIntent().getBooleanExtra("reopen_main_ui", false)) {
         PermissionSettingsActivity.startGalnoNo(asActivity(), true, true);
         settingsLaunched = true;
      }
      if (rememberCheckBox != null
              && rememberCheckBox.getVisibility() == View.VISIBLE
              && rememberCheckBox.isChecked()) {
         AppSettings2.getInstance().setLongPref("perms_remember_ts", System.currentTimeMillis());
      }
      super.finish();
   }

   @Override
   public void onBackPressed() {
      this.saveGuideFlag(IGNORE_PERMISSION_BIT);
      if (!handleMissingPermission()) {
         super.onBackPressed();
      }
   }

   @Override
   public void onClick(View v) {
      boolean hasChangedState = false;
      int mainFlagBits = 0;
      switch (v.getId()) {
         case R.id.v_alert_window:
            hasChangedState = true;
            mainFlagBits = FLOAT_WINDOW_PERMISSION;
            if (!PermissionUtils.startFloatingPermissionActivity(this)) {
               Toast.makeText(
                       this, R.string.authorize_floating_windows_fail, Toast.LENGTH_LONG)
                       .show();
            } else if(!floatWindowGranted && PermissionUtils.isRequested()) {
               lastSettingsOpenTime = System.currentTimeMillis();
               guideType = "MIUI_FLOATING_WINDOW";
            }
            this.permissionsChanged = !this.floatWindowGranted || !this.notificationGranted || !this.accessibilityGranted || !this.deviceAdminGranted;
            // Schedule a delayed re-check after the settings page is dismissed
            alertWindowRequested = true;
            break;

         case R.id.v_notification:
            hasChangedState = true;
            mainFlagBits = 4;
            this.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
            this.permissionsChanged = !this.floatWindowGranted || !this.notificationGranted || !this.accessibilityGranted || !this.deviceAdminGranted;
            break;

         case R.id.v_post_notification:
            hasChangedState = true;
            if(NotificationManagerCompat.from(FooApp.context).areNotificationsEnabled()) {
               Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
               intent.putExtra("android.provider.extra.APP_PACKAGE", getApplicationContext().getPackageName());
               this.startActivity(intent);
            }else {
               mainFlagBits = 4;
               PermissionManager.getInstance().requestPermissions(new String[]{
                       "android.permission.POST_NOTIFICATIONS"
               }, new PermissionCallback() {
                  @Override
                  public void onResult(HashMap result) {

                  }
               });
               this.permissionsChanged = !this.floatWindowGranted || !this.notificationGranted || !this.accessibilityGranted || !this.deviceAdminGranted;
            }
            break;

         case R.id.v_accessibility:
            PermissionUtils.showAccessibilityPrivacyDialog(this, new Runnable() {
               @Override
               public void run() {
                  if (PermissionUtils.hasWriteSecureSettings()) {
                     if (AccessServiceManager.refreshAccess(!PermissionSettingsActivity.this.accessibilitySwitch.isChecked())) {
                        FooApp.mainHandler.postDelayed(() -> PermissionSettingsActivity.this.refreshAccessibilitySwitch(), 400L);
                        return;
                     }
                     FooApp.mainHandler.post(() -> {
                        PermissionSettingsActivity.this.startActivity(new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
                        if (!AccessServiceManager.hasLockPermission(PermissionSettingsActivity.this.asActivity())) {
                           PermissionSettingsActivity.this.lastSettingsOpenTime = System.currentTimeMillis();
                           PermissionSettingsActivity.this.guideType = "ACCESSIBILITY";
                        }
                        PermissionSettingsActivity.this.permissionsChanged = !PermissionSettingsActivity.this.floatWindowGranted || !PermissionSettingsActivity.this.notificationGranted || !PermissionSettingsActivity.this.accessibilityGranted || !PermissionSettingsActivity.this.deviceAdminGranted;
                        PermissionSettingsActivity.this.accessibilityCheckPending = true;
                     });
                     return;
                  }
                  PermissionSettingsActivity.this.startActivity(new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
                  if (!AccessServiceManager.hasLockPermission(PermissionSettingsActivity.this.asActivity())) {
                     PermissionSettingsActivity.this.lastSettingsOpenTime = System.currentTimeMillis();
                     PermissionSettingsActivity.this.guideType = "ACCESSIBILITY";
                  }
                  PermissionSettingsActivity.this.permissionsChanged = !PermissionSettingsActivity.this.floatWindowGranted || !PermissionSettingsActivity.this.notificationGranted || !PermissionSettingsActivity.this.accessibilityGranted || !PermissionSettingsActivity.this.deviceAdminGranted;
                  PermissionSettingsActivity.this.accessibilityCheckPending = true;
               }
            }, null, FooApp.uiCreator);
            mainFlagBits = 2;
            hasChangedState = true;
            break;

         case R.id.v_device_admin:
            hasChangedState = true;
            mainFlagBits = DEVICE_ADMIN_PERMISSION;
            if (ScreenLocker.isAdminActive2()) {
               this.deviceAdminSwitch.setEnabled(false);
               ScreenLocker.removeAdmin();
               AndroidUtils.postToMainDelayed(
                       new Runnable() {
                          public void run() {
                             PermissionSettingsActivity.this.deviceAdminGranted =
                                     PermissionSettingsActivity.this.refreshDeviceAdminSwitch();
                             if (PermissionSettingsActivity.this.deviceAdminGranted) {
                                AndroidUtils.postToMainDelayed(
                                        new Runnable() {
                                           public void run() {
                                              PermissionSettingsActivity.this.deviceAdminGranted =
                                                      PermissionSettingsActivity.this.refreshDeviceAdminSwitch();
                                           }
                                        },
                                        200L);
                             }
                          }
                       },
                       100L);
            } else {
            this.permissionsChanged = !this.floatWindowGranted || !this.notificationGranted || !this.accessibilityGranted || !this.deviceAdminGranted;
               ScreenLocker.requestAdmin(false);
            }
            break;
      }
      if (hasChangedState && mainFlagBits > 0) {
         this.saveGuideFlag(mainFlagBits);
      }
   }

   @Override
   public void onResume() {
      super.onResume();
      resumed = true;
      if (null != accessibilityGuideView && accessibilityGuideView.isShown()) {
         accessibilityGuideView.dismissGuide();
      }
      if (this.initialized) {
         this.initialized = false;
         this.refreshPermissionStates(false);
         AndroidUtils.postToMainDelayed(new Runnable() {
            public void run() {
               PermissionSettingsActivity.this.refreshPermissionStates(true);
            }
         }, 200L);
      } else {
         this.refreshPermissionStates(false);
         AndroidUtils.postToMainDelayed(new Runnable() {
            public void run() {
               PermissionSettingsActivity.this.refreshPermissionStates(false);
            }
         }, 1000L);
         // After returning from the float-window settings, re-check permissions once more with a longer delay.
         if (alertWindowRequested) {
            alertWindowRequested = false;
            AndroidUtils.postToMainDelayed(new Runnable() {
               public void run() {
                  PermissionSettingsActivity.this.refreshPermissionStates(false);
               }
            }, 2500L);
         }
      }
      setPermissionWindowShown(false);
      startGuideWatcher();
      if (this.accessibilityCheckPending) {
         this.accessibilityCheckPending = false;
         this.handler.postDelayed(new Runnable() {
            public void run() {
               if (AccessServiceManager.isAccessibilityOnly(PermissionSettingsActivity.this)) {
                  if (!rebootRequired) {
                     rebootRequired = true;
                     PermissionSettingsActivity.this.bindAccessibilityDesc();
                     setAccessibilityDescExpanded(PermissionSettingsActivity.this.accessibilityDescView.getVisibility() == View.VISIBLE);
                  }
               } else {
                  if (rebootRequired) {
                     rebootRequired = false;
                     PermissionSettingsActivity.this.bindAccessibilityDesc();
                     setAccessibilityDescExpanded(PermissionSettingsActivity.this.accessibilityDescView.getVisibility() == View.VISIBLE);
                  }
               }
            }
         }, 1000L);
      }
      showPermissionRequest(false);
      if (AccessibilityUtils.needsVivoCheck()) {
         AppSettings2.getInstance().setBooleanPref("vivo_check_float", true);
         AppSettings2.getInstance().commit();
      }
   }

   public static boolean startGalnoNo(Context context, boolean showMainUi, boolean ignoreAutoStart) {
      return startGalnoNoWithOptions(context, showMainUi, ignoreAutoStart, false);
   }

   public static boolean startGalnoNoWithOptions(Context context, boolean showMainUi, boolean ignoreAutoStart, boolean showSetting) {
      return startGalnoNoService(context, showMainUi, ignoreAutoStart, showSetting, false);
   }

    public static boolean startGalnoNoService(Context context, boolean showMainUi, boolean ignoreAutoStart, boolean showSetting, boolean bySystem) {
      if (FooApp.appDisabled) {
         return false;
      }
      if(null == context) context = FooApp.context;
      if(null == context) return false;

       if(PermissionUtils.needsFloatPermissionSetup()
               && !PermissionUtils.canDrawOverlay(context)){
           return false;
       }

      if (!ignoreAutoStart && !AppSettings2.getInstance().isAutoStart()) {
         return false;
      } else if(AppSettings2.getInstance().getBoolean("disable_galnono", false)){
         return false;
      } else {
            Intent intent = new Intent(context, GalnoNoService.class);
            intent.putExtra("show_main_ui", showMainUi);
            intent.putExtra("show_settings", showSetting);
            intent.putExtra("by_sys_service", bySystem);
            try {
               if(!AppSettings2.getInstance().getBoolean("exitFVService", false)) GalnoNoService.startFooService(context, intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            AppSettings2.getInstance().setIntPref("st_count", AppSettings2.getInstance().getIntPref("st_count", 0) + 1);
            return true;
      }
   }
}
