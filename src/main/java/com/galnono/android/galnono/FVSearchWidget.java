/*
 * Home-screen widget provider whose onUpdate rebuilds the whole widget layout. A tap on the
 * widget's container sends a broadcast with the WIDGET_SEARCH action to FooDaemonReceiver. The
 * base onReceive dispatches update broadcasts to onUpdate, so every update passes through
 * refreshWidget; the override only adds a log line after that dispatch.
 */
package com.galnono.android.galnono;

import app.util2.AndroidVersion;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvprocess.FooDaemonReceiver;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.util2.PathUtils2;
import app.util2.LogUtil;

public class FVSearchWidget extends AppWidgetProvider {
    public FVSearchWidget self = this;

    private void refreshWidget() {
        ComponentName componentName = new ComponentName(FooApp.context, FVSearchWidget.class);
        RemoteViews remoteViews = new RemoteViews(FooApp.context.getPackageName(), R.layout.fv_search_widget_layout);
        Intent intent = new Intent(FooApp.context, FooDaemonReceiver.class);
        intent.setAction("com.galnono.android.intent.WIDGET_SEARCH");
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // From Android 12 (S) on, a PendingIntent must declare its mutability, so FLAG_MUTABLE is
        // added there; older versions get FLAG_UPDATE_CURRENT alone.
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        remoteViews.setOnClickPendingIntent(R.id.widget_container, PendingIntent.getBroadcast(FooApp.context, 0, intent, flags));
        // Updating by ComponentName applies these views to every placed instance of this widget,
        // regardless of the ids passed to onUpdate.
        AppWidgetManager.getInstance(FooApp.context).updateAppWidget(componentName, remoteViews);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        LogUtil.logError("FVSearchWidget", "onReceive " + intent.getAction());
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] iArr) {
        super.onUpdate(context, appWidgetManager, iArr);
        refreshWidget();
    }
}
