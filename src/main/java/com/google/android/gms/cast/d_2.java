/*
 * Client builder that constructs a zzeg from the context, looper, client settings and both
 * connection callbacks. Because its type is NoOptions, it takes no API options.
 */
package com.google.android.gms.cast;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.internal.cast.zzeg;

final class d_2 extends Api.AbstractClientBuilder<zzeg, Api.ApiOptions.NoOptions> {
    d_2() {
    }

    @Override
    public final zzeg buildClient(Context context, Looper looper, ClientSettings settings, Api.ApiOptions.NoOptions options, GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
        // Builds a new zzeg on every call, and the options argument is not forwarded.
        return new zzeg(context, looper, settings, callbacks, listener);
    }
}
