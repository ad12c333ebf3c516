/*
 * Shows an editable grid of Shortcut items for one of several stores and writes the result back
 * when the dialog is dismissed. The mode flags pick the store that loadItems copies into
 * selectedItems and the one that saveChanges writes to. Constructors must set those flags before
 * initViews, because initViews loads the items and builds the mode's title actions. Taps, drags
 * and pickers all edit the shared selectedItems list and set changed or edited. In any mode
 * flagged by isSpecialMode, dropping a dragged item on the delete area removes it.
 */
package app.netdisk.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import callback.DataCallback;
import callback.DismissListener2;

import com.galnono.android.StoragePaths;
import com.galnono.android.dialog.GridListDialog;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.ui.itemdecoration.SpaceItemDecoration;

import app.talretro.ExpandableHomeCard;
import app.items.BookmarkItem;
import app.items.PathItem;
import app.items.Shortcut;
import app.config.NotifyConfig;
import app.config.QuickAccessManager;
import app.picker.ActionPicker;
import app.model.FloatWindowManager;
import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import app.util2.ViewDimens;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EditListDialog extends StandardDialog {
    private RecyclerView recyclerView;
    private ItemAdapter adapter;
    private GridLayoutManager layoutManager;
    private View deleteView;
    /**
     * Mode whose items come from NotifyConfig; its restore action resets them to
     * NotifyConfig.defaultItems().
     */
    private boolean fixed = false;

    /**
     * Mode flags: loadItems tests them in the order customTask, widget, quickAccess, favorite,
     * fixed, and the first one that is set wins.
     */
    private boolean quickAccess = false;
    private boolean customTask = false;
    private boolean widget = false;
    private boolean favorite = false;
    /**
     * Working copy that the adapter indexes by position; saveChanges hands this same list object
     * to the store, not a copy.
     */
    protected ArrayList selectedItems;
    /**
     * Set by adds, deletes and moves; edited is set only by restore-default and drag-to-delete,
     * and saveChanges writes if either is set.
     */
    protected boolean changed;
    protected boolean edited = false;
    /**
     * addItem refuses new items once the list holds this many; each constructor overrides the
     * default.
     */
    protected int maxCount = 15;
    /**
     * Grid columns, which also set the row thresholds in updateHeight.
     */
    private int spanCount = 5;

    final int defaultIndex = 0;
    /**
     * Item picked up by a special-mode drag; it is removed if the finger lifts while dragging is
     * true.
     */
    private Shortcut draggedItem = null;
    // true while the dragged item is held over the delete area
    private boolean dragging = false;
    /**
     * Adapter position that shows the select frame and delete icon; -1 means none.
     */
    int selectedPosition = -1;

    /**
     * Binds each selectedItems entry by position into the shared grid item layout.
     */
    class ItemAdapter extends RecyclerView.Adapter {

        public void bindItem(@NonNull GridListDialog.ItemViewHolder holder, int position) {
            Shortcut item = (Shortcut) selectedItems.get(position);
            String title = item.getTitle();
            holder.titleView.setText(title);

            Bitmap bmp = item.getBitmap();

            int order = item.getSortOrder();
            // The sort order is the icon background colour; 0 means none, and bookmark and path items never show one.
            if (order != 0) {
                holder.iconView.setBgByTheme(true, order);
            } else {
                holder.iconView.setBgByTheme(false, 0);
            }
            holder.iconView.setEnableThemeBitmapBg(true);
            holder.iconView.setImageBitmap(bmp);
            // Bookmark and path items replace the bitmap set above with an icon loaded from their
            // own data; a bookmark with an empty title shows its path.
            boolean bookmark = item instanceof BookmarkItem;
            if (bookmark) {
                holder.iconView.setBgByTheme(false, 0);
                BookmarkItem bookmarkItem = (BookmarkItem) item;
                if (TextUtils.isEmpty(bookmarkItem.title)) {
                    holder.titleView.setText(bookmarkItem.path);
                }
                ExpandableHomeCard.loadIcon(holder.iconView, bookmarkItem.toBookmark());

            } else if (item instanceof PathItem) {
                holder.iconView.setBgByTheme(false, 0);
                PathItem pathItem = (PathItem) item;
                ExpandableHomeCard.loadIcon(holder.iconView, pathItem.toFileItem());
            }

            // Rows that fail isPositionEditable are dimmed to half opacity and made unclickable;
            // other rows toggle the selection when tapped.
            if (!isPositionEditable(position)) {
                holder.itemView.setClickable(false);
                holder.itemView.setAlpha(0.5f);
            } else {
                holder.itemView.setAlpha(1f);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the holder's current position rather than the bound one, since
                        // drags move rows without rebinding them.
                        int adapterPosition = holder.getAdapterPosition();
                        if (selectedPosition != adapterPosition) {
                            selectedPosition = adapterPosition;
                            // A full rebind is needed so the previously selected row also hides
                            // its icons.
                            notifyDataSetChanged();
                        } else {
                            selectedPosition = -1;
                            notifyDataSetChanged();
                        }
                    }
                });
            }

            // The delete icon removes the entry at the holder's current position and clears the
            // selection.
            if (selectedPosition == position) {
                holder.selectView.setVisibility(View.VISIBLE);
                holder.deleteIconView.setVisibility(View.VISIBLE);
                holder.deleteIconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int adapterPosition = holder.getAdapterPosition();
                        selectedItems.remove(adapterPosition);
                        changed = true;
                        selectedPosition = -1;
                        notifyDataSetChanged();
                    }
                });
            } else {
                holder.selectView.setVisibility(View.INVISIBLE);
                holder.deleteIconView.setVisibility(View.INVISIBLE);
            }


            if (bookmark) {
                holder.iconView.setBgByTheme(false, 0);
                BookmarkItem bookmarkItem = (BookmarkItem) item;
                if (TextUtils.isEmpty(bookmarkItem.title)) {
                    holder.titleView.setText(bookmarkItem.path);
                }

                ExpandableHomeCard.loadIcon(holder.iconView, bookmarkItem.toBookmark());
            }
        }

        @NonNull
        @Override
        public GridListDialog.ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Delegates to a public method so subclasses can supply another item layout.
            return createItemViewHolder(parent, viewType);
        }

        @Override
        public int getItemCount() {
            return selectedItems.size();
        }

        @Override
        public long getItemId(int position) {
            // The id is the hash of the title and the type joined by the separator, so two items
            // with the same title and type get equal ids.
            return (((Shortcut) selectedItems.get(position)).getTitle() + "__________" + ((Shortcut) selectedItems.get(position)).type).hashCode();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindItem((GridListDialog.ItemViewHolder) holder, position);
        }
    }


    /**
     * Sets fixed before initViews, which reads it to choose the title actions and the source list;
     * the limit comes from StoragePaths.poolSize.
     */
    public EditListDialog(@NonNull Context context, boolean fixed, TaskContext flags) {
        super(context, ResourceUtil.getString(R.string.customize), flags);
        this.fixed = fixed;
        maxCount = StoragePaths.poolSize;
        initViews();
    }

    /**
     * Builds the list before selectedItems exists, then loads the items and sizes the grid;
     * updateHeight needs both the RecyclerView and the adapter.
     */
    private void initViews() {
        setBodyView(ThemeLayoutInflater.from(mContext).inflate(R.layout.plugin_edit2_dialog, null));
        initRecyclerView();

        extraList = new ArrayList();
        itemMap = new HashMap();
        selectedItems = new ArrayList<>();
        loadItems();
        updateHeight();

        // The touch listener reads deleteView only when events arrive, so looking it up after
        // initRecyclerView is enough.
        deleteView = dialogView.findViewById(R.id.v_del);
        // Fixed and quick-access modes get both an add action and a restore-default action; every
        // other mode gets only add.
        if (fixed || quickAccess) {
            setTitleActionIcon2(R.drawable.toolbar_new, ResourceUtil.getString(R.string.action_add), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addFromSource();
                }
            });

            setTitleActionIcon(R.drawable.toolbar_restore, ResourceUtil.getString(R.string.setting_restore_default), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks for confirmation; confirming replaces the whole list and sets both
                    // flags so that dismissal saves the defaults.
                    MessageDialog dialog = new MessageDialog(mContext, ResourceUtil.getString(R.string.action_hint),
                            ResourceUtil.getString(R.string.setting_restore_default) + "?", FloatWindowManager.getUICreatorOf(v));
                    dialog.setDefaultNegativeButton();
                    dialog.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            selectedItems.clear();
                            if (fixed) {
                                selectedItems.addAll(NotifyConfig.defaultItems());
                            } else if (quickAccess) {
                                // Quick access rebuilds its store first, and the rebuilt items are
                                // then copied into the working list.
                                QuickAccessManager.rebuildQuickAccess();
                                selectedItems.addAll(QuickAccessManager.quickAccessItems);
                            }
                            changed = true;
                            edited = true;
                            updateHeight();
                        }
                    });
                    dialog.show();
                }
            });
        } else {
            setTitleActionIcon(R.drawable.toolbar_new, ResourceUtil.getString(R.string.action_add), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addFromSource();
                }
            });
        }


        setBottomBtnLayoutVisibility(false);

        // Calls super here because this class's own setDismissListener only stores the caller's
        // listener; the wrapper saves first and then forwards to it.
        super.setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                saveChanges();
                if (dismissListener != null)
                    dismissListener.onDismiss();

            }
        });
    }

    private void initRecyclerView() {
        recyclerView = (RecyclerView) dialogView.findViewById(R.id.v_selected_list);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new SpaceItemDecoration(
                ViewDimens.dpToPx((2))));

        layoutManager = new GridLayoutManager(mContext, spanCount);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ItemAdapter();
        // Stable ids are turned off here, although getItemId is overridden.
        adapter.setHasStableIds(false);

        recyclerView.setAdapter(adapter);


        // Items can be dragged in all four directions; the swipe flags are 0.
        ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0) {

            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                // Returning 0 blocks any drag from a position that fails isPositionEditable.
                if (!isPositionEditable(viewHolder.getAdapterPosition())) {
                    return 0;
                }
                return super.getMovementFlags(recyclerView, viewHolder);
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return false;
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder from, @NonNull RecyclerView.ViewHolder to) {
                // Removes the item and reinserts it at the target, shifting those in between:
                // moving 0 to 2 in [A,B,C] gives [B,C,A].
                int fromPosition = from.getAdapterPosition();
                int toPosition = to.getAdapterPosition();

                if (!isPositionEditable(fromPosition) || !isPositionEditable(toPosition)) {
                    return false;
                }


                Shortcut m = (Shortcut) selectedItems.remove(fromPosition);
                selectedItems.add(toPosition, m);
                changed = true;
                // Notifies only the move rather than the whole list, so the drag in progress is
                // not interrupted.
                adapter.notifyItemMoved(fromPosition, toPosition);

                return true;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            }

            // In special modes the start of a drag shows the delete area and records the item,
            // which is what the touch listener below checks.
            @Override
            public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
                if (isSpecialMode() && actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
                    Shortcut m = (Shortcut) selectedItems.get(viewHolder.getAdapterPosition());
                    if (m != null) {
                        AndroidUtils.setVisibilitySafe(deleteView, View.VISIBLE);
                        draggedItem = m;
                    }
                }
                super.onSelectedChanged(viewHolder, actionState);
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // screen location of the delete area; loc[1] == 0 means not measured yet
        int[] loc = new int[2];
        // dropping a dragged item onto the delete area removes it
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            // Runs alongside ItemTouchHelper and tracks the finger in screen coordinates against
            // the delete area.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each new gesture clears the measured location and any drag state left over from
                // the last one.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    loc[1] = 0;
                    draggedItem = null;
                    dragging = false;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE && deleteView.getVisibility() == View.VISIBLE) {
                    // The location is measured once per gesture and reused on every later move.
                    if (loc[1] == 0)
                        deleteView.getLocationOnScreen(loc);

                    int w = deleteView.getWidth();
                    int h = deleteView.getHeight();

                    // The bounds are inclusive: with loc at (0, 1800), width 1080 and height 200,
                    // any raw Y from 1800 to 2000 counts as over the area.
                    if ((int) event.getRawX() >= loc[0] && (int) event.getRawX() <= loc[0] + w &&
                            (int) event.getRawY() >= loc[1] && (int) event.getRawY() <= loc[1] + h) {
                        dragging = true;
                        // Highlights the delete area while the item is over it; otherwise it gets
                        // its normal background back.
                        deleteView.setBackgroundColor(ResourceUtil.getColor2(R.color.item_divider));
                    } else {
                        dragging = false;
                        deleteView.setBackgroundColor(0xE5FAFAFA);
                    }


                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Both lifting the finger and cancelling hide the delete area and reset the
                    // measurement.
                    AndroidUtils.setVisibilitySafe(deleteView, View.INVISIBLE);
                    loc[1] = 0;

                    // Only a real lift over the area deletes the item; a cancel keeps it. The item
                    // is removed by object, so the first equal entry is dropped.
                    if (dragging && event.getAction() == MotionEvent.ACTION_UP) {
                        if (draggedItem != null) {
                            selectedItems.remove(draggedItem);
                            edited = true;
                            changed = true;
                            selectedPosition = -1;
                            adapter.notifyDataSetChanged();
                        }
                    }
                    draggedItem = null;
                    dragging = false;
                }
                // Returning false leaves the event unconsumed.
                return false;
            }
        });
    }

    /**
     * The limit is compared only with the current size, so a list argument is added whole: with
     * maxCount 5 and 4 items, a 3-item list leaves 7.
     */
    protected void addItem(Object action) {
        if (selectedItems.size() >= maxCount) {
            ToastUtils.show(ResourceUtil.getFormattedString(R.string.msg_max_limit, maxCount), Toast.LENGTH_LONG);
            return;
        }

        if (action instanceof List) {
            selectedItems.addAll((List) action);
        } else {
            BinaryBundle bundle = new BinaryBundle();
            ((Shortcut) action).writeTo(bundle);
            selectedItems.add(action);
        }
        changed = true;
        updateHeight();
    }

    /**
     * Reloads from the store, replacing any unsaved edits in the working list; changed and edited
     * stay as they were.
     */
    public void refresh() {
        loadItems();
        updateHeight();
    }


    /**
     * Sizes the grid to 96dp per row, capped at three rows: with spanCount 5, seven items give two
     * rows, or 192dp, and an empty list still gets one row.
     */
    public void updateHeight() {
        int height;
        if (selectedItems.size() <= spanCount) {
            height = ViewDimens.dpToPx(96);
        } else if (selectedItems.size() <= spanCount * 2) {
            height = ViewDimens.dpToPx(96) * 2;
        } else {
            height = ViewDimens.dpToPx(96) * 3;
        }
        ViewGroup.LayoutParams lp = recyclerView.getLayoutParams();
        // Requests a layout only when the height actually changes, but always rebinds the items.
        if (lp.height != height) {
            lp.height = height;
            recyclerView.requestLayout();
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Does nothing unless changed or edited is set. Fixed mode writes to NotifyConfig; otherwise
     * the first matching flag picks the QuickAccessManager list, and the manager is marked dirty
     * and saved even if no flag matches.
     */
    protected void saveChanges() {
        if (!changed && !edited)
            return;

        if (fixed) {
            NotifyConfig.items = selectedItems;
            NotifyConfig.dirty = true;
            NotifyConfig.save();
        } else {
            if (quickAccess) {
                QuickAccessManager.quickAccessItems = selectedItems;
            } else if (customTask) {
                QuickAccessManager.workflowItems = selectedItems;
            } else if (widget) {
                QuickAccessManager.sysWidgetItems = selectedItems;
            } else if (favorite) {
                QuickAccessManager.bookmarkItems = selectedItems;
            }

            QuickAccessManager.dirty = true;
            QuickAccessManager.save();
        }
    }

    /**
     * Changing the column count also changes how many items fit before the grid grows taller.
     */
    public void setSpanCount(int spanCount) {
        if (spanCount != this.spanCount) {
            this.spanCount = spanCount;
            layoutManager.setSpanCount(spanCount);
            updateHeight();
        }
    }

    public void setAddClickListener(View.OnClickListener addClickListener) {
        this.addClickListener = addClickListener;
    }

    View.OnClickListener addClickListener;

    /**
     * False only when fixed is set and the position is negative, such as a holder's -1 after
     * removal.
     */
    protected boolean isPositionEditable(int position) {
        return !fixed || position >= 0;
    }

    public GridListDialog.ItemViewHolder createItemViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = ThemeLayoutInflater.from(mContext).inflate(R.layout.dialog_group_child_item, parent, false);
        return new GridListDialog.ItemViewHolder(view);
    }

    /**
     * Only stores the caller's listener; the wrapper set in initViews calls it after saveChanges.
     */
    @Override
    public void setDismissListener(DismissListener2 dismissListener) {
        this.dismissListener = dismissListener;
    }

    DismissListener2 dismissListener;

    /**
     * True when any mode flag is set; this turns on drag-to-delete.
     */
    protected boolean isSpecialMode() {
        return fixed || quickAccess || favorite || widget || customTask;
    }

    /**
     * Copies the store with addAll, so edits stay out of the store until saveChanges; with no flag
     * set the list is left empty.
     */
    protected void loadItems() {
        selectedItems.clear();

        if (customTask) {
            selectedItems.addAll(QuickAccessManager.workflowItems);
        } else if (widget) {
            selectedItems.addAll(QuickAccessManager.sysWidgetItems);
        } else if (quickAccess) {
            selectedItems.addAll(QuickAccessManager.quickAccessItems);
        } else if (favorite) {
            selectedItems.addAll(QuickAccessManager.bookmarkItems);
        } else if (fixed)
            selectedItems.addAll(NotifyConfig.items);
    }

    public boolean isChanged() {
        return changed;
    }

    public boolean isEdited() {
        return edited;
    }

    List extraList;

    /**
     * Modes other than fixed and quick access use their own picker, whose result is read from
     * ActionPicker.peekPendingResult() when the picker's Runnable runs; with none of those flags
     * set, nothing opens.
     */
    protected void addFromSource() {
        if (!quickAccess && !fixed) {
            if (customTask) {
                ActionPicker.pickCustomTask(uiCreator, new Runnable() {
                    @Override
                    public void run() {
                        Object o = ActionPicker.peekPendingResult();
                        // A null pending result means nothing was picked, and any exception thrown
                        // while adding is discarded.
                        if (o == null)
                            return;

                        try {
                            addItem(ActionPicker.peekPendingResult());

                        } catch (Exception e) {
                        }
                    }
                }, 1);
            } else if (widget) {
                ActionPicker.pickWidgetAndNotify(uiCreator, new Runnable() {
                    @Override
                    public void run() {
                        Object o = ActionPicker.peekPendingResult();
                        if (o == null)
                            return;

                        try {
                            addItem(ActionPicker.peekPendingResult());

                        } catch (Exception e) {
                        }
                    }
                }, false);

            } else if (favorite) {
                ActionPicker.pickPath(uiCreator, true, new Runnable() {
                    @Override
                    public void run() {
                        Object o = ActionPicker.peekPendingResult();
                        if (o == null)
                            return;

                        try {
                            addItem(ActionPicker.peekPendingResult());

                        } catch (Exception e) {
                        }
                    }
                });
            }
            return;
        }


        // Fixed and quick-access modes use the general action picker, with the quickAccess flag
        // passed through; a null action is ignored.
        ActionPicker.showActionPickerWithFlags(uiCreator, new DataCallback() {
            @Override
            public void onData(Object catgoty, Object action) {
                if (action == null) {
                    return;
                }

                try {
                    addItem(action);
                } catch (Exception e) {
                }
            }
        }, false, quickAccess, false, null, null, null, null, null, false, true);
    }

    protected HashMap itemMap;

    /**
     * Passes a null title and sets the title and limit from the first mode flag that is set. With
     * no flag set it returns before initViews.
     */
    public EditListDialog(@NonNull Context context, boolean quickAccess, boolean customTask, boolean widget, boolean favorite, TaskContext flags) {
        super(context, null, flags);
        this.quickAccess = quickAccess;
        this.customTask = customTask;
        this.widget = widget;
        this.favorite = favorite;
        fixed = false;
        if (!quickAccess && !customTask && !widget && !favorite) {
            return;
        }

        if (quickAccess) {
            maxCount = 15;
            setTitle(ResourceUtil.getString(R.string.quick_access));
        } else if (customTask) {
            maxCount = 5;
            setTitle(ResourceUtil.getString(R.string.custom_task));
        } else if (widget) {
            maxCount = 5;
            setTitle(ResourceUtil.getString(R.string.widget));
        } else if (favorite) {
            maxCount = 15;
            setTitle(ResourceUtil.getString(R.string.favorite));
        }

        initViews();
    }
}
