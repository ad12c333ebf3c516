/*
 * List adapter for file items that marks one item as the current preview; subclasses supply that
 * item through getSelectedItem.
 */
package com.galnono.android.modules.fs.ui;

import android.content.Context;
import android.view.View;

import app.item.FileItem2;

public abstract class PreviewListAdapter extends BaseListAdapter<FileItem2> {
    public PreviewListAdapter(Context context) {
        super(context);

    }

    protected abstract FileItem2 getSelectedItem();

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int pos) {
        super.onBindViewHolder(holder, pos);

        // Rows whose layout has no preview marker are skipped. The match is by reference, not
        // equals. INVISIBLE keeps the marker's space, so rows do not shift when the selection
        // changes.
        if (holder.selectedPreviewView != null) {
            FileItem2 selected = getSelectedItem();
            if (selected == null || selected != getItems().get(pos)) {
                holder.selectedPreviewView.setVisibility(View.INVISIBLE);
            } else {
                holder.selectedPreviewView.setVisibility(View.VISIBLE);
            }
        }
    }
}
