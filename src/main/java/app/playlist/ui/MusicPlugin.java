/*
 * Runs a music player page: it builds a drawer layout whose main content is an FVMusicWidget under
 * a title bar, with a PlaylistPanel that slides in from the end edge. Widget and playlist
 * callbacks feed each other, so previous, next, completion and play errors pick an item from the
 * playlist and play it through playSong/playSongInternal. The static fields hold the shared state:
 * `instance` is the plugin whose widget keeps playing with a notification after its page is
 * destroyed, and castCallback plus the cast listeners are registered once and routed to that
 * instance. applyArgs registers the receivers, and openWithArgs builds or restores the views and
 * starts playback. post() fills an empty page with a random song, onDestroy either hands playback
 * to the background through startMusic or releases it, and stopMusic ends the background session
 * and unregisters everything.
 */
package app.playlist.ui;

import app.util2.AndroidVersion;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import app.backup.ShortcutIntents;
import bookmark.BookmarkManager;
import app.cast.CastButtonController;
import app.cast.CastCallback;
import app.cast.CastManager2;
import app.cast.CastMediaPlayer;
import app.cast.CastStateListener;
import app.dialogs.FilePropertyDialog;
import app.filetype.HistoryCache;
import app.talretro.ActionBarPresenter;
import app.talretro.StringIds;
import app.httpserver.FileStreamServer;
import app.item.FileItem2;
import app.model.FloatWindowManager;
import app.model.ListPopup;
import app.task.DeleteTask;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.DisplayUtil;
import app.util2.LocaleUtils;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.ShareUtils;
import app.util2.ThemeColorMap;
import app.util2.ToastUtils;
import app.util2.TypedMap;
import app.util2.ViewDimens;
import app.view.ExitListener;
import app.view.PageView;

import callback.PluginView;
import callback.ReceiverCallback;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooActionReceiver;
import com.galnono.android.FooApp;
import com.galnono.android.BroadcastIntent;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.file.fv.playlist.PlaylistItem;
import com.galnono.android.fooclasses.FVDrawerLayout;
import com.galnono.android.modules.fs.ui.FilePropertyView;
import com.galnono.android.plugin.MainInterface;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskStatusListener;
import com.galnono.android.widget.FVActionBarWidget;
import com.galnono.android.widget.FVMusicWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import com.galnono.android.galnono.fvvideoplayer.R;

public class MusicPlugin extends PluginBase {
    /**
     * Shared broadcast callback; being non-null is the flag registerReceivers and
     * unregisterReceivers use, so the listeners are added at most once across all plugin objects.
     */
    private static ReceiverCallback castCallback;

    /**
     * Written by onStatusChanged: true only while the widget's latest status is 2.
     */
    public static boolean castPlaying = false;

    /**
     * Registered with CastManager2 alongside castCallback; when a cast device disconnects while
     * the background instance is casting, the whole background session is stopped. Exceptions are
     * printed and swallowed so the listener never throws back into the cast manager.
     */
    private static CastStateListener playbackListener = new CastStateListener() {

        @Override
        public void onConnecting() {

        }

        @Override
        public void onConnected() {

        }

        @Override
        public void onDisconnected() {
            try {
                if (MusicPlugin.instance != null && MusicPlugin.instance.musicWidget.isCasting()) {
                    MusicPlugin.stopMusic();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Installed on the widget by onStatusChanged when the status becomes 1 while casting;
     * releasing the cast player then ends the background session through stopMusic.
     */
    private static CastMediaPlayer.ReleaseCallback castExitListener = new CastMediaPlayer.ReleaseCallback() {

        @Override
        public void onRelease() {
            stopMusic();
        }
    };

    private Context context;
    private FVActionBarWidget actionBar;

    /* container view */
    private FVDrawerLayout drawerLayout;
    /* music widget in drawer layout */
    public FVMusicWidget musicWidget;
    /* content widget in drawer layout */
    private PlaylistPanel playlistView;
    /* action bar button widget */
    ImageView playlistButton;

    ActionBarPresenter toolbarHelper;

    /**
     * True when the page was opened with no url, no url list and no playlist request; post() then
     * plays a random song or opens the lucky plugin, and isReady reports the negation.
     */
    boolean isEmptyState = false;
    /**
     * True from applyArgs until onDestroy; onCastConnected switches to the cast player only while
     * this is set.
     */
    boolean isActive = false;

    /**
     * Path last handed to the widget, as returned by playSong (null when nothing could be played);
     * it is what getCurrentPath returns and what the menu actions in getExtraList act on.
     */
    private String currentUrl = null;

    private String parentPath = null;

    /**
     * Set when the page is reopened to show a running background session ("resoremusic" or
     * "show_playlist"); in that case openWithArgs keeps the current views and playback instead of
     * rebuilding and replaying.
     */
    boolean restoreFromSaved = false;
    /**
     * Set when openWithArgs gets luckyType 0; post() then opens the "luckyset" plugin instead of
     * picking a random song itself.
     */
    boolean luckyMode = false;

    /**
     * Once set from "back_quit", isViewerActive no longer closes an open drawer on back, so the
     * host handles the back press.
     */
    private boolean backQuit = false;

    /**
     * The plugin playing in the background after its page was destroyed; set by startMusic,
     * cleared by stopMusic or when a page is opened again.
     */
    public static MusicPlugin instance;

    private static PluginItem pluginInfo = null;
    /**
     * Optional "real_name" from the open arguments; when non-empty it replaces the song title in
     * the action bar and pluginName.
     */
    private String realName = null;
    /**
     * Set when openWithArgs itself opens the drawer; the next onDrawerOpened consumes it and skips
     * its own setup, because openWithArgs already resumed the playlist.
     */
    boolean openedFromPlaylist = false;

    private ImageView castIcon;
    private CastButtonController castHelper;

    public MusicPlugin(Context context) {
        this.context = context;
    }

    /**
     * Only acts when a cast device is connected. The position is read before the player is
     * swapped, so the cast player resumes at the same spot; a position of 0 or less is not passed
     * on, so playback starts from the beginning.
     */
    private void switchToCast() {
        if (CastManager2.getInstance().isDeviceConnected()) {
            int pos = musicWidget.getSongPosition();
            CastMediaPlayer player = new CastMediaPlayer();
            musicWidget.setPlayer(player);
            if (pos > 0)
                musicWidget.setStartPos(pos);
            musicWidget.play(musicWidget.getCurrentPath(), true);
        }
    }

    /**
     * Returns {data path, title} of one random audio row, or null when there is none or a query
     * fails. Below Android R, "random() limit 1" is sent as the sort order; from R on, all rows
     * are counted first and then one row is fetched at a random offset through the limit and
     * offset query arguments. For example, with 40 songs nextInt(40) yields 0..39, and offset 17
     * returns the 18th row. An empty title falls back to PathUtils2.getName of the path.
     */
    private String[] findRandomSong(Context context) {
        Cursor cursor = null;
        try {
            String[] music = new String[2];
            ContentResolver cr = context.getContentResolver();
            if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.R) {
                cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[] { Media.DATA, Media.TITLE }, null, null, " random() limit 1");
            } else {
                // This first query asks for every column, but only its row count is used.
                cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        null, null, null, null);
                if (cursor == null || cursor.getCount() == 0) {
                    LogUtil.logErrorForce("EEE","not found song file");
                    return null;
                }
                int count = cursor.getCount();
                // Closed and set to null before the second query, so the finally block closes only
                // the cursor that is still open.
                cursor.close();
                cursor = null;

                // pick one row at a random offset
                int index = new Random().nextInt(count);
                Bundle queryArgs = new Bundle();
                queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);
                queryArgs.putInt(ContentResolver.QUERY_ARG_OFFSET, index);
                cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[] { Media.DATA, Media.TITLE }, queryArgs, null);
            }


            if (cursor == null || cursor.getCount() == 0) {
                LogUtil.logErrorForce("EEE","not found song file");
                return null;
            }

            cursor.moveToFirst();
            music[0] = cursor.getString(0);
            music[1] = cursor.getString(1);
            if (music[1] == null || music[1].length() == 0)
                music[1] = PathUtils2.getName(music[0]);
            return music;
        } catch (Exception e) {
            LogUtil.logErrorForce("EEE","exception:" + e.toString());
            e.printStackTrace();
            return null;
        }finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Remote paths are mapped through FileStreamServer.resolvePath. If that throws, the original
     * path is returned unchanged, and local paths are returned as they are.
     */
    private String resolvePath(String path) {
        String resolved = path;
        if (PathUtils2.isRemotePath(path)) {
            try {
                resolved = FileStreamServer.resolvePath(path);
            } catch (Exception e) {
            }
        }

        return resolved;
    }

    /**
     * Returns at once once musicWidget exists, so getViewInfo and openWithArgs can both call it.
     * views[0] is the widget wrapped with its title bar and becomes the drawer's main content, and
     * views[1] is the action bar. The end drawer is locked closed so a swipe cannot open it; only
     * the playlist button or code opens it. Scrim color 0 keeps the content from dimming.
     */
    private void initViews() {
        if (musicWidget != null)
            return;
        LayoutInflater inflater = ThemeLayoutInflater.from(context);
        musicWidget = (FVMusicWidget) inflater.inflate(R.layout.music_widget,
                null);
        musicWidget.initViews();
        View[] views = wrapWithTitleBar(inflater, musicWidget, true);

        drawerLayout = new FVDrawerLayout(context);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
        drawerLayout.setScrimColor(0);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener(){

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // When openWithArgs opened the drawer, the flag is consumed and nothing else
                // happens. Otherwise the panel is given the widget again, its playback state is
                // resumed and the button is highlighted.
                if (drawerView == playlistView.getPanelView()) {
                    if (openedFromPlaylist) {
                        openedFromPlaylist = false;
                        return;
                    }
                    playlistView.setFloatWidget(musicWidget);
                    playlistView.resumePlayback();
                    playlistButton.setSelected(true);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Closing the playlist always leaves multi-select mode, so the list is in
                // single-select mode when it reopens.
                if (drawerView == playlistView.getPanelView()) {
                    playlistView.contentWidget.getAdapter().setMultiSelect(false);
                    playlistButton.setSelected(false);
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        drawerLayout.addView(views[0], new DrawerLayout.LayoutParams(
                DrawerLayout.LayoutParams.WRAP_CONTENT, DrawerLayout.LayoutParams.WRAP_CONTENT));

        actionBar = ((FVActionBarWidget) views[1]);
        actionBar.setMenuBtnVisibility(true);
        actionBar.setSearchVisible(false, false);
        actionBar.setWindowSizeBtnVisibility(true);
        // The playlist button toggles the end drawer with animation.
        playlistButton = actionBar.setExtraBtn2(
                ResourceUtil.getDrawable(R.drawable.toolbar_playlist),
                ResourceUtil.getString(StringIds.playlist), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isDrawerOpen()) {
                            drawerLayout.closeDrawer(Gravity.END, true);
                        } else {
                            drawerLayout.openDrawer(Gravity.END, true);
                        }
                    }
                });

        actionBar.setAccessIconAndText(
                R.drawable.toolbar_access,  ResourceUtil.getString(StringIds.sidebar));

        actionBar.setTitleBarCallback(titleBarCallback);
        actionBar.setCenterTextBg(null);
        // Must run after actionBar is assigned, because initCastView adds the cast button to it.
        initCastView();

        // After a playlist action, this panel closes the whole page through the page's exit
        // listener.
        playlistView = new PlaylistPanel(context, 1) {

            @Override
            public void refreshAfterAction() {
                pageCallback.onExit();
            }
        };
        playlistView.setCallback(pageCallback);

        playlistView.setFloatWidget(musicWidget);
        DrawerLayout.LayoutParams rootLp = new DrawerLayout.LayoutParams(
                DrawerLayout.LayoutParams.WRAP_CONTENT, DrawerLayout.LayoutParams.WRAP_CONTENT);
        rootLp.gravity = Gravity.END;
        rootLp.leftMargin = (int) ResourceUtil.getDimension2(R.dimen.rtl_padding_n_dp64);
        rootLp.setMarginStart(ViewDimens.dpToPx(-64));
        drawerLayout.addView(playlistView.getPanelView(), rootLp);
        playlistView.setListener(new PlaylistPanel.PlaylistListener() {

            @Override
            public void onItemClicked(PlaylistItem item, boolean isIconClicked) {
                if (!isIconClicked) {
                    currentUrl = playSong(item.data, false, false, item, true);
                    return;
                }
                if (musicWidget.getCurrentPlayingStatus() == 0
                        || musicWidget.getCurrentPlayingStatus() == 4) {
                    currentUrl = playSong(item.data, true, false, item, true);
                } else {
                    if (musicWidget.isPaused()) {
                        musicWidget.resume();
                    } else if (!musicWidget.isPaused()) {
                        musicWidget.pause(true);
                    }
                    FooApp.WebWidgetHelper.setItemData(501, null);
                }
            }

            @Override
            public void play(PlaylistItem item) {
                currentUrl = playSong(item.data, false, false, item, false);
            }

            @Override
            public void refresh() {
                // Closes the drawer without animation.
                drawerLayout.closeDrawer(Gravity.END, false);
            }

            @Override
            public boolean isPlaying() {
                return musicWidget.isPlaying();
            }

        });

        musicWidget.setPlayerListener(new FVMusicWidget.PlayerListener() {

            // Previous and next pass true to the playlist getters, while track completion passes
            // false; a completion is ignored while the widget reports status 6.
            @Override
            public void playPrevious() {
                playItem(playlistView.getPreviousItem(true));
            }

            @Override
            public void playNext() {
                playItem(playlistView.getNextItem(true));
            }

            @Override
            public void onPlayModeChanged(int playMode) {
                AppSettings2.getInstance().setIntPref("music_play_mode", playMode);
                playlistView.setPlayMode(playMode);
            }

            @Override
            public void onCompletion2() {
                if (musicWidget != null && musicWidget.getCurrentPlayingStatus() == 6)
                    return;
                PlaylistItem nextItem = playlistView.getNextItem(false);
                playItem(nextItem);
            }

            @Override
            public void openMusicLib() {
                FooApp.WebWidgetHelper.openPlugin("music", null);
            }

            @Override
            public void onStatusChanged(int oldStatus, int newStatus) {
                // The refresh is posted to the main handler so the playlist view is updated on the
                // main thread. It refreshes on entering or leaving status 3 and on the step from 1
                // to 2; for example 2→3 and 1→2 refresh, while 2→1 does not.
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (oldStatus != 3
                                && newStatus == 3) {
                            playlistView.refreshPlaylist(false);
                        } else if (oldStatus == 3
                                && newStatus != 3) {
                            playlistView.refreshPlaylist(false);
                        } else if (oldStatus == 1
                                && newStatus == 2) {
                            playlistView.refreshPlaylist(false);
                        }
                    }
                });

                try {
                    // When status 1 is reached while casting, castExitListener is attached, so
                    // releasing the cast player stops the background session.
                    if (newStatus == 1
                            && musicWidget.isCasting()) {
                        musicWidget.setCastOnExitListener(castExitListener);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Any status other than 2 clears the static flag.
                castPlaying = newStatus == 2;

            }

            @Override
            public void onPlayError() {
                // After 500 ms this skips to the next item. When nothing is playing, or the next
                // item equals the current one, it stops instead, so a list whose only next item is
                // the failing song does not retry it forever.
                FooApp.mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PlaylistItem currentItem = playlistView.getPlayingItem();
                        PlaylistItem nextItem = playlistView.getNextItem(false);
                        if (currentItem == null || currentItem.equals(nextItem)) {
                            return;
                        }
                        playItem(nextItem);
                    }
                }, 500);
            }
        });

    }

    private boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(Gravity.END);
    }

    /**
     * A null item (no next or previous) sends a STOP_MUSIC broadcast, which castCallback turns
     * into stopMusic or a pause.
     */
    private void playItem(PlaylistItem item) {
        if (item != null)
            currentUrl = playSong(item.data, false, false, item, true);
        else {
            BroadcastIntent intent = new BroadcastIntent("com.galnono.android.intent.STOP_MUSIC");
            context.sendBroadcast(intent);
        }
    }

    /**
     * Builds the shared static descriptor on the first call and returns the same object after
     * that; it is hidden, not shown in the launcher, and its background color comes from the theme
     * color of its icon.
     */
    public static PluginItem getPluginInfo(Context context) {
        if (pluginInfo == null) {
            pluginInfo = new PluginItem();
            pluginInfo.id = "fvmusicplayer";
            pluginInfo.hidden = true;
            pluginInfo.iconRes = R.drawable.home_music;
            pluginInfo.bgColor = ThemeColorMap.getThemeColor(pluginInfo.iconRes);
            pluginInfo.showInLauncher = false;
        }

        return pluginInfo;
    }

    /**
     * Does nothing while castCallback is set. The callback picks its target when a broadcast
     * arrives: the background instance if there is one, otherwise the plugin that registered it.
     * It is added for receiver channels 1, 7 and 11 and as a cast connect listener.
     */
    private void registerReceivers() {
        if (castCallback != null)
            return;

        castCallback = new ReceiverCallback() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The background instance comes first, so notification controls drive the player
                // that is actually playing.
                MusicPlugin t = instance;
                if (t == null)
                    t = MusicPlugin.this;
                // Closes system dialogs, then reopens this plugin with "resoremusic", so
                // openWithArgs restores the running session instead of starting a new one.
                if (intent.getAction().equals("com.galnono.android.intent.OPEN_MUSIC")) {
                    AndroidUtils.closeSystemDialogs();
                    if (FooApp.WebWidgetHelper != null) {
                        TypedMap params = new TypedMap();
                        params.putValue("resoremusic", true);
                        FooApp.WebWidgetHelper.openPlugin("fvmusicplayer", params);
                    }
                } else if (intent.getAction().equals("com.galnono.android.intent.TOGGLE_MUSIC")) {
                    if (t == null)
                        return;
                    if (t.musicWidget == null)
                        return;
                    // The order matters: playing pauses, paused resumes, and any other state
                    // replays the current path; the notification is refreshed afterwards in every
                    // case.
                    if (t.musicWidget.isPlaying()) {
                        t.musicWidget.pause(true);
                    } else if (t.musicWidget.isPaused()) {
                        t.musicWidget.resume();
                    } else {
                        t.musicWidget.play(t.musicWidget.getCurrentPath(), true);
                    }
                    t.musicWidget.updateNotification();
                } else if (intent.getAction().equals("com.galnono.android.intent.MUSIC_NEXT")) {
                    if (t == null)
                        return;
                    if (t.musicWidget == null)
                        return;
                    t.playItem(t.playlistView.getNextItem(true));
                } else if (intent.getAction().equals("com.galnono.android.intent.MUSIC_PREVIOUS")) {
                    if (t == null)
                        return;
                    if (t.musicWidget == null)
                        return;
                    t.playItem(t.playlistView.getPreviousItem(true));
                } else if (intent.getAction().equals("com.galnono.android.intent.STOP_MUSIC")) {
                    // With a background instance this is a full stop that also unregisters the
                    // receivers; otherwise only the registering plugin's widget is paused.
                    if (MusicPlugin.instance != null) {
                        MusicPlugin.stopMusic();
                        return;
                    }

                    if (t == null)
                        return;

                    t.musicWidget.pause(true);
                    return;

                } else if (intent.getAction().equals("com.galnono.android.intent.PAUSE_MUSIC")) {
                    t.musicWidget.pause();
                } else if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
                    // Ringing pauses with reason 1; idle resumes only a pause with reason 1, so a
                    // pause the user chose is not undone when a call ends.
                    String phoneState = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
                    if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                        // incoming call
                        if (t == null)
                            return;
                        if (t.musicWidget == null)
                            return;
                        if (t.musicWidget.isPlaying()) {
                            t.musicWidget.pauseWithReason(true, 1);
                            return;
                        }
                    } else if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                        // accept call: nothing to do
                    } else if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                        // drop call, return to previous
                        if (t == null)
                            return;
                        if (t.musicWidget == null)
                            return;

                        if (t.musicWidget.isPaused() && t.musicWidget
                                .getPauseReason() == 1) {
                            t.musicWidget.resume();
                            return;
                        }
                    }
                } else if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                    if (t == null)
                        return;
                    if (t.musicWidget == null)
                        return;
                    if (t.musicWidget.isPlaying()) {
                        t.musicWidget.pause(true);
                        t.musicWidget.updateNotification();
                    }
                }
            }
        };

        FooActionReceiver.addListener(1, castCallback);
        FooActionReceiver.addListener(7, castCallback);
        FooActionReceiver.addListener(11, castCallback);
        CastManager2.getInstance().addConnectListener(playbackListener);
    }

    /**
     * Plays without a start position (-1) and returns the path for callers to store in currentUrl.
     */
    private String playSong(String path, boolean start, boolean updateHistory, PlaylistItem item,
            boolean scrollToItem) {
        return playSongInternal(path, start, updateHistory, item, scrollToItem, -1);
    }

    /**
     * A null path means a random song from the media store. On failure the widget is told to play
     * null, the playlist state gets the original path, and null is returned. On success the title,
     * display name and action-bar text are set (realName wins over the title when non-empty),
     * history is updated if requested, and the playlist marks the resolved path. The unresolved
     * path is returned.
     */
    private String playSongInternal(String path, boolean start, boolean updateHistory,
            PlaylistItem item, boolean scrollToItem, int startPosition) {
        String[] music = null;
        if (path != null) {
            music = new String[] { path, PathUtils2.getName(resolvePath(path)) };
        } else {
            music = findRandomSong(context);
        }

        // Catches both an empty media library (null from findRandomSong) and an empty path.
        if (music == null || AndroidUtils.isEmpty(music[0])) {
            musicWidget.play(null, start, scrollToItem, startPosition);
            playlistView.setPlayingState(path, item, parentPath);
            return null;
        }

        musicWidget.setTitle(music[1]);
        musicWidget.setDisplayName(realName);
        musicWidget.play(music[0], start, scrollToItem, startPosition);

        String name = music[1];
        if (!AndroidUtils.isEmpty(realName)) {
            name = realName;
        }

        pluginName = name;
        actionBar.setCenterText(name);
        if (updateHistory)
            HistoryCache.getInstance().addVisit("file", music[1], music[0]);

        // The playlist is given the resolved path, which for a remote url can differ from the
        // music[0] value returned below.
        playlistView.setPlayingState(resolvePath(music[0]), item, parentPath);
        return music[0];
    }

    /**
     * Called from onDestroy while music is still playing: this plugin becomes the background
     * instance with a notification, and the receivers are registered if they are not already.
     */
    private void startMusic() {
        musicWidget.showNotification();
        instance = this;

        FooApp.WebWidgetHelper.setItemData(501, null);
        registerReceivers();
    }

    /**
     * Static so broadcasts and cast callbacks can call it without a page. The notification is
     * cancelled, the widget released and instance cleared; receivers are unregistered even when
     * there was no instance.
     */
    public static void stopMusic() {
        if (instance != null && instance.musicWidget != null) {
            instance.musicWidget.cancelNotification();
            instance.musicWidget.release();
            instance = null;
            FooApp.WebWidgetHelper.setItemData(501, null);
        }
        unregisterReceivers();
    }

    /**
     * Mirrors registerReceivers and clears castCallback, so the next registration builds a new
     * callback bound to the plugin that registers it.
     */
    private static void unregisterReceivers() {
        if (castCallback == null)
            return;
        FooActionReceiver.removeListener(1, castCallback);
        FooActionReceiver.removeListener(7, castCallback);
        FooActionReceiver.removeListener(11, castCallback);
        CastManager2.getInstance().removeConnectListener(playbackListener);
        castCallback = null;
    }

    /**
     * Back handling: the playlist gets the first chance, then an open drawer is closed unless
     * backQuit is set; false lets the host handle back. onCastDisconnected calls it for these side
     * effects alone.
     */
    @Override
    public boolean isViewerActive() {

        if (playlistView.onBackPressed())
            return true;

        if (isDrawerOpen() && !backQuit) {
            drawerLayout.closeDrawer(Gravity.END, false);
            return true;
        }

        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    /**
     * The pause and resume apply to both this page's widget and the background instance's widget,
     * which can be different objects; only a pause with reason 1 is resumed. Every event is then
     * passed to the playlist and the cast controller.
     */
    @Override
    public void onEvent(int itemType, TypedMap itemData) {
        // events 1 and 8 pause playback, event 2 resumes a phone-state pause
        if (itemType == 1 || itemType == 8) {
            if (musicWidget != null && musicWidget.isPlaying())
                musicWidget.pauseWithReason(true, 1);

            if (instance != null && instance.musicWidget != null && instance.musicWidget.isPlaying())
                instance.musicWidget.pauseWithReason(true, 1);
        } else if (itemType == 2) {
            if (musicWidget != null && musicWidget.isPaused()
                    && musicWidget.getPauseReason() == 1) {
                musicWidget.resume();
            }

            if (instance != null && instance.musicWidget != null && instance.musicWidget.isPaused()
                    && instance.musicWidget.getPauseReason() == 1)
                instance.musicWidget.resume();
        }

        playlistView.dispatchEvent(itemType, itemData);

        if (castHelper != null)
            castHelper.onMediaEvent(itemType, itemData);
    }

    @Override
    public void onPause() {
        MainInterface mainInterface = FooApp.WebWidgetHelper;
    }

    @Override
    public void onResume() {
        // Each resume re-checks cast devices through the controller.
        pauseCast();
    }

    @Override
    public void applyArgs(TypedMap state) {
        super.applyArgs(state);
        isActive = true;
        dataPath = context.getString(StringIds.music_plugin_keyword);
        registerReceivers();
    }

    @Override
    public void onDestroy() {
        isActive = false;

        if (musicWidget != null) {
            if (musicWidget.isPlaying() && instance == null) {
                startMusic();
            } else {
                musicWidget.release();
                unregisterReceivers();
            }
        }

    }

    /**
     * The page's exit listener; the playlist, the cast callback and the menu actions all close the
     * page through it.
     */
    private ExitListener pageCallback = null;

    @Override
    public void setExitListener(ExitListener callback) {
        pageCallback = callback;
        if (playlistView != null)
            playlistView.setCallback(callback);
    }

    @Override
    public int openWithArgs(TypedMap data) {

        restoreFromSaved = data == null ? false : data.getBooleanOr("resoremusic", false);
        // Lucky mode needs an explicit luckyType of 0; missing data or a missing key counts as 1.
        luckyMode = data != null && data.getIntOr("luckyType", 1) == 0;

        boolean playCast = data == null ? false : data.getBooleanOr("cast_play", false);
        Bundle state = data == null ? null : (Bundle) data.get("contentState");
        int songPosiiton = -1;
        // "song_position" comes from a saved content state written by getExtras, and becomes the
        // start position for playback.
        if (state != null)
            songPosiiton = state.getInt("song_position", -1);

        boolean openPlaylist = data == null ? false : data.getBooleanOr("show_playlist", false);

        if (openPlaylist)
            restoreFromSaved = true;
        realName = data == null ? null : data.getStringOr("real_name", null);

        if (restoreFromSaved && instance == this && musicWidget != null) {
            instance = null;
            musicWidget.cancelNotification();
            FooApp.WebWidgetHelper.setItemData(501, null);
            isEmptyState = false;
        } else {
            restoreFromSaved = false;
            if (instance != null && instance.musicWidget != null) {
                instance.musicWidget.cancelNotification();
                instance = null;
                FooApp.WebWidgetHelper.setItemData(501, null);
            }

            initViews();

            if (data != null && data.containsKey("urls")) {
                List<String> urls = (List<String>) data.get("urls");
                currentUrl = urls.get(0);
                playlistView.setCurrentListPaths(urls);
            } else if (data != null && !TextUtils
                    .isEmpty(data.getStringOr("url", null))) {
                currentUrl = data.getStringOr("url", null);
                ArrayList<String> urls = new ArrayList<>();
                urls.add(currentUrl);
                playlistView.setCurrentListPaths(urls);
            } else {
                playlistView.setCurrentListPaths(null);
            }

            isEmptyState = !openPlaylist && currentUrl == null;
            if (!isEmptyState) {
                parentPath = data.getString("parent_path");
                if (TextUtils.isEmpty(parentPath))
                    parentPath = PathUtils2.getParentPath(resolvePath(currentUrl));
            } else {
                parentPath = "music://";
            }
        }

        musicWidget.setClickable(true);
        musicWidget.setDisplayName(realName);
        // "cast_play" swaps in a cast player before any playback starts below.
        if (playCast)
            musicWidget.setPlayer(new CastMediaPlayer());

        // A fresh open plays currentUrl without starting it, records history and seeks to the
        // saved position; when currentUrl is null this goes through the random-song branch. When
        // only the playlist is requested, nothing is played.
        if (!restoreFromSaved) {
            if (!openPlaylist)
                currentUrl = playSongInternal(currentUrl, false, true, null, true, songPosiiton);
        } else {
            // When restoring, the title comes from the widget that is already playing.
            pluginName = musicWidget.getTitle();
            actionBar.setCenterText(musicWidget.getTitle());
        }

        // The drawer opens without animation, and openedFromPlaylist stops onDrawerOpened from
        // repeating the setup done here; "back_quit" makes back leave the page instead of closing
        // the drawer.
        if (openPlaylist) {
            openedFromPlaylist = true;
            drawerLayout.openDrawer(Gravity.END, false);
            playlistButton.setSelected(true);
            playlistView.resumeOrDefer(false);
            if (data != null && data.getBoolean("back_quit"))
                backQuit = true;
        }
        playlistView.refreshPlaylist(true);
        pauseCast();

        return 0;
    }

    @Override
    public boolean isRunning() {
        return !isDrawerOpen();
    }

    @Override
    public void post(Runnable doAfter) {
        if (musicWidget != null && isEmptyState) {
            musicWidget.release();
            if (!luckyMode) {
                currentUrl = playSong(null, true, true, null, true);
            }else{
                TypedMap data = new TypedMap();
                data.putValue("luckyType", 0);
                data.putValue("open_in_lucky_plugin", true);
                data.putValue("open_in_container", musicWidget);
                FooApp.WebWidgetHelper
                        .openPlugin("luckyset", data);
            }
        }

        if (doAfter != null)
            doAfter.run();
    }

    @Override
    public boolean isReady() {
        return !isEmptyState;
    }

    public void addItems(List<String> urls) {
        // New paths are appended to the current list, and the playlist view is refreshed at once.
        playlistView.addCurrentListPaths(urls);
        playlistView.refreshPlaylist(true);
    }

    @Override
    public String getCurrentPath() {
        return currentUrl;
    }

    public void pauseCast() {
        // Only asks the cast controller to re-check devices; a null controller means initViews has
        // not run yet.
        if (castHelper != null)
            castHelper.checkDevices();
    }

    @Override
    public ExitListener getExitListener() {
        return pageCallback;
    }

    /**
     * Adds the cast button to the action bar. Cast stopped while casting releases the widget, ends
     * the background session and closes the page. Connected switches to the cast player only while
     * the page is active. Disconnected while casting drops the cast player and runs the back
     * handling of isViewerActive.
     */
    public void initCastView() {
        castIcon = actionBar.setExtraBtn(null, ResourceUtil.getString(StringIds.cast_title), null);
        castHelper = new CastButtonController(castIcon);
        castHelper.setCallback(new CastCallback() {

            @Override
            public void onCastStopped() {
                if (musicWidget.isCasting()) {
                    musicWidget.release();
                    stopMusic();
                    pageCallback.onExit();
                }
            }

            @Override
            public void onCastConnected() {
                if (isActive) {
                    switchToCast();
                }
            }

            @Override
            public void onCastDisconnected() {
                if (musicWidget.isCasting()) {
                    musicWidget.setPlayer(null);
                    isViewerActive();
                }
            }
        });
    }

    @Override
    public PageView getActionHandler() {
        // Built once and then reused.
        if (toolbarHelper == null)
            toolbarHelper = new ActionBarPresenter(FooApp.context, actionBar);
        return toolbarHelper;
    }

    @Override
    public PluginItem getItemInfo() {
        return MusicPlugin.getPluginInfo(context);
    }

    public boolean isPaused2() {
        return musicWidget.isPaused();
    }

    @Override
    public Bundle getExtras() {
        if (musicWidget != null && musicWidget.isPlaying()) {
            int pos = musicWidget.getSongPosition();
            if (pos >= 0) {
                Bundle state = new Bundle();
                state.putInt("song_position", pos);
                return state;
            }
        }
        return null;
    }

    @Override
    public ViewInfo getViewInfo(int launchReason) {
        if (launchReason == 0) {
            initViews();
            viewInfo.viewType = launchReason;
            viewInfo.view = drawerLayout;
            viewInfo.layoutParams = null;
            return viewInfo;
        }
        return null;
    }

    @Override
    public List getExtraList() {
        // With no currentUrl only Close (and possibly Main window) is offered. Remote urls are
        // resolved first; ringtone, shortcut and share are added only for local paths, and Cast
        // only while a device is connected.
        List list = new ArrayList();

        if (currentUrl != null) {
            final String path = PathUtils2.isRemotePath(currentUrl) ? resolvePath(currentUrl) : currentUrl;

            list.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_delete),
                    ResourceUtil.getDrawable(R.drawable.toolbar_delete),
                    new PluginMenuItem.ActionCallback() {

                        @Override
                        public void onAction(View v, String tabID) {
                            final MessageDialog dialog = new MessageDialog(context,
                                    ResourceUtil.getString(StringIds.action_delete),
                                    ResourceUtil.getString(StringIds.delete_confirm),
                                    FloatWindowManager.getUICreatorOf(musicWidget));
                            // After confirmation the widget is released before the delete task
                            // starts. On success a toast is shown, then on the main thread the
                            // page closes and item data 101 is sent with the url and parent path.
                            // On failure, result code 1 shows the cancel toast; any other code
                            // shows the failed title, plus the error message when there is one.
                            final List<FileItem2> files = new ArrayList<>();
                            files.add(FileItem2.create(path));
                            dialog.setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {

                                @Override
                                public void onClick(View arg0) {
                                    musicWidget.release();
                                    final DeleteTask deleteTask = new DeleteTask(files, null, true,
                                            FloatWindowManager.getUICreatorOf(musicWidget));
                                    deleteTask.addTaskStatusChangeListener(new TaskStatusListener() {
                                        @Override
                                        public void onTaskStatusChanged(
                                                BaseTask t, int oldStatus, int newStatus) {
                                            if (newStatus == BaseTask.TASK_STATUS_FINISH) {
                                                if (t.isSucceed()) {
                                                    ToastUtils.show(deleteTask.getSuccessTitle(),
                                                            Toast.LENGTH_LONG);

                                                    AndroidUtils.postToMain(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            pageCallback.onExit();
                                                            TypedMap data = new TypedMap();
                                                            data.putValue("url", currentUrl);
                                                            data.putValue("parent_path", parentPath);
                                                            FooApp.WebWidgetHelper.setItemData(
                                                                    101,
                                                                    data);
                                                        }
                                                    });

                                                } else {
                                                    if (t.getTaskResult().code == 1) {
                                                        ToastUtils.show(ResourceUtil.getString(StringIds.task_cancel), Toast.LENGTH_LONG);
                                                    }else{
                                                        String errMsg = BaseTask.getErrorMessage(t.getTaskResult());
                                                        if (!TextUtils.isEmpty(errMsg)) {
                                                            ToastUtils.show(deleteTask.getFailedTitle() + " : " + errMsg, Toast.LENGTH_LONG);
                                                        }else {
                                                            ToastUtils.show(deleteTask.getFailedTitle(), Toast.LENGTH_LONG);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    });
                                    deleteTask.start();
                                    dialog.dismiss();
                                }
                            });
                            dialog.setDefaultNegativeButton();
                            dialog.show();

                        }
                    }).setPinned(true));

            if (!PathUtils2.isRemotePath(path)) {
                list.add(new PluginMenuItem(ResourceUtil.getString(StringIds.set_as_ringtone),
                        new PluginMenuItem.ActionCallback() {

                            @Override
                            public void onAction(View v, String tabID) {
                                RingtoneUtils.showSetRingtoneDialog(context, currentUrl,
                                        FloatWindowManager.getUICreatorOf(v));
                            }
                        }));

                // Languages written without spaces join the two words directly; all others put one
                // space between them.
                String shortcutStr = ResourceUtil.getString(StringIds.action_add) + (LocaleUtils.isNoSpaceLanguage()?"":" ") + ResourceUtil.getString(StringIds.shortcut);
                list.add(new PluginMenuItem(shortcutStr,
                        new PluginMenuItem.ActionCallback() {

                            @Override
                            public void onAction(View v, String tabID) {
                                if (TextUtils.isEmpty(path))
                                    return;
                                ShortcutIntents.createFileShortcut(FooApp.context, FileItem2.create(path));
                            }
                        }));


                list.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_share),
                        ResourceUtil.getDrawable(R.drawable.toolbar_share),
                        new PluginMenuItem.ActionCallback() {

                            @Override
                            public void onAction(View v, String tabID) {
                                ShareUtils.shareText(path);
                            }
                        }).setPinned(true));
            }

            list.add(new PluginMenuItem(ResourceUtil.getString(StringIds.favorite),
                    new PluginMenuItem.ActionCallback() {

                        @Override
                        public void onAction(View v, String tabID) {
                            if (TextUtils.isEmpty(path))
                                return;
                            BookmarkManager.getInstance().addEntry(FloatWindowManager.getUICreatorOf(v), FileItem2.create(path));
                        }
                    }));

            if (CastManager2.getInstance().isDeviceConnected()) {
                list.add(new PluginMenuItem(ResourceUtil.getString(StringIds.cast_title),
                        new PluginMenuItem.ActionCallback() {

                            @Override
                            public void onAction(View v, String tabID) {
                                switchToCast();
                            }
                        }));
            }

            list.add(new PluginMenuItem(ResourceUtil.getString(StringIds.property),
                    new PluginMenuItem.ActionCallback() {

                        @Override
                        public void onAction(View v, String tabID) {
                            final FilePropertyDialog dialog = new FilePropertyDialog(context, FileItem2.create(path),
                                    FloatWindowManager.getUICreatorOf(musicWidget));
                            dialog.setCallback(new FilePropertyView.PropertyViewCallbackAdapter() {

                                @Override
                                public void onOpenPath(String path, String pos) {
                                    dialog.dismiss();
                                    TypedMap closeData = new TypedMap();
                                    closeData.putValue("url", path);
                                    if (pos != null)
                                        closeData.putValue("url_pos_file", pos);
                                    FooApp.WebWidgetHelper.openPlugin("file", closeData);
                                    pageCallback.onExit();
                                }

                                @Override
                                public boolean canEdit(FileItem2 file) {
                                    return false;
                                }

                                @Override
                                public void onEdit(FileItem2 file) {

                                }

                                @Override
                                public boolean isLinkable(String path) {
                                    return true;
                                }

                                @Override
                                public void onTagsChanged(FileItem2 item) {

                                }
                            });
                            dialog.show();
                        }
                    }));
        }

        // Always present, even with no current song, so the page can always be closed from the
        // menu.
        list.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_close),
                ResourceUtil.getDrawable(R.drawable.toolbar_close),
                new PluginMenuItem.ActionCallback() {

                    @Override
                    public void onAction(View v, String tabID) {
                        pageCallback.onExit();
                    }
                }).setPinned(true).setPinned(true));

        // "Main window" goes first in the list, and only when not lite, not in debug mode, and the
        // drawer is not already a view window.
        if (!FooApp.isFvLite && !FooApp.debugEnabled) {
            if (!FooApp.floatWindowManager.isViewWindow(drawerLayout))
                list.add(0, new PluginMenuItem(context.getString(StringIds.main_window),
                        new PluginMenuItem.ActionCallback() {

                            @Override
                            public void onAction(View v, String tabID) {
                                FooApp.WebWidgetHelper.refreshAll();
                            }
                        }));
        }

        return list;
    }

    /**
     * The menu button shows the playlist's menu while the drawer is open; otherwise it shows a
     * popup of getExtraList capped at four fifths of the display width, for example 864 px on a
     * 1080 px wide display.
     */
    PluginView titleBarCallback = new PluginView.TitleBarCallback() {

        @Override
        public void onMenuClick(View v) {
            ListPopup popup;

            if (isDrawerOpen()) {
                playlistView.showMenuForView(v);
            } else {
                popup = FloatWindowManager.getUICreatorOf(v).create(context);

                List list = new ArrayList<>();
                list.addAll(getExtraList());
                popup.setItems(list);

                popup.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                        ViewDimens.dpToPx(120),
                        WindowManager.LayoutParams.WRAP_CONTENT);
                popup.setMaxWidth(DisplayUtil.getDisplayWidth(FooApp.context) * 4 / 5);
                popup.showAt(v, null);
            }
        }

        @Override
        public void onAddClick() {
            FooApp.WebWidgetHelper.reloadPlugins();
        }

        @Override
        public void onWindowSizeLongClick(View v) {
            FooApp.WebWidgetHelper.attachView(v);
        }

        @Override
        public void onAccessClick() {
            FooApp.WebWidgetHelper.onStop();
        }

    };

    @Override
    public boolean hasUnsavedChanges() {
        // Returns true unconditionally.
        return true;
    }

    @Override
    public boolean isPlaying() {
        // Delegates to the widget, so initViews must have run first.
        return musicWidget.isPlaying();
    }
}
