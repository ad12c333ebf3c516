/*
 * Handles the download or upgrade icon on a shared-workflow row. It requires a signed-in account,
 * then asks for confirmation in a MessageDialog whose positive button is a ConfirmClickListener.
 * The row's WorkflowProperty comes from the clicked view's tag, which the adapter sets when it
 * binds the row.
 */
package com.galnono.android.modules.autotask;

import android.view.View;

import account.AccountHelper;

import app.talretro.StringIds;
import app.model.FloatWindowManager;
import app.util2.ResourceUtil;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.MessageDialog;

import workflow.WorkflowProperty;

class ImportClickListener implements View.OnClickListener {
    final WorkflowShareUI ui;

    ImportClickListener(WorkflowShareUI ui) {
        this.ui = ui;
    }

    @Override
    public void onClick(View v) {
        AccountHelper.AccountInfo account = AccountHelper.loadAccount(false);
        // With no account, only the login dialog is shown and nothing is imported.
        if (account == null) {
            AccountHelper.showLoginDialog(FloatWindowManager.getUICreatorOf(ui.progressBar), null);
            return;
        }

        WorkflowProperty workflowItem = (WorkflowProperty) v.getTag();
        if (workflowItem == null) {
            return;
        }

        // versionState 2 is the state the adapter draws with the update icon. It switches the
        // hint, the title and, later, ImportWorkflowCallback's lookup of the installed workflow to
        // the upgrade path.
        boolean isUpgrade = workflowItem.versionState == 2;

        String content = ResourceUtil.getFormattedString(isUpgrade ? StringIds.upgrade_task_hint : StringIds.import_task_hint, workflowItem.propertyName);

        String title = ResourceUtil.getString(isUpgrade ? StringIds.button_upgrade : StringIds.action_download);

        final MessageDialog dialog = new MessageDialog(FooApp.context, title, content, FloatWindowManager.getUICreatorOf(v));
        dialog.setDefaultNegativeButton();
        dialog.setPositiveButton(StringIds.button_confirm, new ConfirmClickListener(ImportClickListener.this, dialog, account, workflowItem, isUpgrade));

        dialog.show();
    }
}
