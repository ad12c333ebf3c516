package com.galnono.android.galnono.workflow;

import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.EditTextDialog;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.agent.ScriptRunner;

import app.ai2.AbstractAiClient;

import app.model.FloatWindowManager;

import app.util2.AndroidUtils;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import app.util2.ViewDimens;

import workflow.TaskUtils;

import app.workflow2.JavaScriptAction;

class AddClickListener implements View.OnClickListener {
    final JSWorkflowUI owner;

    AddClickListener(JSWorkflowUI owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // The same running check later decides whether the editor stays editable once code
        // arrives.
        if (TaskUtils.isTaskEnabled(owner.workflow)) {
            ToastUtils.show(R.string.can_not_modify_running_process, Toast.LENGTH_LONG);
            return;
        }

        if (AndroidUtils.isEmpty(AbstractAiClient.getCurrentClient().getApiKey())) {
            MessageDialog dlg = new MessageDialog(owner.addButton.getContext(), ResourceUtil.getString(R.string.msg_require_custom_keys),
                    FloatWindowManager.getUICreatorOf(owner.addButton));
            dlg.setPositiveButton(R.string.button_confirm, v1 -> dlg.dismiss());

            dlg.show();
            return;
        }

        EditTextDialog dlg = new EditTextDialog(owner.addButton.getContext(), ResourceUtil.getString(R.string.ai_code_create),
                FloatWindowManager.getUICreatorOf(owner.addButton));
        // One id per dialog: repeated Create presses reuse it, and the dismiss listener below
        // stops that same id.
        final int taskId = ScriptRunner.nextTaskId();
        dlg.setDefaultNegativeButton();
        dlg.setPositiveButton(R.string.action_create, v12 -> {

            if (AndroidUtils.isEmpty(dlg.getText())) {
                ToastUtils.show(R.string.can_not_be_null, Toast.LENGTH_LONG);
                return;
            }

            String oriPrompt = dlg.getText().trim();
            dlg.showProgress(true);
            // The dialog stays open with progress shown until the posted callback either dismisses
            // it or hides the progress.
            new Thread(() -> {
                String result;
                try {
                    result = ScriptRunner.runScript(taskId, oriPrompt);
                } catch (Exception e) {
                    // A failure yields an empty result.
                    result = "";
                }

                try {
                    String userPrompt = "/* \r\n" + oriPrompt + "\r\n*/\r\n";
                    final String fullCode = userPrompt + result + "\r\n";
                    final String codeCopy = result;
                    FooApp.mainHandler.post(() -> {
                        if (!FooApp.WebWidgetHelper.isVisible()) {
                            FooApp.WebWidgetHelper.setLoading(true);
                        }
                        // A blank result, including the "" produced when runScript throws, keeps
                        // the dialog open so the user can edit the text and retry.
                        if (AndroidUtils.isBlank(codeCopy)) {
                            dlg.showProgress(false);
                            ToastUtils.show(R.string.task_fail, Toast.LENGTH_LONG);
                            return;
                        }
                        dlg.dismiss();
                        JavaScriptAction jsAction = (JavaScriptAction) owner.workflow.rootActivity;
                        // These fields are set before setText, but setText fires the editor's
                        // TextWatcher, which re-splits fullCode and overwrites both fields with
                        // the trimmed parsed parts.
                        jsAction.setCode(codeCopy);
                        jsAction.setUserInput(oriPrompt);
                        owner.codeEdit.setText(fullCode);
                        owner.codeEdit.setEnabled(!TaskUtils.isTaskEnabled(owner.workflow));
                        // Marks the workflow as changed, so dismissing the editor or pressing run
                        // saves it.
                        owner.workflow.activityAttached = true;
                    });
                } catch (Exception e) {
                    // Any exception while building the text or posting is reported as a toast
                    // containing the exception text.
                    ToastUtils.show("exception:" + e.toString(), Toast.LENGTH_LONG);
                }
            }).start();

        });
        dlg.setHint(ResourceUtil.getString(R.string.describe_task));

        // Prefills the dialog with the previously stored prompt so it can be refined instead of
        // retyped.
        JavaScriptAction jsAction = (JavaScriptAction) owner.workflow.rootActivity;
        if (!AndroidUtils.isEmpty(jsAction.getUserInput())) {
            dlg.getEditText().setText(jsAction.getUserInput());
        }

        dlg.setMaxLines(8);
        // The minimum height equals six 32dp rows.
        dlg.setMinHeight(ViewDimens.dpToPx(32)*6);
        dlg.setGravity(Gravity.START);

        // This fires on every dismissal, including the dlg.dismiss() after a successful result,
        // not only on cancel.
        dlg.setDismissListener(() -> ScriptRunner.stopTask(taskId));

        dlg.show();
    }
}
