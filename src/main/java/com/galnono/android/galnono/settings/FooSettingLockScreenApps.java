/*
 * Builds a panel that edits the list of apps kept for the lock screen. Package names are loaded
 * from `AppSettings2.getLseApps` into `selectedPackages`, and the matching `AppCache` items fill
 * `appList` for display. Adding and removing change both lists together. `saveLockScreenApps` then
 * stores the names joined with '#' under `lse_apps` and notifies the main UI. A `RecyclerView`
 * shows `appList` with a remove button per row, and the add icon opens a `ChoiceDialog` of apps
 * sorted by name. `initViews` must run once before the panel is used, since the lists and adapter
 * are created there.
 */
package com.galnono.android.galnono.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.FooInternalUI;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.galnono.GalnoNoMainUI;
import com.galnono.android.galnono.fvvideoplayer.R;

import java.util.ArrayList;
import java.util.List;

import app.model.FloatWindowManager;
import app.theme.ThemeLayoutInflater;
import app.util2.AppCache;
import app.util2.ArrayUtils;
import image.ImageLoader;

public class FooSettingLockScreenApps extends FooInternalUI {

    /**
     * Holds the icon, label and remove button of one row inflated from `foo_lock_screen_app_item`.
     */
    class AppItemHolder extends RecyclerView.ViewHolder {
        ImageView removeButton;
        ImageView icon;
        TextView label;

        public AppItemHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.item_img);
            label = (TextView) itemView.findViewById(R.id.item_txt);
            removeButton = itemView.findViewById(R.id.iv_item_action);
        }
    }

    private boolean initialized = false;
    private RecyclerView recyclerView = null;
    private RecyclerView.Adapter adapter;
    /**
     * Display list of cached app entries. It can be shorter than `selectedPackages`, because
     * packages with no cache entry are skipped when loading.
     */
    private final List<AppCache.AppItem> appList = new ArrayList<>();
    /**
     * Raw list of package name strings; it is the list that gets saved.
     */
    private ArrayList selectedPackages;
    /**
     * The constructor context, used for the layout manager and for inflating rows.
     */
    private Context hostContext;

    public FooSettingLockScreenApps(Context context, AttributeSet attrs) {
        super(context, attrs);
        hostContext = context;
    }


    /**
     * For example, packages ["a.b", "c.d"] are stored as "a.b#c.d". The key is then sent to the
     * main UI with a null value, while the list itself lives in the preference.
     */
    private void saveLockScreenApps() {
        AppSettings2.getInstance().setStringPref("lse_apps", ArrayUtils.join(selectedPackages, '#'));
        GalnoNoMainUI.getInstance().sendKeyValue("lse_apps", null);
    }

    public void initViews() {
        if (initialized) {
            return;
        }
        initialized = true;

        // A null listener makes the title bar and the panel clickable, so taps on them do not fall
        // through to views below.
        findViewById(R.id.ui_title_bar_block).setOnClickListener(null);
        setOnClickListener(null);
        findViewById(R.id.title_bar_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        selectedPackages = AppSettings2.getInstance().getLseApps();
        for (Object p : selectedPackages) {
            String packageName = (String) p;
            // Lookup is by key prefix. A package with no match is left out of the display but
            // stays in `selectedPackages`, so it is kept on every later save.
            AppCache.AppItem item = AppCache.findItemByKeyPrefix(packageName);
            if (item != null) {
                appList.add(item);
            }
        }

        recyclerView = (RecyclerView) findViewById(R.id.id_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(hostContext));
        adapter = new RecyclerView.Adapter() {

            @Override
            public int getItemCount() {
                return appList.size();
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder_, int position) {
                // The item is captured for this binding, so the remove button deletes that object
                // rather than whatever sits at `position` after earlier removals.
                final AppCache.AppItem item = appList.get(position);
                final AppItemHolder holder = (AppItemHolder) holder_;
                holder.label.setText(item.label);
                ImageLoader.displayImageWithOptions(item.sourceDir, holder.icon, ImageLoader.getDisplayOptions());
                holder.removeButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Both lists are updated before saving so the stored string matches the
                        // display. `notifyDataSetChanged` then rebinds every row.
                        appList.remove(item);
                        selectedPackages.remove(item.packageName);
                        saveLockScreenApps();
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
                AppItemHolder holder =
                        new AppItemHolder(ThemeLayoutInflater.from(hostContext).inflate(R.layout.foo_lock_screen_app_item, viewGroup, false));
                holder.label.setGravity(Gravity.CENTER_VERTICAL);
                holder.removeButton.setImageResource(R.drawable.toolbar_close);
                return holder;
            }
        };

        recyclerView.setAdapter(adapter);

        findViewById(R.id.iv_icon_add).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The static flag is set only around this one search and reset right after, so
                // other callers of `AppCache` keep their usual order.
                AppCache.sortByName = true;
                final List<AppCache.AppItem> appItems = AppCache.search(null, true, null, false, false, true, false);
                AppCache.sortByName = false;

                final List<String> appNames = new ArrayList<>();
                final List<ChoiceDialog.ItemIconInfo> icons = new ArrayList<>();
                for (int i = 0; i < appItems.size(); i++) {
                    appNames.add(appItems.get(i).label);
                    ChoiceDialog.ItemIconInfo info = new ChoiceDialog.ItemIconInfo();
                    // The dialog gets package and activity names as the icon path, not an image
                    // file, for each entry.
                    info.iconPath = appItems.get(i).packageName;
                    info.iconPathExtra = appItems.get(i).activityName;

                    icons.add(info);
                }
                final ChoiceDialog dialog = new ChoiceDialog(FooApp.context, FloatWindowManager.getUICreatorOf(FooSettingLockScreenApps.this));
                dialog.setShowRadio(false);
                // A selection of -1 preselects nothing, and with radios hidden the list works as a
                // plain picker.
                dialog.setItemsWithSelection(-1, appNames, icons, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialog.dismiss();
                        AppCache.AppItem item = appItems.get(i);
                        // Picking an app already in the list only closes the dialog, so no
                        // duplicates are added or saved.
                        if (selectedPackages.contains(item.packageName)) {
                            return;
                        }
                        appList.add(item);
                        selectedPackages.add(item.packageName);
                        saveLockScreenApps();
                        adapter.notifyDataSetChanged();
                    }
                });

                dialog.show();

            }
        });

    }
}
