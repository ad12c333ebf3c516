/*
 * Builds and maintains the editor view of a switch step (a BranchTask). The view has a header, an
 * operand value, one block per branch with its match value and chain of child steps, and an
 * optional default block. Five parallel lists (branchViews, branchHeaders, branchDataViews,
 * branchItems, defaultItems) are kept in the same order as the task's branchActivities, branchArgs
 * and branchDisabled lists, and adds, deletes and moves edit them at one position and then
 * renumber indices and header tags. bind() must run first: it sets every field, wires the
 * listeners and ends in rebuildBranches(). selectedIndex switches findItems() between step-level
 * drop slots and whole-branch slots, the latter moved through BranchItem's detach() and
 * insertBefore()/insertNext().
 */
package app.autotask.switchui;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.Toast;

import callback.DataCallback;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.autotasks.ui.WfActivityHeader;
import com.galnono.android.autotasks.ui.WfDataUI;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.fooclasses.BorderLinearLayout;
import com.galnono.android.fooclasses.FVScrollView;

import java.util.ArrayList;
import java.util.List;

import app.util2.AndroidUtils;
import app.util2.ImageUtils;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ToastUtils;

import app.theme.ThemeLayoutInflater;

import app.picker2.ActionItem;
import app.picker2.ActionListener;
import app.picker2.BlockInfo;

import app.workflow2.BranchTask;
import workflow2.WfData;
import workflow2.Workflow;
import workflow2.WorkflowActivity;

import app.model.FloatWindowManager;

import app.workflow3.Event;
import app.workflow3.EventEntry;
import app.workflow3.ProcessInstance;

import workflow.TaskUtils;
import com.galnono.android.galnono.fvvideoplayer.R;

public class SwitchActionUI extends ActionItem{
    /**
     * Holds what detach() lifts out for one branch: its three entries taken from the task lists
     * and its entries copied from the owner's five view lists, so insertBefore()/insertNext() can
     * place them at a new position.
     */
    public static class StashedBranch {
        public WorkflowActivity action;
        public WfData data;
        public WfActivityHeader header;
        public LinearLayout container;
        public WfDataUI dataView;
        public BranchItem item;
        public DefaultBranchItem branchItem;
        public boolean disabled;
        /**
         * Set only by detach(); reset() re-adds the data entries only when it is true.
         */
        public boolean detached = false;
    }

    /**
     * Represents one whole branch as a WorkflowActivity so it can be moved like a step. index is
     * its current position in every parallel list, and switchData and owner must be set before any
     * move method runs; createBranchView() sets all three.
     */
    public static class BranchItem extends WorkflowActivity {

        public int index = -1;
        public BranchTask switchData = null;
        public SwitchActionUI owner = null;
        StashedBranch stash = new StashedBranch();


        public BranchItem(int order) {
            super(order, 25);
        }

        /**
         * A branch has no thumbnail, controller, arguments or sub-items of its own, so these
         * overrides return null or do nothing.
         */
        @Override
        protected WorkflowActivity.Thumbnail createCache() {
            return null;
        }

        @Override
        public EventEntry createController(ProcessInstance process, Event event) {
            return null;
        }

        @Override
        public void setArg(int argIndex, WfData data) {

        }

        @Override
        public WfData createArg(int argIndex) {
            return null;
        }

        @Override
        public List getSubItems() {
            return null;
        }


        /**
         * Puts the stashed task entries back at the old index, undoing detach(); the view lists
         * were only copied from, so they need nothing here.
         */
        @Override
        public void reset() {
            if (stash.detached) {
                switchData.branchActivities.add(index, stash.action);
                switchData.branchArgs.add(index, stash.data);
                switchData.branchDisabled.add(index, stash.disabled);
            }
        }

        /**
         * Removes this branch's action chain, value and disabled flag from the task lists into the
         * stash, while the matching view objects are only copied; insertBefore()/insertNext()
         * remove those later. The boolean cast unboxes the stored Boolean.
         */
        @Override
        public void detach() {
            stash.action = (WorkflowActivity) switchData.branchActivities.remove(index);
            stash.data = (WfData) switchData.branchArgs.remove(index);
            stash.disabled = (boolean) switchData.branchDisabled.remove(index);

            stash.header = (WfActivityHeader) owner.branchHeaders.get(index);
            stash.container = (LinearLayout) owner.branchViews.get(index);
            stash.dataView = (WfDataUI) owner.branchDataViews.get(index);
            stash.item = (BranchItem) owner.branchItems.get(index);
            stash.branchItem = (DefaultBranchItem) owner.defaultItems.get(index);
            stash.detached = true;
        }

        /**
         * Called on the target branch with the dragged branch as other; anything that is not a
         * BranchItem is ignored.
         */
        @Override
        public void insertBefore(WorkflowActivity other, Object arg) {
            if (!(other instanceof BranchItem)) return;
            BranchItem otherItem = (BranchItem) other;

            // detach() has already taken the dragged branch out of the data lists, so if it sat
            // before this one, this branch's data position is one lower. Example: moving branch
            // 1 before branch 3 puts the data back at 2, and the view lists, after removing index
            // 1, also take it at 2.
            int insertIndex = otherItem.index < index ? index-1 : index;
            switchData.branchActivities.add(insertIndex, otherItem.stash.action);
            switchData.branchArgs.add(insertIndex, otherItem.stash.data);
            switchData.branchDisabled.add(insertIndex, otherItem.stash.disabled);

            // The view lists still hold the dragged branch at its old index, so it is taken out
            // there and re-added at insertIndex.
            owner.branchHeaders.remove(otherItem.index);
            owner.branchViews.remove(otherItem.index);
            owner.branchDataViews.remove(otherItem.index);
            owner.branchItems.remove(otherItem.index);
            owner.defaultItems.remove(otherItem.index);

            owner.branchHeaders.add(insertIndex, otherItem.stash.header);
            owner.branchViews.add(insertIndex, otherItem.stash.container);
            owner.branchDataViews.add(insertIndex, otherItem.stash.dataView);
            owner.branchItems.add(insertIndex, otherItem.stash.item);
            owner.defaultItems.add(insertIndex, otherItem.stash.branchItem);

            // Renumbers every BranchItem, DefaultBranchItem and header tag to match the new order.
            owner.updateBranchIndices();
        }

        /**
         * Places the dragged branch right after this one. Example: moving branch 1 after branch 3
         * gives insertIndex 2 and position 3, just after branch 3, which detach() shifted to 2;
         * moving branch 3 after branch 1 gives 1 and position 2. Dropping a branch after itself
         * gives index-1+1, its old position.
         */
        @Override
        public void insertNext(WorkflowActivity other, Object arg) {
            if (!(other instanceof BranchItem)) return;
            BranchItem otherItem = (BranchItem) other;

            int insertIndex = otherItem.index <= index ? index-1 : index;
            switchData.branchActivities.add(insertIndex+1, otherItem.stash.action);
            switchData.branchArgs.add(insertIndex+1, otherItem.stash.data);
            switchData.branchDisabled.add(insertIndex+1, otherItem.stash.disabled);

            owner.branchHeaders.remove(otherItem.index);
            owner.branchViews.remove(otherItem.index);
            owner.branchDataViews.remove(otherItem.index);
            owner.branchItems.remove(otherItem.index);
            owner.defaultItems.remove(otherItem.index);

            owner.branchHeaders.add(insertIndex+1, otherItem.stash.header);
            owner.branchViews.add(insertIndex+1, otherItem.stash.container);
            owner.branchDataViews.add(insertIndex+1, otherItem.stash.dataView);
            owner.branchItems.add(insertIndex+1, otherItem.stash.item);
            owner.defaultItems.add(insertIndex+1, otherItem.stash.branchItem);

            owner.updateBranchIndices();
        }
    }

    /**
     * ActionItem for one branch, passed as the item of whole-branch drop slots and of a branch
     * drag; it resolves its view and activity through owner's lists at index, so the owner's
     * renumbering must keep index current.
     */
    public static class DefaultBranchItem extends ActionItem {

        public int index = NO_INDEX;
        public BranchTask switchData;
        public SwitchActionUI owner;

        public DefaultBranchItem(int index) {
            this.index = index;
        }

        @Override
        public void setEditable(boolean editable) {

        }

        @Override
        public void bind(View v, Workflow editor, WorkflowActivity action, ActionItem parent, ActionListener onChildListener) {
            // Takes the owner and task from parent only; view and action are ignored, so
            // createBranchView() passes null for both.
            this.owner = (SwitchActionUI) parent;
            this.switchData = (BranchTask) this.owner.getActivity();
        }

        @Override
        public View getView() {
            // Logs each call at error level under the tag EEE, then returns the branch's outer
            // layout.
            LogUtil.logError("EEE", "branchUI getView: "+index);
            return (View) owner.branchViews.get(index);
        }

        @Override
        public WorkflowActivity getActivity() {
            return (WorkflowActivity) owner.branchItems.get(index);
        }

        /**
         * Ending a drag clears the owner's selectedIndex, so findItems() goes back to step-level
         * slots.
         */
        @Override
        public void reset() {
            owner.selectedIndex = -1;
        }

        @Override
        public List findItems(int top, int scrollY) {
            return null;
        }

        @Override
        public void recycle() {

        }

        @Override
        public void setIndex(int index) {

        }

        @Override
        public void setParent(ActionItem parent) {

        }
    }

    /**
     * Means no selected branch in selectedIndex, and in BlockInfo.nextArg marks the default block
     * rather than a numbered branch.
     */
    public static final int NO_INDEX = -1;

    ActionListener actionHandler;
    WfActivityHeader header;
    Workflow editor;
    BorderLinearLayout rootLayout;
    BorderLinearLayout headerBorder;
    BranchTask switchData;
    WfDataUI operandView;
    LinearLayout branchesContainer;
    LinearLayout defaultContainer;
    WfActivityHeader defaultHeader;
    BorderLinearLayout defaultBorder;
    ActionItem parent;

    /**
     * Per-branch lists, all in branch order and as long as the task's branchActivities: outer
     * layouts, headers, value views, and each branch's BranchItem and DefaultBranchItem.
     */
    List branchViews = new ArrayList();
    List branchHeaders = new ArrayList();
    List branchDataViews = new ArrayList();
    List branchItems = new ArrayList();
    List defaultItems = new ArrayList();
    /**
     * Views shown or hidden together by the expand toggle; the default frame is among them, so it
     * is hidden again after each toggle when showDefaultUi is false.
     */
    int[] expandableIds = new int[]{R.id.wf_sw_operand, R.id.wf_branches_container, R.id.wf_sw_default_frame_container};

    /**
     * Resets each BranchItem's and DefaultBranchItem's index and each header tag to its list
     * position; it walks branchHeaders, so the five lists must be equal in length.
     */
    private void updateBranchIndices() {
        for (int i=0; i < branchHeaders.size(); i++) {
            ((BranchItem)branchItems.get(i)).index = i;
            ((DefaultBranchItem)defaultItems.get(i)).index = i;
            ((WfActivityHeader)branchHeaders.get(i)).setTag(i);
        }
    }
    
    /**
     * Given to every child step item in the branches and the default block; when a child asks to
     * be removed it unlinks the activity, drops its view and reports the position, unless the task
     * is running.
     */
    DataCallback changeListener = new DataCallback() {

        @Override
        public void onData(Object view, Object action) {
            if (TaskUtils.isTaskEnabled(editor)) {
                ToastUtils.show(StringResources.can_not_modify_running_process, Toast.LENGTH_LONG);
                return;
            }

            WorkflowActivity action2 = (WorkflowActivity) action;
            // The id is read before detach() runs and is what onPositionChanged() receives.
            int pos = action2.getActivityId();
            action2.detach();
            editor.localModified = true;
            AndroidUtils.removeFromParent((View) view);
            actionHandler.onPositionChanged(pos);
        }
    };
    @Override
    public void setEditable(boolean editable) {

    }

    /**
     * Overlays shown while the whole switch, or only its default block, is disabled.
     */
    View disableMask, defDisableMask;
    @Override
    public void bind(View view, Workflow editor, WorkflowActivity action, ActionItem parent, ActionListener actionHandler) {
        this.editor = editor;
        this.switchData = (BranchTask) action;
        this.rootLayout = (BorderLinearLayout) view;
        this.parent = parent;
        this.actionHandler = actionHandler;

        int borderColor = ResourceUtil.getColor2(R.color.wf_action_border);
        header = (WfActivityHeader) view.findViewById(R.id.wf_sw_header);
        operandView = (WfDataUI) view.findViewById(R.id.wf_sw_operand);
        headerBorder = (BorderLinearLayout) view.findViewById(R.id.wf_sw_header_border);
        headerBorder.setBorder(borderColor, 0);
        operandView.setBorder(borderColor, 0);
        operandView.setData(switchData.switchArg, ResourceUtil.getString(StringResources.data));

        this.defaultContainer = rootLayout.findViewById(R.id.wf_sw_default_container);
        defaultHeader = rootLayout.findViewById(R.id.wf_sw_default_header);

        defaultBorder = rootLayout.findViewById(R.id.wf_sw_default_border);
        defaultBorder.setBorder(borderColor, 0);
        defDisableMask = rootLayout.findViewById(R.id.wf_sw_def_disable_mask);

        disableMask = rootLayout.findViewById(R.id.wf_sw_disable_mask);
        // The default block starts hidden unless the task already has one.
        if (!switchData.showDefaultUi)
            rootLayout.findViewById(R.id.wf_sw_default_frame_container).setVisibility(View.GONE);

        WorkflowActivity.Thumbnail thumbnail = switchData.getThumbnail();

        // A click on the header's main area shows the step's label and format in a message dialog.
        header.bindAction(thumbnail.title, thumbnail.size, thumbnail.thumbnail, switchData.getActivityId(), thumbnail.x,
                false, switchData.disabled, switchData.expanded,
                new OnClickListener() {
                @Override
                public void onClick(View v) {
                    TaskUtils.showMessageDialog(action.getLabel(), action.getFormat(), FloatWindowManager.getUICreatorOf(header));
                }
        });

        // Deleting the whole switch is handed to the callback set on this item, with the root view
        // and the task.
        header.setOnDelListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onData(view, switchData);
            }
        });

        // Add inserts a new first branch, or, while no default block exists, first offers a choice
        // between that and enabling the default block.
        header.setAddVisible(true);
        header.setParamAddListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!switchData.showDefaultUi) {

                    ChoiceDialog dlg = new ChoiceDialog(FooApp.context, FloatWindowManager.getUICreatorOf(header));
                    ArrayList<String> options = new ArrayList<>();
                    options.add(ResourceUtil.getString(StringResources.action_new)+
                            StoragePaths.separator+ResourceUtil.getString(StringResources.branch));

                    options.add(ResourceUtil.getString(StringResources.setting_default)+
                            StoragePaths.separator +ResourceUtil.getString(StringResources.branch));
                    // which is 0 for a new branch and 1 for the default block, matching the order
                    // the options were added.
                    dlg.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                // The task lists get a null action, null value and false disabled
                                // flag at 0 before createBranchView(0) runs, since it reads
                                // branchDisabled.get(0); it then shifts the view lists and
                                // renumbers.
                                switchData.branchArgs.add(0, null);
                                switchData.branchActivities.add(0, null);
                                switchData.branchDisabled.add(0, false);

                                BorderLinearLayout branchView = createBranchView(0, null, null);
                                branchesContainer.addView(branchView, 0);

                            } else if (which == 1) {
                                switchData.showDefaultUi = true;
                                rootLayout.findViewById(R.id.wf_sw_default_frame_container).setVisibility(View.VISIBLE);
                                // The default block starts with no steps.
                                switchData.defaultActivity = null;
                                // Scrolls the nearest FVScrollView ancestor by the gap between the
                                // default header's and the switch header's window y, posted to the
                                // main handler instead of run straight after the visibility
                                // change. Example: default header at 900 and switch header at 300
                                // scroll by 600.
                                FooApp.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        int defaultHeaderTop = 0;
                                        int [] location = new int[2];
                                        defaultHeader.getLocationInWindow(location);
                                        defaultHeaderTop = location[1];
                                        header.getLocationInWindow(location);
                                        ViewParent scroll = defaultHeader.getParent();
                                        while (scroll != null) {
                                            if (scroll instanceof FVScrollView) {
                                                break;
                                            }
                                            scroll = scroll.getParent();
                                        }
                                        // With no FVScrollView ancestor nothing scrolls.
                                        if (scroll != null) {
                                            ((FVScrollView)scroll).smoothScrollBy(0, defaultHeaderTop - location[1]);
                                        }
                                    }
                                });

                            }

                            dlg.dismiss();
                        }
                    });
                    dlg.setShowRadio(false);
                    dlg.show();

                    return;
                }

                // With a default block already present, Add goes straight to a new first branch by
                // the same steps as choice 0.
                switchData.branchArgs.add(0, null);
                switchData.branchActivities.add(0, null);
                switchData.branchDisabled.add(0, false);

                BorderLinearLayout branchView = createBranchView(0, null, null);
                branchesContainer.addView(branchView, 0);
            }
        });
        // A long press on the switch header passes a bitmap of the header and this item to
        // actionHandler; returning false leaves the event unconsumed.
        header.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Bitmap bmp = ImageUtils.createViewBitmap(header);
                actionHandler.onIconChanged(switchData, SwitchActionUI.this, bmp);
                return false;
            }
        });
        // Toggles the whole switch's disabled flag and its overlay.
        header.setDisableListener(new OnClickListener() {
           @Override
           public void onClick(View v) {
               switchData.disabled = !switchData.disabled;
               editor.localModified = true;
               disableMask.setVisibility(switchData.disabled ? View.VISIBLE : View.GONE);
               header.setDisableEnabled(switchData.disabled);
           }
        });
        disableMask.setVisibility(switchData.disabled ? View.VISIBLE : View.GONE);
        // Shows or hides all expandableIds, then hides the default frame again when there is no
        // default block.
        header.setExpandListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchData.expanded = !switchData.expanded;
                editor.localModified = true;
                AndroidUtils.setVisibilityOfViews(rootLayout, expandableIds, switchData.expanded ? View.VISIBLE : View.GONE);
                if (!switchData.showDefaultUi)
                    rootLayout.findViewById(R.id.wf_sw_default_frame_container).setVisibility(View.GONE);
                header.setExpandEnabled(switchData.expanded);
            }
        });

        AndroidUtils.setVisibilityOfViews(rootLayout, expandableIds, switchData.expanded ? View.VISIBLE : View.GONE);
        if (!switchData.showDefaultUi)
            rootLayout.findViewById(R.id.wf_sw_default_frame_container).setVisibility(View.GONE);

        // The default header reuses the switch thumbnail's size and its bitmap, or thumbnail when
        // bitmap is null, with id 0 and no click action.
        defaultHeader.bindAction(
                ResourceUtil.getString(StringResources.setting_default)+
                        StoragePaths.separator + ResourceUtil.getString(StringResources.branch),
                thumbnail.size,
                thumbnail.bitmap == null ? thumbnail.thumbnail : thumbnail.bitmap,
                0, thumbnail.x, false, switchData.defaultDisabled, true, null
        );
        defaultHeader.disable();

        // Removing the default block hides it, passes each of its steps to the callback and clears
        // its state.
        defaultHeader.setOnDelListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchData.showDefaultUi = false;
                rootLayout.findViewById(R.id.wf_sw_default_frame_container).setVisibility(View.GONE);
                defaultContainer.removeAllViews();
                // Each step's successor is read before the callback, which may unlink the step; if
                // defaultActivity was not already moved on, it is set here, so the loop reaches
                // the chain's end. Example: chain A then B: A goes, defaultActivity becomes B, B
                // goes, null ends the loop.
                while (switchData.defaultActivity != null) {
                    WorkflowActivity defaultItem = switchData.defaultActivity;
                    WorkflowActivity next = defaultItem.getOutput();
                    if (callback != null) callback.onData(null, defaultItem);
                    if (switchData.defaultActivity != next) {
                        switchData.defaultActivity = next;
                    }
                }

                switchData.defaultActivity = null;
                // A later default block starts enabled.
                switchData.defaultDisabled = false;
                editor.localModified = true;
            }
        });
        // Toggles only the default block's disabled flag and overlay.
        defaultHeader.setDisableListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchData.defaultDisabled = !switchData.defaultDisabled;
                editor.localModified = true;
                defDisableMask.setVisibility(switchData.defaultDisabled ? View.VISIBLE : View.GONE);
                defaultHeader.setDisableEnabled(switchData.defaultDisabled);
            }
        });
        defDisableMask.setVisibility(switchData.defaultDisabled ? View.VISIBLE : View.GONE);
        defaultHeader.setBorderColor(ResourceUtil.getColor2(R.color.wf_action_border));

        // Builds one item per step in the default chain by following getOutput() links from
        // defaultActivity, each wired to changeListener.
        WorkflowActivity defaultItem = switchData.defaultActivity;
        while (defaultItem != null) {
            ActionItem childItem = ActionItem.create(defaultContainer, editor, defaultItem, this, actionHandler);
            defaultContainer.addView(childItem.getView());
            childItem.setCallback(changeListener);

            defaultItem = defaultItem.getOutput();
        }

        // Tapping the operand opens the value editor through onRun with a fixed argument; the
        // chosen WfData replaces switchArg and is shown.
        operandView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TaskUtils.isTaskEnabled(editor)) {
                    ToastUtils.show(StringResources.can_not_modify_running_process, Toast.LENGTH_LONG);
                    return;
                }

                WorkflowActivity.ActivityArg arg = new WorkflowActivity.ActivityArg();
                arg.fixed = true;
                actionHandler.onRun("", switchData.switchArg, switchData, arg, new DataCallback() {

                    @Override
                    public void onData(Object view, Object data) {
                        switchData.switchArg = (WfData)data;
                        operandView.setData(switchData.switchArg, ResourceUtil.getString(StringResources.data));
                        editor.localModified = true;
                    }
                });
            }
        });
        // Looked up just before rebuildBranches(), which clears and fills it.
        branchesContainer = (LinearLayout) rootLayout.findViewById(R.id.wf_branches_container);

        rebuildBranches();

    }


    /**
     * Position of the branch picked by branchLongClickListener; while set and in range,
     * findItems() reports whole-branch slots instead of step slots.
     */
    int selectedIndex = NO_INDEX;

    @Override
    public WorkflowActivity getActivity() {
        return switchData;
    }

    @Override
    public View getView() {
        return rootLayout;
    }

    @Override
    public void setParent(ActionItem parent) {
        this.parent = parent;
    }

    /**
     * Ending a drag returns findItems() to step-level slots.
     */
    @Override
    public void reset() {
        selectedIndex = NO_INDEX;
    }

    /**
     * Lists drop slots for a drag as BlockInfo entries. top and scrollY are stored as the block's
     * index and order; branch and default headers get order scrollY+1, and nested steps are asked
     * with their container position and scrollY+2.
     */
    @Override
    public List findItems(int top, int scrollY) {
        List fl = new ArrayList();
        // Step-level mode: used when no branch is selected, the switch is collapsed, or
        // selectedIndex no longer fits branchItems.
        if (selectedIndex < 0 || (!switchData.expanded) || selectedIndex >= branchItems.size()) {
            final int[] location = new int[2];
            BlockInfo bi = new BlockInfo();
            header.getLocationOnScreen(location);
            bi.item = this;
            bi.parentItem = this.parent;
            bi.size = header.getHeight();
            bi.top = location[1];
            bi.anchor = rootLayout;
            bi.halfHeight = header.getHeight() / 2;

            // When expanded, a drop on the switch header goes before the first step of branch 0;
            // this reads branchViews.get(0), so a branch must exist, and updateBranchTitles()
            // hides the delete button on a lone branch.
            if (switchData.expanded) {
                ViewGroup branchContainer = ((LinearLayout) branchViews.get(0)).findViewById(R.id.wf_sw_item_container);
                bi.beforeParent = branchContainer;
                bi.nextArg = 0;
            }

            bi.index = top;
            bi.order = scrollY;
            fl.add(bi);

            ViewGroup prevContainer = null;
            if (switchData.expanded) {
                for (int i = 0; i < switchData.branchActivities.size(); i++) {
                    WfActivityHeader header1 = (WfActivityHeader) branchHeaders.get(i);
                    LinearLayout branchContainer = ((ViewGroup) branchViews.get(i)).findViewById(R.id.wf_sw_item_container);
                    // Each branch after the first gets a header slot that can take a drop at the
                    // end of the previous branch (afterParent, beforeArg i-1) or at the start of
                    // this one (beforeParent, nextArg i).
                    if (i > 0) {
                        BlockInfo bi2 = new BlockInfo();
                        header1.getLocationOnScreen(location);
                        bi2.size = header1.getHeight();
                        bi2.top = location[1];
                        bi2.order = scrollY + 1;
                        bi2.item = this;
                        bi2.parentItem = this.parent;
                        bi2.halfHeight = header1.getHeight() / 2;

                        bi2.afterParent = prevContainer;
                        bi2.beforeArg = i - 1;
                        bi2.beforeParent = branchContainer;
                        bi2.nextArg = i;
                        fl.add(bi2);
                    }

                    // Walks the chain alongside the container's children, taking each child's
                    // ActionItem from its view tag; this relies on one child view per chained
                    // step, in chain order.
                    WorkflowActivity item = (WorkflowActivity) switchData.branchActivities.get(i);
                    int itemIndex = 0;
                    while (item != null) {
                        ActionItem uiItem = (ActionItem) branchContainer.getChildAt(itemIndex).getTag();
                        List children = uiItem.findItems(itemIndex, scrollY + 2);
                        fl.addAll(children);
                        item = item.getOutput();
                        ++itemIndex;
                    }

                    prevContainer = branchContainer;
                }

                // The default header slot sits between the last branch (beforeArg) and the default
                // block, whose nextArg NO_INDEX marks it as the default.
                if (switchData.showDefaultUi) {
                    BlockInfo bi2 = new BlockInfo();
                    defaultHeader.getLocationOnScreen(location);
                    bi2.size = defaultHeader.getHeight();
                    bi2.top = location[1];
                    bi2.order = scrollY + 1;
                    bi2.item = this;
                    bi2.parentItem = this.parent;
                    bi2.halfHeight = defaultHeader.getHeight() / 2;
                    bi2.afterParent = prevContainer;
                    bi2.beforeArg = branchViews.size() - 1;
                    bi2.beforeParent = defaultContainer;
                    bi2.nextArg = NO_INDEX;

                    fl.add(bi2);

                    WorkflowActivity item = switchData.defaultActivity;
                    int itemIndex = 0;
                    while (item != null) {
                        ActionItem uiItem = (ActionItem) defaultContainer.getChildAt(itemIndex).getTag();
                        List children = uiItem.findItems(itemIndex, scrollY + 2);
                        fl.addAll(children);
                        item = item.getOutput();
                        ++itemIndex;
                    }
                }
            }
            return fl;
        }


        // Branch-level mode after a long press on a branch header: one slot per branch, sized to
        // the whole branch layout but placed at its header, with that branch's DefaultBranchItem
        // as item and index i.
        int [] location = new int[2];
        for (int i=0; i<switchData.branchActivities.size(); i++) {
            WfActivityHeader blockheader = (WfActivityHeader) branchHeaders.get(i);
            ViewGroup container = (ViewGroup) branchViews.get(i);
            BlockInfo bi = new BlockInfo();
            blockheader.getLocationOnScreen(location);
            bi.size = container.getHeight();
            bi.top = location[1];
            bi.order = scrollY + 1;
            bi.item = (ActionItem) defaultItems.get(i);
            bi.anchor = container;
            bi.parentItem = this;
            bi.index = i;
            bi.halfHeight = container.getHeight() / 2;
            fl.add(bi);
        }

        return fl;
    }

    /**
     * Refreshes the operand and each branch's value view from the task, pairing branch views with
     * branchArgs by position, then recycles every child step item.
     */
    @Override
    public void recycle() {
        operandView.setData(switchData.switchArg, ResourceUtil.getString(StringResources.data));
        for (int i=0; i < branchesContainer.getChildCount(); i++) {
            View item = branchesContainer.getChildAt(i);
            WfDataUI dataView = item.findViewById(R.id.wf_sw_item_header_data);
            dataView.setData((WfData) switchData.branchArgs.get(i), ResourceUtil.getString(StringResources.value));
            ViewGroup container = branchesContainer.getChildAt(i).findViewById(R.id.wf_sw_item_container);
            for (int j=0; j < container.getChildCount(); j++) {

                ((ActionItem)container.getChildAt(j).getTag()).recycle();
            }
        }

        for (int j=0; j < defaultContainer.getChildCount(); j++)
            ((ActionItem)defaultContainer.getChildAt(j).getTag()).recycle();
    }

    /**
     * Passes index+1 to every child step and rebinds it to changeListener; index is also kept in
     * flags and picks the left border color. Branch titles (from 1) and header tags (from 0) are
     * rewritten by position.
     */
    @Override
    public void setIndex(int index) {
        if (header != null) header.setSeqNumber(switchData.getActivityId());

        for (int i=0; i<branchesContainer.getChildCount(); i++) {
            LinearLayout blockItemContainer = branchesContainer.getChildAt(i).findViewById(R.id.wf_sw_item_container);
            for (int j=0; j < blockItemContainer.getChildCount(); j++) {
                ActionItem item = (ActionItem) blockItemContainer.getChildAt(j).getTag();
                item.setIndex(index+1);
                item.setCallback(changeListener);
            }

            WfActivityHeader blockHeader = branchesContainer.getChildAt(i).findViewById(R.id.wf_sw_item_header);
            blockHeader.setTitle(ResourceUtil.getString(StringResources.branch)+
                    StoragePaths.separator + (i+1));
            blockHeader.setTag(i);
        }

        for (int j=0; j < defaultContainer.getChildCount(); j++) {
            ActionItem item = (ActionItem) defaultContainer.getChildAt(j).getTag();
            item.setIndex(index+1);
            item.setCallback(changeListener);
        }
        this.flags = index;
        rootLayout.setLeftBorderColor(TaskUtils.getColor(index));


    }

    /**
     * Builds the branch view at index and inserts its header, value view, layout, BranchItem and
     * DefaultBranchItem into the lists there, renumbering all. The task's lists must already hold
     * this branch at index, as branchDisabled.get(index) is read; data and action seed the value
     * view and step chain.
     */
    public BorderLinearLayout createBranchView(int index, WfData data, WorkflowActivity action) {

        BorderLinearLayout branchView = (BorderLinearLayout) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.wf_action_switch_item, null);
        WfActivityHeader itemHeader = branchView.findViewById(R.id.wf_sw_item_header);
        WfDataUI itemData = branchView.findViewById(R.id.wf_sw_item_header_data);
        View itemMask = branchView.findViewById(R.id.wf_sw_item_disable_mask);

        itemData.setData(data, ResourceUtil.getString(StringResources.value));
        itemData.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TaskUtils.isTaskEnabled(editor)) {
                    ToastUtils.show(StringResources.can_not_modify_running_process, Toast.LENGTH_LONG);
                    return;
                }

                // Finds the branch's current position by header identity, since branches can be
                // added, removed or moved after this view was built; does nothing if the header is
                // no longer listed.
                int dataIndex = -1;
                for (int i = 0; i < branchHeaders.size(); i++) {
                    if (itemHeader == branchHeaders.get(i)) {
                        dataIndex = i;
                        break;
                    }
                }

                if (dataIndex == -1) return;

                WorkflowActivity.ActivityArg arg = new WorkflowActivity.ActivityArg();
                arg.fixed = true;
                // The position found at click time is the one the edited value is written to.
                int finalDataIndex = dataIndex;
                actionHandler.onRun(ResourceUtil.getString(StringResources.value), (WfData) switchData.branchArgs.get(dataIndex),
                        switchData, arg, new DataCallback() {

                            @Override
                            public void onData(Object view, Object data) {
                                switchData.branchArgs.set(finalDataIndex, (WfData) data);
                                itemData.setData((WfData) data, ResourceUtil.getString(StringResources.value));
                                editor.localModified = true;
                            }
                        });
            }
        });
        LinearLayout itemContainer = (LinearLayout) branchView.findViewById(R.id.wf_sw_item_container);
        WorkflowActivity.Thumbnail thumbnail = switchData.getThumbnail();
        itemHeader.bindAction(ResourceUtil.getString(StringResources.branch)+
                        StoragePaths.separator+(index+1), thumbnail.size, thumbnail.bitmap, 0, thumbnail.x,
                false, (boolean) switchData.branchDisabled.get(index), true, null);
        // Deletes the branch: locates it by header identity, drops its views, removes its three
        // task entries, then hands each chained step to the callback, reading next first since the
        // callback may unlink the step.
        itemHeader.setOnDelListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int dataIndex = -1;
                for (int i = 0; i < branchHeaders.size(); i++) {
                    if (itemHeader == branchHeaders.get(i)) {
                        dataIndex = i;
                        break;
                    }
                }

                if (dataIndex == -1) return;

                itemContainer.removeAllViews();
                branchesContainer.removeView(branchView);
                WorkflowActivity item = (WorkflowActivity) switchData.branchActivities.get(dataIndex);
                switchData.branchActivities.remove(dataIndex);
                switchData.branchArgs.remove(dataIndex);
                switchData.branchDisabled.remove(dataIndex);
                while (item != null) {
                    WorkflowActivity next = item.getOutput();
                    if (callback != null) callback.onData(null, item);
                    item = next;
                }

                editor.localModified = true;

                // All five lists drop the same position; only later entries shift, so renumbering
                // starts at dataIndex.
                branchHeaders.remove(dataIndex);
                branchViews.remove(dataIndex);
                branchDataViews.remove(dataIndex);
                branchItems.remove(dataIndex);
                defaultItems.remove(dataIndex);

                // update indices
                for (int i = dataIndex; i < branchHeaders.size(); i++) {
                    ((BranchItem)branchItems.get(i)).index = i;
                    ((DefaultBranchItem)defaultItems.get(i)).index = i;
                    ((WfActivityHeader)branchHeaders.get(i)).setTag(i);
                }
                updateBranchTitles();
            }
        });
        itemHeader.setDisableListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // the branch may have moved since creation, so look up its current position
                int dataIndex = branchHeaders.indexOf(itemHeader);
                if (dataIndex>=0 && dataIndex < switchData.branchDisabled.size()) {
                    boolean disable = !(boolean)switchData.branchDisabled.get(dataIndex);
                    switchData.branchDisabled.set(dataIndex, disable);
                    itemMask.setVisibility(disable ? View.VISIBLE : View.GONE);
                    editor.localModified = true;
                    itemHeader.setDisableEnabled(disable);
                }
            }
        });
        // The overlay reflects the branch's stored disabled flag.
        itemMask.setVisibility(((boolean)switchData.branchDisabled.get(index)) ? View.VISIBLE : View.GONE);
        itemHeader.disable();
        WorkflowActivity branchItem = action;
        // One item per step in the branch chain, following getOutput() links, each wired to
        // changeListener.
        while (branchItem != null) {
            ActionItem childItem = ActionItem.create(itemContainer, editor, branchItem, this, actionHandler);
            itemContainer.addView(childItem.getView());
            childItem.setCallback(changeListener);
            branchItem = branchItem.getOutput();
        }

        itemHeader.setTag(index);
        // The tag carries the position that branchLongClickListener turns into selectedIndex.
        itemHeader.setOnLongClickListener(branchLongClickListener);

        // Inserting at index shifts later headers, so every tag is rewritten.
        branchHeaders.add(index, itemHeader);
        for (int i=0; i<branchHeaders.size(); i++) {
            ((WfActivityHeader)branchHeaders.get(i)).setTag(i);
        }

        branchDataViews.add(index, itemData);
        branchViews.add(index, branchView);
        // The BranchItem and DefaultBranchItem both point back to this and to the task, which
        // their move and lookup methods rely on.
        BranchItem branchItem1 = new BranchItem(index);
        branchItem1.index = index;
        branchItem1.switchData = (BranchTask) getActivity();
        branchItem1.owner = this;
        DefaultBranchItem defaultBranchItem = new DefaultBranchItem(index);
        defaultBranchItem.bind(null, editor, null, this, actionHandler);

        // Each list takes the new entry at index and then has every index rewritten, so earlier
        // items stay in step after the shift.
        branchItems.add(index, branchItem1);
        for (int i=0; i<branchItems.size(); i++)
            ((BranchItem)branchItems.get(i)).index = i;

        defaultItems.add(index, defaultBranchItem);
        for (int i=0; i<defaultItems.size(); i++)
            ((DefaultBranchItem)defaultItems.get(i)).index = i;

        updateBranchTitles();

        return branchView;
    }

    /**
     * Numbers branches from 1 in list order and shows every delete button, except that a lone
     * branch loses it, so the branches cannot all be deleted from here.
     */
    public void updateBranchTitles() {
        for (int i=0; i < branchHeaders.size(); i++) {
            ((WfActivityHeader)branchHeaders.get(i)).setDelVisible(true);
            ((WfActivityHeader)branchHeaders.get(i)).setTitle(ResourceUtil.getString(StringResources.branch)+
                    StoragePaths.separator+(i+1));
        }
        if (branchHeaders.size() == 1)
            ((WfActivityHeader)branchHeaders.get(0)).setDelVisible(false);
    }

    /**
     * Drops every branch view and list entry and recreates them from the task in order; each
     * createBranchView(j) inserts at j, the lists' current end. It reads branchActivities.get(j)
     * for each branchArgs entry, so the task lists must be equal in length.
     */
    public void rebuildBranches() {
        branchesContainer.removeAllViews();
        branchHeaders.clear();
        branchViews.clear();
        branchDataViews.clear();
        branchItems.clear();
        defaultItems.clear();
        for (int j=0; j < switchData.branchArgs.size(); j++) {
            BorderLinearLayout blockView = createBranchView(j, (WfData) switchData.branchArgs.get(j), (WorkflowActivity) switchData.branchActivities.get(j));
            branchesContainer.addView(blockView);
        }
        updateBranchTitles();
    }

    /**
     * The header tag gives the branch position, which becomes selectedIndex so the next
     * findItems() offers whole-branch slots; the branch's BranchItem and DefaultBranchItem go to
     * onActionChanged with a bitmap of the header, and true consumes the event.
     */
    View.OnLongClickListener branchLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            selectedIndex = (int)v.getTag();

            Bitmap bmp = ImageUtils.createViewBitmap(v);
            actionHandler.onActionChanged((WorkflowActivity) branchItems.get(selectedIndex), (ActionItem) defaultItems.get(selectedIndex), bmp, true);
            return true;
        }
    };
}
