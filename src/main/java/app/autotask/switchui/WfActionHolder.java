/*
 * Binds one workflow action to its row view, which holds a header, a disable mask and a container
 * with one inflated row per activity argument. bind stores the task, activity, parent and
 * dispatcher, wires the header listeners and then calls recycle. The argument-editing paths call
 * recycle again after changing the activity, so rows are rebuilt from its current items. Those
 * paths refuse changes while the task is enabled; on success they set task.activityAttached.
 * findItems reports this row's screen position as a BlockInfo, and setIndex applies margins and
 * border color for the row's position.
 */
package app.autotask.switchui;

import android.graphics.Bitmap;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Toast;

import app.model.FloatWindowManager;
import app.picker2.ActionItem;
import app.picker2.ActionListener;
import app.picker2.BlockInfo;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.ImageUtils;
import app.util2.StringResources;
import app.util2.ToastUtils;
import app.workflow2.TextAction;
import workflow.TaskUtils;
import workflow2.WfData;
import workflow2.Workflow;
import workflow2.WorkflowActivity;
import workflow2.WorkflowActivity.ActivityArg;
import workflow2.WorkflowActivity.Thumbnail;
import workflow3.GestureCondition;

import callback.DataCallback;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.autotasks.ui.WfActivityHeader;
import com.galnono.android.autotasks.ui.WfDataUI;
import com.galnono.android.fooclasses.BorderLinearLayout;

import java.util.ArrayList;
import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class WfActionHolder extends ActionItem{

    /**
     * Root row view from bind; setEditable and setIndex adjust its layout-param margins.
     */
    BorderLinearLayout container;
    WfActivityHeader header;
    View disableMask;
    WorkflowActivity item;
    Workflow task;
    LinearLayout paramsLayout;
    /**
     * Copied into BlockInfo.parentItem by findItems; setParent can replace it.
     */
    ActionItem parent;
    ActionListener dispatcher;

    /**
     * Each parameter row carries its position as an Integer tag set in recycle, so one listener
     * serves every row.
     */
    View.OnClickListener dataClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (TaskUtils.isTaskEnabled(task)) {
                ToastUtils.show(StringResources.can_not_modify_running_process, Toast.LENGTH_LONG);
                return;
            }

            int index = (Integer) v.getTag();
            ActivityArg arg = (ActivityArg) item.getItems().get(index);
            WfData arg0 = item.createArg(index);

            // The callback writes the returned WfData back at the same index, so the value lands
            // in the tapped row, then rebuilds the rows.
            dispatcher.onRun(arg.name, arg0, item, arg, new DataCallback() {

                @Override
                public void onData(Object caller, Object returnData) {
                    item.setArg(index, (WfData)returnData);
                    task.activityAttached = true;
                    recycle();
                }

            });

        }
    };

    /**
     * Passes the row position to item.onResult; if the item count changes, recycle reinflates
     * every row, so tags again run from 0.
     */
    OnClickListener paramDelListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (TaskUtils.isTaskEnabled(task)) {
                ToastUtils.show(StringResources.can_not_modify_running_process, Toast.LENGTH_LONG);
                return;
            }

            int index = (Integer) v.getTag();
            item.onResult(index);
            task.activityAttached = true;
            recycle();
        }
    };

    /**
     * recycle attaches this listener only to rows holding a GestureCondition; for any other value
     * the tap does nothing.
     */
    OnClickListener rightIconListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (TaskUtils.isTaskEnabled(task)) {
                ToastUtils.show(StringResources.can_not_modify_running_process, Toast.LENGTH_LONG);
                return;
            }

            int index = (int) v.getTag();
            WfData wfData = item.createArg(index);
            if (wfData instanceof GestureCondition) {
                GestureCondition gestureCondition = (GestureCondition) wfData;
                TaskUtils.startGestureOverlay(true, null, gestureCondition);
            }

        }
    };

    /**
     * Ids handed to AndroidUtils.setVisibilityOfViews when expanding or collapsing the parameter
     * container.
     */
    int[] paramsContainerIds = new int[]{ R.id.wf_action_params_container};
    @Override
    public void setEditable(boolean editable) {
        LayoutParams lp = (LayoutParams) container.getLayoutParams();
        // Editable rows get a right margin of dividerSize, others none; layout params are
        // reassigned only when the margin differs, avoiding a needless relayout.
        int m = editable ? StoragePaths.dividerSize : 0;
        if(lp.rightMargin != m) {
            lp.rightMargin = m;
            container.setLayoutParams(lp);
        }
    }

    @Override
    public WorkflowActivity getActivity() {
        return item;
    }

    /**
     * Returns exactly one BlockInfo; x and y are stored unchanged as its index and order.
     */
    @Override
    public List findItems(int x, int y) {
        List<BlockInfo> list = new ArrayList<>();
        BlockInfo b = new BlockInfo();

        int[] pos = new int[2];
        // top is the container's on-screen y, so it is meaningful only once the view is laid out.
        container.getLocationOnScreen(pos);
        b.top = pos[1];
        b.size = container.getHeight();
        b.anchor = container;
        b.item = this;
        b.parentItem = parent;
        b.halfHeight = b.anchor.getHeight() / 2;
        b.index = x;
        b.order = y;
        // Any data type other than 0 locks the block and records the full row height as
        // rectHeight.
        if (item.getDataType() != 0) {
            b.locked = true;
            b.rectHeight = container.getHeight();
        }

        list.add(b);
        return list;
    }

    @Override
    public DataCallback getCallback() {
        return super.getCallback();
    }

    @Override
    public View getView() {
        return container;
    }

    @Override
    public void bind(View v, Workflow task, WorkflowActivity action, ActionItem parent, ActionListener dispatcher) {
        // v is cast to BorderLinearLayout and must contain the header, mask and params container
        // views looked up below.
        this.container = (BorderLinearLayout) v;
        this.task = task;
        this.item = action;
        this.dispatcher = dispatcher;
        this.parent = parent;

        header = (WfActivityHeader) v.findViewById(R.id.wf_action_header);
        disableMask = v.findViewById(R.id.wf_action_disable_mask);
        paramsLayout = (LinearLayout) v.findViewById(R.id.wf_action_params_container);

        Thumbnail argItem = action.getThumbnail();
        // The same test recycle uses, passed on as isSpecialIcon.
        boolean isSpecialIcon = action instanceof TextAction && ((TextAction) action).actionId == 9;
        header.bindAction(argItem.title, argItem.size, argItem.thumbnail, action.getActivityId(), argItem.x, isSpecialIcon, action.disabled, action.expanded, new OnClickListener() {

            @Override
            public void onClick(View v) {
                TaskUtils.showMessageDialog(action.getLabel(), action.getFormat(), FloatWindowManager.getUICreatorOf(header));
            }
        });

        header.setOnDelListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no callback set, the delete tap does nothing.
                if (callback != null) {
                    callback.onData(container, action);
                }
            }
        });

        header.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                Bitmap iconBitmap = ImageUtils.createViewBitmap(header);
                dispatcher.onIconChanged(action, WfActionHolder.this, iconBitmap);
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        header.setAddVisible(action.isRunnable());
        header.setParamAddListener(new ParamAddListener(this, task, action));

        header.setDisableListener(new View.OnClickListener() {
                @Override
            public void onClick(View v) {
                // d is the old value: an action that was enabled becomes disabled and its mask
                // becomes visible.
                boolean d = action.disabled;
                action.disabled = !d;
                task.activityAttached = true;
                disableMask.setVisibility(d ? View.GONE : View.VISIBLE);
                header.setDisableEnabled(action.disabled);
            }
        });
        // The initial mask state mirrors action.disabled, so a rebound row is correct before any
        // toggle.
        disableMask.setVisibility(action.disabled ? View.VISIBLE : View.GONE);

        header.setExpandListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
               // b is the old state: collapsing (b true) hides the params container, expanding
               // shows it.
               boolean b = action.expanded;
               action.expanded = !b;
               task.activityAttached = true;
               AndroidUtils.setVisibilityOfViews(container, paramsContainerIds, b ? View.GONE : View.VISIBLE);
               header.setExpandEnabled(action.expanded);
            }
        });
        
        AndroidUtils.setVisibilityOfViews(container, paramsContainerIds, action.expanded ? View.VISIBLE : View.GONE);

        // Must follow the assignments above, since recycle reads item, header and paramsLayout.
        recycle();
        // Uses the color for position 0 until setIndex supplies the row's index.
        container.setLeftBorderColor(TaskUtils.getColor(0));
    }

    @Override
    public void recycle() {
        header.setAddVisible(item.isRunnable());
        List<ActivityArg> items = item.getItems();
        if (items != null) {
            // Rows are reinflated only when the count differs; for example 2 items with 3 rows
            // clears all and inflates 2, tagged 0 and 1. Equal counts reuse the views.
            if (items.size() != paramsLayout.getChildCount()) {
                paramsLayout.removeAllViews();
                for (int i = 0; i < items.size(); i++) {
                    WfDataUI dataUi = (WfDataUI) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.wf_data, paramsLayout, false);
                    paramsLayout.addView(dataUi);
                    dataUi.setTag(i);
                    dataUi.setOnClickListener(dataClickListener);
                }
            }

            // Every item is rebound, so reused rows get fresh data and listeners.
            for (int i = 0; i < items.size(); i++) {
                WfDataUI dataUi = (WfDataUI) paramsLayout.getChildAt(i);
                ActivityArg arg = items.get(i);
                WfData data = item.createArg(i);
    
                boolean isSpecialIcon = item instanceof TextAction && ((TextAction) item).actionId == 9;
                dataUi.bind(data, arg.name, item.accepts(i), 51, isSpecialIcon);
    
                // Only positions that item.accepts get a delete listener; null clears a listener
                // left from earlier.
                dataUi.setParamDelListener(item.accepts(i) ? paramDelListener : null);
                dataUi.setRightIconClickListener(data instanceof GestureCondition ? rightIconListener : null);
                // Every row but the last shows a separator.
                dataUi.setSeparatorVisible(i == items.size() - 1 ? false : true);
            }
        } else if(paramsLayout.getChildCount() > 0){
            paramsLayout.removeAllViews();
        }
        
        // The header is disabled whenever no rows remain, including when items is null.
        if(paramsLayout.getChildCount() == 0){
           header.disable();
        }else{
            header.enable();
        }
    }

    @Override
    public void setParent(ActionItem v) {
        this.parent = v;
    }

    @Override
    public void setIndex(int index) {
        // The header shows the activity id, not index; index is kept in flags.
        if(header != null)
            header.setSeqNumber(item.getActivityId());
        flags = index;
        
        LayoutParams lp = (LayoutParams) container.getLayoutParams();
        // Index 12 and above gets no left margin; lower indexes get dividerSize.
        int leftMargin = index >= 12 ? 0 : StoragePaths.dividerSize;
        if(lp.leftMargin != leftMargin) {
            lp.leftMargin = leftMargin;
            container.setLayoutParams(lp);
        }
        container.setLeftBorderColor(TaskUtils.getColor(index));
    }
}
