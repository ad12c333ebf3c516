/*
 * Handles the positive button of the dialog built by WorkflowItemAdapter.showPropertyDialog. In
 * property mode the button only closes the dialog. In upload mode it first requires a description.
 * It then starts the task notice and the dialog progress, and passes the captured values to
 * UploadResultCallback through the account id check. Without a saved account, it undoes the notice
 * and progress and opens the login dialog.
 */
package com.galnono.android.modules.autotask;

import android.view.View;
import android.widget.Toast;

import account.AccountHelper;

import app.model.FloatWindowManager;
import app.util2.AndroidUtils;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;

import app.talretro.StringIds;

import com.galnono.android.StoragePaths;

import workflow.PropertyEditDialog;

import workflow2.Workflow;

class UploadConfirmListener implements View.OnClickListener {
        final PropertyEditDialog dialog;
        final Workflow workflow;
        /**
         * True when the dialog was opened as the property view, where the button is a plain
         * confirm.
         */
        final boolean isProperty;

        UploadConfirmListener(boolean isProperty, PropertyEditDialog dialog, Workflow workflow) {
            this.isProperty = isProperty;
            this.dialog = dialog;
            this.workflow = workflow;
        }

        @Override
        public void onClick(View v) {
            if (isProperty) {
                dialog.dismiss();
                return;
            }

            // The description is trimmed, so text of spaces alone counts as empty below. With no
            // properties, the description is null and the keywords are empty.
            final String oldDescription = workflow.properties != null && workflow.properties.description != null ? workflow.properties.description.trim() : null;
            final String oldKeywords = workflow.properties != null ? workflow.properties.getKeywords() : "";

            if (AndroidUtils.isEmpty(oldDescription)) {
                ToastUtils.show(ResourceUtil.getString(StringIds.description) + StoragePaths.separator + ResourceUtil.getString(StringIds.can_not_be_null), Toast.LENGTH_LONG);
                return;
            }
            // From here on, every path must end the notice and progress. The callback chain or the
            // else branch below does this.
            AndroidUtils.notifyTaskStart();

            dialog.showProgress(true);
            AccountHelper.AccountInfo accountInfo = AccountHelper.loadAccount(false);
            if (accountInfo != null) {
                // The description and keywords are captured now, so the upload sends the values
                // checked here.
                AccountHelper.checkAccountId(accountInfo, false, new UploadResultCallback(this, oldDescription, oldKeywords));
            } else {
                // Without an account the progress ends here and the login dialog opens.
                dialog.showProgress(false);
                AndroidUtils.notifyTaskEnd();
                AccountHelper.showLoginDialog(FloatWindowManager.getUICreatorOf(v), null);
            }
        }
    }
