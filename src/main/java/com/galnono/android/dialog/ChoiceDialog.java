/*
 * Shows a dialog with a single or grouped choice list in a RecyclerView. Row data lives in
 * parallel lists held by ListViewAdapter and indexed by adapter position, and selection lives in a
 * ChoiceState that the adapter reads on every bind and updates on every row click. setChoiceItems
 * or setItemsWithIcons must come first because they create the adapter, and setRightIcons throws
 * without one. Style methods change the item layout and divider handling, and dismiss drops the
 * adapter so the next set call builds a new one.
 */
package com.galnono.android.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.ui.itemdecoration.DividerItemDecoration;
import image.ImageLoader;

import java.util.Collections;
import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class ChoiceDialog extends TitleProgressDialog {

    

    /**
     * Every non-null list is read with get(position) for each bound row, so each must be at least
     * as long as the item count. The raw element types are fixed by the casts: titles are
     * CharSequence, iconList, sortList and rightIconList2 hold Integer resource ids, and
     * rightIconList holds ItemIconInfo.
     */
    public class ListViewAdapter extends RecyclerView.Adapter<ItemViewHolder> {
        protected Context context;
        private List titleList;
        private List descList = null;
        private List iconList;
        private List rightIconList;
        private List sortList;
        private List rightIconList2;
        /**
         * Both right-icon listeners get a null dialog and the row's adapter position at click
         * time.
         */
        private DialogInterface.OnClickListener rightClickListener;
        private DialogInterface.OnClickListener rightClickListener2;
        private ChoiceState choiceState;

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Null lists are skipped, so optional columns can stay unset while the present ones still
         * move together.
         */
        private void swapItems(List list, int a, int b) {
            if (list != null) {
                Collections.swap(list, a, b);
            }
        }

        /**
         * Only a SingleChoiceState follows the move; the positions stored by a GroupChoiceState
         * stay where they are. For example, with selectedIndex 2, swapSelection(2, 3) makes it 3,
         * and swapSelection(1, 2) makes it 1.
         */
        private void swapSelection(int a, int b) {
            if (choiceState instanceof SingleChoiceState) {
                SingleChoiceState s = (SingleChoiceState) choiceState;
                if (s.selectedIndex == a) s.selectedIndex = b;
                else if (s.selectedIndex == b) s.selectedIndex = a;
            }
        }

        /**
         * Moves a row by adjacent swaps so every parallel list and the single selection shift the
         * same way. For example, from 1 to 3 swaps (1,2) then (2,3): the row at 1 ends at 3, and
         * rows 2 and 3 move up to 1 and 2. A selection at 3 is unchanged by the first swap and
         * becomes 2 after the second. Returning true tells ItemTouchHelper the move was accepted.
         */
        public boolean onItemMove(int from, int to) {
            if (from < to) {
                for (int i = from; i < to; i++) {
                    swapItems(titleList, i, i + 1);
                    swapItems(descList, i, i + 1);
                    swapItems(iconList, i, i + 1);
                    swapItems(rightIconList, i, i + 1);
                    swapItems(sortList, i, i + 1);
                    swapItems(rightIconList2, i, i + 1);
                    swapSelection(i, i + 1);
                }
            }
            else {
                for (int i = from; i > to; i--) {
                    swapItems(titleList, i, i - 1);
                    swapItems(descList, i, i - 1);
                    swapItems(iconList, i, i - 1);
                    swapItems(rightIconList, i, i - 1);
                    swapItems(sortList, i, i - 1);
                    swapItems(rightIconList2, i, i - 1);
                    swapSelection(i, i - 1);
                }
            }
            // The lists are already reordered at this point, so the animation and the move
            // listener both see the new order.
            notifyItemMoved(from, to);
            if (moveListener != null)
                moveListener.onItemMoved(from, to);
            return true;
        }

        /**
         * Leaves every list and the choice state null, so the count is 0 until lists are set.
         */
        public ListViewAdapter(Context context) {
            this.context = context;
        }

        public ListViewAdapter(Context context, List titles, List icons, ChoiceState choiceState) {
            this.context = context;
            this.titleList = titles;
            this.iconList = icons;
            this.choiceState = choiceState;
        }

        public ListViewAdapter(Context context, ChoiceState choiceState, List text, List desc, List rightIcons) {
            this.context = context;
            this.rightIconList = rightIcons;
            this.titleList = text;
            this.descList = desc;
            this.choiceState = choiceState;
        }

        /**
         * descList and rightIconList are kept as they are; only titles, icons and selection are
         * replaced before a full rebind.
         */
        public void updateTitlesAndIcons(List titles, List icons, ChoiceState choiceState) {
            this.titleList = titles;
            this.iconList = icons;
            this.choiceState = choiceState;
            notifyDataSetChanged();
        }

        /**
         * A null listener leaves any earlier listener in place. No notify is issued, so the new
         * icons appear on the next bind, for example after refreshItems.
         */
        public void updateRightIcons(List sortIcons, DialogInterface.OnClickListener sortListener, List rightIcons,
                                     DialogInterface.OnClickListener dialogInterface) {

            this.sortList = sortIcons;
            if (sortListener != null)
                rightClickListener = sortListener;
            this.rightIconList2 = rightIcons;
            if (dialogInterface != null)
                rightClickListener2 = dialogInterface;
        }

        /**
         * Does not notify; rows keep their old checked state until rebound.
         */
        public void setChoiceState(ChoiceState choiceState) {
            this.choiceState = choiceState;
        }

        public void updateTitlesAndDescs(List text, List desc, ChoiceState choiceState) {
            this.titleList = text;
            this.descList = desc;
            this.choiceState = choiceState;
            notifyDataSetChanged();
        }

        public ChoiceState getChoiceState() {
            return choiceState;
        }

        @Override
        public int getItemCount() {
            // Titles decide the count when present; iconList counts only when there are no titles.
            // rightIconList is never counted.
            if (null != titleList)
                return titleList.size();
            if (null != iconList)
                return iconList.size();

            return 0;
        }

        /**
         * Reads visibilities set earlier in the same bind, so it must run after the radio and
         * right icons are set.
         */
        private boolean hasAnyRightIcon(ItemViewHolder holder) {
            return holder.checkBox.getVisibility() == View.VISIBLE
                    || holder.radioButton.getVisibility() == View.VISIBLE
                    || holder.rightIcon.getVisibility() == View.VISIBLE
                    || holder.rightIcon2.getVisibility() == View.VISIBLE;
        }

        @Override
        public void onBindViewHolder(final ItemViewHolder holder, final int position) {

            if (null != titleList) {
                holder.titleView.setText((CharSequence) titleList.get(position));
            }
            // The description shows when highlighting is on and the row is selected, or when its
            // desc text is non-empty. Since views are recycled, each branch sets text, colour and
            // size again: 12dip blue "current" text for the highlight, or 14dip grey desc text
            // otherwise.
            if (highlightSelectedDesc && choiceState.isSelected(position) || descList != null && !TextUtils.isEmpty((CharSequence) descList.get(position))) {
                holder.descView.setVisibility(View.VISIBLE);
                if (highlightSelectedDesc && choiceState.isSelected(position)) {
                    holder.descView.setText(ResourceUtil.getString(StringResources.current));
                    holder.descView.setTextColor(ResourceUtil.getColor2(R.color.bk_blue));
                    holder.descView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                } else {
                    holder.descView.setText((CharSequence) descList.get(position));
                    holder.descView.setTextColor(ResourceUtil.getColor2(R.color.text_ff888888));
                    holder.descView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                }
            } else {
                holder.descView.setVisibility(View.GONE);
            }

            // The radio only mirrors choiceState; selection changes come from the row click in
            // onItemClick.
            if (!showRadio) {
                holder.radioButton.setVisibility(View.GONE);
            } else {
                holder.radioButton.setVisibility(View.VISIBLE);
                holder.radioButton.setChecked(choiceState.isSelected(position));
            }

            holder.iconView.setScaleType(iconScaleType);
            // Cancels any image load started for an earlier binding of this recycled view, such as
            // the one ItemIconInfo.bindTo starts, before the icon is chosen again.
            ImageLoader.cancelDisplay(holder.iconView);
            // The left icon comes from a non-zero iconList id first, then from the rightIconList
            // ItemIconInfo. The title is 14dip when there is an icon and 16dip when there is none,
            // unless textSizes gives a size for the row.
            if (iconList != null && (Integer) iconList.get(position) != 0) {
                holder.iconView.setVisibility(View.VISIBLE);
                holder.iconView.setImageResource((Integer) iconList.get(position));
                holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            } else if (rightIconList != null && rightIconList.get(position) != null) {
                holder.iconView.setVisibility(View.VISIBLE);
                ((ItemIconInfo) rightIconList.get(position)).bindTo(holder.iconView);
                holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            } else {
                holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                holder.iconView.setVisibility(View.GONE);
            }
            // A failed lookup, such as a shorter list or a null or non-Integer entry, is swallowed
            // and keeps the size chosen above.
            if (null != titleList && textSizes != null) {
                try {
                    int size = (Integer) textSizes.get(position);
                    holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
                } catch (Exception e) {
                }
            }

            // A null or 0 entry hides the sort icon. The click handler reads getAdapterPosition
            // when clicked rather than the bound position, so a row that has been dragged reports
            // where it is now.
            if (sortList != null && sortList.get(position) != null && (Integer) sortList.get(position) != 0) {
                holder.rightIcon.setVisibility(View.VISIBLE);
                holder.rightIcon.setImageResource((Integer) sortList.get(position));
                if (rightClickListener != null) {
                    holder.rightIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            rightClickListener.onClick(null, holder.getAdapterPosition());
                        }
                    });
                }
            } else {
                holder.rightIcon.setVisibility(View.GONE);
            }

            // Same rule as the sort icon: the second right icon shows only for a non-null,
            // non-zero resource id.
            if (rightIconList2 != null && rightIconList2.get(position) != null && (Integer) rightIconList2.get(position) != 0) {
                holder.rightIcon2.setVisibility(View.VISIBLE);
                holder.rightIcon2.setImageResource((Integer) rightIconList2.get(position));
                if (rightClickListener2 != null) {
                    holder.rightIcon2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            rightClickListener2.onClick(null, holder.getAdapterPosition());
                        }
                    });
                }
            } else {
                holder.rightIcon2.setVisibility(View.GONE);
            }

            // The position is read at click time for the same reason as the right-icon handlers.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    onItemClick(v, holder.getAdapterPosition());
                }
            });

            if (holder.rightContainer != null) {
                holder.rightContainer.setVisibility(hasAnyRightIcon(holder) ? View.VISIBLE : View.GONE);
            }
            // Dividers mark group ends only in the normal style; a SingleChoiceState never reports
            // a group end, so it never shows one.
            holder.dividerView.setVisibility(choiceState.isGroupEnd(position) && !largeStyle ? View.VISIBLE : View.GONE);
            // The subclass hook runs last, so it can override anything set above.
            ChoiceDialog.this.onBindItem(holder, position);
        }

        /**
         * An interceptor that returns false drops the click with no selection change and no
         * callback. It is passed the title, so titles must be set when an interceptor is used. The
         * full rebind redraws both the newly selected row and the one that lost selection.
         */
        protected void onItemClick(View v, int position) {

            if (clickInterceptor != null && !clickInterceptor.canSelect(position, titleList.get(position))) {
                return;
            }
            choiceState.select(position);
            notifyDataSetChanged();
            if (itemClickListener != null)
                itemClickListener.onClick(null, position);
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            return onCreateItemViewHolder(parent, viewType);
        }
    }

    /**
     * Subclass hook called at the end of each row bind; empty here.
     */
    protected void onBindItem(ItemViewHolder holder, int position) {

    }

    /**
     * itemLayoutRes is read at inflation time, so style changes apply only to view holders created
     * afterwards. With wrapContentHeight, both the root and content_layout switch to WRAP_CONTENT
     * so rows can grow with multi-line text.
     */
    protected ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View v = ThemeLayoutInflater.from(mContext).inflate(itemLayoutRes, parent, false);
        if (wrapContentHeight) {
            View contentView = v.findViewById(R.id.content_layout);
            ViewGroup.LayoutParams lp = contentView.getLayoutParams();
            lp.height = ViewGroup.MarginLayoutParams.WRAP_CONTENT;
            contentView.setLayoutParams(lp);

            ViewGroup.LayoutParams vlp = v.getLayoutParams();
            vlp.height = ViewGroup.MarginLayoutParams.WRAP_CONTENT;
            v.setLayoutParams(vlp);
        }
        v.setBackgroundResource(R.drawable.click_bg);
        return new ItemViewHolder(v);
    }

    /**
     * Selection model the adapter queries on every bind and updates on every row click.
     */
    public interface ChoiceState {
        public boolean isSelected(int position);

        public void select(int position);

        public boolean isGroupEnd(int position);
    }

    /**
     * Holds one absolute position; a value outside the list selects no row. It never reports a
     * group end.
     */
    public static class SingleChoiceState implements ChoiceState {
        private int selectedIndex;

        public SingleChoiceState(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        @Override
        public void select(int position) {
            selectedIndex = position;
        }

        @Override
        public boolean isGroupEnd(int position) {
            return false;
        }

        @Override
        public boolean isSelected(int position) {
            return selectedIndex == position;
        }
    }

    /**
     * Treats rows as consecutive groups whose lengths are in groupSizes, with one selected
     * absolute position per group in selectedPerGroup. selectedPerGroup needs at least as many
     * entries as groupSizes. The arrays are kept by reference, and getSelected returns the same
     * array that select changes.
     */
    public static class GroupChoiceState implements ChoiceState {
        int[] selectedPerGroup;
        int[] groupSizes;

        public GroupChoiceState(int[] selectedPerGroup, int[] groupSizes) {
            this.selectedPerGroup = selectedPerGroup;
            this.groupSizes = groupSizes;
        }

        /**
         * Finds the group by running totals. With groupSizes {3,2}, position 4 fails the check
         * against 3, passes against 5, and sets selectedPerGroup[1] = 4. A position past the last
         * group changes nothing.
         */
        @Override
        public void select(int position) {
            int offset = 0;
            for (int i = 0; i < groupSizes.length; i++) {
                offset += groupSizes[i];
                if (position < offset) {
                    selectedPerGroup[i] = position;
                    break;
                }
            }
        }

        /**
         * The last group is left out so no divider follows the final row. With {3,2}, only
         * position 2 returns true.
         */
        @Override
        public boolean isGroupEnd(int position) {
            int offset = 0;
            for (int i = 0; i < groupSizes.length - 1; i++) {
                offset += groupSizes[i];
                if (position == offset - 1) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The stored values are absolute positions, so matching any entry is enough and no group
         * lookup is needed.
         */
        @Override
        public boolean isSelected(int position) {
            for (int i = 0; i < selectedPerGroup.length; i++) {
                if (position == selectedPerGroup[i]) {
                    return true;
                }
            }
            return false;
        }

        public int[] getSelected() {
            return selectedPerGroup;
        }
    }

    /**
     * Looks up every row view by id once per holder. rightContainer may be absent in a layout,
     * which is why the bind checks it for null.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public CheckBox checkBox;
        public RadioButton radioButton;
        public CircleImageView iconView;
        public TextView titleView;
        public TextView descView;
        public ImageView rightIcon;
        public ImageView rightIcon2;
        public ImageView sortIcon;
        public View dividerView;
        public LinearLayout rightContainer;

        public ItemViewHolder(View itemView) {
            super(itemView);
            sortIcon = (ImageView) itemView.findViewById(R.id.iv_sort);
            titleView = (TextView) itemView.findViewById(R.id.common_dialog_item_text);
            descView = (TextView) itemView.findViewById(R.id.common_dialog_item_desc);
            // Descriptions may wrap onto several lines.
            descView.setSingleLine(false);
            radioButton = (RadioButton) itemView.findViewById(R.id.common_dialog_item_radio);
            checkBox = (CheckBox) itemView.findViewById(R.id.common_dialog_item_checkbox);
            iconView = (CircleImageView) itemView.findViewById(R.id.item_img);
            iconView.setEnableThemeBitmapBg(true);
            rightIcon = (ImageView) itemView.findViewById(R.id.common_dialog_item_img);
            rightIcon2 = (ImageView) itemView.findViewById(R.id.common_dialog_item_img2);
            dividerView = itemView.findViewById(R.id.v_divider);
            rightContainer = (LinearLayout) itemView.findViewById(R.id.right_container);
        }
    }

    /**
     * Returning false vetoes the click entirely: no selection change and no item listener call.
     */
    public interface ItemClickInterceptor {
        boolean canSelect(int position, Object object);
    }

    public interface ItemMoveListener {
        void onItemMoved(int from, int to);
    }

    /**
     * bindTo picks one image source in priority order: bitmap, then resId, then iconPath, then
     * drawable. If none is set it hides the view. The corner image and filter colour are applied
     * in every case.
     */
    public static class ItemIconInfo {
        public Drawable drawable;
        public Bitmap rightCornerImage = null;
        public int filterColor = 0;
        public Bitmap bitmap = null;
        public int bitmapFlag = 0;
        public int resId = 0;
        public String iconPath = null;
        public String iconPathExtra = null;

        public void bindTo(CircleImageView iv) {
            iv.setVisibility(View.VISIBLE);
            iv.setRightCornerImage(rightCornerImage);
            iv.setFilterColor(filterColor);
            if (bitmap != null) {
                iv.setImageBitmap(bitmap);
                iv.setBgByTheme(true, bitmapFlag);
            } else if (resId != 0) {
                iv.setBgByTheme(false, 0);
                iv.setImageResource(resId);
            } else if (!AndroidUtils.isEmpty(iconPath)) {
                iv.setBgByTheme(false, 0);
                iv.setImageResource(R.drawable.file_format_apk);
                // A fixed placeholder shows until the asynchronous load of the comma-joined path
                // and extra finishes.
                ImageLoader.displayImage("app://" + AndroidUtils.joinWithComma(iconPath, iconPathExtra), iv);
            } else if (drawable != null) {
                iv.setImageDrawable(drawable);
            } else {
                iv.setVisibility(View.GONE);
            }
        }
    }

    protected RecyclerView recyclerView;
    /**
     * Null before the first set call and again after dismiss.
     */
    public ListViewAdapter adapter;

    protected ItemClickInterceptor clickInterceptor;
    private DialogInterface.OnClickListener itemClickListener;
    private CheckBox checkBox;
    protected boolean showRadio = true;
    ImageView.ScaleType iconScaleType = ImageView.ScaleType.FIT_CENTER;
    /**
     * Optional per-position title sizes in dip, applied after the icon-based default.
     */
    List textSizes = null;
    boolean highlightSelectedDesc = false;
    /**
     * Switched to the _48 layout by applySmallStyle and the _56 layout by applyLargeStyle.
     */
    private int itemLayoutRes = R.layout.item_common_dialog_choice;
    boolean largeStyle = false;
    boolean wrapContentHeight = false;

    private DividerItemDecoration dividerDecoration;
    private ItemMoveListener moveListener;

    public ChoiceDialog(Context context, TaskContext tc) {
        this(context, (String) null, tc);
    }

    /**
     * Runs each time a positive or negative button is set. The layout check makes the
     * bottom-button style and divider removal happen only once. It also turns off
     * wrapContentHeight, which enableWrapContentHeight allows only for the default layout.
     */
    private void applySmallStyle() {
        wrapContentHeight = false;

        if (itemLayoutRes != R.layout.item_common_dialog_choice_48) {
            itemLayoutRes = R.layout.item_common_dialog_choice_48;
            setSmallBottomBtnStyle();
            recyclerView.removeItemDecoration(dividerDecoration);
        }
    }

    /**
     * Returns without change when both titles and rightIcons are null, and a null listener keeps
     * the earlier one. Each call installs a new SingleChoiceState, so any earlier selection is
     * replaced by selectedPos. rightIconList is assigned directly because updateTitlesAndDescs
     * does not touch it, and its rebind then picks up the new icons.
     */
    public void setItemsWithIcons(int selectedPos, List titles, List descs, List rightIcons, DialogInterface.OnClickListener listener) {
        if (null == titles && null == rightIcons) {
            return;
        }
        if (listener != null)
            itemClickListener = listener;

        if (adapter == null) {
            adapter = new ListViewAdapter(mContext, new SingleChoiceState(selectedPos), titles, descs, rightIcons);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.rightIconList = rightIcons;
            adapter.updateTitlesAndDescs(titles, descs, new SingleChoiceState(selectedPos));
        }
    }

    /**
     * Here the icons are ItemIconInfo objects for rightIconList, not resource ids.
     */
    public void setItemsWithSelection(int selectedPos, List list, List icons, DialogInterface.OnClickListener listener) {
        setItemsWithIcons(selectedPos, list, null, icons, listener);
    }

    public void setSingleChoiceItems(List titles, int selectedPos, DialogInterface.OnClickListener listener) {
        if (null == titles) {
            return;
        }
        setChoiceItems(titles, null, selectedPos, listener);
    }

    /**
     * Here icons are Integer resource ids, and 0 means no icon for that row. As with
     * setItemsWithIcons, each call starts a new single selection at selectedPos.
     */
    public void setChoiceItems(List titles, List icons, int selectedPos, DialogInterface.OnClickListener listener) {
        if (null == titles && null == icons) {
            return;
        }
        if (listener != null)
            itemClickListener = listener;

        if (adapter == null) {
            adapter = new ListViewAdapter(mContext, titles, icons, new SingleChoiceState(selectedPos));
            recyclerView.setAdapter(adapter);
        } else {
            adapter.updateTitlesAndIcons(titles, icons, new SingleChoiceState(selectedPos));
        }
    }

    public void setIconScaleType(ImageView.ScaleType scaleType) {
        iconScaleType = scaleType;
    }

    /**
     * Needs the adapter built by a set-items call; it throws otherwise.
     */
    public void setRightIcons(List icons, DialogInterface.OnClickListener listener, List icons2, DialogInterface.OnClickListener listener2) {
        if (adapter == null) {
            throw new RuntimeException("setRightDrawableResId() Method must be called after setItems(..)");
        } else {
            adapter.updateRightIcons(icons, listener, icons2, listener2);
        }
    }

    public void setShowRadio(boolean b) {
        showRadio = b;
    }

    public void setHighlightSelectedDesc(boolean b) {
        this.highlightSelectedDesc = b;
    }

    @Override
    public void dismiss() {
        // Clearing the adapter makes refreshItems a no-op and makes the next set-items call build
        // and attach a new adapter.
        adapter = null;
        super.dismiss();
    }

    /**
     * largeStyle also hides the per-group dividers in onBindViewHolder, and the list divider
     * decoration is removed.
     */
    public void applyLargeStyle() {
        largeStyle = true;
        wrapContentHeight = false;
        if (itemLayoutRes != R.layout.item_common_dialog_choice_56) {
            itemLayoutRes = R.layout.item_common_dialog_choice_56;
            recyclerView.removeItemDecoration(dividerDecoration);
        }
    }

    /**
     * Controls the single dialog-level checkbox, not the per-row views. Hiding it also clears its
     * text and both listeners.
     */
    public void setCheckBox(boolean show, String text, View.OnClickListener clickListener, CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        if (show) {
            checkBox.setText(text);
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setOnClickListener(clickListener);
            checkBox.setOnCheckedChangeListener(onCheckedChangeListener);

        } else {
            checkBox.setText(null);
            checkBox.setVisibility(View.GONE);
            checkBox.setOnClickListener(null);
            checkBox.setOnCheckedChangeListener(null);
        }
    }

    public int getItemCount2() {
        return adapter != null ? adapter.getItemCount() : 0;
    }

    /**
     * Only works while an adapter exists and only for single-choice state; grouped state throws.
     */
    public int getCurrentChoice() {
        ChoiceState choiceState = adapter.getChoiceState();
        if (!(choiceState instanceof SingleChoiceState)) {
            throw new RuntimeException("GroupRadioChoice can not use getCurrentChoice");
        }
        return ((SingleChoiceState) choiceState).selectedIndex;
    }

    public boolean isCheckBoxChecked() {
        return checkBox.isChecked();
    }

    /**
     * notifyDataSetChanged must run on the main thread, so other threads post it. The null check
     * is repeated inside the Runnable because dismiss may clear the adapter before it runs.
     */
    public void refreshItems() {
        if (AndroidUtils.isMainThread()) {
            if (adapter != null)
                adapter.notifyDataSetChanged();
        } else {
            AndroidUtils.postToMain(new Runnable() {

                @Override
                public void run() {
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void setNegativeButton(String text, android.view.View.OnClickListener listener) {
        super.setNegativeButton(text, listener);
        applySmallStyle();

    }

    @Override
    public void setPositiveButton(String text, android.view.View.OnClickListener listener) {
        super.setPositiveButton(text, listener);
        applySmallStyle();
    }

    @Override
    public void setTitleVisibility(int vis) {
        // Hides the title container whatever value is passed in.
        AndroidUtils.setVisibilitySafe(titleContainer, View.GONE);
    }

    public void setCheckBoxChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    /**
     * Applies only to the default layout. Fixed size is turned off because rows may now differ in
     * height.
     */
    public void enableWrapContentHeight() {
        if (itemLayoutRes == R.layout.item_common_dialog_choice) {
            recyclerView.setHasFixedSize(false);
            wrapContentHeight = true;
        }
    }

    public void setItemClickInterceptor(ItemClickInterceptor interceptor) {
        this.clickInterceptor = interceptor;
    }

    /**
     * Each non-null listener attaches a new ItemTouchHelper that allows vertical drags and no
     * swipes. Passing null only clears the listener and does not detach a helper attached earlier.
     */
    public void setItemMoveListener(ItemMoveListener listener) {
        this.moveListener = listener;
        if (listener != null) {
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder viewHolder1) {
                    int from = viewHolder.getAdapterPosition();
                    int to = viewHolder1.getAdapterPosition();
                    // Needs an adapter; positions are read from the holders when the drag happens.
                    return adapter.onItemMove(from, to);
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                }
            });
            itemTouchHelper.attachToRecyclerView(recyclerView);
        }
    }

    /**
     * Builds the vertical list inside the parent's dialogView and finds the dialog-level checkbox
     * there.
     */
    public ChoiceDialog(Context context, String title, TaskContext tc) {
        super(context, title, tc);

        setShowRadio(true);
        recyclerView = (RecyclerView) dialogView.findViewById(R.id.list_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Kept in a field so applySmallStyle and applyLargeStyle can remove this decoration later.
        dividerDecoration = new DividerItemDecoration(1, 1, ResourceUtil.getColor2(R.color.item_divider)).setMargins(0, 0, 0, 0);
        recyclerView.addItemDecoration(dividerDecoration);
        recyclerView.setFocusable(true);
        recyclerView.setHasFixedSize(true);

        checkBox = (CheckBox) dialogView.findViewById(R.id.checkbox);
    }


}
