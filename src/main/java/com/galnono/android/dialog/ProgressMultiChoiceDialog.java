/*
 * Extends the multi-choice dialog with rows that also show a per-item state: a download icon, a
 * progress spinner with an optional message, or the usual checkbox. The constructor swaps in
 * ProgressMultiListViewAdapter, whose bind first runs the checkbox binding of its parent and then
 * overrides view visibility from the item's state. Items passed in must be ProgressItem instances.
 */
package com.galnono.android.dialog;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.model.TaskContext;
import app.util2.AndroidUtils;
import com.galnono.android.galnono.fvvideoplayer.R;

public class ProgressMultiChoiceDialog extends MultiChoiceDialog {


    public ProgressMultiChoiceDialog(Context context, String title, TaskContext taskContext) {
        super(context, title, taskContext);
        createAdapter();
    }

    @Override
    protected void createAdapter() {
        adapter = new ProgressMultiListViewAdapter(mContext);
    }

    /**
     * state selects one of three row looks; message is only shown in STATE_PROGRESS.
     */
    public static abstract class ProgressItem extends ChoiceItem {
        public static int STATE_DOWNLOAD = 0;
        public static int STATE_PROGRESS = 1;
        public static int STATE_NORMAL = 2;

        public String message;

        public int state;

        public ProgressItem(String t, boolean selected, int state) {
            super(t, selected);
            this.state = state;
        }

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }

    }

    public class ProgressMultiListViewAdapter extends MultiListViewAdapter {

        public ProgressMultiListViewAdapter(Context context) {
            super(context);
        }

        @Override
        public void onBindViewHolder(final ItemViewHolder holder, final int position) {
            // The parent binding sets title, checkbox and icons first; the state-specific views
            // below then override visibility.
            super.onBindViewHolder(holder, position);

            ProgressItem item = (ProgressItem) items.get(position);

            // These views are looked up on every bind instead of being cached in the view holder.
            ProgressBar progressBar = (ProgressBar) holder.itemView.findViewById(R.id.common_dialog_item_progress);
            TextView progressTextView = (TextView) holder.itemView.findViewById(R.id.common_dialog_item_progress_text);
            ImageView img2 = (ImageView) holder.itemView.findViewById(R.id.common_dialog_item_img2);
            CheckBox checkBox = (CheckBox) holder.itemView.findViewById(R.id.common_dialog_item_checkbox);

            if (item.getState() == ProgressItem.STATE_DOWNLOAD) {
                img2.setVisibility(View.VISIBLE);
                img2.setImageResource(R.drawable.toolbar_download);
                progressBar.setVisibility(View.GONE);
                progressTextView.setVisibility(View.GONE);
                checkBox.setVisibility(View.GONE);
            } else if (item.getState() == ProgressItem.STATE_PROGRESS) {
                img2.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                // A blank message is cleared from the text view rather than shown.
                if (!AndroidUtils.isBlank(item.message)) {
                    progressTextView.setVisibility(View.VISIBLE);
                    progressTextView.setText(item.message);
                } else
                    progressTextView.setText("");

                checkBox.setVisibility(View.GONE);
            } else {
                img2.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                progressTextView.setVisibility(View.GONE);
                checkBox.setVisibility(View.VISIBLE);
            }
        }


    }
}
