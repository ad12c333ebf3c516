/*
 * Declares callbacks for creating and binding view holders, reporting a move between two
 * positions, item selection, clicks, long clicks and replacing the item list.
 */
package com.galnono.android.galnono.videoeditor;

import java.util.List;

public interface ClipListAdapterCallback {
    SimpleRecyclerViewAdapter.SimpleViewHolder createViewHolder();

    void onBindViewHolder(SimpleRecyclerViewAdapter.SimpleViewHolder holder, Object item);

    void onMove(int position, int toPosition);

    void onItemSelected(Object item);

    void onItemClick(Object item);

    void onItemLongClick(Object item);

    void setItems(List items);
}
