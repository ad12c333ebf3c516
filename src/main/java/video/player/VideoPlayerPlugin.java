/*
 * Hosts a video player inside a float window. The main content is the action bar plus the video
 * widget, and an end drawer holds a playlist panel. openWithArgs reads the launch arguments, may
 * adopt the shared FVVideoWidget.sCurrentWidget, builds the views once through initViews, fills
 * the playlist and starts playback. Widget status changes drive playlist refresh and auto-advance,
 * while hideControlsTask hides the controls three seconds after each tap, drawer close or resume.
 * When no url is given, a random MediaStore video is played, and post() then hands the widget over
 * to the "luckyset" plugin.
 */
package video.player;

import app.util2.AndroidVersion;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import app.backup.ShortcutIntents;
import app.cast.CastButtonController;
import app.cast.CastCallback;
import app.cast.CastManager2;
import app.cast.CastMediaPlayer;
import app.dialogs.FilePropertyDialog;
import app.talretro.ActionBarPresenter;
import app.talretro.StringIds;
import app.httpserver.FileStreamServer;
import app.item.FileItem2;
import app.model.FloatWindow;
import app.model.FloatWindowManager;
import app.model.ListPopup;
import app.playlist.ui.PlaylistPanel;
import app.task.DeleteTask;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.DisplayUtil;
import app.util2.LocaleUtils;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.ScreenUtils;
import app.util2.ShareUtils;
import app.util2.ThemeColorMap;
import app.util2.ToastUtils;
import app.util2.TypedMap;
import app.util2.ViewDimens;
import app.view.ExitListener;
import app.view.PageView;
import app.filetype.HistoryCache;
import app.permission2.PermissionManager;
import bookmark.BookmarkManager;
import callback.DismissListener2;
import callback.ReceiverCallback;
import callback.PluginView;
import com.galnono.android.AppSettings2;
import com.galnono.android.FooActionReceiver;
import com.galnono.android.FooApp;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.file.fv.playlist.PlaylistItem;
import com.galnono.android.fooclasses.FVDrawerLayout;
import com.galnono.android.modules.fs.ui.FilePropertyView;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskStatusListener;
import com.galnono.android.widget.FVActionBarWidget;
import com.galnono.android.widget.FVVideoWidget;

import player.AbstractPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import com.galnono.android.galnono.fvvideoplayer.R;

/**
 * Most state here is touched from main-handler runnables and view callbacks. Methods that use
 * playlistView, drawerLayout or actionBar need initViews to have run first, which openWithArgs and
 * getViewInfo both do.
 */
public class VideoPlayerPlugin extends PluginBase {
    /**
     * One PluginItem is created lazily in getPluginInfo and shared by every instance of this
     * class.
     */
    private static PluginBase.PluginItem pluginInfo;
    private Context context;
    /**
     * This may be a fresh inflation or the shared FVVideoWidget.sCurrentWidget. openWithArgs can
     * swap it for the shared one before initViews builds the layout around it.
     */
    private FVVideoWidget videoWidget;
    private FVActionBarWidget actionBar;

    /**
     * Created on first call to getActionHandler and reused afterwards.
     */
    ActionBarPresenter menuHelper;
    /**
     * True when openWithArgs got neither a url, a "urls" list nor show_playlist. In that case
     * playVideo falls back to a random MediaStore video, and isReady and post() behave
     * differently.
     */
    boolean luckyMode = false;
    /**
     * Set in post() when the hand-off to the lucky plugin uses type 5. While it is true, onDestroy
     * leaves rotationState and the drawer alone.
     */
    boolean luckyPending = false;
    /**
     * True only when the "luckyType" argument is 0. A missing key reads as 4, so the flag is
     * false.
     */
    boolean luckyTypeNormal = false;
    /**
     * Set by applyArgs and cleared by onDestroy. The user-present receiver and the cast callbacks
     * do nothing while it is false.
     */
    boolean attached = false;
    /**
     * Path of the video most recently passed to playVideo, or the launch url. It is returned by
     * getCurrentPath and used to decide whether the edit action is offered.
     */
    String currentUrl = null;
    /**
     * Folder of the current video, passed to the playlist panel and the widget. It is reset at the
     * start of every openWithArgs.
     */
    private String parentPath = null;
    /**
     * Each value is cleared only by the matching resume path. A pause caused by focus loss (2) is
     * therefore not resumed by onResume, which only handles 1. Likewise, a pause from onPause (1)
     * is not resumed when focus returns.
     */
    int resumeState = 0; // 0--default 1---auto resume after onPause  2---auto resume(focus changed)
    /**
     * Read from "back_quit" only when show_playlist is set. It makes back skip closing the drawer
     * and changes the flag passed to stopVideo.
     */
    private boolean backQuit = false;
    /*
     * 0---controls shown
     * 1---controls auto hidden
     * -1---idle state
     */
    private int rotationState = -1;
    /**
     * Position in the audio-track choice list last picked by the user, used as the preselected
     * row. It is not the player's own track index.
     */
    private int audioTrackIndex = 0;

    /**
     * Hides the controls once a delay has passed. It keeps rescheduling itself every three seconds
     * while a seek, the open playlist drawer or a cast player needs them visible.
     */
    Runnable hideControlsTask = new Runnable() {

        @Override
        public void run() {
            try {
                // Rescheduling instead of hiding keeps the controls on screen while the user is
                // scrubbing, browsing the playlist or controlling a remote device.
                if (videoWidget.isSeeking() || isPlaylistDrawerOpen() || videoWidget.isCastPlayer()) {
                    FooApp.mainHandler.postDelayed(hideControlsTask, 3000);
                    return;
                }
                videoWidget.hideController();
                actionBar.setVisibility(View.GONE);

                // Move to state 1 only when the window is pinned while a selection exists, or
                // unpinned and minimized. The check rotationState != 1 stops closeDrawer from
                // being called again on every timer run.
                FloatWindow wnd = FloatWindowManager.getWindowOf(videoWidget);
                if (!drawerOpened && rotationState != 1 && wnd != null && (wnd.isPinned() && FooApp.WebWidgetHelper.hasSelection() ||
                        !wnd.isPinned() && wnd.isMinimized())) {
                    rotationState = 1;
                    FooApp.WebWidgetHelper.closeDrawer();

                }
            } catch (Exception e) {

            }
        }
    };
    private CastButtonController castController;

    private FVDrawerLayout drawerLayout;
    private PlaylistPanel playlistView;
    ImageView playlistButton;


    private ImageView castButton;

    /**
     * Listens for the unlock broadcast so that playback paused by onPause can continue once the
     * user is back, without waiting for onResume.
     */
    ReceiverCallback userPresentReceiver = new ReceiverCallback() {
        @Override
        public void onReceive(Context _context, Intent intent) {
            if (!attached || videoWidget == null) {
                return;
            }
            if (intent.getAction().equalsIgnoreCase(Intent.ACTION_USER_PRESENT)) {
                // Re-attaches the tap handler first, so taps work even when the early return below
                // is taken.
                videoWidget.setVideoClickListener(videoClickListener);
                FloatWindow wnd = FloatWindowManager.getWindowOf(videoWidget);
                // Auto-resume is skipped when the widget has no float window, is full screen, or
                // its window is not busy.
                if (wnd == null || wnd.isFullScreen() || !wnd.isBusy()) {
                    return;
                }

                // Only resumes a pause made by onPause (state 1). The state is then reset so the
                // same pause is not resumed twice.
                if (videoWidget.isPaused() && resumeState == 1) {
                    videoWidget.resume();
                    resumeState = 0;
                }

                if (videoWidget.isControllerShown())
                    FooApp.mainHandler.postDelayed(hideControlsTask, 3000);
            }
        }
    };

    /**
     * Tapping the video toggles the controls. When they are visible or the widget is locked, a tap
     * hides them at once and cancels the pending timer. Otherwise it shows them and schedules the
     * hide three seconds later.
     */
    View.OnClickListener videoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (actionBar.getVisibility() == View.VISIBLE || videoWidget.isLocked()) {
                hideControlsTask.run();
                FooApp.mainHandler.removeCallbacks(hideControlsTask);
                return;
            }
            videoWidget.showController();
            // In immersive mode only the widget's own controller is shown, and the action bar
            // stays hidden.
            if (!videoWidget.isImmersiveMode()) {
                actionBar.setVisibility(View.VISIBLE);
            }
            if (rotationState != 0) {
                rotationState = 0;
                FooApp.WebWidgetHelper.closeDrawer();
            }
            FooApp.mainHandler.postDelayed(hideControlsTask, 3000);
        }
    };


    /**
     * Process-wide cast state, queried for a connected device before building the cast menu entry
     * or switching players.
     */
    private CastManager2 castSettings = CastManager2.getInstance();

    public VideoPlayerPlugin(Context context) {
        this.context = context;
    }


    /**
     * Moves playback to the connected cast device at the local position. The position is read
     * before setPlayer replaces the player. A position of 0 leaves the start position untouched.
     * Nothing happens when no device is connected.
     */
    private void startCasting() {
        if (castSettings.isDeviceConnected()) {
            int currentPos = (int) videoWidget.getCurrentPosition();
            CastMediaPlayer castPlayer = new CastMediaPlayer();
            videoWidget.setPlayer(castPlayer);
            if (currentPos > 0) {
                videoWidget.setStartPos(currentPos);
            }
            videoWidget.play(videoWidget.getVideo(), true);
        }
    }

    /**
     * Lazily builds the static descriptor on first call and returns the same object afterwards.
     * The background colour is taken from the theme colour for the icon.
     */
    public static PluginBase.PluginItem getPluginInfo(Context context) {
        if (pluginInfo == null) {
            pluginInfo = new PluginBase.PluginItem();
            pluginInfo.id = "fvvideoplayer";
            pluginInfo.enabled = true;
            pluginInfo.iconRes = R.drawable.home_video;
            pluginInfo.bgColor = ThemeColorMap.getThemeColor(pluginInfo.iconRes);
            pluginInfo.showInLauncher = false;
        }
        return pluginInfo;
    }

    private boolean drawerOpened = false;
    boolean autoOpenedPlaylist = false;

    /**
     * Returns {path, title} of one randomly chosen external video, or null when none exists or the
     * query fails. The title falls back to the file name when it is empty.
     */
    private String[] queryRandomVideo(Context context) {
        Cursor c = null;
        String[] ret = new String[2];
        try {
            ContentResolver resolver = context.getContentResolver();
            // Before Android R, randomness comes from the sort-order string random() limit 1. From
            // R on, a full query gives the count, then a second query uses QUERY_ARG_OFFSET. For
            // example, with 10 videos the offset is r.nextInt(10) in 0..9 with limit 1.
            if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.R)
                c = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media.TITLE}, null, null, " random() limit 1");
            else {
                c = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
                if (c == null || c.getCount() == 0) {
                    LogUtil.logErrorForce("EEE", "not found song file");
                    return null;
                }
                Random r = new Random();
                int count = c.getCount();
                // The counting cursor is closed before c is reassigned. The finally block only
                // closes the last cursor held in c.
                c.close();
                Bundle queryArgs = new Bundle();
                queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);
                queryArgs.putInt(ContentResolver.QUERY_ARG_OFFSET, r.nextInt(count));
                c = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media.TITLE}, queryArgs, null);

            }
            if (null != c && c.getCount() != 0) {
                c.moveToFirst();
                ret[0] = c.getString(0);
                ret[1] = c.getString(1);
                // For example, a row with path /sdcard/Movies/a.mp4 and an empty title gets the
                // name from PathUtils2.getName for that path.
                if (ret[1] == null || ret[1].length() == 0) {
                    ret[1] = PathUtils2.getName(ret[0]);
                }
            } else {
                LogUtil.logErrorForce("EEE", "not found song file");
                return null;
            }

            return ret;
        } catch (Exception ex) {
            LogUtil.logErrorForce("EEE", "exception:" + ex.toString());
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return null;
    }

    /**
     * Maps the stored rotation preference to the label shown under the rotation menu entry. 1
     * gives the system label, 2 the sensor label, and 0 or any other value the plugin-name label.
     * The order matches the choice list built in getExtraList.
     */
    private String getRotationTypeName() {
        int type = AppSettings2.getInstance().getIntPref("video_rotation_type", 0);
        String v = ResourceUtil.getString(StringIds.video_plugin_name);
        if (type == 1) {
            v = ResourceUtil.getString(StringIds.system);
        } else if (type == 2) {
            v = ResourceUtil.getString(StringIds.sensor);
        }
        return v;
    }

    /**
     * Builds the view tree only once, guarded by drawerLayout. The widget's listeners, the drawer
     * with its playlist panel, the action bar buttons and the cast button are all set up here.
     */
    private void initViews() {
        if (this.drawerLayout != null) {
            return;
        }
        LayoutInflater inflater = ThemeLayoutInflater.from(context);
        if (this.videoWidget == null) {
            // The shared widget may still be attached to a previous layout. A View can have only
            // one parent, so it is detached before being wrapped again.
            if (FVVideoWidget.sCurrentWidget != null) {
                this.videoWidget = FVVideoWidget.sCurrentWidget;
                ViewGroup parent = (ViewGroup) this.videoWidget.getParent();
                if (parent != null) {
                    parent.removeView(this.videoWidget);
                }
            } else {
                this.videoWidget = (FVVideoWidget) inflater.inflate(R.layout.video_widget, null);
            }
        }
        this.videoWidget.initViews();
        this.videoWidget.setOnSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mediaPlayer, int i, int i2) {
                updateVideoRotation();
            }
        });

        // The widget's next and previous buttons step through the playlist. playItem ignores a
        // null item at either end of the list.
        this.videoWidget.setOnVideoPreNextListener(new FVVideoWidget.VideoPreNextListener() {
            @Override
            public void onNext() {
                if (playlistView != null) {
                    playItem(playlistView.getNextItem(true));
                }
            }

            @Override
            public void onPrevious() {
                if (playlistView != null) {
                    playItem(playlistView.getPreviousItem(true));
                }
            }
        });
        this.videoWidget.enableSettings(true);
        this.videoWidget.setSizeLimitEnabled(true);
        View[] actionBarAndWidget = PluginBase.wrapWithTitleBar(inflater, videoWidget);
        drawerLayout = new FVDrawerLayout(context);
        // Locked closed at the end edge, so swiping cannot reveal the playlist. It opens only
        // through the playlist button or openWithArgs.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
        // A scrim colour of 0 leaves the video fully visible behind the open drawer.
        drawerLayout.setScrimColor(0);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Opening any drawer shows the controls and sets state 0. hideControlsTask also
                // checks drawerOpened, so it will not switch to state 1 while a drawer is open.
                drawerOpened = true;
                videoWidget.showController();
                if (!videoWidget.isImmersiveMode())
                    actionBar.setVisibility(View.VISIBLE);
                if (rotationState != 0) {
                    rotationState = 0;
                    FooApp.WebWidgetHelper.closeDrawer();
                }
                if (drawerView == playlistView.getPanelView()) {
                    // When openWithArgs opened the drawer itself with show_playlist, the flag is
                    // consumed once. The panel's own playback resume and the button highlight are
                    // then skipped, because openWithArgs already called resumePlayback.
                    if (autoOpenedPlaylist) {
                        autoOpenedPlaylist = false;
                        return;
                    }

                    playlistView.setFloatWidget(videoWidget);
                    playlistView.resumePlayback();
                    playlistButton.setSelected(true);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                drawerOpened = false;
                FloatWindow wnd = FloatWindowManager.getWindowOf(videoWidget);
                // Uses the same window conditions as hideControlsTask to move to state 1 when the
                // drawer closes.
                if (wnd != null && rotationState != 1 && (wnd.isPinned() && FooApp.WebWidgetHelper.hasSelection() ||
                        !wnd.isPinned() && wnd.isMinimized())) {
                    rotationState = 1;
                    FooApp.WebWidgetHelper.closeDrawer();
                }
                if (drawerView == playlistView.getPanelView()) {
                    playlistView.contentWidget.getAdapter().setMultiSelect(false);
                    playlistButton.setSelected(false);
                    // Any pending hide is removed before posting, so only one timer is queued.
                    FooApp.mainHandler.removeCallbacks(hideControlsTask);
                    FooApp.mainHandler.postDelayed(hideControlsTask, 3000);
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        DrawerLayout.LayoutParams lp = new DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.WRAP_CONTENT, DrawerLayout.LayoutParams.WRAP_CONTENT);
        drawerLayout.addView(actionBarAndWidget[0], lp);
        // Mode 2 panel. Its refreshAfterAction closes the whole plugin through the exit listener.
        playlistView = new PlaylistPanel(context, 2) {
            @Override
            public void refreshAfterAction() {
                containerCallback.onExit();
            }
        };
        playlistView.setCallback(containerCallback);
        playlistView.setFloatWidget(videoWidget);
        playlistView.setListener(new PlaylistPanel.PlaylistListener() {

            @Override
            public void play(PlaylistItem item) {
                // Playback started by the panel itself does not request focus, unlike item clicks
                // and auto-advance, which pass true.
                currentUrl = playVideo(item.data, item, false);
            }

            @Override
            public void refresh() {
                drawerLayout.closeDrawer(Gravity.END, false);
                videoWidget.requestLayout();
            }

            @Override
            public void onItemClicked(final PlaylistItem item, boolean showHint) {
                // With a hint and a current status other than 0 or 4, a paused video gets resumed.
                // A playing video gets paused, and neither flag is set, so the method returns
                // early. For example, clicking while playing only pauses. Without a hint, the item
                // always starts playing.
                boolean startPlaying = false;
                boolean needResume = false;
                if (showHint && videoWidget.getCurrentPlayingStatus() != 0 &&
                        videoWidget.getCurrentPlayingStatus() != 4) {
                    if (videoWidget.isPaused()) {
                        needResume = true;
                    } else {
                        if (!videoWidget.isPaused()) {
                            videoWidget.pause();
                        }

                    }
                } else {
                    startPlaying = true;
                }
                if (!startPlaying && !needResume)
                    return;
                refresh();
                final boolean finalStartPlaying = startPlaying;
                final boolean finalNeedResume = needResume;
                // The 400 ms delay lets the drawer close and the layout settle before the new
                // video starts or the paused one resumes.
                FooApp.mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (finalStartPlaying) {
                                currentUrl = playVideo(item.data, item, true);
                            } else if (finalNeedResume) {
                                videoWidget.resume();
                            }
                        } catch (Exception e) {

                        }
                    }
                }, 400);
            }

            @Override
            public boolean isPlaying() {
                return videoWidget.isPlaying();
            }
        });
        // Status callbacks are reposted to the main handler because they may arrive off the UI
        // thread. Crossings into or out of status 3, and the 1 to 2 step, refresh the playlist
        // display.
        videoWidget.setOnStatusChangedListener(new FVVideoWidget.StatusChangedListener() {
            @Override
            public void onStatusChanged(final int old, final int newStatus) {
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (old != 3 && newStatus == 3) {
                                playlistView.refreshPlaylist(false);
                            } else if (old == 3 && newStatus != 3 ||
                                    old == 1 && newStatus == 2) {
                                playlistView.refreshPlaylist(false);
                            }
                            // Status 4 advances to the next item without wrap. When there is no
                            // next item, the list is only refreshed.
                            if (newStatus == 4) {
                                final PlaylistItem item = playlistView.getNextItem(false);

                                if (item != null) {
                                    playItem(item);
                                } else {
                                    playlistView.refreshPlaylist(false);
                                }
                            } else if (newStatus == 5) {
                                // Status 5 waits 500 ms, then moves on only if the playing item
                                // differs from the computed next one. This avoids restarting the
                                // same item, and playItem ignores a null next item.
                                FooApp.mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        PlaylistItem old = playlistView.getPlayingItem();
                                        PlaylistItem next = playlistView.getNextItem(false);
                                        if (old != null && !old.equals(next)) {
                                            playItem(next);
                                        }
                                    }
                                }, 500);
                            } else if (newStatus == 1) {
                                updateNextPrevState();
                            }
                        } catch (Exception e) {

                        }
                    }
                });
            }
        });


        lp = new DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.WRAP_CONTENT, DrawerLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.END;
        // The negative start margin lets the playlist panel overlap 64 dp into the content area.
        lp.leftMargin = (int) ResourceUtil.getDimension2(R.dimen.rtl_padding_n_dp64);
        lp.setMarginStart(ViewDimens.dpToPx(-64));
        drawerLayout.addView(playlistView.getPanelView(), lp);
        this.actionBar = (FVActionBarWidget) actionBarAndWidget[1];
        actionBar.setMenuBtnVisibility(true);
        // The window-size button is hidden in tablet and simple modes.
        actionBar.setWindowSizeBtnVisibility(!FooApp.isTabletMode && !FooApp.simpleMode);
        actionBar.setPluginSeparable(false);
        actionBar.setSearchVisible(false, false);
        actionBar.setAccessIconAndText(R.drawable.toolbar_close, ResourceUtil.getString(StringIds.action_close));
        actionBar.setTitleBarCallback(titleBarListener);
        playlistButton = actionBar.setExtraBtn2(ResourceUtil.getDrawable(R.drawable.toolbar_playlist), ResourceUtil.getString(StringIds.playlist), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isPlaylistDrawerOpen()) {
                    drawerLayout.closeDrawer(Gravity.END, false);
                } else {
                    playlistView.setFloatWidget(videoWidget);
                    drawerLayout.openDrawer(Gravity.END, true);

                    // Notifies the host with item code 502 each time the playlist drawer is opened
                    // from this button.
                    FooApp.WebWidgetHelper.setItemData(502, null);
                }
            }
        });
        actionBar.setCenterTextBg(null);
        initCastButton();
    }

    private boolean isPlaylistDrawerOpen() {
        return drawerLayout.isDrawerOpen(Gravity.END);
    }

    /**
     * Plays a playlist item with focus and records its path in currentUrl. A null item, meaning
     * the end of the list, is ignored.
     */
    private void playItem(PlaylistItem item) {
        if (item != null) {
            currentUrl = playVideo(item.data, item, true);
        }
    }

    /**
     * Applies the rotation preference on the main thread. In a refreshable window, type 0 enables
     * the widget's auto orientation, and type 2 disables it and restores the window state. Type 1,
     * or a window that is not refreshable, disables it with the second flag set.
     */
    private void updateVideoRotation() {
        FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    FloatWindow wnd = FloatWindowManager.getWindowOf(videoWidget);
                    if (wnd != null) {
                        int type = AppSettings2.getInstance().getIntPref("video_rotation_type", 0);
                        boolean changable = FloatWindowManager.getWindowOf(videoWidget).isRefreshable();
                        if (changable && type != 1) {
                            if (type == 0)
                                videoWidget.setAutoOrientation(true, false);
                            else {
                                videoWidget.setAutoOrientation(false, false);
                                wnd.restoreState();
                            }
                        } else {
                            videoWidget.setAutoOrientation(false, true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Plays data, or a random video when data is null, and returns the path played. When no path
     * is available, the widget gets a null video and the playlist is still told the requested
     * state, and the method returns null.
     */
    private String playVideo(String data, PlaylistItem item, boolean focus) {
        String[] song = null;
        if (data != null) {
            song = new String[]{data, PathUtils2.getName(data)};
        } else {
            song = queryRandomVideo(context);
        }
        if (song == null || AndroidUtils.isEmpty(song[0])) {
            videoWidget.play(null, true);

            playlistView.setPlayingState(data, item, parentPath);
            return null;
        }

        videoWidget.play(song[0], focus);
        videoWidget.setVideoClickListener(videoClickListener);
        actionBar.setCenterText(song[1]);
        // The "real_name" argument, when set, takes priority over the file name as the plugin
        // title.
        pluginName = AndroidUtils.isEmpty(realName) ? song[1] : realName;
        // Every successful start is recorded in the visit history under the "file" type.
        HistoryCache.getInstance().addVisit("file", song[1], song[0]);
        playlistView.setPlayingState(song[0], item, parentPath);
        return song[0];
    }

    /**
     * Enables the widget's next and previous buttons only when the playlist has an item in that
     * direction.
     */
    private void updateNextPrevState() {
        try {
            if (playlistView == null || videoWidget == null)
                return;

            PlaylistItem next = playlistView.getNextItem(true);
            videoWidget.setNextEnabled(next != null);
            PlaylistItem prev = playlistView.getPreviousItem(true);
            videoWidget.setPrevEnabled(prev != null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles back. The playlist panel gets the first chance to consume it. Next, an open drawer
     * is closed unless backQuit is set. Otherwise the video is stopped and the exit listener runs
     * 500 ms later. It always returns true, so back is never passed on.
     */
    @Override
    public boolean isViewerActive() {
        if (playlistView.onBackPressed()) {
            return true;
        }
        if (isPlaylistDrawerOpen() && !backQuit) {
            drawerLayout.closeDrawer(Gravity.END, false);
            return true;
        } else {

            // The argument is false while a cast player is active. It is also false when backQuit
            // is set and a shared widget exists. For example, backQuit true with sCurrentWidget
            // set gives (false || false) && ... = false.
            videoWidget.stopVideo((!backQuit || FVVideoWidget.sCurrentWidget == null) && !videoWidget.isCastPlayer());
            FooApp.mainHandler.removeCallbacks(hideControlsTask);
            FooApp.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        containerCallback.onExit();
                    } catch (Exception e) {

                    }
                }
            }, 500);
            return true;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (videoWidget != null)
            videoWidget.onConfigChange(newConfig);
    }

    /**
     * A focus loss pauses only a playing video and marks it with state 2. Regaining focus resumes
     * only that pause.
     */
    @Override
    public void onFocusChanged(boolean focused) {
        if (!focused) {
            if (videoWidget.isPlaying()) {
                videoWidget.pause();
                resumeState = 2;
            }
        } else {
            if (videoWidget.isPaused() && resumeState == 2) {
                videoWidget.resume();
                resumeState = 0;
            }
        }
    }

    @Override
    public void onEvent(int event, TypedMap params) {
        // Events go to the playlist panel first, then to the cast controller when one exists.
        playlistView.dispatchEvent(event, params);
        if (castController != null)
            castController.onMediaEvent(event, params);
    }

    @Override
    public void onPause() {
        LogUtil.logError("EEE", "videoWidget onPause");

        // Only a video that was actually playing is marked with state 1. A video the user had
        // already paused stays paused after onResume.
        if (videoWidget != null && videoWidget.isPlaying()) {
            videoWidget.pause();
            this.resumeState = 1;
        }
        videoWidget.hideVideoView();
        FooApp.mainHandler.removeCallbacks(hideControlsTask);
    }

    @Override
    public void onResume() {
        // Nothing is resumed while the keyguard is up, unless the app is allowed on the lock
        // screen.
        boolean shownOnLockScreen = AppSettings2.getInstance().isShownOnLockScreen();
        if (ScreenUtils.isKeyguardLocked() && !shownOnLockScreen)
            return;

        // The 100 ms delay runs the cast refresh, listener re-attach and resume after the
        // surrounding resume work.
        FooApp.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    updateCastUi();
                    videoWidget.setVideoClickListener(videoClickListener);
                    if (videoWidget.isPaused() && resumeState == 1) {
                        videoWidget.resume();
                        resumeState = 0;
                    }
                    if (videoWidget.isControllerShown())
                        FooApp.mainHandler.postDelayed(hideControlsTask, 3000);
                } catch (Exception e) {

                }

            }
        }, 100);
    }

    private ExitListener containerCallback = null;
    private String realName;
    private String keyword = null;

    /**
     * Marks the plugin attached, sets dataPath to the plugin keyword string, and runs
     * hideControlsTask at once so the controls start hidden.
     */
    @Override
    public void applyArgs(TypedMap params) {
        super.applyArgs(params);
        attached = true;
        dataPath = context.getString(StringIds.video_plugin_keyword);
        LogUtil.logError("EEE", "wnd is null" + (null == FloatWindowManager.getWindowOf(drawerLayout)));
        hideControlsTask.run();
    }

    /**
     * Detaches and releases the widget. The drawer is reset to idle unless a lucky hand-off is
     * pending.
     */
    @Override
    public void onDestroy() {
        LogUtil.logError("EEE", "videoWidget onStop");
        this.attached = false;
        FooApp.mainHandler.removeCallbacks(hideControlsTask);
        if (this.videoWidget != null) {
            if (!luckyPending && rotationState != -1) {
                rotationState = -1;
                FooApp.WebWidgetHelper.closeDrawer();

            }
            FooActionReceiver.removeGlobalListener(this.userPresentReceiver);
            this.videoWidget.release();
        }
    }

    /**
     * Stored for exit calls and forwarded to the panel when it already exists. initViews also
     * passes the stored value to a panel created later.
     */
    @Override
    public void setExitListener(ExitListener cb) {
        this.containerCallback = cb;
        if (playlistView != null) {
            playlistView.setCallback(cb);
        }
    }


    /**
     * Launch arguments are resorevideo, show_playlist, cast_play, url, urls, real_name,
     * parent_path, keyword, luckyType and back_quit. Every boolean defaults to false when params
     * is null. It always returns 0.
     */
    @Override
    public int openWithArgs(TypedMap params) {
        LogUtil.logError("EEE", "show video player content");
        parentPath = null;

        boolean resume = params == null ? false : params.getBooleanOr("resorevideo", false);
        boolean showPlaylist = params == null ? false : params.getBooleanOr("show_playlist", false);
        boolean castPlay = params == null ? false : params.getBooleanOr("cast_play", false);
        String url = params == null ? null : params.getStringOr("url", null);
        currentUrl = url;

        // A fresh launch pauses and drops any shared widget, so that widget is no longer reused.
        if (!resume && !showPlaylist) {
            if (FVVideoWidget.sCurrentWidget != null) {
                FVVideoWidget.sCurrentWidget.pause();
                FVVideoWidget.sCurrentWidget = null;
                videoWidget.cancelNotification();
            }
        } else {
            // A resume or playlist launch adopts the shared widget, but keeps it registered only
            // when show_playlist is set. Title, url and parent path are then taken from that
            // widget.
            if (FVVideoWidget.sCurrentWidget != null) {
                videoWidget = FVVideoWidget.sCurrentWidget;
                videoWidget.cancelNotification();
            }
            if (showPlaylist && FVVideoWidget.sCurrentWidget != null) {
                playlistView.setFloatWidget(videoWidget);
            } else {
                FVVideoWidget.sCurrentWidget = null;
            }
            if (videoWidget != null) {
                currentUrl = videoWidget.getVideo();
                pluginName = AndroidUtils.isEmpty(realName) ? videoWidget.getTitle() : realName;
                parentPath = videoWidget.getParentPath();
            }
        }

        // Called only after the widget has been chosen, because initViews wraps whichever widget
        // is in videoWidget.
        initViews();
        realName = params == null ? null : params.getStringOr("real_name", null);
        // A "urls" list replaces the playlist, and its first entry becomes the current url, so the
        // list must not be empty. A single url becomes a one-item list, and no url clears the
        // list.
        if (params != null && params.containsKey("urls")) {
            List<String> playlist = (List<String>) params.get("urls");
            currentUrl = playlist.get(0);
            playlistView.setCurrentListPaths(playlist);
        } else if (currentUrl != null) {
            List<String> tmpList = new ArrayList<String>();
            tmpList.add(currentUrl);
            playlistView.setCurrentListPaths(tmpList);
        } else {
            playlistView.setCurrentListPaths(null);
        }
        // For example, a launch with neither url nor show_playlist gives luckyMode true, and
        // parentPath is left unset.
        luckyMode = !showPlaylist && currentUrl == null;
        if (!luckyMode) {
            if (parentPath == null) {
                parentPath = params.getString("parent_path");
                if (TextUtils.isEmpty(parentPath))
                    parentPath = PathUtils2.getParentPath(currentUrl);
            }
        }
        videoWidget.setParentPath(parentPath);

        // A resume keeps whatever player the widget already has. A cast launch installs a
        // CastMediaPlayer, and any other launch passes null.
        if (castPlay) {
            videoWidget.setPlayer(new CastMediaPlayer());
        } else if (!resume) {

            videoWidget.setPlayer(null);
        }

        luckyPending = false;
        keyword = params == null ? null : params.getStringOr("keyword", null);
        luckyTypeNormal = params != null && params.getIntOr("luckyType", 4) == 0;
        if (rotationState != 1 && FooApp.WebWidgetHelper.hasSelection()) {
            rotationState = 1;
            FooApp.WebWidgetHelper.closeDrawer();
        }
        FooActionReceiver.addGlobalListener(userPresentReceiver);

        videoWidget.setVideoClickListener(videoClickListener);
        videoWidget.setCastMode(castPlay);
        actionBar.setCenterText(videoWidget.getTitle());

        playlistView.setPlayingState(currentUrl, null, parentPath);
        // A plain launch plays with focus. A resume plays nothing here. A playlist launch plays
        // without focus and opens the drawer without animation, with autoOpenedPlaylist set so the
        // drawer callback does not resume playback again.
        if (!showPlaylist && !resume) {
            playVideo(currentUrl, null, true);
        }
        if (showPlaylist) {
            autoOpenedPlaylist = true;
            playVideo(currentUrl, null, false);
            drawerLayout.openDrawer(Gravity.END, false);
            playlistView.resumeOrDefer(true);
            playlistView.resumePlayback();
            if (params != null && params.getBoolean("back_quit")) {
                backQuit = true;
            }
        }
        // The playlist is refreshed here only when every required permission is already granted.
        if (PermissionManager.getInstance().isAllGranted()) {
            playlistView.refreshPlaylist(true);
        }
        updateCastUi();
        return 0;
    }


    @Override
    public boolean isRunning() {
        return true;
    }

    /**
     * In lucky mode, releases the widget and after 100 ms opens the "luckyset" plugin. It passes
     * luckyType 0 or 5, the keyword when there is one, and this widget as the container.
     * finishCallback runs right away in every case, before that delayed open.
     */
    @Override
    public void post(Runnable finishCallback) {
        if (videoWidget != null && luckyMode) {
            videoWidget.release();
            FooApp.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        TypedMap params = new TypedMap();
                        params.putValue("luckyType", !luckyTypeNormal ? 5 : 0);
                        if (!AndroidUtils.isEmpty(keyword)) {
                            params.putValue("keyword", keyword);
                        }
                        luckyPending = !luckyTypeNormal;
                        params.putValue("prevLuckyIsVideo", true);
                        params.putValue("open_in_lucky_plugin", true);
                        params.putValue("open_in_container", videoWidget);
                        FooApp.WebWidgetHelper.openPlugin("luckyset", params);
                    } catch (Exception e) {

                    }
                }
            }, 100);
        }
        if (finishCallback != null)
            finishCallback.run();
    }

    /**
     * Outside lucky mode, or with no widget, the plugin is ready at once. In lucky mode it waits
     * until the random video has started.
     */
    @Override
    public boolean isReady() {
        if (!luckyMode)
            return true;
        if (videoWidget == null)
            return true;
        return videoWidget.isStarted();
    }

    @Override
    public String getCurrentPath() {
        return currentUrl;
    }

    @Override
    public ExitListener getExitListener() {
        return this.containerCallback;
    }

    @Override
    public PageView getActionHandler() {
        if (menuHelper == null) {
            menuHelper = new ActionBarPresenter(FooApp.context, actionBar);
        }
        return menuHelper;
    }

    @Override
    public PluginBase.PluginItem getItemInfo() {
        return getPluginInfo(this.context);
    }

    /**
     * Reports rotationState: -1, 0 or 1, as kept by the tap handler, the drawer callbacks and
     * onDestroy.
     */
    @Override
    public int getIconHideOption() {
        return this.rotationState;
    }

    /**
     * Builds the overflow menu each time it is opened. File actions depend on whether the current
     * video is remote, local, editable or in a full-window layout. Subtitle, close and the other
     * player actions are added below them.
     */
    @Override
    public List getExtraList() {
        List<PluginMenuItem> extra = new ArrayList<PluginMenuItem>();
        if (videoWidget != null) {
            String v = videoWidget.getVideo();
            if (!TextUtils.isEmpty(v)) {
                boolean isStreamable = PathUtils2.isRemotePath(v);
                boolean finalIsStreamable = isStreamable;
                String v2 = v;
                // A remote path is mapped through the stream server to its underlying path. If
                // that fails, the original value is used.
                if (isStreamable && PathUtils2.isRemotePath(v)) {
                    try {
                        v2 = FileStreamServer.resolvePath(v);
                    } catch (Exception e) {
                    }
                }
                final String v1 = v;
                final String path = v2;
                extra.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_delete), ResourceUtil.getDrawable(R.drawable.toolbar_delete), new PluginMenuItem.ActionCallback() {
                    @Override
                    public void onAction(View anchor, String name) {
                        MessageDialog dlg = new MessageDialog(context, ResourceUtil.getString(StringIds.action_delete), ResourceUtil.getString(StringIds.delete_confirm), FloatWindowManager.getUICreatorOf(drawerLayout));
                        final List<FileItem2> items = new ArrayList<FileItem2>();
                        // The delete action works on the resolved path and shows a failure toast
                        // when no FileItem2 can be created for it.
                        FileItem2 item = FileItem2.create(path);
                        if (item == null) {
                            ToastUtils.show(ResourceUtil.getString(StringIds.task_fail) + ": " + path, Toast.LENGTH_LONG);
                            return;
                        }
                        items.add(item);

                        dlg.setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The player is released and the plugin closed before the delete
                                // runs, so the file is not in use.
                                videoWidget.release();
                                containerCallback.onExit();

                                final DeleteTask task = new DeleteTask(items, null, true, FloatWindowManager.getUICreatorOf(view));
                                task.addTaskStatusChangeListener(new TaskStatusListener() {
                                    @Override
                                    public void onTaskStatusChanged(BaseTask t, int old, int newStatus) {
                                        // On status 4, success posts item code 101 with the
                                        // deleted url and its folder. A result code of 1 shows the
                                        // cancel toast, and any other failure shows the task's
                                        // error text when there is one.
                                        if (newStatus == 4) {
                                            if (t.isSucceed()) {
                                                ToastUtils.show(task.getSuccessTitle(), Toast.LENGTH_LONG);
                                                AndroidUtils.postToMain(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        TypedMap params = new TypedMap();
                                                        params.putValue("url", v1);
                                                        params.putValue("parent_path", parentPath);
                                                        FooApp.WebWidgetHelper.setItemData(101, params);
                                                    }
                                                });
                                            } else {
                                                if (t.getTaskResult().code == 1) {
                                                    ToastUtils.show(ResourceUtil.getString(StringIds.task_cancel), Toast.LENGTH_LONG);
                                                } else {
                                                    String msg = BaseTask.getErrorMessage(t.getTaskResult());
                                                    if (!TextUtils.isEmpty(msg))
                                                        ToastUtils.show(task.getFailedTitle() + " : " + msg, Toast.LENGTH_LONG);
                                                    else
                                                        ToastUtils.show(task.getFailedTitle(), Toast.LENGTH_LONG);
                                                }
                                            }
                                        }
                                    }
                                });
                                task.start();
                                dlg.dismiss();
                            }
                        });
                        dlg.setDefaultNegativeButton();
                        dlg.show();
                    }
                }).setPinned(true));
                if (!finalIsStreamable) {
                    extra.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_share), ResourceUtil.getDrawable(R.drawable.toolbar_share), new PluginMenuItem.ActionCallback() {
                        @Override
                        public void onAction(View anchor, String name) {
                            ShareUtils.shareText(v1);
                        }
                    }).setPinned(true));
                }

                if (!finalIsStreamable) {
                    boolean canEdit;
                    WindowManager.LayoutParams params = null;
                    FloatWindow wnd = FloatWindowManager.getWindowOf(videoWidget);
                    if (wnd != null) {
                        params = wnd.getWndParams();
                        // Editing is offered only when the window sits at 0,0 with both sizes set
                        // to -1, which is MATCH_PARENT in WindowManager.LayoutParams. A widget
                        // with no float window counts as editable.
                        canEdit = params.x == 0 && params.y == 0 && params.width == -1 && params.height == -1;
                    } else {
                        canEdit = true;
                    }
                    // The path must also be local, and under scoped storage it must not be a
                    // special path. The edit action additionally needs API 18 or higher.
                    canEdit = PathUtils2.isLocalPath(currentUrl) && (!AndroidVersion.isScopedStorage() || !PathUtils2.isSpecialPath(currentUrl)) && canEdit;
                    if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2 && canEdit) {
                        extra.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_edit), new PluginMenuItem.ActionCallback() {
                            @Override
                            public void onAction(View anchor, String name) {
                                VideoPlayerPlugin.this.onPause();
                                List<FileItem2> fileItems = new ArrayList<>();
                                fileItems.add(FileItem2.create(v1));

                                FooApp.WebWidgetHelper.addItems(fileItems);
                            }
                        }));
                    }
                    extra.add(new PluginMenuItem(ResourceUtil.getString(StringIds.background_play), new PluginMenuItem.ActionCallback() {
                        @Override
                        public void onAction(View anchor, String name) {
                            // Cast mode is set before release, then the plugin exits and the host
                            // receives item code 501.
                            videoWidget.setCastMode(true);
                            videoWidget.release();
                            containerCallback.onExit();
                            FooApp.WebWidgetHelper.setItemData(501, null);
                        }
                    }));
                    // For example, "Add" + " " + "shortcut" gives "Add shortcut", while a no-space
                    // language joins the two strings directly.
                    String content = ResourceUtil.getString(StringIds.action_add) + (LocaleUtils.isNoSpaceLanguage() ? "" : " ") + ResourceUtil.getString(StringIds.shortcut);
                    extra.add(new PluginMenuItem(content, new PluginMenuItem.ActionCallback() {
                        @Override
                        public void onAction(View anchor, String name) {
                            if (TextUtils.isEmpty(path))
                                return;
                            ShortcutIntents.createFileShortcut(FooApp.context, FileItem2.create(path));
                        }
                    }));
                }

                if (!FooApp.simpleMode)
                    extra.add(new PluginMenuItem(ResourceUtil.getString(StringIds.favorite), new PluginMenuItem.ActionCallback() {
                        @Override
                        public void onAction(View anchor, String name) {
                            if (TextUtils.isEmpty(path))
                                return;
                            BookmarkManager.getInstance().addEntry(FloatWindowManager.getUICreatorOf(anchor), FileItem2.create(path));
                        }
                    }));

                // Properties are offered only when the resolved path is local, so remote videos
                // that the stream server cannot map get no property entry.
                if (PathUtils2.isLocalPath(v2)) {
                    extra.add(new PluginMenuItem(ResourceUtil.getString(StringIds.property), new PluginMenuItem.ActionCallback() {
                        @Override
                        public void onAction(View anchor, String name) {
                            final FilePropertyDialog propertyDialog = new FilePropertyDialog(context, FileItem2.create(path), FloatWindowManager.getUICreatorOf(drawerLayout));
                            propertyDialog.setCallback(new FilePropertyView.PropertyViewCallbackAdapter() {

                                @Override
                                public boolean isLinkable(String linkType) {
                                    return true;
                                }

                                @Override
                                public void onOpenPath(String path, String param) {
                                    propertyDialog.dismiss();
                                    TypedMap params = new TypedMap();
                                    params.putValue("url", path);
                                    if (param != null)
                                        params.putValue("url_pos_file", param);
                                    FooApp.WebWidgetHelper.openPlugin("file", params);
                                    containerCallback.onExit();
                                }

                                @Override
                                public boolean canEdit(FileItem2 item2) {
                                    return false;
                                }

                                @Override
                                public void onEdit(FileItem2 item2) {

                                }

                                @Override
                                public void onTagsChanged(FileItem2 item2) {

                                }
                            });
                            propertyDialog.show();
                        }
                    }));
                }
            }
        }


        extra.add(new PluginMenuItem(ResourceUtil.getString(StringIds.video_subtitle), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View anchor, String v) {
                // Playback is paused while the subtitle dialog (code 204) is up and resumed when
                // it is dismissed.
                VideoPlayerPlugin.this.onPause();
                FooApp.WebWidgetHelper.showDialogFor(204, new DismissListener2() {
                    @Override
                    public void onDismiss() {
                        VideoPlayerPlugin.this.onResume();
                    }
                }, FloatWindowManager.getWindowOf(anchor));
            }
        }));
        List<AbstractPlayer.TrackInfo> tracks = videoWidget.getAudioTrackInfo();
        // The track picker appears only when there is more than one audio track. Tracks labelled
        // "und" are shown by number, for example "Audio track#1".
        if (tracks != null && tracks.size() > 1) {
            extra.add(new PluginMenuItem(ResourceUtil.getString(StringIds.audio_track), new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View anchor, String s) {
                    VideoPlayerPlugin.this.onPause();
                    ChoiceDialog dlg = new ChoiceDialog(context, FloatWindowManager.getUICreatorOf(drawerLayout));
                    ArrayList<String> items = new ArrayList<>();
                    for (int i = 0; i < tracks.size(); ++i) {
                        String name = tracks.get(i).language;
                        if (name.equalsIgnoreCase("und"))
                            name = ResourceUtil.getString(StringIds.audio_track) + "#" + i;
                        items.add(name);
                    }
                    dlg.setSingleChoiceItems(items, audioTrackIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dlg.dismiss();
                            AbstractPlayer.TrackInfo info = tracks.get(which);
                            // Passes the chosen track's own index to the widget, stores the list
                            // position, then seeks to the current position so playback continues
                            // from the same point.
                            videoWidget.setVolumeLevel(info.index);
                            audioTrackIndex = which;
                            videoWidget.seekTo((int) videoWidget.getCurrentPosition());
                            VideoPlayerPlugin.this.onResume();
                            LogUtil.logError("FVVideoPlayer", "select audio track " + info.language + ", index " + info.index);
                        }
                    });
                    dlg.show();
                }
            }));
        }
        PluginMenuItem rate = new PluginMenuItem(ResourceUtil.getString(StringIds.screen_auto_rotation), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View anchor, String name) {
                VideoPlayerPlugin.this.onPause();
                ChoiceDialog dlg = new ChoiceDialog(context, FloatWindowManager.getUICreatorOf(drawerLayout));
                ArrayList<String> items = new ArrayList<String>();
                items.add(ResourceUtil.getString(StringIds.video_plugin_name));
                items.add(ResourceUtil.getString(StringIds.system));
                items.add(ResourceUtil.getString(StringIds.sensor));
                // The stored preference is the list position: 0 plugin-name label, 1 system, 2
                // sensor. Picking a row saves it and reapplies rotation at once.
                dlg.setSingleChoiceItems(items, AppSettings2.getInstance().getIntPref("video_rotation_type", 0), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dlg.dismiss();
                        AppSettings2.getInstance().setIntPref("video_rotation_type", which);
                        updateVideoRotation();
                    }
                });
                dlg.show();
            }
        });
        rate.setDesc(getRotationTypeName());
        // The rotation entry is offered only when the widget's window is refreshable, the same
        // check updateVideoRotation uses.
        boolean changable = FloatWindowManager.getWindowOf(videoWidget).isRefreshable();
        if (changable) {
            extra.add(rate);
        }
        extra.add((new PluginMenuItem(ResourceUtil.getString(StringIds.action_close), ResourceUtil.getDrawable(R.drawable.toolbar_close), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View anchor, String name) {
                containerCallback.onExit();
            }
        })).setPinned(true).setDivider());
        // "Main window" is inserted at the top of the menu only outside tablet, simple and
        // restricted modes, and only when the layout is not a view window.
        if (!FooApp.isTabletMode && !FooApp.simpleMode && !FooApp.restricted && !FooApp.floatWindowManager.isViewWindow(drawerLayout)) {
            extra.add(0, new PluginMenuItem(context.getString(StringIds.main_window), new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View anchor, String name) {
                    FooApp.WebWidgetHelper.refreshAll();
                }
            }));
        }

        if (castSettings.isDeviceConnected()) {
            extra.add(new PluginMenuItem(ResourceUtil.getString(StringIds.cast_title), new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View anchor, String name) {
                    startCasting();
                }
            }));
        }
        return extra;
    }

    /**
     * Asks the cast controller to re-check for devices. This is a no-op before initCastButton has
     * run.
     */
    public void updateCastUi() {
        if (castController != null)
            castController.checkDevices();
    }

    /**
     * The cast controller owns the button. A disconnect while casting and attached drops the cast
     * player and runs the back handling. A stop closes the plugin. A connect while attached moves
     * playback to the device.
     */
    public void initCastButton() {
        castButton = actionBar.setExtraBtn(null, ResourceUtil.getString(StringIds.cast_title), null);
        this.castController = new CastButtonController(castButton);
        castController.setCallback(new CastCallback() {
            @Override
            public void onCastDisconnected() {
                if (videoWidget.isCastPlayer() && attached) {
                    videoWidget.setPlayer(null);
                    isViewerActive();
                }
            }

            @Override
            public void onCastStopped() {
                try {

                    if (videoWidget.isCastPlayer()) {
                        videoWidget.stopVideo(true);
                        containerCallback.onExit();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCastConnected() {
                if (attached) {
                    startCasting();
                }
            }
        });
    }

    /**
     * Only view type 0 is supported. The base class's viewInfo object is filled with the drawer
     * layout, building it first if needed.
     */
    @Override
    public PluginBase.ViewInfo getViewInfo(int viewType) {
        if (viewType != 0) {
            return null;
        }
        initViews();
        this.viewInfo.viewType = viewType;
        this.viewInfo.view = this.drawerLayout;
        this.viewInfo.layoutParams = null;
        return this.viewInfo;
    }

    @Override
    public boolean hasUnsavedChanges() {
        return true;
    }

    @Override
    public boolean isPlaying() {
        return videoWidget.isPlaying();
    }

    PluginView titleBarListener = new PluginView.TitleBarCallback() {
        @Override
        public void onAccessClick() {
            containerCallback.onExit();
        }

        // While the playlist drawer is open, the menu button shows the panel's menu. Otherwise it
        // shows this plugin's menu. For example, on a 1080 px wide display the popup is at most
        // 864 px wide.
        @Override
        public void onMenuClick(View anchor) {
            if (isPlaylistDrawerOpen()) {
                playlistView.showMenuForView(anchor);
                return;
            }
            ListPopup menu = FloatWindowManager.getUICreatorOf(anchor).create(context);
            List<PluginMenuItem> items = new ArrayList<PluginMenuItem>();
            items.addAll(getExtraList());
            menu.setItems(items);
            menu.setLayout(-2, ViewDimens.dpToPx(120), -2);
            menu.setMaxWidth(DisplayUtil.getDisplayWidth(FooApp.context) * 4 / 5);
            menu.showAt(anchor, null);
        }

        // The window-size button triggers the same refreshAll call as the "Main window" menu
        // entry.
        @Override
        public void onWindowSizeClick() {
            FooApp.WebWidgetHelper.refreshAll();
        }
    };

}
