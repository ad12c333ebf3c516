/*
 * Registered in onServiceConnected. When the service process dies, it unlinks itself, nulls the
 * wrapper's binder and runs onServiceDisconnected(null). The binder null check keeps a repeated
 * notice from doing this twice.
 */
package com.galnono.android.galnono.fvprocess;

import android.os.IBinder;

class ServiceDeathRecipient implements IBinder.DeathRecipient {
    final MainServiceConnection connection;

    ServiceDeathRecipient(MainServiceConnection connection) {
        this.connection = connection;
    }

    @Override
    public void binderDied() {
        if (connection.wrapper.binder != null) {
            connection.wrapper.binder.unlinkToDeath(ServiceDeathRecipient.this, 0);
            connection.wrapper.binder = null;
            connection.onServiceDisconnected(null);
        }
    }
}
