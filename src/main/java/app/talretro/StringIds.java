/*
 * Declares integer ids as public static final int fields of one abstract class that has no methods
 * and no instance state, so it serves only as a table from names to numbers. Every value shares
 * the upper half 0x7f0e, and the lower halves rise strictly in declaration order from 0x0000 to
 * 0x05bc, so no two fields hold the same number. Most fields get their value in the declaration
 * and are compile-time constants. The rest are blank finals that the static block at the end
 * assigns, in declaration order. The two kinds read alike in source but compile differently.
 */
package app.talretro;

/**
 * Marked abstract and holding only static fields, so nothing here depends on an instance, and code
 * names a field as StringIds.field. A subclass may still be declared, but a read through the
 * subclass name, such as Sub.action, still initializes only StringIds, because the language
 * initializes the class that declares a static field, not the class named in the expression.
 * Neither kind of field can be reassigned once the class is initialized, so every value stays
 * fixed for the life of the loaded class.
 */
public abstract class StringIds {
    /**
     * Written with an initializer, this field is a constant variable: a static final int set from
     * a constant expression. The compiler copies such a value into every class that reads it, so a
     * reader of this field carries 0x7f0e0000, which is 2131623936 in decimal, in its own bytecode
     * and never needs StringIds loaded for it. A changed literal here reaches other classes only
     * after they are recompiled. Constant variables like this one are also legal as switch case
     * labels and as annotation element values.
     */
    public static final int abc_action_bar_home_description =
            0x7f0e0000;
    /**
     * The opening run climbs by exactly one per field: 0x7f0e0000 above, 0x7f0e0001 here, and
     * onward through 0x7f0e001a at abc_toolbar_collapse_description, which makes 27 consecutive
     * ids with no gap. Every literal in the class stays below the int limit of 2147483647; the
     * largest, 0x7f0e05bc, is 2131625404, so none of these values turns negative.
     */
    public static final int abc_action_bar_up_description =
            0x7f0e0001;
    public static final int abc_action_menu_overflow_description =
            0x7f0e0002;
    public static final int abc_action_mode_done =
            0x7f0e0003;
    public static final int abc_activity_chooser_view_see_all =
            0x7f0e0004;
    public static final int abc_activitychooserview_choose_application =
            0x7f0e0005;
    public static final int abc_capital_off =
            0x7f0e0006;
    public static final int abc_capital_on =
            0x7f0e0007;
    public static final int abc_menu_alt_shortcut_label =
            0x7f0e0008;
    public static final int abc_menu_ctrl_shortcut_label =
            0x7f0e0009;
    public static final int abc_menu_delete_shortcut_label =
            0x7f0e000a;
    public static final int abc_menu_enter_shortcut_label =
            0x7f0e000b;
    public static final int abc_menu_function_shortcut_label =
            0x7f0e000c;
    public static final int abc_menu_meta_shortcut_label =
            0x7f0e000d;
    public static final int abc_menu_shift_shortcut_label =
            0x7f0e000e;
    public static final int abc_menu_space_shortcut_label =
            0x7f0e000f;
    public static final int abc_menu_sym_shortcut_label =
            0x7f0e0010;
    public static final int abc_prepend_shortcut_label =
            0x7f0e0011;
    public static final int abc_search_hint =
            0x7f0e0012;
    public static final int abc_searchview_description_clear =
            0x7f0e0013;
    public static final int abc_searchview_description_query =
            0x7f0e0014;
    public static final int abc_searchview_description_search =
            0x7f0e0015;
    public static final int abc_searchview_description_submit =
            0x7f0e0016;
    public static final int abc_searchview_description_voice =
            0x7f0e0017;
    public static final int abc_shareactionprovider_share_with =
            0x7f0e0018;
    public static final int abc_shareactionprovider_share_with_application =
            0x7f0e0019;
    /**
     * Closes the leading run at 0x7f0e001a; the next value, 0x7f0e001b, is not written on the
     * following line but in the static block, because access_time is declared without an
     * initializer.
     */
    public static final int abc_toolbar_collapse_description =
            0x7f0e001a;
    /**
     * First blank final: it has no initializer and gets 0x7f0e001b in the static block, the number
     * between 0x7f0e001a above and 0x7f0e001c below, so the rising order holds though the literal
     * sits far away. Since it is not a constant variable, a read from another class fetches the
     * field at run time, and the first such read makes the JVM initialize StringIds. It also
     * cannot serve as a switch case label or annotation value, unlike its inline neighbours.
     */
    public static final int access_time;
    public static final int accessibility_privacy_policy =
            0x7f0e001c;
    /**
     * Holds 0x7f0e001d inline, the slot right after accessibility_privacy_policy at 0x7f0e001c and
     * right before action, which the static block sets to 0x7f0e001e.
     */
    public static final int account =
            0x7f0e001d;
    /**
     * action and action_add are assigned 0x7f0e001e and 0x7f0e001f in the static block, fitting
     * between account at 0x7f0e001d and action_apply_to_all at 0x7f0e0020. Each blank declaration
     * must keep exactly one matching assignment below: with none, the compiler rejects the class
     * because a blank final is never assigned, and a second assignment is rejected as well.
     */
    public static final int action;
    public static final int action_add;
    public static final int action_apply_to_all =
            0x7f0e0020;
    public static final int action_authorize =
            0x7f0e0021;
    /**
     * Five blank finals in a row, action_auto_sleep through action_choose, take 0x7f0e0022 through
     * 0x7f0e0026 from the static block, and action_click resumes inline values at 0x7f0e0027. Code
     * that must branch on one of these five cannot name it in a case label, since only constant
     * variables qualify; an if chain comparing against the field works for both kinds.
     */
    public static final int action_auto_sleep;
    public static final int action_back;
    public static final int action_backup;
    public static final int action_call;
    public static final int action_choose;
    public static final int action_click =
            0x7f0e0027;
    public static final int action_click_screen_under_icon =
            0x7f0e0028;
    /**
     * Blank, and receives 0x7f0e0029, between action_click_screen_under_icon at 0x7f0e0028 and
     * action_collapse at 0x7f0e002a.
     */
    public static final int action_close;
    public static final int action_collapse =
            0x7f0e002a;
    public static final int action_comment =
            0x7f0e002b;
    public static final int action_compare;
    public static final int action_concatenate =
            0x7f0e002d;
    /**
     * action_copy and action_copy_to take 0x7f0e002e and 0x7f0e002f in the static block, after
     * action_concatenate at 0x7f0e002d and before action_create at 0x7f0e0030.
     */
    public static final int action_copy;
    public static final int action_copy_to;
    public static final int action_create =
            0x7f0e0030;
    public static final int action_cut =
            0x7f0e0031;
    public static final int action_db_click =
            0x7f0e0032;
    /**
     * action_delete is set to 0x7f0e0033 below; action_disable and action_done, at 0x7f0e0035 and
     * 0x7f0e0036, come after action_detail, which holds 0x7f0e0034 inline, so blank and inline
     * fields alternate here without breaking the count.
     */
    public static final int action_delete;
    public static final int action_detail =
            0x7f0e0034;
    public static final int action_disable;
    public static final int action_done;
    public static final int action_doodle =
            0x7f0e0037;
    /**
     * action_download, action_edit and action_enable receive 0x7f0e0038 to 0x7f0e003a; action_end
     * follows inline at 0x7f0e003b, and action_etc returns to the static block with 0x7f0e003c.
     */
    public static final int action_download;
    public static final int action_edit;
    public static final int action_enable;
    public static final int action_end =
            0x7f0e003b;
    public static final int action_etc;
    public static final int action_expand =
            0x7f0e003d;
    public static final int action_export;
    public static final int action_forward;
    public static final int action_get =
            0x7f0e0040;
    public static final int action_hide;
    public static final int action_hint;
    public static final int action_home =
            0x7f0e0043;
    public static final int action_ignore =
            0x7f0e0044;
    /**
     * Takes 0x7f0e0045 below, between action_ignore at 0x7f0e0044 and action_input at 0x7f0e0046.
     */
    public static final int action_import;
    public static final int action_input =
            0x7f0e0046;
    public static final int action_load =
            0x7f0e0047;
    /**
     * Takes 0x7f0e0048, between action_load at 0x7f0e0047 and action_login at 0x7f0e0049.
     */
    public static final int action_lock;
    public static final int action_login =
            0x7f0e0049;
    public static final int action_long_press =
            0x7f0e004a;
    /**
     * From action_merge to action_new every field is blank, assigned 0x7f0e004b through 0x7f0e0051
     * in the static block, and the stretch ends at action_next, which holds 0x7f0e0052 inline.
     * Only the presence of an initializer on the declaration tells whether callers get the value
     * inlined; names in one alphabetical stretch fall on either side.
     */
    public static final int action_merge;
    public static final int action_mode_paste;
    public static final int action_mode_select_all;
    public static final int action_mode_unselect_all;
    public static final int action_move;
    public static final int action_move_to;
    public static final int action_new;
    public static final int action_next =
            0x7f0e0052;
    /**
     * action_none, action_open, action_open_file and action_open_folder take 0x7f0e0053 to
     * 0x7f0e0056 in order, so action_overwrite at 0x7f0e0057 follows without a gap.
     */
    public static final int action_none;
    public static final int action_open;
    public static final int action_open_file;
    public static final int action_open_folder;
    public static final int action_overwrite =
            0x7f0e0057;
    /**
     * action_pause takes 0x7f0e0058 and action_play 0x7f0e005a, with action_pin inline at
     * 0x7f0e0059 between them.
     */
    public static final int action_pause;
    public static final int action_pin =
            0x7f0e0059;
    public static final int action_play;
    public static final int action_prev =
            0x7f0e005b;
    public static final int action_recognize =
            0x7f0e005c;
    /**
     * action_refresh, action_rename and action_replace are assigned 0x7f0e005d, 0x7f0e005e and
     * 0x7f0e005f, between action_recognize at 0x7f0e005c and action_restart at 0x7f0e0060.
     */
    public static final int action_refresh;
    public static final int action_rename;
    public static final int action_replace;
    public static final int action_restart =
            0x7f0e0060;
    public static final int action_restore =
            0x7f0e0061;
    public static final int action_resume =
            0x7f0e0062;
    /**
     * action_retry, action_rotation and action_save get 0x7f0e0063 to 0x7f0e0065, keeping
     * action_scan at 0x7f0e0066 in sequence.
     */
    public static final int action_retry;
    public static final int action_rotation;
    public static final int action_save;
    public static final int action_scan =
            0x7f0e0066;
    /**
     * action_search takes 0x7f0e0067, action_select_interval 0x7f0e0069 and action_send
     * 0x7f0e006b, alternating with the inline action_search_tel, action_select_window and
     * action_send_sms at 0x7f0e0068, 0x7f0e006a and 0x7f0e006c.
     */
    public static final int action_search;
    public static final int action_search_tel =
            0x7f0e0068;
    public static final int action_select_interval;
    public static final int action_select_window =
            0x7f0e006a;
    public static final int action_send;
    public static final int action_send_sms =
            0x7f0e006c;
    public static final int action_set =
            0x7f0e006d;
    /**
     * action_share, action_share_via and action_show are blank and take 0x7f0e006e to 0x7f0e0070;
     * action_skip at 0x7f0e0071 is inline again, and action_slide returns to the static block at
     * 0x7f0e0072.
     */
    public static final int action_share;
    public static final int action_share_via;
    public static final int action_show;
    public static final int action_skip =
            0x7f0e0071;
    public static final int action_slide;
    public static final int action_split =
            0x7f0e0073;
    public static final int action_stop =
            0x7f0e0074;
    public static final int action_support =
            0x7f0e0075;
    /**
     * action_translate through action_view take 0x7f0e0076 to 0x7f0e0079;
     * action_view_whole_content then sits inline at 0x7f0e007a, and action_wakeup is blank again
     * at 0x7f0e007b.
     */
    public static final int action_translate;
    public static final int action_unlock_view;
    public static final int action_upload;
    public static final int action_view;
    public static final int action_view_whole_content =
            0x7f0e007a;
    public static final int action_wakeup;
    public static final int activity =
            0x7f0e007c;
    /**
     * Receives 0x7f0e007d below, between activity at 0x7f0e007c and ad_rules at 0x7f0e007e.
     */
    public static final int ad_filter;
    public static final int ad_rules =
            0x7f0e007e;
    public static final int ad_whitelist_cant_edit =
            0x7f0e007f;
    public static final int add_mirror_gesture =
            0x7f0e0080;
    /**
     * add_to and add_to_homepage are set to 0x7f0e0081 and 0x7f0e0082, between add_mirror_gesture
     * at 0x7f0e0080 and add_to_share_menu at 0x7f0e0083.
     */
    public static final int add_to;
    public static final int add_to_homepage;
    public static final int add_to_share_menu =
            0x7f0e0083;
    public static final int adfilter_add_into_white_list =
            0x7f0e0084;
    /**
     * The values are not gapless: adfilter_add_into_white_list holds 0x7f0e0084 and aero_effects
     * holds 0x7f0e0087, so 0x7f0e0085 and 0x7f0e0086 belong to no field in this class. Code that
     * walks ids by adding one to a base, or sizes an array from the lowest and highest value,
     * would meet numbers with no name here; lookup by field name stays exact.
     */
    public static final int aero_effects =
            0x7f0e0087;
    /**
     * Takes 0x7f0e0088 in the static block, the value right after aero_effects and right before
     * ai_code_create at 0x7f0e0089.
     */
    public static final int ai_chat_hint;
    public static final int ai_code_create =
            0x7f0e0089;
    public static final int ai_engine =
            0x7f0e008a;
    public static final int ai_explaination =
            0x7f0e008b;
    public static final int ai_image_gen_hint =
            0x7f0e008c;
    public static final int ai_image_reco =
            0x7f0e008d;
    /**
     * Blank with 0x7f0e008e, between ai_image_reco at 0x7f0e008d and ai_test_limit_reach at
     * 0x7f0e008f.
     */
    public static final int ai_search;
    public static final int ai_test_limit_reach =
            0x7f0e008f;
    public static final int ai_thinking =
            0x7f0e0090;
    public static final int airplane_mode =
            0x7f0e0091;
    public static final int alipay_pay_code =
            0x7f0e0092;
    public static final int alipay_scan =
            0x7f0e0093;
    /**
     * Receives 0x7f0e0094, so all_app at 0x7f0e0095 and the inline all_* run through all_window at
     * 0x7f0e009b follow it one by one.
     */
    public static final int all;
    public static final int all_app =
            0x7f0e0095;
    public static final int all_file_access_permission =
            0x7f0e0096;
    public static final int all_float_window =
            0x7f0e0097;
    public static final int all_songs =
            0x7f0e0098;
    public static final int all_tags =
            0x7f0e0099;
    public static final int all_videos =
            0x7f0e009a;
    public static final int all_window =
            0x7f0e009b;
    /**
     * already_exists is set to 0x7f0e009c and always_show_scroll_thumb to 0x7f0e009e, each filling
     * the slot between inline neighbours at 0x7f0e009b, 0x7f0e009d and 0x7f0e009f.
     */
    public static final int already_exists;
    public static final int always =
            0x7f0e009d;
    public static final int always_show_scroll_thumb;
    public static final int always_show_status_bar =
            0x7f0e009f;
    /**
     * Another jump: always_show_status_bar holds 0x7f0e009f and api_key holds 0x7f0e00a1, so
     * 0x7f0e00a0 belongs to no field here, while the strict rise of values still holds across it.
     */
    public static final int api_key =
            0x7f0e00a1;
    /**
     * app_all_apk and app_backuped take 0x7f0e00a2 and 0x7f0e00a3; app_hidden at 0x7f0e00a5 and
     * app_manager at 0x7f0e00a7 are also blank, alternating with the inline app_fixed and
     * app_hide_close_notify_msg at 0x7f0e00a4 and 0x7f0e00a6.
     */
    public static final int app_all_apk;
    public static final int app_backuped;
    public static final int app_fixed =
            0x7f0e00a4;
    public static final int app_hidden;
    public static final int app_hide_close_notify_msg =
            0x7f0e00a6;
    public static final int app_manager;
    /**
     * From app_name at 0x7f0e00a8 to app_name_tripeaks at 0x7f0e00c3, all 28 app_name fields are
     * inline and consecutive. Since each is a constant variable with a distinct value, a switch
     * over these values can list every one of them as a case label.
     */
    public static final int app_name =
            0x7f0e00a8;
    public static final int app_name_cardcollection =
            0x7f0e00a9;
    public static final int app_name_checkers =
            0x7f0e00aa;
    public static final int app_name_chess =
            0x7f0e00ab;
    public static final int app_name_chessint =
            0x7f0e00ac;
    public static final int app_name_collection =
            0x7f0e00ad;
    public static final int app_name_color_lines =
            0x7f0e00ae;
    public static final int app_name_four =
            0x7f0e00af;
    public static final int app_name_freecell =
            0x7f0e00b0;
    public static final int app_name_fv =
            0x7f0e00b1;
    public static final int app_name_fvfile =
            0x7f0e00b2;
    public static final int app_name_fvvideoplayer =
            0x7f0e00b3;
    public static final int app_name_guess =
            0x7f0e00b4;
    public static final int app_name_link =
            0x7f0e00b5;
    public static final int app_name_mahjong =
            0x7f0e00b6;
    public static final int app_name_minesweeper =
            0x7f0e00b7;
    public static final int app_name_number =
            0x7f0e00b8;
    public static final int app_name_puzzle_collection =
            0x7f0e00b9;
    public static final int app_name_pyramid =
            0x7f0e00ba;
    public static final int app_name_reversi =
            0x7f0e00bb;
    public static final int app_name_solitaire =
            0x7f0e00bc;
    public static final int app_name_spider =
            0x7f0e00bd;
    public static final int app_name_sudoku =
            0x7f0e00be;
    public static final int app_name_theme_blackgolden =
            0x7f0e00bf;
    public static final int app_name_theme_blue =
            0x7f0e00c0;
    public static final int app_name_theme_es =
            0x7f0e00c1;
    public static final int app_name_theme_plasticine =
            0x7f0e00c2;
    public static final int app_name_tripeaks =
            0x7f0e00c3;
    public static final int app_page =
            0x7f0e00c4;
    public static final int app_pinned =
            0x7f0e00c5;
    /**
     * Blank with 0x7f0e00c6, between app_pinned at 0x7f0e00c5 and app_rate at 0x7f0e00c7.
     */
    public static final int app_plugin_name;
    public static final int app_rate =
            0x7f0e00c7;
    public static final int app_remove_fixed =
            0x7f0e00c8;
    public static final int app_switcher =
            0x7f0e00c9;
    public static final int app_system;
    /**
     * app_system takes 0x7f0e00ca in the static block and ask_input_during_running holds
     * 0x7f0e00cc, so 0x7f0e00cb belongs to no field here.
     */
    public static final int ask_input_during_running =
            0x7f0e00cc;
    public static final int audio_background =
            0x7f0e00cd;
    public static final int audio_mute =
            0x7f0e00ce;
    public static final int audio_original =
            0x7f0e00cf;
    /**
     * audio_record receives 0x7f0e00d0; audio_track and audio_type_alarm receive 0x7f0e00d2 and
     * 0x7f0e00d3, around audio_silence at 0x7f0e00d1, and the inline audio_type_* fields carry on
     * from 0x7f0e00d4.
     */
    public static final int audio_record;
    public static final int audio_silence =
            0x7f0e00d1;
    public static final int audio_track;
    public static final int audio_type_alarm;
    public static final int audio_type_call =
            0x7f0e00d4;
    public static final int audio_type_music =
            0x7f0e00d5;
    public static final int audio_type_notification =
            0x7f0e00d6;
    public static final int audio_type_ring =
            0x7f0e00d7;
    public static final int audio_volume =
            0x7f0e00d8;
    /**
     * Blank with 0x7f0e00d9, after audio_volume at 0x7f0e00d8 and before the inline authorize_*
     * run from 0x7f0e00da to 0x7f0e00df.
     */
    public static final int authorization_callback_url;
    public static final int authorize_accessibility_permission =
            0x7f0e00da;
    public static final int authorize_floating_windows_fail =
            0x7f0e00db;
    public static final int authorize_floating_windows_permission =
            0x7f0e00dc;
    public static final int authorize_floating_windows_permission_desc =
            0x7f0e00dd;
    public static final int authorize_notification_permission =
            0x7f0e00de;
    public static final int authorize_post_notification_permission =
            0x7f0e00df;
    /**
     * Takes 0x7f0e00e0 below, directly after that authorize_* run ends at 0x7f0e00df.
     */
    public static final int auto;
    public static final int auto_adjust_with_window =
            0x7f0e00e1;
    public static final int auto_grant_screen_capture =
            0x7f0e00e2;
    public static final int auto_scroll =
            0x7f0e00e3;
    public static final int auto_stitch_long_screenshot =
            0x7f0e00e4;
    public static final int auto_task_hint_add_condition =
            0x7f0e00e5;
    public static final int auto_update =
            0x7f0e00e6;
    public static final int back_not_refresh_webpage =
            0x7f0e00e7;
    public static final int background =
            0x7f0e00e8;
    public static final int background_image =
            0x7f0e00e9;
    /**
     * Blank with 0x7f0e00ea, between background_image at 0x7f0e00e9 and battery at 0x7f0e00eb.
     */
    public static final int background_play;
    public static final int battery =
            0x7f0e00eb;
    public static final int bitrate =
            0x7f0e00ec;
    public static final int blank_space =
            0x7f0e00ed;
    public static final int blue =
            0x7f0e00ee;
    public static final int bluetooth =
            0x7f0e00ef;
    public static final int bold =
            0x7f0e00f0;
    public static final int bool =
            0x7f0e00f1;
    public static final int bool_val_false =
            0x7f0e00f2;
    public static final int bool_val_true =
            0x7f0e00f3;
    /**
     * bool_val_true holds 0x7f0e00f3 and branch holds 0x7f0e00f5, so the sequence skips 0x7f0e00f4
     * at this point while still rising.
     */
    public static final int branch =
            0x7f0e00f5;
    public static final int break_cmt_func =
            0x7f0e00f6;
    public static final int break_loop =
            0x7f0e00f7;
    public static final int browser =
            0x7f0e00f8;
    public static final int button_ask =
            0x7f0e00f9;
    /**
     * button_cancel, button_confirm and button_continue are blank and take 0x7f0e00fa to
     * 0x7f0e00fc; button_deny, button_exit and button_grant then hold 0x7f0e00fd to 0x7f0e00ff
     * inline. button_no, button_upgrade and button_yes further on are blank too, at 0x7f0e0100,
     * 0x7f0e0102 and 0x7f0e0103.
     */
    public static final int button_cancel;
    public static final int button_confirm;
    public static final int button_continue;
    public static final int button_deny =
            0x7f0e00fd;
    public static final int button_exit =
            0x7f0e00fe;
    public static final int button_grant =
            0x7f0e00ff;
    public static final int button_no;
    public static final int button_try_hint_function =
            0x7f0e0101;
    public static final int button_upgrade;
    public static final int button_yes;
    public static final int calculator =
            0x7f0e0104;
    public static final int call_end =
            0x7f0e0105;
    /**
     * The call_notification_* fields run inline from 0x7f0e0106 to 0x7f0e010c, and
     * call_state_ringing continues at 0x7f0e010d.
     */
    public static final int call_notification_answer_action =
            0x7f0e0106;
    public static final int call_notification_answer_video_action =
            0x7f0e0107;
    public static final int call_notification_decline_action =
            0x7f0e0108;
    public static final int call_notification_hang_up_action =
            0x7f0e0109;
    public static final int call_notification_incoming_text =
            0x7f0e010a;
    public static final int call_notification_ongoing_text =
            0x7f0e010b;
    public static final int call_notification_screening_text =
            0x7f0e010c;
    public static final int call_state_ringing =
            0x7f0e010d;
    public static final int calulator_cmt_func =
            0x7f0e010e;
    public static final int calulator_cmt_input1 =
            0x7f0e010f;
    public static final int calulator_cmt_input2 =
            0x7f0e0110;
    /**
     * Blank and inline fields interleave one by one here: camera 0x7f0e0111 and can_not_be_null
     * 0x7f0e0112 come from the static block, can_not_modify_running_process holds 0x7f0e0113
     * inline, can_not_open_file gets 0x7f0e0114, can_not_send_email holds 0x7f0e0115,
     * capture_reach_limit gets 0x7f0e0116, and case_sensitive holds 0x7f0e0117.
     */
    public static final int camera;
    public static final int can_not_be_null;
    public static final int can_not_modify_running_process =
            0x7f0e0113;
    public static final int can_not_open_file;
    public static final int can_not_send_email =
            0x7f0e0115;
    public static final int capture_reach_limit;
    public static final int case_sensitive =
            0x7f0e0117;
    /**
     * The cast_* fields span 0x7f0e0118 to 0x7f0e0148 with no gap, 49 values, all inline except
     * cast_title. A switch over these values could name every member as a case label except
     * cast_title, which, being blank, has to be compared outside the switch.
     */
    public static final int cast_ad_label =
            0x7f0e0118;
    public static final int cast_casting_to_device =
            0x7f0e0119;
    public static final int cast_closed_captions =
            0x7f0e011a;
    public static final int cast_closed_captions_unavailable =
            0x7f0e011b;
    public static final int cast_connecting_to_device =
            0x7f0e011c;
    public static final int cast_disconnect =
            0x7f0e011d;
    public static final int cast_dynamic_group_name_format =
            0x7f0e011e;
    public static final int cast_expanded_controller_ad_image_description =
            0x7f0e011f;
    public static final int cast_expanded_controller_ad_in_progress =
            0x7f0e0120;
    public static final int cast_expanded_controller_background_image =
            0x7f0e0121;
    public static final int cast_expanded_controller_live_head_description =
            0x7f0e0122;
    public static final int cast_expanded_controller_live_stream_indicator =
            0x7f0e0123;
    public static final int cast_expanded_controller_loading =
            0x7f0e0124;
    public static final int cast_expanded_controller_skip_ad_label =
            0x7f0e0125;
    public static final int cast_expanded_controller_skip_ad_text =
            0x7f0e0126;
    public static final int cast_forward =
            0x7f0e0127;
    public static final int cast_forward_10 =
            0x7f0e0128;
    public static final int cast_forward_30 =
            0x7f0e0129;
    public static final int cast_intro_overlay_button_text =
            0x7f0e012a;
    public static final int cast_invalid_stream_duration_text =
            0x7f0e012b;
    public static final int cast_invalid_stream_position_text =
            0x7f0e012c;
    public static final int cast_live_label =
            0x7f0e012d;
    public static final int cast_mute =
            0x7f0e012e;
    public static final int cast_no_device =
            0x7f0e012f;
    public static final int cast_no_device_submessage =
            0x7f0e0130;
    public static final int cast_notification_connected_message =
            0x7f0e0131;
    public static final int cast_notification_connecting_message =
            0x7f0e0132;
    public static final int cast_notification_default_channel_name =
            0x7f0e0133;
    public static final int cast_notification_disconnect =
            0x7f0e0134;
    public static final int cast_pause =
            0x7f0e0135;
    public static final int cast_play =
            0x7f0e0136;
    public static final int cast_rewind =
            0x7f0e0137;
    public static final int cast_rewind_10 =
            0x7f0e0138;
    public static final int cast_rewind_30 =
            0x7f0e0139;
    public static final int cast_seek_bar =
            0x7f0e013a;
    public static final int cast_skip_next =
            0x7f0e013b;
    public static final int cast_skip_prev =
            0x7f0e013c;
    public static final int cast_stop =
            0x7f0e013d;
    public static final int cast_stop_live_stream =
            0x7f0e013e;
    /**
     * Gets 0x7f0e013f from the static block, between cast_stop_live_stream at 0x7f0e013e and
     * cast_to at 0x7f0e0140.
     */
    public static final int cast_title;
    public static final int cast_to =
            0x7f0e0140;
    public static final int cast_tracks_chooser_dialog_audio =
            0x7f0e0141;
    public static final int cast_tracks_chooser_dialog_cancel =
            0x7f0e0142;
    public static final int cast_tracks_chooser_dialog_closed_captions =
            0x7f0e0143;
    public static final int cast_tracks_chooser_dialog_default_track_name =
            0x7f0e0144;
    public static final int cast_tracks_chooser_dialog_none =
            0x7f0e0145;
    public static final int cast_tracks_chooser_dialog_ok =
            0x7f0e0146;
    public static final int cast_tracks_chooser_dialog_subtitles =
            0x7f0e0147;
    public static final int cast_unmute =
            0x7f0e0148;
    /**
     * character is assigned 0x7f0e0149 and character_index 0x7f0e014c, so 0x7f0e014a and
     * 0x7f0e014b belong to no field here; character_recognition then resumes inline at 0x7f0e014d.
     */
    public static final int character;
    public static final int character_index;
    public static final int character_recognition =
            0x7f0e014d;
    public static final int character_recognition_desc =
            0x7f0e014e;
    public static final int character_recognition_library =
            0x7f0e014f;
    /**
     * charset and checking take 0x7f0e0150 and 0x7f0e0151, right after
     * character_recognition_library at 0x7f0e014f.
     */
    public static final int charset;
    public static final int checking;
    public static final int choose_music =
            0x7f0e0152;
    public static final int choose_picture =
            0x7f0e0153;
    /**
     * choose_thumbnail_pos and choose_video are blank with 0x7f0e0154 and 0x7f0e0155, between
     * choose_picture at 0x7f0e0153 and chromecast_hint at 0x7f0e0156.
     */
    public static final int choose_thumbnail_pos;
    public static final int choose_video;
    public static final int chromecast_hint =
            0x7f0e0156;
    public static final int circle =
            0x7f0e0157;
    public static final int circle_and_find =
            0x7f0e0158;
    public static final int circle_long_press =
            0x7f0e0159;
    /**
     * clear_history_done takes 0x7f0e015a; click_see_detail, client_id, client_secret and
     * clipboard take 0x7f0e015c to 0x7f0e015f, after click_ime_action at 0x7f0e015b.
     */
    public static final int clear_history_done;
    public static final int click_ime_action =
            0x7f0e015b;
    public static final int click_see_detail;
    public static final int client_id;
    public static final int client_secret;
    public static final int clipboard;
    public static final int clipboard_monitor_started_in_adb =
            0x7f0e0160;
    public static final int cmt_function =
            0x7f0e0161;
    /**
     * Blank with 0x7f0e0162, between cmt_function at 0x7f0e0161 and color at 0x7f0e0163.
     */
    public static final int colon;
    public static final int color =
            0x7f0e0163;
    public static final int comma =
            0x7f0e0164;
    public static final int command =
            0x7f0e0165;
    public static final int common =
            0x7f0e0166;
    /**
     * The common_google_play_services_* fields are 15 inline values from 0x7f0e0167 to 0x7f0e0175,
     * followed by common_open_on_phone and the two common_signin_* fields up to 0x7f0e0178.
     */
    public static final int common_google_play_services_enable_button =
            0x7f0e0167;
    public static final int common_google_play_services_enable_text =
            0x7f0e0168;
    public static final int common_google_play_services_enable_title =
            0x7f0e0169;
    public static final int common_google_play_services_install_button =
            0x7f0e016a;
    public static final int common_google_play_services_install_text =
            0x7f0e016b;
    public static final int common_google_play_services_install_title =
            0x7f0e016c;
    public static final int common_google_play_services_notification_channel_name =
            0x7f0e016d;
    public static final int common_google_play_services_notification_ticker =
            0x7f0e016e;
    public static final int common_google_play_services_unknown_issue =
            0x7f0e016f;
    public static final int common_google_play_services_unsupported_text =
            0x7f0e0170;
    public static final int common_google_play_services_update_button =
            0x7f0e0171;
    public static final int common_google_play_services_update_text =
            0x7f0e0172;
    public static final int common_google_play_services_update_title =
            0x7f0e0173;
    public static final int common_google_play_services_updating_text =
            0x7f0e0174;
    public static final int common_google_play_services_wear_update_text =
            0x7f0e0175;
    public static final int common_open_on_phone =
            0x7f0e0176;
    public static final int common_signin_button_text =
            0x7f0e0177;
    public static final int common_signin_button_text_long =
            0x7f0e0178;
    /**
     * compress and compressing are blank with 0x7f0e0179 and 0x7f0e017a, and the
     * condition_operator_* fields resume inline from 0x7f0e017b.
     */
    public static final int compress;
    public static final int compressing;
    public static final int condition_operator_and =
            0x7f0e017b;
    public static final int condition_operator_equal =
            0x7f0e017c;
    public static final int condition_operator_less =
            0x7f0e017d;
    public static final int condition_operator_more =
            0x7f0e017e;
    public static final int condition_operator_not_equal =
            0x7f0e017f;
    public static final int condition_operator_or =
            0x7f0e0180;
    public static final int conditions =
            0x7f0e0181;
    /**
     * containen and contains take 0x7f0e0182 and 0x7f0e0183, between conditions at 0x7f0e0181 and
     * content at 0x7f0e0184.
     */
    public static final int containen;
    public static final int contains;
    public static final int content =
            0x7f0e0184;
    public static final int content_quotas_exceeded =
            0x7f0e0185;
    public static final int control_center =
            0x7f0e0186;
    public static final int copy_subdirectory =
            0x7f0e0187;
    /**
     * copy_to_clipboard receives 0x7f0e0188 and current 0x7f0e018d, each set between inline
     * neighbours one below and one above.
     */
    public static final int copy_to_clipboard;
    public static final int create_server_failed =
            0x7f0e0189;
    public static final int create_var =
            0x7f0e018a;
    public static final int crop =
            0x7f0e018b;
    public static final int css_selector =
            0x7f0e018c;
    public static final int current;
    public static final int current_float_window =
            0x7f0e018e;
    public static final int current_window =
            0x7f0e018f;
    public static final int curve =
            0x7f0e0190;
    public static final int custom_gesture =
            0x7f0e0191;
    public static final int custom_search_engine_url_hint =
            0x7f0e0192;
    /**
     * custom_task and customize take 0x7f0e0193 and 0x7f0e0194, and the dark_theme fields follow
     * inline from 0x7f0e0195 to 0x7f0e019a.
     */
    public static final int custom_task;
    public static final int customize;
    public static final int dark_theme =
            0x7f0e0195;
    public static final int dark_theme_auto_battery =
            0x7f0e0196;
    public static final int dark_theme_auto_time =
            0x7f0e0197;
    public static final int dark_theme_follow_system =
            0x7f0e0198;
    public static final int dark_theme_off =
            0x7f0e0199;
    public static final int dark_theme_on =
            0x7f0e019a;
    public static final int data =
            0x7f0e019b;
    public static final int date =
            0x7f0e019c;
    /**
     * Five date_* fields, date_ago_1year through date_in_2week, are blank and get 0x7f0e019d to
     * 0x7f0e01a1; day follows inline at 0x7f0e01a2.
     */
    public static final int date_ago_1year;
    public static final int date_in_1month;
    public static final int date_in_1week;
    public static final int date_in_1year;
    public static final int date_in_2week;
    public static final int day =
            0x7f0e01a2;
    /**
     * decompress and decompressing take 0x7f0e01a3 and 0x7f0e01a4, between day at 0x7f0e01a2 and
     * deepseek at 0x7f0e01a5.
     */
    public static final int decompress;
    public static final int decompressing;
    public static final int deepseek =
            0x7f0e01a5;
    /**
     * deepseek holds 0x7f0e01a5 and delete_confirm, set in the static block, holds 0x7f0e01a7, so
     * 0x7f0e01a6 belongs to no field; delete_confirm_hint follows at 0x7f0e01a8.
     */
    public static final int delete_confirm;
    public static final int delete_confirm_hint =
            0x7f0e01a8;
    /**
     * delete_downloaded_file, demo, describe_task and description take 0x7f0e01a9 to 0x7f0e01ac in
     * order, and dest_file_title holds 0x7f0e01ad inline.
     */
    public static final int delete_downloaded_file;
    public static final int demo;
    public static final int describe_task;
    public static final int description;
    public static final int dest_file_title =
            0x7f0e01ad;
    /**
     * Takes 0x7f0e01ae, after dest_file_title at 0x7f0e01ad and before developer_home at
     * 0x7f0e01af.
     */
    public static final int detail_items;
    public static final int developer_home =
            0x7f0e01af;
    public static final int device_admin =
            0x7f0e01b0;
    public static final int device_admin_desc_uninstall =
            0x7f0e01b1;
    public static final int device_administrator_hint =
            0x7f0e01b2;
    public static final int device_info =
            0x7f0e01b3;
    public static final int dialog =
            0x7f0e01b4;
    /**
     * different, disabled_app and disk_usage are blank with 0x7f0e01b5 to 0x7f0e01b7, between
     * dialog at 0x7f0e01b4 and distance at 0x7f0e01b8.
     */
    public static final int different;
    public static final int disabled_app;
    public static final int disk_usage;
    public static final int distance =
            0x7f0e01b8;
    public static final int do_not_show_again =
            0x7f0e01b9;
    /**
     * document_plugin_keyword and document_plugin_name take 0x7f0e01ba and 0x7f0e01bb.
     */
    public static final int document_plugin_keyword;
    public static final int document_plugin_name;
    public static final int domain =
            0x7f0e01bc;
    public static final int doubao =
            0x7f0e01bd;
    public static final int double_click_button =
            0x7f0e01be;
    /**
     * download_manager takes 0x7f0e01bf and duration 0x7f0e01c1, with download_thread inline at
     * 0x7f0e01c0 between them.
     */
    public static final int download_manager;
    public static final int download_thread =
            0x7f0e01c0;
    public static final int duration;
    public static final int e_ink_screen =
            0x7f0e01c2;
    public static final int e_ink_theme =
            0x7f0e01c3;
    /**
     * edit_url, email and empty are blank with 0x7f0e01c4 to 0x7f0e01c6, and the enable_* fields
     * resume inline at 0x7f0e01c7.
     */
    public static final int edit_url;
    public static final int email;
    public static final int empty;
    public static final int enable_custom_task_log =
            0x7f0e01c7;
    public static final int enable_developer_mode_fail =
            0x7f0e01c8;
    public static final int enable_document_application =
            0x7f0e01c9;
    public static final int enable_document_application_desc =
            0x7f0e01ca;
    public static final int enable_file_log =
            0x7f0e01cb;
    public static final int enable_multi_thread_download =
            0x7f0e01cc;
    public static final int encrypt =
            0x7f0e01cd;
    public static final int eraser =
            0x7f0e01ce;
    public static final int error_location_timeout =
            0x7f0e01cf;
    public static final int error_open_gps =
            0x7f0e01d0;
    public static final int every =
            0x7f0e01d1;
    public static final int experimental;
    public static final int export_audio;
    public static final int extension_name;
    public static final int extract;
    /**
     * experimental through extract take 0x7f0e01d2 to 0x7f0e01d5 and failed_to_copy takes
     * 0x7f0e01d8, so 0x7f0e01d6 and 0x7f0e01d7 belong to no field here; faq follows inline at
     * 0x7f0e01d9.
     */
    public static final int failed_to_copy;
    public static final int faq =
            0x7f0e01d9;
    /**
     * Takes 0x7f0e01da, between faq at 0x7f0e01d9 and favorite_fail at 0x7f0e01db.
     */
    public static final int favorite;
    public static final int favorite_fail =
            0x7f0e01db;
    public static final int favorite_suc =
            0x7f0e01dc;
    public static final int feedback_email_subject =
            0x7f0e01dd;
    /**
     * file, file_checksum and file_create_success are blank with 0x7f0e01de to 0x7f0e01e0;
     * file_no_exist, file_plugin_keyword and file_plugin_name further on take 0x7f0e01e5 to
     * 0x7f0e01e7.
     */
    public static final int file;
    public static final int file_checksum;
    public static final int file_create_success;
    public static final int file_exists_overwrite_prompt_message =
            0x7f0e01e1;
    public static final int file_is_folder =
            0x7f0e01e2;
    public static final int file_list_folder =
            0x7f0e01e3;
    public static final int file_manager =
            0x7f0e01e4;
    public static final int file_no_exist;
    public static final int file_plugin_keyword;
    public static final int file_plugin_name;
    public static final int file_read =
            0x7f0e01e8;
    public static final int file_write =
            0x7f0e01e9;
    public static final int fileobject_newer =
            0x7f0e01ea;
    public static final int fill =
            0x7f0e01eb;
    /**
     * Takes 0x7f0e01ec, between fill at 0x7f0e01eb and first at 0x7f0e01ed.
     */
    public static final int find_in_page;
    public static final int first =
            0x7f0e01ed;
    public static final int fixed_time =
            0x7f0e01ee;
    public static final int flashlight =
            0x7f0e01ef;
    /**
     * flip_horizontal and flip_vertical take 0x7f0e01f0 and 0x7f0e01f1; folder takes 0x7f0e01f4
     * and folder_no_exist 0x7f0e01f6.
     */
    public static final int flip_horizontal;
    public static final int flip_vertical;
    public static final int floating_window_mode =
            0x7f0e01f2;
    public static final int flyme_accessibility =
            0x7f0e01f3;
    public static final int folder;
    public static final int folder_app =
            0x7f0e01f5;
    public static final int folder_no_exist;
    public static final int follow_system =
            0x7f0e01f7;
    public static final int font =
            0x7f0e01f8;
    public static final int foo_adb_service =
            0x7f0e01f9;
    /**
     * Declaration order follows the values, not the alphabet: foo_adb_service holds 0x7f0e01f9,
     * the galnono_* fields take the next 16 values from 0x7f0e01fa through galnono_viewer at
     * 0x7f0e020a, and only then does force_save come at 0x7f0e020b. Placing a field by name alone
     * would not show where its value belongs; comparing neighbouring values keeps the rising
     * order.
     */
    public static final int galnono_accessibility =
            0x7f0e01fa;
    public static final int galnono_accessibility_adv =
            0x7f0e01fb;
    public static final int galnono_accessibility_adv_name =
            0x7f0e01fc;
    public static final int galnono_accessibility_desc =
            0x7f0e01fd;
    public static final int galnono_accessibility_without_parentheses =
            0x7f0e01fe;
    public static final int galnono_app =
            0x7f0e01ff;
    public static final int galnono_clipboard =
            0x7f0e0200;
    public static final int galnono_downloader =
            0x7f0e0201;
    public static final int galnono_game =
            0x7f0e0202;
    public static final int galnono_inputmethod =
            0x7f0e0203;
    public static final int galnono_no_access_perm =
            0x7f0e0204;
    public static final int galnono_note =
            0x7f0e0205;
    public static final int galnono_player =
            0x7f0e0206;
    public static final int galnono_save =
            0x7f0e0207;
    public static final int galnono_task =
            0x7f0e0208;
    public static final int galnono_theme =
            0x7f0e0209;
    /**
     * The only blank in the galnono_* run; it receives 0x7f0e020a in the static block, where its
     * assignment also sits between those of folder_no_exist and force_save.
     */
    public static final int galnono_viewer;
    /**
     * Blank with 0x7f0e020b; force_zoom_page and foreground follow inline at 0x7f0e020c and
     * 0x7f0e020d, and format_error and freeform return to the static block at 0x7f0e020e and
     * 0x7f0e020f.
     */
    public static final int force_save;
    public static final int force_zoom_page =
            0x7f0e020c;
    public static final int foreground =
            0x7f0e020d;
    public static final int format_error;
    public static final int freeform;
    public static final int ftp =
            0x7f0e0210;
    public static final int ftp_open_hint =
            0x7f0e0211;
    /**
     * ftp_setting_account takes 0x7f0e0212, ftp_setting_home and ftp_setting_port take 0x7f0e0214
     * and 0x7f0e0215, and ftp_setting_charset between them holds 0x7f0e0213 inline.
     */
    public static final int ftp_setting_account;
    public static final int ftp_setting_charset =
            0x7f0e0213;
    public static final int ftp_setting_home;
    public static final int ftp_setting_port;
    public static final int ftps =
            0x7f0e0216;
    /**
     * The three ftpserver_* fields are blank with 0x7f0e0217 to 0x7f0e0219, after ftps at
     * 0x7f0e0216.
     */
    public static final int ftpserver_plugin_name;
    public static final int ftpserver_status_not_start;
    public static final int ftpserver_status_start_failed;
    public static final int function_panel =
            0x7f0e021a;
    public static final int function_settings =
            0x7f0e021b;
    /**
     * The four game_* fields take 0x7f0e021c to 0x7f0e021f; general holds 0x7f0e0221, so
     * 0x7f0e0220 belongs to no field here.
     */
    public static final int game_play_again;
    public static final int game_play_start;
    public static final int game_title_score;
    public static final int game_title_top;
    public static final int general =
            0x7f0e0221;
    /**
     * The gesture_* fields from gesture_ai_chat_hint to gesture_up are 22 consecutive inline
     * values, 0x7f0e0222 to 0x7f0e0237.
     */
    public static final int gesture_ai_chat_hint =
            0x7f0e0222;
    public static final int gesture_ai_chat_title =
            0x7f0e0223;
    public static final int gesture_ccw_circle =
            0x7f0e0224;
    public static final int gesture_ccw_circle_hint =
            0x7f0e0225;
    public static final int gesture_ccw_circle_title =
            0x7f0e0226;
    public static final int gesture_cw_circle =
            0x7f0e0227;
    public static final int gesture_cw_circle_hint =
            0x7f0e0228;
    public static final int gesture_cw_circle_title =
            0x7f0e0229;
    public static final int gesture_down_long =
            0x7f0e022a;
    public static final int gesture_down_short =
            0x7f0e022b;
    public static final int gesture_error_for_requirement =
            0x7f0e022c;
    public static final int gesture_long_press_power =
            0x7f0e022d;
    public static final int gesture_notify_desc =
            0x7f0e022e;
    public static final int gesture_open_app =
            0x7f0e022f;
    public static final int gesture_open_last_app_desc =
            0x7f0e0230;
    public static final int gesture_press_power_to =
            0x7f0e0231;
    public static final int gesture_recent_desc =
            0x7f0e0232;
    public static final int gesture_right_up_line =
            0x7f0e0233;
    public static final int gesture_side_long =
            0x7f0e0234;
    public static final int gesture_side_short =
            0x7f0e0235;
    public static final int gesture_split_screen =
            0x7f0e0236;
    public static final int gesture_up =
            0x7f0e0237;
    public static final int get_broadcast_cmt_func =
            0x7f0e0238;
    /**
     * gif_create_all_frames and gif_create_key_frames take 0x7f0e0239 and 0x7f0e023a.
     */
    public static final int gif_create_all_frames;
    public static final int gif_create_key_frames;
    public static final int google_account_login =
            0x7f0e023b;
    /**
     * Several jumps cluster here: google_account_login holds 0x7f0e023b,
     * google_app_and_notifications 0x7f0e023d, google_play_not_available 0x7f0e0240 and gradient
     * 0x7f0e0242, so 0x7f0e023c, 0x7f0e023e, 0x7f0e023f and 0x7f0e0241 belong to no field in this
     * class.
     */
    public static final int google_app_and_notifications =
            0x7f0e023d;
    public static final int google_play_not_available =
            0x7f0e0240;
    public static final int gradient =
            0x7f0e0242;
    public static final int grant_permission_error_msg =
            0x7f0e0243;
    public static final int green =
            0x7f0e0244;
    /**
     * Takes 0x7f0e0245 in the static block, between green at 0x7f0e0244 and
     * guide_accessibility_permission at 0x7f0e0246.
     */
    public static final int group_display;
    public static final int guide_accessibility_permission =
            0x7f0e0246;
    public static final int guide_accessibility_reboot =
            0x7f0e0247;
    /**
     * The only blank in the guide_* run; it takes 0x7f0e0248, while the inline guide_* fields
     * around it run from 0x7f0e0246 to 0x7f0e0262.
     */
    public static final int guide_action_require;
    public static final int guide_cancel_selection =
            0x7f0e0249;
    public static final int guide_circle_desc_1 =
            0x7f0e024a;
    public static final int guide_circle_desc_2 =
            0x7f0e024b;
    public static final int guide_circle_text_desc_2 =
            0x7f0e024c;
    public static final int guide_circle_text_desc_3 =
            0x7f0e024d;
    public static final int guide_drag =
            0x7f0e024e;
    public static final int guide_email_for_help =
            0x7f0e024f;
    public static final int guide_hint_app_switcher =
            0x7f0e0250;
    public static final int guide_hint_back_home =
            0x7f0e0251;
    public static final int guide_hint_browser =
            0x7f0e0252;
    public static final int guide_hint_file =
            0x7f0e0253;
    public static final int guide_hint_follow =
            0x7f0e0254;
    public static final int guide_hint_recorder =
            0x7f0e0255;
    public static final int guide_hint_regional_screenshot =
            0x7f0e0256;
    public static final int guide_hint_text_recognition =
            0x7f0e0257;
    public static final int guide_i_get_it =
            0x7f0e0258;
    public static final int guide_introduction =
            0x7f0e0259;
    public static final int guide_long_press =
            0x7f0e025a;
    public static final int guide_open_search =
            0x7f0e025b;
    public static final int guide_perms_accessibility =
            0x7f0e025c;
    public static final int guide_set_position_toast =
            0x7f0e025d;
    public static final int guide_skip_hint =
            0x7f0e025e;
    public static final int guide_swipe =
            0x7f0e025f;
    public static final int guide_switch_preview =
            0x7f0e0260;
    public static final int guide_title =
            0x7f0e0261;
    public static final int guide_toggle_window =
            0x7f0e0262;
    /**
     * Takes 0x7f0e0263, directly after guide_toggle_window at 0x7f0e0262.
     */
    public static final int guideline_plugin_name;
    public static final int hand_write =
            0x7f0e0264;
    public static final int hash_map =
            0x7f0e0265;
    public static final int height =
            0x7f0e0266;
    public static final int hide_app_successfully;
    /**
     * hide_app_successfully takes 0x7f0e0267 and hide_setting holds 0x7f0e0269, skipping
     * 0x7f0e0268.
     */
    public static final int hide_setting =
            0x7f0e0269;
    /**
     * hide_short_duration_music, hide_small_pictures, hint_save_to and history take 0x7f0e026a to
     * 0x7f0e026d, and history_clearing holds 0x7f0e026e inline.
     */
    public static final int hide_short_duration_music;
    public static final int hide_small_pictures;
    public static final int hint_save_to;
    public static final int history;
    public static final int history_clearing =
            0x7f0e026e;
    /**
     * The honor_* fields through honors are 32 consecutive inline values, 0x7f0e026f to
     * 0x7f0e028e.
     */
    public static final int honor_acquired =
            0x7f0e026f;
    public static final int honor_app =
            0x7f0e0270;
    public static final int honor_completed_title =
            0x7f0e0271;
    public static final int honor_desc_app =
            0x7f0e0272;
    public static final int honor_desc_file =
            0x7f0e0273;
    public static final int honor_desc_game =
            0x7f0e0274;
    public static final int honor_desc_news =
            0x7f0e0275;
    public static final int honor_desc_operate =
            0x7f0e0276;
    public static final int honor_desc_pm =
            0x7f0e0277;
    public static final int honor_desc_random =
            0x7f0e0278;
    public static final int honor_desc_search =
            0x7f0e0279;
    public static final int honor_desc_share =
            0x7f0e027a;
    public static final int honor_desc_tag =
            0x7f0e027b;
    public static final int honor_desc_weather =
            0x7f0e027c;
    public static final int honor_file =
            0x7f0e027d;
    public static final int honor_game1 =
            0x7f0e027e;
    public static final int honor_game2 =
            0x7f0e027f;
    public static final int honor_game3 =
            0x7f0e0280;
    public static final int honor_news =
            0x7f0e0281;
    public static final int honor_notice =
            0x7f0e0282;
    public static final int honor_operate =
            0x7f0e0283;
    public static final int honor_pm =
            0x7f0e0284;
    public static final int honor_random =
            0x7f0e0285;
    public static final int honor_ranking =
            0x7f0e0286;
    public static final int honor_search =
            0x7f0e0287;
    public static final int honor_share =
            0x7f0e0288;
    public static final int honor_share_text =
            0x7f0e0289;
    public static final int honor_tag1 =
            0x7f0e028a;
    public static final int honor_tag2 =
            0x7f0e028b;
    public static final int honor_tag3 =
            0x7f0e028c;
    public static final int honor_weather =
            0x7f0e028d;
    public static final int honors =
            0x7f0e028e;
    public static final int hour =
            0x7f0e028f;
    public static final int how_to_enable_show_touch =
            0x7f0e0290;
    public static final int huawei_app_and_services =
            0x7f0e0291;
    public static final int huawei_app_launch_manager =
            0x7f0e0292;
    public static final int huawei_launch_manager =
            0x7f0e0293;
    public static final int ic_media_route_learn_more_accessibility =
            0x7f0e0294;
    public static final int icon =
            0x7f0e0295;
    public static final int icon_setting_hide_line =
            0x7f0e0296;
    public static final int icon_setting_show_float =
            0x7f0e0297;
    public static final int icon_setting_show_line =
            0x7f0e0298;
    public static final int if_cmt_func =
            0x7f0e0299;
    /**
     * ignore_list and image_gif are blank with 0x7f0e029a and 0x7f0e029b.
     */
    public static final int ignore_list;
    public static final int image_gif;
    public static final int img_edit =
            0x7f0e029c;
    public static final int img_emoji =
            0x7f0e029d;
    public static final int img_style =
            0x7f0e029e;
    /**
     * import_task_hint takes 0x7f0e029f, include_special_charact 0x7f0e02a3 and incognito_mode
     * 0x7f0e02a5, each between inline neighbours.
     */
    public static final int import_task_hint;
    public static final int improve_wechat_picktxt =
            0x7f0e02a0;
    public static final int in_folder =
            0x7f0e02a1;
    public static final int in_select_order =
            0x7f0e02a2;
    public static final int include_special_charact;
    public static final int include_subfolders =
            0x7f0e02a4;
    public static final int incognito_mode;
    public static final int init_value =
            0x7f0e02a6;
    public static final int input_gesture_error_1 =
            0x7f0e02a7;
    public static final int input_gesture_error_2 =
            0x7f0e02a8;
    public static final int input_pin_code =
            0x7f0e02a9;
    public static final int inputmethod =
            0x7f0e02aa;
    /**
     * install_apks_msg and install_plugin_fail take 0x7f0e02ab and 0x7f0e02ac, before installed at
     * 0x7f0e02ad.
     */
    public static final int install_apks_msg;
    public static final int install_plugin_fail;
    public static final int installed =
            0x7f0e02ad;
    public static final int intent_uri_content_type =
            0x7f0e02ae;
    public static final int intent_uri_file_type =
            0x7f0e02af;
    public static final int intent_uri_type_hint =
            0x7f0e02b0;
    public static final int interval_time =
            0x7f0e02b1;
    public static final int invalidate_info =
            0x7f0e02b2;
    public static final int is_null =
            0x7f0e02b3;
    public static final int italic =
            0x7f0e02b4;
    /**
     * Takes 0x7f0e02b5, between italic at 0x7f0e02b4 and keep_punctuation at 0x7f0e02b6.
     */
    public static final int keep_only;
    public static final int keep_punctuation =
            0x7f0e02b6;
    public static final int key_password =
            0x7f0e02b7;
    public static final int keyboard =
            0x7f0e02b8;
    /**
     * language takes 0x7f0e02b9 and letter 0x7f0e02bc, with latitude and length inline at
     * 0x7f0e02ba and 0x7f0e02bb.
     */
    public static final int language;
    public static final int latitude =
            0x7f0e02ba;
    public static final int length =
            0x7f0e02bb;
    public static final int letter;
    public static final int like =
            0x7f0e02bd;
    public static final int line =
            0x7f0e02be;
    public static final int line_feed =
            0x7f0e02bf;
    public static final int list_ui_cmt_output =
            0x7f0e02c0;
    /**
     * load_error and loading take 0x7f0e02c1 and 0x7f0e02c2, and location takes 0x7f0e02c4, with
     * local inline at 0x7f0e02c3 between.
     */
    public static final int load_error;
    public static final int loading;
    public static final int local =
            0x7f0e02c3;
    public static final int location;
    public static final int location_perm_hint =
            0x7f0e02c5;
    public static final int lock_screen =
            0x7f0e02c6;
    public static final int lockscreen_apps =
            0x7f0e02c7;
    public static final int lockscreen_apps_desc =
            0x7f0e02c8;
    public static final int long_des_google_play =
            0x7f0e02c9;
    public static final int long_press_button =
            0x7f0e02ca;
    public static final int long_press_switch =
            0x7f0e02cb;
    public static final int long_press_trigger_freeform =
            0x7f0e02cc;
    public static final int long_screenshot =
            0x7f0e02cd;
    public static final int longitude =
            0x7f0e02ce;
    public static final int loop_times =
            0x7f0e02cf;
    public static final int low_memory =
            0x7f0e02d0;
    /**
     * lucky_plugin_web, luckyset_plugin_name and main_window take 0x7f0e02d1 to 0x7f0e02d3.
     */
    public static final int lucky_plugin_web;
    public static final int luckyset_plugin_name;
    public static final int main_window;
    public static final int make_window_topmost =
            0x7f0e02d4;
    public static final int management =
            0x7f0e02d5;
    public static final int manual =
            0x7f0e02d6;
    public static final int mark_link =
            0x7f0e02d7;
    /**
     * mark_question takes 0x7f0e02d8 and max_total_frames 0x7f0e02da, around market at 0x7f0e02d9.
     */
    public static final int mark_question;
    public static final int market =
            0x7f0e02d9;
    public static final int max_total_frames;
    public static final int maximize =
            0x7f0e02db;
    public static final int media_notification_channel_name =
            0x7f0e02dc;
    /**
     * media_scan takes 0x7f0e02dd and menu_dark_mode 0x7f0e02df, around menu_change_language at
     * 0x7f0e02de.
     */
    public static final int media_scan;
    public static final int menu_change_language =
            0x7f0e02de;
    public static final int menu_dark_mode;
    public static final int menu_feedback =
            0x7f0e02e0;
    /**
     * Ten menu_* fields, menu_float through menu_sort, are blank and take 0x7f0e02e1 to 0x7f0e02ea
     * in a row; menu_theme holds 0x7f0e02eb inline and menu_uninstall is blank again at
     * 0x7f0e02ec. Another class reading any of the ten sees the value the static block stored at
     * run time, while its read of menu_theme is fixed when that class is compiled.
     */
    public static final int menu_float;
    public static final int menu_fullscreen;
    public static final int menu_install;
    public static final int menu_nightmode;
    public static final int menu_open_always_with;
    public static final int menu_open_in_browser;
    public static final int menu_open_in_new_window;
    public static final int menu_open_with;
    public static final int menu_setting;
    public static final int menu_sort;
    public static final int menu_theme =
            0x7f0e02eb;
    public static final int menu_uninstall;
    public static final int merge_keywords =
            0x7f0e02ed;
    /**
     * message and the message_* fields run inline from 0x7f0e02ee to 0x7f0e02fd.
     */
    public static final int message =
            0x7f0e02ee;
    public static final int message_app_closed =
            0x7f0e02ef;
    public static final int message_app_installed =
            0x7f0e02f0;
    public static final int message_app_message =
            0x7f0e02f1;
    public static final int message_app_opened =
            0x7f0e02f2;
    public static final int message_app_page_opened =
            0x7f0e02f3;
    public static final int message_app_suspend =
            0x7f0e02f4;
    public static final int message_app_uninstalled =
            0x7f0e02f5;
    public static final int message_app_upgrade =
            0x7f0e02f6;
    public static final int message_broadcast =
            0x7f0e02f7;
    public static final int message_mobile_off =
            0x7f0e02f8;
    public static final int message_mobile_on =
            0x7f0e02f9;
    public static final int message_screen_off =
            0x7f0e02fa;
    public static final int message_screen_on =
            0x7f0e02fb;
    public static final int message_wifi_off =
            0x7f0e02fc;
    public static final int message_wifi_on =
            0x7f0e02fd;
    /**
     * Takes 0x7f0e02fe, right after message_wifi_on at 0x7f0e02fd.
     */
    public static final int minimum;
    public static final int minute =
            0x7f0e02ff;
    public static final int miui_accessibility_menu =
            0x7f0e0300;
    public static final int mode =
            0x7f0e0301;
    /**
     * mode_auto_start and modified take 0x7f0e0302 and 0x7f0e0303, and more takes 0x7f0e0305, with
     * month inline at 0x7f0e0304.
     */
    public static final int mode_auto_start;
    public static final int modified;
    public static final int month =
            0x7f0e0304;
    public static final int more;
    public static final int mosaic =
            0x7f0e0306;
    public static final int move_out =
            0x7f0e0307;
    public static final int move_subdirectory =
            0x7f0e0308;
    /**
     * The mr_* fields are 38 consecutive inline values from 0x7f0e0309 to 0x7f0e032e.
     */
    public static final int mr_button_content_description =
            0x7f0e0309;
    public static final int mr_cast_button_connected =
            0x7f0e030a;
    public static final int mr_cast_button_connecting =
            0x7f0e030b;
    public static final int mr_cast_button_disconnected =
            0x7f0e030c;
    public static final int mr_cast_dialog_title_view_placeholder =
            0x7f0e030d;
    public static final int mr_chooser_looking_for_devices =
            0x7f0e030e;
    public static final int mr_chooser_searching =
            0x7f0e030f;
    public static final int mr_chooser_title =
            0x7f0e0310;
    public static final int mr_chooser_wifi_learn_more =
            0x7f0e0311;
    public static final int mr_chooser_wifi_warning_description_car =
            0x7f0e0312;
    public static final int mr_chooser_wifi_warning_description_phone =
            0x7f0e0313;
    public static final int mr_chooser_wifi_warning_description_tablet =
            0x7f0e0314;
    public static final int mr_chooser_wifi_warning_description_tv =
            0x7f0e0315;
    public static final int mr_chooser_wifi_warning_description_unknown =
            0x7f0e0316;
    public static final int mr_chooser_wifi_warning_description_watch =
            0x7f0e0317;
    public static final int mr_chooser_zero_routes_found_title =
            0x7f0e0318;
    public static final int mr_controller_album_art =
            0x7f0e0319;
    public static final int mr_controller_casting_screen =
            0x7f0e031a;
    public static final int mr_controller_close_description =
            0x7f0e031b;
    public static final int mr_controller_collapse_group =
            0x7f0e031c;
    public static final int mr_controller_disconnect =
            0x7f0e031d;
    public static final int mr_controller_expand_group =
            0x7f0e031e;
    public static final int mr_controller_no_info_available =
            0x7f0e031f;
    public static final int mr_controller_no_media_selected =
            0x7f0e0320;
    public static final int mr_controller_pause =
            0x7f0e0321;
    public static final int mr_controller_play =
            0x7f0e0322;
    public static final int mr_controller_stop =
            0x7f0e0323;
    public static final int mr_controller_stop_casting =
            0x7f0e0324;
    public static final int mr_controller_volume_slider =
            0x7f0e0325;
    public static final int mr_dialog_default_group_name =
            0x7f0e0326;
    public static final int mr_dialog_groupable_header =
            0x7f0e0327;
    public static final int mr_dialog_transferable_header =
            0x7f0e0328;
    public static final int mr_route_name_bluetooth =
            0x7f0e0329;
    public static final int mr_route_name_speaker =
            0x7f0e032a;
    public static final int mr_route_name_tv =
            0x7f0e032b;
    public static final int mr_route_name_unknown =
            0x7f0e032c;
    public static final int mr_system_route_name =
            0x7f0e032d;
    public static final int mr_user_route_category_name =
            0x7f0e032e;
    public static final int msg_access_baidu_services =
            0x7f0e032f;
    /**
     * Blank with 0x7f0e0330, between msg_access_baidu_services at 0x7f0e032f and
     * msg_alert_disable_icon at 0x7f0e0331.
     */
    public static final int msg_access_google_services;
    public static final int msg_alert_disable_icon =
            0x7f0e0331;
    public static final int msg_create_file_failed =
            0x7f0e0332;
    public static final int msg_delete_multi_confirm =
            0x7f0e0333;
    /**
     * msg_download_confirm and msg_from take 0x7f0e0334 and 0x7f0e0335.
     */
    public static final int msg_download_confirm;
    public static final int msg_from;
    public static final int msg_hint_set_white_list =
            0x7f0e0336;
    public static final int msg_lib_not_ready =
            0x7f0e0337;
    public static final int msg_lollipop_sd_permission =
            0x7f0e0338;
    public static final int msg_max_float_window_count =
            0x7f0e0339;
    public static final int msg_max_limit =
            0x7f0e033a;
    /**
     * msg_max_tag_count takes 0x7f0e033b and msg_require_custom_keys 0x7f0e033d, around
     * msg_operation_unsupported at 0x7f0e033c.
     */
    public static final int msg_max_tag_count;
    public static final int msg_operation_unsupported =
            0x7f0e033c;
    public static final int msg_require_custom_keys;
    public static final int msg_safeguard_galnono =
            0x7f0e033e;
    public static final int msg_safeguard_galnono_process =
            0x7f0e033f;
    public static final int msg_service_access =
            0x7f0e0340;
    public static final int msg_set_howto =
            0x7f0e0341;
    public static final int msg_storage_permission_hint =
            0x7f0e0342;
    /**
     * msg_to takes 0x7f0e0343; msg_usb_remove_alert and msg_usb_system_type_unsupported take
     * 0x7f0e0346 and 0x7f0e0347, after the two inline msg_tranlate_* fields.
     */
    public static final int msg_to;
    public static final int msg_tranlate_by =
            0x7f0e0344;
    public static final int msg_tranlate_to =
            0x7f0e0345;
    public static final int msg_usb_remove_alert;
    public static final int msg_usb_system_type_unsupported;
    public static final int msg_version_mismatch =
            0x7f0e0348;
    public static final int msg_waiting;
    /**
     * msg_waiting takes 0x7f0e0349 and music_album 0x7f0e034b, so 0x7f0e034a belongs to no field
     * here; music_artist follows at 0x7f0e034c.
     */
    public static final int music_album;
    public static final int music_artist;
    public static final int music_loop =
            0x7f0e034d;
    /**
     * music_plugin_keyword and music_plugin_name take 0x7f0e034e and 0x7f0e034f.
     */
    public static final int music_plugin_keyword;
    public static final int music_plugin_name;
    public static final int music_shuffle =
            0x7f0e0350;
    /**
     * my_wf_upload, name and need_download_plugin take 0x7f0e0351 to 0x7f0e0353, and
     * need_open_root_explorer takes 0x7f0e0355.
     */
    public static final int my_wf_upload;
    public static final int name;
    public static final int need_download_plugin;
    public static final int need_manually_restart_msg =
            0x7f0e0354;
    public static final int need_open_root_explorer;
    public static final int need_open_root_installer =
            0x7f0e0356;
    public static final int need_restart_msg =
            0x7f0e0357;
    public static final int need_softwares =
            0x7f0e0358;
    public static final int netdisk_ali =
            0x7f0e0359;
    /**
     * Six netdisk_* fields from netdisk_auth_failed to netdisk_logout are blank with 0x7f0e035a to
     * 0x7f0e035f; netdisk_name_hint and netdisk_onedrive hold 0x7f0e0360 and 0x7f0e0361 inline,
     * and netdisk_tianyiyun is blank at 0x7f0e0362.
     */
    public static final int netdisk_auth_failed;
    public static final int netdisk_baidu;
    public static final int netdisk_create;
    public static final int netdisk_gdrive;
    public static final int netdisk_hecaiyun;
    public static final int netdisk_logout;
    public static final int netdisk_name_hint =
            0x7f0e0360;
    public static final int netdisk_onedrive =
            0x7f0e0361;
    public static final int netdisk_tianyiyun;
    public static final int netdisk_type =
            0x7f0e0363;
    public static final int netdisk_xunlei =
            0x7f0e0364;
    public static final int network =
            0x7f0e0365;
    /**
     * network_error and new_gif take 0x7f0e0366 and 0x7f0e0367.
     */
    public static final int network_error;
    public static final int new_gif;
    public static final int new_server_type_cloud =
            0x7f0e0368;
    public static final int new_video =
            0x7f0e0369;
    /**
     * news_plugin_keyword and news_plugin_name take 0x7f0e036a and 0x7f0e036b.
     */
    public static final int news_plugin_keyword;
    public static final int news_plugin_name;
    public static final int no_action_found_toast =
            0x7f0e036c;
    public static final int no_app_found =
            0x7f0e036d;
    public static final int no_audio =
            0x7f0e036e;
    public static final int no_enough_space =
            0x7f0e036f;
    /**
     * Takes 0x7f0e0370, between no_enough_space at 0x7f0e036f and no_group_found_toast at
     * 0x7f0e0371.
     */
    public static final int no_file_selected;
    public static final int no_group_found_toast =
            0x7f0e0371;
    public static final int no_input_area_found =
            0x7f0e0372;
    /**
     * no_more and no_result take 0x7f0e0373 and 0x7f0e0374.
     */
    public static final int no_more;
    public static final int no_result;
    public static final int normal_activity_mode =
            0x7f0e0375;
    public static final int normal_mode_lock_hint =
            0x7f0e0376;
    /**
     * Takes 0x7f0e0377, between normal_mode_lock_hint at 0x7f0e0376 and not_show_msg at
     * 0x7f0e0378.
     */
    public static final int not_found;
    public static final int not_show_msg =
            0x7f0e0378;
    /**
     * note through number_region_setting take 0x7f0e0379 to 0x7f0e037d, and the ocr_* run starts
     * inline at 0x7f0e037e.
     */
    public static final int note;
    public static final int null_by_default;
    public static final int number_example;
    public static final int number_plugin_name;
    public static final int number_region_setting;
    /**
     * The ocr_* fields are 36 consecutive inline values from 0x7f0e037e to 0x7f0e03a1.
     */
    public static final int ocr_allow_permission =
            0x7f0e037e;
    public static final int ocr_arabic_select_msg =
            0x7f0e037f;
    public static final int ocr_authorize_accessibility_permission =
            0x7f0e0380;
    public static final int ocr_cmt_func =
            0x7f0e0381;
    public static final int ocr_data_downloading =
            0x7f0e0382;
    public static final int ocr_data_load_error =
            0x7f0e0383;
    public static final int ocr_downloading_msg =
            0x7f0e0384;
    public static final int ocr_language_arabic =
            0x7f0e0385;
    public static final int ocr_language_catalan =
            0x7f0e0386;
    public static final int ocr_language_chi =
            0x7f0e0387;
    public static final int ocr_language_chi_sim =
            0x7f0e0388;
    public static final int ocr_language_chi_tra =
            0x7f0e0389;
    public static final int ocr_language_czech =
            0x7f0e038a;
    public static final int ocr_language_danish =
            0x7f0e038b;
    public static final int ocr_language_eng =
            0x7f0e038c;
    public static final int ocr_language_french =
            0x7f0e038d;
    public static final int ocr_language_german =
            0x7f0e038e;
    public static final int ocr_language_indonesian =
            0x7f0e038f;
    public static final int ocr_language_italian =
            0x7f0e0390;
    public static final int ocr_language_japanese =
            0x7f0e0391;
    public static final int ocr_language_korean =
            0x7f0e0392;
    public static final int ocr_language_lithuanian =
            0x7f0e0393;
    public static final int ocr_language_polish =
            0x7f0e0394;
    public static final int ocr_language_portuguese =
            0x7f0e0395;
    public static final int ocr_language_romanian =
            0x7f0e0396;
    public static final int ocr_language_russian =
            0x7f0e0397;
    public static final int ocr_language_spanish =
            0x7f0e0398;
    public static final int ocr_language_thai =
            0x7f0e0399;
    public static final int ocr_language_turkish =
            0x7f0e039a;
    public static final int ocr_language_ukrainian =
            0x7f0e039b;
    public static final int ocr_language_vietnam =
            0x7f0e039c;
    public static final int ocr_max_languages =
            0x7f0e039d;
    public static final int ocr_no_wifi_data_download =
            0x7f0e039e;
    public static final int ocr_system_constraints =
            0x7f0e039f;
    public static final int ocr_timeout =
            0x7f0e03a0;
    public static final int ocr_unlock_allow_permission =
            0x7f0e03a1;
    public static final int oled_hint =
            0x7f0e03a2;
    public static final int oneplus_battery_saver =
            0x7f0e03a3;
    public static final int oneplus_donot_optimize =
            0x7f0e03a4;
    public static final int online =
            0x7f0e03a5;
    /**
     * Takes 0x7f0e03a6, right after online at 0x7f0e03a5.
     */
    public static final int open_as;
    public static final int open_camera_failed =
            0x7f0e03a7;
    public static final int open_pincode_dlg =
            0x7f0e03a8;
    public static final int open_wifi_debug =
            0x7f0e03a9;
    public static final int opened_window =
            0x7f0e03aa;
    /**
     * Takes 0x7f0e03ab, between opened_window at 0x7f0e03aa and oppo_app_launch_manager at
     * 0x7f0e03ac.
     */
    public static final int operation_fail_file_exist;
    public static final int oppo_app_launch_manager =
            0x7f0e03ac;
    public static final int oppo_app_management =
            0x7f0e03ad;
    public static final int orientation =
            0x7f0e03ae;
    public static final int original =
            0x7f0e03af;
    public static final int output =
            0x7f0e03b0;
    /**
     * Takes 0x7f0e03b1, between output at 0x7f0e03b0 and parameter at 0x7f0e03b2.
     */
    public static final int package_name;
    public static final int parameter =
            0x7f0e03b2;
    /**
     * parentheses_left and parentheses_right are blank with 0x7f0e03b3 and 0x7f0e03b4, and
     * password follows at 0x7f0e03b5.
     */
    public static final int parentheses_left;
    public static final int parentheses_right;
    public static final int password;
    public static final int paste_with_fv_keyboard =
            0x7f0e03b7;
    public static final int path;
    /**
     * password takes 0x7f0e03b5 and paste_with_fv_keyboard holds 0x7f0e03b7, skipping 0x7f0e03b6;
     * path then takes 0x7f0e03b8 and period holds 0x7f0e03bd, skipping 0x7f0e03b9 to 0x7f0e03bc.
     */
    public static final int period =
            0x7f0e03bd;
    /**
     * permission through permission_group take 0x7f0e03be to 0x7f0e03c2, and permission_owner
     * further on takes 0x7f0e03cc.
     */
    public static final int permission;
    public static final int permission_change_failed;
    public static final int permission_denied;
    public static final int permission_execute;
    public static final int permission_group;
    public static final int permission_hint_app_hide =
            0x7f0e03c3;
    public static final int permission_hint_be_killed =
            0x7f0e03c4;
    public static final int permission_hint_white_list =
            0x7f0e03c5;
    public static final int permission_lock =
            0x7f0e03c6;
    public static final int permission_miui_start_in_background =
            0x7f0e03c7;
    public static final int permission_miui_start_in_background_feature =
            0x7f0e03c8;
    public static final int permission_name_no_disturb =
            0x7f0e03c9;
    public static final int permission_name_write_setting =
            0x7f0e03ca;
    public static final int permission_other =
            0x7f0e03cb;
    public static final int permission_owner;
    public static final int permission_read =
            0x7f0e03cd;
    public static final int permission_settings_hint =
            0x7f0e03ce;
    public static final int permission_special =
            0x7f0e03cf;
    public static final int permission_white_list =
            0x7f0e03d0;
    public static final int permission_write =
            0x7f0e03d1;
    public static final int perms_all_fv_features =
            0x7f0e03d2;
    public static final int perms_exit_hint =
            0x7f0e03d3;
    public static final int perms_float_window_exit_hint =
            0x7f0e03d4;
    public static final int perms_for_functions =
            0x7f0e03d5;
    public static final int perms_hide_notification_icon =
            0x7f0e03d6;
    public static final int perms_label_phone =
            0x7f0e03d7;
    public static final int perms_label_storage =
            0x7f0e03d8;
    public static final int perms_need_hint =
            0x7f0e03d9;
    public static final int perms_need_open_hint =
            0x7f0e03da;
    public static final int perms_request_desc =
            0x7f0e03db;
    public static final int perms_request_title =
            0x7f0e03dc;
    public static final int perms_settings =
            0x7f0e03dd;
    public static final int perms_settings_desc =
            0x7f0e03de;
    public static final int perms_used_for_hint =
            0x7f0e03df;
    /**
     * pic_video_taken_time and pick_and_return_file_title take 0x7f0e03e0 and 0x7f0e03e1.
     */
    public static final int pic_video_taken_time;
    public static final int pick_and_return_file_title;
    public static final int pick_color =
            0x7f0e03e2;
    public static final int picture_album =
            0x7f0e03e3;
    /**
     * picture_plugin_keyword, picture_plugin_name and picture_resolution take 0x7f0e03e4 to
     * 0x7f0e03e6.
     */
    public static final int picture_plugin_keyword;
    public static final int picture_plugin_name;
    public static final int picture_resolution;
    public static final int pinned =
            0x7f0e03e7;
    public static final int piracy_notify =
            0x7f0e03e8;
    public static final int platform_restriction =
            0x7f0e03e9;
    /**
     * playlist takes 0x7f0e03ea and port_error 0x7f0e03ec, around port at 0x7f0e03eb.
     */
    public static final int playlist;
    public static final int port =
            0x7f0e03eb;
    public static final int port_error;
    public static final int position_high =
            0x7f0e03ed;
    public static final int position_low =
            0x7f0e03ee;
    public static final int position_middle =
            0x7f0e03ef;
    public static final int power_whitelist_launch_fail =
            0x7f0e03f0;
    /**
     * Takes 0x7f0e03f1, between power_whitelist_launch_fail at 0x7f0e03f0 and
     * prevent_accessibility_be_killed at 0x7f0e03f2.
     */
    public static final int prefix;
    public static final int prevent_accessibility_be_killed =
            0x7f0e03f2;
    public static final int preview_hint =
            0x7f0e03f3;
    public static final int privacy_settings =
            0x7f0e03f4;
    public static final int private_key_file =
            0x7f0e03f5;
    public static final int progress_ongoing =
            0x7f0e03f6;
    public static final int progress_renaming;
    /**
     * progress_renaming takes 0x7f0e03f7 and property 0x7f0e03f9, skipping 0x7f0e03f8;
     * property_bytes then takes 0x7f0e03fa.
     */
    public static final int property;
    public static final int property_bytes;
    public static final int qrcode =
            0x7f0e03fb;
    public static final int qrcode_error_correction =
            0x7f0e03fc;
    /**
     * Takes 0x7f0e03fd, between qrcode_error_correction at 0x7f0e03fc and random_int at
     * 0x7f0e03fe; re_download further on takes 0x7f0e0401.
     */
    public static final int quick_access;
    public static final int random_int =
            0x7f0e03fe;
    public static final int range =
            0x7f0e03ff;
    public static final int ratio =
            0x7f0e0400;
    public static final int re_download;
    public static final int realme_allow_auto_launch =
            0x7f0e0402;
    public static final int realme_allow_background_activity =
            0x7f0e0403;
    public static final int realme_battery_usage =
            0x7f0e0404;
    public static final int recommend_fvfile_msg =
            0x7f0e0405;
    public static final int record_action =
            0x7f0e0406;
    public static final int record_internal_audio =
            0x7f0e0407;
    public static final int record_internal_audio_desc =
            0x7f0e0408;
    public static final int record_internal_audio_desc_androidq =
            0x7f0e0409;
    public static final int red =
            0x7f0e040a;
    public static final int redo =
            0x7f0e040b;
    /**
     * refresh_interval takes 0x7f0e040c and region_error 0x7f0e040e, around refresh_only_in_wifi
     * at 0x7f0e040d.
     */
    public static final int refresh_interval;
    public static final int refresh_only_in_wifi =
            0x7f0e040d;
    public static final int region_error;
    public static final int region_screenrecorder =
            0x7f0e040f;
    public static final int region_screenshot =
            0x7f0e0410;
    public static final int remember_choice =
            0x7f0e0411;
    public static final int remote_dir =
            0x7f0e0412;
    public static final int remove_float_displaying_notification =
            0x7f0e0413;
    /**
     * rename_convert_case, rename_insert and rename_remove take 0x7f0e0414 to 0x7f0e0416.
     */
    public static final int rename_convert_case;
    public static final int rename_insert;
    public static final int rename_remove;
    public static final int repeat =
            0x7f0e0417;
    public static final int repeat_cmt_func =
            0x7f0e0418;
    public static final int repeat_cmt_output =
            0x7f0e0419;
    public static final int request =
            0x7f0e041a;
    public static final int request_audio_permission =
            0x7f0e041b;
    public static final int request_geo_permission =
            0x7f0e041c;
    public static final int request_video_permission =
            0x7f0e041d;
    public static final int restart_hint_msg =
            0x7f0e041e;
    public static final int root_installer =
            0x7f0e041f;
    public static final int root_permission_deny_notify =
            0x7f0e0420;
    public static final int root_test_failed =
            0x7f0e0421;
    public static final int root_testing =
            0x7f0e0422;
    public static final int run_js_cmt_func =
            0x7f0e0423;
    public static final int run_js_cmt_output =
            0x7f0e0424;
    /**
     * same through saving_file_msg take 0x7f0e0425 to 0x7f0e0429, and screen holds 0x7f0e042a
     * inline.
     */
    public static final int same;
    public static final int save_as_utf8;
    public static final int save_invalid_char_msg;
    public static final int save_scrolling_position;
    public static final int saving_file_msg;
    public static final int screen =
            0x7f0e042a;
    /**
     * screen_auto_rotation takes 0x7f0e042b; screenrecorder and screenshot further on take
     * 0x7f0e042e and 0x7f0e0435.
     */
    public static final int screen_auto_rotation;
    public static final int screen_input_pos_index =
            0x7f0e042c;
    public static final int screen_view_id =
            0x7f0e042d;
    public static final int screenrecorder;
    public static final int screenrecorder_audio_prepare_failed =
            0x7f0e042f;
    public static final int screenrecorder_how_to_stop =
            0x7f0e0430;
    public static final int screenrecorder_notification_msg =
            0x7f0e0431;
    public static final int screenrecorder_notification_title =
            0x7f0e0432;
    public static final int screenrecorder_pause =
            0x7f0e0433;
    public static final int screenrecorder_stop_other_ways =
            0x7f0e0434;
    public static final int screenshot;
    public static final int screenshot_auto =
            0x7f0e0436;
    public static final int screenshot_auto_info =
            0x7f0e0437;
    public static final int screenshot_auto_scroll =
            0x7f0e0438;
    public static final int screenshot_manual =
            0x7f0e0439;
    public static final int screenshot_not_find_scroll_region =
            0x7f0e043a;
    public static final int screenshot_preparing =
            0x7f0e043b;
    /**
     * scroll_to and sd_card take 0x7f0e043c and 0x7f0e043d, just before the search_engine_* run.
     */
    public static final int scroll_to;
    public static final int sd_card;
    /**
     * The search_engine_* fields are 19 consecutive inline values from 0x7f0e043e to 0x7f0e0450.
     */
    public static final int search_engine_amazon =
            0x7f0e043e;
    public static final int search_engine_baidu =
            0x7f0e043f;
    public static final int search_engine_baidu_baike =
            0x7f0e0440;
    public static final int search_engine_baidu_map =
            0x7f0e0441;
    public static final int search_engine_bing =
            0x7f0e0442;
    public static final int search_engine_duckduckgo =
            0x7f0e0443;
    public static final int search_engine_eudic =
            0x7f0e0444;
    public static final int search_engine_google =
            0x7f0e0445;
    public static final int search_engine_jd =
            0x7f0e0446;
    public static final int search_engine_naver =
            0x7f0e0447;
    public static final int search_engine_select_engine =
            0x7f0e0448;
    public static final int search_engine_taobao =
            0x7f0e0449;
    public static final int search_engine_type_image =
            0x7f0e044a;
    public static final int search_engine_type_video =
            0x7f0e044b;
    public static final int search_engine_wikipedia =
            0x7f0e044c;
    public static final int search_engine_yahoo =
            0x7f0e044d;
    public static final int search_engine_yandex =
            0x7f0e044e;
    public static final int search_engine_youdao =
            0x7f0e044f;
    public static final int search_engine_youtube =
            0x7f0e0450;
    public static final int search_hint =
            0x7f0e0451;
    /**
     * search_keywords takes 0x7f0e0452; select_path and sensor further on take 0x7f0e0456 and
     * 0x7f0e0458.
     */
    public static final int search_keywords;
    public static final int search_long_click_hint =
            0x7f0e0453;
    public static final int search_menu_title =
            0x7f0e0454;
    public static final int select2speak_will_start =
            0x7f0e0455;
    public static final int select_path;
    public static final int sensitivity =
            0x7f0e0457;
    public static final int sensor;
    public static final int separate =
            0x7f0e0459;
    public static final int separator =
            0x7f0e045a;
    public static final int server =
            0x7f0e045b;
    public static final int service_bind_failed =
            0x7f0e045c;
    public static final int service_running =
            0x7f0e045d;
    public static final int services =
            0x7f0e045e;
    /**
     * set_as_ringtone takes 0x7f0e045f; set_ringtone_call and set_ringtone_notification take
     * 0x7f0e0462 and 0x7f0e0463.
     */
    public static final int set_as_ringtone;
    public static final int set_condition_hint =
            0x7f0e0460;
    public static final int set_default_url =
            0x7f0e0461;
    public static final int set_ringtone_call;
    public static final int set_ringtone_notification;
    public static final int setting_adfilter_white_list =
            0x7f0e0464;
    public static final int setting_auto_clear_cache =
            0x7f0e0465;
    public static final int setting_auto_clear_history =
            0x7f0e0466;
    public static final int setting_clear =
            0x7f0e0467;
    public static final int setting_clear_cache =
            0x7f0e0468;
    public static final int setting_clear_default_app =
            0x7f0e0469;
    public static final int setting_clear_history;
    public static final int setting_clipboard_auto_store =
            0x7f0e046b;
    public static final int setting_clipboard_capacity =
            0x7f0e046c;
    public static final int setting_clipboard_clear =
            0x7f0e046d;
    public static final int setting_clipboard_dialog =
            0x7f0e046e;
    public static final int setting_clipboard_dialog_desc =
            0x7f0e046f;
    public static final int setting_clipboard_hide_time =
            0x7f0e0470;
    public static final int setting_clipboard_record_changes =
            0x7f0e0471;
    public static final int setting_clipboard_store_to_clipboard =
            0x7f0e0472;
    public static final int setting_current =
            0x7f0e0473;
    public static final int setting_custom_gesture_desc =
            0x7f0e0474;
    public static final int setting_custom_notification =
            0x7f0e0475;
    public static final int setting_custom_notification_features =
            0x7f0e0476;
    public static final int setting_def_save_location =
            0x7f0e0477;
    /**
     * setting_default takes 0x7f0e0478 and setting_display 0x7f0e047f, each one above an inline
     * neighbour and one below the next.
     */
    public static final int setting_default;
    public static final int setting_desc_startup =
            0x7f0e0479;
    public static final int setting_developer_mode_desc =
            0x7f0e047a;
    public static final int setting_disable_feature =
            0x7f0e047b;
    public static final int setting_disable_feature_desc =
            0x7f0e047c;
    public static final int setting_disable_feature_hint =
            0x7f0e047d;
    public static final int setting_disable_foo_galnono =
            0x7f0e047e;
    public static final int setting_display;
    public static final int setting_drag_float_icon_to_paste =
            0x7f0e0480;
    public static final int setting_enable_address_bar_paste_button =
            0x7f0e0481;
    public static final int setting_gesture_track_title =
            0x7f0e0482;
    /**
     * setting_hidden_file_title takes 0x7f0e0483 and setting_ignore_file_title 0x7f0e048c.
     */
    public static final int setting_hidden_file_title;
    public static final int setting_hide_main_icon_gesture_desc =
            0x7f0e0484;
    public static final int setting_hide_main_icon_gesture_title =
            0x7f0e0485;
    public static final int setting_icon_hightest_level =
            0x7f0e0486;
    public static final int setting_icon_hightest_level_desc =
            0x7f0e0487;
    public static final int setting_icon_pos_both =
            0x7f0e0488;
    public static final int setting_icon_pos_left =
            0x7f0e0489;
    public static final int setting_icon_pos_right =
            0x7f0e048a;
    public static final int setting_icon_style =
            0x7f0e048b;
    public static final int setting_ignore_file_title;
    public static final int setting_image_search_engin =
            0x7f0e048d;
    public static final int setting_instant_search =
            0x7f0e048e;
    public static final int setting_instant_search_desc =
            0x7f0e048f;
    public static final int setting_instant_search_engine =
            0x7f0e0490;
    public static final int setting_instant_translate =
            0x7f0e0491;
    public static final int setting_instant_translate_desc =
            0x7f0e0492;
    public static final int setting_longpress_default_start_desc =
            0x7f0e0493;
    public static final int setting_longpress_default_start_title =
            0x7f0e0494;
    /**
     * setting_main_icon and setting_main_icon_dialog_msg take 0x7f0e0495 and 0x7f0e0496.
     */
    public static final int setting_main_icon;
    public static final int setting_main_icon_dialog_msg;
    public static final int setting_max_frames_per_second =
            0x7f0e0497;
    public static final int setting_max_resolution =
            0x7f0e0498;
    public static final int setting_no_hide_notification_title =
            0x7f0e0499;
    public static final int setting_notification_icon =
            0x7f0e049a;
    public static final int setting_notification_icon_desc =
            0x7f0e049b;
    /**
     * setting_other takes 0x7f0e049c and setting_recommend 0x7f0e04a0.
     */
    public static final int setting_other;
    public static final int setting_privacy_statement =
            0x7f0e049d;
    public static final int setting_quick_move_icon_gesture_title =
            0x7f0e049e;
    public static final int setting_quick_move_main_icon_gesture_desc =
            0x7f0e049f;
    public static final int setting_recommend;
    public static final int setting_remote_thumbnail_desc =
            0x7f0e04a1;
    public static final int setting_remote_thumbnail_title =
            0x7f0e04a2;
    public static final int setting_restore_default =
            0x7f0e04a3;
    public static final int setting_root_enable_root_capture =
            0x7f0e04a4;
    public static final int setting_root_enable_root_helper =
            0x7f0e04a5;
    public static final int setting_root_enable_root_install =
            0x7f0e04a6;
    public static final int setting_root_only =
            0x7f0e04a7;
    public static final int setting_screen_record_shake_to =
            0x7f0e04a8;
    public static final int setting_screen_recording_enable_audio =
            0x7f0e04a9;
    public static final int setting_screen_recording_hide_icon =
            0x7f0e04aa;
    public static final int setting_screen_recording_hide_icon_desc =
            0x7f0e04ab;
    public static final int setting_screen_recording_resolution =
            0x7f0e04ac;
    public static final int setting_screen_recording_shake_sensitivity =
            0x7f0e04ad;
    public static final int setting_screen_recording_shake_stop =
            0x7f0e04ae;
    public static final int setting_screen_recording_shake_stop_desc =
            0x7f0e04af;
    public static final int setting_screen_recording_show_touch =
            0x7f0e04b0;
    public static final int setting_screen_recording_show_touch_desc =
            0x7f0e04b1;
    public static final int setting_screenshot_accessibility =
            0x7f0e04b2;
    public static final int setting_screenshot_auto_save =
            0x7f0e04b3;
    public static final int setting_screenshot_format =
            0x7f0e04b4;
    public static final int setting_screenshot_keep_float_icon =
            0x7f0e04b5;
    public static final int setting_screenshot_keep_notification_bar =
            0x7f0e04b6;
    public static final int setting_search_engin =
            0x7f0e04b7;
    public static final int setting_security =
            0x7f0e04b8;
    public static final int setting_security_enable =
            0x7f0e04b9;
    public static final int setting_security_enable_description =
            0x7f0e04ba;
    public static final int setting_set_icon_alpha =
            0x7f0e04bb;
    public static final int setting_set_icon_percentage =
            0x7f0e04bc;
    public static final int setting_set_icon_pos =
            0x7f0e04bd;
    public static final int setting_set_url_number =
            0x7f0e04be;
    public static final int setting_show_ai_button =
            0x7f0e04bf;
    public static final int setting_show_ai_button_desc =
            0x7f0e04c0;
    public static final int setting_show_all_module =
            0x7f0e04c1;
    public static final int setting_show_sensitivity =
            0x7f0e04c2;
    public static final int setting_shown_when_lock =
            0x7f0e04c3;
    public static final int setting_shown_when_lock_desc =
            0x7f0e04c4;
    public static final int setting_take_effect_msg =
            0x7f0e04c5;
    public static final int setting_title_advance =
            0x7f0e04c6;
    public static final int setting_title_developer_mode =
            0x7f0e04c7;
    public static final int setting_title_startup =
            0x7f0e04c8;
    public static final int setting_translate_engine =
            0x7f0e04c9;
    public static final int setting_tts_engine =
            0x7f0e04ca;
    public static final int setting_video_thumbnail_slide_desc =
            0x7f0e04cb;
    public static final int setting_video_thumbnail_slide_title =
            0x7f0e04cc;
    public static final int setting_voice_engine =
            0x7f0e04cd;
    /**
     * setting_wall_paper and setting_wall_paper_on_lockscreen take 0x7f0e04ce and 0x7f0e04cf.
     */
    public static final int setting_wall_paper;
    public static final int setting_wall_paper_on_lockscreen;
    public static final int setting_watermarek_current_app_icon_name =
            0x7f0e04d0;
    /**
     * The setting_web_* fields run from 0x7f0e04d1 to 0x7f0e04e9 with no gap;
     * setting_web_default_browser at 0x7f0e04da and setting_web_user_agent at 0x7f0e04e8 are the
     * only blanks in that stretch.
     */
    public static final int setting_web_allow_perm_microphone_title =
            0x7f0e04d1;
    public static final int setting_web_allow_perm_showsslerr_desc =
            0x7f0e04d2;
    public static final int setting_web_allow_perm_showsslerr_title =
            0x7f0e04d3;
    public static final int setting_web_clear_cookie =
            0x7f0e04d4;
    public static final int setting_web_clear_cookie_succ =
            0x7f0e04d5;
    public static final int setting_web_clear_formdata =
            0x7f0e04d6;
    public static final int setting_web_clear_formdata_succ =
            0x7f0e04d7;
    public static final int setting_web_clear_perm_location =
            0x7f0e04d8;
    public static final int setting_web_clear_perm_location_succ =
            0x7f0e04d9;
    public static final int setting_web_default_browser;
    public static final int setting_web_direct =
            0x7f0e04db;
    public static final int setting_web_direct_desc =
            0x7f0e04dc;
    public static final int setting_web_disallow_perm_popupwnd_desc =
            0x7f0e04dd;
    public static final int setting_web_disallow_perm_popupwnd_title =
            0x7f0e04de;
    public static final int setting_web_open_app =
            0x7f0e04df;
    public static final int setting_web_open_app_desc =
            0x7f0e04e0;
    public static final int setting_web_open_app_title =
            0x7f0e04e1;
    public static final int setting_web_save_cookies_desc =
            0x7f0e04e2;
    public static final int setting_web_save_cookies_title =
            0x7f0e04e3;
    public static final int setting_web_save_formdata_desc =
            0x7f0e04e4;
    public static final int setting_web_save_formdata_title =
            0x7f0e04e5;
    public static final int setting_web_show_image =
            0x7f0e04e6;
    public static final int setting_web_show_image_desc =
            0x7f0e04e7;
    public static final int setting_web_user_agent;
    public static final int setting_web_user_agent_desc =
            0x7f0e04e9;
    public static final int setting_white_list_hide =
            0x7f0e04ea;
    public static final int setting_white_list_hide_desc =
            0x7f0e04eb;
    public static final int sftp =
            0x7f0e04ec;
    public static final int shape =
            0x7f0e04ed;
    public static final int share_origin_big_pic =
            0x7f0e04ee;
    /**
     * share_too_many_files takes 0x7f0e04ef, and shortcut further on takes 0x7f0e04f4.
     */
    public static final int share_too_many_files;
    public static final int share_url_format =
            0x7f0e04f0;
    public static final int shell_cmt_func =
            0x7f0e04f1;
    public static final int shell_cmt_input2 =
            0x7f0e04f2;
    public static final int short_des_google_play =
            0x7f0e04f3;
    public static final int shortcut;
    public static final int shortcut_menu_settings =
            0x7f0e04f5;
    public static final int shortcut_perms_settings =
            0x7f0e04f6;
    public static final int show_border =
            0x7f0e04f7;
    public static final int show_button_text =
            0x7f0e04f8;
    public static final int show_last_notification =
            0x7f0e04f9;
    public static final int show_notification_icons =
            0x7f0e04fa;
    public static final int show_off =
            0x7f0e04fb;
    public static final int show_preview =
            0x7f0e04fc;
    /**
     * sidebar takes 0x7f0e04fd and size 0x7f0e04ff, around similar at 0x7f0e04fe.
     */
    public static final int sidebar;
    public static final int similar =
            0x7f0e04fe;
    public static final int size;
    public static final int sleep_cmt_func =
            0x7f0e0500;
    public static final int sleep_cmt_input1 =
            0x7f0e0501;
    public static final int sliding_back =
            0x7f0e0502;
    public static final int small_size =
            0x7f0e0503;
    public static final int smart_lock =
            0x7f0e0504;
    public static final int smart_lock_desc =
            0x7f0e0505;
    public static final int smart_lock_hint =
            0x7f0e0506;
    /**
     * smash_plugin_keyword and smash_plugin_name take 0x7f0e0507 and 0x7f0e0508.
     */
    public static final int smash_plugin_keyword;
    public static final int smash_plugin_name;
    public static final int smb =
            0x7f0e0509;
    /**
     * Takes 0x7f0e050a, between smb at 0x7f0e0509 and source_file_title at 0x7f0e050b.
     */
    public static final int sort_by_frequency;
    public static final int source_file_title =
            0x7f0e050b;
    public static final int split_cmt_func =
            0x7f0e050c;
    public static final int start_number =
            0x7f0e050d;
    /**
     * start_number holds 0x7f0e050d and started takes 0x7f0e050f, skipping 0x7f0e050e.
     */
    public static final int started;
    public static final int state =
            0x7f0e0510;
    public static final int status_bar_notification_info_overflow =
            0x7f0e0511;
    public static final int status_off =
            0x7f0e0512;
    public static final int status_on =
            0x7f0e0513;
    public static final int steps =
            0x7f0e0514;
    public static final int strikethough =
            0x7f0e0515;
    public static final int sub_string =
            0x7f0e0516;
    public static final int sub_task =
            0x7f0e0517;
    public static final int sub_var_express =
            0x7f0e0518;
    public static final int subtask_cmt_func =
            0x7f0e0519;
    /**
     * Takes 0x7f0e051a, just before the sumsung_* run.
     */
    public static final int suffix;
    /**
     * The seven sumsung_* fields are inline values from 0x7f0e051b to 0x7f0e0521.
     */
    public static final int sumsung_accessibility_menu =
            0x7f0e051b;
    public static final int sumsung_accessibility_menu_global =
            0x7f0e051c;
    public static final int sumsung_auto_run_apps =
            0x7f0e051d;
    public static final int sumsung_background_usage_limits =
            0x7f0e051e;
    public static final int sumsung_manager_auto_run =
            0x7f0e051f;
    public static final int sumsung_never_sleeping_apps =
            0x7f0e0520;
    public static final int sumsung_smart_manager =
            0x7f0e0521;
    public static final int support_freeform_window =
            0x7f0e0522;
    public static final int switch_cmt_func =
            0x7f0e0523;
    public static final int switch_inputmethod =
            0x7f0e0524;
    /**
     * Takes 0x7f0e0525, between switch_inputmethod at 0x7f0e0524 and system_display at 0x7f0e0526.
     */
    public static final int system;
    public static final int system_display =
            0x7f0e0526;
    public static final int system_quick_settings =
            0x7f0e0527;
    public static final int tag_4_blur =
            0x7f0e0528;
    public static final int tag_4_blur_drawer =
            0x7f0e0529;
    public static final int tag_common =
            0x7f0e052a;
    /**
     * Takes 0x7f0e052b, between tag_common at 0x7f0e052a and tag_window_container at 0x7f0e052c.
     */
    public static final int tag_title;
    public static final int tag_window_container =
            0x7f0e052c;
    public static final int take_effect_on_next_operation =
            0x7f0e052d;
    public static final int target =
            0x7f0e052e;
    /**
     * task takes 0x7f0e052f; task_cancel, task_fail, task_share_platform and task_success further
     * on take 0x7f0e0539, 0x7f0e0540, 0x7f0e054d and 0x7f0e054e, each amid inline task_* values.
     */
    public static final int task;
    public static final int task_action_control =
            0x7f0e0530;
    public static final int task_action_if =
            0x7f0e0531;
    public static final int task_action_if_otherwise =
            0x7f0e0532;
    public static final int task_action_output =
            0x7f0e0533;
    public static final int task_action_toast =
            0x7f0e0534;
    public static final int task_action_wait =
            0x7f0e0535;
    public static final int task_add_power_whitelist_msg =
            0x7f0e0536;
    public static final int task_allow_delay =
            0x7f0e0537;
    public static final int task_app_any =
            0x7f0e0538;
    public static final int task_cancel;
    public static final int task_cmt_func =
            0x7f0e053a;
    public static final int task_confirm_before_run =
            0x7f0e053b;
    public static final int task_current_result =
            0x7f0e053c;
    public static final int task_data_list =
            0x7f0e053d;
    public static final int task_data_rect_bottom =
            0x7f0e053e;
    public static final int task_data_rect_top =
            0x7f0e053f;
    public static final int task_fail;
    public static final int task_get_screen_layout =
            0x7f0e0541;
    public static final int task_get_screen_text =
            0x7f0e0542;
    public static final int task_hint_add_action =
            0x7f0e0543;
    public static final int task_hint_auto =
            0x7f0e0544;
    public static final int task_hint_manual =
            0x7f0e0545;
    public static final int task_hint_run_task =
            0x7f0e0546;
    public static final int task_input =
            0x7f0e0547;
    public static final int task_ready =
            0x7f0e0548;
    public static final int task_screen_op_close_mask_view =
            0x7f0e0549;
    public static final int task_screen_op_find_and_click =
            0x7f0e054a;
    public static final int task_screen_op_forceclose_app =
            0x7f0e054b;
    public static final int task_screen_op_open_mask_view =
            0x7f0e054c;
    public static final int task_share_platform;
    public static final int task_success;
    public static final int text_preview_unrecognized_file =
            0x7f0e054f;
    public static final int time =
            0x7f0e0550;
    public static final int time_days =
            0x7f0e0551;
    public static final int time_hours =
            0x7f0e0552;
    public static final int time_minutes =
            0x7f0e0553;
    /**
     * Takes 0x7f0e0554, between time_minutes at 0x7f0e0553 and time_unit_milliseconds at
     * 0x7f0e0555.
     */
    public static final int time_seconds;
    public static final int time_unit_milliseconds =
            0x7f0e0555;
    public static final int time_unit_seconds =
            0x7f0e0556;
    public static final int timeout =
            0x7f0e0557;
    public static final int times =
            0x7f0e0558;
    /**
     * Six blanks in a row, title_complete through translate_plugin_name, take 0x7f0e0559 to
     * 0x7f0e055e; translating follows inline at 0x7f0e055f.
     */
    public static final int title_complete;
    public static final int title_failed;
    public static final int today;
    public static final int top;
    public static final int total_size;
    public static final int translate_plugin_name;
    public static final int translating =
            0x7f0e055f;
    public static final int tray__authority =
            0x7f0e0560;
    public static final int trim =
            0x7f0e0561;
    /**
     * Takes 0x7f0e0562, between trim at 0x7f0e0561 and tts_not_exists at 0x7f0e0563.
     */
    public static final int try_later;
    public static final int tts_not_exists =
            0x7f0e0563;
    public static final int txt =
            0x7f0e0564;
    /**
     * txt_save_msg, txt_size and type take 0x7f0e0565 to 0x7f0e0567.
     */
    public static final int txt_save_msg;
    public static final int txt_size;
    public static final int type;
    public static final int underline =
            0x7f0e0568;
    public static final int undo =
            0x7f0e0569;
    /**
     * unhide_app_successfully and unknown take 0x7f0e056a and 0x7f0e056b.
     */
    public static final int unhide_app_successfully;
    public static final int unknown;
    public static final int unlimited =
            0x7f0e056c;
    public static final int unselected =
            0x7f0e056d;
    public static final int unsupport_path =
            0x7f0e056e;
    public static final int unsupported_format =
            0x7f0e056f;
    /**
     * upgrade_task_hint, the three upload_wf_* fields and url take 0x7f0e0570 to 0x7f0e0574;
     * url_invalid follows inline at 0x7f0e0575.
     */
    public static final int upgrade_task_hint;
    public static final int upload_wf_published;
    public static final int upload_wf_rejected;
    public static final int upload_wf_review;
    public static final int url;
    public static final int url_invalid =
            0x7f0e0575;
    public static final int url_watermark_hint =
            0x7f0e0576;
    public static final int use_https =
            0x7f0e0577;
    public static final int use_key_login =
            0x7f0e0578;
    public static final int use_sys_share_menu =
            0x7f0e0579;
    public static final int use_system_security_keyboard =
            0x7f0e057a;
    public static final int user =
            0x7f0e057b;
    public static final int user_agreement =
            0x7f0e057c;
    public static final int user_agreement_cancel =
            0x7f0e057d;
    public static final int user_agreement_content =
            0x7f0e057e;
    public static final int user_agreement_ok =
            0x7f0e057f;
    public static final int value =
            0x7f0e0580;
    public static final int var_read_cmt_func =
            0x7f0e0581;
    public static final int var_type_cmt_output =
            0x7f0e0582;
    public static final int var_write_cmt_func =
            0x7f0e0583;
    public static final int var_write_cmt_input2 =
            0x7f0e0584;
    public static final int var_write_cmt_input3 =
            0x7f0e0585;
    public static final int variable =
            0x7f0e0586;
    /**
     * Takes 0x7f0e0587, between variable at 0x7f0e0586 and vibrate at 0x7f0e0588.
     */
    public static final int version;
    public static final int vibrate =
            0x7f0e0588;
    public static final int vibration_feedback =
            0x7f0e0589;
    /**
     * Six blanks from video_plugin_keyword to view_style_icon take 0x7f0e058a to 0x7f0e058f, and
     * vivo_high_power_consumption holds 0x7f0e0590 inline.
     */
    public static final int video_plugin_keyword;
    public static final int video_plugin_name;
    public static final int video_subtitle;
    public static final int view_page_mode;
    public static final int view_style_detail;
    public static final int view_style_icon;
    public static final int vivo_high_power_consumption =
            0x7f0e0590;
    public static final int voice =
            0x7f0e0591;
    public static final int voice_language_chi_hk =
            0x7f0e0592;
    public static final int voice_language_chi_pth =
            0x7f0e0593;
    public static final int voice_language_chi_tw =
            0x7f0e0594;
    public static final int voice_language_chi_yue =
            0x7f0e0595;
    public static final int wait_cmt_func =
            0x7f0e0596;
    public static final int wait_cmt_output =
            0x7f0e0597;
    public static final int watermark =
            0x7f0e0598;
    /**
     * weather_plugin_keyword through web_site take 0x7f0e0599 to 0x7f0e059d.
     */
    public static final int weather_plugin_keyword;
    public static final int weather_plugin_name;
    public static final int web_page;
    public static final int web_plugin_name;
    public static final int web_site;
    /**
     * The six web_ssl_* fields hold 0x7f0e059e to 0x7f0e05a3 inline.
     */
    public static final int web_ssl_date_invalid =
            0x7f0e059e;
    public static final int web_ssl_expired =
            0x7f0e059f;
    public static final int web_ssl_id_mismatch =
            0x7f0e05a0;
    public static final int web_ssl_invalid =
            0x7f0e05a1;
    public static final int web_ssl_not_yet_valid =
            0x7f0e05a2;
    public static final int web_ssl_untrusted =
            0x7f0e05a3;
    public static final int webdav =
            0x7f0e05a4;
    public static final int webview_menu_copy_link =
            0x7f0e05a5;
    public static final int webview_menu_open_link_background =
            0x7f0e05a6;
    public static final int webview_menu_save_pic =
            0x7f0e05a7;
    public static final int webview_menu_share_img =
            0x7f0e05a8;
    public static final int wechat =
            0x7f0e05a9;
    public static final int week_day =
            0x7f0e05aa;
    public static final int wf_contact =
            0x7f0e05ab;
    public static final int wf_screen_op_wechat_scan =
            0x7f0e05ac;
    public static final int wf_screen_op_wechat_share =
            0x7f0e05ad;
    /**
     * Takes 0x7f0e05ae, between wf_screen_op_wechat_share at 0x7f0e05ad and width at 0x7f0e05af.
     */
    public static final int widget;
    public static final int width =
            0x7f0e05af;
    public static final int wifi =
            0x7f0e05b0;
    public static final int wifi_debug_not_available =
            0x7f0e05b1;
    /**
     * Takes 0x7f0e05b2; wrong_password further on takes 0x7f0e05b5.
     */
    public static final int wifi_not_available;
    public static final int wiki =
            0x7f0e05b3;
    public static final int window =
            0x7f0e05b4;
    public static final int wrong_password;
    public static final int xiaomi_auto_start =
            0x7f0e05b6;
    public static final int xiaomi_installed_app =
            0x7f0e05b7;
    public static final int xiaomi_security =
            0x7f0e05b8;
    public static final int yandex =
            0x7f0e05b9;
    public static final int year =
            0x7f0e05ba;
    public static final int yesterday;
    /**
     * Holds 0x7f0e05bc, 2131625404 in decimal, the highest value in the class; yesterday just
     * above takes 0x7f0e05bb in the static block.
     */
    public static final int zhipu_ai =
            0x7f0e05bc;

    // Assigned at class initialization so these ids are not inlined as compile-time constants.
    static {
        // Runs once, when the JVM initializes StringIds, and executes these assignments top to
        // bottom. Fields with inline constant initializers are already set before the block
        // starts. Each statement only stores a literal, so nothing here can throw, and a thread
        // that reads a blank field while another thread is still initializing the class waits on
        // the class initialization lock and then sees the stored value.
        access_time = 0x7f0e001b;
        // Every line here must name a field declared above without an initializer; assigning to
        // one that has an initializer is a compile error, because a final field cannot be assigned
        // twice. The assignments follow declaration order, so action at 0x7f0e001e comes right
        // after access_time at 0x7f0e001b, matching their places above.
        action = 0x7f0e001e;
        action_add = 0x7f0e001f;
        action_auto_sleep = 0x7f0e0022;
        action_back = 0x7f0e0023;
        action_backup = 0x7f0e0024;
        action_call = 0x7f0e0025;
        action_choose = 0x7f0e0026;
        action_close = 0x7f0e0029;
        action_compare = 0x7f0e002c;
        action_copy = 0x7f0e002e;
        action_copy_to = 0x7f0e002f;
        action_delete = 0x7f0e0033;
        action_disable = 0x7f0e0035;
        action_done = 0x7f0e0036;
        action_download = 0x7f0e0038;
        action_edit = 0x7f0e0039;
        action_enable = 0x7f0e003a;
        action_etc = 0x7f0e003c;
        action_export = 0x7f0e003e;
        action_forward = 0x7f0e003f;
        action_hide = 0x7f0e0041;
        action_hint = 0x7f0e0042;
        action_import = 0x7f0e0045;
        action_lock = 0x7f0e0048;
        action_merge = 0x7f0e004b;
        action_mode_paste = 0x7f0e004c;
        action_mode_select_all = 0x7f0e004d;
        action_mode_unselect_all = 0x7f0e004e;
        action_move = 0x7f0e004f;
        action_move_to = 0x7f0e0050;
        action_new = 0x7f0e0051;
        action_none = 0x7f0e0053;
        action_open = 0x7f0e0054;
        action_open_file = 0x7f0e0055;
        action_open_folder = 0x7f0e0056;
        action_pause = 0x7f0e0058;
        action_play = 0x7f0e005a;
        action_refresh = 0x7f0e005d;
        action_rename = 0x7f0e005e;
        action_replace = 0x7f0e005f;
        action_retry = 0x7f0e0063;
        action_rotation = 0x7f0e0064;
        action_save = 0x7f0e0065;
        action_search = 0x7f0e0067;
        action_select_interval = 0x7f0e0069;
        action_send = 0x7f0e006b;
        action_share = 0x7f0e006e;
        action_share_via = 0x7f0e006f;
        action_show = 0x7f0e0070;
        action_slide = 0x7f0e0072;
        action_translate = 0x7f0e0076;
        action_unlock_view = 0x7f0e0077;
        action_upload = 0x7f0e0078;
        action_view = 0x7f0e0079;
        action_wakeup = 0x7f0e007b;
        ad_filter = 0x7f0e007d;
        add_to = 0x7f0e0081;
        add_to_homepage = 0x7f0e0082;
        ai_chat_hint = 0x7f0e0088;
        ai_search = 0x7f0e008e;
        // A read of all from another class compiles to a field read rather than to the number
        // itself, so the literal on this line is what such callers see at run time.
        all = 0x7f0e0094;
        already_exists = 0x7f0e009c;
        always_show_scroll_thumb = 0x7f0e009e;
        app_all_apk = 0x7f0e00a2;
        app_backuped = 0x7f0e00a3;
        app_hidden = 0x7f0e00a5;
        app_manager = 0x7f0e00a7;
        app_plugin_name = 0x7f0e00c6;
        app_system = 0x7f0e00ca;
        audio_record = 0x7f0e00d0;
        audio_track = 0x7f0e00d2;
        audio_type_alarm = 0x7f0e00d3;
        authorization_callback_url = 0x7f0e00d9;
        auto = 0x7f0e00e0;
        background_play = 0x7f0e00ea;
        button_cancel = 0x7f0e00fa;
        button_confirm = 0x7f0e00fb;
        button_continue = 0x7f0e00fc;
        button_no = 0x7f0e0100;
        button_upgrade = 0x7f0e0102;
        button_yes = 0x7f0e0103;
        camera = 0x7f0e0111;
        can_not_be_null = 0x7f0e0112;
        can_not_open_file = 0x7f0e0114;
        capture_reach_limit = 0x7f0e0116;
        cast_title = 0x7f0e013f;
        // character and character_index are assigned 0x7f0e0149 and 0x7f0e014c on consecutive
        // lines, though two values lie between them; consecutive assignments do not imply
        // consecutive numbers.
        character = 0x7f0e0149;
        character_index = 0x7f0e014c;
        charset = 0x7f0e0150;
        checking = 0x7f0e0151;
        choose_thumbnail_pos = 0x7f0e0154;
        choose_video = 0x7f0e0155;
        clear_history_done = 0x7f0e015a;
        click_see_detail = 0x7f0e015c;
        client_id = 0x7f0e015d;
        client_secret = 0x7f0e015e;
        clipboard = 0x7f0e015f;
        colon = 0x7f0e0162;
        compress = 0x7f0e0179;
        compressing = 0x7f0e017a;
        containen = 0x7f0e0182;
        contains = 0x7f0e0183;
        copy_to_clipboard = 0x7f0e0188;
        current = 0x7f0e018d;
        custom_task = 0x7f0e0193;
        customize = 0x7f0e0194;
        date_ago_1year = 0x7f0e019d;
        date_in_1month = 0x7f0e019e;
        date_in_1week = 0x7f0e019f;
        date_in_1year = 0x7f0e01a0;
        date_in_2week = 0x7f0e01a1;
        decompress = 0x7f0e01a3;
        decompressing = 0x7f0e01a4;
        delete_confirm = 0x7f0e01a7;
        delete_downloaded_file = 0x7f0e01a9;
        demo = 0x7f0e01aa;
        describe_task = 0x7f0e01ab;
        description = 0x7f0e01ac;
        detail_items = 0x7f0e01ae;
        different = 0x7f0e01b5;
        disabled_app = 0x7f0e01b6;
        disk_usage = 0x7f0e01b7;
        document_plugin_keyword = 0x7f0e01ba;
        document_plugin_name = 0x7f0e01bb;
        download_manager = 0x7f0e01bf;
        duration = 0x7f0e01c1;
        edit_url = 0x7f0e01c4;
        email = 0x7f0e01c5;
        empty = 0x7f0e01c6;
        experimental = 0x7f0e01d2;
        export_audio = 0x7f0e01d3;
        extension_name = 0x7f0e01d4;
        extract = 0x7f0e01d5;
        failed_to_copy = 0x7f0e01d8;
        favorite = 0x7f0e01da;
        file = 0x7f0e01de;
        file_checksum = 0x7f0e01df;
        file_create_success = 0x7f0e01e0;
        file_no_exist = 0x7f0e01e5;
        file_plugin_keyword = 0x7f0e01e6;
        file_plugin_name = 0x7f0e01e7;
        find_in_page = 0x7f0e01ec;
        flip_horizontal = 0x7f0e01f0;
        flip_vertical = 0x7f0e01f1;
        folder = 0x7f0e01f4;
        folder_no_exist = 0x7f0e01f6;
        // Assigned here between folder_no_exist and force_save, following its place in the
        // declarations rather than the alphabet; 0x7f0e020a keeps it one above galnono_theme at
        // 0x7f0e0209.
        galnono_viewer = 0x7f0e020a;
        force_save = 0x7f0e020b;
        format_error = 0x7f0e020e;
        freeform = 0x7f0e020f;
        ftp_setting_account = 0x7f0e0212;
        ftp_setting_home = 0x7f0e0214;
        ftp_setting_port = 0x7f0e0215;
        ftpserver_plugin_name = 0x7f0e0217;
        ftpserver_status_not_start = 0x7f0e0218;
        ftpserver_status_start_failed = 0x7f0e0219;
        game_play_again = 0x7f0e021c;
        game_play_start = 0x7f0e021d;
        game_title_score = 0x7f0e021e;
        game_title_top = 0x7f0e021f;
        gif_create_all_frames = 0x7f0e0239;
        gif_create_key_frames = 0x7f0e023a;
        group_display = 0x7f0e0245;
        guide_action_require = 0x7f0e0248;
        guideline_plugin_name = 0x7f0e0263;
        hide_app_successfully = 0x7f0e0267;
        hide_short_duration_music = 0x7f0e026a;
        hide_small_pictures = 0x7f0e026b;
        hint_save_to = 0x7f0e026c;
        history = 0x7f0e026d;
        ignore_list = 0x7f0e029a;
        image_gif = 0x7f0e029b;
        import_task_hint = 0x7f0e029f;
        include_special_charact = 0x7f0e02a3;
        incognito_mode = 0x7f0e02a5;
        install_apks_msg = 0x7f0e02ab;
        install_plugin_fail = 0x7f0e02ac;
        keep_only = 0x7f0e02b5;
        language = 0x7f0e02b9;
        letter = 0x7f0e02bc;
        load_error = 0x7f0e02c1;
        loading = 0x7f0e02c2;
        location = 0x7f0e02c4;
        lucky_plugin_web = 0x7f0e02d1;
        luckyset_plugin_name = 0x7f0e02d2;
        main_window = 0x7f0e02d3;
        mark_question = 0x7f0e02d8;
        max_total_frames = 0x7f0e02da;
        media_scan = 0x7f0e02dd;
        menu_dark_mode = 0x7f0e02df;
        // The ten menu_* assignments from here step by one, 0x7f0e02e1 to 0x7f0e02ea; menu_theme
        // between menu_sort and menu_uninstall has its value inline, so the assignment after
        // menu_sort jumps to 0x7f0e02ec.
        menu_float = 0x7f0e02e1;
        menu_fullscreen = 0x7f0e02e2;
        menu_install = 0x7f0e02e3;
        menu_nightmode = 0x7f0e02e4;
        menu_open_always_with = 0x7f0e02e5;
        menu_open_in_browser = 0x7f0e02e6;
        menu_open_in_new_window = 0x7f0e02e7;
        menu_open_with = 0x7f0e02e8;
        menu_setting = 0x7f0e02e9;
        menu_sort = 0x7f0e02ea;
        menu_uninstall = 0x7f0e02ec;
        minimum = 0x7f0e02fe;
        mode_auto_start = 0x7f0e0302;
        modified = 0x7f0e0303;
        more = 0x7f0e0305;
        msg_access_google_services = 0x7f0e0330;
        msg_download_confirm = 0x7f0e0334;
        msg_from = 0x7f0e0335;
        msg_max_tag_count = 0x7f0e033b;
        msg_require_custom_keys = 0x7f0e033d;
        msg_to = 0x7f0e0343;
        msg_usb_remove_alert = 0x7f0e0346;
        msg_usb_system_type_unsupported = 0x7f0e0347;
        msg_waiting = 0x7f0e0349;
        music_album = 0x7f0e034b;
        music_artist = 0x7f0e034c;
        music_plugin_keyword = 0x7f0e034e;
        music_plugin_name = 0x7f0e034f;
        my_wf_upload = 0x7f0e0351;
        name = 0x7f0e0352;
        need_download_plugin = 0x7f0e0353;
        need_open_root_explorer = 0x7f0e0355;
        netdisk_auth_failed = 0x7f0e035a;
        netdisk_baidu = 0x7f0e035b;
        netdisk_create = 0x7f0e035c;
        netdisk_gdrive = 0x7f0e035d;
        netdisk_hecaiyun = 0x7f0e035e;
        netdisk_logout = 0x7f0e035f;
        netdisk_tianyiyun = 0x7f0e0362;
        network_error = 0x7f0e0366;
        new_gif = 0x7f0e0367;
        news_plugin_keyword = 0x7f0e036a;
        news_plugin_name = 0x7f0e036b;
        no_file_selected = 0x7f0e0370;
        no_more = 0x7f0e0373;
        no_result = 0x7f0e0374;
        not_found = 0x7f0e0377;
        note = 0x7f0e0379;
        null_by_default = 0x7f0e037a;
        number_example = 0x7f0e037b;
        number_plugin_name = 0x7f0e037c;
        number_region_setting = 0x7f0e037d;
        open_as = 0x7f0e03a6;
        operation_fail_file_exist = 0x7f0e03ab;
        package_name = 0x7f0e03b1;
        parentheses_left = 0x7f0e03b3;
        parentheses_right = 0x7f0e03b4;
        password = 0x7f0e03b5;
        path = 0x7f0e03b8;
        permission = 0x7f0e03be;
        permission_change_failed = 0x7f0e03bf;
        permission_denied = 0x7f0e03c0;
        permission_execute = 0x7f0e03c1;
        permission_group = 0x7f0e03c2;
        permission_owner = 0x7f0e03cc;
        pic_video_taken_time = 0x7f0e03e0;
        pick_and_return_file_title = 0x7f0e03e1;
        picture_plugin_keyword = 0x7f0e03e4;
        picture_plugin_name = 0x7f0e03e5;
        picture_resolution = 0x7f0e03e6;
        playlist = 0x7f0e03ea;
        port_error = 0x7f0e03ec;
        prefix = 0x7f0e03f1;
        progress_renaming = 0x7f0e03f7;
        property = 0x7f0e03f9;
        property_bytes = 0x7f0e03fa;
        quick_access = 0x7f0e03fd;
        re_download = 0x7f0e0401;
        refresh_interval = 0x7f0e040c;
        region_error = 0x7f0e040e;
        rename_convert_case = 0x7f0e0414;
        rename_insert = 0x7f0e0415;
        rename_remove = 0x7f0e0416;
        same = 0x7f0e0425;
        save_as_utf8 = 0x7f0e0426;
        save_invalid_char_msg = 0x7f0e0427;
        save_scrolling_position = 0x7f0e0428;
        saving_file_msg = 0x7f0e0429;
        screen_auto_rotation = 0x7f0e042b;
        screenrecorder = 0x7f0e042e;
        screenshot = 0x7f0e0435;
        scroll_to = 0x7f0e043c;
        sd_card = 0x7f0e043d;
        search_keywords = 0x7f0e0452;
        select_path = 0x7f0e0456;
        sensor = 0x7f0e0458;
        set_as_ringtone = 0x7f0e045f;
        set_ringtone_call = 0x7f0e0462;
        set_ringtone_notification = 0x7f0e0463;
        setting_clear_history = 0x7f0e046a;
        setting_default = 0x7f0e0478;
        setting_display = 0x7f0e047f;
        setting_hidden_file_title = 0x7f0e0483;
        setting_ignore_file_title = 0x7f0e048c;
        setting_main_icon = 0x7f0e0495;
        setting_main_icon_dialog_msg = 0x7f0e0496;
        setting_other = 0x7f0e049c;
        setting_recommend = 0x7f0e04a0;
        setting_wall_paper = 0x7f0e04ce;
        setting_wall_paper_on_lockscreen = 0x7f0e04cf;
        setting_web_default_browser = 0x7f0e04da;
        setting_web_user_agent = 0x7f0e04e8;
        share_too_many_files = 0x7f0e04ef;
        shortcut = 0x7f0e04f4;
        sidebar = 0x7f0e04fd;
        size = 0x7f0e04ff;
        smash_plugin_keyword = 0x7f0e0507;
        smash_plugin_name = 0x7f0e0508;
        sort_by_frequency = 0x7f0e050a;
        started = 0x7f0e050f;
        suffix = 0x7f0e051a;
        system = 0x7f0e0525;
        tag_title = 0x7f0e052b;
        task = 0x7f0e052f;
        task_cancel = 0x7f0e0539;
        task_fail = 0x7f0e0540;
        task_share_platform = 0x7f0e054d;
        task_success = 0x7f0e054e;
        time_seconds = 0x7f0e0554;
        title_complete = 0x7f0e0559;
        title_failed = 0x7f0e055a;
        today = 0x7f0e055b;
        top = 0x7f0e055c;
        total_size = 0x7f0e055d;
        translate_plugin_name = 0x7f0e055e;
        try_later = 0x7f0e0562;
        txt_save_msg = 0x7f0e0565;
        txt_size = 0x7f0e0566;
        type = 0x7f0e0567;
        unhide_app_successfully = 0x7f0e056a;
        unknown = 0x7f0e056b;
        upgrade_task_hint = 0x7f0e0570;
        upload_wf_published = 0x7f0e0571;
        upload_wf_rejected = 0x7f0e0572;
        upload_wf_review = 0x7f0e0573;
        url = 0x7f0e0574;
        version = 0x7f0e0587;
        video_plugin_keyword = 0x7f0e058a;
        video_plugin_name = 0x7f0e058b;
        video_subtitle = 0x7f0e058c;
        view_page_mode = 0x7f0e058d;
        view_style_detail = 0x7f0e058e;
        view_style_icon = 0x7f0e058f;
        weather_plugin_keyword = 0x7f0e0599;
        weather_plugin_name = 0x7f0e059a;
        web_page = 0x7f0e059b;
        web_plugin_name = 0x7f0e059c;
        web_site = 0x7f0e059d;
        widget = 0x7f0e05ae;
        wifi_not_available = 0x7f0e05b2;
        wrong_password = 0x7f0e05b5;
        // The last assignment and the highest blank value; zhipu_ai, the only field above it, is
        // inline.
        yesterday = 0x7f0e05bb;
    }
}
