/*
 * Holds one workflow row and swaps its right-hand control by workflow type. The constructor casts
 * the item view to the home widget, initializes it and creates both candidate controls. bind then
 * attaches either the toggle switch or the start/stop image button. A single LayoutParams object
 * is reused for both, and wrapContent records which control is attached, so bind re-attaches only
 * when the workflow type changes.
 */
package com.galnono.android.modules.autotask;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.galnono.android.FooApp;
import com.galnono.android.widget.FVHomeViewWidget;
import com.galnono.android.widget.ToggleSwitch;

import app.util2.AndroidUtils;
import app.util2.ViewDimens;

import workflow.TaskUtils;


import workflow2.Workflow;
import com.galnono.android.galnono.fvvideoplayer.R;

public class WfItemViewHolder extends RecyclerView.ViewHolder {
    FVHomeViewWidget widget;
    ToggleSwitch checkBox = null;
    ImageView toggleButton = null;
    FrameLayout.LayoutParams layoutParams = null;
    public String label;
    public Workflow itemInfo;
    boolean compact = false;
    ImageView menuIcon = null;
    /**
     * True while the wrap-content switch is attached and false while the 48dp button is. Together
     * with layoutParams, it lets bind skip redundant setRightView calls.
     */
    boolean wrapContent = false;

    public WfItemViewHolder(View v, View.OnClickListener clickToggle, View.OnClickListener clickMenu) {
        super(v);
        widget = (FVHomeViewWidget) v;
        widget.ensureInit();
        menuIcon = widget.findViewById(R.id.iv_menu);
        createViews(clickToggle, clickMenu);
    }

    private void createViews(View.OnClickListener clickToggle, View.OnClickListener clickMenu) {

        // createViews runs only from the constructor, while both fields are still null, so each
        // control is created once per holder.
        if (checkBox == null) {
            checkBox = new ToggleSwitch(FooApp.context);
            // The switch is wired to the menu listener, not the toggle listener, so tapping it
            // runs clickMenu.
            checkBox.setOnClickListener(clickMenu);
        }

        if (toggleButton == null) {
            toggleButton = new ImageView(FooApp.context);
            toggleButton.setBackgroundResource(R.drawable.click_bg);
            toggleButton.setOnClickListener(clickToggle);
            toggleButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
    }

    public void setCheckedState(boolean checked) {
        if (checkBox != null) {
            checkBox.setChecked(checked);
        }
    }

    // Auto-start workflows show a toggle switch, the others a start/stop button.
    public void bind(Workflow w) {
        if (w.autoStart) {
            // Attaches the switch on the first bind, when there are no params yet, or when the
            // button was last attached. For example, two auto-start binds in a row attach the
            // switch only once.
            if (!wrapContent || layoutParams == null) {
                if (layoutParams == null) {
                    layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                } else {
                    // Reused params may still hold 48dp from the button, so they are reset to wrap
                    // content.
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                widget.setRightView(checkBox, layoutParams);
                wrapContent = true;
            }
            // The switch state is refreshed on every bind, even when nothing was re-attached.
            setCheckedState(TaskUtils.isTaskEnabled(w));
        } else {
            if (wrapContent || layoutParams == null) {
                if (layoutParams != null) {
                    // Params reused from the switch are fixed to a 48dp square for the button.
                    layoutParams.width = layoutParams.height = ViewDimens.dpToPx(48);
                } else {
                    layoutParams = new FrameLayout.LayoutParams(ViewDimens.dpToPx(48), ViewDimens.dpToPx(48));
                    layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                }
                widget.setRightView(toggleButton, layoutParams);
                wrapContent = false;
            }

            boolean excuting = TaskUtils.isTaskEnabled(w);
            // An enabled task shows the stop icon; otherwise the start icon is shown.
            toggleButton.setImageResource(excuting ? R.drawable.task_stop : R.drawable.task_start);
            // The button is shown disabled when the workflow has no root activity.
            AndroidUtils.setImageEnabled(toggleButton, w.rootActivity != null);
        }
    }
}
