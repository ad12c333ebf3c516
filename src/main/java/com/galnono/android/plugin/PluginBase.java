/*
 * The abstract base for plugins: lifecycle and host hooks, most of them empty by default, plus
 * nested types that describe plugins. PluginItem keeps a per-id bit field in app settings under id
 * + "_state". The field is loaded on first use, and each setter writes it back, with -1 marking it
 * as not yet loaded. PluginEntry holds one saved entry and reads its companion ".info" file when
 * constructed; saveInfo writes the same "####"-separated format back. wrapWithTitleBar and
 * showDeleteConfirm are shared UI helpers.
 */
package com.galnono.android.plugin;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import callback.DataCallback;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.widget.FVActionBarWidget;

import java.io.File;
import java.util.List;

import app.model.RunnableHost;
import app.model.TaskContext;
import app.sort.ChildItem;
import app.util2.AndroidUtils;
import app.util2.FileUtils;
import app.util2.ResourceUtil;
import app.talretro.StringIds;
import app.util2.TypedMap;
import app.view.ExitListener;
import app.view.PageView;
import app.view.ToggleState;
import com.galnono.android.galnono.fvvideoplayer.R;

public abstract class PluginBase implements RunnableHost {
    protected String dataPath = null;
    /**
     * Set from the "startByActivity" arg in applyArgs and cleared by onPause and on focus loss.
     */
    protected boolean startedByActivity = false;

    /**
     * Describes the view a plugin hands to the host for a view type; implementations may refill
     * and return the single viewInfo instance.
     */
    public static class ViewInfo {
        public View view;
        public int viewType;
        public ViewGroup.LayoutParams layoutParams;
        public PluginBase plugin;

        public ViewInfo(PluginBase pluginBase) {
            this.plugin = pluginBase;
        }
    }

    public static class PluginItem implements ChildItem {
        public Class pluginClass;
        public String id;
        public String label;
        public Bitmap icon;
        public int iconRes;
        public int bgColor;
        public int viewType;
        public boolean enabled;
        public boolean removable;
        public boolean editable;
        public boolean loadOnStart;
        public boolean secure;
        public PluginEntry entry;
        public boolean showInLauncher;
        public boolean pinnedOnTop;
        public ToggleState toggleState;
        public int extraFlags;
        public int state;
        public boolean fixedPosition;
        public boolean hidden;
        public boolean visibleByDefault;
        public boolean hiddenInList;
        public boolean hiddenInMenu;
        // Flags and values the plugins set on their items.
        public boolean touchable, favorite, checkable, autoHide, systemPlugin, dynamic, hasThumbnail, isAction,
                supportsFloatWindow, hasSubmenu, expandable, unavailable, builtIn;
        public int order, category, displayType, visibility, sortOrder;
        public String extra, workflowId;
        protected int defaultState;

        public PluginItem() {
            this(2);
        }

        /**
         * Items start with state -1 so the first accessor reads the stored value. defaultState (2
         * for the no-arg constructor, the visible bit) is used only when nothing is stored.
         */
        public PluginItem(int defaultState) {
            this.enabled = true;
            this.removable = false;
            this.editable = false;
            this.loadOnStart = false;
            this.secure = false;
            this.showInLauncher = !FooApp.launcherHidden;
            this.pinnedOnTop = false;
            this.toggleState = new ToggleState();
            this.extraFlags = 0;
            this.state = -1;
            this.fixedPosition = false;
            this.visibleByDefault = true;
            this.defaultState = defaultState;
        }

        @Override
        public boolean equals(Object obj) {
            // Items match when they are the same object or share an id; obj is expected to be a
            // PluginItem.
            if (super.equals(obj)) {
                return true;
            }
            PluginItem info = (PluginItem) obj;
            return this.id.equals(info.id);
        }

        public void setEnabled(boolean enabled) {
            loadState();
            // Value 1 is the enabled bit: state 2 becomes 3 when enabled, and 3 goes back to 2
            // because -2 clears only that bit.
            this.state = enabled ? this.state | 1 : this.state & -2;
            AppSettings2.getInstance().setIntPref(this.id + "_state", this.state);
        }

        /**
         * Of the ChildItem methods only getTitle is supported; getChildId and getText throw.
         */
        @Override
        public long getChildId() {
            throw new UnsupportedOperationException("");
        }

        @Override
        public String getText() {
            throw new UnsupportedOperationException("");
        }

        @Override
        public String getTitle() {
            return this.label;
        }

        public void setPinned(boolean pinned) {
            loadState();
            // Value 4 is the pinned bit, which isFavorite also reads; -5 clears only that bit.
            this.state = pinned ? this.state | 4 : this.state & -5;
            AppSettings2.getInstance().setIntPref(this.id + "_state", this.state);
        }

        public void resetState() {
            // Removing the key makes the next read fall back to defaultState.
            AppSettings2.getInstance().removeKey(this.id + "_state");
            this.state = -1;
        }

        public String getId() {
            return this.id;
        }

        // Bits 10-17 of the state hold the alpha; 0 means fully opaque.
        public int getAlpha() {
            loadState();
            // An alpha of 128 is stored as 128 << 10 = 131072, and masking then shifting gives 128
            // back.
            int alpha = (this.state & 261120) >> 10;
            return alpha > 0 ? alpha : 255;
        }

        // Bits 18-25 of the state hold the background alpha; 0 means fully opaque.
        public int getBackgroundAlpha() {
            loadState();
            // Same scheme at bit 18: 200 is stored as 200 << 18 = 52428800 and reads back as 200.
            int alpha = (this.state & 66846720) >> 18;
            if (alpha > 0) {
                return alpha;
            }
            return 255;
        }

        /**
         * Bits: 1 enabled, 2 visible, 4 pinned, 8 set when not shown on home, 16 locked, then the
         * two alpha fields. Every accessor calls this first so the -1 sentinel never reaches the
         * masks.
         */
        protected void loadState() {
            if (this.state == -1) {
                this.state = AppSettings2.getInstance().getIntPref(this.id + "_state", this.defaultState);
            }
        }

        public boolean isVisible() {
            loadState();
            return (this.state & 2) == 2;
        }

        public boolean isLocked() {
            loadState();
            return (this.state & 16) == 16;
        }

        public boolean isAllowed() {
            loadState();
            boolean enabled = (this.state & 1) == 1;
            // A disabled item is never allowed; an enabled one is further filtered by
            // FooApp.checker when it is set.
            return (FooApp.checker == null || !enabled) ? enabled : FooApp.checker.isSupported(this.id);
        }

        public boolean isFavorite() {
            loadState();
            boolean favorite = (this.state & 4) == 4;
            // Likewise, an unpinned item is never a favorite, and a pinned one is passed through
            // FooApp.checker when it is set.
            return (FooApp.checker == null || !favorite) ? favorite : FooApp.checker.isExcluded(this.id);
        }

        public boolean isShownOnHome() {
            loadState();
            return (this.state & 8) == 0;
        }

        public void renamePlugin(String oldName, String newName) {
            // Works on the given names, not this.id. The state is copied under the new key, the
            // old key is removed, and every occurrence of oldName in the stored order string is
            // replaced. Names equal ignoring case are left alone.
            if (!AndroidUtils.equalsIgnoreCaseNullable(oldName, newName)) {
                int intPref = AppSettings2.getInstance().getIntPref(oldName + "_state", this.defaultState);
                AppSettings2.getInstance().setIntPref(newName + "_state", intPref);
                AppSettings2.getInstance().removeKey(oldName + "_state");
                String orderInfo = AppSettings2.getInstance().getStringPref("plugin_order_info", (String) null);
                if (orderInfo != null && orderInfo.contains(oldName)) {
                    AppSettings2.getInstance().setStringPref("plugin_order_info", orderInfo.replace(oldName, newName));
                }
            }
        }

        public void resetAlpha() {
            loadState();
            // Sets the pinned bit back to its value in defaultState and clears alpha bits 10-17;
            // the background alpha bits stay as they are.
            this.state = (this.defaultState & 4) == 4 ? this.state | 4 : this.state & -5;
            this.state &= -261121;
            AppSettings2.getInstance().setIntPref(this.id + "_state", this.state);
        }

        public void setVisible(boolean visible) {
            loadState();
            this.state = visible ? this.state | 2 : this.state & -3;
            AppSettings2.getInstance().setIntPref(this.id + "_state", this.state);
        }

        public void setLocked(boolean locked) {
            loadState();
            this.state = locked ? this.state | 16 : this.state & -17;
            AppSettings2.getInstance().setIntPref(this.id + "_state", this.state);
        }
    }

    public boolean isViewerActive() {
        return false;
    }

    /**
     * One ViewInfo per plugin, already pointing back at it.
     */
    protected ViewInfo viewInfo = new ViewInfo(this);

    public abstract int openWithArgs(TypedMap typedMap);

    public abstract void setExitListener(ExitListener exitListener);

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onFocusChanged(boolean focused) {
        // Only losing focus matters here; gaining focus leaves the flag unchanged.
        if (!focused) {
            this.startedByActivity = false;
        }
    }

    public static abstract class PluginEntry {
        public String dataPath;
        public boolean enabled;
        public boolean flag;
        public Bitmap icon;
        public long lastModified;
        public int sortOrder;
        public long timeout;
        public String url;

        public PluginEntry(String path) {
            // Defaults are set before loadInfo so any field missing from the .info file keeps
            // them.
            this.timeout = 7200;
            this.sortOrder = 0;
            this.enabled = true;
            this.dataPath = path;
            PluginBase.loadInfo(this);
        }

        public void onLoad() {
        }

        public void onLoaded(DataCallback dataCallback, boolean z) {
        }
    }

    protected static View[] wrapWithTitleBar(LayoutInflater layoutInflater, View view) {
        return wrapWithTitleBar(layoutInflater, view, false);
    }

    protected static View[] wrapWithTitleBar(LayoutInflater layoutInflater, View view, boolean useLinear) {
        ViewGroup vg;
        // Vertical mode puts the title bar on top and gives the view all leftover height (height
        // 0, weight 1). Frame mode adds the view at index 0, so it fills the frame underneath the
        // title bar.
        if (useLinear) {
            LinearLayout vg2 = new LinearLayout(FooApp.context);
            vg2.setOrientation(LinearLayout.VERTICAL);
            layoutInflater.inflate(R.layout.widget_title_bar, vg2);
            vg2.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
            vg = vg2;
        } else {
            ViewGroup vg3 = new FrameLayout(FooApp.context);
            layoutInflater.inflate(R.layout.widget_title_bar, vg3);
            vg3.addView(view, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            vg = vg3;
        }
        vg.setBackground(ResourceUtil.getDrawable(R.drawable.cb_content_bg));
        // The widget_title_bar layout has to contain an FVActionBarWidget with id title_bar.
        FVActionBarWidget actionWidget = (FVActionBarWidget) vg.findViewById(R.id.title_bar);
        actionWidget.setWindowSizeBtnVisibility(false);
        actionWidget.setDividerVisible(true);
        // Callers get the container at index 0 and the title bar at index 1.
        return new View[]{vg, actionWidget};
    }

    // Stores the entry as "url####lastModified####sortOrder####enabled####timeout" next to its data.
    public static void saveInfo(PluginEntry pluginEntry) {
        try {
            String file = pluginEntry.dataPath + ".info";
            // A null url is written as the placeholder "url", which loadInfo turns back into null;
            // write failures are ignored.
            FileUtils.writeText(new File(file), (pluginEntry.url == null ? "url" : pluginEntry.url) + "####" + pluginEntry.lastModified + "####" + pluginEntry.sortOrder + "####" + (pluginEntry.enabled ? 1 : 0) + "####" + pluginEntry.timeout);
        } catch (Exception e) {
        }
    }

    protected String pluginName = null;

    public void onStart() {
    }

    public void onEvent(int event, TypedMap data) {
    }

    public abstract ExitListener getExitListener();

    public void onPause() {
        // Pausing always clears the activity-start flag.
        this.startedByActivity = false;
    }

    public void onResume() {
    }

    public void applyArgs(TypedMap data) {
        // Missing args count as not started by an activity.
        this.startedByActivity = data != null ? data.getBooleanOr("startByActivity", false) : false;
    }

    public void onDestroy() {
    }

    /** Leaves the plugin as its own close button does: through its exit listener. */
    public void close() {
        ExitListener exitListener = getExitListener();
        if (exitListener != null) {
            exitListener.onExit();
        }
    }

    public void onLowMemory() {
    }

    public void onTrimMemory() {
    }

    public void onRestart() {
    }

    public void onInsetsChanged(Rect rect) {
    }

    @Override
    public boolean isRunning() {
        return false;
    }

    @Override
    public void post(Runnable r) {
        // Runs the task at once on the calling thread; nothing is queued, and null is ignored.
        if (r != null) {
            r.run();
        }
    }

    @Override
    public boolean isReady() {
        return false;
    }

    public void setDataCallback(DataCallback dataCallback) {
    }

    public void onInit() {
    }

    public String getCurrentPath() {
        return null;
    }

    public PluginContent createPluginView(ViewGroup parent) {
        return null;
    }

    public PageView getActionHandler() {
        return null;
    }

    public PluginItem getItemInfo() {
        return null;
    }

    public int getIconHideOption() {
        return -1;
    }

    public List getExtraList() {
        return null;
    }

    public String getDataPath() {
        return this.dataPath;
    }

    public Bundle getExtras() {
        return null;
    }

    public String getPluginName() {
        return this.pluginName;
    }

    public long getSearchDelay() {
        return 0;
    }

    public ViewInfo getViewInfo(int viewType) {
        return null;
    }

    public boolean isTouchable() {
        return false;
    }

    /** Whether the screen area x, y, w, h falls on what the plugin shows (for touchable ones). */
    public boolean isInArea(int x, int y, int w, int h) {
        return false;
    }

    public boolean dispatchGesture(int gestureType, int startX, int startY, int flags) {
        return false;
    }

    public boolean isArgsAccepted(TypedMap data) {
        return true;
    }

    public boolean hasUnsavedChanges() {
        return false;
    }

    public boolean isPlaying() {
        return false;
    }

    public boolean isStartedByActivity() {
        return this.startedByActivity;
    }

    public boolean isLocked() {
        return false;
    }

    /**
     * Needs at least url and lastModified; later fields fall back when absent, so "url####100"
     * gives url null, lastModified 100, sortOrder 0, enabled true and timeout 7200. A parse error
     * returns false, but fields set before it keep their new values.
     */
    public static boolean loadInfo(PluginEntry pluginEntry) {
        try {
            if (AndroidUtils.isEmpty(pluginEntry.dataPath)) {
                return false;
            }
            String content = FileUtils.readFileText(new File(pluginEntry.dataPath + ".info"));
            if (AndroidUtils.isEmpty(content)) {
                return false;
            }
            String[] parts = content.split("####");
            if (parts.length < 2) {
                return false;
            }
            pluginEntry.url = "url".equals(parts[0]) ? null : parts[0];
            pluginEntry.lastModified = Long.parseLong(parts[1]);
            // Enabled unless a fourth field exists and differs from 1.
            pluginEntry.enabled = parts.length < 4 || Integer.parseInt(parts[3]) == 1;
            pluginEntry.sortOrder = parts.length >= 3 ? Integer.parseInt(parts[2]) : 0;
            pluginEntry.timeout = parts.length >= 5 ? (long) Integer.parseInt(parts[4]) : 7200;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Static, so subclasses hide rather than override it with their own version, as
     * TxtViewerPlugin does.
     */
    public static PluginItem getPluginInfo(Context context) {
        return null;
    }

    public static void showDeleteConfirm(TaskContext taskContext, String item, Runnable action) {
        // The item goes on its own line under the confirmation text; an empty or null item adds
        // nothing.
        String msg = ResourceUtil.getString(StringIds.delete_confirm) + (TextUtils.isEmpty(item) ? "" : "\n" + item);
        MessageDialog dialog = new MessageDialog(FooApp.context, ResourceUtil.getString(StringIds.action_delete), msg, taskContext);
        dialog.setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the action runs, and the negative button only
                // closes it.
                dialog.dismiss();
                action.run();
            }
        });
        dialog.setDefaultNegativeButton();
        dialog.show();
    }
}
