/*
 * Renders a repeat-count block (a RepeatTask) inside a layout that also holds if/else parts. It
 * hides the else section, the operator and the second operand, so only the count operand and one
 * child list stay visible. bind wires the views, the header handlers and the count editor. It then
 * walks the task's child linked list (child, then getOutput) and builds one nested ActionItem per
 * child inside childContainer. All those children share removeCallback, and every edit changes a
 * field on the RepeatTask and sets workflow.activityAttached, while setIndex, recycle and
 * findItems recurse through the children.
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

import java.util.ArrayList;
import java.util.List;

import app.picker2.ActionItem;
import app.picker2.ActionListener;
import app.picker2.BlockInfo;
import app.util2.AndroidUtils;
import app.util2.ImageUtils;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ToastUtils;
import app.util2.ViewDimens;
import app.workflow2.RepeatTask;
import app.model.FloatWindowManager;
import workflow.TaskUtils;
import workflow2.WfData;
import workflow2.Workflow;
import workflow2.WorkflowActivity;
import com.galnono.android.galnono.fvvideoplayer.R;

public class IfBlockView2 extends ActionItem {
    BorderLinearLayout headerBorder;
    BorderLinearLayout root;
    ActionItem parentBlock;
    LinearLayout childContainer;
    WfActivityHeader header;
    View disableMask;
    WfDataUI operandView;
    RepeatTask ifAction;
    Workflow workflow;
    ActionListener actionListener;
    /**
     * Views whose visibility follows ifAction.expanded: all are shown when expanded and all hidden
     * when collapsed, both at bind time and on every expand toggle.
     */
    int[] operandIds = new int[]{R.id.wf_if_operand_container, R.id.wf_if_container, R.id.wf_else_frame_container};

    /**
     * Shared with every child item, so deleting a child's header lands here, with v as the child's
     * root view and action as its WorkflowActivity. While the workflow is running the delete is
     * refused with a toast. Otherwise the activity id is read before detach, so the listener is
     * told which position changed once the view is gone.
     */
    DataCallback removeCallback = new DataCallback() {
        @Override
        public void onData(final Object v, final Object action) {
            if (TaskUtils.isTaskEnabled(workflow)) {
                ToastUtils.show(StringResources.can_not_modify_running_process, Toast.LENGTH_LONG);
                return;
            }

            WorkflowActivity at = (WorkflowActivity) action;
            int index = at.getActivityId();
            at.detach();
            workflow.activityAttached = true;
            childContainer.removeView((View) v);
            actionListener.onPositionChanged(index);
        }
    };


    @Override
    public void setEditable(boolean editable) {
        // Editable mode reserves a right margin of dividerSize; layout params are reapplied only
        // when the value actually changes.
        int margin;
        if (editable) {
            margin = StoragePaths.dividerSize;
        } else {
            margin = 0;
        }

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) root.getLayoutParams();
        if (lp.rightMargin != margin) {
            lp.rightMargin = margin;
            root.setLayoutParams(lp);
        }

        for (int i = 0; i < childContainer.getChildCount(); i++) {
            ActionItem c = (ActionItem) childContainer.getChildAt(i).getTag();
            c.setEditable(false);
        }

    }

    @Override
    public WorkflowActivity getActivity() {
        return ifAction;
    }

    /**
     * Flattens this block and, when expanded, its descendants into BlockInfo entries, header
     * first. The header's screen top, height and half height describe its area; an expanded block
     * also offers childContainer as beforeParent with nextArg 1.
     */
    @Override
    public List<BlockInfo> findItems(int position, int depth) {
        List<BlockInfo> ret = new ArrayList<>();
        BlockInfo info = new BlockInfo();
        int[] loc = new int[2];
        header.getLocationOnScreen(loc);
        info.size = header.getHeight();
        info.top = loc[1];
        info.anchor = root;
        info.item = this;
        info.parentItem = parentBlock;
        info.halfHeight = header.getHeight() / 2;
        if (ifAction.expanded) {
            info.nextArg = 1;
            info.beforeParent = childContainer;
        }
        info.index = position;
        info.order = depth;
        ret.add(info);
        // Walks the child linked list and the container's views in step, so view c must belong to
        // the c-th child. Each child is queried at depth + 2, e.g. children of a depth-0 block
        // report order 2 and their own children order 4.
        if(ifAction.expanded) {
            WorkflowActivity a = ifAction.child;
            int c = 0;
            while (a != null) {
                ActionItem item = (ActionItem) childContainer.getChildAt(c).getTag();
                List<BlockInfo> list = item.findItems(c, depth + 2);
                ret.addAll(list);
                a = a.getOutput();
                c++;
            }
        }
        return ret;
    }

    @Override
    public DataCallback getCallback() {
        return removeCallback;
    }

    @Override
    public View getView() {
        return root;
    }

    @Override
    public void bind(final View v, final Workflow w, final WorkflowActivity action, ActionItem parent, ActionListener l) {
        // Fields are assigned first because recycle, the child loop and the listeners below all
        // read them.
        workflow = w;
        ifAction = (RepeatTask) action;
        root = (BorderLinearLayout) v;
        parentBlock = parent;
        actionListener = l;
        childContainer = root.findViewById(R.id.wf_if_container);
        // Only the if branch of the shared layout is used; the else container, else header,
        // operator and second operand stay hidden.
        View elseContainer = root.findViewById(R.id.wf_else_container);
        elseContainer.setVisibility(View.GONE);

        header = root.findViewById(R.id.wf_if_header);
        View elseHeader = root.findViewById(R.id.wf_if_otherwise_header);
        elseHeader.setVisibility(View.GONE);

        disableMask = root.findViewById(R.id.wf_if_disable_mask);
        operandView = root.findViewById(R.id.wf_if_operand1);
        View opView = root.findViewById(R.id.wf_if_op);
        opView.setVisibility(View.GONE);
        View operand2View = root.findViewById(R.id.wf_if_operand2);
        operand2View.setVisibility(View.GONE);

        operandView.setPadding(ViewDimens.dpToPx(48), operandView.getPaddingTop(), operandView.getPaddingRight(), operandView.getPaddingBottom());
        operandView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Editing the count is refused while the workflow runs, the same check as for
                // deletion.
                if (TaskUtils.isTaskEnabled(workflow)) {
                    ToastUtils.show(StringResources.can_not_modify_running_process, Toast.LENGTH_LONG);
                    return;
                }

                // The editor gets indices {2, 11, 10} with the label shown and editing allowed; a
                // null result leaves arg and the display unchanged.
                WorkflowActivity.ActivityArg arg = new WorkflowActivity.ActivityArg();
                arg.indices = new int[]{2, 11, 10};
                arg.showLabel = true;
                arg.editable = true;

                actionListener.onRun(ResourceUtil.getString(StringResources.times), null, ifAction, arg, new DataCallback() {
                    @Override
                    public void onData(final Object dummy, final Object data) {
                        if (data == null) {
                            return;
                        }
                        // The returned WfData replaces the count argument, and the operand view is
                        // redrawn from it under the times label.
                        ifAction.arg = (WfData) data;
                        workflow.activityAttached = true;
                        operandView.setData(ifAction.arg, ResourceUtil.getString(StringResources.times));
                    }
                });
            }
        });

        headerBorder = root.findViewById(R.id.wf_if_header_border);
        View elseHeaderBorder = root.findViewById(R.id.wf_if_otherwise_border);
        elseHeaderBorder.setVisibility(View.GONE);

        headerBorder.setBorder(ResourceUtil.getColor2(R.color.wf_action_border), 0);

        WorkflowActivity.Thumbnail t = ifAction.getThumbnail();
        // The header shows the thumbnail title, size, icon, activity id and the current disabled
        // and expanded states; the listener passed here opens a dialog with the action's label and
        // format.
        header.bindAction(t.title, t.size, t.thumbnail, ifAction.getActivityId(), t.x, false, ifAction.disabled, ifAction.expanded, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TaskUtils.showMessageDialog(action.getLabel(), action.getFormat(), FloatWindowManager.getUICreatorOf(header));
            }
        });
        header.setOnDelListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delete goes to whatever callback the parent installed via setCallback; with none
                // set, the tap does nothing.
                if (callback != null) {
                    callback.onData(root, ifAction);
                }
            }
        });
        header.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press snapshots the header as a bitmap for the listener; returning false
                // leaves the event unconsumed.
                Bitmap icon = ImageUtils.createViewBitmap(header);
                actionListener.onIconChanged(ifAction, IfBlockView2.this, icon);
                return false;
            }
        });
        header.setDisableListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the disabled flag, flags the workflow, and keeps both the mask and the
                // header toggle in step with the new value.
                ifAction.disabled = !ifAction.disabled;
                workflow.activityAttached = true;
                disableMask.setVisibility(ifAction.disabled ? View.VISIBLE : View.GONE);
                header.setDisableEnabled(ifAction.disabled);
            }
        });
        // Initial mask visibility mirrors the stored flag, so a rebound view matches the task
        // state.
        disableMask.setVisibility(ifAction.disabled ? View.VISIBLE : View.GONE);
        header.setExpandListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same pattern as disable: flip expanded, flag the workflow, then show or hide all
                // operandIds containers and update the header toggle.
                ifAction.expanded = !ifAction.expanded;
                workflow.activityAttached = true;
                AndroidUtils.setVisibilityOfViews(root, operandIds, ifAction.expanded ? View.VISIBLE : View.GONE);
                header.setExpandEnabled(ifAction.expanded);
            }
        });
        AndroidUtils.setVisibilityOfViews(root, operandIds, ifAction.expanded ? View.VISIBLE : View.GONE);

        // Refreshes the count operand from ifAction.arg; this needs operandView and ifAction
        // already set and runs before the children are added.
        recycle();
        WorkflowActivity child = ifAction.child;
        // One ActionItem per child in linked-list order, each given removeCallback so its deletion
        // goes through this block; an empty child list leaves the container empty.
        while (child != null) {
            ActionItem item = ActionItem.create(childContainer, w, child, this, actionListener);
            childContainer.addView(item.getView());
            item.setCallback(removeCallback);
            child = child.getOutput();
        }
        // The border starts with the color for level 0; setIndex later recolors it for the real
        // depth.
        root.setLeftBorderColor(TaskUtils.getColor(0));

    }

    @Override
    public void recycle() {
        // Updates this block's count display, then recurses so every nested item refreshes too.
        operandView.setData(ifAction.arg, ResourceUtil.getString(StringResources.times));
        for (int i = 0; i < childContainer.getChildCount(); i++) {
            ActionItem c = (ActionItem) childContainer.getChildAt(i).getTag();
            c.recycle();
        }
    }


    /**
     * position acts as the nesting depth: children receive position + 1 and have removeCallback
     * reattached, the depth is stored in flags, and the border color is picked by depth.
     */
    @Override
    public void setIndex(int position) {
        if (header != null)
            header.setSeqNumber(ifAction.getActivityId());
        int margin = 0;
        for (int i = 0; i < childContainer.getChildCount(); i++) {
            ActionItem c = (ActionItem) childContainer.getChildAt(i).getTag();
            c.setIndex(position + 1);
            c.setCallback(removeCallback);
        }

        flags = position;
        root.setLeftBorderColor(TaskUtils.getColor(position));
        // Blocks nested 12 or more levels deep get no further indentation
        if (position < 12) {
            margin = StoragePaths.dividerSize;
        }

        // Worked example: with dividerSize 8 and depth 3, root gets left margin 8 and
        // childContainer 4 by integer halving; at depth 12 both drop to 0.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) root.getLayoutParams();
        if (lp.leftMargin != margin) {
            lp.leftMargin = margin;
            root.setLayoutParams(lp);

        }

        lp = (LinearLayout.LayoutParams) childContainer.getLayoutParams();
        if (lp.leftMargin != margin / 2) {
            lp.leftMargin = margin / 2;
            childContainer.setLayoutParams(lp);
        }

    }

    /**
     * Only replaces the reference reported as parentItem by findItems; no views are moved.
     */
    @Override
    public void setParent(ActionItem parent) {
        parentBlock = parent;
    }
}
