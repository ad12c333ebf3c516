/*
 * Shortcut that triggers an action identified by an integer id. For most ids, setAction supplies a
 * fixed icon resource, a theme color kept in iconId and, for 25 and 26, a toggle icon. Actions 20,
 * 23 and 32 instead build their icon from arg1 through ActionSetManager, ShortcutGroupCache and
 * WorkflowManager2. getCount, getBitmap, getSortOrder and writeTo call setAction lazily while
 * iconId is 0, and readFrom calls it right after loading. The title defaults to the action's
 * gesture description or to arg1.
 */
package app.items;

import android.graphics.Bitmap;

import app.config.GestureConfig;
import app.config.ShortcutGroupCache;
import app.theme.ThemeManager2;
import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.ResourceUtil;

import accessibility.input.ActionSetManager;
import workflow.WorkflowManager2;

import app.util2.ThemeColorMap;
import com.galnono.android.galnono.fvvideoplayer.R;

public class ShortcutItem extends Shortcut {
    /**
     * Id that selects the icon and default title; equals compares it together with arg1.
     */
    public int action;
    /**
     * For actions 20, 23 and 32, the name passed to the icon loaders and used as the fallback
     * title.
     */
    public String arg1;
    public String title;
    /**
     * Resource drawn by getBitmap. 0 means no fixed icon, which sends actions 20, 23 and 32 to
     * their loaders.
     */
    public int iconResId = 0;
    /**
     * Theme color of the icon, where 0 marks setAction as not yet applied. It is stored under the
     * key "iconBkColor" and used as the sort order.
     */
    public int iconId = 0;
    /**
     * Set only by setAction for actions 25 and 26, and returned by getCount.
     */
    public int toggleIconResId = 0;


    public ShortcutItem() {
        type = 6;
    }

    // actions 20, 23 and 32 take their icon from arg1 instead of a fixed resource
    @Override
    public int getCount() {
        // Makes sure setAction has run before toggleIconResId is returned; ids without a setAction
        // branch leave it at 0.
        if (iconId == 0 && action != 20 && action != 23 && action != 32) {
            setAction(action);
        }
        return toggleIconResId;
    }

    @Override
    public Bitmap getBitmap(boolean expand) {
        if (iconId == 0 && action != 20 && action != 23 && action != 32) {
            setAction(action);
        }
        // A nonzero iconResId, whether set by setAction or read from the bundle, takes priority
        // over the per-action loaders.
        if (iconResId != 0) {
            return ResourceUtil.getBitmapFromResources(AndroidUtils.getResources(expand), iconResId);
        }
        if (action == 20) {
            return ActionSetManager.generateIcon(ActionSetManager.getActionSet(arg1));
        }

        if (action == 23) {
            return ShortcutGroupCache.loadIcon(arg1);
        }
        if (action == 32) {
            // Workflow icons are regenerated for expanded non-default themes and loaded as-is
            // otherwise.
            if (expand && !ThemeManager2.getInstance().isDefaultTheme()) {
                return WorkflowManager2.createIconBitmap(arg1, expand);
            } else {
                return WorkflowManager2.loadIcon(arg1);
            }
        }
        // Actions with no resource and no loader fall back to the base class bitmap.
        return super.getBitmap(expand);
    }

    @Override
    public int getSortOrder() {
        // Action 23 always sorts at -1. Other actions sort by theme color, computed first if it is
        // still 0, while 20 and 32 return whatever iconId holds.
        if (iconId == 0 && action != 20 && action != 23 && action != 32) {
            setAction(action);
        } else if (action == 23) {
            return -1;
        }
        return iconId;
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj))
            return false;
        // Two shortcuts match when their action ids are equal and arg1 matches ignoring case;
        // title and icon fields are not compared.
        return action == ((ShortcutItem) obj).action && AndroidUtils.equalsIgnoreCaseNullable(arg1, ((ShortcutItem) obj).arg1);
    }

    @Override
    public String getTitle() {
        if (!AndroidUtils.isEmpty(title))
            return title;

        // Example: action 24 with no title shows GestureConfig's description for 24, while action
        // 32 shows its arg1.
        if (action != 20 && action != 23 && action != 32) {
            return GestureConfig.getDescription(action);
        }

        return arg1;
    }


    @Override
    protected void readFrom(BinaryBundle bundle) {
        action = (Integer) bundle.get("action", 0);
        arg1 = (String) bundle.get("arg1", null);
        iconResId = (Integer) bundle.get("iconResId", 0);
        // The theme color is read from "iconBkColor", the same key writeTo uses for iconId.
        iconId = (Integer) bundle.get("iconBkColor", 0);
        title = (String) bundle.get("title", null);
        // setAction then overwrites iconResId and iconId for every id it has a branch for, so
        // stored values survive only for other ids such as 20, 23 and 32.
        setAction(action);
        super.readFrom(bundle);
    }

    @Override
    public void writeTo(BinaryBundle bundle) {
        // Unlike the other call sites, this excludes only action 20, so 23 and 32 also reach
        // setAction, which has no branch for them and changes nothing.
        if (iconId == 0 && action != 20)
            setAction(action);
        bundle.putInt("action", action);
        if (!AndroidUtils.isEmpty(arg1))
            bundle.putString("arg1", arg1);
        bundle.putInt("iconResId", iconResId);
        bundle.putInt("iconBkColor", iconId);
        if (!AndroidUtils.isEmpty(title))
            bundle.putString("title", title);
        super.writeTo(bundle);
    }

    @Override
    public boolean isEditable() {
        // Clears title for a moment so getTitle returns the default. If that default differs from
        // the old title (ignoring case), it becomes the new title and true is returned; otherwise
        // the old title is restored.
        String old = title;
        title = null;
        String now = getTitle();
        if (AndroidUtils.equalsIgnoreCaseNullable(old, now)) {
            title = old;
            return false;
        } else {
            title = now;
            return true;
        }
    }

    // picks the icon resource and its theme color for the given action id
    public void setAction(int action) {
        // Each branch sets the icon and looks up its theme color in ThemeColorMap; an id without a
        // branch leaves every field unchanged.
        if (action == 2) {
            iconResId = R.drawable.foo_back;
            iconId = ThemeColorMap.getThemeColor(iconResId);
        } else if (action == 3) {
            iconResId = R.drawable.foo_home;
            iconId = ThemeColorMap.getThemeColor(iconResId);
        } else if (action == 4) {
            iconResId = R.drawable.foo_lately;
            iconId = ThemeColorMap.getThemeColor(iconResId);
        } else if (action == 5) {
            iconResId = R.drawable.foo_notification_bar;
            iconId = ThemeColorMap.getThemeColor(iconResId);
        } else if (action == 7) {
            iconResId = R.drawable.foo_preapp;
            iconId = ThemeColorMap.getThemeColor(iconResId);
        }else if (action == 8) {
            iconResId = R.drawable.foo_switch;
            iconId = ThemeColorMap.getThemeColor(iconResId);
        } else if (action == 9) {
            iconResId = R.drawable.foo_icon;
            iconId = ThemeColorMap.getThemeColor(iconResId);
        } else if (action == 10) {
            iconResId = R.drawable.foo_phone_lock;
            iconId = ThemeColorMap.getThemeColor(iconResId);
        } else if (action == 12) {
            iconResId = R.drawable.foo_paste;
            iconId = ThemeColorMap.getThemeColor(iconResId);
        } else if (action == 13) {
            iconResId = R.drawable.foo_clipboard;
            iconId = ThemeColorMap.getThemeColor(iconResId);
        } else if (action == 39) {
            // 39 appears out of numeric order, which is harmless because each branch tests a
            // distinct id.
            iconResId = R.drawable.home_note;
            iconId = ThemeColorMap.getThemeColor(iconResId);
        } else if (action == 14) {
            iconResId = R.drawable.foo_hide;
            iconId = ThemeColorMap.getThemeColor(iconResId);
        } else if (action == 15) {
            iconResId = R.drawable.foo_screenshot;
            iconId = ThemeColorMap.getThemeColor(iconResId);
        } else if (action == 16) {
            iconResId = R.drawable.foo_screenshot_02;
            iconId = ThemeColorMap.getThemeColor(iconResId);
        } else if (action == 17) {
            iconResId = R.drawable.foo_screenrecorder;
            iconId = ThemeColorMap.getThemeColor(iconResId);
        } else if (action == 44) {
            iconResId = R.drawable.foo_speak;
            iconId = ThemeColorMap.getThemeColor(iconResId);
        } else if (action == 55) {
            iconResId = R.drawable.ai_logo_scan;
            iconId = ThemeColorMap.getThemeColor(iconResId);
        } else if (action == 54) {
            iconResId = R.drawable.ai_logo_search;
            iconId = ThemeColorMap.getThemeColor(iconResId);
        } else if (action == 57) {
            iconResId = R.drawable.ai_logo;
            iconId = ThemeColorMap.getThemeColor(iconResId);
        } else if (action == 18) {
            iconResId = R.drawable.foo_screenrecorder_area;
            iconId = ThemeColorMap.getThemeColor(iconResId);
        } else if (action == 19) {
            iconResId = R.drawable.foo_notification;
            iconId = ThemeColorMap.getThemeColor(iconResId);
        } else if (action == 24) {
            iconResId = R.drawable.foo_flashlight;
            iconId = ThemeColorMap.getThemeColor(iconResId);
        } else if (action == 25
                || action == 26) {
            // 25 and 26 share one base icon and differ only in the toggle icon: 25 gets foo_on and
            // 26 gets foo_off.
            iconResId = R.drawable.foo_notification_bar;
            toggleIconResId = (action == 25 ?
                    R.drawable.foo_on : R.drawable.foo_off);
            iconId = ThemeColorMap.getThemeColor(iconResId);
        } else if (action == 27) {
            iconResId = R.drawable.screenrecorder_setting;
            iconId = ThemeColorMap.getThemeColor(iconResId);
        } else if (action == 1) {
            iconResId = R.drawable.foo_apps;
            iconId = ThemeColorMap.getThemeColor(iconResId);
        } else if (action == 28) {
            iconResId = R.drawable.foo_music_forward;
            iconId = ThemeColorMap.getThemeColor(iconResId);
        } else if (action == 29) {
            iconResId = R.drawable.foo_music_rewind;
            iconId = ThemeColorMap.getThemeColor(iconResId);
        } else if (action == 31) {
            iconResId = R.drawable.foo_music_stop;
            iconId = ThemeColorMap.getThemeColor(iconResId);
        } else if (action == 30) {
            iconResId = R.drawable.foo_music_play;
            iconId = ThemeColorMap.getThemeColor(iconResId);
        } else if (action == 34) {
            iconResId = R.drawable.foo_position;
            iconId = ThemeColorMap.getThemeColor(iconResId);
        } else if (action == 35) {
            iconResId = R.drawable.foo_scan_wx;
            iconId = ThemeColorMap.getThemeColor(iconResId);
        } else if (action == 36) {
            iconResId = R.drawable.foo_qr;
            iconId = ThemeColorMap.getThemeColor(iconResId);
        } else if (action == 37) {
            iconResId = R.drawable.foo_scan_zfb;
            iconId = ThemeColorMap.getThemeColor(iconResId);
        } else if (action == 41) {
            iconResId = R.drawable.foo_power;
            iconId = ThemeColorMap.getThemeColor(iconResId);
        } else if (action == 40) {
            iconResId = R.drawable.foo_splitscreen;
            iconId = ThemeColorMap.getThemeColor(iconResId);
        } else if (action == 42) {
            iconResId = R.drawable.foo_layer;
            iconId = ThemeColorMap.getThemeColor(iconResId);
        } else if (action == 43) {
            iconResId = R.drawable.toolbar_keyboard;
            iconId = ThemeColorMap.getThemeColor(iconResId);
        } else if (action == 45) {
            iconResId = R.drawable.foo_stop_task;
            iconId = ThemeColorMap.getThemeColor(iconResId);
        } else if (action == 46) {
            iconResId = R.drawable.foo_stop_float;
            iconId = ThemeColorMap.getThemeColor(iconResId);
        } else if (action == 47) {
            iconResId = R.drawable.foo_float_hide;
            iconId = ThemeColorMap.getThemeColor(iconResId);
        } else if (action == 48) {
            iconResId = R.drawable.foo_stop_window;
            iconId = ThemeColorMap.getThemeColor(iconResId);
        } else if (action == 49) {
            iconResId = R.drawable.foo_search;
            iconId = ThemeColorMap.getThemeColor(iconResId);
        } else if (action == 50) {
            // Action 50 reuses the play icon of action 30, just as 53 reuses the layer icon of 42.
            iconResId = R.drawable.foo_music_play;
            iconId = ThemeColorMap.getThemeColor(iconResId);
        } else if (action == 51) {
            iconResId = R.drawable.home_cast;
            iconId = ThemeColorMap.getThemeColor(iconResId);
        } else if (action == 52) {
            iconResId = R.drawable.foo_draw;
            iconId = ThemeColorMap.getThemeColor(iconResId);
        } else if (action == 56) {
            iconResId = R.drawable.foo_colorize;
            iconId = ThemeColorMap.getThemeColor(iconResId);
        } else if (action == 53) {
            iconResId = R.drawable.foo_layer;
            iconId = ThemeColorMap.getThemeColor(iconResId);
        } else if (action == 58) {
            // Action 58 takes its color from the colorize icon rather than from its own
            // notification icon.
            iconResId = R.drawable.foo_notification;
            iconId = ThemeColorMap.getThemeColor(R.drawable.foo_colorize);
        }
    }
}
