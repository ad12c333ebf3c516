/*
 * Toggles one feature row: it flips the row's flag, saves it under the row's key through
 * AppSettings2, and refreshes the screen's adapter so the row is dimmed or restored.
 */
package com.galnono.android.galnono.settings;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.galnono.android.AppSettings2;

class FeatureItemClickListener implements View.OnClickListener {
    final FeatureListAdapter listAdapter;
    final RecyclerView.ViewHolder holder;

    FeatureItemClickListener(FeatureListAdapter adapter, RecyclerView.ViewHolder viewHolder) {
        listAdapter = adapter;
        holder = viewHolder;
    }
    @Override
    public void onClick(View v) {
        // The position is read at click time, not bind time. A holder that is no longer bound
        // reports NO_POSITION and is ignored.
        int index = holder.getAdapterPosition();
        if (index == RecyclerView.NO_POSITION) {
            return;
        }
        // For example, row 2 with its flag true stores "lse_file" as false and is then drawn
        // dimmed.
        boolean newEnabled = !listAdapter.enabled[index];
        AppSettings2.getInstance().setBooleanPref(listAdapter.keys[index], newEnabled);
        listAdapter.enabled[index] = newEnabled;
        listAdapter.outer.adapter.notifyDataSetChanged();
    }
}
