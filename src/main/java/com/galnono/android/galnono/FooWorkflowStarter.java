/*
 * Lets the user run a custom workflow on content shared to the app. onCreate finds the workflows
 * matching the shared MIME type and sorts them. It then collects the shared streams or texts into
 * the ListValue kept in task and shows a choice dialog of workflow names. Picking one bumps its
 * share count, saves it and starts it with the collected data, and dismissal finishes the
 * activity. If no workflow matches, a not-found toast is shown. If the action is neither SEND nor
 * SEND_MULTIPLE, the activity finishes without showing a dialog.
 */
package com.galnono.android.galnono;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import callback.DismissListener2;

import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.FvProvider;
import com.galnono.android.FooApp;
import com.galnono.android.fooclasses.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;

import workflow.WorkflowManager;
import workflow.WorkflowManager2;

import workflow2.WfData;
import workflow2.Workflow;

import workflow3.FileCondition;
import workflow3.ListValue;
import workflow3.Text;

public class FooWorkflowStarter extends BaseActivity {
    /**
     * Stays null until a shared stream or non-empty text is found; in that case the click handler
     * starts the workflow with null data.
     */
    private ListValue task = null;

    /**
     * Static accessor through which the dialog click listener reads task.
     */
    static ListValue getTask(FooWorkflowStarter fooWorkflowStarter) {
        return fooWorkflowStarter.task;
    }

    private void addUri(ListValue listValue, Uri uri) {
        String path;
        if (uri.getScheme().equalsIgnoreCase("file")) {
            listValue.addItem(new FileCondition(Uri.decode(uri.toString()).substring(7)));
            return;
        }
        if ("media".equals(uri.getHost())) {
            path = PathUtils2.toLocalPath(Uri.decode(uri.toString()));
        } else if (uri.toString().startsWith(FvProvider.contentUriPrefix)) {
            path = AndroidUtils.getPathFromUri(uri);
        } else {
            path = null;
        }
        if (AndroidUtils.isEmpty(path)) {
            listValue.addItem(new FileCondition(Uri.decode(uri.toString())));
        } else {
            listValue.addItem(new FileCondition(path));
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        String mimeType;
        super.onCreate(bundle);
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        if (AndroidUtils.isEmpty(type)) {
            mimeType = "*/*";
        } else {
            mimeType = type;
        }
        final List listMatchingWorkflows = WorkflowManager2.listMatchingWorkflows(mimeType);
        if (listMatchingWorkflows == null || listMatchingWorkflows.size() == 0) {
            ToastUtils.show(ResourceUtil.getString(R.string.not_found) + ": " + mimeType, Toast.LENGTH_LONG);
            finish();
            return;
        }
        // Most shared first, then by name
        Collections.sort(listMatchingWorkflows, new Comparator<Workflow>() {
            public int compare(Workflow workflow, Workflow workflow2) {
                // Sorts by descending shareCount, with ties broken by ascending name. For example,
                // counts 5 and 2 give 2 - 5 = -3, so the workflow with 5 sorts first.
                int i = workflow2.shareCount - workflow.shareCount;
                if (i == 0) {
                    return workflow.name.compareTo(workflow2.name);
                }
                return i;
            }
        });
        try {
            // For SEND, a stream extra takes precedence over text; empty or missing text leaves
            // task null.
            if ("android.intent.action.SEND".equals(action)) {
                Uri uri = (Uri) intent.getParcelableExtra("android.intent.extra.STREAM");
                if (uri != null) {
                    ListValue listValue = new ListValue();
                    this.task = listValue;
                    addUri(listValue, uri);
                } else {
                    String stringExtra = intent.getStringExtra("android.intent.extra.TEXT");
                    if (!AndroidUtils.isEmpty(stringExtra)) {
                        ListValue listValue2 = new ListValue();
                        this.task = listValue2;
                        listValue2.addItem(new Text(stringExtra));
                    }
                }
            } else if ("android.intent.action.SEND_MULTIPLE".equals(action)) {
                // For SEND_MULTIPLE, every stream is added. Texts are used only when there are no
                // streams, and null or empty entries are skipped, so task stays null if all of
                // them are empty.
                ArrayList parcelableArrayListExtra = intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
                if (parcelableArrayListExtra != null && parcelableArrayListExtra.size() > 0) {
                    this.task = new ListValue();
                    Iterator it = parcelableArrayListExtra.iterator();
                    while (it.hasNext()) {
                        addUri(this.task, (Uri) it.next());
                    }
                } else {
                    ArrayList<CharSequence> charSequenceArrayListExtra = intent.getCharSequenceArrayListExtra("android.intent.extra.TEXT");
                    if (charSequenceArrayListExtra != null && charSequenceArrayListExtra.size() > 0) {
                        for (CharSequence charSequence : charSequenceArrayListExtra) {
                            if (charSequence != null && !AndroidUtils.isEmpty(charSequence.toString())) {
                                if (this.task == null) {
                                    this.task = new ListValue();
                                }
                                this.task.addItem(new Text(charSequence.toString()));
                            }
                        }
                    }
                }
            } else {
                finish();
                return;
            }
        } catch (Exception unused) {
        }
        final com.galnono.android.dialog.ChoiceDialog choiceDialog = new com.galnono.android.dialog.ChoiceDialog(FooApp.context, FooApp.uiCreator);
        choiceDialog.setTitle(ResourceUtil.getString(R.string.action_choose) + " " + ResourceUtil.getString(R.string.custom_task));
        ArrayList arrayList = new ArrayList();
        // Dialog rows follow the sorted list order, so the clicked index maps straight into
        // listMatchingWorkflows.
        for (int i = 0; i < listMatchingWorkflows.size(); i++) {
            arrayList.add(((Workflow) listMatchingWorkflows.get(i)).name);
        }
        choiceDialog.setShowRadio(false);
        choiceDialog.setSingleChoiceItems(arrayList, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                WorkflowManager instance = WorkflowManager.getInstance();
                WfData data = null;
                // A single collected item is passed as itself, several are passed as the whole
                // list, and with no task the data is null.
                if (FooWorkflowStarter.getTask(FooWorkflowStarter.this) != null) {
                    if (FooWorkflowStarter.getTask(FooWorkflowStarter.this).itemCount() == 1) {
                        data = FooWorkflowStarter.getTask(FooWorkflowStarter.this).getItem(0);
                    } else {
                        data = FooWorkflowStarter.getTask(FooWorkflowStarter.this);
                    }
                }
                choiceDialog.dismiss();
                Workflow workflow = (Workflow) listMatchingWorkflows.get(i);
                // The incremented count affects the sort order on the next launch; the workflow is
                // saved by name before it is started.
                workflow.shareCount++;
                workflow.activityAttached = true;
                WorkflowManager2.saveWorkflows(workflow.name);
                instance.startWorkflow(workflow, data);
            }
        });
        choiceDialog.show();
        choiceDialog.applyLargeStyle();
        // Finishes the activity whenever the dialog reports dismissal.
        choiceDialog.setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                FooWorkflowStarter.this.finish();
            }
        });
    }
}
