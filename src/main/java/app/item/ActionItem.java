package app.item;

import app.util2.AndroidVersion;
import android.graphics.Bitmap;
import android.os.Build;

import com.galnono.android.DeviceFeatures;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import accessibility.input.ActionSetManager;
import app.cast.CastSettings;
import app.config.GestureConfig;
import app.sort.ChildItem;
import app.util2.PathUtils2;
import app.util2.LocaleUtils;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ThemeColorMap;
import app.util2.TypedMap;
import file.filter.FileFilter;
import com.galnono.android.galnono.fvvideoplayer.R;

public class ActionItem extends FileItem2 implements ChildItem {
    /**
     * Compared by equals and folded into getChildId; the url-only constructor leaves it at 0.
     */
    int actionId;
    String uri;
    /**
     * Picture passed to the constructor; icon below is a separate slot that only withIcon fills.
     */
    Bitmap bitmap;
    /**
     * Despite the name, every construction in this class passes a ThemeColorMap theme colour here,
     * except id 9, which passes 0.
     */
    int flags;
    Bitmap icon;
    String title;
    /**
     * Defaults to true and the four-argument constructor keeps it; list creates ids 53 and 55 with
     * false.
     */
    boolean visible = true;
    boolean screenshotMode = false;
    boolean underIcon = false;
    boolean subMenu = false;

    /**
     * Only the location is set, so the title stays null and actionId stays 0; items built this way
     * equal each other and any other item with id 0.
     */
    public ActionItem(String url) {
        this.uri = url;
    }

    @Override
    public String getTitle2() {
        return this.title;
    }

    @Override
    public void setTitle(String name) {
        this.title = name;
    }

    /**
     * As an action is not a stored file, this and the overrides below return null, false or 0, and
     * setLastModified does nothing.
     */
    @Override
    public String getExtraData() {
        return null;
    }

    @Override
    public InputStream openInputStream3(TypedMap extra) {
        return null;
    }

    @Override
    public OutputStream openOutputStream2(TypedMap extra) {
        return null;
    }

    @Override
    public String getPath2() {
        return null;
    }

    @Override
    public String getLocation() {
        return this.uri;
    }

    @Override
    public boolean isDirectory2() {
        return false;
    }

    @Override
    public boolean isFlagged() {
        return false;
    }

    @Override
    public long getSize() {
        return 0;
    }

    @Override
    public boolean loadDir() {
        return false;
    }

    @Override
    public boolean reload() {
        return false;
    }

    @Override
    public boolean rename(String newFullName) {
        return false;
    }

    @Override
    public void setLastModified(long modified) {
    }

    public int getActionId() {
        return actionId;
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public int getFlags() {
        return this.flags;
    }

    public Bitmap getIcon() {
        return this.icon;
    }

    /**
     * Shorthand for a visible item; the last argument is stored unchanged in flags.
     */
    public ActionItem(String title2, int aid, Bitmap icon, int flags) {
        this(title2, aid, icon, true, flags);
    }

    public ActionItem(String title2, int aid, Bitmap icon, boolean visible2, int flags) {
        this.uri = "action://" + aid;
        setTitle(title2);
        this.actionId = aid;
        this.bitmap = icon;
        this.visible = visible2;
        this.flags = flags;
    }

    public boolean isVisible() {
        return this.visible;
    }

    /**
     * Always returns the same five fresh items with ids 15, 16, 17, 18 and 52. Strings, bitmaps
     * and colours are looked up anew on every call. list returns this when subMenu is set.
     */
    public List buildScreenshotItems() {
        List tmp = new ArrayList();
        tmp.add(new ActionItem(ResourceUtil.getString(StringResources.menu_fullscreen) + StoragePaths.separator + ResourceUtil.getString(StringResources.screenshot), 15, ResourceUtil.getBitmap(R.drawable.foo_screenshot), ThemeColorMap.getThemeColor(R.drawable.foo_screenshot)));
        tmp.add(new ActionItem(ResourceUtil.getString(StringResources.long_screenshot), 16, ResourceUtil.getBitmap(R.drawable.foo_screenshot_02), ThemeColorMap.getThemeColor(R.drawable.foo_screenshot_02)));
        tmp.add(new ActionItem(ResourceUtil.getString(StringResources.screenrecorder), 17, ResourceUtil.getBitmap(R.drawable.foo_screenrecorder), ThemeColorMap.getThemeColor(R.drawable.foo_screenrecorder)));
        tmp.add(new ActionItem(ResourceUtil.getString(StringResources.region_screenrecorder), 18, ResourceUtil.getBitmap(R.drawable.foo_screenrecorder_area), ThemeColorMap.getThemeColor(R.drawable.foo_screenrecorder_area)));
        tmp.add(new ActionItem(ResourceUtil.getString(StringResources.action_doodle), 52, ResourceUtil.getBitmap(R.drawable.foo_draw), ThemeColorMap.getThemeColor(R.drawable.foo_draw)));
        return tmp;
    }

    /**
     * Returns this so it can be chained onto a constructor inside an add call, as list does for id
     * 25.
     */
    public ActionItem withIcon(Bitmap ic) {
        this.icon = ic;
        return this;
    }

    public void setScreenshotMode(boolean screenshot) {
        this.screenshotMode = screenshot;
    }

    /**
     * Equality depends only on actionId, so items with different titles or pictures but the same
     * id are equal.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return other != null && (other instanceof ActionItem) && this.actionId == ((ActionItem) other).actionId;
    }

    public void setSubMenu(boolean sub) {
        this.subMenu = sub;
    }

    public void setUnderIcon(boolean underIcon2) {
        this.underIcon = underIcon2;
    }

    @Override
    public long getChildId() {
        return (this.uri + this.title + this.actionId).hashCode();
    }

    @Override
    public long getLastModified() {
        return 0;
    }

    @Override
    public String getText() {
        return getTitle2();
    }

    @Override
    public String getTitle() {
        return getTitle2();
    }

    @Override
    public boolean loadMetadata() {
        return false;
    }

    @Override
    public List list(FileFilter filter, TypedMap extra) {
        // The sub-menu case ignores filter, extra, screenshotMode and underIcon entirely.
        if (this.subMenu) {
            return buildScreenshotItems();
        }

        List tmp = new ArrayList();
        // Both flags are read once into locals, so a setter call made while the list is being
        // built cannot change this result.
        boolean screenshotMode2 = this.screenshotMode;
        boolean underIcon2 = this.underIcon;
        try {
            // Id 20 needs three things at once: an unrestricted build, SDK level JELLY_BEAN_MR2 or
            // higher, and at least one stored action set.
            if (!FooApp.restricted && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2 && ActionSetManager.getActionSetCount() > 0)
                tmp.add(new ActionItem(ResourceUtil.getString(StringResources.record_action), 20, ResourceUtil.getBitmap(R.drawable.foo_action), ThemeColorMap.getThemeColor(R.drawable.foo_action)));
            tmp.add(new ActionItem(ResourceUtil.getString(StringResources.gesture_recent_desc), 4, ResourceUtil.getBitmap(R.drawable.foo_lately), ThemeColorMap.getThemeColor(R.drawable.foo_lately)));
            tmp.add(new ActionItem(ResourceUtil.getString(StringResources.gesture_notify_desc), 5, ResourceUtil.getBitmap(R.drawable.foo_notification_bar), ThemeColorMap.getThemeColor(R.drawable.foo_notification_bar)));
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                tmp.add(new ActionItem(ResourceUtil.getString(StringResources.show_last_notification), 19, ResourceUtil.getBitmap(R.drawable.foo_notification), ThemeColorMap.getThemeColor(R.drawable.foo_notification)));

            tmp.add(new ActionItem(ResourceUtil.getString(StringResources.action_back), 2, ResourceUtil.getBitmap(R.drawable.foo_back), ThemeColorMap.getThemeColor(R.drawable.foo_back)));
            tmp.add(new ActionItem(ResourceUtil.getString(StringResources.action_home), 3, ResourceUtil.getBitmap(R.drawable.foo_home), ThemeColorMap.getThemeColor(R.drawable.foo_home)));
            tmp.add(new ActionItem(ResourceUtil.getString(StringResources.app_switcher), 8, ResourceUtil.getBitmap(R.drawable.foo_switch), ThemeColorMap.getThemeColor(R.drawable.foo_switch)));
            // This is the only entry whose title comes from GestureConfig.getMainWindowLabel and
            // whose colour argument is the literal 0 instead of a theme colour.
            tmp.add(new ActionItem(GestureConfig.getMainWindowLabel(), 9, ResourceUtil.getBitmap(R.drawable.foo_icon), 0));

            tmp.add(new ActionItem(ResourceUtil.getString(StringResources.lock_screen), 10, ResourceUtil.getBitmap(R.drawable.foo_phone_lock), ThemeColorMap.getThemeColor(R.drawable.foo_phone_lock)));
            // Ids 12, 13 and 39 are offered only when FooApp.restricted is false.
            if (!FooApp.restricted) {
                tmp.add(new ActionItem(ResourceUtil.getString(StringResources.action_mode_paste), 12, ResourceUtil.getBitmap(R.drawable.foo_paste), ThemeColorMap.getThemeColor(R.drawable.foo_paste)));
                tmp.add(new ActionItem(GestureConfig.getDescription(13), 13, ResourceUtil.getBitmap(R.drawable.foo_clipboard), ThemeColorMap.getThemeColor(R.drawable.foo_clipboard)));
                tmp.add(new ActionItem(GestureConfig.getDescription(39), 39, ResourceUtil.getBitmap(R.drawable.home_note), ThemeColorMap.getThemeColor(R.drawable.home_note)));
            }
            tmp.add(new ActionItem(ResourceUtil.getString(StringResources.action_hide) + "/" + ResourceUtil.getString(StringResources.action_show) + " " + ResourceUtil.getString(StringResources.setting_main_icon), 14, ResourceUtil.getBitmap(R.drawable.foo_hide), ThemeColorMap.getThemeColor(R.drawable.foo_hide)));
            if (DeviceFeatures.hasFlashlight()) {
                tmp.add(new ActionItem(ResourceUtil.getString(StringResources.action_open) + "/" + ResourceUtil.getString(StringResources.action_close) + " " + ResourceUtil.getString(StringResources.flashlight), 24, ResourceUtil.getBitmap(R.drawable.foo_flashlight), ThemeColorMap.getThemeColor(R.drawable.foo_flashlight)));
            }
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Id 25 uses the notification-bar picture as its bitmap, while its colour and the
                // extra icon set through withIcon both come from the foo_on drawable.
                tmp.add(new ActionItem(GestureConfig.getDescription(25), 25, ResourceUtil.getBitmap(R.drawable.foo_notification_bar), ThemeColorMap.getThemeColor(R.drawable.foo_on)).withIcon(ResourceUtil.getBitmap(R.drawable.foo_on)));
            }
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP) {
                tmp.add(new ActionItem(GestureConfig.getDescription(41), 41, ResourceUtil.getBitmap(R.drawable.foo_power), ThemeColorMap.getThemeColor(R.drawable.foo_power)));
            }
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.N) {
                tmp.add(new ActionItem(GestureConfig.getDescription(40), 40, ResourceUtil.getBitmap(R.drawable.foo_splitscreen), ThemeColorMap.getThemeColor(R.drawable.foo_splitscreen)));
            }
            // Ids 15, 16, 17, 44 and 18 are added in that order. If the build is also restricted,
            // the else branch further down adds id 15 a second time; equals treats the two as
            // equal.
            if (screenshotMode2) {
                tmp.add(new ActionItem(ResourceUtil.getString(StringResources.menu_fullscreen) + StoragePaths.separator + ResourceUtil.getString(StringResources.screenshot), 15, ResourceUtil.getBitmap(R.drawable.foo_screenshot), ThemeColorMap.getThemeColor(R.drawable.foo_screenshot)));
                tmp.add(new ActionItem(ResourceUtil.getString(StringResources.long_screenshot), 16, ResourceUtil.getBitmap(R.drawable.foo_screenshot_02), ThemeColorMap.getThemeColor(R.drawable.foo_screenshot_02)));
                tmp.add(new ActionItem(ResourceUtil.getString(StringResources.screenrecorder), 17, ResourceUtil.getBitmap(R.drawable.foo_screenrecorder), ThemeColorMap.getThemeColor(R.drawable.foo_screenrecorder)));
                tmp.add(new ActionItem(ResourceUtil.getString(StringResources.voice), 44, ResourceUtil.getBitmap(R.drawable.foo_speak), ThemeColorMap.getThemeColor(R.drawable.foo_speak)));
                tmp.add(new ActionItem(ResourceUtil.getString(StringResources.region_screenrecorder), 18, ResourceUtil.getBitmap(R.drawable.foo_screenrecorder_area), ThemeColorMap.getThemeColor(R.drawable.foo_screenrecorder_area)));
            }
            // Ids 53 and 55 go through the five-argument constructor with visible set to false, so
            // they are in the list but isVisible reports false.
            tmp.add(new ActionItem(ResourceUtil.getString(StringResources.action_show) + StoragePaths.separator + ResourceUtil.getString(StringResources.version), 53, ResourceUtil.getBitmap(R.drawable.foo_layer), false, ThemeColorMap.getThemeColor(R.drawable.foo_layer)));
            tmp.add(new ActionItem(ResourceUtil.getString(StringResources.ai_image_reco), 55, ResourceUtil.getBitmap(R.drawable.ai_logo_scan), false, ThemeColorMap.getThemeColor(R.drawable.ai_logo_scan)));


            tmp.add(new ActionItem(ResourceUtil.getString(StringResources.setting_set_icon_pos), 34, ResourceUtil.getBitmap(R.drawable.foo_position), ThemeColorMap.getThemeColor(R.drawable.foo_position)));
            // Ids 35, 37 and 36 are added only when LocaleUtils reports a Chinese locale.
            if (LocaleUtils.isChineseLocale()) {
                tmp.add(new ActionItem(ResourceUtil.getString(StringResources.wf_screen_op_wechat_scan), 35, ResourceUtil.getBitmap(R.drawable.foo_scan_wx), ThemeColorMap.getThemeColor(R.drawable.foo_scan_wx)));
                tmp.add(new ActionItem(ResourceUtil.getString(StringResources.alipay_scan), 37, ResourceUtil.getBitmap(R.drawable.foo_scan_zfb), ThemeColorMap.getThemeColor(R.drawable.foo_scan_zfb)));
                tmp.add(new ActionItem(ResourceUtil.getString(StringResources.alipay_pay_code), 36, ResourceUtil.getBitmap(R.drawable.foo_qr), ThemeColorMap.getThemeColor(R.drawable.foo_qr)));
            }
            // Id 42 needs both an unrestricted build and setUnderIcon(true).
            if (!FooApp.restricted && underIcon2) {
                tmp.add(new ActionItem(ResourceUtil.getString(StringResources.action_click_screen_under_icon), 42, ResourceUtil.getBitmap(R.drawable.foo_layer), ThemeColorMap.getThemeColor(R.drawable.foo_layer)));
            }
            tmp.add(new ActionItem(ResourceUtil.getString(StringResources.switch_inputmethod), 43, ResourceUtil.getBitmap(R.drawable.toolbar_keyboard), ThemeColorMap.getThemeColor(R.drawable.toolbar_keyboard)));
            // Unrestricted builds get ids 45 to 48 here. Restricted builds get the full-screen
            // screenshot action, id 15, at this position instead.
            if (!FooApp.restricted) {
                tmp.add(new ActionItem(GestureConfig.getDescription(45), 45, ResourceUtil.getBitmap(R.drawable.foo_stop_task), ThemeColorMap.getThemeColor(R.drawable.foo_stop_task)));
                tmp.add(new ActionItem(GestureConfig.getDescription(46), 46, ResourceUtil.getBitmap(R.drawable.foo_stop_float), ThemeColorMap.getThemeColor(R.drawable.foo_stop_float)));
                tmp.add(new ActionItem(GestureConfig.getDescription(47), 47, ResourceUtil.getBitmap(R.drawable.foo_float_hide), ThemeColorMap.getThemeColor(R.drawable.foo_float_hide)));
                tmp.add(new ActionItem(GestureConfig.getDescription(48), 48, ResourceUtil.getBitmap(R.drawable.foo_stop_window), ThemeColorMap.getThemeColor(R.drawable.foo_stop_window)));
            } else {
                tmp.add(new ActionItem(ResourceUtil.getString(StringResources.menu_fullscreen) + StoragePaths.separator + ResourceUtil.getString(StringResources.screenshot), 15, ResourceUtil.getBitmap(R.drawable.foo_screenshot), ThemeColorMap.getThemeColor(R.drawable.foo_screenshot)));
            }
            tmp.add(new ActionItem(ResourceUtil.getString(StringResources.action_search), 49, ResourceUtil.getBitmap(R.drawable.foo_search), ThemeColorMap.getThemeColor(R.drawable.foo_search)));
            if (CastSettings.isCastAvailable()) {
                tmp.add(new ActionItem(ResourceUtil.getString(StringResources.cast_title), 51, ResourceUtil.getBitmap(R.drawable.home_cast), ThemeColorMap.getThemeColor(R.drawable.home_cast)));
            }
            tmp.add(new ActionItem(ResourceUtil.getString(StringResources.pick_color), 56, ResourceUtil.getBitmap(R.drawable.foo_colorize), ThemeColorMap.getThemeColor(R.drawable.foo_colorize)));
            // The title and picture come from id 58's own resources, but the colour is taken from
            // the foo_colorize drawable, the same colour as id 56.
            tmp.add(new ActionItem(GestureConfig.getDescription(58), 58, ResourceUtil.getBitmap(R.drawable.foo_notification), ThemeColorMap.getThemeColor(R.drawable.foo_colorize)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tmp;
    }

    @Override
    public boolean delete3(DeleteCallback pd) {
        return false;
    }

    @Override
    public boolean loadFromCache() {
        return false;
    }

    @Override
    public String getIdentifier() {
        return this.getLocation();
    }

    @Override
    public long getTimestamp() {
        return 0;
    }

    @Override
    public String toUrl() {
        return getLocation();
    }

    @Override
    public long getModifiedTime() {
        return 0;
    }
}
