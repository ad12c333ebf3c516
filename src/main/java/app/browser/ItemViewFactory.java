/*
 * Creates list rows through createItemView and createViewHolder, then fills them either from a
 * single item or from a Grouper group at a position. A ViewHolderBinder can be installed to do
 * per-item binding, and a TextFormatter is accepted as the item click listener.
 */
package app.browser;

import android.view.View;
import android.view.ViewGroup;

import app.grouping.Grouper;
import com.galnono.android.modules.fs.ui.BaseViewHolder;
import com.galnono.android.modules.fs.ui.GroupViewHolder;

import fileview.adapter.TextFormatter;

public interface ItemViewFactory {
    void bindViewHolder(BaseViewHolder baseViewHolder, Object item);

    BaseViewHolder createViewHolder(View view);

    View createItemView(ViewGroup parent);

    void bindGroupViewHolder(GroupViewHolder groupViewHolder, Grouper.Group group, int position);

    void setItemClickListener(TextFormatter textFormatter);

    void setHolderBinder(ViewHolderBinder viewHolderBinder);

    public interface ViewHolderBinder {
        void bind(BaseViewHolder baseViewHolder, Object item);
    }
}
