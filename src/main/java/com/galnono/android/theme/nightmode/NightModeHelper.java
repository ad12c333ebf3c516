/*
 * Decides whether night mode should be on and switches the app theme to match, and builds the clip
 * path used for the night overlay. The static methods read the "web_night_m" mode (0 to 3) to
 * produce a label or an on/off answer. The instance methods cache the follow-system and schedule
 * settings from the "night_m_*" preferences in loadSettings, and updateNightMode compares them
 * with the stored "night_m" flag. When a switch is due, applyNightMode stores the flag and a
 * timestamp, swaps theme_pkg between "black" and the saved theme, and notifies the web widget
 * helper. onSettingsChanged reloads the cached settings and runs updateNightMode again.
 */
package com.galnono.android.theme.nightmode;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import com.galnono.android.StoragePaths;
import com.galnono.android.FooApp;
import com.galnono.android.AppSettings2;

import app.util2.LocaleUtils;
import app.util2.StringResources;
import app.util2.ResourceUtil;
import app.util2.DateUtils;
import app.util2.TypedMap;
import app.util2.AndroidUtils;
import com.galnono.android.galnono.fvvideoplayer.R;

/**
 * 夜间模式辅助类 - 负责夜间模式的判断逻辑
 */
public class NightModeHelper {

    // 夜间模式设置
    private boolean autoSchedule = false;   // 是否启用时间段自动调度
    /**
     * Scheduled times parsed by loadSettings from "night_m_s_time" and "night_m_e_time" in "HH:MM"
     * form. They are refreshed only while the schedule flag is on, so otherwise they keep their
     * last values (0 before any load).
     */
    private int startHour;                  // 夜间模式开始时间（时）
    private int startMinute;                // 夜间模式开始时间（分）
    private int endHour;                    // 夜间模式结束时间（时）
    private int endMinute;                  // 夜间模式结束时间（分）
    /**
     * Set at the end of loadSettings. updateNightMode checks it before using the cached schedule,
     * and the constructor already sets it.
     */
    private boolean initialized = false;

    // 上一次状态缓存
    private boolean followSystem = false;
    private int nightColor = 0;

    /**
     * NightModeView passes the path from buildClipPath, so the overlay color fills only the marked
     * regions.
     */
    public static void drawPath(Canvas canvas, Paint paint, Path path) {
        canvas.drawPath(path, paint);
    }

    /**
     * 构造函数，初始化夜间模式辅助类
     */
    public NightModeHelper() {
        loadSettings();
    }

    /**
     * 应用夜间模式，并更新主题包
     * @param enabled 是否启用夜间模式
     */
    public static void applyNightMode(boolean enabled, boolean openThemeList, boolean openLeftNavi) {
        // This timestamp is the "last change" time that the scheduled branch of updateNightMode
        // compares against, so every switch, manual or scheduled, records when the state last
        // changed.
        AppSettings2.getInstance().setBooleanPref("night_m", enabled);
        AppSettings2.getInstance().setLongPref("night_m_last_utime", System.currentTimeMillis());

        if (enabled) {
            String theme = AppSettings2.getInstance().getThemePackage();
            // The current theme is remembered only when it isn't already "black", so enabling
            // twice can't overwrite the saved theme with "black". For example, "default" is saved
            // and theme_pkg becomes "black".
            if (!"black".equals(theme )) {
                AppSettings2.getInstance().setStringPref("saved_theme_pkg", theme);
                AppSettings2.getInstance().setStringPref("theme_pkg", "black");
            }
        } else {
            // Restores the theme saved when night mode was last enabled, or "default" if none was
            // ever saved.
            String savedTheme = AppSettings2.getInstance().getStringPref("saved_theme_pkg", "default");
            AppSettings2.getInstance().setStringPref("theme_pkg", savedTheme);
        }

        // Tells the web widget helper (slot 5) that theme_pkg changed and passes the two page
        // flags through unchanged.
        TypedMap item = new TypedMap();
        item.putValue("settingKey", "theme_pkg");
        item.putValue("open_theme_list_page", openThemeList);
        item.putValue("open_left_navi_page", openLeftNavi);
        FooApp.WebWidgetHelper.setItemData(5, item);
    }

    /**
     * 获取当前夜间模式标签文本，用于显示在UI中
     * @return 夜间模式标签文本
     */
    public static String getNightModeLabel() {
        // This reads "web_night_m", a different key from the "night_m" flags used by the instance
        // methods. A missing value counts as off (2).
        int mode = AppSettings2.getInstance().getIntPref("web_night_m", 2); // 0=跟随系统, 1=开启, 2=关闭, 3=定时

        if (mode == 0) { // 跟随系统
            // The space between the two words is left out in right-to-left layouts.
            return ResourceUtil.getString(StringResources.system) + (LocaleUtils.isRtl() ? "" : " ") + ResourceUtil.getString(StringResources.auto);
        } else if (mode == 1) { // 开启
            return ResourceUtil.getString(StringResources.action_open);
        } else if (mode == 2) { // 关闭
            return ResourceUtil.getString(StringResources.action_close);
        } else if (mode == 3) { // 定时
            AppSettings2.getInstance().setIntPref("web_night_m", 3);
            String startTime = AppSettings2.getInstance().getStringPref("web_night_m_s_time", "23:00");
            String endTime = AppSettings2.getInstance().getStringPref("web_night_m_e_time", "05:00");

            // 解析时间
            String[] startParts = startTime.split(":");
            String[] endParts = endTime.split(":");
            // Times are expected as "HH:MM". A value with no colon or with non-numeric parts makes
            // the indexing or parseInt throw, and nothing here catches it.
            int startH = Integer.parseInt(startParts[0]);
            int startM = Integer.parseInt(startParts[1]);
            int endH = Integer.parseInt(endParts[0]);
            int endM = Integer.parseInt(endParts[1]);

            return formatSchedule(startH, startM, endH, endM);
        } else {
            // Any other stored mode gives an empty label.
            return "";
        }
    }

    /**
     * 格式化定时调度文本
     * @param startHour 开始小时
     * @param startMinute 开始分钟
     * @param endHour 结束小时
     * @param endMinute 结束分钟
     * @return 格式化后的文本
     */
    public static String formatSchedule(int startHour, int startMinute, int endHour, int endMinute) {
        // Builds "<current>: start-end" and appends "(+1)" when the end falls on the next day. For
        // example, 23:00 to 05:00 gets the suffix because 23 > 5, and 10:30 to 10:15 gets it
        // through the minute check. Equal start and end get no suffix.
        StringBuilder sb = new StringBuilder(ResourceUtil.getString(StringResources.current));
        sb.append(": ");

        // 格式化时间显示
        sb.append(DateUtils.formatTime(startHour, startMinute));
        sb.append("-");
        sb.append(DateUtils.formatTime(endHour, endMinute));

        // 处理跨天情况
        if (startHour > endHour) {
            sb.append("(+1)");
        } else if (startHour == endHour && startMinute > endMinute) {
            sb.append("(+1)");
        }

        return sb.toString();
    }

    public static Path buildClipPath(ViewGroup root) {
        Path path = new Path();
        // With WINDING fill, overlapping rectangles merge into one filled area instead of
        // cancelling out as they would with EVEN_ODD.
        path.setFillType(Path.FillType.WINDING);
        addVisibleRects(path, root);
        return path;
    }

    /**
     * 检查系统是否处于深色模式
     * @return 系统是否处于深色模式
     */
    public static boolean isSystemDarkMode() {
        int uiMode = AndroidUtils.getConfiguration2().uiMode;
        int nightMask = android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        int nightYes = android.content.res.Configuration.UI_MODE_NIGHT_YES;
        // Only the night bits of uiMode are compared, so both the undefined and the "no" values
        // count as light.
        return (uiMode & nightMask) == nightYes;
    }

    /**
     * 检查当前时间是否在指定的时间段内
     * @param startHour 开始小时
     * @param startMinute 开始分钟
     * @param endHour 结束小时
     * @param endMinute 结束分钟
     * @return 当前时间是否在时间段内
     */
    private static boolean isInScheduleRange(int startHour, int startMinute, int endHour, int endMinute) {
        // Both ends are compared with System.currentTimeMillis, so they are treated as epoch times
        // for the given hour and minute. If the start comes first, the window is a single span. If
        // it comes later, the window wraps midnight, so 23:00 to 05:00 matches 23:30 and 02:00 but
        // not 12:00. Equal times never match.
        long startTime = DateUtils.getTimeMillisOfDay(startHour, startMinute);
        long endTime = DateUtils.getTimeMillisOfDay(endHour, endMinute);
        long currentTime = System.currentTimeMillis();

        // 处理跨天的情况
        if (startTime < endTime) {
            // 正常情况：如 08:00 到 18:00
            return currentTime >= startTime && currentTime < endTime;
        } else if (startTime > endTime) {
            // 跨天情况：如 18:00 到 08:00
            return currentTime < endTime || currentTime >= startTime;
        } else {
            // 开始时间等于结束时间，这种情况下默认为不启用
            return false;
        }
    }


    public static boolean isNightModeOn() {
        int mode = AppSettings2.getInstance().getIntPref("web_night_m", 2); // 0=跟随系统, 1=开启, 2=关闭, 3=定时
        if (mode == 0) { // 跟随系统
            // Unlike updateNightMode, this only reports the wanted state and changes neither the
            // theme nor the stored flags.
            return isSystemDarkMode();
        } else if (mode == 1) { // 开启
            return true;
        } else if (mode == 2) { // 关闭
            return false;
        } else if (mode == 3) { // 定时
            AppSettings2.getInstance().setIntPref("web_night_m", 3);
            String startTime = AppSettings2.getInstance().getStringPref("web_night_m_s_time", "23:00");
            String endTime = AppSettings2.getInstance().getStringPref("web_night_m_e_time", "05:00");

            // 解析时间
            String[] startParts = startTime.split(":");
            String[] endParts = endTime.split(":");
            int startH = Integer.parseInt(startParts[0]);
            int startM = Integer.parseInt(startParts[1]);
            int endH = Integer.parseInt(endParts[0]);
            int endM = Integer.parseInt(endParts[1]);

            // 检查当前时间是否在定时范围内
            return isInScheduleRange(startH, startM, endH, endM);
        }
        // Unknown modes count as off.
        return false;
    }

    private static void addVisibleRects(Path path, ViewGroup parent) {
        int count = parent.getChildCount();
        int offset = 0;
        // When the main interface is on and the widget helper exists, the tops of the marked
        // rectangles move up by the navigation bar height, since the offset is negative. Otherwise
        // the offset is 0.
        if(FooApp.mainInterfaceEnabled && FooApp.WebWidgetHelper != null){
            offset = -1*FooApp.WebWidgetHelper.getNavBarHeight(true);
        }
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            // Hidden and gone children are skipped together with their whole subtree.
            if (child.getVisibility() != View.VISIBLE) {
                continue;
            }
            if (child instanceof ViewGroup) {
                // A container tagged with StoragePaths.marker adds its visible on-screen
                // rectangle, shrunk by its padding, and its children are not searched. Other
                // containers are searched recursively, and plain views never add anything.
                if (StoragePaths.marker.equals(child.getTag())) {
                    Rect r = new Rect();
                    child.getGlobalVisibleRect(r);
                    r.top += child.getPaddingTop() + offset;
                    r.left += child.getPaddingLeft();
                    r.right -= child.getPaddingRight();
                    r.bottom -= child.getPaddingBottom();
                    path.addRect(new RectF(r), Path.Direction.CW);
                } else {
                    addVisibleRects(path, (ViewGroup) child);
                }
            }
        }
    }

    /**
     * 根据跟随系统或定时设置更新夜间模式状态
     * @return 是否更新了夜间模式状态
     */
    public boolean updateNightMode(boolean openThemeList, boolean openLeftNavi) {
        // The cached schedule is loaded only if this instance never loaded it, so later changes to
        // the stored times need loadSettings or onSettingsChanged to take effect.
        if (!initialized) {
            loadSettings();
        }

        boolean currentNightMode = AppSettings2.getInstance().getBoolean("night_m", false);

        // 检查跟随系统设置
        boolean followSystem = AppSettings2.getInstance().getBoolean("night_m_follow_system", false);
        // The follow-system preference is read fresh and takes priority. When it is on, the method
        // only syncs "night_m" with the system dark setting and skips the schedule. The return
        // value says whether applyNightMode ran.
        if (followSystem) {
            // 跟随系统设置优先级最高
            boolean systemNightMode = isSystemDarkMode();
            if (systemNightMode && !currentNightMode) {
                // 系统夜间模式开启，应用夜间模式
                applyNightMode(true, openThemeList, openLeftNavi);
                return true;
            } else if (!systemNightMode && currentNightMode) {
                // 系统夜间模式关闭，取消夜间模式
                applyNightMode(false, openThemeList, openLeftNavi);
                return true;
            } else {
                // 系统夜间模式未变化，不更新
                return false;
            }
        }
        
        // 检查定时调度
        if (autoSchedule) {
            long startTime = DateUtils.getTimeMillisOfDay(startHour, startMinute);
            long endTime = DateUtils.getTimeMillisOfDay(endHour, endMinute);
            long now = System.currentTimeMillis();
            // lastUtime is when night mode last changed. A switch happens only if that change came
            // before the boundary just crossed, so a manual toggle made inside the current window
            // is not undone by the next check.
            long lastUtime = AppSettings2.getInstance().getLongPref("night_m_last_utime", 0);
            // A stored time in the future means the clock was moved back, and resetting it to 0
            // lets the next boundary act again.
            if (lastUtime > now) { // check if the system time changed to earlier
                lastUtime = 0;
                AppSettings2.getInstance().setLongPref("night_m_last_utime", 0);
            }

            // Same-day window, for example 08:00 to 18:00: night mode turns on when now is inside
            // the window and the last change came before today's start.
            if (startTime < endTime) { // 时间段示例： 08:00 to 18:00
                // 检查 lastUtime 是否在时间段内
                if (!currentNightMode && (now > startTime && now < endTime && lastUtime < startTime)) {
                    AppSettings2.getInstance().setLongPref("night_m_last_utime", now);
                    applyNightMode(true, openThemeList, openLeftNavi);
                    return true;
                } else if (currentNightMode && ((now < startTime && lastUtime < endTime - 3600 * 24 * 1000) || (now > endTime && lastUtime < endTime))) {
                    // Turning off happens after the end if the last change came before it (19:00
                    // after a 09:00 change), or before the start if the last change came before
                    // yesterday's end, which is end minus 24 hours.
                    AppSettings2.getInstance().setLongPref("night_m_last_utime", now);
                    applyNightMode(false, openThemeList, openLeftNavi);
                    return true;
                }
            } else if (startTime > endTime) { // 时间段示例： 18:00 to 08:00
                // 检查 lastUtime 是否不在时间段内
                if (!currentNightMode && ((now > startTime && lastUtime < startTime) || (now < endTime && lastUtime < startTime - 3600 * 24 * 1000))) {
                    // Overnight window, for example 23:00 to 05:00: night mode turns on after the
                    // start if the last change came before it, or before the end if the last
                    // change came before yesterday's start. So 02:00 after a change at 22:00 the
                    // previous day switches it on.
                    AppSettings2.getInstance().setLongPref("night_m_last_utime", now);
                    applyNightMode(true, openThemeList, openLeftNavi);
                    return true;
                } else if (currentNightMode && (now < startTime && now > endTime && lastUtime < endTime)) {
                    // Turning off happens between the end and the start if the last change came
                    // before the end, for example 06:00 after a 02:00 change. Equal start and end
                    // times match neither branch, so nothing switches.
                    AppSettings2.getInstance().setLongPref("night_m_last_utime", now);
                    applyNightMode(false, openThemeList, openLeftNavi);
                    return true;
                }
            }
        }

        // No switch was made.
        return false;
    }

    public int getOrder() {
        return 0;
    }

    /**
     * 加载夜间模式设置
     */
    public void loadSettings() {
        // 加载是否跟随系统设置
        followSystem = AppSettings2.getInstance().getBoolean("night_m_follow_system", false);

        // 加载是否启用时间段自动调度
        autoSchedule = AppSettings2.getInstance().getBoolean("night_m_auto", false);
        // 加载夜间模式颜色
        nightColor = AppSettings2.getInstance().getIntPref("night_m_color", ResourceUtil.getColor2(R.color.def_night_mode));

        // Times are parsed only when the schedule is on. With the default strings, the window is
        // 23:00 to 05:00.
        if (autoSchedule) {
            // 加载开始时间
            String startTime = AppSettings2.getInstance().getStringPref("night_m_s_time", "23:00");
            String[] startParts = startTime.split(":");
            startHour = Integer.parseInt(startParts[0]);
            startMinute = Integer.parseInt(startParts[1]);

            // 加载结束时间
            String endTime = AppSettings2.getInstance().getStringPref("night_m_e_time", "05:00");
            String[] endParts = endTime.split(":");
            endHour = Integer.parseInt(endParts[0]);
            endMinute = Integer.parseInt(endParts[1]);
        }

        initialized = true;
    }

    /**
     * 处理设置变更事件
     */
    public void onSettingsChanged(boolean openThemeList, boolean openLeftNavi) {
        // 检查跟随系统设置是否变化
        boolean isFollowSystem = AppSettings2.getInstance().getBoolean("night_m_follow_system", false);
        boolean isNightMode = AppSettings2.getInstance().getBoolean("night_m", false);
        boolean isAutoSchedule = AppSettings2.getInstance().getBoolean("night_m_auto", false);

        // followSystem holds the value from the last load or change, so this update runs only when
        // the preference actually flipped.
        if (followSystem != isFollowSystem) {
            // 跟随系统设置变化，更新夜间模式
            followSystem = isFollowSystem;
            updateNightMode(openThemeList, openLeftNavi);
        }

        // Toggling the schedule clears the last-change time to 0 so the next check can switch at
        // once. Turning the schedule off returns without touching night mode, which keeps its
        // current state. Turning it on reloads the settings and re-evaluates.
        if (autoSchedule != isAutoSchedule) {
            // 定时调度变更
            autoSchedule = isAutoSchedule;
            AppSettings2.getInstance().setLongPref("night_m_last_utime", 0);
            if(autoSchedule) {
                loadSettings();
                updateNightMode(openThemeList, openLeftNavi);
            }
            return;
        }
        // Any other change, such as new times, also clears the last-change time, reloads and
        // re-evaluates. After a follow-system flip above, this is a second run of updateNightMode.
        AppSettings2.getInstance().setLongPref("night_m_last_utime", 0);
        loadSettings();
        updateNightMode(openThemeList, openLeftNavi);

    }
}
