/*
 * Switches between a content view and an empty-state view whenever the registered adapter reports
 * any data change. Use register to attach it to an adapter, setPaused to freeze updates and
 * unregister to detach. Registering does not evaluate the state, so visibility first updates on
 * the next change event.
 */
package com.galnono.android.modules.fs.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.galnono.android.modules.fs.ui.widget.SectionViewAdapter;

public class EmptyObserver extends RecyclerView.AdapterDataObserver {
    View contentView;
    View emptyView;
    RecyclerView.Adapter adapter;
    boolean paused = false;

    public EmptyObserver(View content, View empty) {
        contentView = content;
        emptyView = empty;
    }

    /**
     * The empty view shows only when the adapter has no items; a SectionViewAdapter that still
     * reports groups counts as not empty. Does nothing without an adapter or an empty view, or
     * while paused.
     */
    private void updateEmptyState() {
        if (adapter == null || emptyView == null || paused)
            return;

        if (adapter.getItemCount() <= 0 && !(adapter instanceof SectionViewAdapter && ((SectionViewAdapter) adapter).getGroupCount() > 0)) {
            emptyView.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.INVISIBLE);
        } else {
            emptyView.setVisibility(View.INVISIBLE);
            contentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exceptions from unregistering are swallowed; the adapter reference is cleared only when
     * unregistering succeeds.
     */
    public void unregister() {
        if (adapter != null) {
            try {
                adapter.unregisterAdapterDataObserver(this);
                adapter = null;
            } catch (Exception e) {}
        }
    }

    /**
     * The adapter is stored before registering so the change callbacks can read it.
     */
    public void register(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
        adapter.registerAdapterDataObserver(this);
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    @Override
    public void onChanged() {
        updateEmptyState();
    }

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount) {
        updateEmptyState();
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
        updateEmptyState();
    }

    @Override
    public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        updateEmptyState();
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
        updateEmptyState();
    }

}
