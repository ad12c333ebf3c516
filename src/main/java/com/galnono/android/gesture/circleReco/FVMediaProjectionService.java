/*
 * Bound Android service that runs in the foreground with an ongoing notification while media
 * projection is in use, and it publishes itself through the static instance field. Binding creates
 * the notification once and starts foreground mode shortly after returning the binder. Callers can
 * then swap in custom notification views through updateNotification. Destroying the service leaves
 * foreground mode and clears the static reference.
 */
package com.galnono.android.gesture.circleReco;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.galnono.android.FooApp;

import app.util2.LogUtil;
import app.util2.StringResources;

import app.notify.NotificationWrapper;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FVMediaProjectionService extends Service {

    /**
     * Set in onBind and cleared in onDestroy only while it still points to this service.
     */
    public static FVMediaProjectionService instance = null;

    /**
     * Holds no methods; it exists only to be returned from onBind.
     */
    public class LocalBinder extends Binder {
    }

    private NotificationWrapper foregroundNotification;

    private final IBinder binder = new LocalBinder();

    /**
     * From Android Q on, the media projection foreground type is passed, as that platform version
     * allows.
     */
    private void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(foregroundNotification.getId(), foregroundNotification.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION );
        } else {
            startForeground(foregroundNotification.getId(), foregroundNotification.build());
        }
    }

    /**
     * Is null until onBind has run.
     */
    public NotificationWrapper getForegroundNotification() {
        return foregroundNotification;
    }

    /**
     * Replaces the content with custom views and clears the title and text so only those views
     * show. It then calls startForeground again to post the changed notification. It must not be
     * called before onBind, because the notification does not exist until then.
     */
    public void updateNotification(RemoteViews views) {
        foregroundNotification.setContent(views);
        foregroundNotification.setTitle(null);
        foregroundNotification.setContentText(null);
        startForegroundNotification();
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.logError("FVMediaProjectionServic","####onBind####");

        instance = this;
        // The notification is built only on the first bind, so a later rebind keeps any content
        // set through updateNotification.
        if (foregroundNotification == null) {
            foregroundNotification = new NotificationWrapper(FooApp.context, 503);
            foregroundNotification.setTitle(FooApp.context.getString(StringResources.screenshot_preparing));
            foregroundNotification.setOngoing(true);
            foregroundNotification.setSmallIcon(R.drawable.foo_icon);
            foregroundNotification.setNoClear(true);
        }

        // Goes foreground 100 ms after onBind, on FooApp.mainHandler, so the binder is returned first.
        FooApp.mainHandler.postDelayed(() -> {
            startForegroundNotification();
        }, 100);

        return binder;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Passing true also removes the notification.
        stopForeground(true);
        // The check keeps a newer bound service's reference from being cleared by an older one
        // being destroyed.
        if (instance == this) {
            instance = null;
        }
        LogUtil.logError("FVMediaProjectionServic","####onDestroy###");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.logError("FVMediaProjectionServic","####onUnbind####");
        return super.onUnbind(intent);
    }
}
