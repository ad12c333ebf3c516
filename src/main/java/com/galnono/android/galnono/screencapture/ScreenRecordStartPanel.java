/*
 * Runs a full-screen overlay panel, added through the WindowManager, from which a screen recording
 * is started, restarted as a GIF or free-region capture, or configured. bindRecorder must run once
 * after inflation. It stores the recorder, builds the handler and window layout params, and wires
 * the child views. show, dismissPanel and the click handlers all rely on those fields. The shown
 * flag keeps show and dismissPanel from adding or removing the window twice. The back button, the
 * back key and dismiss all end in dismissPanel, which can stop the recorder and then notifies the
 * dismiss listener. The how-to-stop hint and the page of the stop-method pager are saved in
 * AppSettings2 preferences, so they survive between openings.
 */
package com.galnono.android.galnono.screencapture;

import android.Manifest;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.dialog.BaseDialog;
import com.galnono.android.fooclasses.MenuImageView;
import com.galnono.android.galnono.fvprocess.GalnoNoService;
import com.galnono.android.galnono.fvvideoplayer.R;

import callback.DataCallback;
import callback.DismissListener2;
import app.capture.MediaProjectManager;
import app.capture.RecordCallback;
import app.media2.AudioRecorder;
import app.media2.RecorderBase;
import app.model.FloatWindowManager;
import app.permission2.PermissionCallback;
import app.permission2.PermissionManager;
import app.util2.AndroidUtils;
import app.util2.DisplayUtil;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.ScreenUtils;
import app.util2.ToastUtils;
import app.util2.ViewDimens;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ScreenRecordStartPanel extends FrameLayout {
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private MenuImageView startView = null;
    private ImageView backView = null;
    private Handler handler = null;
    /**
     * True while the panel is attached to the window manager. A repeated show or dismissPanel
     * returns early when it is already in the requested state.
     */
    private boolean shown = false;
    private DismissListener2 dismissListener = null;
    private View.OnClickListener startClickListener = null;
    private RecorderBase recorder = null;
    private View howToStopView = null;
    private View prePageView = null;
    private View nextPageView = null;
    private ViewPager contentPager = null;
    private ScreenRecorderHowToAdapter pagerAdapter = null;
    private ImageView questionView = null;
    private ImageView closeView = null;
    /**
     * Whether the how-to-stop card should appear. bindRecorder loads it from the
     * screen_record_how_to_stop preference, defaulting to true. The close animation clears it and
     * saves the false value.
     */
    private boolean hintShown = false;

    protected MenuImageView settingView = null;
    private RecyclerView recyclerView = null;
    protected MenuImageView ratioView = null;

    protected MenuImageView micView = null;
    private ScreenCaptureHooks micHelper = new ScreenCaptureHooks(); // 录音权限状态记录
    /**
     * Holds the inverse of micHelper.isReady(), taken when a microphone permission request is
     * issued. The request's result or failure callback hands it back to micHelper.setActive.
     */
    private boolean micPending = true;

    /**
     * Shows the card only when hintShown is set and the screen is large or not wider than tall.
     * For example, a small phone screen reporting width 2400 and height 1080 hides the card even
     * with hintShown true. INVISIBLE rather than GONE keeps the card's layout space.
     */
    private void updateHowToStopHint() {
        boolean show = hintShown;
        if (show) {
            DisplayUtil.DisplayInfo dinfo = DisplayUtil.getDisplayInfo(FooApp.context);
            if (!DisplayUtil.isLargeScreen(FooApp.context) && dinfo.height < dinfo.width) {
                show = false;
            }
        }

        howToStopView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    private void showQuestionView() {
        questionView.setVisibility(View.VISIBLE);
    }

    /**
     * Type 0 marks the first page, so there is no back arrow. Type 2 marks the last page, so there
     * is no forward arrow. Type 1 is a middle page with both arrows. Any other value leaves the
     * arrows as they are.
     */
    private void updateShakeNavigation(int type) {
        if (type == 0) {
            prePageView.setVisibility(View.GONE);
            nextPageView.setVisibility(View.VISIBLE);
        } else if (type == 1) {
            prePageView.setVisibility(View.VISIBLE);
            nextPageView.setVisibility(View.VISIBLE);
        } else if (type == 2) {
            prePageView.setVisibility(View.VISIBLE);
            nextPageView.setVisibility(View.GONE);
        }
    }

    private void restoreShakeType() {
        // The stored value is a type, not a pager position, so the adapter maps it back to a
        // position. When nothing is saved it falls back to type 0, the first page.
        int type = AppSettings2.getInstance().getIntPref("screen_record_shake_type", 0);
        updateShakeNavigation(type);
        contentPager.setCurrentItem(pagerAdapter.getPositionForType(type));
    }

    /**
     * The back image closes the panel and also stops the recorder, because it passes true to
     * dismissPanel.
     */
    private void initBackView() {
        backView = findViewById(R.id.image_back);
        backView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissPanel(true);
            }
        });
    }

    private void initCloseView() {
        closeView = findViewById(R.id.image_close);
        closeView.setColorFilter(-1);
        closeView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Works out how far to move the card so that its centre lands on the question
                // icon's centre, using the on-screen coordinates of both views. Example: icon at
                // x=900 with width 60, card at x=100 with width 800. That gives dx = 900 + 30 -
                // 400 - 100 = 430.
                int[] xy = new int[2];
                questionView.getLocationOnScreen(xy);

                int[] xy1 = new int[2];
                howToStopView.getLocationOnScreen(xy1);

                AnimationSet animSet = new AnimationSet(true);
                TranslateAnimation animTrans = new TranslateAnimation(0.0f, xy[0] + questionView.getWidth() / 2 - howToStopView.getWidth() / 2 - xy1[0],
                        0.0f, xy[1] + questionView.getHeight() / 2 - howToStopView.getHeight() / 2 - xy1[1]);

                // Scales by the smaller of the width and height ratios, pivoting on the card's own
                // centre, so the shrunken card fits within the icon. Example: a 60x60 icon and an
                // 800x400 card give s1 = 0.075 and s2 = 0.15, so 0.075 is used.
                float s1 = questionView.getWidth() * 1.0f / howToStopView.getWidth();
                float s2 = questionView.getHeight() * 1.0f / howToStopView.getHeight();
                float s3 = Math.min(s1, s2);
                ScaleAnimation animScale = new ScaleAnimation(1.0f, s3, 1.0f, s3, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                animSet.setDuration(250);
                animSet.addAnimation(animScale);
                animSet.addAnimation(animTrans);
                animSet.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Once the 250 ms shrink ends, the question icon is shown and the
                        // animation is cleared. hintShown becomes false, which hides the card. The
                        // false value is saved, so later bindRecorder calls start with the card
                        // hidden.
                        questionView.setVisibility(View.VISIBLE);
                        howToStopView.clearAnimation();
                        hintShown = false;
                        updateHowToStopHint();
                        AppSettings2.getInstance().setBooleanPref("screen_record_how_to_stop", hintShown);
                    }
                });

                howToStopView.startAnimation(animSet);
            }
        });
    }

    /**
     * Needs contentPager, prePageView and nextPageView to be looked up first, which bindRecorder
     * does before calling it.
     */
    private void initPager() {

        pagerAdapter = new ScreenRecorderHowToAdapter();
        contentPager.setAdapter(pagerAdapter);
        contentPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Every page change, by swipe or by arrow, updates the arrows and saves that
                // page's type, so restoreShakeType can reopen on it.
                int type = pagerAdapter.getTypeAt(position);
                updateShakeNavigation(type);
                AppSettings2.getInstance().setIntPref("screen_record_shake_type", type);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        prePageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrows only step the pager's index; onPageSelected then updates the arrows
                // and the saved type. ViewPager clamps an index past either end.
                contentPager.setCurrentItem(contentPager.getCurrentItem() - 1);

            }
        });

        nextPageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                contentPager.setCurrentItem(contentPager.getCurrentItem() + 1);

            }
        });

        // Runs last, so the adapter and the arrow listeners exist before the saved type is
        // applied.
        restoreShakeType();
    }

    private void initQuestionView() {
        questionView = findViewById(R.id.image_question);
        // The icon is the collapsed form of the card, so it starts hidden while the card is meant
        // to show. show and onConfigurationChanged later make it visible in any case.
        if (hintShown) {
            questionView.setVisibility(View.INVISIBLE);
        } else {
            questionView.setVisibility(View.VISIBLE);
        }
        questionView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog is built with the UI creator of the clicked view's window, and its
                // transparent background is turned off before it is shown.
                BaseDialog dialog = new ScreenRecorderSettingDialog(getContext(), FloatWindowManager.getUICreatorOf(v));
                dialog.forceTransparentBg(false);
                dialog.show();
            }
        });
    }

    protected void initRecordGifView() {
        MenuImageView gifRecordView = findViewById(R.id.record_gif);
        gifRecordView.setImageResource(R.drawable.screenrecorder_gif);
        gifRecordView.setDrawText(ResourceUtil.getString(R.string.image_gif));
        gifRecordView.setDrawTextColor(ResourceUtil.getColor2(R.color.white));
        gifRecordView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Takes the callback off the controller before stopping, so it moves over to the
                // new GIF recording instead of staying with the stopped one.
                DataCallback cb = null;
                RecordCallback cfg = recorder.getConfig();
                if (cfg != null && cfg instanceof ScreenRecorderController) {
                    cb = ((ScreenRecorderController)cfg).callback;
                    ((ScreenRecorderController)cfg).callback = null;
                }
                // keepProjection is set only for the duration of stop() and reset right after, so
                // it affects this one stop alone.
                MediaProjectManager.getInstance().setKeepProjection(true);
                recorder.stop();
                MediaProjectManager.getInstance().setKeepProjection(false);
                // dismiss() does not stop the recorder again, because the stop has already
                // happened above.
                ScreenRecordStartPanel.this.dismiss();

                // The capture-to-video flag is false on this GIF path and true on the free-region
                // path below.
                AppSettings2.getInstance().setCaptureToVideo(false);
                ScreenRecorderManager.getInstance().startRegionGifRecord(cb, null);
            }
        });
    }

    protected void initRegionChangeView() {
        MenuImageView regionChangeView = findViewById(R.id.region_change);
        regionChangeView.setImageResource(R.drawable.screenrecorder_fullscreen_exit);
        regionChangeView.setDrawText(ResourceUtil.getString(R.string.freeform));
        regionChangeView.setDrawTextColor(ResourceUtil.getColor2(R.color.white));
        regionChangeView.setVisibility(View.VISIBLE);
        regionChangeView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Hands the callback over the same way as the GIF button, but the new recording is
                // started as video through startRecord.
                DataCallback cb = null;
                RecordCallback cfg = recorder.getConfig();
                if (cfg != null && cfg instanceof ScreenRecorderController) {
                    cb = ((ScreenRecorderController)cfg).callback;
                    ((ScreenRecorderController)cfg).callback = null;
                }
                MediaProjectManager.getInstance().setKeepProjection(true);
                recorder.stop();
                MediaProjectManager.getInstance().setKeepProjection(false);
                ScreenRecordStartPanel.this.dismiss();
                AppSettings2.getInstance().setCaptureToVideo(true);
                ScreenRecorderManager.getInstance().startRecord(cb);
            }
        });
    }

    protected void initSettingView() {
        settingView = findViewById(R.id.setting_mode);
        settingView.setDrawText(ResourceUtil.getString(R.string.menu_setting));
        settingView.setDrawTextColor(ResourceUtil.getColor2(R.color.white));
        settingView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The service instance may be missing; in that case only a failure toast is shown.
                GalnoNoService fvService = GalnoNoService.getInstance();
                if (fvService != null) {
                    fvService.showSettingPage(200);
                } else {
                    ToastUtils.show(R.string.task_fail, Toast.LENGTH_LONG);
                }
            }
        });
    }

    /**
     * The shape button is drawn but disabled and dimmed to half opacity, and it gets no click
     * handler.
     */
    protected void initShapeView() {
        MenuImageView shapeView = findViewById(R.id.shape_mode);
        shapeView.setDrawText(ResourceUtil.getString(R.string.shape));
        shapeView.setDrawTextColor(ResourceUtil.getColor2(R.color.white));
        shapeView.setEnabled(false);
        shapeView.setAlpha(0.5f);
    }

    /**
     * Changes only the stored params. The new type takes effect the next time the view is added,
     * through hideWindow or show.
     */
    public void useWindowTypePhone() {
        if (layoutParams.type != AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_PHONE)) {
            layoutParams.type = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_PHONE);
        }
    }

    /**
     * Works like useWindowTypePhone but picks the TYPE_SYSTEM_ERROR overlay type. The new type
     * applies only on the next add.
     */
    public void useWindowTypeOverlay(boolean sendEvent) {
        if (layoutParams.type != AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR)) {
            layoutParams.type = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
        }
    }

    public void refreshShakeType() {
        restoreShakeType();
    }

    /**
     * Both recorder delegates require bindRecorder to have stored a recorder first.
     */
    public void pauseRecorder() {
        recorder.onReset();
    }

    public void resumeRecorder() {
        recorder.resetVideo();
    }

    /**
     * Does nothing unless shown. Otherwise it removes and re-adds the panel, so changed
     * layoutParams such as a new window type take effect.
     */
    public void hideWindow() {
        if (!shown) {
            return;
        }
        // re-attach the panel with the current layout params
        AndroidUtils.removeViewImmediateSafe(windowManager, this);
        AndroidUtils.addViewToWindow(windowManager, this, layoutParams);

    }

    public void show() {
        try {

            if (shown) {
                return;
            }
            // shown is set before the window is added. Any exception inside the try is caught and
            // dropped.
            shown = true;

            // Above the lock screen the panel uses the TYPE_SYSTEM_ERROR overlay type; otherwise
            // it uses TYPE_PHONE. Both go through overlayWindowType.
            if (!ScreenUtils.isKeyguardLocked()) {
                layoutParams.type = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_PHONE);
            } else {
                layoutParams.type = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
            }

            AndroidUtils.addViewToWindow(windowManager, this, layoutParams);
            updateHowToStopHint();
            showQuestionView();
        } catch (Exception e) {
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent paramKeyEvent) {
        // Back on key-down closes the panel and stops the recorder. The event is still handed on
        // to FrameLayout.
        if (KeyEvent.KEYCODE_BACK == paramKeyEvent.getKeyCode() && paramKeyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            dismissPanel(true);
        }
        return super.dispatchKeyEvent(paramKeyEvent);
    }

    /**
     * Reports whether the window is attached, as tracked by shown, instead of the view's
     * visibility.
     */
    @Override
    public boolean isShown() {
        return shown;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // When not recording, recomputes the card for the new orientation, since small screens
        // hide it in landscape.
        if (recorder != null && recorder.isRecording()) {
            // leave the panel untouched while recording
            return;
        }
        updateHowToStopHint();
        showQuestionView();
    }

    /**
     * Closes the panel without stopping the recorder. The start, GIF and free-region buttons use
     * this before beginning or restarting a recording.
     */
    public void dismiss() {
        dismissPanel(false);
    }

    /**
     * When b is true, the recorder is also stopped. shown is cleared and the view removed before
     * the stop and the listener run, so a listener that calls show again re-adds the panel.
     */
    public void dismissPanel(boolean b) {
        if (!shown) {
            return;
        }
        shown = false;
        AndroidUtils.removeViewImmediateSafe(windowManager, this);

        if (b && recorder != null) {
            recorder.stop();
        }

        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    /**
     * Used for XML inflation. No field is set until bindRecorder runs.
     */
    public ScreenRecordStartPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must run after inflation and before show: the findViewById calls need the child views, and
     * later calls use recorder, windowManager and layoutParams.
     */
    public void bindRecorder(RecorderBase recorder) {

        // new Handler() binds to the calling thread's Looper, so the delayed start in
        // initStartView runs on the thread that called this method.
        handler = new Handler();
        this.recorder = recorder;
        windowManager = (WindowManager) FooApp.context.getSystemService("window");
        // MATCH_PARENT in both dimensions.
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_PHONE), 65792, -2);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

        howToStopView = findViewById(R.id.how_to_stop);
        contentPager = findViewById(R.id.pager_content);
        nextPageView = findViewById(R.id.content_next);
        prePageView = findViewById(R.id.content_pre);
        // Defaults to true, so the card appears until the user has closed it once.
        hintShown = AppSettings2.getInstance().getBoolean("screen_record_how_to_stop", true);

        updateHowToStopHint();

        // Order matters: initQuestionView, initCloseView and initPager use the views and hintShown
        // set above, and initMicView reads recorder.
        initQuestionView();

        initCloseView();

        initPager();

        initBackView();

        initShapeView();

        initRecordGifView();

        initRegionChangeView();

        initSettingView();

        initMicView();
        initRatioView();

        initStartView();

        // A tap on the panel background hides recyclerView when it is visible and shows the
        // settings button again.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recyclerView != null && recyclerView.getVisibility() == View.VISIBLE) {
                    recyclerView.setVisibility(View.GONE);
                    settingView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void setOnDismissListener(DismissListener2 l) {
        dismissListener = l;
    }

    public void setStartOnClickListener(OnClickListener l) {
        startClickListener = l;
    }

    protected void initStartView() {
        startView = findViewById(R.id.start_view);
        startView.setDrawText(ResourceUtil.getString(R.string.game_play_start));
        startView.setDrawTextColor(ResourceUtil.getColor2(R.color.white));
        startView.setFakeHeightForDrawText(ViewDimens.dpToPx(40));
        startView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // dismiss() runs at once and the start is posted 150 ms later, so the panel window
                // is already removed when the listener and recorder.start() run.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (startClickListener != null) {
                            startClickListener.onClick(startView);
                        }
                        recorder.start();
                    }
                }, 150);
                dismiss();
            }
        });
    }

    protected void initMicView() {
        // Copied into a final local for use inside the click runnables.
        final RecorderBase recorder = this.recorder;
        micView = findViewById(R.id.mic);
        // The mic button is optional in the layout; without it the method sets nothing.
        if (micView == null) {
            return;
        }
        // The first icon reflects the recorder's audio state; a null recorder shows the muted
        // icon.
        boolean micOpen = recorder != null && recorder.isAudioEnabled();

        micView.setImageResource(micOpen ? R.drawable.screenrecorder_mic : R.drawable.screenrecorder_mic_none);
        micView.setDrawText(ResourceUtil.getString(R.string.audio_record));
        micView.setDrawTextColor(ResourceUtil.getColor2(R.color.white));
        micView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Runnable doSwitch = new Runnable() {
                    @Override
                    public void run() {
                        // Flips the current audio state. Enabling first needs prepareAudio to
                        // succeed; otherwise the error is logged, a failure toast is shown and the
                        // state stays as it was.
                        boolean toEnable = !recorder.isAudioEnabled();
                        if (toEnable && !recorder.prepareAudio()) {
                            LogUtil.logError("ScreenRecordStartPanel", "prepareAudio failed");
                            ToastUtils.show(R.string.task_fail, Toast.LENGTH_LONG);
                            return;
                        }

                        // The icon changes only when setAudioEnabled reports success. If it fails
                        // and AudioRecorder.micAvailable is false, setMicPermissionListener(null)
                        // is called.
                        if (recorder.setAudioEnabled(toEnable)) {
                            micView.setImageResource(toEnable ? R.drawable.screenrecorder_mic : R.drawable.screenrecorder_mic_none);
                        } else if (!AudioRecorder.micAvailable) {
                            setMicPermissionListener(null);
                        }
                    }
                };

                // Runs when the permission request itself fails. It restores the panel and the
                // micHelper state, then reports the denial.
                Runnable failed = new Runnable() {
                    @Override
                    public void run() {
                        setVisibility(View.VISIBLE);
                        micHelper.setActive(micPending);
                        ToastUtils.show(ResourceUtil.getString(R.string.permission_denied), Toast.LENGTH_LONG);
                    }
                };
                // Without RECORD_AUDIO, the panel sets itself GONE while the request is pending
                // and becomes visible again in onResult or failed. With the permission, the toggle
                // runs at once.
                if (!PermissionManager.getInstance().hasPermissions(FooApp.context, new String[]{Manifest.permission.RECORD_AUDIO})) {
                    List<String> lst = new ArrayList<>();
                    lst.add(Manifest.permission.RECORD_AUDIO);
                    PermissionManager.getInstance().requestPermissions(lst.toArray(new String[lst.size()]), new PermissionCallback() {
                        @Override
                        public void onResult(HashMap perStatus) {
                            setVisibility(View.VISIBLE);
                            micHelper.setActive(micPending);
                            // The toggle runs only after the permission is granted; a denial shows
                            // a toast and leaves the audio state unchanged.
                            if (isGranted(Manifest.permission.RECORD_AUDIO))
                                doSwitch.run();
                            else
                                ToastUtils.show(ResourceUtil.getString(R.string.permission_denied), Toast.LENGTH_LONG);
                        }
                    }, true, failed, FooApp.context, FooApp.uiCreator, null);
                    micPending = !micHelper.isReady();
                    setVisibility(View.GONE);
                } else {
                    doSwitch.run();
                }
            }
        });
    }

    /**
     * Like the shape button, the ratio button is disabled and dimmed, and it gets no handler.
     */
    protected void initRatioView() {
        ratioView = findViewById(R.id.ratio);
        ratioView.setDrawText(ResourceUtil.getString(R.string.ratio));
        ratioView.setDrawTextColor(ResourceUtil.getColor2(R.color.white));
        ratioView.setEnabled(false);
        ratioView.setAlpha(0.5f);
    }

    public void setMicPermissionListener(ScreenRecorderManager.ScreenRecordListener listener) {
    }

}
