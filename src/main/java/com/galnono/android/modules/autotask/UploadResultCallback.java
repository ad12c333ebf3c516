/*
 * Receives the result of the account id check started in UploadConfirmListener and decides between
 * failure and upload. A value of zero or less ends the progress and task notice on the main
 * thread. A positive value is used as the account id for WorkflowItemAdapter.uploadTask, which
 * then ends them.
 */
package com.galnono.android.modules.autotask;

import android.widget.Toast;
import account.AccountHelper;
import com.galnono.android.FooApp;

import app.util2.AndroidUtils;
import app.util2.ToastUtils;

import app.talretro.StringIds;

import callback.DataCallback;

class UploadResultCallback implements DataCallback<Object> {
        final String keywords;
        final String desc;
        final UploadConfirmListener outer;
        UploadResultCallback(UploadConfirmListener outer, String desc, String keywords) {
            this.outer = outer;
            this.desc = desc;
            this.keywords = keywords;
        }
        @Override
        public void onData(Object srcPath, final Object data) {
            int ret = (Integer) data;
            // For example, 0 or -1 shows the network error and stops. A result of 1234 goes on as
            // account id 1234.
            if (ret <= 0) {
                ToastUtils.show(StringIds.network_error, Toast.LENGTH_LONG);
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Ends the progress and the notifyTaskStart made in UploadConfirmListener.
                        outer.dialog.showProgress(false);
                        AndroidUtils.notifyTaskEnd();
                    }
                });
                return;
            }
            int accountID = (Integer) data;
            String nickName = AccountHelper.getNickname();
            // The description and keywords were captured when the button was clicked.
            WorkflowItemAdapter.uploadTask(outer.workflow, accountID, nickName, desc, keywords, outer.dialog);
        }
    }
