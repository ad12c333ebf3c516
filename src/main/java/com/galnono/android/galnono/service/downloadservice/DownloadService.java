/*
 * Runs HTTP downloads for bound clients, one DownloadTask per URL held in downloadTasks, and ends
 * its own process once no download remains. Binder calls look tasks up by URL. startTask cancels
 * the pending exit alarm, gives the task the shared RemoteCallbackList and the caller's callback,
 * and sets a listener that removes the task when it ends. When the last task ends, the listener
 * schedules the exit alarm again. The alarm broadcasts the exit action to DownloadServiceReceiver,
 * which hands it to onReceive here, and the process exits only if the table is empty.
 */
package com.galnono.android.galnono.service.downloadservice;

import app.util2.AndroidVersion;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteCallbackList;

import com.galnono.android.LocalSocketService;

import java.util.Hashtable;

import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.LogUtil;
import callback.ReceiverCallback;

public class DownloadService extends LocalSocketService implements ReceiverCallback {

	private class DownloadBinder extends IDownloadService.Stub {

		@Override
		public void unregisterCallback(String url, IDownloadCallback cb) {
			// Clears the task's callbacks first, so later progress events of this URL reach no
			// client, then drops the binder from the shared list.
			DownloadTask dt = (DownloadTask) downloadTasks.get(url);
			if (dt != null) {
				dt.attachCallbacks(null, null);
			}
			callbacks.unregister(cb);
		}

		@Override
		public void pauseTask(String url, Bundle params) {
			DownloadTask dt = (DownloadTask) downloadTasks.get(url);
			if (dt != null)
				dt.pause();
		}

		@Override
		public long getDownloadedSize(String url) {
			DownloadTask dt = (DownloadTask) downloadTasks.get(url);
			if (dt != null) {
				return dt.getDownloadedSize();
			}

			// An unknown or finished URL reports 0, the same as getTotalSize does.
			return 0;
		}

		@Override
		public void startTask(String url, String fileName, Bundle params, IDownloadCallback cb) {
			// Cancelled before the task exists, so an idle exit scheduled earlier does not end the
			// process while this download runs.
			cancelExitAlarm();

			DownloadTask dt = null;
			// The URL is the key. A second start for the same URL reuses the old task with its
			// original file name and params, but replaces its callback and listener and calls
			// start again.
			if (!downloadTasks.containsKey(url)) {
				dt = new DownloadTask(url, fileName, params);
				downloadTasks.put(url, dt);
			} else {
				dt = (DownloadTask) downloadTasks.get(url);
			}
			dt.attachCallbacks(callbacks, cb);
			dt.setListener(new DownloadTask.DownloadTaskListener() {
				@Override
				public void onEnd(DownloadTask task) {
					// getTaskId returns the URL given to the constructor, so this removes the same
					// key that startTask put.
					downloadTasks.remove(task.getTaskId());
					if (downloadTasks.isEmpty()) {
						LogUtil.logDebug(TAG, "Download service onEnd");
						scheduleExitAlarm();
					}
				}
			});
			callbacks.register(cb);
			dt.start();
		}

		@Override
		public long getTotalSize(String url) {
			DownloadTask dt = (DownloadTask) downloadTasks.get(url);
			if (dt != null) {
				return dt.getTotalSize();
			}
			return 0;
		}
	}

	private static final String TAG = "DownloadService";
	private DownloadBinder binder = null;
	/**
	 * Shared by every task; each task holds it only to bracket its own callback with
	 * begin/finishBroadcast.
	 */
	private RemoteCallbackList callbacks = new RemoteCallbackList();
	private Hashtable downloadTasks = new Hashtable();

	@Override
	public String getSocketName() {
		return "DownloadService";
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Created lazily and cleared in onUnbind; exitIfIdle reads it to decide whether to
		// reschedule the alarm.
		if (binder == null)
			binder = new DownloadBinder();
		LogUtil.logDebug(TAG, "###DownloadService onbind");
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		LogUtil.logDebug(TAG, "###DownloadService onUnbind");
		// With binder null, exitIfIdle exits at once if idle. Otherwise it schedules no alarm, so
		// the process lives until the last task's onEnd schedules one.
		binder = null;
		stopSelf();
		exitIfIdle();
		return super.onUnbind(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Registered before the alarm is scheduled, so the exit broadcast finds this service to
		// forward to.
		DownloadServiceReceiver.setService(this);
		// Scheduled at creation, so a service that never receives a task still ends.
		scheduleExitAlarm();
	}

	private void cancelExitAlarm() {
		if (exitIntent != null) {
			AndroidUtils.cancelAlarm(this, exitIntent);
			exitIntent = null;
		}
	}

	private void scheduleExitAlarm() {
		// Cancelling first keeps exitIntent the only pending exit alarm this service tracks.
		cancelExitAlarm();
		Intent it = new Intent(this, DownloadServiceReceiver.class);
		it.setAction("com.galnono.android.intent.EXIT_DOWNLOAD_SERVICE");
		// This value is passed as the flags argument of getBroadcast, not the request code;
		// Android 12 and later require an explicit mutability flag.
		int requestCode = 0;
		if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.S)
			requestCode = requestCode | PendingIntent.FLAG_MUTABLE;
		exitIntent = PendingIntent.getBroadcast(this, 0, it, requestCode);
		AndroidUtils.scheduleAlarm(this, exitIntent, 60, false);
	}

	private void exitIfIdle() {
		if (downloadTasks.isEmpty()) {
			cancelExitAlarm();
			System.exit(0);
		} else {
			if (binder != null) {
				scheduleExitAlarm();
			}
		}
	}

	/**
	 * Null whenever no exit alarm is pending.
	 */
	PendingIntent exitIntent = null;

	@Override
	public void onReceive(Context ctx, Intent intent) {
		String action = intent.getAction();
		LogUtil.logDebug(TAG, "DownloadService receive action " + action);
		if (action.equals("com.galnono.android.intent.EXIT_DOWNLOAD_SERVICE")) {
			LogUtil.logDebug(TAG, "DownloadService receive exit");
			// The exit broadcast is ignored while downloads remain; the last task's onEnd
			// schedules a new one.
			if (downloadTasks.isEmpty()) {
				LogUtil.logDebug(TAG, "###DownloadService exit " + System.currentTimeMillis());
				cancelExitAlarm();
				stopSelf();
				System.exit(0);
			}
		}
	}

	@Override
	public boolean isReady() {
		return false;
	}

	@Override
	public Bitmap captureBitmap() {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system is not asked to recreate the service after it kills the process.
		return START_NOT_STICKY;
	}
}
