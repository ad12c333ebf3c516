/*
 * Renders a WaitActivity as a collapsible block in the workflow editor. The block has a header, a
 * one-line summary of the events it waits for, a list of child action items for the start branch
 * and an optional timeout branch. bind looks up the views, installs listeners that edit
 * waitActivity and set workflow.activityAttached to true, calls recycle to fill the labels, and
 * then builds one child ActionItem for each activity in the startBranch and timeoutBranch chains
 * by following getOutput. findItems turns the header, the timeout frame and every child into
 * BlockInfo entries with screen positions and nesting levels. setIndex passes the nesting depth
 * down to the children and updates colors and indents.
 */
package app.autotask.switchui;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import callback.DataCallback;
import callback.DismissListener2;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.autotasks.ui.WfActivityHeader;
import com.galnono.android.autotasks.ui.WfDataUI;
import com.galnono.android.fooclasses.BorderLinearLayout;
import com.galnono.android.fooclasses.DrawBorderTextView;

import java.util.ArrayList;
import java.util.List;

import app.workflow2.WaitActivity;
import workflow2.EventDesc;
import workflow2.WfData;
import workflow2.Workflow;
import workflow2.WorkflowActivity;
import workflow3.LongValue;
import workflow3.Text;
import app.model.FloatWindowManager;
import app.picker2.ActionItem;
import app.picker2.ActionListener;
import app.picker2.BlockInfo;
import app.picker2.WfConditionDialog;
import app.util2.AndroidUtils;
import app.util2.ImageUtils;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ToastUtils;
import app.util2.ViewDimens;
import workflow.TaskUtils;
import com.galnono.android.galnono.fvvideoplayer.R;

/**
 * Child items are found by reading the tag of each view in ifContainer or elseContainer as an
 * ActionItem, so every child view must carry its ActionItem as its tag.
 */
public class WfIfView extends ActionItem {

    /**
     * Edits through this block check TaskUtils.isTaskEnabled(workflow) first, and each change sets
     * workflow.activityAttached to true.
     */
    Workflow workflow;
    WaitActivity waitActivity;
    BorderLinearLayout rootView;
    ActionItem parent;
    LinearLayout ifContainer;
    /**
     * Holds the timeout branch's child views. It is hidden in bind when waitActivity.timeoutMillis
     * is -1.
     */
    LinearLayout elseContainer;
    View elseFrame;
    WfActivityHeader ifHeader;
    WfActivityHeader ifOtherwiseHeader;

    WfDataUI ifOperand1;
    WfDataUI ifOperand2;
    WfDataUI ifOtherwiseCondition;

    DrawBorderTextView ifOp;

    View ifDisableMask;
    View elseDisableMask;

    BorderLinearLayout headerBorder;
    BorderLinearLayout otherwiseBorder;

    ActionListener actionHandler;

    /**
     * The expand toggle shows or hides these three views together.
     */
    int[] containerIds = {R.id.wf_if_operand_container, R.id.wf_if_container, R.id.wf_else_frame_container};

    /**
     * Returns null when there are no events, and ifOperand1 then shows the set-condition hint.
     * Otherwise only the first event is described: its type description followed by the name of
     * its first condition's data, or else by its label, or the bare type when the label is empty.
     * With three events the text ends in " ... " plus the etc string; with one event it has no
     * suffix.
     */
    private WfData buildSummaryText() {
        if (waitActivity.events == null || waitActivity.events.size() == 0)
            return null;
        
        EventDesc first = waitActivity.events.get(0);

        String label;
        if (first.conditions != null && first.conditions.size() > 0) {
            EventDesc.Condition cond = first.conditions.get(0);
            label = EventDesc.describeType(first.type) + "  :  " + cond.data.getName();
        } else {
            label = first.getLabel();
            if (!AndroidUtils.isEmpty(label)) {
                label = EventDesc.describeType(first.type) + "  :  " + label;
            } else {
                label = EventDesc.describeType(first.type);
            }
        }

        if (waitActivity.events.size() > 1)
            label += " ... " + ResourceUtil.getString(StringResources.action_etc);

        return new Text(label);
    }

    @Override
    public void setEditable(boolean editable) {
        // The right margin is StoragePaths.dividerSize when editable and 0 otherwise. Layout
        // params are only reassigned when the value changes.
        int margin = editable ? StoragePaths.dividerSize : 0;

        LinearLayout.LayoutParams rootLp = (LinearLayout.LayoutParams) rootView.getLayoutParams();
        if (rootLp.rightMargin != margin) {
            rootLp.rightMargin = margin;
            rootView.setLayoutParams(rootLp);
        }

        // Whatever the value of editable, each child in both branches is passed false.
        for (int i = 0; i < ifContainer.getChildCount(); i++) {
            ActionItem item = (ActionItem) ifContainer.getChildAt(i).getTag();
            item.setEditable(false);
        }

        for (int i = 0; i < elseContainer.getChildCount(); i++) {
            ActionItem item = (ActionItem) elseContainer.getChildAt(i).getTag();
            item.setEditable(false);
        }
    }

    @Override
    public WorkflowActivity getActivity() {
        return waitActivity;
    }

    @Override
    public List findItems(int curIndex, int preLevel) {
        List<BlockInfo> myLocs = new ArrayList<>();
        BlockInfo myLoc = new BlockInfo();
        int[] locInScreen = new int[2];
        ifHeader.getLocationOnScreen(locInScreen);
        myLoc.size = ifHeader.getHeight();
        myLoc.top = locInScreen[1];
        myLoc.anchor = rootView;
        myLoc.item = this;
        myLoc.parentItem = parent;
        // halfHeight is half the header height in pixels after integer division, so a 75 px header
        // gives 37.
        myLoc.halfHeight = ifHeader.getHeight() / 2;

        // Only an expanded block gives its header entry MODE_START and ifContainer as
        // beforeParent.
        if (waitActivity.expanded) {
            myLoc.nextArg = WaitActivity.MODE_START;
            myLoc.beforeParent = ifContainer;
        }

        myLoc.index = curIndex;
        myLoc.order = preLevel;

        myLocs.add(myLoc);

        if (waitActivity.expanded) {
            //if branch
            int itemIndex = 0;
            // Walks the startBranch chain and container children in step, so the chain length must
            // not exceed ifContainer's child count. Otherwise getChildAt returns null and the
            // getTag call throws.
            WorkflowActivity ifAction = waitActivity.startBranch;
            while (ifAction != null) {
                ActionItem item = (ActionItem) ifContainer.getChildAt(itemIndex).getTag();
                // Children report at preLevel + 2 and the timeout frame at preLevel + 1. With
                // preLevel 0 the header is at 0, the frame at 1 and all branch items at 2.
                List<BlockInfo> locs = item.findItems(itemIndex, preLevel + 2);
                myLocs.addAll(locs);

                ifAction = ifAction.getOutput();
                itemIndex++;
            }

            //timeout frame
            if (waitActivity.timeoutMillis != -1) {
                BlockInfo frameLoc = new BlockInfo();

                ifOtherwiseHeader.getLocationOnScreen(locInScreen);
                frameLoc.size = ifOtherwiseHeader.getHeight();
                frameLoc.top = locInScreen[1];
                frameLoc.anchor = null;
                frameLoc.item = this;
                frameLoc.parentItem = parent;
                frameLoc.halfHeight = ifOtherwiseHeader.getHeight() / 2;
                frameLoc.afterParent = ifContainer;
                frameLoc.beforeArg = WaitActivity.MODE_START;
                frameLoc.beforeParent = elseContainer;
                frameLoc.nextArg = WaitActivity.MODE_TIMEOUT;
                // The frame entry uses index -1 and no anchor. It sits after ifContainer and
                // before elseContainer, with MODE_START before it and MODE_TIMEOUT next.
                frameLoc.index = -1;
                frameLoc.order = preLevel + 1;

                myLocs.add(frameLoc);

                //else branch
                itemIndex = 0;
                ifAction = waitActivity.timeoutBranch;
                while (ifAction != null) {
                    ActionItem item = (ActionItem) elseContainer.getChildAt(itemIndex).getTag();
                    List<BlockInfo> locs = item.findItems(itemIndex, preLevel + 2);
                    myLocs.addAll(locs);

                    ifAction = ifAction.getOutput();
                    itemIndex++;
                }
            }
        }

        return myLocs;
    }

    @Override
    public DataCallback getCallback() {
        return dataListener;
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public void bind(View view, Workflow workflow, WorkflowActivity action, ActionItem parentBlock, ActionListener actionHandler) {
        this.workflow = workflow;
        this.waitActivity = (WaitActivity) action;
        rootView = (BorderLinearLayout) view;
        parent = parentBlock;
        this.actionHandler = actionHandler;
        ifContainer = (LinearLayout) rootView.findViewById(R.id.wf_if_container);
        elseContainer = (LinearLayout) rootView.findViewById(R.id.wf_else_container);
        elseFrame = rootView.findViewById(R.id.wf_else_frame_container);
        ifHeader = rootView.findViewById(R.id.wf_if_header);
        ifOtherwiseHeader = rootView.findViewById(R.id.wf_if_otherwise_header);

        ifDisableMask = rootView.findViewById(R.id.wf_if_disable_mask);
        elseDisableMask = rootView.findViewById(R.id.wf_else_disable_mask);


        ifOperand1 = rootView.findViewById(R.id.wf_if_operand1);
        // The left padding of both data views is set to 48 dp, and their other paddings are kept.
        ifOperand1.setPadding(ViewDimens.dpToPx(48), ifOperand1.getPaddingTop(), ifOperand1.getPaddingRight(), ifOperand1.getPaddingBottom());
        ifOperand1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While the task is enabled, edits are refused with a toast. The same guard
                // appears in the timeout, delete and child-removal handlers.
                if (TaskUtils.isTaskEnabled(workflow)) {
                    ToastUtils.show(StringResources.can_not_modify_running_process, Toast.LENGTH_LONG);
                    return;
                }

                final WfConditionDialog dlg = new WfConditionDialog(FooApp.context, ResourceUtil.getString(StringResources.conditions), FloatWindowManager.getUICreatorOf(ifOperand1),
                        workflow, waitActivity, actionHandler);

                dlg.setDismissListener(new DismissListener2() {
                    @Override
                    public void onDismiss() {
                        // After the dialog closes, the summary is rebuilt only when
                        // workflow.activityAttached is true.
                        if (workflow.activityAttached) {
                            WfData data = buildSummaryText();
                            ifOperand1.setData(data, ResourceUtil.getString(StringResources.set_condition_hint));
                        }
                    }
                });
                dlg.setPositiveButton(StringResources.button_confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dlg.dismiss();
                    }
                });
                dlg.show();
            }
        });
        ifOp = (DrawBorderTextView) rootView.findViewById(R.id.wf_if_op);
        ifOperand2 = (WfDataUI) rootView.findViewById(R.id.wf_if_operand2);
        // This block shows no operator or second operand, so both views are hidden.
        AndroidUtils.setVisibilitySafe(ifOp, View.GONE);
        AndroidUtils.setVisibilitySafe(ifOperand2, View.GONE);

        headerBorder = (BorderLinearLayout) rootView.findViewById(R.id.wf_if_header_border);
        otherwiseBorder = (BorderLinearLayout) rootView.findViewById(R.id.wf_if_otherwise_border);

        ifOtherwiseCondition = (WfDataUI) rootView.findViewById(R.id.wf_if_otherwise_condition);
        ifOtherwiseCondition.setPadding(ViewDimens.dpToPx(48), ifOtherwiseCondition.getPaddingTop(), ifOtherwiseCondition.getPaddingRight(), ifOtherwiseCondition.getPaddingBottom());
        ifOtherwiseCondition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TaskUtils.isTaskEnabled(workflow)) {
                    ToastUtils.show(StringResources.can_not_modify_running_process, Toast.LENGTH_LONG);
                    return;
                }

                WorkflowActivity.ActivityArg arg = new WorkflowActivity.ActivityArg();
                // The input is opened with indices {2}, no label and editable set to false. The
                // current timeoutMillis is passed as its initial text.
                arg.indices = new int[]{2};
                arg.showLabel = false;
                arg.editable = false;
                actionHandler.onRun(ResourceUtil.getString(StringResources.action_input) + " " +
                                ResourceUtil.getString(StringResources.time) + "(" +
                                ResourceUtil.getString(StringResources.time_unit_seconds) + ")",
                        new Text("" + waitActivity.timeoutMillis), waitActivity, arg, new DataCallback() {
                            @Override
                            public void onData(Object item, Object data) {
                                // Only a LongValue is accepted; null and other types are ignored.
                                if (data == null || !(data instanceof LongValue))
                                    return;

                                // Math.round yields an int here, so 2.6 becomes 3. The value is
                                // written and the workflow marked as changed only when it differs
                                // from the stored one.
                                int timeOut = Math.round(((LongValue) data).value);
                                if (waitActivity.timeoutMillis != timeOut) {
                                    waitActivity.timeoutMillis = timeOut;
                                    workflow.activityAttached = true;

                                    // The label is the stored number, two spaces, then the
                                    // seconds-unit string.
                                    Text text = new Text(waitActivity.timeoutMillis + "  " + ResourceUtil.getString(StringResources.time_unit_seconds));
                                    ifOtherwiseCondition.setData(text, null);
                                }
                            }
                        });

            }
        });


        headerBorder.setBorder(ResourceUtil.getColor2(R.color.wf_action_border), 0);
        otherwiseBorder.setBorder(ResourceUtil.getColor2(R.color.wf_action_border), 0);

        WorkflowActivity.Thumbnail thumb = action.getThumbnail();
        ifHeader.bindAction(thumb.title, thumb.size, thumb.bitmap, action.getActivityId(),
                thumb.x, false, action.disabled, action.expanded,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TaskUtils.showMessageDialog(action.getLabel(), action.getFormat(), FloatWindowManager.getUICreatorOf(ifHeader));
                    }
                });

        ifHeader.setOnDelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal is reported through the inherited callback with the root view and
                // waitActivity. Nothing happens when no callback is set.
                if (callback != null)
                    callback.onData(rootView, waitActivity);
            }
        });

        ifHeader.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Bitmap bitmap = ImageUtils.createViewBitmap(ifHeader);
                actionHandler.onIconChanged(waitActivity, WfIfView.this, bitmap);
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });
        ifHeader.setDisableListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the flag, marks the workflow changed and keeps the mask and header state
                // in line. The matching setVisibility after the listener applies the stored state
                // when binding.
                waitActivity.disabled = !waitActivity.disabled;
                workflow.activityAttached = true;

                ifDisableMask.setVisibility(waitActivity.disabled ? View.VISIBLE : View.GONE);
                ifHeader.setDisableEnabled(waitActivity.disabled);
            }
        });
        ifDisableMask.setVisibility(waitActivity.disabled ? View.VISIBLE : View.GONE);

        ifHeader.setExpandListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expanding shows all three views in containerIds and collapsing hides them. The
                // call after the listener applies the stored state at bind time.
                waitActivity.expanded = !waitActivity.expanded;
                workflow.activityAttached = true;


                AndroidUtils.setVisibilityOfViews(rootView, containerIds, waitActivity.expanded ? View.VISIBLE : View.GONE);
                ifHeader.setExpandEnabled(waitActivity.expanded);
            }
        });
        AndroidUtils.setVisibilityOfViews(rootView, containerIds, waitActivity.expanded ? View.VISIBLE : View.GONE);


        // The timeout header reuses the main thumbnail's size, bitmap and x, with 0 as its
        // sequence id.
        ifOtherwiseHeader.setAction(ResourceUtil.getString(StringResources.timeout), thumb.size,
                thumb.bitmap, 0, thumb.x, false, waitActivity.timeoutDisabled, null);
        ifOtherwiseHeader.disable();

        ifOtherwiseHeader.setOnDelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TaskUtils.isTaskEnabled(workflow)) {
                    ToastUtils.show(StringResources.can_not_modify_running_process, Toast.LENGTH_LONG);
                    return;
                }
                // Setting timeoutMillis back to -1 removes the timeout branch completely: its
                // views, the timeoutBranch chain and the disabled flag.
                waitActivity.timeoutMillis = -1;
                waitActivity.timeoutDisabled = false;
                elseFrame.setVisibility(View.GONE);
                elseContainer.removeAllViews();
                waitActivity.timeoutBranch = null;

                workflow.activityAttached = true;
            }
        });
        ifOtherwiseHeader.setDisableListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                waitActivity.timeoutDisabled = !waitActivity.timeoutDisabled;
                workflow.activityAttached = true;

                elseDisableMask.setVisibility(waitActivity.timeoutDisabled ? View.VISIBLE : View.GONE);
                ifOtherwiseHeader.setDisableEnabled(waitActivity.timeoutDisabled);
            }
        });
        elseDisableMask.setVisibility(waitActivity.timeoutDisabled ? View.VISIBLE : View.GONE);

        // recycle runs before the child items are created, so on a fresh bind its loops only touch
        // views already in the containers.
        recycle();

        WorkflowActivity startAction = waitActivity.startBranch;
        while (startAction != null) {
            // Each child gets this block as its parent and dataListener as its callback, so
            // removals from inside a branch come back here.
            ActionItem item = ActionItem.create(ifContainer, workflow, startAction, this, actionHandler);

            ifContainer.addView(item.getView());
            item.setCallback(dataListener);
            startAction = startAction.getOutput();
        }

        WorkflowActivity timeoutAction = waitActivity.timeoutBranch;
        while (timeoutAction != null) {
            ActionItem item = ActionItem.create(elseContainer, workflow, timeoutAction, this, actionHandler);

            elseContainer.addView(item.getView());
            item.setCallback(dataListener);
            timeoutAction = timeoutAction.getOutput();
        }

        if (waitActivity.timeoutMillis == -1) {
            AndroidUtils.setVisibilitySafe(otherwiseBorder, View.GONE);
            AndroidUtils.setVisibilitySafe(elseContainer, View.GONE);
        }

        // The border color uses level 0 until setIndex supplies the real depth.
        rootView.setLeftBorderColor(TaskUtils.getColor(0));
    }

    /**
     * Removes a child on request. item is the child's view and data is its WorkflowActivity.
     */
    DataCallback dataListener = new DataCallback() {
        @Override
        public void onData(Object item, Object data) {
            if (TaskUtils.isTaskEnabled(workflow)) {
                ToastUtils.show(StringResources.can_not_modify_running_process, Toast.LENGTH_LONG);
                return;
            }

            WorkflowActivity action = (WorkflowActivity) data;
            // The id is read before detach so it can still be passed to onPositionChanged
            // afterwards.
            int actionId = action.getActivityId();
            action.detach();
            workflow.activityAttached = true;

            View v = (View) item;
            // Both containers are tried, since the view may sit in either branch.
            ifContainer.removeView(v);
            elseContainer.removeView(v);

            actionHandler.onPositionChanged(actionId);
        }
    };

    @Override
    public void recycle() {
        // Refreshes this block's summary and timeout labels, then asks each existing child in both
        // branches to refresh.
        WfData data = buildSummaryText();
        ifOperand1.setData(data, ResourceUtil.getString(StringResources.set_condition_hint));

        Text text = new Text(waitActivity.timeoutMillis + "  " + ResourceUtil.getString(StringResources.time_unit_seconds));
        ifOtherwiseCondition.setData(text, null);

        for (int i = 0; i < ifContainer.getChildCount(); i++) {
            ActionItem item = (ActionItem) ifContainer.getChildAt(i).getTag();
            item.recycle();
        }

        for (int i = 0; i < elseContainer.getChildCount(); i++) {
            ActionItem item = (ActionItem) elseContainer.getChildAt(i).getTag();
            item.recycle();
        }
    }

    @Override
    public void setIndex(int index) {
        if (ifHeader != null) {
            // The header number comes from the activity id, not from index.
            ifHeader.setSeqNumber(waitActivity.getActivityId());
        }

        for (int i = 0; i < ifContainer.getChildCount(); i++) {
            ActionItem item = (ActionItem) ifContainer.getChildAt(i).getTag();
            // Children are one level deeper than this block, and their callbacks are reset to
            // dataListener.
            item.setIndex(index + 1);
            item.setCallback(dataListener);
        }

        for (int i = 0; i < elseContainer.getChildCount(); i++) {
            ActionItem item = (ActionItem) elseContainer.getChildAt(i).getTag();
            item.setIndex(index + 1);
            item.setCallback(dataListener);
        }

        // The depth is stored in the inherited flags field, and the left border color is chosen by
        // it.
        flags = index;
        rootView.setLeftBorderColor(TaskUtils.getColor(index));

        // nested blocks are only indented up to level 12
        int margin = index < 12 ? StoragePaths.dividerSize : 0;
        LinearLayout.LayoutParams rootLp = (LinearLayout.LayoutParams) rootView.getLayoutParams();
        if (rootLp.leftMargin != margin) {
            rootLp.leftMargin = margin;
            rootView.setLayoutParams(rootLp);
        }

        LinearLayout.LayoutParams childLp = (LinearLayout.LayoutParams) ifContainer.getLayoutParams();
        if (childLp.leftMargin != margin / 2) {
            childLp.leftMargin = margin / 2;
            ifContainer.setLayoutParams(childLp);
        }

        LinearLayout.LayoutParams childLp2 = (LinearLayout.LayoutParams) elseContainer.getLayoutParams();
        if (childLp2.leftMargin != margin / 2) {
            childLp2.leftMargin = margin / 2;
            elseContainer.setLayoutParams(childLp2);
        }
    }

    @Override
    public void setParent(ActionItem v) {
        // Only the parent reference changes here; findItems copies it into each BlockInfo it
        // builds.
        parent = v;
    }
}
