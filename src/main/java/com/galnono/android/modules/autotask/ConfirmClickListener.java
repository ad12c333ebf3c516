/*
 * Handles the confirm button of the dialog opened by ImportClickListener. It turns on the dialog's
 * progress and starts downloading the selected workflow, and ImportWorkflowCallback receives the
 * result. The callback chain reads these final fields until the dialog closes.
 */
package com.galnono.android.modules.autotask;

import android.view.View;

import account.AccountHelper;

import com.galnono.android.dialog.MessageDialog;

import java.util.ArrayList;
import java.util.List;

import workflow.WorkflowProperty;
import workflow.WorkflowRepository;

class ConfirmClickListener implements View.OnClickListener {
    final ImportClickListener importClick;
    final MessageDialog dialog;
    final AccountHelper.AccountInfo accountInfo;
    final WorkflowProperty workflowItem;
    final boolean upgrade;

    ConfirmClickListener(ImportClickListener importClick, MessageDialog dialog, AccountHelper.AccountInfo accountInfo, WorkflowProperty workflowItem, boolean isUpgrade) {
        this.importClick = importClick;
        this.dialog = dialog;
        this.accountInfo = accountInfo;
        this.workflowItem = workflowItem;
        upgrade = isUpgrade;
    }

    @Override
    public void onClick(View v) {
        dialog.showProgress(true);
        // Starts empty and is filled during saving by TaskUtils.saveFilesWithConfirm;
        // ImportSuccessRunnable later reads its entries as workflow ids.
        List<String> errorFiles = new ArrayList<>();
        WorkflowRepository.downloadWorkflow(accountInfo.accountId, workflowItem.propertyId, new ImportWorkflowCallback(ConfirmClickListener.this, errorFiles, v));
    }
}
