/*
 * Maps drawable resource ids to theme colors for their icons. The static block fills one HashMap
 * group by group, with one color for each group, and getThemeColor reads it afterwards. The map is
 * never changed after class loading.
 */
package app.util2;

import java.util.HashMap;
import com.galnono.android.galnono.fvvideoplayer.R;

public abstract class ThemeColorMap {
    /**
     * Keyed by drawable id; the values are the colors, written as ARGB int literals.
     */
    private static final HashMap<Integer, Integer> idToColor = new HashMap<>();

    /**
     * HashMap.put replaces an earlier entry, so an id that is listed in several groups ends up
     * with the color from the last call that lists it.
     */
    private static void mapIds(int color, int[] drawables) {
        for (int id : drawables) {
            idToColor.put(id, color);
        }
    }

    static {
        // The order of the calls matters: foo_var appears in the green group and again in
        // colorRed, and it keeps the red value because that call runs later. Ids listed twice in
        // the same group, such as foo_screenshot or home_book, just map twice to the same color.
        mapIds(0xff0288d1, new int[]{
                R.drawable.foo_action, R.drawable.foo_clipboard, R.drawable.foo_delay, R.drawable.foo_flashlight, R.drawable.foo_lately,
                R.drawable.foo_position, R.drawable.foo_screenshot, R.drawable.screenrecorder_setting, R.drawable.foo_screenshot,
                R.drawable.home_file, R.drawable.home_disk, R.drawable.home_guideline, R.drawable.home_video, R.drawable.home_show, R.drawable.home_notification,
                R.drawable.foo_scan_zfb,
                R.drawable.foo_task_calculator, R.drawable.foo_task_bluetooth, R.drawable.foo_task_bluetooth_disabled,
                R.drawable.foo_task_location_off, R.drawable.foo_task_location_on, R.drawable.foo_task_screen_status,
                R.drawable.foo_task_bluetooth_status,
                R.drawable.toolbar_keyboard, R.drawable.foo_circle_result, R.drawable.foo_search, R.drawable.home_cast, R.drawable.home_related,
                R.drawable.home_moreapp
        });

        mapIds(0xff888888, new int[]{
                R.drawable.foo_process, R.drawable.foo_setting, R.drawable.foo_add, R.drawable.foo_on
        });
        mapIds(0xff689f38, new int[]{
                R.drawable.foo_apps, R.drawable.foo_click, R.drawable.foo_notification,
                R.drawable.foo_notification_bar, R.drawable.foo_pin, R.drawable.foo_screenrecorder, R.drawable.foo_switch,
                R.drawable.toolbar_gesture, R.drawable.foo_open_app, R.drawable.home_web,
                R.drawable.home_history, R.drawable.home_app, R.drawable.home_book,
                R.drawable.home_download, R.drawable.home_lucky, R.drawable.home_book,
                R.drawable.foo_scan_wx, R.drawable.foo_task_status, R.drawable.foo_task_repeat, R.drawable.foo_task_stoprepeat,
                R.drawable.foo_var, R.drawable.foo_task_java, R.drawable.foo_task_wifi, R.drawable.foo_task_wifi_off,
                R.drawable.foo_task_wifi_status, R.drawable.foo_task_gps, R.drawable.foo_task_battery, R.drawable.foo_splitscreen,
        });
        // This group uses a light gray, unlike the strong accent colors of the other groups.
        int lightGray = 0xffe4e4e4;
        mapIds(lightGray, new int[]{
                R.drawable.home_lucky_web, R.drawable.home_baiduyun, R.drawable.foo_icon,
                R.drawable.home_hecaiyun, R.drawable.home_tianyiyun, R.drawable.ai_logo,
                R.drawable.ai_logo_scan, R.drawable.ai_logo_search});

        int[] colorRed = new int[]{
                R.drawable.foo_home,
                R.drawable.foo_phone_lock, R.drawable.foo_screenrecorder_area, R.drawable.foo_preapp,
                R.drawable.foo_music_stop, R.drawable.foo_music_rewind, R.drawable.foo_music_forward,
                R.drawable.foo_music_play, R.drawable.foo_edit,
                R.drawable.foo_warning_white, R.drawable.window_picture_1, R.drawable.home_favorite,
                R.drawable.home_remote, R.drawable.home_music,
                R.drawable.home_weather, R.drawable.home_time,
                R.drawable.foo_var, R.drawable.foo_qr,
                R.drawable.foo_task_if,
                R.drawable.foo_task_stop,
                R.drawable.foo_task_volume,
                R.drawable.foo_task_volume_off,
                R.drawable.foo_task_volume_on,
                R.drawable.foo_task_nfc,
                R.drawable.home_note,
                R.drawable.home_widget,
                R.drawable.foo_power,
                R.drawable.foo_float_visibility,
                R.drawable.foo_speak,
                R.drawable.foo_stop_task,
                R.drawable.foo_stop_float,
                R.drawable.foo_stop_window,
                R.drawable.foo_float_app,
                R.drawable.foo_fullscreen_app,
                R.drawable.foo_task_branch_main,
                R.drawable.foo_task_branch,
                R.drawable.foo_mostused,
                R.drawable.foo_draw
        };
        // The colorRed array is named for its color; its ids get 0xffc2185b.
        mapIds(0xffc2185b, colorRed);

        int backColor = 0xfffbc02d;
        // The ids in this group get backColor, the color named for foo_back, its first id.
        mapIds(backColor, new int[]{
                R.drawable.foo_back, R.drawable.foo_disable,
                R.drawable.foo_hide, R.drawable.foo_paste, R.drawable.foo_screenshot_02,
                R.drawable.foo_text, R.drawable.foo_visibility, R.drawable.foo_screenrecorder_gif,
                R.drawable.home_news, R.drawable.home_assignment, R.drawable.home_pic, R.drawable.home_game,
                R.drawable.home_position, R.drawable.home_quickaccess,
                R.drawable.foo_task_system, R.drawable.foo_task_wait,
                R.drawable.foo_task_timelapse, R.drawable.foo_task_subtask,
                R.drawable.foo_task_rotation, R.drawable.foo_task_lock_rotation, R.drawable.foo_task_airplanemode,
                R.drawable.foo_task_layer, R.drawable.foo_layer, R.drawable.foo_float_hide,
                R.drawable.home_keywords, R.drawable.home_email, R.drawable.foo_colorize
        });

    }

    /**
     * Looks the id up in the static map; for example, getThemeColor(R.drawable.foo_var) returns
     * 0xffc2185b, because the red group runs after the green one.
     */
    public static int getThemeColor(int drawableId) {
        // The containsKey check guards the unboxing of get, which would throw a
        // NullPointerException for an unmapped id.
        if (idToColor.containsKey(drawableId)) {
            return idToColor.get(drawableId);
        }
        // Any id not in the map, including 0, gets this single fallback color.
        return 0xb2ffffff;
    }
}
