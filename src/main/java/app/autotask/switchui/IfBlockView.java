/*
 * Renders one if/otherwise step of a workflow as an editable block: a header with two operands and
 * a comparison operator, a list of child action views for the matching branch, and an optional
 * second list for the otherwise branch. bind must run first: it stores the workflow, task and
 * listener, finds the views, wires the click handlers, and then builds one child ActionItem for
 * each node of the task's matchTask and elseTask chains, which are walked through getOutput. Each
 * child view's tag holds its ActionItem, and setEditable, recycle, setIndex and findItems reach
 * the children through those tags. Edits made here set workflow.activityAttached, and operand,
 * operator and removal edits are refused with a toast while TaskUtils.isTaskEnabled reports the
 * workflow as running.
 */
package app.autotask.switchui;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import callback.DataCallback;

import com.galnono.android.StoragePaths;
import com.galnono.android.autotasks.ui.WfActivityHeader;
import com.galnono.android.autotasks.ui.WfDataUI;
import com.galnono.android.fooclasses.BorderLinearLayout;
import com.galnono.android.fooclasses.DrawBorderTextView;

import java.util.ArrayList;
import java.util.List;

import app.model.FloatWindowManager;
import app.picker2.ActionItem;
import app.picker2.ActionListener;
import app.picker2.BlockInfo;
import app.util2.AndroidUtils;
import app.util2.ImageUtils;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ToastUtils;
import app.workflow2.IfTask;
import workflow.TaskUtils;
import workflow2.Workflow;
import workflow2.WorkflowActivity;
import workflow2.WfData;
import com.galnono.android.galnono.fvvideoplayer.R;

public class IfBlockView extends ActionItem {
    LinearLayout ifContainer;
    LinearLayout elseContainer;
    View elseFrameContainer;
    WfActivityHeader ifHeader;
    WfActivityHeader otherwiseHeader;
    WfDataUI operand1;
    WfDataUI operand2;
    WfDataUI otherwiseCondition;
    DrawBorderTextView opView;
    Workflow workflow;
    IfTask task;
    BorderLinearLayout headerBorder;
    BorderLinearLayout otherwiseBorder;
    View otherwiseLine;
    View ifDisableMask;
    View elseDisableMask;
    BorderLinearLayout rootLayout;
    ActionItem parentBlock;
    ActionListener dispatcher;
    /**
     * Views that are shown or hidden together when the block is expanded or collapsed;
     * AndroidUtils.setVisibilityOfViews looks them up under rootLayout by these ids.
     */
    int[] frameIds = new int[]{R.id.wf_if_operand_container, R.id.wf_if_container, R.id.wf_else_frame_container};

    // Removes a child action from either branch and reports its id to the listener
    DataCallback dataListener = new DataCallback() {
        @Override
        public void onData(Object data, Object from) {
            // While the workflow is running, nothing is detached or removed and only a toast is
            // shown.
            if (TaskUtils.isTaskEnabled(workflow)) {
                ToastUtils.show(StringResources.can_not_modify_running_process, Toast.LENGTH_LONG);
                return;
            }
            // from must be the child's WorkflowActivity. Its id is read before detach and is
            // reported through onPositionChanged after the view is gone.
            WorkflowActivity activity = (WorkflowActivity) from;
            int taskId = activity.getActivityId();
            activity.detach();
            workflow.activityAttached = true;
            View v = (View) data;
            // The view is in only one branch, so it is removed from both containers;
            // ViewGroup.removeView does nothing for a view the container does not hold.
            ifContainer.removeView(v);
            elseContainer.removeView(v);
            dispatcher.onPositionChanged(taskId);
        }
    };

    @Override
    public void setEditable(boolean editable) {
        // The right margin is dividerSize when editable and 0 otherwise. The layout params are
        // reassigned only when the value changes.
        int rightMargin = editable ? StoragePaths.dividerSize : 0;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rootLayout.getLayoutParams();
        if (params.rightMargin != rightMargin) {
            params.rightMargin = rightMargin;
            rootLayout.setLayoutParams(params);
        }

        for (int i = 0; i < ifContainer.getChildCount(); i++) {
            ActionItem item = (ActionItem) ifContainer.getChildAt(i).getTag();
            // Every child in both branches is set non-editable whatever the argument is; only this
            // block's own margin follows editable.
            item.setEditable(false);
        }

        for (int i = 0; i < elseContainer.getChildCount(); i++) {
            ActionItem item = (ActionItem) elseContainer.getChildAt(i).getTag();
            item.setEditable(false);
        }
    }

    @Override
    public WorkflowActivity getActivity() {
        return task;
    }

    @Override
    public List findItems(int index, int depth) {
        // Builds a flat list of BlockInfo entries in display order: this block's header, then the
        // match branch children recursively, then the otherwise header and the else children.
        List items = new ArrayList();
        BlockInfo blockInfo = new BlockInfo();
        int[] location = new int[2];
        // top is the header's screen Y and halfHeight is half its height, e.g. a 120 px header at
        // screen Y 400 gives top 400 and halfHeight 60.
        ifHeader.getLocationOnScreen(location);

        blockInfo.item = this;
        blockInfo.parentItem = parentBlock;
        blockInfo.size = ifHeader.getHeight();
        blockInfo.top = location[1];

        blockInfo.anchor = rootLayout;
        blockInfo.halfHeight = ifHeader.getHeight() / 2;

        // Only an expanded block points its header entry at ifContainer and matchBranchTag as the
        // place where the next item goes.
        if (task.expanded) {
            blockInfo.beforeParent = ifContainer;
            blockInfo.nextArg = IfTask.matchBranchTag;
        }

        blockInfo.index = index;
        blockInfo.order = depth;
        items.add(blockInfo);

        if (task.expanded) {
            WorkflowActivity action = task.matchTask;
            int i = 0;
            // Walks the matchTask chain in step with ifContainer's child index, so the chain and
            // the children must keep the same length and order, as bind builds them; an extra
            // chain node would make getChildAt return null and getTag fail.
            while (action != null) {
                ActionItem item = (ActionItem) ifContainer.getChildAt(i).getTag();
                // Children are reported at depth + 2 and the otherwise entry at depth + 1, e.g. a
                // block at depth 0 gives 2 for match children, 1 for the otherwise header and 2
                // for else children.
                List subItems = item.findItems(i, depth + 2);
                items.addAll(subItems);

                action = action.getOutput();
                i++;
            }

            if (task.showOtherUi) {
                // Entry for the "otherwise" header, placed between both branches
                blockInfo = new BlockInfo();
                otherwiseHeader.getLocationOnScreen(location);
                blockInfo.size = otherwiseHeader.getHeight();
                blockInfo.top = location[1];
                blockInfo.order = depth + 1;
                blockInfo.item = this;
                blockInfo.parentItem = parentBlock;
                blockInfo.halfHeight = otherwiseHeader.getHeight() / 2;

                // The otherwise entry links both sides: afterParent and beforeArg point at the end
                // of the match branch, and beforeParent and nextArg point at the start of the else
                // branch.
                blockInfo.afterParent = ifContainer;
                blockInfo.beforeArg = IfTask.matchBranchTag;
                blockInfo.beforeParent = elseContainer;

                blockInfo.nextArg = IfTask.elseBranchTag;
                items.add(blockInfo);

                action = task.elseTask;
                i = 0;
                while (action != null) {
                    ActionItem item = (ActionItem) elseContainer.getChildAt(i).getTag();
                    List subItems = item.findItems(i, depth + 2);
                    items.addAll(subItems);

                    action = action.getOutput();
                    i++;
                }
            }
        }
        return items;
    }

    @Override
    public DataCallback getCallback() {
        return dataListener;
    }

    @Override
    public View getView() {
        return rootLayout;
    }


    @Override
    public void bind(final View view, final Workflow workflow, WorkflowActivity action, ActionItem parentItem, ActionListener dispatcher) {
        this.workflow = workflow;
        this.task = (IfTask) action;
        rootLayout = (BorderLinearLayout) view;
        this.parentBlock = parentItem;
        this.dispatcher = dispatcher;
        ifContainer = view.findViewById(R.id.wf_if_container);
        elseContainer = view.findViewById(R.id.wf_else_container);
        elseFrameContainer = view.findViewById(R.id.wf_else_frame_container);
        ifHeader = view.findViewById(R.id.wf_if_header);
        otherwiseHeader = view.findViewById(R.id.wf_if_otherwise_header);
        operand1 = view.findViewById(R.id.wf_if_operand1);
        opView = view.findViewById(R.id.wf_if_op);
        operand2 = view.findViewById(R.id.wf_if_operand2);
        headerBorder = view.findViewById(R.id.wf_if_header_border);
        otherwiseBorder = view.findViewById(R.id.wf_if_otherwise_border);
        otherwiseLine = view.findViewById(R.id.wf_if_otherwise_line);
        otherwiseCondition = view.findViewById(R.id.wf_if_otherwise_condition);
        ifDisableMask = view.findViewById(R.id.wf_if_disable_mask);
        elseDisableMask = view.findViewById(R.id.wf_else_disable_mask);
        // The otherwise condition and its line are always hidden by this block.
        otherwiseLine.setVisibility(View.GONE);
        otherwiseCondition.setVisibility(View.GONE);

        headerBorder.setBorder(ResourceUtil.getColor2(R.color.wf_action_border), 0);
        int color = ResourceUtil.getColor2(R.color.wf_action_border);
        operand1.setBorder(color, 0);
        opView.setBorderColor(color);
        operand2.setBorder(color, 0);


        WorkflowActivity.Thumbnail thumb = action.getThumbnail();
        // The header shows the task's thumbnail, id, disabled and expanded state; a click opens a
        // message dialog with the task's label and format.
        ifHeader.bindAction(thumb.title, thumb.size, thumb.thumbnail, action.getActivityId(), thumb.x, false, action.disabled, action.expanded, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TaskUtils.showMessageDialog(action.getLabel(), action.getFormat(), FloatWindowManager.getUICreatorOf(ifHeader));
            }
        });

        ifHeader.setOnDelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete hands this block's root view and task to the callback set on this item,
                // so whoever set it can remove the whole block.
                if (callback != null)
                    callback.onData(view, task);
            }
        });

        ifHeader.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press snapshots the header into a bitmap and passes it with the task to
                // onIconChanged; returning false leaves the long click unconsumed.
                Bitmap viewBitmap = ImageUtils.createViewBitmap(ifHeader);
                dispatcher.onIconChanged(task, IfBlockView.this, viewBitmap);
                return false;
            }
        });

        ifHeader.setDisableListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Flips the if branch's disabled flag and updates the mask over it and the
                // header's toggle state to match.
                task.disabled = !task.disabled;
                workflow.activityAttached = true;
                ifDisableMask.setVisibility(task.disabled ? View.VISIBLE : View.GONE);
                ifHeader.setDisableEnabled(task.disabled);
            }
        });
        // The initial mask state comes from the saved flag, so a rebind shows the same state.
        ifDisableMask.setVisibility(task.disabled ? View.VISIBLE : View.GONE);

        ifHeader.setExpandListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                task.expanded = !task.expanded;
                workflow.activityAttached = true;
                // Expanding or collapsing shows or hides every view in frameIds together.
                AndroidUtils.setVisibilityOfViews(rootLayout, frameIds, task.expanded ? View.VISIBLE : View.GONE);
                ifHeader.setExpandEnabled(task.expanded);
            }
        });

        AndroidUtils.setVisibilityOfViews(rootLayout, frameIds, task.expanded ? View.VISIBLE : View.GONE);

        // The otherwise header uses thumb.bitmap when present and falls back to the thumbnail,
        // with id 0 and the else branch's disabled flag.
        otherwiseHeader.setAction(ResourceUtil.getString(StringResources.task_action_if_otherwise), thumb.size, thumb.bitmap != null ? thumb.bitmap : thumb.thumbnail, 0, thumb.x, false,
                task.elseDisabled, null);
        otherwiseHeader.disable();
        otherwiseHeader.setOnDelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TaskUtils.isTaskEnabled(workflow)) {
                    ToastUtils.show(StringResources.can_not_modify_running_process, Toast.LENGTH_LONG);
                    return;
                }
                // Removing the otherwise branch hides its frame, empties elseContainer and clears
                // ifContainer's bottom margin before unlinking the else nodes.
                workflow.activityAttached = true;
                task.showOtherUi = false;
                task.elseDisabled = false;
                elseFrameContainer.setVisibility(View.GONE);
                elseContainer.removeAllViews();
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ifContainer.getLayoutParams();
                params.bottomMargin = 0;
                ifContainer.setLayoutParams(params);
                // Drop every action of the else branch one by one
                while (task.elseTask != null) {
                    // next is read before the callback, which receives the node and may change its
                    // links.
                    WorkflowActivity next = task.elseTask.getOutput();
                    if (callback != null) {
                        callback.onData(null, task.elseTask);
                    }

                    // After this step elseTask always equals next, whether or not the callback
                    // already moved it. Each pass therefore advances one node, and the loop ends
                    // when the last node's output is null.
                    if (task.elseTask != next)
                        task.elseTask = next;
                }
            }
        });
        otherwiseHeader.setBorderColor(ResourceUtil.getColor2(R.color.wf_action_border));

        otherwiseHeader.setDisableListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the else branch's disabled flag and its mask; unlike removal, this toggle
                // is not blocked while the workflow runs.
                task.elseDisabled = !task.elseDisabled;
                workflow.activityAttached = true;
                elseDisableMask.setVisibility(task.elseDisabled ? View.VISIBLE : View.GONE);

                otherwiseHeader.setDisableEnabled(task.elseDisabled);
            }
        });
        elseDisableMask.setVisibility(task.elseDisabled ? View.VISIBLE : View.GONE);

        operand1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TaskUtils.isTaskEnabled(workflow)) {
                    ToastUtils.show(StringResources.can_not_modify_running_process, Toast.LENGTH_LONG);
                    return;
                }

                // onRun opens an editor for the current operand. Its callback passes the new
                // WfData as from, which is stored in the task, shown in the view and marked as a
                // change.
                WorkflowActivity.ActivityArg arg = new WorkflowActivity.ActivityArg();
                arg.fixed = true;
                dispatcher.onRun("", task.operand1, task, arg,
                        new DataCallback() {
                            @Override
                            public void onData(Object data, Object from) {
                                WfData wfData = (WfData) from;
                                task.operand1 = wfData;
                                operand1.setData(wfData, ResourceUtil.getString(StringResources.data));
                                workflow.activityAttached = true;
                            }
                        });
            }
        });

        operand2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TaskUtils.isTaskEnabled(workflow)) {
                    ToastUtils.show(StringResources.can_not_modify_running_process, Toast.LENGTH_LONG);
                    return;
                }

                WorkflowActivity.ActivityArg arg = new WorkflowActivity.ActivityArg();
                arg.fixed = true;
                // Same flow as operand1, with arg.editable also set to false.
                arg.editable = false;
                dispatcher.onRun("", task.operand2, task, arg,
                        new DataCallback() {
                            @Override
                            public void onData(Object data, Object from) {
                                WfData wfData = (WfData) from;
                                task.operand2 = wfData;
                                operand2.setData(wfData, ResourceUtil.getString(StringResources.data));
                                workflow.activityAttached = true;
                            }
                        });
            }
        });

        opView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TaskUtils.isTaskEnabled(workflow)) {
                    ToastUtils.show(StringResources.can_not_modify_running_process, Toast.LENGTH_LONG);
                    return;
                }

                // loadItems offers a choice starting from the current operator; the chosen code
                // comes back as an Integer in from and is shown through WfData.getOperatorName.
                dispatcher.loadItems(task.compareOp, new DataCallback() {
                    @Override
                    public void onData(Object data, Object from) {
                        task.compareOp = (Integer) from;
                        opView.setText(WfData.getOperatorName(task.compareOp));
                        workflow.activityAttached = true;
                    }
                });
            }
        });


        // recycle fills operand and operator text from the task. It runs before the children below
        // are added, so its child loops reach only children already in the containers.
        recycle();

        WorkflowActivity next = task.matchTask;
        while (next != null) {
            // One child is appended for each node in chain order, which keeps the i-th child
            // aligned with the i-th node as findItems needs. Giving it dataListener sends its
            // delete through the removal above.
            ActionItem actionItem = ActionItem.create(ifContainer, workflow, next, this, dispatcher);
            ifContainer.addView(actionItem.getView());
            actionItem.setCallback(dataListener);
            next = next.getOutput();
        }

        next = task.elseTask;
        while (next != null) {
            ActionItem actionItem = ActionItem.create(elseContainer, workflow, next, this, dispatcher);
            elseContainer.addView(actionItem.getView());
            actionItem.setCallback(dataListener);
            next = next.getOutput();
        }

        // Without an otherwise branch, its header and container are hidden and ifContainer's
        // bottom margin is cleared, matching the state left by removing the branch.
        if (!task.showOtherUi) {
            AndroidUtils.setVisibilitySafe(otherwiseHeader, View.GONE);
            AndroidUtils.setVisibilitySafe(elseContainer, View.GONE);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ifContainer.getLayoutParams();
            params.bottomMargin = 0;
            ifContainer.setLayoutParams(params);
        }

        // Starts with the level 0 border color until setIndex applies the real nesting level.
        rootLayout.setLeftBorderColor(TaskUtils.getColor(0));
    }


    @Override
    public void recycle() {
        // Both operands are re-bound from the task with the shared data label, and the same is
        // then done for every child in both branches.
        operand1.bind(task.operand1, ResourceUtil.getString(StringResources.data), false, 0x31,
                false);
        operand2.bind(task.operand2, ResourceUtil.getString(StringResources.data), false, 0x31,
                false);
        opView.setText(WfData.getOperatorName(task.compareOp));

        for (int i = 0; i < ifContainer.getChildCount(); i++) {
            ActionItem item = (ActionItem) ifContainer.getChildAt(i).getTag();
            item.recycle();
        }

        for (int i = 0; i < elseContainer.getChildCount(); i++) {
            ActionItem item = (ActionItem) elseContainer.getChildAt(i).getTag();
            item.recycle();
        }
    }

    // index is the nesting level; it drives the border color and indentation
    @Override
    public void setIndex(int index) {
        if (ifHeader != null) {
            // The header shows the task's activity id as its sequence number, not the index
            // argument.
            ifHeader.setSeqNumber(task.getActivityId());
        }

        for (int i = 0; i < ifContainer.getChildCount(); i++) {
            ActionItem item = (ActionItem) ifContainer.getChildAt(i).getTag();
            // Each child is one level deeper and gets dataListener again, so its removals still go
            // through this block.
            item.setIndex(index + 1);
            item.setCallback(dataListener);
        }

        for (int i = 0; i < elseContainer.getChildCount(); i++) {
            ActionItem item = (ActionItem) elseContainer.getChildAt(i).getTag();
            item.setIndex(index + 1);
            item.setCallback(dataListener);
        }

        // The level is kept in the inherited flags field and picks the left border color.
        flags = index;
        rootLayout.setLeftBorderColor(TaskUtils.getColor(index));

        // Levels below 12 indent by dividerSize and deeper levels by 0, and both branch containers
        // get half of that, e.g. dividerSize 8 at level 3 gives root 8 and containers 4, while
        // level 12 gives 0 for all.
        int leftMargin = index < 12 ? StoragePaths.dividerSize : 0;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rootLayout.getLayoutParams();
        if (params.leftMargin != leftMargin) {
            params.leftMargin = leftMargin;
            rootLayout.setLayoutParams(params);
        }

        params = (LinearLayout.LayoutParams) ifContainer.getLayoutParams();
        if (params.leftMargin != leftMargin / 2) {
            params.leftMargin = leftMargin / 2;
            ifContainer.setLayoutParams(params);
        }
        params = (LinearLayout.LayoutParams) elseContainer.getLayoutParams();
        if (params.leftMargin != leftMargin / 2) {
            params.leftMargin = leftMargin / 2;
            elseContainer.setLayoutParams(params);
        }
    }

    @Override
    public void setParent(ActionItem p) {
        // Replaces the parent that findItems reports as parentItem for this block's entries.
        parentBlock = p;
    }

}
