/*
 * Builds and runs a floating settings screen that binds eight icon gestures (ids 1 to 8) to
 * actions and edits gesture timing, swipe distance and vibration preferences. initSettingItems
 * wires every row and must run after inflation, before any row click can take effect. Each gesture
 * row is bound through bindItem, which records the row in gestureItems and shows either the stored
 * GestureConfig item or a built-in default, with fillGestureInfo turning the action code into a
 * label and icon. A row click opens ActionPicker; the chosen Shortcut becomes a GestureItem that
 * applyGesture stores, redraws and announces to the main UI. dismiss writes GestureConfig to
 * storage and unregisters the AppCache listener that initSettingItems registered.
 */
package com.galnono.android.galnono.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import callback.DataCallback;
import callback.SeekBarListener;

import com.galnono.android.FooApp;
import com.galnono.android.AppSettings2;
import com.galnono.android.FooInternalUI;
import com.galnono.android.StoragePaths;
import com.galnono.android.dialog.BaseDialog;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.dialog.NumberSeekBarDialog;
import com.galnono.android.dialog.SeekBarDialog;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.GalnoNoMainUI;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.gesture.FooSettingCustomGuesture;
import com.galnono.android.galnono.guide.GestureGuideDialog;
import com.galnono.android.plugin.PluginManager;
import com.galnono.android.widget.FVPrefItem;

import app.picker.ActionPicker;
import app.picker.Refreshable;

import app.config.GestureConfig;
import app.config.ShortcutGroupCache;

import app.items.Shortcut;

import app.model.FloatWindow;
import app.model.FloatWindowManager;

import app.gesture.GestureLib;

import app.theme.ThemeLayoutInflater;

import app.util2.AndroidUtils;
import app.util2.ResourceUtil;
import app.util2.ThemeColorMap;
import app.util2.ToastUtils;
import app.util2.TypedMap;
import app.util2.VibrateUtil;
import app.util2.AppCache;

import keyword.dialog.KeywordPlugin;

import torririx.TorriRix;

import workflow.WorkflowManager2;

import java.io.File;

public class FooGestureSetting extends FooInternalUI implements Refreshable {
    /**
     * Kept as a field so its click listener can read the current check state when flipping it.
     */
    FVPrefItem hideMainIconItem;
    /**
     * Held as a field because onWindowEvent resyncs its check state when the quickMoveIcon setting
     * changes elsewhere.
     */
    FVPrefItem quickMoveItem;
    /**
     * One shared listener serves every gesture row, the back button and the restore-defaults row,
     * so it first dispatches on view id and only then treats the view as a gesture row.
     */
    View.OnClickListener gestureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.title_bar_back) {
                dismiss();
                return;
            }
            // Restoring defaults only happens after the user confirms in a MessageDialog;
            // cancelling leaves every setting untouched.
            if (id == R.id.v_setting_gesture_restore_default) {
                final MessageDialog dlg = new MessageDialog(context, ResourceUtil.getString(R.string.action_hint), ResourceUtil.getString(R.string.setting_restore_default) + "?", FloatWindowManager.getUICreatorOf(FooGestureSetting.this));
                dlg.setDefaultNegativeButton();
                dlg.setPositiveButton(R.string.button_confirm, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dlg.dismiss();
                        // Clears all stored gesture bindings so every row falls back to
                        // createDefaultGesture, then resets gesture library type 1.
                        GestureConfig.clearAll();
                        GestureLib.forType(1).reset();
                        // These four values must match the defaults used wherever the same keys
                        // are read, for example 200 in showSwipeDistanceDialog and 300 in the
                        // long-press slider, or a reset would show different values from a fresh
                        // install.
                        AppSettings2.getInstance().setIntPref("down_swipe_short_distance_2", 200);
                        AppSettings2.getInstance().setIntPref("side_swipe_short_distance_2", 320);
                        AppSettings2.getInstance().setIntPref("icon_long_press_time", 300);
                        AppSettings2.getInstance().setIntPref("icon_db_click_detect_time", 200);
                        // Rebinds every row so the cleared bindings and reset values show at once;
                        // this also registers gestureChangeListener with AppCache again and
                        // replaces the row listeners.
                        initSettingItems();
                        com.galnono.android.AppSettings2.getInstance().setBooleanPref("smart_lock", false);
                        // Tells the main UI that gesture bindings changed so the live icon picks
                        // up the reset.
                        GalnoNoMainUI.getInstance().sendKeyValue("iconGestureSetting", null);
                    }
                });
                dlg.show();
                return;
            }

            // The tag holds the stored GestureItem set by bindGestureItem, or null when the row
            // only shows a default.
            GestureConfig.GestureItem item = (GestureConfig.GestureItem) view.getTag();

            int id2 = view.getId();
            // Gesture id of the tapped row, for example 6 for the single-click row; it is captured
            // again as id2 for use inside the picker callback.
            int targetGestureId = FooGestureSetting.this.gestureTypeOfView(id2);
            boolean conflict = false;
            // Another gesture must still open the main window before this one may be changed
            if ((item != null && item.action == 9) || (item == null && targetGestureId == 1)) {
                // The check applies when the row's stored action is 9, or when nothing is stored
                // for gesture 1, whose default is 9.
                boolean hasAnother = false;
                // Each other basic gesture counts by its stored action, or by GestureConfig's
                // default when nothing is stored for it; one match is enough to allow the change.
                for (int otherId : GestureConfig.basicIds) {
                    if (otherId == targetGestureId) {
                        continue;
                    }
                    GestureConfig.GestureItem other = GestureConfig.findItem(otherId);
                    int otherAction = other == null ? GestureConfig.getDefaultAction(otherId) : other.action;
                    if (otherAction == 9) {
                        hasAnother = true;
                        break;
                    }
                }
                // No other gesture reaches the main window, so the picker is never opened and the
                // toast names the main-window action the user must keep.
                if (!hasAnother) {
                    ToastUtils.show(ResourceUtil.getString(R.string.gesture_error_for_requirement) + ": " + GestureConfig.getMainWindowLabel(), Toast.LENGTH_LONG);
                    return;
                }
            }
            // Only the single-click (6) and double-click (7) rows set the picker's keepOpen flag;
            // every other row leaves it false.
            if (targetGestureId == 6 || targetGestureId == 7) {
                conflict = true;
            }
            // keepOpen is a static flag on ActionPicker, so it is reset to false at the start of
            // the callback to keep it from leaking into the next picker opened anywhere.
            ActionPicker.keepOpen = conflict;
            ActionPicker.showActionPickerWithFlags(FloatWindowManager.getUICreatorOf(FooGestureSetting.this), new DataCallback() {
                @Override
                public void onData(Object flag, Object data) {
                    // Reset before the null check so that a cancelled pick also clears the flag.
                    ActionPicker.keepOpen = false;
                    if (data == null) return;
                    Shortcut entry = (Shortcut) data;
                    GestureConfig.GestureItem ret = null;
                    // A picked entry of type 0 is stored as action 6, which fillGestureInfo shows
                    // as "none"; every other type is converted by GestureConfig.fromEntry, and a
                    // null result is dropped without storing anything.
                    if (entry.type == 0) {
                        ret = new GestureConfig.GestureItem();
                        ret.action = 6;
                    } else {
                        ret = GestureConfig.fromEntry(entry);
                    }
                    if (ret != null) {
                        // The id comes from the row's view id, not from the picked entry, so the
                        // binding always lands on the row that was tapped.
                        ret.id = FooGestureSetting.this.gestureTypeOfView(id2);
                        FooGestureSetting.this.applyGesture(id2, ret);
                    }
                }
            }, true, true, true, null, null, null,
                    GestureConfig.toEntry(item),
                    null, false, true);
        }

    };
    /**
     * Maps gesture id to its FVPrefItem row; bindItem fills it, and gestureChangeListener reads it
     * to find the rows to redraw.
     */
    SparseArray gestureItems = new SparseArray();
    /**
     * Called by AppCache after it is registered in initSettingItems and until dismiss removes it;
     * it redraws rows whose label and icon come from an app package.
     */
    DataCallback gestureChangeListener = new DataCallback() {
        @Override
        public void onData(Object flag, Object data) {
            // flag is a Boolean; true means removal, which is ignored here, so those rows keep
            // their last label until they are bound again.
            boolean isRemove = ((Boolean) flag).booleanValue();
            if (!isRemove) {
                String packageName = (String) data;
                // All eight gesture ids are checked; only rows bound to launch an app (action 1)
                // whose package equals the reported name are rebound, and rows never bound through
                // bindItem are skipped.
                int[] keys = {1, 2, 5, 3, 4, 6, 7, 8};
                for (int key : keys) {
                    GestureConfig.GestureItem item = GestureConfig.findItem(key);
                    if (item != null && item.action == 1 && packageName.equals(item.pkg)) {
                        FVPrefItem o = (FVPrefItem) FooGestureSetting.this.gestureItems.get(key);
                        if (o != null) {
                            FooGestureSetting.this.bindItem(o, key);
                        }
                    }
                }
            }
        }
    };

    /**
     * No rows are wired here; initSettingItems must run before the screen responds to clicks.
     */
    public FooGestureSetting(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Maps a gesture setting view id to its gesture id; 0 when the view is no gesture item.
     */
    private int gestureTypeOfView(int viewId) {
        if (viewId == R.id.v_setting_gesture_up) {
            return 1;
        }
        if (viewId == R.id.v_setting_gesture_down_short) {
            return 2;
        }
        if (viewId == R.id.v_setting_gesture_down_long) {
            return 3;
        }
        // The side rows do not follow layout order: side short maps to 5 and side long to 4,
        // matching the ids that initSettingItems passes to bindItem.
        if (viewId == R.id.v_setting_gesture_side_short) {
            return 5;
        }
        if (viewId == R.id.v_setting_gesture_side_long) {
            return 4;
        }
        if (viewId == R.id.v_setting_gesture_click) {
            return 6;
        }
        if (viewId == R.id.v_setting_gesture_db_click) {
            return 7;
        }
        if (viewId == R.id.v_setting_gesture_long_press) {
            return 8;
        }
        return 0;
    }

    /**
     * Stores the item, then rebinds the row from GestureConfig.findItem rather than from the item
     * passed in, so the row shows what was actually stored; writing to storage happens later in
     * dismiss.
     */
    private void applyGesture(int viewId, GestureConfig.GestureItem item) {
        GestureConfig.updateItem(item);
        bindItem((FVPrefItem) findViewById(viewId), item.id);
        // Notifies the main UI so the running icon uses the new binding right away.
        GalnoNoMainUI.getInstance().sendKeyValue("iconGestureSetting", null);
    }

    /**
     * Edits the short-swipe distance, stored as a percentage: down swipes under
     * down_swipe_short_distance_2, side swipes under side_swipe_short_distance_2.
     */
    private void showSwipeDistanceDialog(final boolean isDownSwipe) {
        String title = (isDownSwipe ? ResourceUtil.getString(R.string.gesture_down_short) : ResourceUtil.getString(R.string.gesture_side_short)) + " " + ResourceUtil.getString(R.string.distance);
        final String key = isDownSwipe ? "down_swipe_short_distance_2" : "side_swipe_short_distance_2";
        // Defaults of 200 and 320 match the values the restore-defaults action writes.
        int defValue = isDownSwipe ? 200 : 320;
        final int curValue = AppSettings2.getInstance().getIntPref(key, defValue);
        final SeekBarDialog dlg = new SeekBarDialog(context, title, FloatWindowManager.getUICreatorOf(this));
        dlg.setMax2(450);
        // The slider is offset by 50: a stored 200 opens at progress 150, and progress 0 saves 50,
        // so the stored value never drops below 50.
        dlg.setProgress(curValue - 50);
        dlg.setShownString(curValue + "%");
        dlg.setProgressListener(new SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress) {
                // Live label follows the same offset, so progress 270 reads "320%".
                dlg.setShownString((50 + progress) + "%");
            }
        });
        dlg.setDefaultNegativeButton();
        dlg.setPositiveButton(R.string.button_confirm, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored value is rebuilt from the final progress with the same +50 offset;
                // the key is then passed to FVMainUIService.openSetting.
                int p = 50 + dlg.getProgress();
                AppSettings2.getInstance().setIntPref(key, p);
                FVMainUIService.getInstance().openSetting(key, null);
                dlg.dismiss();
            }
        });
        View customTitle = ThemeLayoutInflater.from(context).inflate(R.layout.custom_icon_title, null);
        TextView tv1 = (TextView) customTitle.findViewById(R.id.tv_title_1);
        // The custom title reads height or width, then the icon image, then "=100%)", showing that
        // the percentage is measured against the icon's own size.
        tv1.setText(new StringBuilder().append(ResourceUtil.getString(isDownSwipe ? R.string.height : R.string.width)).append("(").toString());
        ImageView iv = (ImageView) customTitle.findViewById(R.id.iv_title);
        iv.setImageResource(R.drawable.foo_icon);
        TextView tv2 = (TextView) customTitle.findViewById(R.id.tv_title_2);
        tv2.setText("=100%)");
        dlg.setCustomTitleText(customTitle);
        dlg.show();
    }

    /**
     * Resolve a gesture configuration into the description/icon shown as its current
     * binding.
     */
    public static void fillGestureInfo(GestureConfig.GestureItem gesture) {
        // A null gesture is ignored; an action code not listed below leaves the item's tag and
        // icon exactly as they were.
        if (gesture == null) return;

        // Each branch sets the label through setTag and the icon through setIcon, setIconAndSize
        // or setIconInfo, chosen by the action code.
        if (gesture.action == 2) {
            gesture.setTag(GestureConfig.getDescription(2));
            gesture.setIconAndSize(ResourceUtil.getDrawable(R.drawable.foo_back), ThemeColorMap.getThemeColor(R.drawable.foo_back));
        } else if (gesture.action == 3) {
            gesture.setTag(GestureConfig.getDescription(3));
            gesture.setIconAndSize(ResourceUtil.getDrawable(R.drawable.foo_home), ThemeColorMap.getThemeColor(R.drawable.foo_home));
        } else if (gesture.action == 4) {
            gesture.setTag(GestureConfig.getDescription(4));
            gesture.setIconAndSize(ResourceUtil.getDrawable(R.drawable.foo_lately), ThemeColorMap.getThemeColor(R.drawable.foo_lately));
        } else if (gesture.action == 5) {
            gesture.setTag(GestureConfig.getDescription(5));
            gesture.setIconAndSize(ResourceUtil.getDrawable(R.drawable.foo_notification_bar), ThemeColorMap.getThemeColor(R.drawable.foo_notification_bar));
        } else if (gesture.action == 1) {
            // For action 1, pkg decides the source: this app's own package shows the main window,
            // the plugin prefix shows a plugin keyed by activity, and any other value is looked up
            // as an installed activity.
            if (gesture.pkg.equals(FooApp.context.getPackageName())) {
                gesture.setIcon(ResourceUtil.getDrawable(R.drawable.foo_icon));
                gesture.setIconColor(R.drawable.foo_icon);
                gesture.setTag(ResourceUtil.getString(R.string.main_window));
            } else if (gesture.pkg.startsWith("fvpluginpkgname_")) {
                // The luckyset plugin with a nonzero luckyType combines the plugin label with the
                // type's name and uses that type's icon with a fixed color value.
                if (gesture.activity.equals("luckyset") && gesture.luckyType != 0) {
                    gesture.setTag(PluginManager.findItem(gesture.activity).label + " - " + TorriRix.pluginNameForType(gesture.luckyType));
                    gesture.setIconAndSize(ResourceUtil.getDrawable(TorriRix.iconForType(gesture.luckyType)), -1776412);
                } else {
                    gesture.setTag(PluginManager.findItem(gesture.activity).label);
                    Bitmap bitmap = null;
                    // Keyword plugins try their own saved bitmap first; if it is null, the
                    // plugin's resource icon is used instead.
                    if (gesture.activity.startsWith("keywords____")) {
                        bitmap = KeywordPlugin.loadKeywordIcon(gesture.activity);
                    }
                    gesture.setIconAndSize(bitmap != null ? new BitmapDrawable(FooApp.context.getResources(), bitmap) : ResourceUtil.getDrawable(PluginManager.findItem(gesture.activity).iconRes),
                            PluginManager.getBgColor(gesture.activity));
                }
            } else {
                // Label and icon come from PackageManager; the icon is only replaced when one is
                // returned.
                PackageManager pm = FooApp.context.getPackageManager();
                try {
                    ComponentName scomp = new ComponentName(gesture.pkg, gesture.activity);
                    gesture.setTag((String) pm.getActivityInfo(scomp, 0).loadLabel(pm));
                    Drawable icon = pm.getActivityIcon(scomp);
                    if (icon != null) {
                        gesture.setIcon(icon);
                    }
                } catch (Exception ex) {
                    gesture.setTag(ResourceUtil.getString(R.string.action_none));
                    gesture.setIcon(null);
                }
            }
        } else if (gesture.action == 6) {
            // Action 6 is the "none" binding that the picker callback stores for entries of type
            // 0.
            gesture.setTag(ResourceUtil.getString(R.string.action_none));
            gesture.setIcon(null);
        } else if (gesture.action == 7) {
            gesture.setTag(GestureConfig.getDescription(7));
            gesture.setIconAndSize(ResourceUtil.getDrawable(R.drawable.foo_preapp), ThemeColorMap.getThemeColor(R.drawable.foo_preapp));
        } else if (gesture.action == 8) {
            gesture.setTag(GestureConfig.getDescription(8));
            gesture.setIconAndSize(ResourceUtil.getDrawable(R.drawable.foo_switch), ThemeColorMap.getThemeColor(R.drawable.foo_switch));
        } else if (gesture.action == 9) {
            gesture.setIcon(ResourceUtil.getDrawable(R.drawable.foo_icon));
            gesture.setTag(GestureConfig.getDescription(9));
        } else if (gesture.action == 10) {
            gesture.setIconAndSize(ResourceUtil.getDrawable(R.drawable.foo_phone_lock), ThemeColorMap.getThemeColor(R.drawable.foo_phone_lock));
            gesture.setTag(GestureConfig.getDescription(10));
        } else if (gesture.action == 11) {
            // Action 11 prefers an icon file on disk; the installed activity's icon is only tried
            // when no file bitmap was decoded and both pkg and activity are set, and lookup errors
            // are ignored.
            Bitmap icon = null;
            if (!AndroidUtils.isEmpty(gesture.shortcutIconPath) && new File(gesture.shortcutIconPath).exists()) {
                icon = BitmapFactory.decodeFile(gesture.shortcutIconPath);
                gesture.setIcon(new BitmapDrawable(FooApp.context.getResources(), icon));
            }
            if (icon == null) {
                if (AndroidUtils.isEmpty(gesture.pkg) || AndroidUtils.isEmpty(gesture.activity)) {
                    gesture.setIcon(null);
                } else {
                    PackageManager pm = FooApp.context.getPackageManager();
                    try {
                        ComponentName scomp = new ComponentName(gesture.pkg, gesture.activity);
                        gesture.setTag((String) pm.getActivityInfo(scomp, 0).loadLabel(pm));
                        Drawable ic = pm.getActivityIcon(scomp);
                        if (ic != null) {
                            gesture.setIcon(ic);
                        }
                    } catch (Exception ex) {
                    }
                }
            }
            // A non-empty shortcutTitle wins over any activity label set above.
            if (!AndroidUtils.isEmpty(gesture.shortcutTitle)) {
                gesture.setTag(gesture.shortcutTitle);
            }
        } else if (gesture.action == 38) {
            // Action 38 only reads the saved icon file and title; when both are missing the item's
            // earlier tag and icon stay.
            if (!AndroidUtils.isEmpty(gesture.shortcutIconPath) && new File(gesture.shortcutIconPath).exists()) {
                Bitmap bmp1 = BitmapFactory.decodeFile(gesture.shortcutIconPath);
                gesture.setIcon(new BitmapDrawable(FooApp.context.getResources(), bmp1));
            }
            if (!AndroidUtils.isEmpty(gesture.shortcutTitle)) {
                gesture.setTag(gesture.shortcutTitle);
            }
        } else if (gesture.action == 12) {
            gesture.setIconAndSize(ResourceUtil.getDrawable(R.drawable.foo_paste), ThemeColorMap.getThemeColor(R.drawable.foo_paste));
            gesture.setTag(GestureConfig.getDescription(12));
        } else if (gesture.action == 13) {
            gesture.setIconAndSize(ResourceUtil.getDrawable(R.drawable.foo_clipboard), ThemeColorMap.getThemeColor(R.drawable.foo_clipboard));
            gesture.setTag(GestureConfig.getDescription(13));
        } else if (gesture.action == 39) {
            gesture.setIconAndSize(ResourceUtil.getDrawable(R.drawable.home_note), ThemeColorMap.getThemeColor(R.drawable.home_note));
            gesture.setTag(GestureConfig.getDescription(39));
        } else if (gesture.action == 14) {
            gesture.setIconAndSize(ResourceUtil.getDrawable(R.drawable.foo_hide), ThemeColorMap.getThemeColor(R.drawable.foo_hide));
            gesture.setTag(GestureConfig.getDescription(14));
        } else if (gesture.action == 15) {
            gesture.setIconAndSize(ResourceUtil.getDrawable(R.drawable.foo_screenshot), ThemeColorMap.getThemeColor(R.drawable.foo_screenshot));
            gesture.setTag(GestureConfig.getDescription(15));
        } else if (gesture.action == 16) {
            gesture.setIconAndSize(ResourceUtil.getDrawable(R.drawable.foo_screenshot_02), ThemeColorMap.getThemeColor(R.drawable.foo_screenshot_02));
            gesture.setTag(GestureConfig.getDescription(16));
        } else if (gesture.action == 17) {
            gesture.setIconAndSize(ResourceUtil.getDrawable(R.drawable.foo_screenrecorder), ThemeColorMap.getThemeColor(R.drawable.foo_screenrecorder));
            gesture.setTag(GestureConfig.getDescription(17));
        } else if (gesture.action == 18) {
            gesture.setIconAndSize(ResourceUtil.getDrawable(R.drawable.foo_screenrecorder_area), ThemeColorMap.getThemeColor(R.drawable.foo_screenrecorder_area));
            gesture.setTag(GestureConfig.getDescription(18));
        } else if (gesture.action == 44) {
            gesture.setIconAndSize(ResourceUtil.getDrawable(R.drawable.foo_speak), ThemeColorMap.getThemeColor(R.drawable.foo_speak));
            gesture.setTag(GestureConfig.getDescription(44));
        } else if (gesture.action == 54) {
            gesture.setIcon(ResourceUtil.getDrawable(R.drawable.ai_logo_search));
            gesture.setTag(GestureConfig.getDescription(54));
        } else if (gesture.action == 55) {
            gesture.setIcon(ResourceUtil.getDrawable(R.drawable.ai_logo_scan));
            gesture.setTag(GestureConfig.getDescription(55));
        } else if (gesture.action == 57) {
            gesture.setIcon(ResourceUtil.getDrawable(R.drawable.ai_logo));
            gesture.setTag(GestureConfig.getDescription(57));
        } else if (gesture.action == 19) {
            gesture.setIconAndSize(ResourceUtil.getDrawable(R.drawable.foo_notification), ThemeColorMap.getThemeColor(R.drawable.foo_notification));
            gesture.setTag(GestureConfig.getDescription(19));
        } else if (gesture.action == 20) {
            gesture.setIconAndSize(ResourceUtil.getDrawable(R.drawable.foo_action), ThemeColorMap.getThemeColor(R.drawable.foo_action));
            // The label is the action prefix plus the stored set name, for example "Action:
            // Morning" when actionSetName is "Morning".
            gesture.setTag(ResourceUtil.getString(R.string.action) + ": " + gesture.actionSetName);
        } else if (gesture.action == 22) {
            // File (22), bookmark (21) and the 28 to 31 group share this pattern: the icon comes
            // from the Shortcut built by toEntry, and a nonzero getSortOrder() value is passed as
            // setIconAndSize's second argument.
            Shortcut item = GestureConfig.toEntry(gesture);
            if (item.getSortOrder() == 0) {
                gesture.setIcon(new BitmapDrawable(FooApp.context.getResources(), item.getBitmap()));
            } else {
                gesture.setIconAndSize(new BitmapDrawable(FooApp.context.getResources(), item.getBitmap()), item.getSortOrder());
            }
            gesture.setTag(gesture.fileUrl);
        } else if (gesture.action == 21) {
            Shortcut item = GestureConfig.toEntry(gesture);
            if (item.getSortOrder() == 0) {
                gesture.setIcon(new BitmapDrawable(FooApp.context.getResources(), item.getBitmap()));
            } else {
                gesture.setIconAndSize(new BitmapDrawable(FooApp.context.getResources(), item.getBitmap()), item.getSortOrder());
            }
            gesture.setTag(gesture.bookmarkTitle);
        } else if (gesture.action == 23) {
            // Shortcut groups load their icon from ShortcutGroupCache by group name, with -1 as
            // the second argument.
            gesture.setIconAndSize(new BitmapDrawable(FooApp.context.getResources(), ShortcutGroupCache.loadIcon(gesture.shortcutGroupName)), -1);
            gesture.setTag(gesture.shortcutGroupName);
        } else if (gesture.action == 24) {
            gesture.setIconAndSize(ResourceUtil.getDrawable(R.drawable.foo_flashlight), ThemeColorMap.getThemeColor(R.drawable.foo_flashlight));
            gesture.setTag(GestureConfig.getDescription(24));
        } else if (gesture.action == 25) {
            // Action 25 uses setIconInfo, which additionally takes the "on" bitmap as a third
            // argument.
            gesture.setIconInfo(ResourceUtil.getDrawable(R.drawable.foo_notification_bar),
                    ThemeColorMap.getThemeColor(R.drawable.foo_notification_bar),
                    ResourceUtil.getBitmap(R.drawable.foo_on));
            gesture.setTag(GestureConfig.getDescription(25));
        } else if (gesture.action == 30
                || gesture.action == 28 || gesture.action == 29 || gesture.action == 31) {
            Shortcut item = GestureConfig.toEntry(gesture);
            if (item.getSortOrder() == 0) {
                gesture.setIcon(new BitmapDrawable(FooApp.context.getResources(), item.getBitmap()));
            } else {
                gesture.setIconAndSize(new BitmapDrawable(FooApp.context.getResources(), item.getBitmap()), item.getSortOrder());
            }
            gesture.setTag(GestureConfig.getDescription(gesture.action));
        } else if (gesture.action == 32) {
            // Workflows load their icon by workflow name, and the label is the custom-task prefix
            // plus that name.
            gesture.setIcon(new BitmapDrawable(FooApp.context.getResources(), WorkflowManager2.loadIcon(gesture.workflowName)));
            gesture.setTag(ResourceUtil.getString(R.string.custom_task) + ": " + gesture.workflowName);
        } else if (gesture.action == 34) {
            gesture.setIconAndSize(ResourceUtil.getDrawable(R.drawable.foo_position), ThemeColorMap.getThemeColor(R.drawable.foo_position));
            gesture.setTag(GestureConfig.getDescription(34));
        } else if (gesture.action == 35) {
            gesture.setIconAndSize(ResourceUtil.getDrawable(R.drawable.foo_scan_wx), ThemeColorMap.getThemeColor(R.drawable.foo_scan_wx));
            gesture.setTag(GestureConfig.getDescription(35));
        } else if (gesture.action == 37) {
            gesture.setIconAndSize(ResourceUtil.getDrawable(R.drawable.foo_scan_zfb), ThemeColorMap.getThemeColor(R.drawable.foo_scan_zfb));
            gesture.setTag(GestureConfig.getDescription(37));
        } else if (gesture.action == 36) {
            gesture.setIconAndSize(ResourceUtil.getDrawable(R.drawable.foo_qr), ThemeColorMap.getThemeColor(R.drawable.foo_qr));
            gesture.setTag(GestureConfig.getDescription(36));
        } else if (gesture.action == 41) {
            gesture.setIconAndSize(ResourceUtil.getDrawable(R.drawable.foo_power), ThemeColorMap.getThemeColor(R.drawable.foo_power));
            gesture.setTag(GestureConfig.getDescription(41));
        } else if (gesture.action == 40) {
            gesture.setIconAndSize(ResourceUtil.getDrawable(R.drawable.foo_splitscreen), ThemeColorMap.getThemeColor(R.drawable.foo_splitscreen));
            gesture.setTag(GestureConfig.getDescription(40));
        } else if (gesture.action == 42) {
            gesture.setIconAndSize(ResourceUtil.getDrawable(R.drawable.foo_layer), ThemeColorMap.getThemeColor(R.drawable.foo_layer));
            gesture.setTag(GestureConfig.getDescription(42));
        } else if (gesture.action == 43) {
            gesture.setIconAndSize(ResourceUtil.getDrawable(R.drawable.toolbar_keyboard), ThemeColorMap.getThemeColor(R.drawable.toolbar_keyboard));
            gesture.setTag(GestureConfig.getDescription(43));
        } else if (gesture.action == 45) {
            gesture.setIconAndSize(ResourceUtil.getDrawable(R.drawable.foo_stop_task), ThemeColorMap.getThemeColor(R.drawable.foo_stop_task));
            gesture.setTag(GestureConfig.getDescription(45));
        } else if (gesture.action == 46 || gesture.action == 47 || gesture.action == 48) {
            if (gesture.action == 46) {
                gesture.setIconAndSize(ResourceUtil.getDrawable(R.drawable.foo_stop_float), ThemeColorMap.getThemeColor(R.drawable.foo_stop_float));
            } else if (gesture.action == 47) {
                gesture.setIconAndSize(ResourceUtil.getDrawable(R.drawable.foo_float_hide), ThemeColorMap.getThemeColor(R.drawable.foo_float_hide));
            } else {
                gesture.setIconAndSize(ResourceUtil.getDrawable(R.drawable.foo_stop_window), ThemeColorMap.getThemeColor(R.drawable.foo_stop_window));
            }
            gesture.setTag(GestureConfig.getDescription(gesture.action));
        } else if (gesture.action == 49) {
            gesture.setIconAndSize(ResourceUtil.getDrawable(R.drawable.foo_search), ThemeColorMap.getThemeColor(R.drawable.foo_search));
            gesture.setTag(GestureConfig.getDescription(49));
        } else if (gesture.action == 51) {
            gesture.setIconAndSize(ResourceUtil.getDrawable(R.drawable.home_cast), ThemeColorMap.getThemeColor(R.drawable.home_cast));
            gesture.setTag(GestureConfig.getDescription(51));
        } else if (gesture.action == 52) {
            gesture.setIconAndSize(ResourceUtil.getDrawable(R.drawable.foo_draw), ThemeColorMap.getThemeColor(R.drawable.foo_draw));
            gesture.setTag(GestureConfig.getDescription(52));
        } else if (gesture.action == 53) {
            gesture.setIconAndSize(ResourceUtil.getDrawable(R.drawable.foo_layer), ThemeColorMap.getThemeColor(R.drawable.foo_layer));
            gesture.setTag(GestureConfig.getDescription(53));
        } else if (gesture.action == 56) {
            gesture.setIconAndSize(ResourceUtil.getDrawable(R.drawable.foo_colorize), ThemeColorMap.getThemeColor(R.drawable.foo_colorize));
            gesture.setTag(GestureConfig.getDescription(56));
        } else if (gesture.action == 58) {
            gesture.setIconAndSize(ResourceUtil.getDrawable(R.drawable.foo_notification), ThemeColorMap.getThemeColor(R.drawable.foo_colorize));
            gesture.setTag(GestureConfig.getDescription(58));
        }
    }

    /**
     * This builds the item a gesture shows while nothing is stored for it. It must match what the
     * gesture detector does by default. The click default (6) depends on
     * FooApp.defaultClickToMainWindow. Id 0 maps to "none", and any unknown id returns null,
     * which bindGestureItem shows as an empty row with no icon.
     */
    private static GestureConfig.GestureItem createDefaultGesture(int gestureId) {
        // Only action is set on the new item; its id and other fields stay at their defaults.
        GestureConfig.GestureItem gestureItem = new GestureConfig.GestureItem();
        if (gestureId == 5) {
            gestureItem.action = 2;
        } else if (gestureId == 4) {
            gestureItem.action = 3;
        } else if (gestureId == 2) {
            gestureItem.action = 4;
        } else if (gestureId == 3) {
            gestureItem.action = 5;
        } else if (gestureId == 7) {
            gestureItem.action = 6;
        } else if (gestureId == 8) {
            gestureItem.action = 8;
        } else if (gestureId == 1) {
            gestureItem.action = 9;
        } else if (gestureId == 6) {
            // When defaultClickToMainWindow is set, the click default is action 9, the same as
            // gesture 1, which the main-window check in the click listener does not look at for
            // this row.
            if (FooApp.defaultClickToMainWindow) {
                gestureItem.action = 9;
            } else {
                gestureItem.action = GestureConfig.getDefaultAction(6);
            }
        } else if (gestureId == 0) {
            gestureItem.action = 6;
        } else {
            return null;
        }
        return gestureItem;
    }

    /**
     * A listener is only set when one is given, so callers passing null keep whatever click
     * handler the row already has.
     */
    public static void bindGestureItem(FVPrefItem item, int gestureType, GestureConfig.GestureItem gestureItem, View.OnClickListener listener) {
        if (listener != null) {
            item.setOnClickListener(listener);
        }
        // A null tag marks a row showing a default; the click listener relies on this to tell
        // stored bindings from defaults.
        if (gestureItem != null) {
            item.setTag(gestureItem);
        } else {
            item.setTag(null);
            gestureItem = createDefaultGesture(gestureType);
        }
        // fillGestureInfo writes the label and icon into the object passed in, whether it is the
        // stored item or the fresh default.
        FooGestureSetting.fillGestureInfo(gestureItem);
        item.setDescText(gestureItem == null ? "" : gestureItem.tag);
        // Icon priority: a nonzero iconColor wins, then an icon with a nonzero iconSize, then a
        // plain icon converted to a bitmap; otherwise the icon is cleared, as it is for an unknown
        // gesture type.
        if (gestureItem == null) {
            item.setIcon((Bitmap) null);
        } else if (gestureItem.iconColor != 0) {
            item.setIcon(gestureItem.iconColor);
        } else if (gestureItem.icon != null && gestureItem.iconSize != 0) {
            item.setIconDrawable(gestureItem.icon, gestureItem.iconSize);
        } else if (gestureItem.icon != null) {
            item.setIcon(AndroidUtils.drawableToBitmap(gestureItem.icon));
        } else {
            item.setIcon((Bitmap) null);
        }
    }

    @Override
    public void refresh() {
        if (ActionPicker.pendingAction != null) {
            FooApp.mainHandler.post(ActionPicker.pendingAction);
            ActionPicker.pendingAction = null;
        }
    }

    @Override
    public void dismiss() {
        GestureConfig.save();
        // Removing the listener stops AppCache from rebinding rows of a dismissed screen.
        AppCache.removeListener(gestureChangeListener);
        super.dismiss();
    }

    @Override
    public void onWindowEvent(int eventID, TypedMap map) {
        super.onWindowEvent(eventID, map);
        // Event 5 carries the changed setting key; only quickMoveIcon is handled, resyncing the
        // check box with the same default, true, used in initSettingItems.
        if (eventID == 5) {
            String key = map.getStringOr("settingKey", null);
            if ("quickMoveIcon".equals(key)) {
                boolean b = AppSettings2.getInstance().getBoolean("quickMoveIcon", true);
                quickMoveItem.setChecked(b);
            }
        }
    }

    /**
     * Wires the whole screen; it runs again after restoring defaults, which repeats every
     * registration below.
     */
    public void initSettingItems() {
        // Everything up to the trackers sits in one try block with an empty catch, so a failure
        // part way leaves the remaining rows unbound while the vibration row below is still set
        // up.
        try {
            AppCache.addListener(gestureChangeListener);
            setOnClickListener(null);
            // The guide button sets the window's gravity to 1 before showing the guide dialog and
            // calls onPause on that window when the dialog closes; both steps are skipped when the
            // view has no window.
            findViewById(R.id.title_bar_show).setOnClickListener(view -> {
                FloatWindow fw = FloatWindowManager.getWindowOf(view);
                if (fw != null) {
                    fw.setWindowGravity(1);
                }
                BaseDialog dialog = new GestureGuideDialog(context, FloatWindowManager.getUICreatorOf(view));
                dialog.setDismissListener(() -> {
                    if (fw != null) {
                        fw.onPause();
                    }
                });
                dialog.show();

            });

            // Gesture config must be loaded before any bindItem call, since each row reads its
            // stored binding from it.
            GestureConfig.ensureLoaded();
            bindItem((FVPrefItem) findViewById(R.id.v_setting_gesture_up), 1);
            FVPrefItem item = (FVPrefItem) findViewById(R.id.v_setting_gesture_down_short);
            bindItem(item, 2);
            // The right icon of the down-short row opens the distance slider for vertical swipes;
            // the side-short row below opens it for horizontal swipes.
            item.setRightIconClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSwipeDistanceDialog(true);
                }
            });

            item = (FVPrefItem) findViewById(R.id.v_setting_gesture_down_long);
            bindItem(item, 3);
            item = (FVPrefItem) findViewById(R.id.v_setting_gesture_side_long);
            bindItem(item, 4);
            item = (FVPrefItem) findViewById(R.id.v_setting_gesture_side_short);
            item.setRightIconClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSwipeDistanceDialog(false);
                }
            });
            bindItem(item, 5);
            item = (FVPrefItem) findViewById(R.id.v_setting_gesture_click);
            bindItem(item, 6);
            item = (FVPrefItem) findViewById(R.id.v_setting_gesture_db_click);
            final FVPrefItem dbClickSensitive = item;
            dbClickSensitive.setRightIconClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int value1 = AppSettings2.getInstance().getIntPref("icon_db_click_detect_time", 200);
                    final SeekBarDialog dlg = new SeekBarDialog(context, ResourceUtil.getString(R.string.action_db_click) + StoragePaths.separator + ResourceUtil.getString(R.string.sensitivity) + "(ms)", FloatWindowManager.getUICreatorOf(FooGestureSetting.this));
                    dlg.setMax2(4);
                    // Double-click time uses steps of 50 ms from 150: stored 200 opens at progress
                    // 1, and progress 4 saves 350; integer division rounds values off that grid
                    // down.
                    dlg.setProgress((value1 - 150) / 50);
                    dlg.setShownString("" + value1);
                    dlg.setProgressListener(new SeekBarListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress) {
                            dlg.setShownString("" + (progress * 50 + 150));
                        }
                    });
                    dlg.setDefaultNegativeButton();
                    dlg.setPositiveButton(R.string.button_confirm, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The saved value uses the same mapping as the live label, so what the
                            // user sees is what gets stored.
                            int p = dlg.getProgress() * 50 + 150;
                            AppSettings2.getInstance().setIntPref("icon_db_click_detect_time", p);
                            FVMainUIService.getInstance().openSetting("icon_db_click_detect_time", null);
                            dlg.dismiss();
                        }
                    });
                    dlg.show();
                }
            });

            bindItem(dbClickSensitive, 7);
            item = (FVPrefItem) findViewById(R.id.v_setting_gesture_long_press);
            final FVPrefItem longSensitive = item;
            longSensitive.setRightIconClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final SeekBarDialog dlg = new SeekBarDialog(context, ResourceUtil.getString(R.string.action_long_press) + StoragePaths.separator + ResourceUtil.getString(R.string.time) + "(ms)", FloatWindowManager.getUICreatorOf(FooGestureSetting.this));
                    int defValue = AppSettings2.getInstance().getIntPref("icon_long_press_time", 300);
                    dlg.setMax2(4);
                    // Long-press time uses steps of 100 ms from 200: the default 300 opens at
                    // progress 1, and progress 4 saves 600.
                    dlg.setProgress((defValue - 200) / 100);
                    dlg.setShownString("" + defValue);
                    dlg.setProgressListener(new SeekBarListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress) {
                            dlg.setShownString("" + (progress * 100 + 200));
                        }
                    });
                    dlg.setDefaultNegativeButton();
                    dlg.setPositiveButton(R.string.button_confirm, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // As with double-click, the stored value comes from the final
                            // progress, and the key is then passed to FVMainUIService.openSetting.
                            int p = dlg.getProgress() * 100 + 200;
                            AppSettings2.getInstance().setIntPref("icon_long_press_time", p);
                            FVMainUIService.getInstance().openSetting("icon_long_press_time", null);
                            dlg.dismiss();
                        }
                    });
                    dlg.show();
                }
            });

            bindItem(longSensitive, 8);
            // Restore-defaults shares gestureClickListener, which recognizes it by view id before
            // any gesture handling.
            findViewById(R.id.v_setting_gesture_restore_default).setOnClickListener(gestureClickListener);
            FVPrefItem item2 = (FVPrefItem) findViewById(R.id.v_setting_custom_gesture);
            item2.setTitleText(ResourceUtil.getString(R.string.customize) + StoragePaths.separator + ResourceUtil.getString(R.string.custom_gesture));
            item2.setOnClickListener(view -> {
                FooSettingCustomGuesture settingCustomGuesture = (FooSettingCustomGuesture) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.gesture_custom_setting, null);
                // Opens the custom gesture editor with gestureType 1, attached to the float window
                // that holds the tapped row.
                settingCustomGuesture.gestureType = 1;
                FloatWindowManager.getWindowOf(view).attachInternalUI(settingCustomGuesture, view);
            });
            findViewById(R.id.title_bar_back).setOnClickListener(gestureClickListener);
            hideMainIconItem = (FVPrefItem) findViewById(R.id.v_enable_main_icon_hide_gesture);
            boolean b = AppSettings2.getInstance().getBoolean("hide_main_icon_swipe_gesture", false);
            hideMainIconItem.setChecked(b);
            hideMainIconItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The preference is written here, not in the row's click listener, so it
                    // follows the check box state.
                    AppSettings2.getInstance().setBooleanPref("hide_main_icon_swipe_gesture", isChecked);
                    FVMainUIService.getInstance().openSetting("hide_main_icon_swipe_gesture", null);
                }
            });
            // The row click only flips the check state; storing happens in the checked-change
            // listener above.
            hideMainIconItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean enable = !hideMainIconItem.isChecked();
                    hideMainIconItem.setChecked(enable);
                }
            });
            quickMoveItem = (FVPrefItem) findViewById(R.id.v_enable_main_icon_quick_move);
            b = AppSettings2.getInstance().getBoolean("quickMoveIcon", true);
            quickMoveItem.setChecked(b);
            quickMoveItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppSettings2.getInstance().setBooleanPref("quickMoveIcon", isChecked);
                    // Turning quick move on also sets quickMoveHintDlg to true; turning it off
                    // leaves that flag as it is.
                    if (isChecked) {
                        AppSettings2.getInstance().setBooleanPref("quickMoveHintDlg", true);
                    }
                }
            });
            quickMoveItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean enable = !quickMoveItem.isChecked();
                    quickMoveItem.setChecked(enable);
                    if (enable) {
                        AppSettings2.getInstance().setBooleanPref("quickMoveHintDlg", true);
                    }
                }
            });
            FVPrefItem trackView = (FVPrefItem) findViewById(R.id.v_enable_main_icon_gesture_track);
            b = AppSettings2.getInstance().getBoolean("showGestureTracking", false);
            trackView.setChecked(b);
            final FVPrefItem trackViewItem = trackView;
            // Each toggle is stored and sent to the main UI under the showGestureTracking key.
            trackViewItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppSettings2.getInstance().setBooleanPref("showGestureTracking", isChecked);
                    GalnoNoMainUI.getInstance().sendKeyValue("showGestureTracking", null);
                }
            });
            trackViewItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean enable = !trackViewItem.isChecked();
                    trackViewItem.setChecked(enable);
                }
            });
        } catch (Exception ex) {

        }
        // Set up outside the try block, so the vibration row is wired even if gesture row setup
        // failed; 0 shows as disabled.
        int vibrateTimes = AppSettings2.getInstance().getIntPref("vibration_fb", 0);
        final FVPrefItem vibrate = (FVPrefItem) findViewById(R.id.v_setting_vibration_feedback);
        vibrate.setDescText(vibrateTimes == 0 ? ResourceUtil.getString(R.string.action_disable) : String.valueOf(vibrateTimes));
        vibrate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog works in tens: a stored vibration_fb of 30 opens at 3, with 10 passed
                // as the second number argument.
                final NumberSeekBarDialog dlg = new NumberSeekBarDialog(getContext(), vibrate.getTitleText(), AppSettings2.getInstance().getIntPref("vibration_fb", 0) / 10, 10, FloatWindowManager.getUICreatorOf(v)) {
                    @Override
                    protected void updateNumber(int value) {
                        // Scales the dialog value back to the stored unit before the base class
                        // shows it, and plays a preview vibration of that length when it is above
                        // zero.
                        value *= 10;
                        super.updateNumber(value);
                        if (value > 0) {
                            VibrateUtil.vibrate(FooGestureSetting.this.context, value);
                        }
                    }
                };
                dlg.setDefaultNegativeButton();
                dlg.setPositiveButton(ResourceUtil.getString(R.string.button_confirm), new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Saving multiplies by 10 again, so progress 5 stores 50, and the row
                        // description is refreshed right away without rebinding.
                        int p = dlg.getProgress() * 10;
                        AppSettings2.getInstance().setIntPref("vibration_fb", p);
                        vibrate.setDescText(p == 0 ? ResourceUtil.getString(R.string.action_disable) : String.valueOf(p));
                        FVMainUIService.getInstance().openSetting("vibration_fb", null);
                        dlg.dismiss();
                    }
                });

                dlg.show();
            }
        });
    }

    /**
     * Despite its name, gestureItem is a gesture id from 1 to 8.
     */
    public void bindItem(FVPrefItem item, int gestureItem) {
        // Recording the row lets gestureChangeListener find and redraw it later; binding the same
        // id twice replaces the earlier row.
        gestureItems.put(gestureItem, item);
        bindGestureItem(item, gestureItem, GestureConfig.findItem(gestureItem), this.gestureClickListener);
    }
}
