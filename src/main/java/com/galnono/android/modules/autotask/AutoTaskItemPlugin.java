/*
 * Shows one named workflow as a standalone plugin view, reusing the workflow list adapter to
 * create and bind a single view holder. The constructor builds the holder, looks up the workflow
 * by name, binds it through updateData and then exposes the holder's widget as the content view.
 * Tapping the item sets a window title to the workflow name. The menu button opens a popup with
 * the adapter's menu items plus a hide action.
 */
package com.galnono.android.modules.autotask;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.galnono.android.FooApp;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginContent;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.widget.FVHomeViewWidget;

import java.util.List;

import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.TypedMap;
import app.util2.ViewDimens;

import app.workflow.WorkflowPlugin;

import workflow.WorkflowManager2;

import workflow2.Workflow;

import app.model.FloatWindowManager;
import app.model.ListPopup;

public class AutoTaskItemPlugin implements PluginContent {
    private FVHomeViewWidget widget;
    private Workflow itemInfo;
    private WfItemViewHolder holder;
    private WorkflowItemAdapter binder = new WorkflowItemAdapter();

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The holder comes from the clicked view's tag, so that view must carry a
            // WfItemViewHolder as its tag.
            WfItemViewHolder holder = (WfItemViewHolder) v.getTag();
            Workflow wf = holder.itemInfo;
            FooApp.WebWidgetHelper.updateTitle(wf.name, FloatWindowManager.getWindowOf(v));
        }
    };

    public AutoTaskItemPlugin(ViewGroup parent, String workflowName) {
        holder = binder.createViewHolder(parent);
        // The lookup has to happen before updateData, which binds this workflow into the holder.
        this.itemInfo = WorkflowManager2.findWorkflow(workflowName);
        updateData(null);
        this.widget = holder.widget;
    }

    @Override
    public void release() {

    }

    @Override
    public void setColor(int color) {

    }

    @Override
    public void updateData(TypedMap data) {
        // Rebinds the same workflow on every call and ignores the data argument. A fresh menu
        // listener is passed each time.
        binder.bindViewHolder(holder, this.itemInfo, null, itemClickListener, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListPopup p = FloatWindowManager.getUICreatorOf(v).create(FooApp.context);
                // Menu items are fetched from the adapter on each tap and then extended with a
                // hide entry.
                List<PluginMenuItem> items = binder.getMenuItems(itemInfo, true);

                items.add(new PluginMenuItem(ResourceUtil.getString(StringResources.action_hide), new PluginMenuItem.ActionCallback() {
                    @Override
                    public void onAction(View v, String text) {
                        // Hiding disables the workflow's plugin item, then notifies the web widget
                        // helper with no data.
                        WorkflowPlugin.getWorkflowItem(itemInfo.name).setEnabled(false);
                        FooApp.WebWidgetHelper.setItemData(201, null);
                    }
                }));
                p.setItems(items);
                p.setLayout(-2, ViewDimens.dpToPx(120), -1);
                p.showAt(v, null);
            }
        });
    }

    @Override
    public void setInfo(PluginBase.PluginItem info) {


    }

    @Override
    public void setIconBackground(Bitmap bitmap) {

    }

    @Override
    public void setIcon(Bitmap bitmap) {

    }

    @Override
    public View getContentView() {
        return widget;
    }
}
