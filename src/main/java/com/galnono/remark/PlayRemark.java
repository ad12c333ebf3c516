package com.galnono.remark;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.galnono.AdLog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import y6.b_2;
import y6.c_2;
import y6.d_2;

public class PlayRemark implements RemarkProxy {

    private static final String TAG = "PlayRemark";

    private c_2 mReviewManager;
    private b_2 mReviewInfo;
    private RemarkListener mListener;


    @Override
    public void checkReady(Context context) {
        // remark() uses mReviewManager, which is assigned only here, so checkReady must run first.
        mReviewManager = d_2.a(context);
        AdLog.logError(TAG, "to check ready");

        Task<b_2> request = mReviewManager.b();
        request.addOnCompleteListener(new OnCompleteListener<b_2>() {
            @Override
            public void onComplete(@NonNull Task<b_2> task) {
                // onReady fires only on success. A listener set after this callback never receives
                // it.
                if (task.isSuccessful()) {
                    mReviewInfo = task.getResult();
                    if (mListener != null)
                        mListener.onReady();
                } else {
                    // After a failure, remark() passes this null on unchanged.
                    mReviewInfo = null;
                }
            }
        });
    }

    @Override
    public void remark(Activity activity) {
        AdLog.logError(TAG, "to remark");
        Task<Void> flow = mReviewManager.a(activity, mReviewInfo);
        flow.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // Fires whether the task succeeded or failed.
                if (mListener != null)
                    mListener.onComplete();
            }
        });
    }

    @Override
    public void setRemarkListener(RemarkListener listener) {
        mListener = listener;
    }
}
