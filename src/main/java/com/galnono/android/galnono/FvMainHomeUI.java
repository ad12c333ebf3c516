/*
 * Home screen view showing a vertical list of plugins through a PluginAdapter-backed RecyclerView
 * under an action bar. onFinishInflate wires the views, adapter, background, a workflow status
 * listener and a floating media controller, and most methods rely on that having run. Taps flow
 * from onPluginClicked to launchPlugin, which handles a few reserved keys itself and otherwise
 * asks GalnoNoMainUI to open the plugin. Changes from the edit dialog, imports and workflow runs
 * return through refreshPlugins, which either rebuilds the items or only marks named plugins and
 * redraws; scheduleRefresh adds a delayed, coalesced version bump.
 */
package com.galnono.android.galnono;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import callback.DataCallback;
import callback.DismissListener2;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.galnono.ai.chat.ChatPanel;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.modules.fs.ui.widget.FooRecyclerViewItemAnimator;
import com.galnono.android.plugin.PluginAdapter;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginManager;
import com.galnono.android.ui.itemdecoration.DividerItemDecoration;
import com.galnono.android.widget.FVActionBarWidget;
import com.galnono.android.widget.FVMediaFloatWidget;
import com.galnono.android.widget.FVVideoWidget;
import com.galnono.android.widget.MediaItem;

import app.accessibility.AccessServiceManager;
import app.config.QuickAccessManager;
import app.config.ShortcutGroupCache;
import homewidget.SysWidgetPlugin;
import app.items.Shortcut;
import app.items.WidgetShortcut;
import app.model.FloatWindowManager;
import app.model.TaskContext;
import app.netdisk.dialog.EditListDialog;
import app.netdisk.dialog.ServerTypeDialog;
import app.picker.ActionPicker;
import app.picker.Refreshable;
import app.plugin.action.GroupPlugin;
import app.playlist.ui.MusicPlugin;
import app.theme.ThemeManager2;
import app.util2.AndroidUtils;
import app.util2.ResourceUtil;
import app.util2.TypedMap;
import app.util2.ViewDimens;
import app.widget.WidgetIdStore;
import app.workflow.WorkflowPlugin;
import app.workflow3.ProcessInstance;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import music.MediaFloatController;
import workflow.WorkflowManager;

public class FvMainHomeUI extends FrameLayout implements Refreshable {
    private FVActionBarWidget actionBar;
    private RecyclerView recyclerView;
    private PluginAdapter pluginAdapter;
    private EditListDialog popupDialog;
    ImageView bgImage;
    /**
     * Created by initMediaListener at the end of onFinishInflate; null before that, which
     * notifyMediaChanged checks.
     */
    MediaFloatController mediaFloatListener;

    public FvMainHomeUI(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private Method reloadMethod = null;

    /**
     * Clears the warning badge on the access button once the recommendation hint has been shown
     * (or e-ink mode is on) and, unless accessibility is optional, the service holds lock
     * permission or accessibility was deliberately disabled; otherwise the warning bitmap is
     * shown.
     */
    @Override
    public void refresh() {
        boolean a11yEnable = AccessServiceManager.hasLockPermission(FooApp.context);
        boolean accessOk = a11yEnable || AppSettings2.getInstance().getBoolean("accessibility_disabled", false);
        boolean hintShown = AppSettings2.getInstance().getBoolean("recomm_hint_shown", false)
                || AppSettings2.getInstance().isEInkMode();
        boolean accessOptional = FooApp.accessibilityOptional;
        // && binds tighter than ||, so this reads (optional and hint shown) or (required, hint
        // shown and access ok).
        if (accessOptional && hintShown || !accessOptional && hintShown && accessOk) {
            actionBar.setAccessBtnCornerBitmap(null);
            return;
        }
        actionBar.setAccessBtnCornerBitmap(AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(R.drawable.foo_warning)));
    }

    /** Restricted mode shows a different plugin set, so the items are rebuilt. */
    public void setRestrictedMode(boolean restricted) {
        refreshPlugins(true, null);
    }

    /**
     * Edit mode is applied by bumping the adapter's layout version, not by rebuilding the items.
     */
    public void setEditMode(boolean editMode) {

        pluginAdapter.bumpLayoutVersion(editMode);
    }


    /**
     * data may name one plugin under "pluginKey" or several under "pluginKeys", passed to the
     * adapter as pending labels first. With force the items are rebuilt, an open edit dialog is
     * refreshed as well and gesture state is updated; without it the adapter only redraws its
     * current items.
     */
    public void refreshPlugins(boolean force, TypedMap data) {
        if (data != null) {
            if (data.containsKey("pluginKey")) {
                pluginAdapter.addPendingLabel(data.getStringOr("pluginKey", null));
            } else if (data.containsKey("pluginKeys")) {
                pluginAdapter.addPendingLabels((List<String>) data.get("pluginKeys"));
            }
        }
        if (force) {
            pluginAdapter.refreshItems();
            if (popupDialog != null && popupDialog.isShown()) {
                popupDialog.refresh();
            }
            FVMainUIService.getInstance().updateGestureState();
        } else {
            pluginAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A theme image replaces the list's own background; without one the image view is hidden
     * (INVISIBLE keeps its layout space) and the list gets the default content background.
     */
    protected void updateBackground() {
        BitmapDrawable bitmap = ThemeManager2.getInstance().getBackgroundDrawable();
        if (bitmap != null) {
            bgImage.setImageDrawable(bitmap);
            bgImage.setVisibility(View.VISIBLE);
            recyclerView.setBackground(null);
        } else {
            bgImage.setImageDrawable(null);
            bgImage.setVisibility(View.INVISIBLE);
            recyclerView.setBackground(ResourceUtil.getDrawable(R.drawable.cb_home_plugin_content_bg));
        }
    }

    /**
     * The floating media controller shows while a video widget is current or the music plugin
     * holds a widget, the video widget taking precedence when both exist; while it is shown the
     * list gets 48 dp of bottom padding so it does not cover the last items.
     */
    private void initMediaListener() {
        mediaFloatListener = new MediaFloatController(this) {
            @Override
            public boolean shouldShow() {
                MusicPlugin musicPlugin = MusicPlugin.instance;
                return (musicPlugin != null && (musicPlugin.musicWidget != null))
                        || FVVideoWidget.sCurrentWidget != null;
            }

            @Override
            public FVMediaFloatWidget.MediaInfo2 getWidgetInfo() {
                MediaItem mw = FVVideoWidget.sCurrentWidget;
                if (mw == null) {
                    MusicPlugin musicPlugin = MusicPlugin.instance;
                    mw = musicPlugin != null ? musicPlugin.musicWidget : null;
                }
                return MediaFloatController.buildWidgetInfo(mw);
            }

            @Override
            public void onWidgetAdded(FVMediaFloatWidget w) {
                int h = ViewDimens.dpToPx(48);
                recyclerView.setPadding(0, 0, 0, h);
            }

            @Override
            public void onWidgetRemoved(FVMediaFloatWidget w) {
                recyclerView.setPadding(0, 0, 0, 0);
            }
        };
    }

    void onPluginClicked(PluginBase.PluginItem plugin, TaskContext context) {
        launchPlugin(plugin, context);
    }

    /**
     * Reserved keys are handled here: "QuickAccess" (matched case-sensitively) applies the web
     * widget theme, newPlugin opens the import picker, system widget keys do nothing, group keys
     * open the group by name, and the version, voice and chat keys go to the main UI service or
     * chat panel with failures ignored. Any other key opens as a plugin through GalnoNoMainUI,
     * carrying the item as "plugin_info".
     */
    private void launchPlugin(PluginBase.PluginItem info, TaskContext context) {
        String key = info.id;
        if ("QuickAccess".equals(key)) {
            FooApp.WebWidgetHelper.applyTheme(true, false, false, false, context);
        } else if ("newPlugin".equalsIgnoreCase(key)) {
            importPlugin(context);
        } else if (SysWidgetPlugin.isWidgetKey(key) || "syswidgetset".equalsIgnoreCase(key)) {
            // system widget entries are not opened from here
        } else if (GroupPlugin.isGroupKey(key)) {
            FooApp.WebWidgetHelper.openLink(
                    GroupPlugin.toGroupName(key), context);

        } else if ("showversion".equalsIgnoreCase(key)) {
            try {
                FVMainUIService.getInstance().showVersion();
            } catch (Exception e) {
            }
        } else if ("AI_VOICE".equalsIgnoreCase(key)) {
            try {
                FVMainUIService.getInstance().executeActionItem(54, null, null, null);
            } catch (Exception e) {
            }
        } else if ("AI_CHAT".equalsIgnoreCase(key)) {
            try {
                // Posted so the chat panel opens on the main thread after the current click
                // handling has returned.
                FooApp.mainHandler.post(() -> {
                    ChatPanel.show(false);
                });
            } catch (Exception e) {
            }
        } else {
            String pluginName = info.getId();
            TypedMap data = new TypedMap();
            if ("luckyset".equalsIgnoreCase(pluginName)) {
                data.putValue("luckyType", 9);
            }
            data.putValue("plugin_info", info);
            GalnoNoMainUI.getInstance().openPlugin(pluginName, data);
        }
    }

    public void notifyMediaChanged(int state) {
        if (mediaFloatListener != null) mediaFloatListener.onPluginAction(state, null);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        actionBar = (FVActionBarWidget) findViewById(R.id.title_bar);

        actionBar.setCenterText(ResourceUtil.getString(R.string.search_hint));
        actionBar.setCenterTextStyle(10, ResourceUtil.getColor2(R.color.text_title_search_hint));

        recyclerView = (RecyclerView) findViewById(R.id.plugin_container);
        recyclerView.setHasFixedSize(true);
        bgImage = (ImageView) findViewById(R.id.iv_home_bg);

        FooRecyclerViewItemAnimator m = new FooRecyclerViewItemAnimator();
        m.setSupportsChangeAnimations(false);
        recyclerView.setItemAnimator(m);
        // The adapter must exist before setupPluginGridViewAdapter attaches it and sets its click
        // listener.
        pluginAdapter = new PluginAdapter(FVMainUIService.getInstance(), recyclerView);
        ResourceUtil.getDimension2(R.dimen.home_item_left_right_padding);
        // Items are separated by transparent 8 dp dividers, the outer edges included.
        recyclerView.addItemDecoration(new DividerItemDecoration(1, ViewDimens.dpToPx(8), ResourceUtil.getColor2(R.color.transparent)).setIncludeEdge(true));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        setupPluginGridViewAdapter(new PluginClickListener(this));

        updateBackground();
        // Workflow status events carry an Integer key; for flags 1 and 2 the value is taken as a
        // ProcessInstance, and the work is posted to the main handler so the adapter is only
        // touched from the main thread.
        WorkflowManager.getInstance().addStatusListener(new DataCallback() {
            @Override
            public void onData(Object key, Object data) {
                if (!(key instanceof Integer)) {
                    return;
                }
                Integer flag = (Integer) key;
                if (flag == 2 || flag == 1) {
                    ProcessInstance pi = (ProcessInstance) data;
                    String workflowId = pi.getDefinition().name;
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Collects every home entry that can show this workflow: QuickAccess,
                            // the Workflow list, its own item when allowed, and each shortcut
                            // group containing it; e.g. a workflow found only in QuickAccess and
                            // one group, with its own item not allowed, gives [QuickAccess, that
                            // group's key].
                            TypedMap map = new TypedMap();
                            List<String> pluginKeys = new ArrayList<>();
                            PluginBase.PluginItem workflowItem = WorkflowPlugin.getWorkflowItem(workflowId);
                            if (QuickAccessManager.hasQuickAccess(workflowId)) {
                                pluginKeys.add("QuickAccess");
                            }
                            if (QuickAccessManager.hasWorkflow(workflowId)) {
                                pluginKeys.add("Workflow");
                            }
                            if (workflowItem.isAllowed()) {
                                pluginKeys.add(WorkflowPlugin.addWorkflowPrefix(workflowId));
                            }
                            for (ShortcutGroupCache.Group group : (List<ShortcutGroupCache.Group>) ShortcutGroupCache.getGroups()) {
                                if (QuickAccessManager.containsWorkflow(workflowId, group.items)) {
                                    pluginKeys.add(GroupPlugin.toGroupKey(group.name));
                                }
                            }
                            // These keys become pending labels in a non-forced refresh; nothing is
                            // refreshed when no entry shows the workflow.
                            if (pluginKeys.size() > 0) {
                                map.putValue("pluginKeys", pluginKeys);
                                refreshPlugins(false, map);
                            }
                        }
                    });
                }
            }
        });
        // Set up last; the controller is given this view.
        initMediaListener();
    }

    /**
     * The four flags choose which list the edit dialog manages; a QuickAccess edit opened from a
     * container other than the main window uses FooApp.uiCreator as its context instead of the
     * caller's.
     */
    public void showPopupMenu(boolean isQuickAccess, boolean isWorkflow, boolean isSysWidget, boolean isBookmark, TaskContext context) {
        TaskContext popupcontext = null;
        if (isQuickAccess && context.getDlgContainer() != FVMainUIService.getInstance().mainWindow) {
            popupcontext = FooApp.uiCreator;
        } else {
            popupcontext = context;
        }

        popupDialog = new EditListDialog(getContext(), isQuickAccess, isWorkflow, isSysWidget, isBookmark, popupcontext);
        // On dismiss nothing is refreshed unless the dialog reports a change or an edit. A change
        // to one of the four lists refreshes only that list's key without rebuilding, a change
        // with no flag set rebuilds everything, and an edit rebuilds and also schedules a delayed
        // version bump.
        popupDialog.setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                if (popupDialog == null) return;

                boolean isDataEdited = popupDialog.isEdited();
                if (popupDialog.isChanged() || isDataEdited) {
                    // Cleared before refreshing so that refreshPlugins(true, ...) does not refresh
                    // the dialog being dismissed.
                    popupDialog = null;
                    if (!isDataEdited) {
                        if (!isQuickAccess && !isWorkflow && !isSysWidget && !isBookmark) {
                            refreshPlugins(true, null);
                        } else {
                            TypedMap data = new TypedMap();
                            // Flags are checked in this order and only the first one set chooses
                            // the key.
                            if (isQuickAccess) {
                                data.putValue("pluginKey", "QuickAccess");
                            } else if (isWorkflow) {
                                data.putValue("pluginKey", "Workflow");
                            } else if (isSysWidget) {
                                data.putValue("pluginKey", "syswidgetset");
                            } else if (isBookmark) {
                                data.putValue("pluginKey", "BOOKMARK");
                            }
                            refreshPlugins(false, data);
                        }
                    } else {
                        refreshPlugins(true, null);
                        scheduleRefresh();
                    }
                }
                popupDialog = null;
            }
        });
        popupDialog.setAddClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add button opens the new-server type dialog using the UI creator tied to the
                // clicked view.
                new ServerTypeDialog(FooApp.context, ResourceUtil.getString(R.string.action_new), FloatWindowManager.getUICreatorOf(v)).show();
            }
        });
        popupDialog.show();
    }

    public void setupPluginGridViewAdapter(OnClickListener listener) {
        recyclerView.setAdapter(pluginAdapter);
        pluginAdapter.setClickListener(listener);
    }

    /**
     * Shows the action picker, whose result may be one Shortcut or a List of them. Each becomes a
     * plugin item; a widget shortcut with no direct item is registered as a system widget plugin
     * and its id stored among all widgets. Every resolved item is enabled and the list is rebuilt
     * once; exceptions, including a result of another type, are printed and dropped.
     */
    public void importPlugin(TaskContext context) {
        ActionPicker.showActionPicker(context, new DataCallback() {
            private void handleItem(Shortcut shortcut) {
                PluginBase.PluginItem item = QuickAccessManager.toAppInfo(shortcut);
                if (item == null && shortcut instanceof WidgetShortcut) {
                    WidgetShortcut wshortcut = (WidgetShortcut) (shortcut);
                    PluginBase.PluginItem widgetItem = SysWidgetPlugin.getWidgetItem(wshortcut.widgetId);
                    if (widgetItem != null) {
                        PluginManager.addItem(widgetItem);

                        WidgetIdStore.addToAllWidgets(wshortcut.widgetId);
                        item = widgetItem;
                    }
                }
                if (item != null) {
                    item.setEnabled(true);
                }
            }

            @Override
            public void onData(Object key, Object data) {
                try {
                    if (data instanceof List) {
                        List<Shortcut> list = (List<Shortcut>) data;
                        for (Shortcut shortcut : list) {
                            handleItem(shortcut);
                        }
                    } else {
                        handleItem((Shortcut) data);
                    }
                    refreshPlugins(true, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Bumps the adapter's plugin version; runs on the main handler through scheduleRefresh.
     */
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            try {
                pluginAdapter.bumpPluginVersion();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Removing before posting coalesces calls: several within 1.2 s produce a single bump, 1200 ms
     * after the last one.
     */
    public void scheduleRefresh() {
        FooApp.mainHandler.removeCallbacks(refreshTask);
        FooApp.mainHandler.postDelayed(refreshTask, 1200);
    }


}
