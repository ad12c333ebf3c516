/*
 * Builds and binds the row views of a workflow editor. create picks a layout and an ActionItem
 * implementation from the activity's type, binds the item to the inflated view, tags the view with
 * that item and sets its margins. Subclasses supply the binding, hit testing through findItems,
 * recycling, editing state and position, and they report changes through the ActionListener passed
 * to bind.
 */
package app.picker2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import callback.DataCallback;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.fooclasses.BorderLinearLayout;

import app.autotask.switchui.IfBlockView;
import app.autotask.switchui.IfBlockView2;
import app.autotask.switchui.SwitchActionUI;
import app.autotask.switchui.WfActionHolder;
import app.autotask.switchui.WfIfView;
import app.theme.ThemeLayoutInflater;
import app.util2.ResourceUtil;

import java.util.List;

import workflow2.Workflow;
import workflow2.WorkflowActivity;
import com.galnono.android.galnono.fvvideoplayer.R;

public abstract class ActionItem {
    public abstract WorkflowActivity getActivity();

    public abstract void bind(View view, Workflow w, WorkflowActivity a, ActionItem parent, ActionListener l);

    public abstract View getView();

    public abstract List findItems(int x, int y);

    public abstract void recycle();

    public void reset() {
    }

    public abstract void setEditable(boolean editable);

    public abstract void setIndex(int idx);

    public abstract void setParent(ActionItem item);

    /**
     * Stored by setCallback; protected so subclasses can reach it.
     */
    protected DataCallback callback;
    public int flags = 0;

    /**
     * Returns null when the inflated view is not a BorderLinearLayout, otherwise the bound item.
     * Types 1, 2 and 12 share one layout but get different implementations, type 23 gets the
     * switch layout, and every other type gets the general layout with a border colour.
     */
    public static ActionItem create(ViewGroup parent, Workflow w, WorkflowActivity a, ActionItem parentItem, ActionListener l) {
        View view;
        ActionItem actionItem;
        if (a.getType() == 1 || a.getType() == 2 || a.getType() == 12) {
            view = ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.wf_action_if_wait, parent, false);
            if (a.getType() == 1) {
                actionItem = new IfBlockView();
            } else if (a.getType() == 2) {
                actionItem = new WfIfView();
            } else {
                actionItem = new IfBlockView2();
            }
        } else if (a.getType() == 23) {
            view = ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.wf_action_switch, parent, false);
            actionItem = new SwitchActionUI();
        } else {
            view = ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.wf_action_general, parent, false);
            ((BorderLinearLayout) view).setBorder(ResourceUtil.getColor2(R.color.wf_action_border), 0);
            actionItem = new WfActionHolder();
        }
        if (view == null) {
            return null;
        }
        if (view instanceof BorderLinearLayout) {
            actionItem.bind(view, w, a, parentItem, l);
            view.setTag(actionItem);
            // This cast holds only when the parent given to inflate produces
            // LinearLayout.LayoutParams.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
            // The divider size sets the top and left margins; for example a size of 4 gives top 4,
            // left 4, bottom 0 and right 4 for a top-level item.
            int margin = StoragePaths.dividerSize;
            layoutParams.topMargin = margin;
            layoutParams.leftMargin = margin;
            layoutParams.bottomMargin = 0;
            // nested items get no right margin
            layoutParams.rightMargin = parentItem == null ? margin : 0;
            view.setLayoutParams(layoutParams);
            return actionItem;
        }
        return null;
    }

    public void setCallback(DataCallback callback) {
        this.callback = callback;
    }

    public DataCallback getCallback() {
        return null;
    }
}
