/*
 * Callbacks an ActionItem uses to reach its host: loading items by level, running an action with
 * its argument, reporting action, icon and position changes, and requesting a refresh.
 */
package app.picker2;

import android.graphics.Bitmap;

import callback.DataCallback;

import java.util.List;

import workflow2.WfData;
import workflow2.WorkflowActivity;

public interface ActionListener {
    void loadItems(int level, DataCallback c);
    void onRun(String title, WfData wfData, WorkflowActivity action, WorkflowActivity.ActivityArg argInfo, DataCallback dataCallback);
    void onActionChanged(WorkflowActivity a, ActionItem item, Bitmap bitmap, boolean refresh);
    void onIconChanged(WorkflowActivity a, ActionItem item, Bitmap bitmap);
    void onItemsLoaded(List f, DataCallback c);
    void onPositionChanged(int position);
    void onRefresh();
}
