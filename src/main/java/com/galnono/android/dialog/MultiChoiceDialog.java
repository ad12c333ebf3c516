/*
 * Shows a list of ChoiceItem rows with checkboxes that the user can toggle, plus up to two
 * tappable icons per row. The constructor turns off radio mode and installs MultiListViewAdapter;
 * setItems2 hands it the items and re-attaches it, and getCheckedItems reads the checked flags
 * back out. Each click toggles the item's checked flag in place unless the clickInterceptor
 * rejects it, then rebinds that row. setActionIcons and setCheckable supply per-row icon lists,
 * listeners and an icon binder that the adapter consults on every bind.
 */
package com.galnono.android.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import app.model.TaskContext;
import app.util2.AndroidUtils;

public class MultiChoiceDialog extends ChoiceDialog {

    interface ItemAction {
    }

    /**
     * Mutable row model; toggling a row flips checked on the object itself, so callers holding it
     * see the change.
     */
    public static class ChoiceItem {
        public String title;
        public boolean checked;
        public Object tag;

        public ChoiceItem(String title, boolean checked) {
            super();
            this.title = title;
            this.checked = checked;
        }

    }

    private List icons;
    private DialogInterface.OnClickListener leftListener;
    private List rightIcons;
    private DialogInterface.OnClickListener rightListener;

    public MultiChoiceDialog(Context context, String title, TaskContext taskContext) {
        super(context, title, taskContext);
        showRadio = false;
        createAdapter();
        // A zero change duration makes a rebind after a toggle swap the checkbox state without a
        // cross-fade.
        if (recyclerView.getItemAnimator() != null)
            recyclerView.getItemAnimator().setChangeDuration(0);
    }

    /**
     * Returns a new list of the checked items in list order, empty when none are checked.
     */
    public List getCheckedItems() {
        ArrayList ret = new ArrayList();
        for (ChoiceItem item : (List<ChoiceItem>) ((MultiListViewAdapter) adapter).items) {
            if (item.checked) ret.add(item);
        }
        return ret;
    }


    protected void createAdapter() {
        adapter = new MultiListViewAdapter(mContext);
    }


    public void refreshItem(int pos) {

        final int position = pos;
        // notifyItemChanged has to run on the main thread, so the call is handed to
        // AndroidUtils.postToMain, which lets this method be called from other threads.
        AndroidUtils.postToMain(new Runnable() {

            @Override
            public void run() {
                adapter.notifyItemChanged(position);
            }
        });
    }

    public interface ItemBinder {
        void bind(ImageView imageView, int position, ChoiceItem item);
    }

    private boolean checkable = false;
    private ItemBinder itemBinder;

    /**
     * When checkable is true every bind shows the row's icon view and calls itemBinder, so
     * itemBinder must be non-null in that case.
     */
    public void setCheckable(boolean checkable, ItemBinder itemBinder) {
        this.checkable = checkable;
        this.itemBinder = itemBinder;
    }

    public void setItems2(List items) {
        if (items == null)
            return;

        ((MultiListViewAdapter) adapter).setItems3(items);
        // Setting the adapter again makes the RecyclerView rebind all rows with the new items.
        recyclerView.setAdapter(adapter);
    }

    /**
     * Both icon lists are replaced even with null, but a null listener keeps the one set before.
     * Entries are drawable resource ids matched to rows by index; null or 0 hides that row's icon,
     * and each list must be at least as long as the items.
     */
    public void setActionIcons(List icons,
                               DialogInterface.OnClickListener leftListener,
                               List rightIcons,
                               DialogInterface.OnClickListener rightListener) {
        this.icons = icons;
        if (leftListener != null)
            this.leftListener = leftListener;
        this.rightIcons = rightIcons;
        if (rightListener != null)
            this.rightListener = rightListener;
    }

    public class MultiListViewAdapter extends ListViewAdapter {

        protected List items;

        public MultiListViewAdapter(Context context) {
            super(context);
        }

        @Override
        public void onBindViewHolder(final ItemViewHolder holder, int position) {

            final ChoiceItem info = (ChoiceItem) items.get(position);

            if (checkable) {
                holder.iconView.setVisibility(View.VISIBLE);
                itemBinder.bind(holder.iconView, position, info);
            } else
                holder.iconView.setVisibility(View.GONE);

            holder.titleView.setText(info.title);
            holder.radioButton.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(info.checked);

            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The click reads the holder's current adapter position, not the position it
                    // was bound with, so it stays correct after rows move.
                    onItemClick(v, holder.getAdapterPosition());
                }
            });

            // icons drive rightIcon and leftListener, while rightIcons drive rightIcon2 and
            // rightListener.
            if (icons != null && icons.get(position) != null && ((int) icons.get(position)) != 0) {
                holder.rightIcon.setVisibility(View.VISIBLE);
                holder.rightIcon.setImageResource((int) icons.get(position));
                if (leftListener != null) {
                    holder.rightIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            leftListener.onClick(null, holder.getAdapterPosition());
                        }
                    });
                }
            } else {
                holder.rightIcon.setVisibility(View.GONE);
            }

            if (rightIcons != null && rightIcons.get(position) != null && ((int) rightIcons.get(position)) != 0) {
                holder.rightIcon2.setVisibility(View.VISIBLE);
                holder.rightIcon2.setImageResource((int) rightIcons.get(position));
                if (rightListener != null) {
                    holder.rightIcon2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rightListener.onClick(null, holder.getAdapterPosition());
                        }
                    });
                }
            } else {
                holder.rightIcon2.setVisibility(View.GONE);
            }
        }


        @Override
        protected void onItemClick(View view, int position) {
            // A non-null clickInterceptor can veto the toggle; a vetoed click leaves the item and
            // the row unchanged.
            ChoiceItem ci = (ChoiceItem) items.get(position);
            if (clickInterceptor != null && !clickInterceptor.canSelect(position, ci))
                return;

            toggleItem((ChoiceItem) items.get(position));
            // Rebinds only this row so the checkbox shows the new checked value.
            notifyItemChanged(position);
        }

        @Override
        public int getItemCount() {
            if (items == null)
                return 0;
            return items.size();
        }

        public void setItems3(List items2) {
            items = items2;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public void toggleItem(ChoiceItem item) {
            item.checked = !item.checked;
        }

    }

}
