/*
 * Connects a Recorder's lifecycle callbacks to the app's recording UI: a foreground notification
 * from FVMediaProjectionService, the floating ScreenRecorderFloatButton, a wake lock, and delivery
 * of the finished file. onStart either uses an already running service at once or binds it; in the
 * bound case, onServiceConnected runs the same startNotification and onRecordStart pair. onPause
 * and onResume redraw the button icon and the notification. onStop, onTimeUpdate and onSaved
 * unbind the service and schedule the wake-lock release; onStop and onTimeUpdate also hide the
 * button and show the window views again. The optional DataCallback is answered at most once and
 * then cleared.
 */
package com.galnono.android.galnono.screencapture;

import app.util2.AndroidVersion;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.galnono.android.FooApp;
import com.galnono.android.AppSettings2;
import com.galnono.android.galnono.fvprocess.GalnoNoService;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.gesture.circleReco.FVMediaProjectionService;

import app.capture.RecordCallback;

import app.item.FileItem2;

import app.media2.Recorder;

import app.notify.NotificationWrapper;

import app.util2.PathUtils2;
import app.util2.ImageUtils;
import app.util2.LogUtil;
import app.util2.NotificationUtils;
import app.util2.ScreenUtils;
import app.util2.ThemeColorMap;
import app.util2.ToastUtils;
import app.util2.ViewDimens;

import callback.DataCallback;

public class ScreenRecorderController implements RecordCallback {
    /**
     * Answered with (true, path) for a usable file or (false, null) otherwise; every path that
     * answers it sets it to null right after.
     */
    public DataCallback callback = null;
    protected Recorder recordTask;
    private RemoteViews notificationViews = null;
    private NotificationWrapper notificationWrapper;
    /**
     * True only while this controller's own binding is connected. It guards unbindService, which
     * throws IllegalArgumentException for a connection that is not bound, and it skips rebinding
     * in onStart.
     */
    private boolean serviceBound = false;
    /**
     * Releases the wake lock taken in onRecordStart. Posted 5000 ms after a recording ends or is
     * saved, and removed when the next recording starts.
     */
    private static Runnable hideNotificationRunnable = () -> ScreenUtils.releaseWakeLock();

    /**
     * In the bound case, start handling waits for this connection; a disconnection only clears the
     * flag.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override // android.content.ServiceConnection
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ScreenRecorderController.this.serviceBound = true;
            LogUtil.logErrorForce("ScreenRecoderStatusHand", "onServiceConnected is called");
            ScreenRecorderController.this.startNotification();
            ScreenRecorderController.this.onRecordStart();
        }

        @Override // android.content.ServiceConnection
        public void onServiceDisconnected(ComponentName componentName) {
            ScreenRecorderController.this.serviceBound = false;
            LogUtil.logErrorForce("ScreenRecoderStatusHand", "onServiceDisconnected#### is called");
        }
    };

    public ScreenRecorderController(Recorder recorder, DataCallback dataCallback) {
        this.recordTask = recorder;
        this.callback = dataCallback;
    }

    /**
     * Shows and enables the float button through the main handler; refreshPanel posts the reverse.
     */
    private void refreshRecordPanel() {
        FooApp.mainHandler.post(() -> {
            ScreenRecorderFloatButton.getInstance().show();
            ScreenRecorderFloatButton.getInstance().setEnabled(true);
        });
    }

    /**
     * Creates the RemoteViews once and refills it on each call. notificationWrapper must already
     * be set, because each intent carries its id.
     */
    private void buildNotificationViews() {
        if (this.notificationViews == null) {
            this.notificationViews = new RemoteViews(FooApp.context.getPackageName(), R.layout.screen_record_notification);
        }
        this.notificationViews.setTextViewText(R.id.notify_title, FooApp.context.getString(R.string.screenrecorder_notification_title));
        this.notificationViews.setTextColor(R.id.notify_title, NotificationUtils.getStyle().titleColor);
        this.notificationViews.setImageViewBitmap(R.id.iv_item1, createIconBitmap(R.drawable.screenrecorder_pause, -278483));
        this.notificationViews.setImageViewBitmap(R.id.iv_item2, createIconBitmap(R.drawable.screenrecorder_stop, -4056997));
        this.notificationViews.setImageViewBitmap(R.id.iv_item3, createIconBitmap(R.drawable.toolbar_edit, -9920712));
        this.notificationViews.setImageViewBitmap(R.id.iv_item4, createIconBitmap(R.drawable.screenrecorder_webcam, -16611119));
        this.notificationViews.setImageViewBitmap(R.id.iv_item5, createIconBitmap(R.drawable.screenrecorder_setting, ThemeColorMap.getThemeColor(R.drawable.foo_setting)));
        int flags = 0;
        // Android 12 (S) and later require an explicit mutability flag on PendingIntents; earlier
        // versions get 0.
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_MUTABLE;
        }
        Context context = FooApp.context;
        Intent itemIntent1 = new Intent(FooApp.context, ScreenRecorderNotificationReceiver.class);
        itemIntent1.setAction("com.galnono.android.intent.screenRecorder_pause_resume");
        itemIntent1.putExtra("notification_id", this.notificationWrapper.getId());
        // All five intents use request code 0. Their distinct actions keep them separate
        // PendingIntents, because extras such as notification_id do not count when PendingIntents
        // are matched.
        PendingIntent intent1 = PendingIntent.getBroadcast(context, 0, itemIntent1, flags);
        NotificationUtils.setClickAction(this.notificationViews, R.id.layout_item1, intent1, true);

        Intent itemIntent2 = new Intent(FooApp.context, ScreenRecorderNotificationReceiver.class);
        itemIntent2.setAction("com.galnono.android.intent.screenRecorder_stop");
        itemIntent2.putExtra("notification_id", this.notificationWrapper.getId());
        PendingIntent intent2 = PendingIntent.getBroadcast(context, 0, itemIntent2, flags);
        NotificationUtils.setClickAction(this.notificationViews, R.id.layout_item2, intent2, true);

        Intent itemIntent3 = new Intent(FooApp.context, ScreenRecorderNotificationReceiver.class);
        itemIntent3.setAction("com.galnono.android.intent.screenRecorder_edit");
        itemIntent3.putExtra("notification_id", this.notificationWrapper.getId());
        PendingIntent intent3 = PendingIntent.getBroadcast(context, 0, itemIntent3, flags);
        NotificationUtils.setClickAction(this.notificationViews, R.id.layout_item3, intent3, true);

        Intent itemIntent4 = new Intent(FooApp.context, ScreenRecorderNotificationReceiver.class);
        itemIntent4.setAction("com.galnono.android.intent.screenRecorder_camera");
        itemIntent4.putExtra("notification_id", this.notificationWrapper.getId());
        PendingIntent intent4 = PendingIntent.getBroadcast(context, 0, itemIntent4, flags);
        NotificationUtils.setClickAction(this.notificationViews, R.id.layout_item4, intent4, true);

        Intent itemIntent5 = new Intent(FooApp.context, ScreenRecorderNotificationReceiver.class);
        itemIntent5.setAction("com.galnono.android.intent.screenRecorder_setting");
        itemIntent5.putExtra("notification_id", this.notificationWrapper.getId());
        PendingIntent intent5 = PendingIntent.getBroadcast(context, 0, itemIntent5, flags);
        NotificationUtils.setClickAction(this.notificationViews, R.id.layout_item5, intent5, true);
    }

    /**
     * Builds a 32 dp circle in bgColor, with the icon filled in colour -1 (opaque white as an ARGB
     * int) through SRC_ATOP.
     */
    private Bitmap createIconBitmap(int iconRes, int bgColor) {
        return ImageUtils.createCircleIcon(iconRes, ViewDimens.dpToPx(32), ViewDimens.dpToPx(32), bgColor, new PorterDuffColorFilter(-1, PorterDuff.Mode.SRC_ATOP));
    }

    /**
     * Takes the service's foreground notification and, from Lollipop up, replaces its content with
     * the five-button RemoteViews. Below Lollipop it sets plain text and a content intent that
     * sends the stop action. Any exception, such as a null service instance, is printed and
     * swallowed so start handling continues.
     */
    private void startNotification() {
        try {
            this.notificationWrapper = FVMediaProjectionService.instance.getForegroundNotification();
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP) {
                buildNotificationViews();
                FVMediaProjectionService.instance.updateNotification(this.notificationViews);
                return;
            }
            this.notificationWrapper.setContentText(FooApp.context.getString(R.string.screenrecorder_notification_msg));
            this.notificationWrapper.setTitle(FooApp.context.getString(R.string.screenrecorder_notification_title));
            Intent intent = new Intent(FooApp.context, ScreenRecorderNotificationReceiver.class);
            intent.setAction("com.galnono.android.intent.screenRecorder_stop");
            intent.putExtra("notification_id", this.notificationWrapper.getId());
            this.notificationWrapper.setContentIntent(intent, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The pending release is removed before the lock is acquired. Otherwise a release posted by an
     * earlier recording's end, less than 5000 ms ago, would drop this lock. The runnable is
     * static, so this also cancels one posted by another controller.
     */
    private void onRecordStart() {
        LogUtil.logError("ScreenRecoderStatusHand", "ScreenRecorder onStart is called");
        refreshRecordPanel();
        // Window views hidden here are shown again by onStop and onTimeUpdate.
        if (AppSettings2.getInstance().getBoolean("s_record_hide_icon", false)) {
            GalnoNoService.getInstance().setWindowViewsShown(false);
        }
        FooApp.mainHandler.removeCallbacks(hideNotificationRunnable);
        ScreenUtils.acquireWakeLock();
    }

    /**
     * Answers callback with (false, null), restores the window views, hides the float button and
     * schedules the wake-lock release.
     */
    @Override
    public void onStop() {
        unbindRecordService();
        DataCallback dataCallback = this.callback;
        if (dataCallback != null) {
            dataCallback.onData(false, null);
            this.callback = null;
        }
        GalnoNoService shown = GalnoNoService.getInstance();
        if (shown != null) {
            shown.setWindowViewsShown(true);
        }
        refreshPanel();
        FooApp.mainHandler.postDelayed(hideNotificationRunnable, 5000);
    }

    /**
     * Shows the full-screen panel on the main thread and refreshes the layout, or shows a
     * task_fail toast when GalnoNoService is absent.
     */
    @Override
    public void onRelease() {
        FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ScreenRecorderManager.getInstance().getScreenPanel().show();
                GalnoNoService galnoNoService = GalnoNoService.getInstance();
                if (galnoNoService != null) {
                    galnoNoService.refreshLayout();
                } else {
                    ToastUtils.show(R.string.task_fail, Toast.LENGTH_LONG);
                }
            }
        });
    }

    /**
     * Handles a finished recording. A missing or zero-byte output file is deleted. Otherwise the
     * path goes to callback if one is set, or to the actionHandler along with seconds.
     */
    @Override
    public void onTimeUpdate(long seconds) {
        try {
            unbindRecordService();
            GalnoNoService galnoNoService = GalnoNoService.getInstance();
            if (galnoNoService == null) {
                // Without GalnoNoService the output file is not checked; only a toast with its
                // path is shown.
                ToastUtils.show(FooApp.context.getString(R.string.file_create_success, this.recordTask.getOutputPath()), Toast.LENGTH_LONG);
            } else {
                try {
                    String path = this.recordTask.getOutputPath();
                    FileItem2 create = FileItem2.create(path);
                    // loadFromCache must succeed before the size is read; a file that fails either
                    // check is deleted.
                    if (create.loadFromCache() && create.getSize() > 0) {
                        DataCallback dataCallback = this.callback;
                        if (dataCallback != null) {
                            dataCallback.onData(true, path);
                            this.callback = null;
                        } else {
                            galnoNoService.actionHandler.handleRecordFinished(path, seconds);
                        }
                    } else {
                        create.deleteQuietly();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // callback is still set here only if it was not answered above: the service was
            // absent, the file was missing or empty, or an exception occurred. A 0-byte file, for
            // example, is deleted and the callback then gets (false, null).
            DataCallback dataCallback2 = this.callback;
            if (dataCallback2 != null) {
                dataCallback2.onData(false, null);
                this.callback = null;
            }
        } finally {
            // This runs even if unbinding or getOutputPath throws, so the button is always hidden
            // and the wake-lock release is always scheduled.
            refreshPanel();
            FooApp.mainHandler.postDelayed(hideNotificationRunnable, 5000);
            GalnoNoService shown = GalnoNoService.getInstance();
            if (shown != null) {
                shown.setWindowViewsShown(true);
            }
        }
    }


    /**
     * Like onTimeUpdate, but filePath and uri go to handleRecordSaved and callback is never used. The
     * panel and icon are left as they are.
     */
    @Override
    public void onSaved(String filePath, String uri) {
        try {
            unbindRecordService();
            GalnoNoService galnoNoService = GalnoNoService.getInstance();
            if (galnoNoService != null) {
                try {
                    FileItem2 create = FileItem2.create(filePath);
                    if (create.loadFromCache() && create.getSize() > 0) {
                        galnoNoService.actionHandler.handleRecordSaved(filePath, uri);
                    } else {
                        create.deleteQuietly();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Only exceptions show task_fail; an empty or missing file is deleted without
                    // notice.
                    ToastUtils.show(R.string.task_fail, Toast.LENGTH_LONG);
                }
            }
        } finally {
            FooApp.mainHandler.postDelayed(hideNotificationRunnable, 5000);
        }
    }

    /**
     * Acts only on a binding this controller made. When onStart found the service already running,
     * serviceBound stays false, and neither stopForeground nor unbindService runs here.
     * stopForeground(true) also removes the notification.
     */
    protected void unbindRecordService() {
        if (this.serviceBound) {
            Service service = FVMediaProjectionService.instance;
            if (service != null) {
                service.stopForeground(true);
            }
            FooApp.context.unbindService(this.serviceConnection);
            this.serviceBound = false;
        }
    }

    protected void refreshPanel() {
        FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ScreenRecorderFloatButton.getInstance().hide();
                ScreenRecorderFloatButton.getInstance().setEnabled(false);
            }
        });
    }

    /**
     * Pause and resume share the same refresh; updateNotification reads isRecording to pick the
     * texts and icons.
     */
    @Override
    public void onPause() {
        ScreenRecorderFloatButton.getInstance().updateIcon();
        updateNotification();
    }

    @Override
    public void onResume() {
        ScreenRecorderFloatButton.getInstance().updateIcon();
        updateNotification();
    }

    @Override
    public void onStart() {
        // A running service is used at once; otherwise binding starts, and onServiceConnected
        // later runs the same two steps.
        if (FVMediaProjectionService.instance != null) {
            startNotification();
            onRecordStart();
            return;
        }
        if (!this.serviceBound) {
            // BIND_AUTO_CREATE creates the service if needed; the bind is skipped while already
            // bound.
            FooApp.context.bindService(new Intent(FooApp.context, FVMediaProjectionService.class), this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Needs the notificationWrapper set by startNotification; every branch ends by reposting it.
     */
    public void updateNotification() {
        String text;
        boolean isRecording = this.recordTask.isRecording();
        // notificationViews exists only after the Lollipop-and-up path, where the title and first
        // icon are swapped. Otherwise only the content text changes.
        if (this.notificationViews != null) {
            if (isRecording) {
                text = FooApp.context.getString(R.string.screenrecorder_notification_title);
            } else {
                text = FooApp.context.getString(R.string.screenrecorder_pause);
            }
            this.notificationViews.setTextViewText(R.id.notify_title, text);
            this.notificationViews.setImageViewBitmap(R.id.iv_item1, createIconBitmap(isRecording ? R.drawable.screenrecorder_pause : R.drawable.screenrecorder_goon, isRecording ? -278483 : -16611119));
        } else {
            if (isRecording) {
                text = FooApp.context.getString(R.string.screenrecorder_notification_msg);
            } else {
                text = FooApp.context.getString(R.string.screenrecorder_pause);
            }
            this.notificationWrapper.setContentText(text);
        }
        this.notificationWrapper.repost();
    }
}
