/*
 * Base RecyclerView adapter that keeps a private list of CandidateData and reports clicks to one
 * listener. Subclasses create and bind the item views. A holder's click handler reports the
 * holder's current item field, so binding has to refresh that field when a view is reused.
 */
package com.galnono.android.gesture;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.capture.CandidateData;

import app.model.TaskContext;

public class FVCandidateAdapter extends RecyclerView.Adapter<FVCandidateAdapter.ViewHolder> {

    protected Context context;
    /**
     * Stays null until items are set; getItemCount treats null as zero items.
     */
    protected ArrayList<CandidateData> items = null;
    protected OnItemClickListener listener = null;

    protected TaskContext callback = null;

    public static interface OnItemClickListener {
        void onItemClick(CandidateData item);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public CandidateData item;

        public ViewHolder(View view, CandidateData item) {
            super(view);
            this.view = view;
            this.item = item;

            // The listener field is read at click time, so a listener set after holders exist
            // still receives clicks.
            this.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With no listener set, clicks are ignored.
                    if (listener != null)
                        listener.onItemClick(ViewHolder.this.item);
                }
            });
        }
    }

    public FVCandidateAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<CandidateData> items) {
        // A new list is filled each time, so later changes to the caller's list do not reach the
        // adapter until items are set again.
        this.items = new ArrayList<>();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setCallback(TaskContext callback) {
        this.callback = callback;
    }

    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    public void onBindViewHolder(ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        if (items == null)
            return 0;

        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an id follows the position and not the candidate after the
        // list changes.
        return (long) position;
    }
}
