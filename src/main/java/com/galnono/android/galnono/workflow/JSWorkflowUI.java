package com.galnono.android.galnono.workflow;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import callback.DataCallback;

import com.galnono.android.FooApp;
import com.galnono.android.FooInternalUI;
import com.galnono.android.dialog.BaseDialog;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.fooclasses.MenuImageView;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.picker.Refreshable;

import app.agent.ScriptRunner;

import app.util2.AndroidUtils;
import app.util2.ResourceUtil;

import workflow.TaskUtils;
import workflow.WorkflowManager;
import workflow.WorkflowManager2;

import app.model.FloatWindowManager;

import workflow2.Workflow;

import app.workflow2.JavaScriptAction;

import app.workflow3.ProcessInstance;

public class JSWorkflowUI extends FooInternalUI implements Refreshable {
    ImageView backButton;
    TextView titleView;
    ImageView addButton;
    ImageView helpButton;
    MenuImageView runButton;
    EditText codeEdit;

    /**
     * Assigned by open; updateButtons, dismiss and statusCallback dereference it, so they require
     * open to have run.
     */
    public Workflow workflow;
    /**
     * Computed once when the class loads.
     */
    public static final int TOOLBAR_TOP_HEIGHT = (int)ResourceUtil.getDimension2(R.dimen.toolbar_top_height);

    public JSWorkflowUI(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    // Splits the editor text into the leading /* */ prompt block and the script body.
    private String[] splitCode(String code) {
        // A null return makes the text watcher skip its update, so clearing the editor leaves the
        // action's previous prompt and code in place.
        if (AndroidUtils.isEmpty(code)) {
            return null;
        }

        String[] res = new String[2];
        // Splitting CRLF text on "\n" leaves a trailing "\r" on each line; the startsWith checks
        // ignore it and the final trims remove it.
        String[] lines = code.split("\n");
        int i = 0;
        if (lines[i].startsWith("/*")) {
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            for (i = 1; i < lines.length; i++) {
                if (lines[i].startsWith("*/")) {
                    i++;
                    break;
                }

                if (!first) {
                    sb.append("\n");
                }
                first = false;
                sb.append(lines[i]);
            }
            res[0] = sb.toString().trim();
        }

        // Skips blank lines between the closing marker and the script.
        while (i < lines.length && AndroidUtils.isEmpty(lines[i].trim())) {
            i++;
        }

        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (int j = i; j < lines.length; j++) {
            if (!first) {
                sb.append("\n");
            }
            first = false;
            sb.append(lines[j]);
        }

        res[1] = sb.toString().trim();

        return res;
    }

    /**
     * Run is enabled only when a root activity exists; once the workflow is flagged as changed,
     * the back icon becomes the done icon.
     */
    private void updateButtons() {
        boolean enabled = workflow.rootActivity != null;
        AndroidUtils.setImageEnabled(runButton, enabled);
        if (workflow.activityAttached) {
            backButton.setImageResource(R.drawable.toolbar_done);
        }
    }

    /**
     * Receives a status code as key and a ProcessInstance as value. Status 4, which dismiss
     * broadcasts after saving, is ignored, as are events for workflows whose name differs ignoring
     * case.
     */
    private DataCallback statusCallback = new DataCallback() {
        @Override
        public void onData(Object key, Object val) {
            if (val == null) return;
            final int status = (Integer) key;
            if (status == 4) return;

            final ProcessInstance w = (ProcessInstance) val;
            if (!w.getDefinition().name.equalsIgnoreCase(workflow.name)) return;
            // Status 1 shows the stop icon and label; any other status except 3 shows start;
            // status 3 leaves the icon unchanged.
            if (status != 3) {
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        runButton.setImageResource(status == 1 ? R.drawable.task_stop : R.drawable.task_start);
                        runButton.setDrawText(ResourceUtil.getString(status == 1 ? R.string.action_stop : R.string.game_play_start));
                    }
                });
            }

            // Every event that passes the filters re-enables the run button, which
            // RunClickListener disables after each start request.
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    AndroidUtils.setImageEnabled(runButton, true);
                }
            });
        }
    };

    @Override
    public boolean isBackHandled() {
        return super.isBackHandled();
    }

    @Override
    public void refresh() {

    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The listener is removed before the status 4 broadcast below.
        WorkflowManager.getInstance().removeStatusListener(statusCallback);
        if (workflow.activityAttached) {
            WorkflowManager2.saveWorkflows(workflow.name);
            WorkflowManager.getInstance().notifyStatusListeners(4);
        }
    }

    public void open(String wfName) {
        workflow = WorkflowManager2.findWorkflow(wfName);

        setOnClickListener(null);

        backButton = findViewById(R.id.workflow_title_back);
        backButton.setOnClickListener(v -> dismiss());
        runButton = findViewById(R.id.workflow_title_run);
        // The run button's initial icon reflects whether the workflow's task is already enabled.
        boolean isTaskEnabled = TaskUtils.isTaskEnabled(workflow);
        runButton.setImageResource(isTaskEnabled ? R.drawable.task_stop : R.drawable.task_start);
        runButton.setDrawText(ResourceUtil.getString(isTaskEnabled ? R.string.action_stop : R.string.game_play_start));
        runButton.setOnClickListener(new RunClickListener(this));
        AndroidUtils.setImageEnabled(runButton, workflow.rootActivity != null);
        helpButton = findViewById(R.id.workflow_title_help);
        helpButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseDialog dialog = new MessageDialog(helpButton.getContext(), "GalnoNo APIs", ScriptRunner.getApiDocs(), FloatWindowManager.getUICreatorOf(helpButton));
                dialog.setEnableOutsideDismiss(true);
                dialog.show();
            }
        });
        addButton = findViewById(R.id.workflow_title_add);
        addButton.setOnClickListener(new AddClickListener(this));

        titleView = (TextView) findViewById(R.id.workflow_title_name);
        titleView.setText(wfName);
        updateButtons();

        AndroidUtils.setImageEnabled(runButton, workflow.rootActivity != null);
        workflow.reset();

        // Registered once per open call and removed in dismiss.
        WorkflowManager.getInstance().addStatusListener(statusCallback);
        codeEdit = findViewById(R.id.workflow_js_code);
        // The watcher is added before setText at the end of open, so that initial fill also passes
        // through it and sets activityAttached whenever the built text is non-empty.
        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable e) {
                // Assumes the root activity is a JavaScriptAction; the cast is repeated on every
                // edit.
                JavaScriptAction action = (JavaScriptAction) workflow.rootActivity;
                String[] codes = splitCode(e.toString());
                if (codes == null) return;
                action.setUserInput(codes[0]);
                action.setCode(codes[1]);
                workflow.activityAttached = true;
            }
        });

        JavaScriptAction jsAction = (JavaScriptAction) workflow.rootActivity;
        // The prompt block is added only when a prompt exists, matching the layout
        // AddClickListener writes, without the trailing CRLF.
        String code = (AndroidUtils.isEmpty(jsAction.getUserInput()) ? "" : "/* \r\n" + jsAction.getUserInput() + "\r\n*/\r\n");
        code += (jsAction.getCode());
        codeEdit.setText(code);
        // The editor is read-only while the task is enabled.
        codeEdit.setEnabled(!TaskUtils.isTaskEnabled(workflow));
        codeEdit.setGravity(Gravity.LEFT | Gravity.TOP);
    }

}
