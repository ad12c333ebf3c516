/*
 * Turns display callbacks into the outcome of a Task. On both error and disconnect it logs through
 * the client's logger, calls CastRemoteDisplayClient.zzd, then completes the TaskCompletionSource,
 * with RESULT_INTERNAL_ERROR on error and RESULT_SUCCESS on disconnect.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.TaskUtil;
import com.google.android.gms.tasks.TaskCompletionSource;

final class f_2 extends g_2 {
    final TaskCompletionSource b;
    final CastRemoteDisplayClient c;

    f_2(CastRemoteDisplayClient displayClient, TaskCompletionSource completionSource) {
        super(null);
        this.b = completionSource;
        this.c = displayClient;
    }

    @Override
    public final void zzd(int errorCode) {
        CastRemoteDisplayClient.zzb(this.c).d("onError: %d", Integer.valueOf(errorCode));
        CastRemoteDisplayClient.zzd(this.c);
        // setResultOrApiException fails the task with an ApiException for a non-success status, so
        // the error path reaches task listeners as an exception rather than a result.
        TaskUtil.setResultOrApiException(Status.RESULT_INTERNAL_ERROR, this.b);
    }

    @Override
    public final void zzf() {
        CastRemoteDisplayClient.zzb(this.c).d("onDisconnected", new Object[0]);
        CastRemoteDisplayClient.zzd(this.c);
        TaskUtil.setResultOrApiException(Status.RESULT_SUCCESS, this.b);
    }
}
