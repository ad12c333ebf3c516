package app.notify;

import app.util2.AndroidVersion;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.StringResources;

import com.galnono.android.StoragePaths;

/**
 * Wraps one Notification.Builder for a single notification id. Setters repost only after the first
 * post. Instances that have been posted are kept in a shared list.
 */
public class NotificationWrapper {

    private Notification notification;
    private Notification.Builder builder;
    private NotificationManager manager;

    private boolean visible;
    private boolean posted;
    private long progressValue = -1;
    private long progressTotal = -1;
    private int flags;
    private CharSequence title;
    private Context context;
    private int id;
    private PendingIntent deleteIntent;
    private PendingIntent contentIntent;
    private String channelName;

    private TextPaint textPaint = new TextPaint();
    private RemoteViews bigContentView;
    public long lastProgressUpdate = 0;
    public long lastTitleUpdate = 0;
    private boolean cancelled = false;
    public static final String settingChannelName = ResourceUtil.getString(StringResources.setting_custom_notification);
    public static final String ftpChannelName = ResourceUtil.getString(StringResources.ftpserver_plugin_name);
    public static final String musicChannelName = ResourceUtil.getString(StringResources.music_plugin_name);
    public static final String videoChannelName = ResourceUtil.getString(StringResources.video_plugin_name);
    public static final String taskChannelName = ResourceUtil.getString(StringResources.task) + StoragePaths.separator + ResourceUtil.getString(StringResources.audio_type_notification);
    public static final String runningTitle = ResourceUtil.getString(StringResources.service_running);
    public static final String floatPermissionTitle = ResourceUtil.getString(StringResources.authorize_floating_windows_permission);
    public static final String screenRecorderTitle = ResourceUtil.getString(StringResources.screenrecorder);
    public static final String ttsEngineTitle = ResourceUtil.getString(StringResources.setting_tts_engine);
    public static final String customTaskTitle = ResourceUtil.getString(StringResources.custom_task);
    public static final String floatMenuChannelName = ResourceUtil.getString(StringResources.menu_float) + StoragePaths.separator + ResourceUtil.getString(StringResources.app_hidden);
    public static final String taskAudioChannelName = ResourceUtil.getString(StringResources.task) + StoragePaths.separator + ResourceUtil.getString(StringResources.audio_type_notification);

    /**
     * Holds instances that have been posted and not cancelled or demoted. Guard it by
     * synchronizing on the list itself.
     */
    private static List<NotificationWrapper> activeNotifications = new LinkedList<>();
    private boolean foregroundShown = false;

    /**
     * Channels are created only when both StoragePaths.appVersion and the device are at 26 or
     * above. Otherwise the builder gets no channel id. Each notification id gets its own channel
     * whose id is the id's decimal string, so 501 becomes "501". A null or empty name falls back
     * to channelTitle(notificationId).
     */
    public static void attachChannel(NotificationManager notificationManager, int notificationId, String channelName, Notification.Builder builder) {
        if (StoragePaths.appVersion < 26 || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        ChannelInit.ensureInit();

        String channelId = String.valueOf(notificationId);
        NotificationChannel channel = ChannelFactory.createChannel(
            channelId,
            TextUtils.isEmpty(channelName) ? channelTitle(notificationId) : channelName,
            NotificationManager.IMPORTANCE_LOW);
        channel.enableLights(false);
        channel.enableVibration(false);

        notificationManager.createNotificationChannel(channel);
        builder.setChannelId(channelId);
    }

    /**
     * Same rules as attachChannel, but for NotificationCompat builders. Keep the two in step.
     */
    public static void attachCompatChannel(NotificationManager notificationManager, int notificationId, String channelName, NotificationCompat.Builder builder) {
        if (StoragePaths.appVersion < 26 || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        ChannelInit.ensureInit();

        String channelId = String.valueOf(notificationId);
        NotificationChannel channel = ChannelFactory.createChannel(
            channelId,
            TextUtils.isEmpty(channelName) ? channelTitle(notificationId) : channelName,
            NotificationManager.IMPORTANCE_LOW);
        channel.enableLights(false);
        channel.enableVibration(false);

        notificationManager.createNotificationChannel(channel);
        builder.setChannelId(channelId);
    }

    /**
     * Gives channel names for the listed ids. Any other id uses the app name.
     */
    public static String channelTitle(int notificationId) {
        switch (notificationId) {
            case 501: return runningTitle;
            case 502: return floatPermissionTitle;
            case 503: return screenRecorderTitle;
            case 504: return ttsEngineTitle;
            case 505: return customTaskTitle;
            case 601: return floatMenuChannelName;
            case 9234712: return ftpChannelName;
            case 134473434: return musicChannelName;
            case 1769237665: return settingChannelName;
            default: return ResourceUtil.getString(StringResources.app_name);
        }
    }

    /**
     * Returns the first listed instance with this id, or null. An instance not yet posted or
     * already cancelled is never found.
     */
    public static NotificationWrapper findById(int id) {
        synchronized (activeNotifications) {
            for (NotificationWrapper notification : activeNotifications) {
                if (notification.id == id) {
                    return notification;
                }
            }
        }
        return null;
    }

    /**
     * These bits are ORed into each built notification. Clearing a bit here cannot remove a bit
     * that the builder itself set.
     */
    private void updateFlag(int flag, boolean enable) {
        if (enable) {
            flags |= flag;
        } else {
            flags &= (~flag);
        }
    }

    public static int pendingId = 1223423787;

    public NotificationWrapper(Context context, int id) {
        this(context, id, false);
    }

    /**
     * When visible is true, the first post tries to make this the service's foreground
     * notification.
     */
    public NotificationWrapper(Context context, int id, boolean visible) {
        this.context = context;
        this.visible = visible;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        posted = false;
        this.id = id;
        textPaint.setTextSize(16);
        builder = new Notification.Builder(this.context);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
    }

    /**
     * For an ordinary notification, true sets FLAG_AUTO_CANCEL and false clears it. A foreground
     * one accepts only false; true throws UnsupportedOperationException.
     */
    public void setNoClear(boolean noClear) {
        if(!visible) {
            updateFlag(Notification.FLAG_AUTO_CANCEL, noClear);
        }else{
            if (noClear) throw new java.lang.UnsupportedOperationException("This operation is not suppored");

        }
    }

    public int getId(){
        return id;
    }

    public void setContent(RemoteViews view){
        builder.setContent(view);
    }

    public void setContentText(CharSequence text){
        builder.setContentText(text);
        if (posted)
            postNotification(true);
    }

    /**
     * A title set within 300 ms of the last shown one is stored but not shown, unless progress has
     * reached the total. refreshTitle or the next setProgress shows the stored title.
     */
    public void setTitle(CharSequence title){
        this.title = title;
        long now = new Date().getTime();
        if(now - lastTitleUpdate < 300 && progressValue != progressTotal){ // update title at most every 0.3s
            return;
        }
        lastTitleUpdate = now;
        builder.setContentTitle(title);
        if (posted) {
            postNotification(true);
        }
    }

    /**
     * From API 31 a PendingIntent needs an explicit mutability flag. With request code 0 and
     * FLAG_UPDATE_CURRENT, equal intents share one PendingIntent, and the newest extras replace
     * the older ones.
     */
    public void setDeleteIntent(Intent deleteIntent, boolean isActivityIntent) {
        int extraFlags = AndroidVersion.getSdkInt() >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        if (isActivityIntent) {
            this.deleteIntent = PendingIntent.getActivity(context, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT | extraFlags);
        } else {
            this.deleteIntent = PendingIntent.getBroadcast(context, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT | extraFlags);
        }
        builder.setDeleteIntent(this.deleteIntent);
        if (posted)
            postNotification(true);
    }

    /**
     * Calling this twice does nothing the second time, and postNotification never shows this
     * instance again. A notification held as the service's foreground is demoted instead of
     * cancelled by id.
     */
    public synchronized void cancel(){
        if (cancelled) {
            return;
        }
        cancelled = true;
        if (foregroundShown) {
            foregroundShown = false;
            ForegroundNotifier.demoteFromForeground();
        } else {
            manager.cancel(id);
        }
        // foregroundShown is already false here, so this call only sets visible to false.
        setForeground(false);
        synchronized (activeNotifications) {
            activeNotifications.remove(this);
        }
        posted = false;
    }

    /**
     * Only a shown foreground notification passed false is demoted. update() then reposts it with
     * the same id as an ordinary notification. Passing true only matters before the first post.
     */
    public void setForeground(boolean foreground){
        boolean removeFromForeground = false;
        if (!foreground && this.foregroundShown) {
            this.foregroundShown = false;
            ForegroundNotifier.demoteFromForeground();
            removeFromForeground = true;
            synchronized (activeNotifications) {
                activeNotifications.remove(this);
            }
        }
        this.visible = foreground;
        if (removeFromForeground) {
            update();
        }
    }

    public void setSmallIcon(int resId){
        builder.setSmallIcon(resId);
        if (posted) postNotification(true);
    }

    /**
     * Must be set before setProgress runs on a posted notification. The value -1 means unset.
     */
    public void setTotal(long total){
        progressTotal = total;
    }

    public void setChannelName(String name) {
        channelName = name;
    }

    public void setOngoing(boolean ongoing){
        builder.setOngoing(ongoing);
        if(posted) postNotification(true);
    }

    public void setContentIntent(Intent contentIntent, boolean isActivityIntent) {
        // a unique action keeps each pending intent distinct
        contentIntent.setAction(Long.toString(System.currentTimeMillis()));
        int extraFlags = AndroidVersion.getSdkInt() >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        if (isActivityIntent) {
            this.contentIntent = PendingIntent.getActivity(context, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT | extraFlags);
        } else {
            this.contentIntent = PendingIntent.getBroadcast(context, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT | extraFlags);
        }
        builder.setContentIntent(this.contentIntent);
        if (posted)
            postNotification(true);
    }

    public void setPriority(int priority){
        if(AndroidVersion.getSdkInt()>=Build.VERSION_CODES.JELLY_BEAN){
            builder.setPriority(priority);
        }
    }

    /**
     * Repaints at most once per 300 ms, except when progress equals the total, so the final value
     * always shows. Example: 250 of 1000 makes the title "title(25%)", and the integer division
     * truncates. While posted, an unset total throws IllegalArgumentException and a total of 0
     * throws ArithmeticException.
     */
    public void setProgress(long progress){
        progressValue = progress;

        // update progress every 0.3s
        long now = new Date().getTime();
        if(now - lastProgressUpdate < 300 && progressValue != progressTotal){
            return;
        }
        lastProgressUpdate = now;
        if(posted)
        {
            long p = 0;
            if (progressTotal == -1)
                throw new IllegalArgumentException("Set total value for progress first!");
            else
                p = progressValue*100/progressTotal;
            CharSequence styleTitle = title + "(" + p +"%)";
            builder.setContentTitle(styleTitle);
            postNotification(true);
        }
    }

    /**
     * Shows the plain stored title, dropping the percentage suffix that setProgress adds.
     */
    public void refreshTitle() {
        if (posted) {
            builder.setContentTitle(title);
            postNotification(true);
        }
    }

    public void setTicker(CharSequence text) {
        builder.setTicker(text);
    }

    public synchronized void update(){
        postNotification(false);
    }

    /**
     * Every post rebuilds from the builder and registers the channel again. Any exception is
     * printed and swallowed, so a failed build leaves posted unchanged.
     */
    public synchronized void postNotification(boolean retry) {
        try {
            if (cancelled) {
                return;
            }
            attachChannel(manager, id, channelName, builder);
            notification = builder.build();
            notification.flags |= flags;
            // the first post of a foreground notification tries to attach it to the service
            if (visible && !posted) {
                foregroundShown = ForegroundNotifier.promoteToForeground(id, notification);
                if (!foregroundShown) {
                    manager.notify(id, notification);
                }
            } else {
                manager.notify(id, notification);
            }

            // Added to the list only once, on the first successful post.
            if (!posted) {
                synchronized (activeNotifications) {
                    activeNotifications.add(this);
                }
            }
            posted = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reposts the last built Notification unchanged, so builder changes since that build do not
     * appear.
     */
    public void repost() {
        try {
            manager.notify(id, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds without posting and adds bigContentView when it is set. Returns null if building
     * throws.
     */
    public Notification build() {
        try {
            attachChannel(manager, id, channelName, builder);
            notification = builder.build();
            notification.flags |= flags;
            if(bigContentView!=null){
                notification.bigContentView = bigContentView;
            }
            return notification;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
