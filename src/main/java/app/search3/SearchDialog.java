/*
 * Presents search engines as an expandable, grouped grid in a dialog and lets the user drag an
 * engine onto a delete or a favorite target shown while dragging. setGroupData must run before
 * show, because show and the selection callback read the group names to load or save each group's
 * expand state in AppSettings2. When a drag starts, the ItemTouchHelper callback records the
 * engine and its positions. The RecyclerView touch listener then tracks whether the finger is over
 * a target, and on release it reports the result through ItemActionListener. The "more" button on
 * one group header toggles a persisted flag that hides every later group.
 */
package app.search3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.galnono.android.AppSettings2;
import com.galnono.android.dialog.GridListDialog;
import com.galnono.android.dialog.GroupExpandableListDialog;
import com.galnono.android.dialog.input.FVCheckboxInput;

import java.util.HashMap;
import java.util.List;

import app.util2.ImageUtils;
import app.util2.AndroidUtils;
import app.util2.ResourceUtil;

import app.model.TaskContext;
import com.galnono.android.galnono.fvvideoplayer.R;

public class SearchDialog extends GroupExpandableListDialog{
    private ItemActionListener actionListener;
    /**
     * Selected group and child positions; -1 means nothing is selected. A selected child shows its
     * delete badge, and clicking it again triggers onSetDefault.
     */
    private int selectedGroupPos;
    private int selectedChildPos;

    /**
     * Keyed by the group objects in groups; each value is a List of SearchEngine, indexed by child
     * position.
     */
    HashMap groupChildMap;
    private Bitmap moreIcon;
    private View menuContainer;
    private View deleteView;
    /**
     * Drag state, set when ItemTouchHelper starts a drag and cleared on ACTION_UP or
     * ACTION_CANCEL; while dragItem is non-null, vertical scrolling is off.
     */
    private SearchEngine dragItem;
    private int dragGroupPos;
    private int dragChildPos;
    private View favoriteView;
    private FVCheckboxInput setDefaultCheckbox;
    boolean hasDefaultGroup;
    boolean hasDefaultItem;
    List groupNames;
    /**
     * Engine dropped on the delete target; its cell is bound invisible until the delayed listener
     * call runs and clears these fields.
     */
    private SearchEngine hiddenItem;
    private int hiddenGroupPos;
    private int hiddenChildPos;
    /**
     * Screen positions of the two targets; a y value of 0 means not yet measured, so they are
     * measured again after each touch down and up.
     */
    int[] deleteLocation = new int[2];
    int[] favoriteLocation = new int[2];
    private boolean overDelete = false;
    private boolean overFavorite = false;
    private boolean showSetDefault = false;
    /**
     * Persisted flag: when true, groups after the toggle group are cut off and the toggle group
     * shows no children.
     */
    private boolean hideDefaultGroup = AppSettings2.getInstance().getBoolean("search_dlg_hide_default_group", false);

    public SearchDialog(Context context, TaskContext thiz) {
        super(context, thiz);
    }

    /**
     * Applies the stored expand state of each named group, defaulting to expanded; the key is
     * "TxtEngine_" + group name + "_Expand", matching what onSelectionChanged writes.
     */
    private void syncExpandStates() {
        for (int i = 0; i < groupNames.size(); i++) {
            if (AppSettings2.getInstance().getBoolean("TxtEngine_" + groupNames.get(i) + "_Expand", true))
                selectionTracker.expandGroup(i);
            else
                selectionTracker.collapseGroup(i);
        }
    }

    /**
     * Delete is allowed for custom engines, for anything in group 0 when a default group exists,
     * and for anything in the default-item group.
     */
    protected boolean canDelete(SearchEngine item, int groupPos, int childPos) {
        return item.isCustom() || (hasDefaultGroup && groupPos == 0) || isDefaultGroup(groupPos);
    }

    protected boolean isChildHolder(RecyclerView.ViewHolder viewHolder) {
        return !(viewHolder instanceof GroupExpandableListDialog.GroupViewHolder);
    }

    protected boolean canFavorite(SearchEngine item, int groupPos, int childPos) {
        return !isDefaultGroup(groupPos);
    }

    /**
     * Requires dialogView to be inflated; the flag makes the touch handling hide this checkbox
     * during a drag and show it again on release.
     */
    public void showSetDefaultCheckbox() {
        setDefaultCheckbox = dialogView.findViewById(R.id.set_default);
        setDefaultCheckbox.setVisibility(View.VISIBLE);
        setDefaultCheckbox.setTextColor(ResourceUtil.getColor2(R.color.text_ff888888));
        showSetDefault = true;
    }


    public boolean isDefaultChecked() {
        return setDefaultCheckbox != null && setDefaultCheckbox.isChecked();
    }


    @Override
    public boolean handleBack() {
        // With a child selected, back only clears the selection and consumes the event; otherwise
        // the parent dialog handles it.
        if (selectedGroupPos >= 0 && selectedChildPos >= 0)  {
            selectedChildPos = -1;
            refreshAll();
            return true;
        }
        return super.handleBack();
    }

    /**
     * The default-item group sits after the optional default group: with hasDefaultGroup true it
     * is group 1, otherwise group 0; without a default item no group matches.
     */
    protected boolean isDefaultGroup(int groupPos) {
        if (!hasDefaultItem)
            return false;
        return hasDefaultGroup ? groupPos == 1 : groupPos == 0;
    }

    public void setActionListener(ItemActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    protected void initRecyclerView() {
        super.initRecyclerView();
        menuContainer = dialogView.findViewById(R.id.v_menu_container);
        deleteView = dialogView.findViewById(R.id.v_del);
        favoriteView = dialogView.findViewById(R.id.v_favorite);

        // Tracks whether a dragged engine is held over the delete or favorite target
        View.OnTouchListener listener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A new gesture clears any leftover drag state and forces both targets to be
                // measured again.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    deleteLocation[1] = 0;
                    favoriteLocation[1] =  0;
                    dragItem = null;
                    dragGroupPos = -1;
                    dragChildPos = -1;
                    overDelete = false;
                    overFavorite = false;
                    deleteView.setBackgroundColor(0xE5FAFAFA);
                    favoriteView.setBackgroundColor(0xE5FAFAFA);
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // The targets are only hit-tested while the menu is visible, which happens
                    // once onSelectedChanged has started a drag on an engine.
                    if (menuContainer.getVisibility() == View.VISIBLE) {
                        if (deleteLocation[1] == 0) {
                            deleteView.getLocationOnScreen(deleteLocation);
                        }
                        if (favoriteLocation[1] == 0) {
                            favoriteView.getLocationOnScreen(favoriteLocation);
                        }
                        // Both hit tests use the delete view's width and height, so the favorite
                        // target is assumed to have the same size.
                        int w = deleteView.getWidth();
                        int h = deleteView.getHeight();
                        int touchX = (int) event.getRawX();
                        int touchY = (int) event.getRawY();
                        // A disabled target is never counted as hovered, so a drop on it does
                        // nothing.
                        if (deleteView.isEnabled() && touchX >= deleteLocation[0] && touchX <= deleteLocation[0]+w && touchY >= deleteLocation[1] && touchY <= deleteLocation[1]+h) {
                            overDelete = true;
                            deleteView.setBackgroundColor(ResourceUtil.getColor2(R.color.item_divider));
                        } else {
                            overDelete = false;
                            deleteView.setBackgroundColor(0xE5FAFAFA);
                        }

                        if (favoriteView.isEnabled() && touchX >= favoriteLocation[0] && touchX <= favoriteLocation[0]+w && touchY >= favoriteLocation[1] && touchY <= favoriteLocation[1]+h) {
                            overFavorite = true;
                            favoriteView.setBackgroundColor(ResourceUtil.getColor2(R.color.item_divider));
                        } else {
                            overFavorite = false;
                            favoriteView.setBackgroundColor(0xE5FAFAFA);
                        }
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Release hides the menu, restores the checkbox if shown, and only acts if a
                    // drag recorded an engine with valid positions.
                    refreshAll();
                    AndroidUtils.setVisibilitySafe(menuContainer, View.INVISIBLE);
                    if (showSetDefault)
                        AndroidUtils.setVisibilitySafe(setDefaultCheckbox, View.VISIBLE);
                    deleteLocation[1] = 0;
                    favoriteLocation[1] = 0;
                    if (dragItem != null) {
                        if (dragGroupPos >= 0 && dragChildPos >= 0) {
                            if (overDelete) {
                                // The engine is hidden first and refreshAll rebinds it invisible;
                                // 100 ms later the listener is called. Engines in the default-item
                                // group are unfavorited, other engines go to onSetDefault with a
                                // flag telling whether they came from the default group.
                                hiddenItem = dragItem;
                                hiddenGroupPos = dragGroupPos;
                                hiddenChildPos = dragChildPos;
                                AndroidUtils.postToMainDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isDefaultGroup(hiddenGroupPos)) {
                                            actionListener.onFavoriteChanged(hiddenItem, false);
                                        } else {
                                            actionListener.onSetDefault(hasDefaultGroup && (hiddenGroupPos == 0), hiddenItem);
                                        }
                                        hiddenItem = null;
                                        hiddenGroupPos = -1;
                                        hiddenChildPos = -1;

                                    }
                                }, 100);
                                refreshAll();
                            } else if (overFavorite) {
                                actionListener.onFavoriteChanged(dragItem, true);
                            }
                        }
                    }
                    dragItem = null;
                    dragGroupPos = -1;
                    dragChildPos = -1;
                    overDelete = false;
                    overFavorite = false;
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    dragItem = null;
                    dragGroupPos = -1;
                    dragChildPos = -1;
                    overDelete = false;
                    overFavorite = false;
                }
                return false;
            }
        };

        recyclerView.setOnTouchListener(listener);

        ItemTouchHelper.SimpleCallback simpleItemTouchCallback =
                new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0) {

                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                        // Returning false means nothing is reordered; the drag only serves to
                        // carry an engine to a target.
                        return false;
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int actionState) {

                    }

                    @Override
                    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                        // Group headers get no movement flags, so only engine cells can be
                        // dragged.
                        if (!isChildHolder(viewHolder))
                            return 0;
                        return super.getMovementFlags(recyclerView, viewHolder);
                    }

                    @Override
                    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                        // The group and child positions come from the view tags set in
                        // onBindChildViewHolder. Delete and favorite are enabled per engine
                        // through canDelete and canFavorite.
                        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                            if (viewHolder != null) {
                                int group = (Integer) viewHolder.itemView.getTag(R.id.key_group_pos);
                                int child = (Integer) viewHolder.itemView.getTag(R.id.key_child_pos);
                                SearchEngine engine = (SearchEngine) ((List) groupChildMap.get(groups.get(group))).get(child);
                                if (engine != null) {
                                    AndroidUtils.setVisibilitySafe(menuContainer, View.VISIBLE);
                                    AndroidUtils.setViewEnabled(deleteView, canDelete(engine, group, child));
                                    AndroidUtils.setViewEnabled(favoriteView, canFavorite(engine, group, child));
                                    deleteView.setBackgroundColor(0xE5FAFAFA);
                                    favoriteView.setBackgroundColor(0xE5FAFAFA);
                                    if (showSetDefault)
                                        AndroidUtils.setVisibilitySafe(setDefaultCheckbox, View.INVISIBLE);
                                    dragGroupPos = group;
                                    dragChildPos = child;
                                    dragItem = engine;
                                }
                            }
                        }
                        super.onSelectedChanged(viewHolder, actionState);
                    }

                };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Clears any selection, stores the default-group flags that shift the group indices used
     * elsewhere, and keeps groupHeadValues as the names in the expand-state keys.
     */
    public void setGroupData(List groups, List groupHeadValues, HashMap groupChildMap, GroupExpandableListDialog.OnGroupItemClickListener itemClickListener, boolean hasDefaultGroup, boolean hasDefaultItem) {
        this.groupChildMap = groupChildMap;
        selectedGroupPos = -1;
        selectedChildPos = -1;
        this.hasDefaultGroup = hasDefaultGroup;
        this.hasDefaultItem = hasDefaultItem;
        this.groupNames = groupHeadValues;
        super.setData(groups, groupChildMap, itemClickListener);
    }

    @Override
    protected boolean isVerticalScrollEnabled() {
        return dragItem == null;
    }

    @Override
    public int getChildCount(int groupPos) {
        // The toggle group's index equals the number of default groups before it. For example,
        // with both flags true it is group 2, and it reports no children while hidden.
        if (hideDefaultGroup && groupPos == (hasDefaultGroup ? 1:0) + (hasDefaultItem ? 1:0))
            return 0;
        return super.getChildCount(groupPos);
    }

    @Override
    public int getGroupCount() {
        // While hidden, only the groups up to and including the toggle group are counted; with
        // both flags true that is 3.
        if (hideDefaultGroup)
            return 1 + (hasDefaultGroup ? 1:0) + (hasDefaultItem ? 1:0);
        return super.getGroupCount();
    }

    @Override
    public void onSelectionChanged(boolean b, int groupPos) {
        // A negative groupPos saves the expand state for every group; otherwise only the matching
        // group is saved.
        for (int i = 0; i < groupNames.size(); i++) {
            if (groupPos < 0 || i == groupPos)
                AppSettings2.getInstance().setBooleanPref("TxtEngine_" + groupNames.get(i) + "_Expand", b);
        }
    }

    @Override
    public void show() {
        syncExpandStates();
        super.show();
    }

    @Override
    public void onBindChildViewHolder(final GridListDialog.ItemViewHolder holder, final int groupPos, final int childPos, final int childCount) {
        super.onBindChildViewHolder(holder, groupPos, childPos, childCount);
        final SearchEngine engine = (SearchEngine) ((List)groupChildMap.get(groups.get(groupPos))).get(childPos);
        // Compared by reference and position, so only the exact cell of the dropped engine stays
        // invisible during the delay.
        if (hiddenItem == engine && hiddenGroupPos == groupPos && hiddenChildPos == childPos) {
            holder.itemView.setVisibility(View.INVISIBLE);
        } else
            holder.itemView.setVisibility(View.VISIBLE);

        // The positions are read back in onSelectedChanged when a drag starts on this cell.
        holder.itemView.setTag(R.id.key_group_pos, groupPos);
        holder.itemView.setTag(R.id.key_child_pos, childPos);
        Bitmap bmp = SearchManager.getInstance().getEngineIcon(engine);

        // Without an icon bitmap, the cell shows the first character of the engine name on the
        // gray circle instead.
        holder.iconView.setCircleBitmap(true, ResourceUtil.getBitmap(R.drawable.home_icon_bg_gray));
        if (bmp != null) {
            holder.charView.setVisibility(View.INVISIBLE);
            holder.iconView.setImageBitmap(bmp);
        } else {
            holder.iconView.setImageBitmap(null);
            holder.charView.setVisibility(View.VISIBLE);
            holder.charView.setPaintFlags(holder.charView.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
            // A color of 0 falls back to the theme color. The alpha is then forced opaque, so
            // 0x3366CC becomes 0xFF3366CC.
            int color = engine.getColor();
            if (color == 0)
                color = ResourceUtil.getColor2(R.color.search_engine_icon_text);
            color = 0xff000000 | color;
            holder.charView.setTextColor(color);
            holder.charView.setText(engine.getName().substring(0,1));
        }

        holder.deleteView.setVisibility(groupPos == selectedGroupPos && childPos == selectedChildPos ? View.VISIBLE : View.INVISIBLE);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click on the already selected engine sets it as default; any other click goes
                // to the regular item click listener, if set.
                if (groupPos == selectedGroupPos && childPos == selectedChildPos)
                    actionListener.onSetDefault(hasDefaultGroup && (groupPos == 0), engine);
                else {
                    if (itemClickListener2 != null)
                        itemClickListener2.onItemClick(groupPos, childPos, v);
                }
            }
        });
    }

    @Override
    public void onBindGroupViewHolder(GroupExpandableListDialog.GroupViewHolder holder, int groupPos, int selectState) {
        super.onBindGroupViewHolder(holder, groupPos, selectState);

        // Only the toggle group's header shows the more button. Clicking it flips and saves
        // hideDefaultGroup, and when groups reappear it reapplies their saved expand states.
        if (groupPos == (hasDefaultGroup ? 1:0) + (hasDefaultItem ? 1:0)) {
            holder.moreButton.setVisibility(View.VISIBLE);
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideDefaultGroup = !hideDefaultGroup;
                    AppSettings2.getInstance().setBooleanPref("search_dlg_hide_default_group", hideDefaultGroup);
                    refreshAll();
                    if (!hideDefaultGroup) {
                        syncExpandStates();
                    }
                }
            });

            // While collapsed, the toggle group's title row is also gone.
            if (hideDefaultGroup)
                holder.titleLayout.setVisibility(View.GONE);
            else
                holder.titleLayout.setVisibility(View.VISIBLE);
        } else {
            holder.moreButton.setVisibility(View.GONE);
            holder.titleLayout.setVisibility(View.VISIBLE);
        }

        // The plain icon marks the collapsed state; the expanded state uses a flipped copy that is
        // created once and cached in moreIcon.
        if (hideDefaultGroup)
            holder.moreButton.setImageResource(R.drawable.toolbar_more);
        else {
            if (moreIcon == null) {
                moreIcon = ImageUtils.flip(ResourceUtil.getBitmap(R.drawable.toolbar_more), 1);
            }
            holder.moreButton.setImageBitmap(moreIcon);
        }
    }

    /**
     * Receives the outcome of a drop or of a click on the selected engine; isDefaultGroup is true
     * only for group 0 when a default group exists.
     */
    interface ItemActionListener {
        void onSetDefault(boolean isDefaultGroup, SearchEngine item);
        void onFavoriteChanged(SearchEngine item, boolean isFavorite);
    }
}
