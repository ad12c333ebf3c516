/*
 * Shows a panel that lists the apps able to handle an intent, six per grid row, and reports the
 * chosen app to an ItemList callback as an AppCache.PreferEntry. A caller runs initViews once to
 * inflate the layout and create the adapter, then calls showForIntent. That call may answer at
 * once with a saved default, a single candidate or no candidate and return false; otherwise it
 * fills the ApkAdapter and makes the widget visible. Item clicks, background clicks and dismiss()
 * clear the adapter and notify the DismissListener2, while long clicks pin or unpin an app in
 * FixedAppStore. The shared "defaultContentUri" setting chooses between content and file URIs and
 * is applied whenever apps are queried.
 */
package com.galnono.android.widget;

import app.util2.AndroidVersion;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import callback.BackHandler;
import callback.DismissListener;
import callback.DismissListener2;
import callback.ItemList;

import app.config.FixedAppStore;
import app.model.FloatWindowManager;
import app.model.ListPopup;
import app.model.TaskContext;
import app.model.WindowContent;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.AppCache;
import app.util2.FileTypes;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ToastUtils;
import app.util2.ViewDimens;
import app.view.ExitListener;
import image.ImageLoader;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.theme.nightmode.NightModeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class SelectApkWidget extends FrameLayout implements DismissListener, BackHandler, WindowContent {
    /**
     * Cell and icon sizes in pixels; half their difference becomes the margin around each icon, so
     * 56dp and 40dp give an 8dp margin on each side.
     */
    public static final int ITEM_SIZE = ViewDimens.dpToPx(56);
    public static final int ICON_SIZE = ViewDimens.dpToPx(40);


    /**
     * Caches the views of one grid cell inflated from select_apk_widget_item; fixedIcon is shown
     * only for apps pinned in FixedAppStore.
     */
    class ApkViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public ImageView icon;
        public TextView label;
        public ImageView fixedIcon;

        public ApkViewHolder(View item) {
            super(item);
            rootView = item;
            icon = item.findViewById(R.id.foo_widget_selectapk_apks_item_img);
            label = item.findViewById(R.id.foo_widget_selectapk_apks_item_text);
            fixedIcon = item.findViewById(R.id.foo_widget_selectapk_fixed_icon);

        }
    }

    RecyclerView apksList;
    ImageView checkIcon;
    LinearLayout apksContainer;
    PackageManager packageManager;
    LinearLayout checkContainer = null;
    protected boolean roundIcons = false;
    protected boolean bmpInside = false;
    LinearLayout titleBar;
    Intent intent = null;
    /**
     * Flipped by the checkbox row; when true, a clicked app overwrites any preference already
     * stored under defaultApkKey.
     */
    boolean defaultChecked = false;
    /**
     * Set on the first initViews call so later calls return without inflating the layout again or
     * attaching duplicate listeners.
     */
    boolean shown = false;
    TextView titleText = null;
    /**
     * Url or data string of the current selectMode request; passed back to the callback on click,
     * then reset to null.
     */
    String currentUrl = null;
    ApkAdapter adapter;
    ViewGroup contentView;

    /**
     * Preference key the chosen app is stored under; showForIntent computes it only when none is
     * set, and showApps clears it whenever the checkbox row is hidden.
     */
    String defaultApkKey = null;
    protected boolean rememberChoice = true;
    protected boolean showTitleBar = true;
    ItemList callback = null;
    /**
     * Set for each request in showForIntent (7 for send intents) and passed to AppCache queries,
     * sorting and usage records.
     */
    public int queryFlags = 0;
    TextView uriChangeTitle;
    TextView uriChangeValue;
    LinearLayout uriChangeContainer;
    /**
     * The URI scheme row is shown only when this is true and the SDK is N or later; since the
     * default is true only below N, the row stays hidden unless setShowUriTitle(true) is called.
     */
    private boolean showUriTitle = AndroidVersion.getSdkInt() < Build.VERSION_CODES.N;
    private ItemList.Filter apkFilter = null;
    private ItemList.Sorter apkSorter = null;
    private boolean useDefault = false;

    /**
     * Makes equal labels distinct by appending "-" and a displayName. For each earlier item with a
     * non-null displayName, every later item with the same label but a different displayName is
     * renamed, and the earlier one is renamed too unless its label equals its displayName.
     * Example: two items labelled "Editor" with displayNames "A" and "B" become "Editor-A" and
     * "Editor-B". Errors are printed and swallowed, keeping the renames made so far.
     */
    private void fixDuplicateLabels(List<AppCache.AppItem> list) {
        try {
            if (list == null || list.size() < 2) {
                return;
            }
            for (int i = 0; i < list.size() - 1; i++) {
                AppCache.AppItem aj = list.get(i);
                boolean ajneedAdd = false;
                for (int j = i + 1; j < list.size(); j++) {
                    AppCache.AppItem aj2 = list.get(j);
                    if (aj.label.equals(aj2.label) && aj.displayName != null && !aj.displayName.equals(aj2.displayName)) {
                        aj2.label = aj2.label + "-" + aj2.displayName;
                        ajneedAdd = true;
                    }
                }
                if (ajneedAdd && !aj.label.equals(aj.displayName)) {
                    String fix  = aj.label + "-" + (aj.displayName!=null?aj.displayName:aj.packageName);
                    LogUtil.logError("FVSelectAPKWidget","fix label " + fix + ", " + aj.label);
                    aj.label = fix;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges view and edit handlers for url and type. Each edit activity not already in the view
     * list (same package and activity, ignoring case) is appended, and the first item matching
     * entry's pkg and cls gets favorite set.
     */
    private List<AppCache.AppItem> queryApps(String url, AppCache.PreferEntry entry, String type, int queryFlags) {
        List<AppCache.AppItem> appItemsView = AppCache.getViewActivities(context, url, type);
        List<AppCache.AppItem> appItemsEdit = AppCache.getEditActivities(context, url, type);
        // Both sizes are taken before any append, so the inner scan covers only the original view
        // items and never edit items appended in earlier passes.
        int sizeEdit = appItemsEdit.size();
        int sizeView = appItemsView.size();
        boolean addPriority = false;
        for (int i = 0; i < sizeEdit; i++) {
            AppCache.AppItem aj = appItemsEdit.get(i);
            if (aj == null) {
                continue;
            }
            boolean added = false;
            for (int j = 0; j < sizeView; j++) {
                AppCache.AppItem aj2 = appItemsView.get(j);
                if (aj2 == null) {
                    continue;
                }

                // addPriority stops marking after the first match, so at most one item becomes
                // favorite even if the preferred activity appears more than once.
                if (!addPriority && entry != null) {
                    if (aj2.packageName.equalsIgnoreCase(entry.pkg) && aj2.activityName.equalsIgnoreCase(entry.cls)) {
                        aj2.favorite = true;
                        addPriority = true;
                    }
                }
                if (aj2.packageName.equalsIgnoreCase(aj.packageName) && aj2.activityName.equalsIgnoreCase(aj.activityName)) {
                    added = true;
                    break;
                }
            }
            if (!added) {
                if (!addPriority && entry != null) {
                    if (aj.packageName.equalsIgnoreCase(entry.pkg) && aj.activityName.equalsIgnoreCase(entry.cls)) {
                        aj.favorite = true;
                        addPriority = true;
                    }
                }
                appItemsView.add(aj);
            }
        }
        // With no edit handlers the merge loop never runs, so the view list is scanned here only
        // to mark the preferred entry.
        if (sizeEdit == 0) {
            for (int i = 0; i < sizeView; i++) {
                AppCache.AppItem aj = appItemsView.get(i);
                if (aj == null) {
                    continue;
                }
                if (!addPriority && entry != null) {
                    if (aj.packageName.equalsIgnoreCase(entry.pkg) && aj.activityName.equalsIgnoreCase(entry.cls)) {
                        aj.favorite = true;
                        addPriority = true;
                    }
                }
            }
        }
        // AppCache.sortMode is a static switch read during the sort; it is reset to 0 afterwards
        // so the flags affect only this sort. A failing sort leaves the merge order.
        AppCache.sortMode = queryFlags;
        try {
            Collections.sort(appItemsView);
        } catch (Exception e) {

        }
        AppCache.sortMode = 0;
        return appItemsView;
    }

    /**
     * Re-queries the handlers using the intent saved by showForIntent after the URI scheme setting
     * changes; send intents keep the current list. The new list goes to the adapter without the
     * filter, label fixing, apkSorter or pinned ordering that showForIntent applies.
     */
    private void reloadApps() {
        if (intent == null) {
            return;
        }
        AppSettings2 appSettings = AppSettings2.getInstance();
        // extraFile is the inverse of the content-URI setting, whose default is true from Android
        // N on, and is the flag given to AndroidUtils.fixFileUris before querying.
        boolean extraFile = !appSettings.getBoolean("defaultContentUri", AndroidVersion.getSdkInt() >= Build.VERSION_CODES.N);
        AndroidUtils.fixFileUris(intent, extraFile);
        List<AppCache.AppItem> appItems = null;
        if (!AndroidUtils.isSendIntent(intent)) {
            String url = intent.getStringExtra("url");
            if (AndroidUtils.isEmpty(url)) {
                appItems = AppCache.queryIntent(context, intent, queryFlags);
            } else {
                appItems = queryApps(url, null, intent.getType(), queryFlags);
            }
            Boolean excludeFVBrowser = intent.getBooleanExtra("excludeFVBrowser", false);
            // Removes every item from this app's own package, restarting the scan at index 0 after
            // each removal (i = -1, then i++). The check for more than one item is made only
            // before the loop starts.
            if (excludeFVBrowser && appItems.size() > 1) {
                String pkg = FooApp.context.getPackageName();
                for (int i = 0; i < appItems.size(); i++) {
                    AppCache.AppItem aj = appItems.get(i);
                    if (aj != null && aj.packageName.equalsIgnoreCase(pkg)) {
                        appItems.remove(i);
                        i = -1;
                    }
                }
            }
            adapter.setItems(appItems);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Loads the list into the adapter and shows the widget. forcedVisable shows the set-default
     * checkbox row; otherwise the row is hidden and currentUrl and defaultApkKey are cleared, so a
     * later click stores no preference and passes a null url.
     */
    private void showApps(List<AppCache.AppItem> list, ItemList callback, String title, boolean forcedVisable) {
        this.callback = callback;
        adapter.setItems(list);
        if (!forcedVisable) {
            checkContainer.setVisibility(View.GONE);
            currentUrl = null;
            defaultApkKey = null;
        } else {
            checkContainer.setVisibility(View.VISIBLE);
        }

        if (!AndroidUtils.isEmpty(title)) {
            titleText.setText(title);
            titleText.setVisibility(View.VISIBLE);
        } else
            titleText.setVisibility(View.GONE);

        setVisibility(View.VISIBLE);
        boolean show = false;
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.N) {
            show = true;
        }
        if (!showUriTitle) {
            show = false;
        }
        AndroidUtils.setVisibilitySafe(uriChangeTitle, show ? View.VISIBLE : View.GONE);
        AndroidUtils.setVisibilitySafe(uriChangeContainer, show ? View.VISIBLE : View.GONE);
        AndroidUtils.setVisibilitySafe(titleBar, showTitleBar ? View.VISIBLE : View.GONE);

        // When a WebWidgetHelper exists, its drawer is closed and refreshPending is set, so later
        // click dismissals close the drawer again.
        if (FooApp.WebWidgetHelper != null) {
            refreshPending = true;
            FooApp.WebWidgetHelper.closeDrawer();
        }
    }

    /**
     * Sorts the list in place by queryFlags, then moves each item whose key matches a pinned entry
     * to the front, in the order FixedAppStore visits the pins. Example: with pins visited as X
     * then Y and a sorted list [A, Y, X], X goes to index 0, giving [X, A, Y]; then Y goes to
     * index 1, giving [X, Y, A].
     */
    private void prioritizeApps(List<AppCache.AppItem> allApps) {
        if (allApps == null) {
            return;
        }
        AppCache.sortList(allApps, queryFlags);
        // Fixed apps are moved to the front in visiting order
        final int[] index = {0};
        // index is a one-element array so the anonymous visitor can advance the insertion point
        // across visits.
        FixedAppStore.forEachFixed(new FixedAppStore.FixedAppVisitor() {
            @Override
            public boolean visit(int pos, String pkgKey) {
                for (int i = 0; i < allApps.size(); i++) {
                    AppCache.AppItem ref = allApps.get(i);
                    if (pkgKey.equalsIgnoreCase(ref.getKey())) {
                        allApps.remove(i);
                        allApps.add(index[0], ref);
                        index[0]++;
                    }
                }
                return true;
            }
        });
    }

    @Override
    public boolean isBackHandled() {
        return false;
    }

    /**
     * Sizes the grid to show up to skipAppCount rows, capped so the title height, the list and,
     * when forcedVisable, a second title height fit in ten sixteenths of windowHeight. Example at
     * one pixel per dp: windowHeight 1600 gives a cap of 1000. Three rows give 3*84+2 = 254, and
     * 56+254+56 = 366 fits, so the list gets 254 px. Twenty rows give 1682, so the list gets
     * 1000-56-56 = 888 px.
     */
    public void adjustHeight(int windowHeight, int skipAppCount, boolean forcedVisable) {
        int maxHeight = windowHeight * 10 / 16;
        final int titleHeight = ViewDimens.toPixels(context, 56);
        final int ItemHeight = ViewDimens.toPixels(context, 84);

        int appListHeight = Math.min(skipAppCount, adapter.getRowCount()) * ItemHeight + ViewDimens.dpToPx(2);
        if (titleHeight + appListHeight + (forcedVisable ? titleHeight : 0) <= maxHeight) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) apksList.getLayoutParams();
            params.height = appListHeight;
            apksContainer.updateViewLayout(apksList, params);
        } else {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) apksList.getLayoutParams();
            params.height = maxHeight - titleHeight - (forcedVisable ? titleHeight : 0);
            apksContainer.updateViewLayout(apksList, params);
        }
    }


    /**
     * Holds the current app list and its row count for the grid. Each bound cell stores its
     * adapter position as its tag, which the shared click listeners read back.
     */
    class ApkAdapter extends RecyclerView.Adapter<ApkViewHolder> {
        List<AppCache.AppItem> items = null;
        View headerView = null;
        private int[] columnCounts = new int[2];
        /**
         * Number of six-column rows needed for items; kept in step by setItems and read by
         * adjustHeight.
         */
        private int rowCount = 0;

        public ApkAdapter() {
        }

        /**
         * Returns null while no list is set; otherwise pos must be a valid index into the current
         * list.
         */
        AppCache.AppItem getItem(int pos) {
            if (items == null) {
                return null;
            }
            return items.get(pos);
        }

        List<AppCache.AppItem> getItems() {
            return items;
        }

        public int getRowCount() {
            return rowCount;
        }

        /**
         * Fills a cell from the item at position: background, pin marker, label and icon. It then
         * stores position as the tag both click listeners read. Any exception, such as a null
         * item, leaves the cell partly bound and is not reported.
         */
        public void bindItem(ApkViewHolder itemViewHolder, int position) {
            try {
                ImageView imageView = itemViewHolder.icon;
                TextView textView = itemViewHolder.label;
                AppCache.AppItem item = getItem(position);
                itemViewHolder.rootView.setBackgroundResource(R.drawable.click_bg);
                if (FixedAppStore.isFixed(item.packageName, item.activityName)) {
                    itemViewHolder.fixedIcon.setVisibility(View.VISIBLE);
                } else {
                    itemViewHolder.fixedIcon.setVisibility(View.GONE);
                }
                textView.setText(item.label);
                loadAppIcon(imageView, item);
                itemViewHolder.rootView.setTag(position);

                itemViewHolder.rootView.setOnClickListener(clickListener);
                itemViewHolder.rootView.setOnLongClickListener(longClickListener);
                ((CircleImageView) imageView).setImageMargin((ITEM_SIZE - ICON_SIZE) / 2);
            } catch (Exception e) {

            }
        }

        @Override
        public ApkViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The icon view is cast to CircleImageView here and in bindItem, so the item layout
            // must declare that class.
            View grid = ThemeLayoutInflater.from(context).inflate(R.layout.select_apk_widget_item, parent, false);
            ApkViewHolder holder = new ApkViewHolder(grid);
            // roundIcons gives the icon a theme-aware white background; bmpInside is passed
            // through to the icon view.
            if (roundIcons) {
                ((CircleImageView) holder.icon).setBgByTheme(true, Color.WHITE);
            }
            ((CircleImageView) holder.icon).setImageMargin((ITEM_SIZE - ICON_SIZE) / 2);
            ((CircleImageView) holder.icon).setBmpInside(bmpInside);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull ApkViewHolder holder, int position) {
            bindItem(holder, position);
        }

        /**
         * Replacing the list recomputes rowCount, and null empties the grid. Example: 13 items
         * give 13/6 = 2 full rows plus one partial row, so rowCount is 3.
         */
        public void setItems(List<AppCache.AppItem> items) {
            this.items = items;
            headerView = null;
            rowCount = 0;
            if (items != null) {
                // six apps per grid row
                rowCount = items.size() / 6 + (((items.size() % 6) != 0) ? 1 : 0);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            if (items == null) {
                return 0;
            }
            return items.size();
        }
    }

    /**
     * Context from the constructor, used for inflation, AppCache lookups and dimension conversion.
     */
    Context context;

    /**
     * Only stores the context. initViews must run before showForIntent, adjustHeight or
     * dismissAnimated, since the adapter and child views are created there.
     */
    public SelectApkWidget(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Toggles whether the pressed app is pinned in FixedAppStore and shows a toast for the new
     * state. It then reorders the current list so pinned apps lead and rebinds every cell; the
     * widget stays open.
     */
    OnLongClickListener longClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            try {
                int pos = (int) v.getTag();
                AppCache.AppItem item = adapter.getItem(pos);
                if (FixedAppStore.isFixed(item.packageName, item.activityName)) {
                    FixedAppStore.removeFixed(item.packageName, item.activityName);
                    ToastUtils.show(StringResources.app_remove_fixed, Toast.LENGTH_LONG);
                } else {
                    FixedAppStore.addFixed(item.packageName, item.activityName);
                    ToastUtils.show(StringResources.app_fixed, Toast.LENGTH_LONG);
                }
                prioritizeApps(adapter.getItems());
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    };

    OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The item is read before setItems(null) drops the list; after that the position would
            // no longer resolve.
            int pos = (int) v.getTag();
            AppCache.AppItem item = adapter.getItem(pos);
            setVisibility(View.GONE);
            adapter.setItems(null);
            if (item != null) {
                // The entry's last argument is null when content URIs are in use and an empty
                // string otherwise.
                boolean flaged = AppSettings2.getInstance().getBoolean("defaultContentUri", AndroidVersion.getSdkInt() >= Build.VERSION_CODES.N);
                AppCache.PreferEntry entry = new AppCache.PreferEntry(defaultChecked ? "" : "", item.packageName, item.activityName, item.category, flaged ? null : "");
                // selected is set only on the extra copy added in showForIntent, so choosing that
                // copy reaches the callback as entry.checked.
                entry.checked = item.selected;
                // A preference is written under defaultApkKey only when the checkbox is ticked or
                // no preference is stored yet.
                if (defaultApkKey != null) {
                    AppCache.PreferEntry pref = AppCache.getPref(context, defaultApkKey);
                    if (defaultChecked || pref == null) {
                        AppCache.setPref(context, defaultApkKey, entry);
                    }
                }
                if (rememberChoice)
                    AppCache.recordUsage(item.packageName, item.activityName, queryFlags);
                // currentUrl is cleared after the callback so the next request does not reuse it.
                if (callback != null) {
                    callback.onSelect(currentUrl, entry);
                    currentUrl = null;
                }
                if (dismissListener != null)
                    dismissListener.onDismiss();

                if (refreshPending) {
                    FooApp.WebWidgetHelper.closeDrawer();
                }
            }
        }
    };
    /**
     * Set by showApps when a WebWidgetHelper is present; while true, item and background clicks
     * also close its drawer. Nothing in this class resets it.
     */
    public boolean refreshPending = false;

    public View getContentView() {
        return contentView;
    }

    /**
     * Builds the views on the first call only. With inDrawer, the layout is inflated into a
     * NightModeView added to this frame; otherwise it is inflated straight into this frame and its
     * container becomes contentView. reverseLayout flips the grid, and forceColor skips the
     * black_80 background.
     */
    public void initViews(boolean reverseLayout, boolean forceColor, boolean forcedVisable, boolean inDrawer) {
        if (shown)
            return;
        shown = true;

        // From Android N on, a stored false for defaultContentUri is reset to true, so each new
        // widget starts with content URIs.
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.N && !AppSettings2.getInstance().getBoolean("defaultContentUri", true)) {
            AppSettings2.getInstance().setBooleanPref("defaultContentUri", true);
        }
        if (!forceColor) {
            setBackgroundColor(ResourceUtil.getColor2(R.color.black_80));
        }

        if (inDrawer) {
            contentView = new NightModeView(getContext()) {

                @Override
                protected boolean isDirectColorMode() {
                    return true;
                }

                @Override
                protected int getCurrentNightModeColor() {
                    return FooApp.WebWidgetHelper.getColumnCount(false);
                }
            };

            ThemeLayoutInflater.from(context).inflate(R.layout.select_apk_widget, contentView);
            LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // forcedVisable anchors the panel to the top of the frame; otherwise it sits at the
            // bottom.
            lp.gravity = forcedVisable ? Gravity.TOP : Gravity.BOTTOM;

            addView(contentView, lp);

            apksContainer = findViewById(R.id.foo_widget_selectapk_apks_container);
        } else {
            ThemeLayoutInflater.from(context).inflate(R.layout.select_apk_widget, this);

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) findViewById(R.id.foo_widget_selectapk_apks_container).getLayoutParams();
            lp.gravity = forcedVisable ? Gravity.TOP : Gravity.BOTTOM;

            apksContainer = findViewById(R.id.foo_widget_selectapk_apks_container);
            contentView = apksContainer;
            apksContainer.setTag(StoragePaths.marker);
        }

        checkIcon = findViewById(R.id.foo_widget_selectapk_set_default);
        apksList = findViewById(R.id.foo_widget_selectapk_apks);
        checkContainer = findViewById(R.id.foo_widget_selectapk_check_container);
        // Flips defaultChecked and swaps the checkbox drawable to match; the flag is read when an
        // app is clicked.
        checkContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                defaultChecked = !defaultChecked;
                if (defaultChecked)
                    checkIcon.setImageResource(R.drawable.checkbox_selected);
                else
                    checkIcon.setImageResource(R.drawable.checkbox_unselected);
            }
        });

        // A click on the area around the panel dismisses it: it clears the grid, hides the widget,
        // notifies the listener and closes the drawer when refreshPending is set.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.setItems(null);
                setVisibility(View.GONE);
                if (dismissListener != null)
                    dismissListener.onDismiss();
                if (refreshPending) {
                    FooApp.WebWidgetHelper.closeDrawer();
                }
            }
        });
        packageManager = context.getPackageManager();
        adapter = new ApkAdapter();
        apksList.setAdapter(adapter);
        // GridLayoutManager extends LinearLayoutManager, so setReverseLayout applies; the six
        // columns match the row arithmetic in ApkAdapter.setItems.
        LinearLayoutManager layoutManager = new GridLayoutManager(FooApp.context, 6);
        layoutManager.setReverseLayout(reverseLayout);
        apksList.setLayoutManager(layoutManager);

        // swallow clicks so they don't reach the dismissing background
        apksContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        titleText = findViewById(R.id.foo_widget_selectapk_apks_title);

        uriChangeTitle = findViewById(R.id.foo_widget_selectapk_apks_uri_change_title);
        uriChangeValue = findViewById(R.id.foo_widget_selectapk_apks_uri_change_value);
        uriChangeContainer = findViewById(R.id.foo_widget_selectapk_apks_uri_change_container);
        titleBar = findViewById(R.id.foo_widget_selectapk_title_bar);
        // The label starts with the scheme currently in effect, using the same SDK-based default
        // as the rest of the class.
        boolean flaged = AppSettings2.getInstance().getBoolean("defaultContentUri", AndroidVersion.getSdkInt() >= Build.VERSION_CODES.N);
        if (flaged) {
            uriChangeValue.setText(ResourceUtil.getString(StringResources.intent_uri_content_type));
        } else {
            uriChangeValue.setText(ResourceUtil.getString(StringResources.intent_uri_file_type));
        }

        // Opens a popup with content and file choices through the window's TaskContext; nothing
        // opens when FloatWindowManager finds no creator for this widget. Each choice returns
        // early if it is already active; otherwise it stores the setting, updates the label and
        // re-queries through reloadApps.
        uriChangeContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                TaskContext creator = FloatWindowManager.getUICreatorOf(SelectApkWidget.this);
                if (creator != null) {
                    ListPopup popup = creator.create(FooApp.context);
                    List<PluginMenuItem> menuItems = new ArrayList<>();
                    menuItems.add(new PluginMenuItem(ResourceUtil.getString(StringResources.intent_uri_content_type), new PluginMenuItem.ActionCallback() {
                        @Override
                        public void onAction(View view, String id) {
                            boolean flaged = AppSettings2.getInstance().getBoolean("defaultContentUri", AndroidVersion.getSdkInt() >= Build.VERSION_CODES.N);
                            if (flaged) {
                                return;
                            }
                            AppSettings2.getInstance().setBooleanPref("defaultContentUri", true);
                            uriChangeValue.setText(ResourceUtil.getString(StringResources.intent_uri_content_type));
                            reloadApps();
                        }
                    }).setDesc("content://"));

                    menuItems.add(new PluginMenuItem(ResourceUtil.getString(StringResources.intent_uri_file_type), new PluginMenuItem.ActionCallback() {
                        @Override
                        public void onAction(View view, String id) {
                            boolean flaged = AppSettings2.getInstance().getBoolean("defaultContentUri", AndroidVersion.getSdkInt() >= Build.VERSION_CODES.N);
                            if (!flaged) {
                                return;
                            }
                            AppSettings2.getInstance().setBooleanPref("defaultContentUri", false);
                            uriChangeValue.setText(ResourceUtil.getString(StringResources.intent_uri_file_type));
                            reloadApps();
                        }
                    }).setDesc("file://"));
                    popup.setItems(menuItems);
                    popup.showAt(uriChangeContainer);
                }
            }
        });
    }

    protected void loadAppIcon(ImageView imageView, AppCache.AppItem item) {
        try {
            if (AndroidUtils.isEmpty(item.activityName)) {
                ImageLoader.displayImageWithOptions(item.sourceDir, imageView, ImageLoader.getDisplayOptions());
                return;
            }
            ImageLoader.displayImageWithOptions("app://" + item.getKey(), imageView, ImageLoader.getDisplayOptions());
        } catch (Exception e) {
        }
    }

    /**
     * Resolves the intent to candidate apps and either answers the callback directly and returns
     * false, or shows the picker and returns true. In selectMode, a stored preference with an
     * empty type answers at once unless forcedVisable is set; in that case the panel instead shows
     * the default app's icon and a button to clear it.
     */
    public boolean showForIntent(Intent intent, ItemList callback, boolean selectMode, String title, boolean forcedVisable) {
        // An intent without an action is treated as a view request.
        if (AndroidUtils.isEmpty(intent.getAction())) {
            intent.setAction(Intent.ACTION_VIEW);
        }
        String url = intent.getStringExtra("url");
        boolean excludeFVBrowser = intent.getBooleanExtra("excludeFVBrowser", false);
        AppCache.PreferEntry entry = null;
        useDefault = selectMode;
        if (selectMode) {
            String schema = url;
            // The preference key and currentUrl come from the url extra or, when that is empty,
            // from the intent data.
            if (AndroidUtils.isEmpty(url) && intent.getData() != null) {
                schema = intent.getData().toString();
            }
            currentUrl = schema;
            // A key preset through setDefaultApkKey takes precedence over one computed here.
            if (defaultApkKey == null) {
                defaultApkKey = AppCache.getPreferKey(intent, schema);
            }


            entry = AppCache.getPref(this.context, defaultApkKey);
            if (entry != null && "".equalsIgnoreCase(entry.type)) {
                if (!forcedVisable) {
                    // With excludeFVBrowser set, a saved default that points at this app is
                    // ignored and the picker is built instead.
                    if (!excludeFVBrowser || !entry.pkg.equalsIgnoreCase(FooApp.context.getPackageName())) {
                        if (callback != null) {
                            // URIs are rewritten using the stored entry's own flag rather than the
                            // global setting before the entry is handed back.
                            AndroidUtils.fixFileUris(intent, entry.isFlagged());
                            callback.onSelect(currentUrl, entry);
                        }
                        return false;
                    }
                } else {
                    View clearDefaultView = findViewById(R.id.iv_clear_default);
                    ImageView defaultAppIcon = findViewById(R.id.iv_default_app_icon);
                    clearDefaultView.setVisibility(View.VISIBLE);
                    // Clearing removes the stored preference and hides both default controls; the
                    // list stays open.
                    clearDefaultView.setOnClickListener(v -> {
                        AppCache.setPref(context, defaultApkKey, null);
                        ToastUtils.show(ResourceUtil.getString(StringResources.setting_clear_default_app) + StoragePaths.separator + ResourceUtil.getString(StringResources.task_success), Toast.LENGTH_LONG);
                        clearDefaultView.setVisibility(View.GONE);
                        defaultAppIcon.setVisibility(View.GONE);
                    });
                    defaultAppIcon.setVisibility(View.VISIBLE);
                    String iconUrl = "app://" + AndroidUtils.joinWithComma(entry.pkg, entry.cls);
                    ImageLoader.displayImageWithOptions(iconUrl, defaultAppIcon, ImageLoader.getDisplayOptions());
                }
            }
        }
        this.callback = callback;
        this.intent = intent;
        if (AndroidUtils.isSendIntent(intent)) {
            queryFlags = 7;
        } else if (!AndroidUtils.isEmpty(url)) {
            queryFlags = AndroidUtils.getLinkType(url);
        } else {
            queryFlags = 0;
        }

        List<AppCache.AppItem> list = new ArrayList<>();
        List<AppCache.AppItem> candidates;
        boolean flaged = AppSettings2.getInstance().getBoolean("defaultContentUri", AndroidVersion.getSdkInt() >= Build.VERSION_CODES.N);
        AndroidUtils.fixFileUris(intent, !flaged);
        // APK urls and intents without a url go through the generic intent query; other urls merge
        // view and edit handlers, with entry marking the stored favourite.
        if (!AndroidUtils.isEmpty(url) && !FileTypes.isApkFile(url)) {
            candidates = queryApps(url, entry, intent.getType(), queryFlags);
        } else {
            candidates = AppCache.queryIntent(context, intent, queryFlags);
        }
        if (apkFilter != null) {
            for (AppCache.AppItem item : candidates) {
                if (apkFilter.accept(item)) {
                    list.add(item);
                }
            }
        } else {
            // Without a filter, list is the candidate list itself, so the steps below edit it in
            // place.
            list = candidates;
        }

        fixDuplicateLabels(list);

        // Uses the same restart-after-removal scan as reloadApps, run after filtering and label
        // fixing.
        if (excludeFVBrowser && list.size() > 1) {
            String pkg = FooApp.context.getPackageName();
            for (int i = 0; i < list.size(); i++) {
                AppCache.AppItem aj = list.get(i);
                if (aj != null && aj.packageName.equalsIgnoreCase(pkg)) {
                    list.remove(i);
                    i = -1;
                }
            }
        }

        // The sorter may return a different list; the size checks below use whatever it returns.
        if (apkSorter != null) {
            list = apkSorter.sort(list);
        }

        // A single candidate is reported with a new entry and no picker; the url passed back is
        // the raw extra rather than currentUrl.
        if (list.size() == 1) {
            if (callback != null) {
                AppCache.AppItem item = list.get(0);
                if (item != null) {
                    callback.onSelect(url, new AppCache.PreferEntry("", item.packageName, item.activityName, item.category, null));
                }
            }
            return false;
        }
        // An empty result is reported as onSelect(null, null), again without showing anything.
        if (list.size() == 0) {
            if (callback != null) {
                callback.onSelect(null, null);
            }
            return false;
        }
        // Pinned apps are moved to the front only for lists that will be displayed.
        prioritizeApps(list);

        String intentType = intent.getType();
        if (FileTypes.isImageFile(url) || FileTypes.isVideoFile(url)
                || (intentType != null && (intentType.startsWith("image/") || intentType.startsWith("video/")))) {
            // add a second, flagged copy of WeChat's image share entry right after it
            for (int i = 0; i < list.size(); i++) {
                AppCache.AppItem item = list.get(i);
                if (item.packageName.equalsIgnoreCase("com.tencent.mm")
                        && "com.tencent.mm.ui.tools.ShareImgUI".equalsIgnoreCase(item.activityName)) {
                    // The copy has selected set and "(API)" appended to its label; the loop stops
                    // after the first match, so at most one copy is added.
                    AppCache.AppItem copy = new AppCache.AppItem(item);
                    copy.selected = true;
                    copy.label += "(API)";
                    list.add(i + 1, copy);
                    break;
                }
            }
        }

        // selectMode decides whether the set-default checkbox row is shown.
        showApps(list, callback, title, selectMode);
        return true;
    }

    /**
     * Notified on each dismissal path: item click, background click and dismiss().
     */
    DismissListener2 dismissListener = null;

    @Override
    public void dismiss() {
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
        try {
            if (adapter != null) {
                adapter.setItems(null);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Takes effect on the next showApps call, which sets the URI row's visibility.
     */
    public void setShowUriTitle(boolean showUriTitle) {
        this.showUriTitle = showUriTitle;
    }

    /**
     * Animates contentView's vertical offset from its own full height to zero over 200 ms with
     * deceleration, then runs callback, if any, when the animation ends.
     */
    public void dismissAnimated(final Runnable callback) {
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (callback != null)
                    callback.run();
            }
        });
        translateAnimation.setDuration(200);
        translateAnimation.setInterpolator(new DecelerateInterpolator());
        contentView.startAnimation(translateAnimation);
        // While the helper is locked, the background alpha rises from 0 to 128 in step with the
        // slide. The final value 128 shifted left 24 bits is 0x80000000, black at about half
        // opacity.
        if (FooApp.WebWidgetHelper != null && FooApp.WebWidgetHelper.isLocked()) {
            ValueAnimator anim = ValueAnimator.ofInt(0, 128);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int currentValue = (Integer) valueAnimator.getAnimatedValue();
                    setBackgroundColor(currentValue << 24);
                }
            });
            anim.setDuration(200);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.start();
        }
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Used only in showForIntent; null keeps every candidate.
     */
    public void setApkFilter(ItemList.Filter filter) {
        this.apkFilter = filter;
    }

    /**
     * The sorter may return a new list; null skips this step.
     */
    public void setApkSorter(ItemList.Sorter apkSorter) {
        this.apkSorter = apkSorter;
    }

    /**
     * A preset key lasts until showApps runs with forcedVisable false, which clears it.
     */
    public void setDefaultApkKey(String defaultApkKey) {
        this.defaultApkKey = defaultApkKey;
    }

    public void setOnDismissListener(DismissListener2 dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * Accepts the listener and ignores it.
     */
    public void setOnExitListener(ExitListener exitListener) {

    }

    @Override
    public void onConfigurationChanged2(Configuration newConfig, boolean largeChange) {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public boolean handleBack() {
        return false;
    }
}
