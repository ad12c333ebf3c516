/*
 * Drives the Google Play in-app review flow in two steps. First checkReady creates a ReviewManager
 * and requests a ReviewInfo, then remark launches the review on an activity using that ReviewInfo.
 * The optional RemarkListener learns when a ReviewInfo becomes available and when a launched flow
 * completes.
 */
package com.galnono.remark;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.galnono.AdLog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class PlayRemark implements RemarkProxy {

    private static final String TAG = "PlayRemark";

    private ReviewManager mReviewManager;
    /**
     * Set only by a successful request and cleared when a request fails.
     */
    private ReviewInfo mReviewInfo;
    private RemarkListener mListener;


    @Override
    public void checkReady(Context context) {
        mReviewManager = ReviewManagerFactory.create(context);
        AdLog.logError(TAG, "to check ready");

        Task<ReviewInfo> request = mReviewManager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(@NonNull Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    mReviewInfo = task.getResult();
                    if (mListener != null)
                        mListener.onReady();
                } else {
                    // Failure produces no callback, so a listener waiting on onReady hears
                    // nothing.
                    mReviewInfo = null;
                }
            }
        });
    }

    @Override
    public void remark(Activity activity) {
        AdLog.logError(TAG, "to remark");
        // Requires mReviewManager from an earlier checkReady call. mReviewInfo is passed as it
        // stands, even if the request failed or has not finished.
        Task<Void> flow = mReviewManager.launchReviewFlow(activity, mReviewInfo);
        flow.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // onComplete fires whether or not the flow succeeded, because the task status is
                // not checked.
                if (mListener != null)
                    mListener.onComplete();
            }
        });
    }

    @Override
    public void setRemarkListener(RemarkListener listener) {
        // Set the listener before calling checkReady to be sure of hearing onReady.
        mListener = listener;
    }
}
