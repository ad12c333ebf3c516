/*
 * Handles the workflow editor's callbacks for one WorkflowUI: refreshing on position changes,
 * updating toolbar buttons, starting drags and opening dialogs for input types, condition
 * operators and action options. onItemsLoaded builds a multi-choice dialog from the built-in types
 * plus the custom mime types saved in the "user_input_mime_types" preference. It gives the add,
 * remove and confirm listeners the same row, icon, name and value lists. loadItems and
 * OperatorChoiceListener convert between dialog rows and operator codes in opposite directions.
 */
package com.galnono.android.galnono.workflow;

import android.graphics.Bitmap;

import callback.DataCallback;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.MultiChoiceDialog;
import com.galnono.android.galnono.fvvideoplayer.R;

import java.util.ArrayList;
import java.util.List;

import app.model.FloatWindowManager;
import app.picker2.ActionItem;
import app.picker2.ActionListener;
import app.util2.AndroidUtils;
import app.util2.ResourceUtil;

import workflow.TaskUtils;

import workflow2.WfData;
import workflow2.WorkflowActivity;

class WorkflowUIListener implements ActionListener {
    /**
     * Every callback reads or updates this UI.
     */
    final WorkflowUI workflowUI;

    WorkflowUIListener(WorkflowUI workflowUI) {
        this.workflowUI = workflowUI;
    }

    @Override
    public void onPositionChanged(int position) {
        workflowUI.refreshWorkflow(workflowUI.workflow, position);
    }

    @Override
    public void onItemsLoaded(List selectedTypes, DataCallback callback) {
        // Separates name from value inside one saved custom entry; the entries themselves are
        // joined by "@@@".
        final String typeDelimiter = "###";
        String[] typeNames = ResourceUtil.getStringArray2(R.array.task_input_types);
        String[] typeValues = ResourceUtil.getStringArray2(R.array.task_input_list);
        List selectedIcons = new ArrayList();
        MultiChoiceDialog selectDialog = new MultiChoiceDialog(FooApp.context,
                ResourceUtil.getString(R.string.action_choose) + StoragePaths.separator + ResourceUtil.getString(R.string.type),
                FloatWindowManager.getUICreatorOf(workflowUI));
        ArrayList dialogItems = new ArrayList();
        // A built-in row is titled with the task_input_list entry but is checked when
        // selectedTypes holds the task_input_types entry at the same index, so typeNames must be
        // at least as long as typeValues.
        for (int j = 0; j < typeValues.length; j++) {
            boolean found = false;
            if (selectedTypes != null) {
                for (int k = 0; k < selectedTypes.size(); k++) {
                    if (((String) selectedTypes.get(k)).equals(typeNames[j])) {
                        found = true;
                        break;
                    }
                }
            }
            dialogItems.add(new MultiChoiceDialog.ChoiceItem(typeValues[j], found));
            // Built-in rows get 0 where custom rows carry the close drawable.
            selectedIcons.add(0);
        }
        // Rows from this index on are custom; each listener subtracts this count to index the
        // custom lists.
        int builtInSize = dialogItems.size();
        List customNames = new ArrayList();
        List customValues = new ArrayList();
        String savedCustom = AppSettings2.getInstance().getStringPref("user_input_mime_types", null);
        if (!AndroidUtils.isEmpty(savedCustom)) {
            // Parses "name###value@@@name###value". Each entry must contain "###" because
            // nameValue[1] is read. A custom row shows its name and is checked when selectedTypes
            // holds its value.
            String[] customEntries = savedCustom.split("@@@");
            for (int j = 0; j < customEntries.length; j++) {
                String[] nameValue = customEntries[j].split(typeDelimiter);
                boolean checked = false;
                if (selectedTypes != null) {
                    for (int k = 0; k < selectedTypes.size(); k++) {
                        if (((String) selectedTypes.get(k)).equals(nameValue[1])) {
                            checked = true;
                            break;
                        }
                    }
                }
                dialogItems.add(new MultiChoiceDialog.ChoiceItem(nameValue[0], checked));
                selectedIcons.add(Integer.valueOf(R.drawable.toolbar_close));
                customNames.add(nameValue[0]);
                customValues.add(nameValue[1]);
            }
        }
        selectDialog.setShowRadio(true);
        selectDialog.setItems2(dialogItems);
        // All three listeners get the same list objects, so rows added or removed through the
        // dialog are seen by the confirm step.
        RemoveMimeTypeListener removeListener = new RemoveMimeTypeListener(this, dialogItems, selectedIcons, customNames, builtInSize, customValues, selectDialog);
        selectDialog.setActionIcons(selectedIcons, removeListener, null, null);
        OpenAddMimeDialogListener addListener = new OpenAddMimeDialogListener(this, dialogItems, typeNames, customValues, selectedIcons, customNames, selectDialog);
        selectDialog.setTitleActionIcon(R.drawable.toolbar_new, ResourceUtil.getString(R.string.action_new), addListener);
        // typeValues is passed as builtInNames and typeNames as builtInValues, so a checked
        // built-in row yields its task_input_types entry, the same string used to pre-check it
        // above.
        selectDialog.setPositiveButton(R.string.button_confirm, new ConfirmInputListener(selectDialog, dialogItems, typeValues, typeNames, customValues, builtInSize, callback));
        selectDialog.show();
    }

    @Override
    public void onRefresh() {
        // The auto button is disabled while the workflow has any mime types, and enabled when the
        // list is null or empty.
        if (workflowUI.workflow.mimeTypes != null && workflowUI.workflow.mimeTypes.size() != 0) {
            AndroidUtils.setImageEnabled(workflowUI.autoButton, false);
        } else {
            AndroidUtils.setImageEnabled(workflowUI.autoButton, true);
        }
        workflowUI.backButton.setImageResource(R.drawable.toolbar_done);
        WorkflowUI.updateConditionViewFromUi(workflowUI);
    }

    @Override
    public void onIconChanged(WorkflowActivity activity, ActionItem item, Bitmap icon) {
        WorkflowUI.startDragFromUi(workflowUI, activity, item, icon, false);
    }

    @Override
    public void loadItems(int currentOperator, DataCallback cb) {
        List options = new ArrayList();
        options.add(ResourceUtil.getString(R.string.condition_operator_equal));
        options.add(ResourceUtil.getString(R.string.condition_operator_more));
        options.add(ResourceUtil.getString(R.string.condition_operator_less));
        options.add(ResourceUtil.getString(R.string.contains));
        options.add(ResourceUtil.getString(R.string.condition_operator_not_equal));
        ChoiceDialog dlg = new ChoiceDialog(FooApp.context, FloatWindowManager.getUICreatorOf(workflowUI));
        // An unknown operator code leaves row 0 checked.
        int checkedIndex = 0;
        if (currentOperator == 1) {
            checkedIndex = 0;
        } else if (currentOperator == 4) {
            checkedIndex = 1;
        } else if (currentOperator == 2) {
            checkedIndex = 2;
        } else if (currentOperator == 8) {
            checkedIndex = 3;
        } else if (currentOperator == 64) {
            checkedIndex = 4;
        }
        dlg.setSingleChoiceItems(options, checkedIndex, new OperatorChoiceListener(this, dlg, cb));
        dlg.show();
    }

    @Override
    public void onActionChanged(WorkflowActivity activity, ActionItem item, Bitmap icon, boolean backAction) {
        WorkflowUI.startDragFromUi(workflowUI, activity, item, icon, backAction);
    }

    @Override
    public void onRun(String actionType, WfData input, WorkflowActivity activity, WorkflowActivity.ActivityArg arg, DataCallback cb) {
        // Wrapping cb resets the back button to the done icon each time the option dialog reports
        // data.
        DoneCallback doneCallback = new DoneCallback(this, cb);
        TaskUtils.showOptionDialog(actionType, input, activity, arg, workflowUI.workflow, FloatWindowManager.getUICreatorOf(workflowUI), doneCallback);
    }
}
