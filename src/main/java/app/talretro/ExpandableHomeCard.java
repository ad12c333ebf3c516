/*
 * Shows a home-page card of up to 15 shortcut tiles in three rows of five, filled from a list
 * chosen by the card type. getView inflates the layout once and binds the per-slot view arrays, so
 * it must run before load, which calls refreshItems to copy the current source list into those
 * slots. Clicks go to ShortcutClickListener, and launchItem is reached from LaunchRunnable. A long
 * press opens a ChoiceDialog whose options depend on the resolved plugin item. Hide removes the
 * item from the same list this card reads, then redraws the card.
 */
package app.talretro;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.plugin.action.GroupPlugin;
import bookmark.ui.HistoryPage;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.modules.autotask.WorkflowItemAdapter;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.widget.FVWebWidget;
import app.config.QuickAccessManager;
import app.config.ShortcutGroupCache;
import homewidget.SysWidgetPlugin;
import image.FormatIconCache;
import image.ImageLoader;
import app.item.FileItem2;
import app.items.BookmarkItem;
import app.items.PathItem;
import app.items.Shortcut;
import app.items.ShortcutItem;
import app.items.WidgetShortcut;
import keyword.dialog.KeywordPlugin;
import app.model.FloatWindowManager;
import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import app.util2.TypedMap;
import app.util2.ViewDimens;
import workflow.TaskUtils;
import workflow.WorkflowManager;
import workflow.WorkflowManager2;
import workflow2.Workflow;
import app.workflow.WorkflowPlugin;

import java.util.ArrayList;
import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class ExpandableHomeCard implements TalreTroViewHelper.PluginPageView {

    /**
     * Upper bound on tiles drawn by refreshItems. 15 matches the array sizes and three rows of
     * five; the constructor lowers it to 5 for type 41, so only the first row can ever fill.
     */
    private int maxItems = 15;

    private View rootView;

    /**
     * Shown instead of contentView when the source list is empty; the three row views are toggled
     * so the card grows one row per five items.
     */
    private TextView emptyView;
    private View contentView;
    private View row1View;
    private View row2View;
    private View row3View;

    /**
     * Parallel per-slot arrays: index i of each one belongs to the same tile. They stay null until
     * getView binds them from the layout ids.
     */
    private View[] itemViews = new View[15];
    private CircleImageView[] itemIcons = new CircleImageView[15];
    private TextView[] itemTitles = new TextView[15];
    private ImageView[] itemBadges = new ImageView[15];

    /**
     * Selects the source list in refreshItems (31, 41 or 51) and the list the Hide action edits;
     * any other value leaves the card empty.
     */
    private int cardType;
    /**
     * Read only for type 51, where GroupPlugin.toGroupName turns it into the group name for both
     * lookup and saving.
     */
    private String filterKey;
    private Context context;

    public ExpandableHomeCard(Context context, int type) {
        this.context = context;
        this.cardType = type;
        if (type == 41)
            maxItems = 5;
    }


    /**
     * Rebuilds every slot up to maxItems from a fresh copy of the source list. Used slots are
     * rewired and shown, and unused slots go INVISIBLE. Example: 7 items with maxItems 15 gives
     * slots 0-6 visible, 7-14 invisible, row 2 visible and row 3 gone.
     */
    private void refreshItems() {
        List<Shortcut> allItems = new ArrayList<>();
        if (cardType == 31) {
            allItems.addAll(QuickAccessManager.quickAccessItems);
        } else if (cardType == 41) {
            allItems.addAll(QuickAccessManager.workflowItems);
        } else if (cardType == 51) {
            ShortcutGroupCache.Group group = ShortcutGroupCache.findGroup(GroupPlugin.toGroupName(filterKey));
            if (group != null && group.items != null) {
                allItems.addAll(group.items);
            }
        }
        // Example: type 41 with 8 workflow items gives min(5, 8) = 5, so the extra items are never
        // drawn.
        int itemCount = Math.min(maxItems, allItems.size());
        if (itemCount > 0) {

            // The loop stops at maxItems, not 15, so for type 41 slots 5-14 are never touched;
            // their rows stay hidden because itemCount is at most 5.
            for (int i = 0; i < maxItems; i++) {
                if (i < itemCount) {
                    Shortcut item = allItems.get(i);
                    // Each refresh sets new listeners bound to the current item, replacing those
                    // from the previous refresh.
                    itemViews[i].setOnClickListener(new ShortcutClickListener(this, item));
                    itemIcons[i].setEnableThemeBitmapBg(true);
                    // A non-zero sort order is passed as the theme background id; zero turns the
                    // themed background off, so reused slots never keep an old background.
                    int bgId = item.getSortOrder();
                    if (bgId != 0) {
                        itemIcons[i].setBgByTheme(true, bgId);
                    } else {
                        itemIcons[i].setBgByTheme(false, 0);
                    }
                    itemIcons[i].setImageBitmap(item.getBitmap());
                    // Action 32 items are looked up as workflows by title to choose the badge.
                    // hasMimeTypes shows the share icon. Otherwise enabled+autoStart gives foo_on,
                    // enabled alone gives task_stop, autoStart alone gives foo_off, and neither
                    // gives task_start.
                    if (item instanceof ShortcutItem && ((ShortcutItem) item).action == 32) {
                        Workflow task = WorkflowManager2.findWorkflow(((ShortcutItem) item).title);
                        itemBadges[i].setVisibility(View.VISIBLE);
                        if (task.hasMimeTypes()) {
                            itemBadges[i].setImageDrawable(ResourceUtil.getDrawable(R.drawable.toolbar_share));
                        } else {
                            if (TaskUtils.isTaskEnabled(task)) {
                                itemBadges[i].setImageDrawable(ResourceUtil.getDrawable(task.autoStart ? R.drawable.foo_on : R.drawable.task_stop));
                            } else {
                                itemBadges[i].setImageDrawable(ResourceUtil.getDrawable(task.autoStart ? R.drawable.foo_off : R.drawable.task_start));
                            }
                        }
                    } else {
                        // INVISIBLE, not GONE, so the badge still takes its layout space in tiles
                        // without one.
                        itemBadges[i].setVisibility(View.INVISIBLE);
                    }
                    // Title goes first so the bookmark branch below can replace an empty title
                    // with the path.
                    itemTitles[i].setText(item.getTitle());
                    // Bookmarks and paths turn the themed background back off and replace the
                    // bitmap set above with loadIcon's icon. This runs after setImageBitmap so
                    // loadIcon's image is the one left showing.
                    if (item instanceof BookmarkItem) {
                        itemIcons[i].setBgByTheme(false, 0);
                        if (TextUtils.isEmpty(((BookmarkItem) item).title)) {
                            itemTitles[i].setText(((BookmarkItem) item).path);
                        }
                        loadIcon(itemIcons[i], ((BookmarkItem) item).toBookmark());
                    } else if (item instanceof PathItem) {
                        itemIcons[i].setBgByTheme(false, 0);
                        loadIcon(itemIcons[i], ((PathItem) item).toFileItem());
                    }
                    itemViews[i].setVisibility(View.VISIBLE);
                    itemViews[i].setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // The plugin item comes from QuickAccessManager, with the widget
                            // lookup as a fallback for WidgetShortcut. It can stay null, and then
                            // the menu offers only Hide.
                            PluginBase.PluginItem pi = QuickAccessManager.toAppInfo(item);
                            if (pi == null && item instanceof WidgetShortcut) {
                                pi = SysWidgetPlugin.getWidgetItem(((WidgetShortcut) item).widgetId);
                            }
                            return showItemMenu(v, item, pi);
                        }
                    });
                } else {
                    itemViews[i].setVisibility(View.INVISIBLE);
                }
            }
            contentView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.INVISIBLE);
            // Row 1 is never toggled here. 1-5 items show row 1 only, 6-10 add row 2, and 11-15
            // add row 3.
            if (itemCount > 5) {
                row2View.setVisibility(View.VISIBLE);
                if (itemCount > 10) {
                    row3View.setVisibility(View.VISIBLE);
                } else {
                    row3View.setVisibility(View.GONE);
                }
            } else {
                row2View.setVisibility(View.GONE);
                row3View.setVisibility(View.GONE);
            }
        } else {
            // contentView is made INVISIBLE rather than GONE, so it keeps its layout space while
            // the empty view shows.
            row2View.setVisibility(View.GONE);
            row3View.setVisibility(View.GONE);
            contentView.setVisibility(View.INVISIBLE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Web items get a bitmap set at once: the bookmark's web icon, else FVWebWidget's cached icon,
     * else the default web drawable. Other items get their format icon, plus an ImageLoader
     * request only for image files.
     */
    public static void loadIcon(ImageView imageView, final FileItem2 item) {

        if ("web".equals(HistoryPage.getItemType(item))) {
            // Called before each direct bitmap so the view drops any earlier ImageLoader request
            // that could replace this icon.
            ImageLoader.cancelDisplay(imageView);
            String url = item.getLocation();
            // Only app.item.BookmarkItem has a stored web icon; other web items go straight to the
            // cache lookup.
            Bitmap bitmap = item instanceof app.item.BookmarkItem ? app.item.BookmarkItem.getWebIcon(url) : null;
            if (bitmap == null) {
                bitmap = FVWebWidget.getCachedIcon(url);
                if (bitmap == null)
                    bitmap = ResourceUtil.getBitmap(R.drawable.ic_history_web);
            }

            imageView.setImageBitmap(bitmap);
            return;
        }

        // The format icon is set first as a placeholder. Directories and non-image files cancel
        // pending loads so that icon stays; image files load by path, or by identifier when
        // getPathOrDefault falls back to it.
        imageView.setImageDrawable(FormatIconCache.getInstance().getEntryForFile(item).icon);
        if (item.isDirectory2()) {
            ImageLoader.cancelDisplay(imageView);
        } else if (FormatIconCache.getInstance().isImageFile(item)) {
            ImageLoader.displayImage(item.getPathOrDefault(item.getIdentifier()), imageView);
        } else {
            ImageLoader.cancelDisplay(imageView);
        }
    }

    /**
     * Action 32 shortcuts run or stop their workflow by title through runTask and return without
     * addTask. Action 15 sets animation flags and then falls through. All other shortcuts go
     * straight to WebWidgetHelper.addTask.
     */
    final void launchItem(Shortcut si, TaskContext context) {
        if (si instanceof ShortcutItem) {
            ShortcutItem item = (ShortcutItem) si;
            if (item.action == 32) {
                runTask(item.title, context);
                return;
            }
            if (item.action == 15) {
                FooApp.WebWidgetHelper.setAnimated(true, true);
            }
        }
        FooApp.WebWidgetHelper.addTask(si);
    }

    /**
     * Builds labels in a fixed order and shows them in a dialog. Example: a workflow that shows in
     * the launcher, is enabled and supports float windows gets Edit, Rename, Shortcut, Add to
     * homepage, Float, Hide, Delete, Share.
     */
    private boolean showItemMenu(View v, Shortcut item, PluginBase.PluginItem pi) {
        final ChoiceDialog dialog = new ChoiceDialog(FooApp.context, FloatWindowManager.getUICreatorOf(v));
        dialog.setShowRadio(false);
        final List<String> options = new ArrayList<>();
        final PluginBase.PluginItem pluginInfo = pi;
        // A one-element array, because the flag is assigned after declaration and the anonymous
        // listener can only capture effectively final locals.
        final boolean[] isWorkflow = new boolean[]{false};
        if (pi != null) {
            isWorkflow[0] = WorkflowPlugin.isWorkflowKey(pluginInfo.id);
            if (isWorkflow[0]) {
                options.add(ResourceUtil.getString(StringIds.action_edit));
                options.add(ResourceUtil.getString(StringIds.action_rename));
            } else if ("news".equals(pluginInfo.id) || "weather".equals(pluginInfo.id) || KeywordPlugin.isKeywordPlugin(pluginInfo.id)) {
                options.add(ResourceUtil.getString(StringIds.action_edit));
            }
            if (pi.showInLauncher) {
                options.add(ResourceUtil.getString(StringIds.shortcut));
            }
            if (pi.enabled) {
                options.add(ResourceUtil.getString(StringIds.add_to_homepage));
            }

            if (pi.supportsFloatWindow) {
                options.add(ResourceUtil.getString(StringIds.menu_float));
            }
        }
        // Hide is always offered, even when no plugin item was found.
        options.add(ResourceUtil.getString(StringIds.action_hide));
        if (isWorkflow[0]) {
            options.add(ResourceUtil.getString(StringIds.action_delete));
            options.add(ResourceUtil.getString(StringIds.action_share));
        }
        // -1 preselects nothing. Choices are dispatched by comparing label text, not index, so the
        // branches hold no matter which options were added.
        dialog.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int index) {
                dialog.dismiss();
                if (options.get(index).equals(ResourceUtil.getString(StringIds.action_rename))) {
                    // Rename, Delete and Share are added only for workflows, so pi is non-null
                    // here; stripping the workflow prefix from its id gives the name findWorkflow
                    // expects.
                    Workflow task = WorkflowManager2.findWorkflow(WorkflowPlugin.stripWorkflowPrefix(pi.id));
                    WorkflowItemAdapter.renameTask(task, FloatWindowManager.getUICreatorOf(v));
                } else if (options.get(index).equals(ResourceUtil.getString(StringIds.shortcut))) {
                    FooApp.WebWidgetHelper.setCurrentInfo(pi);
                } else if (options.get(index).equals(ResourceUtil.getString(StringIds.add_to_homepage))) {
                    // Enables the plugin item, then notifies the widget helper with code 201 and
                    // shows a success toast.
                    pi.setEnabled(true);
                    FooApp.WebWidgetHelper.setItemData(201, null);
                    ToastUtils.show(StringIds.task_success, Toast.LENGTH_LONG);
                } else if (options.get(index).equals(ResourceUtil.getString(StringIds.action_delete))) {
                    // Removal happens only in the confirm callback: the workflow first, then its
                    // plugin entry in the widget helper.
                    PluginBase.showDeleteConfirm(FloatWindowManager.getUICreatorOf(v), pluginInfo.label, new Runnable() {
                        @Override
                        public void run() {
                            WorkflowManager2.removeWorkflow(WorkflowPlugin.stripWorkflowPrefix(pi.id));
                            FooApp.WebWidgetHelper.removeItem(pluginInfo);
                            ToastUtils.show(StringIds.task_success, Toast.LENGTH_LONG);
                        }
                    });
                } else if (options.get(index).equals(ResourceUtil.getString(StringIds.action_hide))) {
                    // Edits the list this card type reads: the workflow list for 41, the filter
                    // group for 51 (removed, then saved under the same group name), otherwise
                    // quick access.
                    if (cardType == 41)
                        QuickAccessManager.updateWorkflow(item, false);
                    else if (cardType == 51) {
                        ShortcutGroupCache.removeItem(ShortcutGroupCache.findGroup(GroupPlugin.toGroupName(filterKey)), item, true);
                        ShortcutGroupCache.saveGroups(GroupPlugin.toGroupName(filterKey));
                    } else
                        QuickAccessManager.updateQuickAccess(item, false);
                    // Redraws at once so the hidden tile disappears from this card.
                    reloadItems(false);
                } else if (options.get(index).equals(ResourceUtil.getString(StringIds.action_share))) {
                    Workflow task = WorkflowManager2.findWorkflow(WorkflowPlugin.stripWorkflowPrefix(pi.id));
                    WorkflowItemAdapter.shareTask(task);
                } else if (options.get(index).equals(ResourceUtil.getString(StringIds.action_edit))) {
                    // Workflows open their own plugin with plugin_info set; the news, weather and
                    // keyword plugins go to editKeywords instead.
                    if(isWorkflow[0]) {
                        TypedMap values = new TypedMap();
                        values.putValue("plugin_info", pluginInfo);
                        FooApp.WebWidgetHelper.openPlugin(pluginInfo.getId(), values);
                    } else {
                        TalreTroViewHelper.editKeywords(pluginInfo,FloatWindowManager.getUICreatorOf(v));
                    }
                } else if (options.get(index).equals(ResourceUtil.getString(StringIds.menu_float))) {
                    TypedMap values = new TypedMap();
                    values.putValue("plugin_info", pluginInfo);
                    // Same plugin_info payload as Edit, plus a flag asking openPlugin for a new
                    // float window.
                    values.putValue("open_in_new_float_window", Boolean.TRUE);
                    FooApp.WebWidgetHelper.openPlugin(pluginInfo.id, values);
                }
            }
        });
        dialog.show();

        // end the touch sequence that triggered the long press
        MotionEvent event = MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0);
        v.getRootView().dispatchTouchEvent(event);
        event.recycle();
        // Returning true consumes the long click, so Android does not also perform a normal click
        // on the tile.
        return true;
    }

    /**
     * A running (enabled) task asks for confirmation and then cancels it. Otherwise the task
     * starts; autoStart tasks first pass through ensurePowerWhitelist, which receives the start
     * runnable, while others start at once.
     */
    private void runTask(final String name, TaskContext context) {
        final Workflow task = WorkflowManager2.findWorkflow(name);
        if (TaskUtils.isTaskEnabled(task)) {
            // The message joins the close label, the StoragePaths separator, the task label and a
            // question mark.
            final MessageDialog dialog = new MessageDialog(FooApp.context, ResourceUtil.getString(StringIds.button_confirm), ResourceUtil.getString(StringIds.action_close) + StoragePaths.separator + ResourceUtil.getString(StringIds.task) + "?", context);
            dialog.setDefaultNegativeButton();
            dialog.setPositiveButton(StringIds.action_close, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    WorkflowManager.getInstance().cancelByWorkflowInfo(task);
                }
            });
            dialog.show();
        } else {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    WorkflowManager.getInstance().startWorkflow(task, null);
                }
            };
            if (task.autoStart) {
                TaskUtils.ensurePowerWhitelist(task, context, runnable);
            } else {
                runnable.run();
            }
        }
    }


    /**
     * refreshItems is wrapped so any exception is printed, not thrown. A failure midway leaves
     * earlier slots updated and later ones as they were.
     */
    private void reloadItems(final boolean forceLoad) {
        try {
            refreshItems();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void hide() {

    }

    @Override
    public void setBottomInset(int bottomInset) {

    }

    /**
     * The data map is ignored; the card always redraws from the shared source lists. getView must
     * have run first so the slot arrays are bound.
     */
    @Override
    public void load(TypedMap data) {
        reloadItems(false);
    }

    @Override
    public LinearLayout.LayoutParams getLayoutParams() {
        // Full width, height wrapping the visible rows, centered, with a 12dp bottom margin
        // converted to pixels.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        params.bottomMargin = ViewDimens.dpToPx(12);
        return params;
    }

    @Override
    public View getView() {
        // Inflated lazily, only once, with no parent. Later calls return the same view, so
        // bindings made here and listeners set by refreshItems persist.
        if (rootView == null) {
            rootView = ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.home_list_expand_view, null);

            emptyView = rootView.findViewById(R.id.tv_empty_view);
            contentView = rootView.findViewById(R.id.v_list_content);
            row1View = rootView.findViewById(R.id.v_list_content_row1);
            row2View = rootView.findViewById(R.id.v_list_content_row2);
            row3View = rootView.findViewById(R.id.v_list_content_row3);

            // Slot k binds to the ids numbered k+1 in each of the four groups below. All 15 must
            // exist in the layout, since refreshItems uses every slot up to maxItems.
            itemViews[0] = rootView.findViewById(R.id.v_item1);
            itemViews[1] = rootView.findViewById(R.id.v_item2);
            itemViews[2] = rootView.findViewById(R.id.v_item3);
            itemViews[3] = rootView.findViewById(R.id.v_item4);
            itemViews[4] = rootView.findViewById(R.id.v_item5);
            itemViews[5] = rootView.findViewById(R.id.v_item6);
            itemViews[6] = rootView.findViewById(R.id.v_item7);
            itemViews[7] = rootView.findViewById(R.id.v_item8);
            itemViews[8] = rootView.findViewById(R.id.v_item9);
            itemViews[9] = rootView.findViewById(R.id.v_item10);
            itemViews[10] = rootView.findViewById(R.id.v_item11);
            itemViews[11] = rootView.findViewById(R.id.v_item12);
            itemViews[12] = rootView.findViewById(R.id.v_item13);
            itemViews[13] = rootView.findViewById(R.id.v_item14);
            itemViews[14] = rootView.findViewById(R.id.v_item15);

            itemIcons[0] = rootView.findViewById(R.id.detail_item_img1);
            itemIcons[1] = rootView.findViewById(R.id.detail_item_img2);
            itemIcons[2] = rootView.findViewById(R.id.detail_item_img3);
            itemIcons[3] = rootView.findViewById(R.id.detail_item_img4);
            itemIcons[4] = rootView.findViewById(R.id.detail_item_img5);
            itemIcons[5] = rootView.findViewById(R.id.detail_item_img6);
            itemIcons[6] = rootView.findViewById(R.id.detail_item_img7);
            itemIcons[7] = rootView.findViewById(R.id.detail_item_img8);
            itemIcons[8] = rootView.findViewById(R.id.detail_item_img9);
            itemIcons[9] = rootView.findViewById(R.id.detail_item_img10);
            itemIcons[10] = rootView.findViewById(R.id.detail_item_img11);
            itemIcons[11] = rootView.findViewById(R.id.detail_item_img12);
            itemIcons[12] = rootView.findViewById(R.id.detail_item_img13);
            itemIcons[13] = rootView.findViewById(R.id.detail_item_img14);
            itemIcons[14] = rootView.findViewById(R.id.detail_item_img15);

            itemTitles[0] = rootView.findViewById(R.id.tv_item1);
            itemTitles[1] = rootView.findViewById(R.id.tv_item2);
            itemTitles[2] = rootView.findViewById(R.id.tv_item3);
            itemTitles[3] = rootView.findViewById(R.id.tv_item4);
            itemTitles[4] = rootView.findViewById(R.id.tv_item5);
            itemTitles[5] = rootView.findViewById(R.id.tv_item6);
            itemTitles[6] = rootView.findViewById(R.id.tv_item7);
            itemTitles[7] = rootView.findViewById(R.id.tv_item8);
            itemTitles[8] = rootView.findViewById(R.id.tv_item9);
            itemTitles[9] = rootView.findViewById(R.id.tv_item10);
            itemTitles[10] = rootView.findViewById(R.id.tv_item11);
            itemTitles[11] = rootView.findViewById(R.id.tv_item12);
            itemTitles[12] = rootView.findViewById(R.id.tv_item13);
            itemTitles[13] = rootView.findViewById(R.id.tv_item14);
            itemTitles[14] = rootView.findViewById(R.id.tv_item15);

            itemBadges[0] = rootView.findViewById(R.id.iv_auto_1);
            itemBadges[1] = rootView.findViewById(R.id.iv_auto_2);
            itemBadges[2] = rootView.findViewById(R.id.iv_auto_3);
            itemBadges[3] = rootView.findViewById(R.id.iv_auto_4);
            itemBadges[4] = rootView.findViewById(R.id.iv_auto_5);
            itemBadges[5] = rootView.findViewById(R.id.iv_auto_6);
            itemBadges[6] = rootView.findViewById(R.id.iv_auto_7);
            itemBadges[7] = rootView.findViewById(R.id.iv_auto_8);
            itemBadges[8] = rootView.findViewById(R.id.iv_auto_9);
            itemBadges[9] = rootView.findViewById(R.id.iv_auto_10);
            itemBadges[10] = rootView.findViewById(R.id.iv_auto_11);
            itemBadges[11] = rootView.findViewById(R.id.iv_auto_12);
            itemBadges[12] = rootView.findViewById(R.id.iv_auto_13);
            itemBadges[13] = rootView.findViewById(R.id.iv_auto_14);
            itemBadges[14] = rootView.findViewById(R.id.iv_auto_15);
        }
        return rootView;
    }

    /**
     * Returns this for chaining after the constructor. Type 51 cards need it set before load,
     * because refreshItems and Hide both resolve the group from it.
     */
    public ExpandableHomeCard setFilterKey(String key) {
        this.filterKey = key;
        return this;
    }

}
