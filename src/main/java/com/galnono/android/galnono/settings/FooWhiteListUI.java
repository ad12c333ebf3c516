/*
 * Shows and edits the per-app hide settings kept in AppHideConfig, as a header with the default
 * icons, add and restore buttons, and a RecyclerView. loadApps rebuilds two parallel lists,
 * entries and appInfos, in which each index pairs a config entry with the item used to display it.
 * The adapter puts fixed header rows first and reads both lists at position minus headerCount.
 * Click handlers open dialogs that change AppHideConfig and then either reload the lists or tell
 * the adapter to rebind. setupViews must run before loadApps, because loadApps ends by notifying
 * the adapter that setupViews creates.
 */
package com.galnono.android.galnono.settings;

import app.util2.AndroidVersion;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnono.android.FooApp;
import com.galnono.android.FooInternalUI;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.galnono.AppHideSettingDialog;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.fvvideoplayer.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

import app.config.AppHideConfig;
import app.dialogs.AppListWindow;
import image.ImageLoader;
import app.item.AppEntry;
import app.model.FloatWindowManager;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.AppCache;
import app.util2.FileLogger;
import app.util2.ResourceUtil;

public class FooWhiteListUI extends FooInternalUI {
    private View defaultSetView;
    /**
     * Set by the first setupViews call, so that later calls return at once instead of wiring the
     * listeners and the adapter a second time.
     */
    private boolean initialized = false;
    private RecyclerView recyclerView = null;
    /**
     * Created in setupViews and null until then; loadApps and every click callback call notify
     * methods on it.
     */
    RecyclerView.Adapter adapter;
    /**
     * Display items, kept index-aligned with entries: appInfos.get(k) describes entries.get(k), so
     * any add or remove must touch both lists at the same index.
     */
    private List<AppCache.AppItem> appInfos = new ArrayList<>();
    private List<AppHideConfig.AppHideEntry> entries = new ArrayList<>();
    private Context context;
    /**
     * Icons for hide modes 0 to 3, indexed by the mode value; iconForMode handles mode 4 and any
     * out-of-range value.
     */
    int[] hideIcons = new int[]{R.drawable.toolbar_hide_all, R.drawable.toolbar_hide_line, R.drawable.toolbar_hide_invisible, R.drawable.toolbar_hide_none};

    public FooWhiteListUI(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
    }

    /**
     * Maps a hide mode to an icon. Mode 4 gets its own drawable, and any other value outside 0 to
     * 3 falls back to index 0; for example, -1 or 7 both show hideIcons[0].
     */
    private int iconForMode(int i) {
        if (i == 4) {
            return R.drawable.toolbar_hide_jump;
        }
        if (i < 0 || i > 3) {
            i = 0;
        }
        return this.hideIcons[i];
    }

    /**
     * Rebuilds entries and appInfos from AppHideConfig.getAllEntries() and then refreshes the
     * whole list. AppCache.sortByName is static, so it is set only for the duration of the lookups
     * and reset afterwards.
     */
    private void loadApps() {
        AppCache.sortByName = true;
        this.entries.clear();
        this.appInfos.clear();
        List<AppHideConfig.AppHideEntry> allEntries = AppHideConfig.getAllEntries();
        PackageManager packageManager = this.context.getPackageManager();
        for (AppHideConfig.AppHideEntry appHideEntry : allEntries) {
            try {
                // Entries that isFakeKeyApp accepts are left out of the lists; the adapter's
                // header rows are built separately with constant keys.
                if (AndroidUtils.isFakeKeyApp(appHideEntry.pkg)) {
                    continue;
                } else {
                    AppCache.AppItem appItem = null;
                    // Lookup order: with an activity, try the exact package and activity item
                    // first, then any cached item whose key starts with the package. Without an
                    // activity, only the prefix lookup is tried.
                    if (appHideEntry.hasActivity()) {
                        AppCache.AppItem orCreateItem = AppCache.getItem(packageManager, appHideEntry.pkg, appHideEntry.activity);
                        if (orCreateItem != null) {
                            appItem = orCreateItem;
                        } else {
                            appItem = AppCache.findItemByKeyPrefix(appHideEntry.pkg);
                        }
                    } else {
                        AppCache.AppItem appItemFindItemByKeyPrefix = AppCache.findItemByKeyPrefix(appHideEntry.pkg);
                        if (appItemFindItemByKeyPrefix != null) {
                            appItem = appItemFindItemByKeyPrefix;
                        }
                    }
                    // No cached item was found, so a placeholder is built from the entry itself;
                    // its label is the stored label, or the package name when that label is empty.
                    if (appItem == null) {
                        appItem = new AppCache.AppItem();
                        appItem.packageName = appHideEntry.pkg;
                        appItem.activityName = appHideEntry.activity;
                        if (!TextUtils.isEmpty(appHideEntry.label)) {
                            appItem.label = appHideEntry.label;
                        } else {
                            appItem.label = appHideEntry.pkg;
                        }
                    }
                    // Both adds come after every lookup, so an exception thrown while resolving an
                    // entry skips that entry in both lists and keeps them aligned.
                    this.entries.add(appHideEntry);
                    this.appInfos.add(appItem);
                }
            } catch (Exception e) {
                e.printStackTrace();
                FileLogger.logException(e);
            }
        }
        AppCache.sortByName = false;
        this.adapter.notifyDataSetChanged();
    }

    public void setupViews() {
        final AppListAdapter appListAdapter;
        if (this.initialized) {
            return;
        }
        this.initialized = true;
        // Clears any click listener on the root view of this screen.
        setOnClickListener(null);
        findViewById(R.id.title_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                FooWhiteListUI.this.dismiss();
            }
        });
        this.defaultSetView = findViewById(R.id.v_set_default);
        TextView modeLabel = (TextView) this.defaultSetView.findViewById(R.id.tv_def_desc_mode);
        // Appends a colon to the label text that comes from the layout; this runs only once
        // because of the initialized guard.
        modeLabel.setText(((Object) modeLabel.getText()) + ":");
        TextView fullscreenLabel = (TextView) this.defaultSetView.findViewById(R.id.tv_def_desc_fullscreen_mode);
        fullscreenLabel.setText(((Object) fullscreenLabel.getText()) + ":");
        ImageView modeIcon = (ImageView) this.defaultSetView.findViewById(R.id.iv_def_desc_mode);
        ImageView fullscreenIcon = (ImageView) this.defaultSetView.findViewById(R.id.iv_def_desc_fullscreen_mode);
        modeIcon.setImageResource(iconForMode(AppHideConfig.getDefaultHide()));
        fullscreenIcon.setImageResource(iconForMode(AppHideConfig.getGlobalHideOption()));
        this.defaultSetView.setOnClickListener(new SetDefaultClick(modeIcon, fullscreenIcon));
        // When AppHideConfig.enabled is true, the fullscreen default is hidden in the header; the
        // adapter hides the fullscreen column of package rows under the same condition.
        if (AppHideConfig.enabled) {
            fullscreenLabel.setVisibility(View.GONE);
            fullscreenIcon.setVisibility(View.GONE);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.id_recyclerview);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.context));
        this.recyclerView.setItemAnimator(null);
        DisplayImageOptions displayOptions = ImageLoader.getDisplayOptions();
        // Before API 26 the adapter shows two header rows (keyboard and status bar), and from API
        // 26 on it shows only the keyboard row. The flag passed as true also moves the divider to
        // the second row.
        if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.O) {
            appListAdapter = new AppListAdapter(true, 2, displayOptions);
        } else {
            appListAdapter = new AppListAdapter(false, 1, displayOptions);
        }
        this.adapter = appListAdapter;
        this.recyclerView.setAdapter(appListAdapter);
        ((ImageView) findViewById(R.id.iv_icon_restore)).setOnClickListener(new RestoreDefaultClick(modeIcon, fullscreenIcon));
        ((ImageView) findViewById(R.id.icon_add)).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                // Gathers the package name of every row already listed and passes it to the app
                // picker together with the other window settings.
                List listedPackages = new ArrayList();
                for (int i = 0; FooWhiteListUI.this.appInfos != null && i < FooWhiteListUI.this.appInfos.size(); i++) {
                    listedPackages.add(FooWhiteListUI.this.appInfos.get(i).packageName);
                }
                final AppListWindow appListWindow = new AppListWindow(FooApp.context, FloatWindowManager.getUICreatorOf(FooWhiteListUI.this), Integer.MAX_VALUE, null, null, listedPackages);
                appListWindow.setTitle(ResourceUtil.getString(R.string.action_choose));
                appListWindow.setPositiveButton(ResourceUtil.getString(R.string.button_confirm), new View.OnClickListener() {
                    @Override // android.view.View.OnClickListener
                    public void onClick(View view2) {
                        List selectedItems = appListWindow.getSelectedItems(true);
                        appListWindow.dismiss();
                        final List chosenApps = new ArrayList();
                        // When nothing is selected, the picker simply closes and the config stays
                        // as it is. Otherwise each chosen AppEntry is turned into its app info for
                        // the multi-app dialog.
                        if (selectedItems != null && selectedItems.size() > 0) {
                            for (int i = 0; i < selectedItems.size(); i++) {
                                chosenApps.add(((AppEntry) selectedItems.get(i)).getAppInfo());
                            }
                            final AppHideSettingDialog appHideSettingDialog = new AppHideSettingDialog(FooApp.context, FloatWindowManager.getUICreatorOf(FooWhiteListUI.this));
                            appHideSettingDialog.showMultiApps(chosenApps, null, true);
                            // Hides the dialog's global row, since each chosen app gets only the
                            // two modes read back below.
                            appHideSettingDialog.setGlobalRowVisible(false);
                            appHideSettingDialog.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
                                @Override // android.view.View.OnClickListener
                                public void onClick(View view3) {
                                    appHideSettingDialog.dismiss();
                                    // Both modes are read after dismiss, and each chosen app is
                                    // stored with them through parallel package and label lists.
                                    // The setting screen is then opened, and the list is reloaded
                                    // so the new entries appear.
                                    int appMode = appHideSettingDialog.getAppMode();
                                    int mode = appHideSettingDialog.getMode();
                                    List<String> packageNames = new ArrayList<>();
                                    List<String> labels = new ArrayList<>();
                                    for (AppCache.AppItem appItem : (List<AppCache.AppItem>) chosenApps) {
                                        packageNames.add(appItem.packageName);
                                        labels.add(appItem.label);
                                    }
                                    AppHideConfig.putEntries(packageNames, labels, appMode, mode);
                                    FVMainUIService.getInstance().openSetting("global_app_default_hide", null);
                                    FooWhiteListUI.this.loadApps();
                                }
                            });
                            appHideSettingDialog.setDefaultNegativeButton();
                            appHideSettingDialog.show();
                        }
                    }
                });
                appListWindow.show();
            }
        });
        loadApps();
    }

    /**
     * Holds the views of one row; one layout serves the header rows and the app rows alike.
     */
    public static class AppViewHolder extends RecyclerView.ViewHolder {
        ImageView modeIcon;
        ImageView fullscreenModeIcon;
        ImageView icon;
        TextView title;
        TextView descMode;
        TextView descFullscreenMode;
        ImageView actionIcon;
        View divider;

        public AppViewHolder(View view) {
            super(view);
            this.icon = (ImageView) view.findViewById(R.id.item_img);
            this.title = (TextView) view.findViewById(R.id.item_txt);
            this.descMode = (TextView) view.findViewById(R.id.tv_desc_mode);
            // The colon is added once, when the holder is created, so rebinding a recycled holder
            // never appends it again.
            this.descMode.setText(((Object) this.descMode.getText()) + ":");
            this.descFullscreenMode = (TextView) view.findViewById(R.id.tv_desc_fullscreen_mode);
            this.descFullscreenMode.setText(((Object) this.descFullscreenMode.getText()) + ":");
            this.modeIcon = (ImageView) view.findViewById(R.id.iv_desc_mode);
            this.fullscreenModeIcon = (ImageView) view.findViewById(R.id.iv_desc_fullscreen_mode);
            this.actionIcon = (ImageView) view.findViewById(R.id.iv_item_action);
            // Every row's action icon shows the close drawable; it is hidden on header rows and
            // removes the entry on app rows.
            this.actionIcon.setImageResource(R.drawable.toolbar_close);
            this.divider = view.findViewById(R.id.v_line);
        }
    }

    /**
     * Header click handler that opens the global hide-settings dialog. When the dialog finishes,
     * it updates the two header icons it was given.
     */
    class SetDefaultClick implements View.OnClickListener {
        ImageView fullscreenIcon;
        ImageView modeIcon;

        SetDefaultClick(ImageView modeIcon, ImageView fullscreenIcon) {
            this.modeIcon = modeIcon;
            this.fullscreenIcon = fullscreenIcon;
        }

        @Override // android.view.View.OnClickListener
        public void onClick(View view) {
            FVMainUIService.getInstance().showAppHideSettingsDialog(true, null, null, false, new IconRefreshTask());
        }

        private class IconRefreshTask implements Runnable {
            private IconRefreshTask() {
            }

            @Override // java.lang.Runnable
            public void run() {
                // Reads both defaults again after the dialog, so the header shows whatever the
                // dialog saved.
                SetDefaultClick.this.modeIcon.setImageResource(FooWhiteListUI.this.iconForMode(AppHideConfig.getDefaultHide()));
                SetDefaultClick.this.fullscreenIcon.setImageResource(FooWhiteListUI.this.iconForMode(AppHideConfig.getGlobalHideOption()));
            }
        }
    }

    class RestoreDefaultClick implements View.OnClickListener {
        ImageView fullscreenIcon;
        ImageView modeIcon;

        RestoreDefaultClick(ImageView modeIcon, ImageView fullscreenIcon) {
            this.modeIcon = modeIcon;
            this.fullscreenIcon = fullscreenIcon;
        }

        @Override // android.view.View.OnClickListener
        public void onClick(View view) {
            // Asks for confirmation before wiping every per-app entry and resetting both defaults.
            final MessageDialog confirmDialog = new MessageDialog(FooWhiteListUI.this.context, ResourceUtil.getString(R.string.action_hint), ResourceUtil.getString(R.string.setting_restore_default) + "?", FloatWindowManager.getUICreatorOf(view));
            confirmDialog.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view2) {
                    // The defaults are reset to 0 and the entries are cleared before the icons are
                    // read, so the icons show the reset state; loadApps then leaves only the
                    // header rows.
                    AppHideConfig.setDefaultHide(0);
                    AppHideConfig.setDefaultFullscreen(0);
                    AppHideConfig.clearAll();
                    RestoreDefaultClick.this.modeIcon.setImageResource(FooWhiteListUI.this.iconForMode(AppHideConfig.getDefaultHide()));
                    RestoreDefaultClick.this.fullscreenIcon.setImageResource(FooWhiteListUI.this.iconForMode(AppHideConfig.getGlobalHideOption()));
                    FooWhiteListUI.this.loadApps();
                    // The dialog is dismissed before the call to openSetting, so it still closes
                    // even if that call throws, which is caught and ignored.
                    confirmDialog.dismiss();
                    try {
                        FVMainUIService.getInstance().openSetting("global_app_default_hide", null);
                    } catch (Exception unused) {
                    }
                }
            });
            confirmDialog.setDefaultNegativeButton();
            confirmDialog.show();
        }
    }

    /**
     * Adapter whose first headerCount positions are fixed rows and whose remaining positions map
     * to entries and appInfos at position minus headerCount.
     */
    class AppListAdapter extends RecyclerView.Adapter {
        boolean legacy;
        int headerCount;
        DisplayImageOptions options;

        AppListAdapter(boolean legacy, int headerCount, DisplayImageOptions displayOptions) {
            this.legacy = legacy;
            this.headerCount = headerCount;
            this.options = displayOptions;
        }

        @Override
        public int getItemCount() {
            // For example, with two header rows and three entries there are five rows, and
            // position 4 reads index 2 of both lists.
            return this.headerCount + FooWhiteListUI.this.entries.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            AppViewHolder appViewHolder = (AppViewHolder) viewHolder;
            // The divider is shown only on the last header row: position 1 when there are two
            // header rows, otherwise position 0.
            appViewHolder.divider.setVisibility(i == (this.legacy ? 1 : 0) ? View.VISIBLE : View.INVISIBLE);
            // The first rows are the keyboard and status bar entries
            if (i < this.headerCount) {
                appViewHolder.actionIcon.setVisibility(View.GONE);
                appViewHolder.icon.setVisibility(View.GONE);
                // Header rows have no config entry, so a temporary item is built with a constant
                // key, and their mode icon is looked up by that key with no activity.
                AppCache.AppItem appItem = new AppCache.AppItem();
                if (i == 0) {
                    appItem.packageName = "###FAKE##KEYBOARD##APP##KEY";
                    appItem.label = ResourceUtil.getString(R.string.keyboard);
                } else {
                    appItem.packageName = "###FAKE##STATUSBAR##APP##KEY";
                    appItem.label = ResourceUtil.getString(R.string.gesture_notify_desc);
                }
                // A listener is set on every bind because holders are recycled between header rows
                // and app rows.
                appViewHolder.itemView.setOnClickListener(new FakeItemClick(appItem, i));
                appViewHolder.title.setText(appItem.label);
                appViewHolder.descFullscreenMode.setVisibility(View.GONE);
                appViewHolder.fullscreenModeIcon.setVisibility(View.GONE);
                appViewHolder.modeIcon.setImageResource(FooWhiteListUI.this.iconForMode(AppHideConfig.getDefaultHideOption(appItem.packageName, null)));
                return;
            }
            appViewHolder.icon.setVisibility(View.VISIBLE);
            appViewHolder.actionIcon.setVisibility(View.VISIBLE);
            // The same offset indexes both lists; for example, with headerCount 1, position 3
            // reads appInfos[2] and entries[2].
            AppCache.AppItem appItem = FooWhiteListUI.this.appInfos.get(i - this.headerCount);
            AppHideConfig.AppHideEntry appHideEntry = FooWhiteListUI.this.entries.get(i - this.headerCount);
            // Activity entries show only the mode icon, with no fullscreen column. Their title is
            // the package label followed by the item label in parentheses when the two differ, and
            // otherwise the item label followed by the activity name.
            if (appHideEntry.hasActivity()) {
                AppCache.AppItem packageItem = AppCache.findItemByKeyPrefix(appItem.packageName);
                if (packageItem != null && !packageItem.label.equals(appItem.label)) {
                    appViewHolder.title.setText(packageItem.label + " (" + appItem.label + ")");
                } else {
                    appViewHolder.title.setText(appItem.label + " (" + appHideEntry.activity + ")");
                }
                ImageLoader.displayImageWithOptions("app://" + AndroidUtils.joinWithComma(appHideEntry.pkg, appHideEntry.activity), appViewHolder.icon, this.options);
                appViewHolder.descFullscreenMode.setVisibility(View.GONE);
                appViewHolder.fullscreenModeIcon.setVisibility(View.GONE);
                appViewHolder.modeIcon.setImageResource(FooWhiteListUI.this.iconForMode(AppHideConfig.getDefaultHideOption(appHideEntry.pkg, appHideEntry.activity)));
            } else {
                appViewHolder.title.setText(appItem.label);
                if (!TextUtils.isEmpty(appItem.sourceDir)) {
                    ImageLoader.displayImageWithOptions(appItem.sourceDir, appViewHolder.icon, this.options);
                } else {
                    ImageLoader.displayImageWithOptions("app://" + AndroidUtils.joinWithComma(appHideEntry.pkg, appHideEntry.activity), appViewHolder.icon, this.options);
                }
                boolean enabled = AppHideConfig.enabled;
                appViewHolder.descFullscreenMode.setVisibility(enabled ? View.GONE : View.VISIBLE);
                appViewHolder.fullscreenModeIcon.setVisibility(enabled ? View.GONE : View.VISIBLE);
                appViewHolder.modeIcon.setImageResource(FooWhiteListUI.this.iconForMode(AppHideConfig.getDefaultHideOption(appHideEntry.pkg, appHideEntry.activity)));
                // The fullscreen icon uses getHideOption, while the mode icon above uses
                // getDefaultHideOption.
                appViewHolder.fullscreenModeIcon.setImageResource(FooWhiteListUI.this.iconForMode(AppHideConfig.getHideOption(appHideEntry.pkg, appHideEntry.activity)));
            }
            appViewHolder.itemView.setOnClickListener(new AppItemClick(appItem, appHideEntry));
            appViewHolder.actionIcon.setOnClickListener(new RemoveClick(appHideEntry, appItem));
        }

        /**
         * Opens the settings dialog for one configured entry and rebinds all rows when it
         * finishes.
         */
        public class AppItemClick implements View.OnClickListener {
            AppHideConfig.AppHideEntry entry;
            AppCache.AppItem item;

            public AppItemClick(AppCache.AppItem appItem, AppHideConfig.AppHideEntry entry) {
                this.item = appItem;
                this.entry = entry;
            }

            @Override
            public void onClick(View view) {
                FVMainUIService.getInstance().showAppHideSettingsDialog(false, this.item, this.entry, false, new NotifyAllRunnable());
            }

            private class NotifyAllRunnable implements Runnable {
                private NotifyAllRunnable() {
                }

                @Override
                public void run() {
                    FooWhiteListUI.this.adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Opens the settings dialog for a header row's temporary item, with no entry, and rebinds
         * only that row's position afterwards.
         */
        public class FakeItemClick implements View.OnClickListener {
            int position;
            AppCache.AppItem item;

            public FakeItemClick(AppCache.AppItem appItem, int position) {
                this.item = appItem;
                this.position = position;
            }

            @Override
            public void onClick(View view) {
                FVMainUIService.getInstance().showAppHideSettingsDialog(false, this.item, null, false, new NotifyItemRunnable());
            }

            private class NotifyItemRunnable implements Runnable {
                private NotifyItemRunnable() {
                }

                @Override
                public void run() {
                    FooWhiteListUI.this.adapter.notifyItemChanged(FakeItemClick.this.position);
                }
            }
        }

        /**
         * Removes one entry from the config and from both lists.
         */
        public class RemoveClick implements View.OnClickListener {
            AppCache.AppItem item;
            AppHideConfig.AppHideEntry entry;

            public RemoveClick(AppHideConfig.AppHideEntry appHideEntry, AppCache.AppItem appItem) {
                this.entry = appHideEntry;
                this.item = appItem;
            }

            @Override
            public void onClick(View view) {
                AppHideConfig.removeEntry(this.entry.pkg, this.entry.activity);
                // The index is looked up with indexOf, which uses equals, and that index is
                // removed from both lists to keep them aligned. If the entry is not found, only
                // the config removal and the refresh happen.
                int index = FooWhiteListUI.this.entries.indexOf(this.entry);
                if (index >= 0) {
                    FooWhiteListUI.this.appInfos.remove(index);
                    FooWhiteListUI.this.entries.remove(index);
                }
                FooWhiteListUI.this.adapter.notifyDataSetChanged();
                try {
                    // Exceptions from opening the setting screen are swallowed, after the list has
                    // already been refreshed.
                    FVMainUIService.getInstance().openSetting("global_app_default_hide", null);
                } catch (Exception unused) {
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // There is a single view type, so every row is inflated from the same item layout; it
            // is passed the parent but not attached, because the RecyclerView attaches it itself.
            return new AppViewHolder(ThemeLayoutInflater.from(FooWhiteListUI.this.context).inflate(R.layout.foo_white_list_app_item, viewGroup, false));
        }
    }
}
