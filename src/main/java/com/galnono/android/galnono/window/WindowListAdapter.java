/*
 * Feeds a RecyclerView of windows split into two sections: current windows under a leading title
 * row, then, when any exist, a second title row and the float windows. Positions map onto the two
 * lists through getWindowAt, and the same arithmetic drives view types, button visibility and the
 * touch rules. Binding fills titles and icons from each window's current plugin, and missing
 * thumbnails are loaded on a worker thread through IconLoadTask, which checks the row tag before
 * rebinding. Clicks, swipes and drags become calls on the WindowListener set through
 * setController. The float title row also acts on the WindowListPanel and the float window
 * manager.
 */
package com.galnono.android.galnono.window;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.galnono.android.FooApp;
import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.fooclasses.MenuImageView;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.plugin.PluginBase;

import app.window.events.WindowListener;
import app.file.ui.FilePlugin;
import app.item.FileItem2;
import app.model.FloatWindow;
import app.model.FloatWindowManager;
import app.netdisk.NetdiskPlugin;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;
import app.web.WebPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class WindowListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Backs positions 1..n, where n is its size. Position 1, its first entry, cannot be closed,
     * separated, dragged or swiped.
     */
    private List currentWindows = new ArrayList();
    /**
     * Backs positions n+2 onward. When it is empty, the second title row is left out of the count
     * too.
     */
    private List floatWindows = new ArrayList();
    private WindowListener controller = null;
    private RecyclerView recyclerView = null;
    /**
     * When true, rows are bound with the window image section hidden and no thumbnail load.
     */
    private boolean selectMode = false;
    WindowListPanel panel;
    /**
     * These match the literals 1 and 2 that getItemViewType returns and onCreateViewHolder checks.
     */
    final int TYPE_TITLE = 1;
    final int TYPE_ITEM = 2;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Holds the last value given to setHighlighted.
         */
        boolean selected = false;
        View contentView;
        ImageView hideButton;
        CircleImageView iconView;
        ImageView closeButton;
        /**
         * Null from onCreateViewHolder and set on every bind. The click listeners read it at click
         * time rather than capturing the item that was bound.
         */
        public WindowItem window;
        ImageView separateButton;
        View titleLayout;
        TextView titleText;
        View imageLayout;
        ImageView windowImage;

        public ViewHolder(View layout, WindowItem window2) {
            super(layout);
            this.window = window2;
            this.contentView = layout.findViewById(R.id.v_content);
            this.titleLayout = layout.findViewById(R.id.v_content_title);
            CircleImageView circleImageView = (CircleImageView) layout.findViewById(R.id.iv_icon_2);
            this.iconView = circleImageView;
            circleImageView.setEnableThemeBitmapBg(true);
            this.titleText = (TextView) layout.findViewById(R.id.tv_title);
            this.imageLayout = layout.findViewById(R.id.window_image_layout);
            this.windowImage = (ImageView) layout.findViewById(R.id.window_image);
            this.hideButton = (ImageView) layout.findViewById(R.id.iv_window_hide);
            this.hideButton.setColorFilter(ResourceUtil.getColor2(R.color.filter_icon_window_list_action));
            this.closeButton = (ImageView) layout.findViewById(R.id.iv_window_close);
            this.closeButton.setColorFilter(ResourceUtil.getColor2(R.color.filter_icon_window_list_action));
            this.separateButton = (ImageView) layout.findViewById(R.id.iv_window_separate);
            this.separateButton.setColorFilter(ResourceUtil.getColor2(R.color.filter_icon_window_list_action));
        }

        /**
         * With the image section visible, the highlight frame goes on the image and the title's
         * background and padding are cleared; with it hidden, the title gets the frame. Clearing
         * removes both frames and restores a 2dp padding around the image.
         */
        public void setHighlighted(boolean highlighted) {
            this.selected = highlighted;
            if (highlighted) {
                if (this.imageLayout.getVisibility() == View.VISIBLE) {
                    this.titleLayout.setBackground(null);
                    this.titleLayout.setPadding(0, 0, 0, 0);
                    this.imageLayout.setBackgroundResource(R.drawable.window_current);
                    return;
                }
                this.titleLayout.setBackgroundResource(R.drawable.window_current);
                return;
            }
            this.imageLayout.setBackground(null);
            this.titleLayout.setBackground(null);
            this.titleLayout.setPadding(0, 0, 0, 0);
            int dp2px = ViewDimens.dpToPx(2);
            this.imageLayout.setPadding(dp2px, dp2px, dp2px, dp2px);
        }
    }

    /**
     * Used for both title rows, but onBindViewHolder fills only the float title, so position 0
     * stays as inflated.
     */
    public static class ViewHolderTitle extends RecyclerView.ViewHolder {
        MenuImageView backButton;
        MenuImageView closeButton;
        MenuImageView hideButton;
        MenuImageView separateButton;
        TextView titleText;

        public ViewHolderTitle(View layout) {
            super(layout);
            this.backButton = (MenuImageView) layout.findViewById(R.id.iv_close);
            this.titleText = (TextView) layout.findViewById(R.id.tv_title);
            this.hideButton = (MenuImageView) layout.findViewById(R.id.iv_window_hide);
            this.separateButton = (MenuImageView) layout.findViewById(R.id.iv_window_separate);
            // The float button is hidden when floating is disabled or restricted, as on the window
            // rows.
            if (FooApp.floatDisabled || FooApp.floatRestricted) {
                this.separateButton.setVisibility(View.GONE);
            }
            this.closeButton = (MenuImageView) layout.findViewById(R.id.iv_window_close);
            this.backButton.setColorFilter(ResourceUtil.getColor2(R.color.filter_icon_window_list_action));
            this.hideButton.setColorFilter(ResourceUtil.getColor2(R.color.filter_icon_window_list_action));
            this.separateButton.setColorFilter(ResourceUtil.getColor2(R.color.filter_icon_window_list_action));
            this.closeButton.setColorFilter(ResourceUtil.getColor2(R.color.filter_icon_window_list_action));
            this.backButton.setDrawText(ResourceUtil.getString(R.string.action_back));
            this.backButton.setDrawTextColor(ResourceUtil.getColor2(R.color.text_window_list_title));
            this.hideButton.setDrawTextColor(ResourceUtil.getColor2(R.color.text_window_list_title));
            this.separateButton.setDrawTextColor(ResourceUtil.getColor2(R.color.text_window_list_title));
            this.separateButton.setDrawText(ResourceUtil.getString(R.string.menu_float));
            this.closeButton.setDrawTextColor(ResourceUtil.getColor2(R.color.text_window_list_title));
            this.closeButton.setDrawText(ResourceUtil.getString(R.string.action_close));
        }
    }

    /**
     * Attaches an ItemTouchHelper with the inner callback to the given RecyclerView, so long-press
     * drag and swipe are active from construction on.
     */
    public WindowListAdapter(Context context, WindowListPanel windowListPanel2, RecyclerView recyclerView2) {
        ItemTouchHelper.Callback simpleItemTouchHelperCallback = new SimpleItemTouchHelperCallback();
        this.touchCallback = simpleItemTouchHelperCallback;
        this.recyclerView = recyclerView2;
        this.panel = windowListPanel2;
        new ItemTouchHelper(simpleItemTouchHelperCallback).attachToRecyclerView(this.recyclerView);
    }

    /**
     * position is an index into currentWindows, not an adapter position; the adapter position is
     * that index plus one.
     */
    public void insertCurrentWindow(int position, WindowItem item) {
        this.currentWindows.add(position, item);
        notifyDataSetChanged();
    }

    /**
     * Keeps only the items whose isFloating is true, then calls WindowActivity.finishAllWindows.
     */
    public void removeInvalidWindows() {
        Iterator<WindowItem> it = this.currentWindows.iterator();
        while (it.hasNext()) {
            if (!it.next().isFloating()) {
                it.remove();
            }
        }
        WindowActivity.finishAllWindows();
    }

    // Position 0 is the title row, followed by the current windows, a second title row and the float windows.
    public WindowItem getWindowAt(int postion) {
        // Out-of-range positions fall back to 1, which needs currentWindows to be non-empty. The
        // float title at n+1 must not be passed: with n=3 it would read floatWindows.get(-1). With
        // n=3, position 2 gives currentWindows.get(1) and position 5 gives floatWindows.get(0).
        if (postion <= 0 || postion >= getItemCount()) {
            postion = 1;
        }
        return postion <= this.currentWindows.size() ? (WindowItem) this.currentWindows.get(postion - 1) : (WindowItem) this.floatWindows.get((postion - this.currentWindows.size()) - 2);
    }

    /**
     * Returns the live list, so changes made through it reach the screen only after the adapter is
     * notified.
     */
    public List<WindowItem> getCurrentWindowList() {
        return this.currentWindows;
    }

    public List getFloatWindowList() {
        return this.floatWindows;
    }

    /**
     * Gives 4 when there are three current windows. The row exists only when floatWindows is
     * non-empty.
     */
    public int getSecondTitlePosition() {
        return this.currentWindows.size() + 1;
    }

    public int getWindowCount() {
        return this.currentWindows.size() + this.floatWindows.size();
    }

    /**
     * This is true for n+1 even with no float windows, but that position is then past
     * getItemCount.
     */
    public boolean isFloatTitlePosition(int position) {
        return this.currentWindows.size() + 1 == position;
    }

    public void removeCurrentWindow(WindowItem windowItem) {
        removeCurrentWindowAndNotify(windowItem, true);
    }

    /**
     * closeWindow decides whether the window is also closed through WindowActivity; with false, only the
     * list changes.
     */
    public void removeCurrentWindowAndNotify(WindowItem windowItem, boolean closeWindow) {
        // remove(Object) drops the first equal entry. The list is refreshed, and the close still
        // runs, even if the item was absent.
        this.currentWindows.remove(windowItem);
        notifyDataSetChanged();
        if (closeWindow) {
            WindowActivity.closeWindow(windowItem);
        }
    }

    public int getItemCount() {
        // Counts n current rows plus the top title, plus the float rows and their title only when
        // there are float windows. For example, n=3 and f=2 gives 3+1+2+1=7, while f=0 gives 4.
        return this.currentWindows.size() + 1 + (this.floatWindows.size() > 0 ? this.floatWindows.size() + 1 : 0);
    }

    public int getItemViewType(int position) {
        // Returns 1 for both title rows and 2 for window rows.
        return (position == 0 || isFloatTitlePosition(position)) ? 1 : 2;
    }

    public void removeFloatWindow(WindowItem windowItem) {
        removeFloatWindowAndNotify(windowItem, true);
    }

    public void removeFloatWindowAndNotify(WindowItem windowItem, boolean closeWindow) {
        this.floatWindows.remove(windowItem);
        notifyDataSetChanged();
        if (closeWindow) {
            WindowActivity.closeWindow(windowItem);
        }
    }

    public void setCurrentWindows(List windowList) {
        this.currentWindows.clear();
        // The entries are copied in, so later changes to the argument list do not affect the
        // adapter.
        this.currentWindows.addAll(windowList);
        notifyDataSetChanged();
    }

    public void setFloatWindows(List windowList) {
        this.floatWindows.clear();
        this.floatWindows.addAll(windowList);
        notifyDataSetChanged();
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    public void setController(WindowListener windowListener) {
        this.controller = windowListener;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof ViewHolderTitle)) {
            final ViewHolder itemHolder = (ViewHolder) holder;
            final boolean isSelectMode = this.selectMode;
            final WindowItem window = getWindowAt(position);
            // Positions after n belong to float windows; the title at n+1 never reaches this
            // branch because it has the title view type.
            boolean isFloat = position > this.currentWindows.size();
            itemHolder.window = window;
            // IconPositionCheckTask compares this tag with the adapter position before a late
            // rebind.
            itemHolder.itemView.setTag(Integer.valueOf(position));
            PluginBase currPlugin = window.container.getCurrPlugin();
            if (currPlugin != null) {
                final PluginBase.PluginItem pluginItemInfo = currPlugin.getItemInfo();
                if (pluginItemInfo != null) {
                    // File and netdisk plugins show their current path as a URL; if building it
                    // throws, the label is used instead.
                    if ((currPlugin instanceof FilePlugin) || (currPlugin instanceof NetdiskPlugin)) {
                        try {
                            itemHolder.titleText.setText(FileItem2.create(currPlugin.getCurrentPath()).toUrl());
                        } catch (Exception e) {
                            itemHolder.titleText.setText(pluginItemInfo.label);
                        }
                    } else {
                        itemHolder.titleText.setText(pluginItemInfo.label);
                    }
                    itemHolder.iconView.setBgByTheme(true, pluginItemInfo.bgColor);
                    // The icon comes from the bitmap first, then from a nonzero resource id;
                    // otherwise it is cleared so a recycled row keeps no earlier icon.
                    Bitmap bitmap = pluginItemInfo.icon;
                    if (bitmap != null) {
                        itemHolder.iconView.setImageBitmap(bitmap);
                    } else {
                        int i = pluginItemInfo.iconRes;
                        if (i != 0) {
                            itemHolder.iconView.setImageBitmap(AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(i)));
                        } else {
                            itemHolder.iconView.setImageBitmap(null);
                        }
                    }
                }
                // For web plugins, a non-empty plugin name replaces the title. Failing that, the
                // current path is shown, but only when there is no label.
                if (currPlugin instanceof WebPlugin) {
                    String name = currPlugin.getPluginName();
                    if (!TextUtils.isEmpty(name)) {
                        itemHolder.titleText.setText(name);
                    } else if (pluginItemInfo == null || TextUtils.isEmpty(pluginItemInfo.label)) {
                        itemHolder.titleText.setText(currPlugin.getCurrentPath());
                    }
                }
            }
            // Select mode hides and stops the image section and binds without starting a thumbnail
            // load.
            if (isSelectMode) {
                itemHolder.imageLayout.setVisibility(View.GONE);
                itemHolder.imageLayout.clearAnimation();
                window.bindToHolder(itemHolder, false);
            } else {
                itemHolder.imageLayout.setVisibility(View.VISIBLE);
                if (window.thumbnail != null) {
                    window.bindToHolder(itemHolder, false);
                } else {
                    // The old image is cleared first so a recycled row does not show another
                    // window's thumbnail while the worker runs. Each bind without a thumbnail
                    // starts its own thread.
                    itemHolder.windowImage.setImageBitmap(null);
                    new Thread(new IconLoadTask(this, window, itemHolder)).start();
                }
            }
            itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (WindowListAdapter.this.controller != null) {
                        // Current windows go to onAdd, and all others go to onRemove.
                        if (WindowListAdapter.this.currentWindows.contains(itemHolder.window)) {
                            WindowListAdapter.this.controller.onAdd(itemHolder.window);
                            return;
                        }
                        WindowListAdapter.this.controller.onRemove(itemHolder.window);
                    }
                }
            });
            int adapterPosition = position;
            // 0 and 8 are View.VISIBLE and View.GONE, so the close button shows from position 2 on
            // and the first current window has none.
            itemHolder.closeButton.setVisibility(adapterPosition > 1 ? 0 : 8);
            itemHolder.closeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        if (WindowListAdapter.this.controller != null) {
                            if (WindowListAdapter.this.currentWindows.contains(itemHolder.window)) {
                                // The window was just found in currentWindows, so the second
                                // argument is false here. Any exception from the controller is
                                // caught and dropped.
                                WindowListAdapter.this.controller.onSelect(itemHolder.window, WindowListAdapter.this.currentWindows.size() == 0);
                                return;
                            }
                            WindowListAdapter.this.controller.onDismiss(itemHolder.window);
                        }
                    } catch (Exception e) {
                    }
                }
            });
            // Uses the same position rule as the close button, and is also hidden when floating is
            // disabled or restricted.
            itemHolder.separateButton.setVisibility((adapterPosition <= 1 || FooApp.floatDisabled || FooApp.floatRestricted) ? 8 : 0);
            itemHolder.separateButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (WindowListAdapter.this.controller != null) {
                        if (WindowListAdapter.this.currentWindows.contains(itemHolder.window)) {
                            // A current window is removed from the list, and the list refreshed,
                            // before shouldHandle is called; any other window goes to onAttach.
                            // The list is refreshed once more after either case.
                            WindowListAdapter.this.currentWindows.remove(itemHolder.window);
                            WindowListAdapter.this.notifyDataSetChanged();
                            WindowListAdapter.this.controller.shouldHandle(itemHolder.window);
                        } else {
                            WindowListAdapter.this.controller.onAttach(itemHolder.window);
                        }
                    }
                    WindowListAdapter.this.notifyDataSetChanged();
                }
            });
            if (isFloat) {
                itemHolder.hideButton.setVisibility(View.VISIBLE);
                FloatWindow window2 = FloatWindowManager.getWindowOf(itemHolder.window.container);
                if (window2 != null) {
                    // The icon follows isBusy. If no FloatWindow exists for the container, the
                    // icon is left as it was.
                    itemHolder.hideButton.setImageResource(!window2.isBusy() ? R.drawable.toolbar_visibility : R.drawable.toolbar_visibility_off);
                }
                itemHolder.hideButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        FloatWindow w = FloatWindowManager.getWindowOf(itemHolder.window.container);
                        if (w != null) {
                            // Passes !isBusy() to setWindowVisible, then rebinds so the icon
                            // follows the new state.
                            w.setWindowVisible(!w.isBusy());
                            WindowListAdapter.this.notifyDataSetChanged();
                        }
                    }
                });
            } else {
                itemHolder.hideButton.setVisibility(View.GONE);
            }
        } else if (position != 0) {
            ViewHolderTitle titleHolder = (ViewHolderTitle) holder;
            // Shows the menu_float string followed by the float window count in parentheses, such
            // as (2).
            titleHolder.titleText.setText(ResourceUtil.getString(R.string.menu_float) + " (" + this.floatWindows.size() + ")");
            titleHolder.backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    WindowListAdapter.this.panel.hide();
                }
            });
            // isAllIdle picks both the icon and the label. A click flips all float windows through
            // setAllVisible, then refreshes the list and the panel's visibility item.
            boolean allHidden = FooApp.floatWindowManager.isAllIdle();
            titleHolder.hideButton.setImageResource(allHidden ? R.drawable.toolbar_visibility : R.drawable.toolbar_visibility_off);
            titleHolder.hideButton.setDrawText(ResourceUtil.getString(allHidden ? R.string.action_show : R.string.action_hide));
            titleHolder.hideButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (FooApp.floatWindowManager.isAllIdle()) {
                        FooApp.floatWindowManager.setAllVisible(true);
                    } else {
                        FooApp.floatWindowManager.setAllVisible(false);
                    }
                    WindowListAdapter.this.notifyDataSetChanged();
                    WindowListAdapter.this.panel.updateVisibilityItem();
                }
            });
            titleHolder.separateButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    WindowListAdapter.this.panel.hide();
                    // The panel is hidden first. The loop runs over a copy so that controller
                    // callbacks which change floatWindows do not disturb it.
                    List<WindowItem> oldList = new ArrayList<>();
                    oldList.addAll(WindowListAdapter.this.floatWindows);
                    for (WindowItem windowItem : oldList) {
                        WindowListAdapter.this.controller.onAttach(windowItem);
                    }
                }
            });
            titleHolder.closeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    WindowListAdapter.this.panel.hide();
                    // Uses the same copy-then-iterate pattern to dismiss each float window.
                    List<WindowItem> oldList = new ArrayList<>();
                    oldList.addAll(WindowListAdapter.this.floatWindows);
                    for (WindowItem windowItem : oldList) {
                        WindowListAdapter.this.controller.onDismiss(windowItem);
                    }
                }
            });
        }
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 2 is a window row; any other type gets the title layout. The holder's window stays
        // null until it is bound.
        if (viewType == 2) {
            return new ViewHolder(ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.window_item_layout, parent, false), null);
        }
        return new ViewHolderTitle(ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.window_title_layout, parent, false));
    }

    /**
     * Ids equal positions, so they follow the row slot, not the window.
     */
    public long getItemId(int position) {
        return (long) position;
    }

    ItemTouchHelper.Callback touchCallback;

    public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {
        public SimpleItemTouchHelperCallback() {
        }

        /**
         * Long press starts a drag and swiping is enabled; which rows may do either is decided in
         * getMovementFlags.
         */
        public boolean isLongPressDragEnabled() {
            return true;
        }

        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            int fromPos = viewHolder.getAdapterPosition();
            int toPos = target.getAdapterPosition();
            // Only current windows at positions 2..n can move, and only within that range, so the
            // first window, the titles and the float section stay in place.
            if (fromPos <= 1 || toPos <= 1 || toPos > WindowListAdapter.this.currentWindows.size() || fromPos > WindowListAdapter.this.currentWindows.size()) {
                return false;
            }
            // The swaps walk the item one slot at a time from list index fromPos-1 to toPos-1. For
            // example, fromPos=2 and toPos=4 swap indices (1,2) then (2,3), so the item ends at
            // index 3 and the two after it shift up.
            if (fromPos < toPos) {
                for (int i = fromPos - 1; i < toPos - 1; i++) {
                    Collections.swap(WindowListAdapter.this.currentWindows, i, i + 1);
                }
            } else {
                for (int i2 = fromPos - 1; i2 > toPos - 1; i2--) {
                    Collections.swap(WindowListAdapter.this.currentWindows, i2, i2 - 1);
                }
            }
            WindowListAdapter.this.notifyItemMoved(fromPos, toPos);
            // The controller receives list indices, one less than the adapter positions.
            WindowListAdapter.this.controller.onSizeChanged(fromPos - 1, toPos - 1);
            return true;
        }

        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            int position = viewHolder.getAdapterPosition();
            // Swiping a current window calls onSelect, and swiping a float window calls onDismiss;
            // without a controller nothing happens.
            if (position <= WindowListAdapter.this.currentWindows.size()) {
                if (WindowListAdapter.this.controller != null) {
                    WindowItem window = WindowListAdapter.this.getWindowAt(position);
                    WindowListAdapter.this.controller.onSelect(window, WindowListAdapter.this.currentWindows.size() == 0);
                    return;
                }
            } else if (WindowListAdapter.this.controller != null) {
                WindowItem window2 = WindowListAdapter.this.getWindowAt(position);
                WindowListAdapter.this.controller.onDismiss(window2);
            }
        }

        // The first window and the title rows are fixed; float windows can be swiped but not dragged.
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            int swipeFlags;
            int dragFlags;
            int position = viewHolder.getAdapterPosition();
            if (position <= WindowListAdapter.this.currentWindows.size()) {
                // 48 is START|END for swiping and 3 is UP|DOWN for dragging.
                swipeFlags = position <= 1 ? 0 : 48;
                dragFlags = position <= 1 ? 0 : 3;
            } else if (position == WindowListAdapter.this.currentWindows.size() + 1) {
                dragFlags = 0;
                swipeFlags = 0;
            } else {
                swipeFlags = 48;
                dragFlags = 0;
            }
            return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
        }

        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // Restores the alpha that onChildDraw and onSelectedChanged lower.
            viewHolder.itemView.setAlpha(1.0f);
        }

        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // Action state 1 is a swipe. The row fades with distance as alpha = 1 - |dX|/width, so
            // a 400px row moved 100px has alpha 0.75. The translation is set directly instead of
            // through the default drawing.
            if (actionState == 1) {
                viewHolder.itemView.setAlpha(1.0f - (Math.abs(dX) / ((float) viewHolder.itemView.getWidth())));
                viewHolder.itemView.setTranslationX(dX);
                return;
            }
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            // Dims a dragged or swiped row to 0.8, but only when there is more than one current
            // window. The actionState check also keeps the null holder passed on the return to
            // idle from being used.
            if (WindowListAdapter.this.currentWindows.size() > 1 && actionState != 0) {
                viewHolder.itemView.setAlpha(0.8f);
            }
        }
    }
}
