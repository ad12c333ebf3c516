/*
 * Shows a settings page that lists themes in two groups and holds a dark-mode entry whose dialogs
 * write the night-mode preferences. init builds two lists, each headed by a title item: built-in
 * or installed themes, and themes that are not installed. It then attaches ThemeAdapter, which
 * reads both lists as one sequence, and starts a background download of the theme list. Row
 * clicks, the theme-change broadcast, the dark-mode dialogs and refresh all end in loadThemes or
 * refreshCurrentTheme, which rebuild the lists or rebind the rows. currentThemePkg and
 * themeListEnabled are shared state that onBindViewHolder reads on every bind.
 */
package com.galnono.android.galnono.settings;

import app.util2.AndroidVersion;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import callback.ItemList;
import callback.DismissListener2;
import callback.ReceiverCallback;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooActionReceiver;
import com.galnono.android.FooApp;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.DoubleTimePickerDialog;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.theme.nightmode.NightModeHelper;
import com.galnono.android.widget.FVPrefItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import image.ImageLoader;
import app.model.FloatWindow;
import app.model.FloatWindowManager;
import app.model.TaskContext;
import app.product.GalnonoProduct;
import app.source.LocalFile;
import app.theme.ThemeInfo;
import app.theme.ThemeLayoutInflater;
import app.theme.ThemeManager;
import app.theme.ThemeManager2;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.AppCache;
import app.util2.CenteredImageSpan;
import app.util2.DateUtils;
import app.util2.HttpUtils;
import app.util2.LocaleUtils;
import app.util2.PackageUtils;
import app.util2.ResourceUtil;
import app.util2.TypedMap;
import app.util2.ViewDimens;

public class FooSettingThemeList extends AccessibilityWarningView implements ItemList {
    /**
     * Makes init run its setup once, however often it is called.
     */
    private boolean initialized = false;
    /**
     * Assigned in init; stays null until then.
     */
    private RecyclerView recyclerView = null;
    private RecyclerView.Adapter adapter;
    private FVPrefItem darkModeItem;
    /**
     * The stored theme package as last read by refreshCurrentTheme. "default", "black" and "eink"
     * name the built-in themes; any other value is a theme app's package name.
     */
    private String currentThemePkg = "default";
    /**
     * Registered for broadcast id 6 in init and removed in dismiss. It only rebinds the visible
     * rows and never reloads the lists.
     */
    private ReceiverCallback themeChangeReceiver = new ReceiverCallback() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Guards against a broadcast that arrives before init has created the adapter.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };
    /**
     * Installed or built-in themes. Index 0 is always a GroupTitleItem, because loadThemes clears
     * the list and then adds the title first.
     */
    List builtInThemes;
    /**
     * Themes whose package is not installed, also headed by a GroupTitleItem. A size of 1
     * therefore means the group is empty, and its title row is hidden.
     */
    List marketThemes;
    /**
     * AppCache entries whose package name has the theme-app prefix, gathered once in init and
     * reused by each loadThemes call.
     */
    ArrayList themePackages;
    /**
     * Read in onBindViewHolder to dim and disable rows. setThemeListEnable changes it.
     */
    boolean themeListEnabled = true;

    /**
     * A header placeholder stored in the theme lists. getItemViewType detects it with instanceof
     * and gives it view type 0.
     */
    class GroupTitleItem extends ThemeInfo {
        public GroupTitleItem(String label) {
            this.label = label;
        }

        @Override
        public String getName() {
            return this.label;
        }
    }

    /**
     * Its fields are filled in by onCreateViewHolder, which builds the views in code, not by the
     * constructor.
     */
    class GroupTitleHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        View divider;

        public GroupTitleHolder(View itemView) {
            super(itemView);
        }
    }

    class ThemeViewHolder extends RecyclerView.ViewHolder {
        ImageView officialIcon;
        ImageView iconView;
        TextView titleView;
        TextView descView;
        ImageView deleteButton;
        ImageView updateButton;
        RadioButton radioButton;
        View divider;

        public ThemeViewHolder(View itemView) {
            super(itemView);
            officialIcon = (ImageView) itemView.findViewById(R.id.common_dialog_item_img_official);
            iconView = (ImageView) itemView.findViewById(R.id.common_dialog_item_img_icon);
            titleView = (TextView) itemView.findViewById(R.id.common_dialog_item_text);
            descView = (TextView) itemView.findViewById(R.id.common_dialog_item_desc);
            updateButton = (ImageView) itemView.findViewById(R.id.common_dialog_item_img1);
            deleteButton = (ImageView) itemView.findViewById(R.id.common_dialog_item_img2);
            radioButton = (RadioButton) itemView.findViewById(R.id.common_dialog_item_radio);
            // The row click listener does the selection, so the radio button only shows which
            // theme is current.
            radioButton.setClickable(false);
            divider = itemView.findViewById(R.id.v_line);
        }
    }

    /**
     * Rebuilds both lists from ThemeManager's list and from the installed theme packages. It only
     * fills the lists and does not notify the adapter, so callers follow it with
     * refreshCurrentTheme. It needs the lists that init creates.
     */
    private void loadThemes() {
        builtInThemes.clear();
        marketThemes.clear();
        builtInThemes.add(new GroupTitleItem(ResourceUtil.getString(R.string.local)));
        marketThemes.add(new GroupTitleItem(ResourceUtil.getString(R.string.market)));
        List loadThemeList = ThemeManager.getInstance().getThemeList(false);
        // A theme goes into the built-in group if it is one of the three built-in themes or if its
        // package is installed right now. Any other theme goes into the market group.
        for (ThemeInfo themeInfo : (List<ThemeInfo>) loadThemeList) {
            if (themeInfo.isDefault || themeInfo.isDark || themeInfo.isEink || PackageUtils.isPackageInstalled(FooApp.context, themeInfo.packageName)) {
                builtInThemes.add(themeInfo);
            } else {
                marketThemes.add(themeInfo);
            }
        }
        // installed theme apps that the theme list does not know about
        for (AppCache.AppItem appItem : (ArrayList<AppCache.AppItem>) this.themePackages) {
            // Checked against the full theme list, not just one group, so an app that the list
            // already knows about is never added twice.
            if (!containsThemePkg(loadThemeList, appItem.packageName)) {
                final String appLabel = appItem.label;
                // A ThemeInfo made only from the app's cache entry. It carries the app's version
                // code and package name, and the name that getName builds.
                ThemeInfo appTheme = new ThemeInfo() {
                    @Override
                    public String getName() {
                        // Label plus the package suffix, e.g. label "Blue" with package
                        // "com.galnono.android.galnono.theme.blue" gives "Blue blue".
                        return appLabel + " " + appItem.packageName.substring("com.galnono.android.galnono.theme.".length());
                    }
                };
                appTheme.versionCode = appItem.versionCode;
                appTheme.packageName = appItem.packageName;
                builtInThemes.add(appTheme);
            }
        }
        // Updated here because loadThemes runs on every list rebuild.
        refreshClearDefaultButton();
    }

    /**
     * Rereads the stored theme package and rebinds every row so the radio buttons follow it. It
     * needs adapter to be non-null.
     */
    private void refreshCurrentTheme() {
        currentThemePkg = AppSettings2.getInstance().getThemePackage();
        adapter.notifyDataSetChanged();
    }

    /**
     * Saves the new theme package, passes the key and the two page flags to setItemData with id 5,
     * and then rebinds with the new value. refresh passes null here when the saved theme's app has
     * been removed.
     */
    private void applyThemePackage(String packageName, boolean openThemeListPage, boolean openLeftNaviPage) {
        AppSettings2.getInstance().setStringPref("theme_pkg", packageName);
        TypedMap b = new TypedMap();
        b.putValue("settingKey", "theme_pkg");
        b.putValue("open_theme_list_page", openThemeListPage);
        b.putValue("open_left_navi_page", openLeftNaviPage);
        FooApp.WebWidgetHelper.setItemData(5, b);
        refreshCurrentTheme();
    }

    /**
     * Shows builtInThemes followed by marketThemes as one flat list. It holds the page that owns
     * it so it can read the lists and flags on every call.
     */
    class ThemeAdapter extends RecyclerView.Adapter {
        final FooSettingThemeList settingList;

        ThemeAdapter(FooSettingThemeList fooSettingThemeList) {
            this.settingList = fooSettingThemeList;
        }

        /**
         * Maps a flat position onto the two lists. With 4 built-in entries (title plus 3 themes),
         * position 2 is builtInThemes.get(2), and position 5 is marketThemes.get(5 - 4), which is
         * the first market theme after its title.
         */
        private ThemeInfo getItem(int i) {
            FooSettingThemeList fooSettingThemeList = settingList;
            if (i < fooSettingThemeList.builtInThemes.size()) {
                return (ThemeInfo) settingList.builtInThemes.get(i);
            }
            return (ThemeInfo) settingList.marketThemes.get(i - settingList.builtInThemes.size());
        }

        @Override
        public int getItemCount() {
            return settingList.builtInThemes.size() + settingList.marketThemes.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (getItem(position) instanceof FooSettingThemeList.GroupTitleItem) {
                return 0;
            }
            return 1;
        }

        @Override
        public void onBindViewHolder(@NonNull androidx.recyclerview.widget.RecyclerView.ViewHolder viewHolder, int i) {
            // Enabled state and alpha are set on every bind, for titles and themes alike, so
            // recycled holders do not keep an old state.
            if (settingList.themeListEnabled) {
                viewHolder.itemView.setEnabled(true);
                viewHolder.itemView.setAlpha(1.0f);
            } else {
                viewHolder.itemView.setEnabled(false);
                viewHolder.itemView.setAlpha(0.5f);
            }
            ThemeInfo item = getItem(i);
            if (viewHolder instanceof GroupTitleHolder) {
                viewHolder.itemView.setVisibility(View.VISIBLE);
                GroupTitleHolder groupTitleHolder = (GroupTitleHolder) viewHolder;
                groupTitleHolder.titleView.setText(item.getName());
                // The first header has nothing above it, so its divider is hidden.
                groupTitleHolder.divider.setVisibility(i == 0 ? View.INVISIBLE : View.VISIBLE);
                FooSettingThemeList fooSettingThemeList = settingList;
                // A header past position 0 is the market title. When marketThemes holds only that
                // title there are no market themes, so the header is made invisible. INVISIBLE
                // still keeps the row's space.
                if (i > 0 && fooSettingThemeList.marketThemes.size() <= 1) {
                    viewHolder.itemView.setVisibility(View.INVISIBLE);
                    return;
                }
                return;
            }
            ThemeViewHolder themeViewHolder = (ThemeViewHolder) viewHolder;
            if (settingList.themeListEnabled) {
                themeViewHolder.updateButton.setEnabled(true);
                themeViewHolder.deleteButton.setEnabled(true);
            } else {
                themeViewHolder.updateButton.setEnabled(false);
                themeViewHolder.deleteButton.setEnabled(false);
            }
            if (item.iconRes != -1) {
                themeViewHolder.iconView.setVisibility(View.VISIBLE);
                themeViewHolder.iconView.setImageResource(item.iconRes);
            } else {
                themeViewHolder.iconView.setVisibility(View.GONE);
            }
            themeViewHolder.titleView.setText(item.getName());
            // Every changeable view is reset to its default here, before the per-theme branches,
            // because a recycled holder may still show another theme's buttons, description or
            // check mark.
            themeViewHolder.radioButton.setVisibility(View.VISIBLE);
            themeViewHolder.radioButton.setChecked(false);
            themeViewHolder.updateButton.setVisibility(View.GONE);
            themeViewHolder.deleteButton.setVisibility(View.GONE);
            themeViewHolder.descView.setVisibility(View.GONE);
            if (item.isDefault) {
                themeViewHolder.officialIcon.setVisibility(View.GONE);
                themeViewHolder.radioButton.setVisibility(View.VISIBLE);
                // The default theme asks ThemeManager2 whether it is current. The dark and e-ink
                // branches compare currentThemePkg with their fixed keys.
                if (ThemeManager2.getInstance().isDefaultTheme()) {
                    themeViewHolder.radioButton.setChecked(true);
                }
            } else if (item.isDark) {
                themeViewHolder.officialIcon.setVisibility(View.GONE);
                themeViewHolder.radioButton.setVisibility(View.VISIBLE);
                if ("black".equals(currentThemePkg)) {
                    themeViewHolder.radioButton.setChecked(true);
                }
            } else if (item.isEink) {
                themeViewHolder.officialIcon.setVisibility(View.GONE);
                themeViewHolder.radioButton.setVisibility(View.VISIBLE);
                if ("eink".equals(currentThemePkg)) {
                    themeViewHolder.radioButton.setChecked(true);
                }
            } else {
                // For a theme app, the second image button is always shown. It uninstalls the app
                // when the app is installed and opens its product page when it is not.
                boolean isPackageInstalled = PackageUtils.isPackageInstalled(FooApp.context, item.packageName);
                themeViewHolder.deleteButton.setVisibility(View.VISIBLE);
                if (isPackageInstalled) {
                    themeViewHolder.iconView.setVisibility(View.VISIBLE);
                    ImageLoader.displayImageWithOptions("app://" + item.packageName, themeViewHolder.iconView, ImageLoader.getDisplayOptions());
                    // The official badge is shown only when the installed package's
                    // signing-certificate SHA-1 matches this fixed fingerprint.
                    if ("A2:D9:AE:31:4B:77:97:14:EA:FA:10:26:CA:5C:C9:CA:3E:6A:37:43".equals(PackageUtils.getSignatureSha1(settingList.context, item.packageName))) {
                        themeViewHolder.officialIcon.setVisibility(View.VISIBLE);
                    } else {
                        themeViewHolder.officialIcon.setVisibility(View.GONE);
                    }
                    themeViewHolder.radioButton.setVisibility(View.VISIBLE);
                    themeViewHolder.deleteButton.setImageDrawable(ResourceUtil.getDrawable(R.drawable.toolbar_delete));
                    // Despite the class name, this listener uninstalls the theme app.
                    themeViewHolder.deleteButton.setOnClickListener(new ApplyThemeClickListener(this, themeViewHolder));
                    if (currentThemePkg.equals(item.packageName)) {
                        themeViewHolder.radioButton.setChecked(true);
                    }
                    // The installed version is checked against the fixed minimum 136 and against
                    // the version code that the theme list offers.
                    int versionCode = PackageUtils.getVersionCode(FooApp.context.getPackageManager(), item.packageName);
                    // theme apps below version 136 are no longer usable and must be updated
                    boolean tooOld = versionCode < 136;
                    // For example, with version 140 installed and a listed versionCode of 150,
                    // only the update button appears. With version 120 installed, the radio button
                    // is also hidden and the invalid-theme text appears, so the theme cannot be
                    // chosen until it is updated.
                    if (tooOld || versionCode < item.versionCode) {
                        themeViewHolder.updateButton.setVisibility(View.VISIBLE);
                        themeViewHolder.updateButton.setImageDrawable(ResourceUtil.getDrawable(R.drawable.toolbar_update));
                        themeViewHolder.updateButton.setOnClickListener(new UpdateThemeClickListener(this, themeViewHolder));
                        if (tooOld) {
                            themeViewHolder.radioButton.setVisibility(View.GONE);
                            themeViewHolder.descView.setVisibility(View.VISIBLE);
                            themeViewHolder.descView.setText(R.string.invalidate_info);
                        }
                    }
                } else {
                    themeViewHolder.officialIcon.setVisibility(View.GONE);
                    themeViewHolder.radioButton.setVisibility(View.GONE);
                    themeViewHolder.deleteButton.setImageDrawable(ResourceUtil.getDrawable(R.drawable.toolbar_download));
                    themeViewHolder.deleteButton.setOnClickListener(new DownloadThemeClickListener(this, themeViewHolder));
                }
            }
            // Attached to every theme row, including ones whose radio button is hidden. Whether
            // the row can be applied is decided inside the listener.
            themeViewHolder.itemView.setOnClickListener(new ThemeItemClickListener(this, themeViewHolder));
        }

        @NonNull
        @Override
        public androidx.recyclerview.widget.RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Type 1 is a theme row from getItemViewType. Any other type gets a header built in
            // code.
            if (viewType == 1) {
                return settingList.new ThemeViewHolder(ThemeLayoutInflater.from(settingList.context).inflate(R.layout.item_theme_choice, parent, false));
            }
            TextView textView = new TextView(settingList.context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setTextColor(ResourceUtil.getColor2(R.color.text_setting_group_title));
            textView.setPaddingRelative(ViewDimens.dpToPx(16), 0, 0, 0);
            View view = new View(settingList.context);
            view.setBackgroundResource(R.drawable.line);
            LinearLayout linearLayout = new LinearLayout(settingList.context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            GroupTitleHolder groupTitleHolder = settingList.new GroupTitleHolder(linearLayout);
            groupTitleHolder.titleView = textView;
            groupTitleHolder.divider = view;
            // Width -1 is MATCH_PARENT. This gives a 1-pixel divider line above a 46dp title,
            // stacked vertically.
            linearLayout.addView(view, -1, 1);
            linearLayout.addView(textView, -1, ViewDimens.dpToPx(46));
            return groupTitleHolder;
        }
    }

    /**
     * Every listener here keeps the holder and reads getAdapterPosition at click time, not the
     * position at bind time, so the item it acts on is the one the row shows now.
     */
    class ApplyThemeClickListener implements View.OnClickListener {
        final ThemeAdapter adapter;
        final ThemeViewHolder holder;

        ApplyThemeClickListener(ThemeAdapter themeAdapter, ThemeViewHolder themeViewHolder) {
            this.adapter = themeAdapter;
            this.holder = themeViewHolder;
        }

        @Override
        public void onClick(View view) {
            ThemeInfo themeInfo = adapter.getItem(holder.getAdapterPosition());
            PackageUtils.uninstallPackage(FooApp.context, themeInfo.packageName);
            // After starting the uninstall, it calls switchToIcon(true) on the main UI service.
            FVMainUIService.getInstance().switchToIcon(true);
        }
    }

    class UpdateThemeClickListener implements View.OnClickListener {
        final ThemeAdapter adapter;
        final ThemeViewHolder holder;

        UpdateThemeClickListener(ThemeAdapter themeAdapter, ThemeViewHolder themeViewHolder) {
            this.adapter = themeAdapter;
            this.holder = themeViewHolder;
        }

        /**
         * Opens the theme's product page through applyTheme. The download listener below does the
         * same.
         */
        @Override
        public void onClick(View view) {
            FooSettingThemeList.this.applyTheme(this.adapter.getItem(this.holder.getAdapterPosition()));
        }
    }

    class DownloadThemeClickListener implements View.OnClickListener {
        final ThemeAdapter adapter;
        final ThemeViewHolder holder;

        DownloadThemeClickListener(ThemeAdapter themeAdapter, ThemeViewHolder themeViewHolder) {
            this.adapter = themeAdapter;
            this.holder = themeViewHolder;
        }

        @Override
        public void onClick(View view) {
            FooSettingThemeList.this.applyTheme(this.adapter.getItem(this.holder.getAdapterPosition()));
        }
    }

    class ThemeItemClickListener implements View.OnClickListener {
        final ThemeAdapter adapter;
        final ThemeViewHolder holder;

        ThemeItemClickListener(ThemeAdapter adapter, ThemeViewHolder holder) {
            this.adapter = adapter;
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            // A theme app that is not built in and whose installed version is below 136 is sent to
            // its product page instead of being applied.
            ThemeInfo themeInfo = adapter.getItem(holder.getAdapterPosition());
            if (!(themeInfo.isDefault || themeInfo.isDark || themeInfo.isEink)) {
                int versionCode = PackageUtils.getVersionCode(FooApp.context.getPackageManager(), themeInfo.packageName);
                if (versionCode < 136) {
                    FooSettingThemeList.this.applyTheme(themeInfo);
                    return;
                }
            }
            // The package comparison ignores case and accepts null, so clicking the theme that is
            // already current does nothing.
            if (!AndroidUtils.equalsIgnoreCaseNullable(themeInfo.packageName, AppSettings2.getInstance().getThemePackage())) {
                FooSettingThemeList.this.applyThemePackage(themeInfo.packageName, true, false);
            }
        }
    }

    public FooSettingThemeList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the four night-mode choices with the current one selected, and saves the choice. Every
     * choice except the schedule one dismisses the dialog and runs dismissRunnable at once. The
     * schedule choice moves that duty to the time-picker dialog.
     */
    public static void showDarkModeDialog(FloatWindow floatWindow, final Runnable dismissRunnable, final boolean bCheckScheduled, final boolean bPlayAnimation) {
        int i;
        final ChoiceDialog dlg = new ChoiceDialog(FooApp.context, floatWindow.getUICreator());
        final List<String> items = new ArrayList<>();
        // The initial selection follows the same order of checks as getDarkModeString: follow
        // system, then auto schedule (which defaults to true), then the night_m flag.
        if (AppSettings2.getInstance().getBoolean("night_m_follow_system", false)) {
            i = 0;
        } else if (AppSettings2.getInstance().getBoolean("night_m_auto", true)) {
            i = 3;
        } else if (AppSettings2.getInstance().getBoolean("night_m", false)) {
            i = 1;
        } else {
            i = 2;
        }
        // Joins the "system" and "auto" labels with a space, or with nothing for languages written
        // without spaces. The click handler compares against this exact string.
        final String sf = ResourceUtil.getString(R.string.system) + (LocaleUtils.isNoSpaceLanguage() ? "" : " ") + ResourceUtil.getString(R.string.auto);
        items.add(sf);
        items.add(ResourceUtil.getString(R.string.action_open));
        items.add(ResourceUtil.getString(R.string.action_close));
        items.add(ResourceUtil.getString(R.string.mode_auto_start));
        // Subtitles match items by index. Only the schedule entry has text: the current time
        // range.
        List<String> listIcons = new ArrayList<>();
        listIcons.add("");
        listIcons.add("");
        listIcons.add("");
        String stringPref = AppSettings2.getInstance().getStringPref("night_m_s_time", "23:00");
        String stringPref2 = AppSettings2.getInstance().getStringPref("night_m_e_time", "05:00");
        String[] split = stringPref.split(":");
        String[] split2 = stringPref2.split(":");
        // With the defaults "23:00" and "05:00", this formats hours 23 and 5 and appends "(+1)",
        // because the range ends on the next day.
        listIcons.add(formatNightTimeRange(Integer.parseInt(split[0]), Integer.parseInt(split[1]),
                Integer.parseInt(split2[0]), Integer.parseInt(split2[1])));
        // following the system dark mode needs Android 10
        if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.Q) {
            // Removing the first entry moves every other choice down one place, so the selected
            // index is lowered by one to match.
            items.remove(0);
            listIcons.remove(0);
            i--;
        }
        dlg.setItemsWithIcons(i, items, listIcons, null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choices are matched by label, not by index, so the handler keeps working after
                // the first item is removed below Android 10.
                String choice = items.get(which);
                // All three flags are cleared first, so a choice only has to set its own flag.
                // "Close" sets none and leaves all three false.
                AppSettings2.getInstance().setBooleanPref("night_m_follow_system", false);
                AppSettings2.getInstance().setBooleanPref("night_m_force_on", false);
                AppSettings2.getInstance().setBooleanPref("night_m_auto", false);
                if (sf.equals(choice)) {
                    AppSettings2.getInstance().setBooleanPref("night_m_follow_system", true);
                    FVMainUIService.getInstance().nightModeManager.onSettingsChanged(bCheckScheduled, bPlayAnimation);
                    dlg.dismiss();
                    dismissRunnable.run();
                } else if (ResourceUtil.getString(R.string.action_open).equals(choice)) {
                    AppSettings2.getInstance().setBooleanPref("night_m_force_on", true);
                    NightModeHelper.applyNightMode(true, bCheckScheduled, bPlayAnimation);
                    dlg.dismiss();
                    dismissRunnable.run();
                } else if (ResourceUtil.getString(R.string.action_close).equals(choice)) {
                    NightModeHelper.applyNightMode(false, bCheckScheduled, bPlayAnimation);
                    dlg.dismiss();
                    dismissRunnable.run();
                } else if (ResourceUtil.getString(R.string.mode_auto_start).equals(choice)) {
                    // The time-picker dialog's dismiss listener runs dismissRunnable, so it is not
                    // called here.
                    showAutoNightDialog(floatWindow.getUICreator(), dismissRunnable, bCheckScheduled, bPlayAnimation);
                    dlg.dismiss();
                }
            }
        });
        dlg.show();
    }

    /**
     * A static accessor for darkModeItem, used from the runnable that init passes to
     * showDarkModeDialog.
     */
    static FVPrefItem getDarkModeItem(FooSettingThemeList l) {
        return l.darkModeItem;
    }

    /**
     * Gives the label shown under the dark-mode entry. It checks the flags in the same order as
     * the dialog's initial selection.
     */
    private String getDarkModeString() {
        if (AppSettings2.getInstance().getBoolean("night_m_follow_system", false)) {
            return ResourceUtil.getString(R.string.auto);
        }
        if (AppSettings2.getInstance().getBoolean("night_m_auto", true)) {
            return ResourceUtil.getString(R.string.mode_auto_start);
        }
        return ResourceUtil.getString(AppSettings2.getInstance().getBoolean("night_m", false) ? R.string.action_open : R.string.action_close);
    }

    /**
     * Lets the user edit the night-mode start and end times. The stored values are "H:M" strings
     * split on ':', and any part that is not a number makes parseInt throw.
     */
    private static void showAutoNightDialog(TaskContext taskContext, final Runnable dismissRunnable, final boolean bCheckScheduled, final boolean bPlayAnimation) {
        String stringPref = AppSettings2.getInstance().getStringPref("night_m_s_time", "23:00");
        String stringPref2 = AppSettings2.getInstance().getStringPref("night_m_e_time", "05:00");
        String[] split = stringPref.split(":");
        String[] split2 = stringPref2.split(":");
        int iHour = Integer.parseInt(split[0]);
        int iMinute = Integer.parseInt(split[1]);
        int iHour2 = Integer.parseInt(split2[0]);
        int iMinute2 = Integer.parseInt(split2[1]);
        final DoubleTimePickerDialog dlg = new DoubleTimePickerDialog(FooApp.context, ResourceUtil.getString(R.string.mode_auto_start), iHour, iMinute, iHour2, iMinute2, true, taskContext);
        dlg.setDefaultNegativeButton();
        dlg.setPositiveButton(ResourceUtil.getString(R.string.button_confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int n1 = dlg.getStartHour();
                int n2 = dlg.getStartMinute();
                int n3 = dlg.getStopHour();
                int n4 = dlg.getStopMinute();
                // Saved without zero padding. For example, 7:05 is stored as "7:5", which parses
                // back to hour 7 and minute 5.
                AppSettings2.getInstance().setStringPref("night_m_s_time", n1 + ":" + n2);
                AppSettings2.getInstance().setStringPref("night_m_e_time", n3 + ":" + n4);
                dlg.dismiss();
            }
        });
        // Auto mode is turned on here, on dismiss, not in the confirm handler. It clears
        // night_m_last_utime, sets night_m_auto, notifies the night-mode manager and runs
        // dismissRunnable.
        dlg.setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                AppSettings2.getInstance().setLongPref("night_m_last_utime", 0L);
                AppSettings2.getInstance().setBooleanPref("night_m_auto", true);
                FVMainUIService.getInstance().nightModeManager.onSettingsChanged(bCheckScheduled, bPlayAnimation);
                dismissRunnable.run();
            }
        });
        dlg.show();
    }

    /**
     * Rebinds all rows so onBindViewHolder applies the new enabled state and alpha. It needs the
     * adapter from init.
     */
    private void setThemeListEnable(boolean enable) {
        this.themeListEnabled = enable;
        this.adapter.notifyDataSetChanged();
    }

    public void init() {
        if (initialized) {
            return;
        }
        this.initialized = true;
        // Clears any click listener on the page itself.
        setOnClickListener(null);
        this.builtInThemes = new ArrayList();
        this.marketThemes = new ArrayList();
        this.themePackages = new ArrayList();
        Iterator it = AppCache.getAllApps().iterator();
        while (it.hasNext()) {
            AppCache.AppItem aVar = (AppCache.AppItem) it.next();
            // Only apps with the theme package prefix are kept. Because of this prefix check, the
            // substring in loadThemes's getName always finds the suffix.
            if (aVar.packageName.startsWith("com.galnono.android.galnono.theme.")) {
                this.themePackages.add(aVar);
            }
        }
        loadThemes();
        findViewById(R.id.title_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FooSettingThemeList.this.dismiss();
            }
        });
        darkModeItem = (FVPrefItem) findViewById(R.id.v_dark_mode);
        darkModeItem.setDescText(getDarkModeString());
        darkModeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDarkModeDialog(FloatWindowManager.getWindowOf(view), new Runnable() {
                    @Override
                    public void run() {
                        getDarkModeItem(FooSettingThemeList.this).setDescText(getDarkModeString());
                        // The theme list is disabled when dark mode is forced on, when following
                        // the system while the system is dark, or in e-ink mode, because any of
                        // these sets the look regardless of the chosen theme.
                        boolean enable = (AppSettings2.getInstance().getBoolean("night_m_follow_system", false) && NightModeHelper.isSystemDarkMode()) || AppSettings2.getInstance().getBoolean("night_m_force_on", false) || AppSettings2.getInstance().isEInkMode() ? false : true;
                        setThemeListEnable(enable);
                    }
                }, true, false);
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.id_recyclerview);
        RecyclerView.LayoutManager llm = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(llm);
        recyclerView.setItemAnimator(null);
        // Registered here and removed in dismiss.
        FooActionReceiver.addListener(6, themeChangeReceiver);
        // The adapter must exist before refreshCurrentTheme, refresh and setThemeListEnable run,
        // because each of them calls notifyDataSetChanged on it.
        adapter = new ThemeAdapter(this);
        recyclerView.setAdapter(adapter);
        refreshCurrentTheme();
        refresh();
        // Starts the background update of the theme list. Its results reach the lists later, on
        // the main thread.
        getThemeJson();
        boolean enableThemelist = (AppSettings2.getInstance().getBoolean("night_m_follow_system", false) && NightModeHelper.isSystemDarkMode()) || AppSettings2.getInstance().getBoolean("night_m_force_on", false) || AppSettings2.getInstance().isEInkMode() ? false : true;
        setThemeListEnable(enableThemelist);
    }

    @Override
    public void refresh() {
        super.refresh();
        // A stored theme app that is no longer installed resets the theme to null, which also
        // rereads currentThemePkg. Otherwise the lists are rebuilt against the installed apps as
        // they are now.
        if (!TextUtils.isEmpty(currentThemePkg) && !"default".equals(currentThemePkg) && !"black".equals(currentThemePkg) && !"eink".equals(currentThemePkg) && !PackageUtils.isPackageInstalled(FooApp.context, currentThemePkg)) {
            applyThemePackage(null, true, false);
        } else {
            loadThemes();
            refreshCurrentTheme();
        }
    }

    /**
     * packageName must not be null because equals() is called on it. Callers pass package names already
     * checked with startsWith.
     */
    private boolean containsThemePkg(List themes, String packageName) {
        for (ThemeInfo themeInfo : (List<ThemeInfo>) themes) {
            if (packageName.equals(themeInfo.packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the product page for the package and registers this page so onSelect() can
     * refresh the clear-default button.
     */
    private void applyTheme(ThemeInfo info) {
        // The chooser listener is set after the product is opened. Its onSelect callback refreshes
        // the clear-default button.
        GalnonoProduct.openProduct(info.packageName);
        GalnonoProduct.setChooserListener(this);
    }

    @Override
    public void onSelect(String pkgName, AppCache.PreferEntry pref) {
        refreshClearDefaultButton();
    }

    /**
     * Shows or hides the clear-default button from the stored "galnonoProduct" preference and
     * attaches a listener that asks before clearing it. Exceptions are printed, which leaves the
     * button as it was.
     */
    private void refreshClearDefaultButton() {
        try {
            final ImageView ivClearDefault = (ImageView) findViewById(R.id.iv_clear_default);
            final AppCache.PreferEntry pref = AppCache.getPref(FooApp.context, "galnonoProduct");
            // The clear-default button shows only when the stored "galnonoProduct" preference has
            // type "y".
            if (pref != null && pref.type.equalsIgnoreCase("y")) {
                ivClearDefault.setVisibility(View.VISIBLE);
            } else {
                ivClearDefault.setVisibility(View.GONE);
            }
            ivClearDefault.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The label ends with two spaces and '?'. The span below covers the first
                        // of those spaces (from length-3 to length-2) and draws the app's icon
                        // there at 20dp.
                        String string3 = ResourceUtil.getString(R.string.setting_clear_default_app) + "  ?";
                        SpannableString spannableString3 = new SpannableString(string3);
                        Drawable icon = PackageUtils.getAppIcon(FooApp.context, pref.pkg, null);
                        icon.setBounds(0, 0, ViewDimens.dpToPx(20), ViewDimens.dpToPx(20));
                        spannableString3.setSpan(new CenteredImageSpan(icon), string3.length() - 3, string3.length() - 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        final MessageDialog openFileDialog = new MessageDialog(FooSettingThemeList.this.getContext(), ResourceUtil.getString(R.string.action_hint), null, AndroidUtils.getActiveController());
                        openFileDialog.setMessage(spannableString3);
                        openFileDialog.setDefaultNegativeButton();
                        openFileDialog.setPositiveButton(R.string.setting_clear, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Clears the stored preference and calls refreshClearDefaultButton
                                // again, which hides the button because the preference is now
                                // empty.
                                AppCache.setPref(FooApp.context, "galnonoProduct", null);
                                refreshClearDefaultButton();
                                openFileDialog.dismiss();
                            }
                        });
                        openFileDialog.show();
                    } catch (Exception e4) {
                        e4.printStackTrace();
                    }
                };
            });
        } catch (Exception e4) {
            e4.printStackTrace();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Unregistered after the page is dismissed, so rows are no longer rebound from broadcasts.
        FooActionReceiver.removeListener(6, themeChangeReceiver);
    }

    /**
     * Builds "<current>: start-end" from times formatted by DateUtils, adding "(+1)" when the end
     * comes before the start. For example, 23:00-05:00 and 08:30-08:15 get the mark, while
     * 08:00-08:00 does not.
     */
    private static String formatNightTimeRange(int iFromHour, int iFromMinute, int iToHour, int iToMinute) {
        StringBuilder sb = new StringBuilder(ResourceUtil.getString(R.string.current));
        sb.append(": ");
        sb.append(DateUtils.formatTime(iFromHour, iFromMinute));
        sb.append("-");
        sb.append(DateUtils.formatTime(iToHour, iToMinute));
        if (iFromHour > iToHour) {
            sb.append("(+1)");
        } else if (iFromHour == iToHour && iFromMinute > iToMinute) {
            sb.append("(+1)");
        }
        return sb.toString();
    }

    public void getThemeJson() {
        // Runs on its own thread because of the HTTP request. Any exception, including a failed
        // request, is caught and dropped, which leaves the cached list in place.
        new Thread() {
            @Override
            public void run() {
                try {
                    ThemeManager.getInstance();
                    final LocalFile dstF = LocalFile.fromPath(ThemeManager.THEME_FILE);
                    // refresh the cached theme list at most once a day
                    if (!dstF.loadFromCache() || Math.abs(System.currentTimeMillis() - dstF.getLastModified()) > 86400000L) {
                        final String content = HttpUtils.get("https://update.vendor.example/json/theme.json");
                        // An empty response is ignored, so a failed download never overwrites the
                        // saved theme list.
                        if (!TextUtils.isEmpty(content)) {
                            // Saving, reloading and rebuilding the lists are posted to the main
                            // thread because they end in adapter notifications, which must run on
                            // the UI thread.
                            FooApp.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ThemeManager.getInstance().saveThemeInfo(content);
                                    ThemeManager.getInstance().reload();
                                    loadThemes();
                                    refreshCurrentTheme();
                                }
                            });
                        }
                    }
                } catch (Exception e4) {
                }
            }
        }.start();
    }
}
