/*
 * Runs a gesture-driven mini-game over the device wallpaper. show() loads the wallpaper and then
 * either resumes a paused run or presents a start dialog, whose button launches a run in
 * FooSmashGameView. Gestures drawn on GesturePanel are passed to the game view, and the match
 * count it returns becomes the running score; clicks on the panel are forwarded as touches. When
 * the game view reports game over, the result dialog appears and a new best is saved under the
 * same preference key the start screen reads. On exit, resetWallpaper releases the wallpaper and
 * stops the game.
 */
package com.galnono.android.modules.smash;

import android.app.WallpaperManager;
import android.content.Context;
import android.gesture.Gesture;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import callback.DismissListener2;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.GuideInternalUI;
import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.gesture.GesturePanel;
import com.galnono.android.plugin.PluginBase;

import app.model.FloatWindowManager;
import app.ocr2.ProgressListener;
import app.ocr2.RecognizeListener;
import app.util2.ResourceUtil;
import app.util2.TypedMap;
import app.view.ExitListener;
import app.talretro.StringIds;
import honor.HonorManager;

import java.util.ArrayList;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FooSmashUI extends FrameLayout {
    /**
     * Fired by the game view once a run actually begins; startGame uses it to hide the dialog
     * layout.
     */
    public interface GameStartListener {
        void onGameStart();
    }

    public interface GameOverListener {
        void onGameOver();
    }

    public FooSmashUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    PluginBase plugin;
    Context context;
    FooSmashGameView gameView;

    GesturePanel gesturePanel;
    CircleImageView backButton;
    TextView scoreText;
    FrameLayout dialogLayout;
    View startDialog;
    TextView dialogTitleText;
    TextView dialogScoreText;
    TextView dialogBestScoreText;
    TextView playStartText;

    PluginBase.PluginEntry thumbnailInfo = null;

    /**
     * Posts to FooApp.mainHandler so the dialog and preference work run on that handler's thread,
     * whatever thread the game view reports from. The dialog is shown before the best score is
     * saved, which is why showResultDialog takes the larger of the two itself. A tie with the
     * stored best also rewrites the preference and reports honor progress.
     */
    GameOverListener gameOverListener = new GameOverListener() {
        @Override
        public void onGameOver() {
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showResultDialog(true);
                    if (score >= getBestScore()) {
                        saveBestScore(score);
                        HonorManager.getInstance().addHonorProgress("GAME", score);
                    }

                }
            });
        }
    };

    /**
     * Guards initViews so the view lookups and listener wiring happen once, even though both
     * prepareView and show call it.
     */
    boolean initialized = false;

    /**
     * Both are obtained lazily in show; resetWallpaper nulls the drawable so the next show loads
     * the wallpaper again.
     */
    private WallpaperManager wallpaperManager = null;
    private Drawable wallpaperDrawable = null;

    /**
     * Null or empty result lists are ignored; otherwise the game view marks matching targets, and
     * each match it reports adds one point.
     */
    RecognizeListener gestureListener = new RecognizeListener() {
        @Override
        public void onGestureResult(Gesture gesture, ArrayList results, Bitmap bitmap) {

            if (results == null || results.size() <= 0)
                return;

            int matches = gameView.markMatches(results);
            if (matches > 0) {
                score += matches;
                setScoreText(score);
            }
        }

        @Override
        public void onStart() {

        }

        @Override
        public void onProgress(int percent) {

        }
    };

    /**
     * Passes the panel's what and arg values straight to gameView.handleTouch.
     */
    ProgressListener gestureClickListener = new ProgressListener() {
        @Override
        public void onUpdate(int what, int arg) {

            gameView.handleTouch(what, arg);
        }
    };

    /**
     * Pixel widths measured from scoreText's paint on the first setScoreText call; zero means not
     * yet measured.
     */
    int titleSpaceWidth = 0;
    int spaceWidth = 0;

    /**
     * Returns 0 when no best score has been saved yet.
     */
    private int getBestScore() {
        return AppSettings2.getInstance().getIntPref("smash_best_score", 0);
    }

    // Pads the score with leading spaces so it stays right-aligned
    private void setScoreText(int score) {
        if (titleSpaceWidth == 0) {
            titleSpaceWidth = (int) scoreText.getPaint().measureText("   00000");
            spaceWidth = (int) scoreText.getPaint().measureText(" ");
        }

        int nameSpaceWidth = (int) scoreText.getPaint().measureText(score + "");
        // If a space measures 10 px and each digit 20 px, the template is 130 px and score 42 is
        // 40 px, so nb = 90 / 10 = 9 spaces come before it. Integer division drops any partial
        // space, and a score wider than the template gives nb <= 0, so no padding is added.
        int nb = (titleSpaceWidth - nameSpaceWidth) / spaceWidth;
        String text = "";
        for (int i = 0; i < nb; i++) {
            text += " ";
        }
        text += score;
        scoreText.setText(text);
    }

    private void initViews() {
        if (initialized)
            return;

        initialized = true;

        gameView = findViewById(R.id.foo_smash_game_view);
        gameView.setGameOverListener(gameOverListener);

        gesturePanel = findViewById(R.id.foo_smash_gesture_panel);
        gesturePanel.setFadingTime(150);
        gesturePanel.setGestureListener(gestureListener, false);
        gesturePanel.setGestureOnClickListener(gestureClickListener);

        backButton = findViewById(R.id.foo_smash_back);
        backButton.setBgByTheme(true, 0x80000000);
        backButton.setImageBitmap(ResourceUtil.getBitmap(R.drawable.foo_back));

        scoreText = findViewById(R.id.foo_smash_score);

        dialogLayout = findViewById(R.id.smash_dlg);
        startDialog = dialogLayout.findViewById(R.id.v_start_dlg);
        dialogTitleText = startDialog.findViewById(R.id.smash_dlg_title);
        dialogScoreText = startDialog.findViewById(R.id.smash_dlg_score);
        dialogBestScoreText = startDialog.findViewById(R.id.smash_dlg_best_score);
        playStartText = startDialog.findViewById(R.id.smash_dlg_play_start);

        // Releases the wallpaper and stops the game before handing control to exitListener, which
        // must already be set through setOnExitListener.
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resetWallpaper();
                exitListener.onExit();
            }
        });

        playStartText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the first start only, the flag is set at once so the guide never shows twice.
                // The guide opens in the float window of the clicked view, and the game starts
                // when the guide is dismissed; the start dialog is hidden meanwhile.
                if (!AppSettings2.getInstance().getBooleanPref("guide_internal_smash")) {
                    AppSettings2.getInstance().setFlag("guide_internal_smash");
                    GuideInternalUI guideUi = GuideInternalUI.inflate2(context);
                    guideUi.showImageGuide();
                    FloatWindowManager.getWindowOf(v).showInternalUI(guideUi);
                    guideUi.addDismissListener(new DismissListener2() {
                        @Override
                        public void onDismiss() {
                            startGame();
                        }
                    });
                    startDialog.setVisibility(View.INVISIBLE);
                } else {
                    startGame();
                }
            }
        });
    }

    private void saveBestScore(int sc) {
        AppSettings2.getInstance().setIntPref("smash_best_score", sc);
    }

    /**
     * With finish true, the end-of-run result appears over a transparent background. With false,
     * the start screen appears over the wallpaper, with the stored best as the main number and the
     * separate best line hidden; INVISIBLE keeps its space in the layout.
     */
    private void showResultDialog(boolean finish) {
        scoreText.setVisibility(View.GONE);
        gesturePanel.setVisibility(View.GONE);
        dialogLayout.setVisibility(View.VISIBLE);
        // The first-run guide path may have hidden the start dialog, so it is made visible again
        // here.
        dialogLayout.findViewById(R.id.v_start_dlg).setVisibility(View.VISIBLE);

        if (finish) {
            dialogLayout.setBackgroundColor(0);
            dialogTitleText.setText(context.getText(StringIds.game_title_score));
            dialogScoreText.setText(score + "");

            int bestScore = getBestScore();
            // The shown best is the larger of score and the stored best, because gameOverListener
            // saves a new best only after this call. For example, stored 12 and score 15 displays
            // 15.
            if (score > bestScore)
                bestScore = score;

            dialogBestScoreText.setText(context.getString(StringIds.game_title_top) + " " + bestScore);
            dialogBestScoreText.setVisibility(View.VISIBLE);
            playStartText.setText(context.getText(StringIds.game_play_again));

        } else {
            dialogLayout.setBackground(wallpaperDrawable);
            dialogTitleText.setText(context.getText(StringIds.game_title_top));
            dialogScoreText.setText(getBestScore() + "");
            dialogBestScoreText.setVisibility(View.INVISIBLE);
            playStartText.setText(context.getText(StringIds.game_play_start));

        }
    }

    private void startGame() {
        // Stops any current run with false (resetWallpaper passes true) before starting a fresh
        // one; the dialog stays up until the game view fires onGameStart.
        gameView.stopGame(false);
        gameView.setGameStartListener(new GameStartListener() {
            @Override
            public void onGameStart() {
                dialogLayout.setVisibility(View.GONE);
            }
        });
        gameView.startGame();
        score = 0;
        setScoreText(0);

        gesturePanel.setVisibility(View.VISIBLE);
        scoreText.setVisibility(View.VISIBLE);

    }

    /**
     * Clears both backgrounds and drops the cached drawable, then asks WallpaperManager to forget
     * its loaded wallpaper so that memory can be released; show reloads it on the next open.
     */
    public void resetWallpaper() {
        setBackground(null);
        dialogLayout.setBackground(null);
        gameView.stopGame(true);
        wallpaperDrawable = null;
        if (wallpaperManager != null)
            wallpaperManager.forgetLoadedWallpaper();

    }

    /**
     * Points in the current run: reset by startGame, raised by gestureListener, and read by
     * gameOverListener and the result dialog.
     */
    int score = 0;

    /**
     * Only type 0 is handled: it wires the views and fills the passed ViewInfo with this view and
     * no layout params. Any other type returns null.
     */
    public PluginBase.ViewInfo prepareView(int type, PluginBase.ViewInfo viewInfo) {
        if (type == 0) {

            initViews();

            viewInfo.viewType = type;
            viewInfo.view = this;
            viewInfo.layoutParams = null;
            return viewInfo;

        }
        return null;

    }

    /**
     * Always returns false, after releasing the wallpaper and stopping the game.
     */
    public boolean onBackPressed() {
        resetWallpaper();
        return false;
    }

    public int show(TypedMap data) {
        // Must run first so gameView and the dialog views exist before loadAppsAsync and
        // showResultDialog use them.
        initViews();
        gameView.loadAppsAsync();

        if (wallpaperDrawable == null) {
            if (wallpaperManager == null) {
                wallpaperManager = WallpaperManager.getInstance(context);
            }


            wallpaperDrawable = wallpaperManager.getDrawable();
            // Falls back to the bundled guideline_bg bitmap when the wallpaper manager returns no
            // drawable.
            if (wallpaperDrawable == null) {
                Bitmap bmp = ResourceUtil.getBitmap(R.drawable.guideline_bg);
                wallpaperDrawable = new BitmapDrawable(context.getResources(), bmp);
            }
        }

        if (wallpaperDrawable != null) {
            setBackground(wallpaperDrawable);
        }

        // The provider reads the field on every call, so after resetWallpaper it returns null
        // until the next show reloads it.
        gameView.setGetBkDrawable(new FooSmashGameView.BkDrawableProvider() {
            @Override
            public Drawable getDrawable() {
                return wallpaperDrawable;
            }
        });

        // A paused run resumes as it was; otherwise the start screen is shown.
        if (gameView.isPaused()) {
            gameView.resumeGame();
        } else
            showResultDialog(false);


        // Always 0, which SmashPlugin.openWithArgs returns unchanged.
        return 0;
    }

    ExitListener exitListener;

    public void setOnExitListener(ExitListener listener) {
        this.exitListener = listener;
    }

    public void setPlugin(PluginBase plugin) {
        this.plugin = plugin;

    }

    public void setThumbnailInfo(PluginBase.PluginEntry info) {
        this.thumbnailInfo = info;
    }
}
