/*
 * A grid editor for the shortcuts of one group, with long-press drag to reorder and a drop zone to
 * delete. setup() copies the given group into a working copy, builds the adapter and the drag
 * callback, and must run before any other method. Picked shortcuts arrive through dataListener,
 * reordering happens in the ItemTouchHelper callback, and deletion is resolved by touchListener
 * when the finger lifts over delView. Each edit sets group.changed, resizes the list and notifies
 * groupChangeListener. saveGroup() later writes the working copy back into the cache.
 */
package com.galnono.android.galnono;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import callback.DataCallback;
import app.config.ShortcutGroupCache;
import app.config.GestureConfig;
import app.config.PinStore;
import app.items.AppItem;
import app.items.Shortcut;
import app.model.FloatWindowManager;
import app.picker.ActionPicker;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;

import com.galnono.android.FooApp;
import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.galnono.fvvideoplayer.R;

import java.util.ArrayList;
import java.util.List;

public class ShortcutGroupWidget extends FrameLayout {
   public RecyclerView recyclerView;
    /**
     * Height of one grid row in pixels, fixed in the static block at 72dp (64 + 8); computeHeight
     * multiplies it by the visible row count.
     */
    public static int rowHeight;
    public static int itemSize;
    RecyclerView.Adapter adapter;
    /**
     * Working copy built in setup(). Edits stay here until saveGroup copies them into the cached
     * group.
     */
    ShortcutGroupCache.Group group;
    DataCallback itemSelectListener;
    DataCallback groupChangeListener;

    /**
     * True while the finger of an ongoing drag is inside delView's screen bounds. touchListener
     * sets it, and onMove reads it to stop reordering.
     */
    private boolean inDeleteArea;
    /**
     * The shortcut picked up by the current drag, set in onSelectedChanged. It is removed on
     * release when inDeleteArea is true.
     */
    private Shortcut draggedItem;
    View delView;

    public int columnCount;
    private int maxRows;

    static {
        rowHeight = ViewDimens.dpToPx(64 + 8);
        itemSize = ViewDimens.dpToPx(60);
    }


    public ShortcutGroupWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        inDeleteArea = false;
        draggedItem = null;
        itemSelectListener = null;
        groupChangeListener = null;
        columnCount = 0;
        maxRows = 0;
    }

    // Receives the shortcuts picked by the user and appends them to the group
    DataCallback dataListener = new DataCallback() {

        @Override
        public void onData(Object sender, Object value) {
            if (value instanceof Shortcut) {
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (group.items == null)
                            group.items = new ArrayList<>();
                        group.items.add((Shortcut) value);
                        group.changed = true;
                        refreshHeight();
                        adapter.notifyDataSetChanged();
                        if (groupChangeListener != null)
                            groupChangeListener.onData(null, null);
                    }
                });
            } else if (value instanceof List) {
                // Only the first element is inspected. An empty list would throw here before
                // anything is posted.
                if (((List<?>) value).get(0) instanceof AppItem) {
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            List<Shortcut> appList = (List<Shortcut>) value;
                            if (group.items == null)
                                group.items = new ArrayList<>();
                            for (int i = 0; i < appList.size(); i++) {
                                group.items.add(appList.get(i));
                            }
                            group.changed = true;
                            refreshHeight();
                            adapter.notifyDataSetChanged();
                            if (groupChangeListener != null)
                                groupChangeListener.onData(null, null);
                        }
                    });
                } else {
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (group.items == null)
                                group.items = new ArrayList<>();
                            List<Shortcut> appList = (List<Shortcut>) value;
                            for (int i = 0; i < appList.size(); i++) {
                                group.items.add(appList.get(i));
                            }
                            group.changed = true;
                            refreshHeight();
                            adapter.notifyDataSetChanged();
                            if (groupChangeListener != null)
                                groupChangeListener.onData(null, null);
                        }
                    });
                }
            }
        }
    };

    /**
     * Resizes the list to computeHeight() only when the height differs, so repeated edits that
     * keep the row count do not relayout.
     */
    private void refreshHeight() {
        FrameLayout.LayoutParams lp = (LayoutParams) recyclerView.getLayoutParams();
        int h = computeHeight();
        if (lp.height != h) {
            lp.height = h;
            recyclerView.setLayoutParams(lp);
            // Clears the cached delView position, because relayout can move it; touchListener
            // measures it again on the next drag move.
            location[1] = 0;
        }
    }

    public void subscribeData() {
        ActionPicker.showActionPickerWithFlags(FloatWindowManager.getUICreatorOf(this),dataListener, false, false,
                false, null, null, null, null, null, false, false);
    }

    /**
     * Returns true when anything was persisted. With no oldGroup, the working copy becomes a new
     * cached group under name. Otherwise changed items replace oldGroup's items, and a new name
     * renames the group and its references.
     */
    public boolean saveGroup(ShortcutGroupCache.Group oldGroup, String name) {
        boolean changed = false;
        if (oldGroup == null) {
            group.name = name;
            group.changed = true;
            ShortcutGroupCache.addGroup(group);
            ShortcutGroupCache.saveGroups(group.name);
            return true;
        }
        if (group.changed) {
            // The items are cleared in place rather than replaced, so oldGroup keeps its own list
            // object.
            if (oldGroup.items == null)
                oldGroup.items = new ArrayList<>();
            else
                oldGroup.items.clear();
            changed = true;
            oldGroup.changed = true;
            if (group.items != null)
                oldGroup.items.addAll(group.items);
            ShortcutGroupCache.saveGroups(oldGroup.name);
        }
        // A rename also updates gesture bindings and pins that refer to the old name. The matching
        // settings screen opens only when that update reports a change and the UI service is
        // running.
        if (!oldGroup.name.equals(name)) {
            String oldName = oldGroup.name;
            ShortcutGroupCache.renameGroup(oldGroup, name);

            if (GestureConfig.renameBinding(oldName, name, 23) && FVMainUIService.getInstance() != null) {
                FVMainUIService.getInstance().openSetting("iconGestureSetting", null);
            }

            if (PinStore.setActionArg(oldName, name, 23) && FVMainUIService.getInstance() != null) {
                FVMainUIService.getInstance().openSetting("pin_apps", null);
            }

            return true;
        }
        return changed;
    }

    public ShortcutGroupCache.Group getGroup() {
        return group;
    }

    /**
     * Rows are the item count divided by columns, rounded up and capped at maxRows; an empty group
     * or an unset size still reserves one row. Example: 7 items in 3 columns give 2 + 1 = 3 rows;
     * with maxRows 2 that drops to 2, so the result is 2 * rowHeight.
     */
    public int computeHeight() {
        if (group.items == null || group.items.size() == 0 || maxRows == 0 || columnCount == 0)
            return rowHeight;

        int rowCount = group.items.size() / columnCount + (group.items.size() % columnCount == 0 ? 0 : 1);
        if (rowCount > maxRows) rowCount = maxRows;

        return rowHeight * rowCount;
    }

    /**
     * The passed group is never edited. Its name and items are copied into a fresh Group with
     * changed reset to false, so an unsaved session leaves the cache untouched.
     */
    public void setup(ShortcutGroupCache.Group group, int maxRows, int columnCount) {
        recyclerView = findViewById(R.id.shortcut_group_widget_list);
        this.group = new ShortcutGroupCache.Group();
        delView = findViewById(R.id.shortcut_group_widget_del);
        this.group.name = "";
        this.maxRows = maxRows;
        this.columnCount = columnCount;
        this.group.changed = false;
        if (group != null) {
            this.group.name = group.name;
            if (group.items != null) {
                if (this.group.items == null)
                    this.group.items = new ArrayList<>();
                this.group.items.addAll(group.items);
            }
        }
        // The span count is fixed to columnCount here; setColumns changes it later.
        recyclerView.setLayoutManager(new GridLayoutManager(FooApp.context, columnCount));

        adapter = new RecyclerView.Adapter() {
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemSelectListener != null)
                        itemSelectListener.onData(null, (Shortcut) v.getTag());
                }
            };

            @Override
            public int getItemCount() {
                return group.items == null ? 0 : group.items.size();
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
                ShortcutItemViewHolder h = (ShortcutItemViewHolder) holder;
                if (group.items == null || pos >= group.items.size())
                    return;
                Shortcut item = (Shortcut) group.items.get(pos);
                // A nonzero getSortOrder value is drawn as the icon's theme background color; zero
                // means no background.
                int bgColor = item.getSortOrder();
                boolean drawBg = bgColor != 0;
                Bitmap corner = null;
                // A nonzero getCount value is passed to ResourceUtil.getBitmap as the corner
                // badge. Zero clears any badge left from an earlier item bound to this holder.
                int cmdHashCode = item.getCount();
                if (cmdHashCode != 0) {
                    corner = ResourceUtil.getBitmap(cmdHashCode);
                }
                h.iconView.setRightCornerImage(corner);
                if (drawBg)
                    h.iconView.setBgByTheme(true, bgColor);
                else h.iconView.setBgByTheme(false, 0);

                h.titleView.setText(item.getTitle());

                h.itemView.setOnClickListener(clickListener);
                // The tag carries the bound shortcut to the shared clickListener, which passes it
                // to itemSelectListener.
                h.itemView.setTag(item);
                h.item = item;
                h.refreshIcon();
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int vt) {
                View v = ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.shortcut_group_item, p, false);
                return new ShortcutItemViewHolder(v);
            }
        };

        ItemTouchHelper.SimpleCallback cb = new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT, 0) {
            @Override
            public boolean onMove(@NonNull RecyclerView p1, @NonNull RecyclerView.ViewHolder holder, @NonNull RecyclerView.ViewHolder target) {
                if (group.items == null) return false;

                int fromPosition = holder.getAdapterPosition();
                int toPosition = target.getAdapterPosition();
                // Refuses a move to or from a position equal to the item count, and any move while
                // the finger is over the delete zone. This keeps the order unchanged while an item
                // is being dropped for deletion.
                if (fromPosition == group.items.size() || toPosition == group.items.size() || inDeleteArea)
                    return false;

                // The item is removed and then inserted at the target index, which shifts the
                // items in between by one. notifyItemMoved mirrors exactly that shift.
                Shortcut item = (Shortcut) group.items.remove(fromPosition);
                group.items.add(toPosition, item);
                group.changed = true;
                adapter.notifyItemMoved(fromPosition, toPosition);
                return true;
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return false;
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return true;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder p1, int p2) {
            }

            @Override
            public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
                if (viewHolder instanceof ShortcutItemViewHolder) {
                    ShortcutItemViewHolder sh = (ShortcutItemViewHolder) viewHolder;
                    // When a drag starts, the delete zone appears and the dragged shortcut is
                    // remembered. The release in touchListener decides whether it is deleted.
                    if (sh.item != null && actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                        AndroidUtils.setVisibilitySafe(delView, View.VISIBLE);
                        draggedItem = sh.item;
                    }
                }
                super.onSelectedChanged(viewHolder, actionState);
            }
        };
        ItemTouchHelper helper = new ItemTouchHelper(cb);
        helper.attachToRecyclerView(recyclerView);

        // The height must be set before the adapter is attached, and delView starts hidden until a
        // drag begins.
        refreshHeight();
        recyclerView.setAdapter(adapter);
        AndroidUtils.setVisibilitySafe(delView, View.GONE);
        delView.setBackgroundColor(0xE5FAFAFA);
        recyclerView.setOnTouchListener(touchListener);
    }

    /**
     * Updates the span count and the height for a new column count. Any exception is swallowed; if
     * recyclerView is still null before setup, nothing changes.
     */
    public void setColumns(int columns) {
        try {
            GridLayoutManager lm = (GridLayoutManager) recyclerView.getLayoutManager();
            columnCount = columns;
            refreshHeight();
            lm.setSpanCount(columnCount);
        } catch (Exception e) {

        }
    }

    // Tracks whether a dragged item is released over the delete area and removes it then
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Each new gesture resets the drag state and forces delView's position to be measured
            // again.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                location[1] = 0;
                draggedItem = null;
                inDeleteArea = false;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (delView.getVisibility() == View.VISIBLE) {
                    // location[1] == 0 marks the position as not yet measured. It is filled once
                    // per drag and reused on later moves.
                    if (location[1] == 0)
                        delView.getLocationOnScreen(location);

                    int spx = delView.getWidth();
                    int spy = delView.getHeight();
                    int x = (int) event.getRawX();
                    int y = (int) event.getRawY();

                    // The test uses raw screen coordinates against delView's screen rectangle. The
                    // edges count as inside.
                    if (x < location[0] || x > location[0] + spx || y < location[1] || y > location[1] + spy) {
                        inDeleteArea = false;
                        delView.setBackgroundColor(0xE5FAFAFA);
                    } else {
                        inDeleteArea = true;
                        delView.setBackgroundColor(ResourceUtil.getColor2(R.color.item_divider));
                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                AndroidUtils.setVisibilitySafe(delView, View.GONE);
                location[1] = 0;
                // Deletion is posted, so it runs after the current touch dispatch, including the
                // ItemTouchHelper release, has returned. draggedItem and inDeleteArea are reset
                // either way.
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (inDeleteArea && draggedItem != null) {
                            ShortcutGroupCache.removeItem(group, draggedItem, true);
                            refreshHeight();
                            adapter.notifyDataSetChanged();
                            if (groupChangeListener != null)
                                groupChangeListener.onData(null, null);
                        }
                        draggedItem = null;
                        inDeleteArea = false;
                    }
                });
            }
            // Returning false leaves the events to RecyclerView and ItemTouchHelper, which perform
            // the drag itself.
            return false;
        }
    };

    /**
     * Screen x and y of delView, filled by getLocationOnScreen; y == 0 means not yet measured.
     */
    int[] location = new int[2];

    public void setGroupChangeListener(DataCallback cb) {
        groupChangeListener = cb;
    }

    public void setOnGroupItemSelectedListener(DataCallback cb) {
        itemSelectListener = cb;
    }

    class ShortcutItemViewHolder extends RecyclerView.ViewHolder {
        CircleImageView iconView;
        TextView titleView;
        Bitmap iconBitmap;
        Shortcut loadedItem;
        Shortcut item;

        Runnable showIconRunnable = new Runnable() {
            @Override
            public void run() {
                iconView.setImageBitmap(iconBitmap);
            }
        };

        Runnable loadIconRunnable = new Runnable() {
            @Override
            public void run() {
                // Runs on the work handler and reads item at run time, so it loads whichever
                // shortcut the holder is bound to by then. The bitmap is then shown on the main
                // handler.
                iconBitmap = item.getBitmap();
                loadedItem = item;
                FooApp.mainHandler.post(showIconRunnable);
            }
        };

        public ShortcutItemViewHolder(View v) {
            super(v);
            iconView = v.findViewById(R.id.shortcut_group_item_img);
            iconView.setEnableThemeBitmapBg(true);
            titleView = v.findViewById(R.id.shortcut_group_item_text);
        }

        public void refreshIcon() {
            // The hash check only avoids a reload when a rebind brings back the same item.
            // Otherwise any pending load for this holder is cancelled before a new one is queued,
            // so an earlier item's bitmap is not loaded after a rebind.
            if (item == null) return;

            // Reuse the bitmap already loaded for this item, otherwise load it on the worker thread
            if (iconBitmap != null && loadedItem.hashCode() == item.hashCode()) {
                showIconRunnable.run();
            } else {
                FooApp.workHandler.removeCallbacks(loadIconRunnable);
                FooApp.workHandler.post(loadIconRunnable);
            }
        }

    }
}
