/*
 * Abstract base for operations run against the zzx cast client. Its failure result is a g1_2 that
 * wraps the status, and each subclass supplies zza to do the actual call.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;

import com.google.android.gms.cast.internal.zzx;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

abstract class h1_2 extends com.google.android.gms.cast.internal.zzc {
    public h1_2(GoogleApiClient googleApiClient) {
        super(googleApiClient);
    }

    @Override
    public final Result createFailedResult(Status status) {
        return new g1_2(this, status);
    }

    public abstract void zza(zzx castClient) throws RemoteException;
}
