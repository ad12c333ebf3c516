package app.util2;

import java.util.HashMap;

/**
 * Maps drawable ids to the tint used for them. The table is filled once when the class loads and
 * only read afterwards.
 */
public abstract class ThemeColorMap {
    private static final HashMap<Integer, Integer> idToColor = new HashMap<>();

    /**
     * put overwrites, so an id listed in several groups keeps the color of the last mapIds call. A
     * repeat within one group changes nothing.
     */
    private static void mapIds(int color, int[] drawables) {
        for (int id : drawables) {
            idToColor.put(id, color);
        }
    }

    static {
        // Every group color has alpha 0xff, so mapped icons are tinted fully opaque.
        mapIds(0xff0288d1, new int[]{
                DrawableIds.foo_action, DrawableIds.foo_clipboard, DrawableIds.foo_delay, DrawableIds.foo_flashlight, DrawableIds.foo_lately,
                DrawableIds.foo_position, DrawableIds.foo_screenshot, DrawableIds.screenrecorder_setting, DrawableIds.foo_screenshot,
                DrawableIds.home_file, DrawableIds.home_disk, DrawableIds.home_guideline, DrawableIds.home_video, DrawableIds.home_show, DrawableIds.home_notification,
                DrawableIds.foo_scan_zfb,
                DrawableIds.foo_task_calculator, DrawableIds.foo_task_bluetooth, DrawableIds.foo_task_bluetooth_disabled,
                DrawableIds.foo_task_location_off, DrawableIds.foo_task_location_on, DrawableIds.foo_task_screen_status,
                DrawableIds.foo_task_bluetooth_status,
                DrawableIds.toolbar_keyboard, DrawableIds.foo_circle_result, DrawableIds.foo_search, DrawableIds.home_cast, DrawableIds.home_related,
                DrawableIds.home_moreapp
        });

        mapIds(0xff888888, new int[]{
                DrawableIds.foo_process, DrawableIds.foo_setting, DrawableIds.foo_add, DrawableIds.foo_on
        });
        mapIds(0xff689f38, new int[]{
                DrawableIds.foo_apps, DrawableIds.foo_click, DrawableIds.foo_notification,
                DrawableIds.foo_notification_bar, DrawableIds.foo_pin, DrawableIds.foo_screenrecorder, DrawableIds.foo_switch,
                DrawableIds.toolbar_gesture, DrawableIds.foo_open_app, DrawableIds.home_web,
                DrawableIds.home_history, DrawableIds.home_app, DrawableIds.home_book,
                DrawableIds.home_download, DrawableIds.home_lucky, DrawableIds.home_book,
                DrawableIds.foo_scan_wx, DrawableIds.foo_task_status, DrawableIds.foo_task_repeat, DrawableIds.foo_task_stoprepeat,
                DrawableIds.foo_var, DrawableIds.foo_task_java, DrawableIds.foo_task_wifi, DrawableIds.foo_task_wifi_off,
                DrawableIds.foo_task_wifi_status, DrawableIds.foo_task_gps, DrawableIds.foo_task_battery, DrawableIds.foo_splitscreen,
        });
        int lightGray = 0xffe4e4e4;
        mapIds(lightGray, new int[]{
                DrawableIds.home_lucky_web, DrawableIds.home_baiduyun, DrawableIds.foo_icon,
                DrawableIds.home_hecaiyun, DrawableIds.home_tianyiyun, DrawableIds.ai_logo,
                DrawableIds.ai_logo_scan, DrawableIds.ai_logo_search});

        // foo_var is also in the 0xff689f38 group. This group is mapped later, so foo_var ends up
        // 0xffc2185b.
        int[] colorRed = new int[]{
                DrawableIds.foo_home,
                DrawableIds.foo_phone_lock, DrawableIds.foo_screenrecorder_area, DrawableIds.foo_preapp,
                DrawableIds.foo_music_stop, DrawableIds.foo_music_rewind, DrawableIds.foo_music_forward,
                DrawableIds.foo_music_play, DrawableIds.foo_edit,
                DrawableIds.foo_warning_white, DrawableIds.window_picture_1, DrawableIds.home_favorite,
                DrawableIds.home_remote, DrawableIds.home_music,
                DrawableIds.home_weather, DrawableIds.home_time,
                DrawableIds.foo_var, DrawableIds.foo_qr,
                DrawableIds.foo_task_if,
                DrawableIds.foo_task_stop,
                DrawableIds.foo_task_volume,
                DrawableIds.foo_task_volume_off,
                DrawableIds.foo_task_volume_on,
                DrawableIds.foo_task_nfc,
                DrawableIds.home_note,
                DrawableIds.home_widget,
                DrawableIds.foo_power,
                DrawableIds.foo_float_visibility,
                DrawableIds.foo_speak,
                DrawableIds.foo_stop_task,
                DrawableIds.foo_stop_float,
                DrawableIds.foo_stop_window,
                DrawableIds.foo_float_app,
                DrawableIds.foo_fullscreen_app,
                DrawableIds.foo_task_branch_main,
                DrawableIds.foo_task_branch,
                DrawableIds.foo_mostused,
                DrawableIds.foo_draw
        };
        mapIds(0xffc2185b, colorRed);

        int backColor = 0xfffbc02d;
        mapIds(backColor, new int[]{
                DrawableIds.foo_back, DrawableIds.foo_disable,
                DrawableIds.foo_hide, DrawableIds.foo_paste, DrawableIds.foo_screenshot_02,
                DrawableIds.foo_text, DrawableIds.foo_visibility, DrawableIds.foo_screenrecorder_gif,
                DrawableIds.home_news, DrawableIds.home_assignment, DrawableIds.home_pic, DrawableIds.home_game,
                DrawableIds.home_position, DrawableIds.home_quickaccess,
                DrawableIds.foo_task_system, DrawableIds.foo_task_wait,
                DrawableIds.foo_task_timelapse, DrawableIds.foo_task_subtask,
                DrawableIds.foo_task_rotation, DrawableIds.foo_task_lock_rotation, DrawableIds.foo_task_airplanemode,
                DrawableIds.foo_task_layer, DrawableIds.foo_layer, DrawableIds.foo_float_hide,
                DrawableIds.home_keywords, DrawableIds.home_email, DrawableIds.foo_colorize
        });

    }

    public static int getThemeColor(int drawableId) {
        // The values come only from an int parameter, so they are never null and unboxing cannot
        // fail.
        if (idToColor.containsKey(drawableId)) {
            return idToColor.get(drawableId);
        }
        // Default for unmapped ids: white at alpha 0xb2 = 178/255, about 70% opacity.
        return 0xb2ffffff;
    }
}
