/*
 * Hosts the guide screens: a start button, the main guide (MainGuideUI) and a list of feature
 * steps, switching between them by visibility. onFinishInflate wires the start button and the main
 * guide; its more-features action builds the step list, and tapping a row opens that step's view
 * on top of this layout and plays it. Played steps are kept as bits in the guide_anim_played_flag
 * preference, one bit per step's getOrder, and the row icons follow those bits. Back closes an
 * open step first, then moves from the start screen or the list to the main guide, then defers to
 * the main guide.
 */
package com.galnono.android.galnono.guide.newstyle;

import app.util2.AndroidVersion;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.LocalSocketService;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.guide.GuidePage;
import com.galnono.android.galnono.guide.GuideStep;

import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.DisplayUtil;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;

import java.util.ArrayList;
import java.util.List;

public class MainGuideUI2 extends FrameLayout implements GuideStep {

    private LinearLayout listLayout;
    private MainGuideUI mainGuide;

    /**
     * Steps in list order; built by loadSteps and used by playStep to spot the last one.
     */
    private List steps = null;

    private boolean initialized = false;
    private View skipView = null;
    /**
     * Set on the first draw after loadSteps, so the skip row is checked for repositioning at most
     * once.
     */
    boolean drawn = false;

    /**
     * Step last played; set only by playStep and cleared by removeStepView.
     */
    private GuidePage currentStep;
    View stepView = null;
    private View.OnClickListener nextClickListener;

    private View floatIconView;
    private View startView;

    /**
     * Tapping the close icon removes the open step view.
     */
    static class CloseClickListener implements View.OnClickListener {
        MainGuideUI2 owner;
        public CloseClickListener(MainGuideUI2 owner) {
            this.owner = owner;
        }

        @Override
        public void onClick(View v) {
            owner.removeStepView();
        }
    }
    /**
     * Tapping the step page itself also removes the open step view.
     */
    static class PopupClickListener implements View.OnClickListener {
        MainGuideUI2 owner;
        public PopupClickListener(MainGuideUI2 owner) {
            this.owner = owner;
        }

        @Override
        public void onClick(View v) {
            owner.removeStepView();
        }
    }

    /**
     * Runs playStep for its listener's step; used to delay the start of non-overlay steps.
     */
    static class StepStartRunnable implements Runnable {
        StepViewClickListener parent;
        public StepStartRunnable(StepViewClickListener owner) {
            this.parent = owner;
        }
        @Override
        public void run() {
            parent.owner.playStep(parent.step);
        }
    }

    static class StepViewClickListener implements View.OnClickListener {
        MainGuideUI2 owner;
        GuidePage step;
        ImageView icon;

        public StepViewClickListener(MainGuideUI2 owner, GuidePage step, ImageView icon) {
            this.owner = owner;
            this.step = step;
            this.icon = icon;
        }
        @Override
        public void onClick(View v) {
            // Any previous step is closed first, so at most one step view is open. The step is
            // sized from this layout, not the display, before createView reads screenHeight.
            owner.removeStepView();
            ((GuideStepView) step).setScreenSize(owner.getWidth(), owner.getHeight());
            owner.stepView = step.createView(owner.getContext(), owner, false);
            owner.stepView.findViewById(R.id.iv_close).setOnClickListener(new CloseClickListener(owner));
            owner.stepView.setClickable(true);
            owner.addView(owner.stepView);
            owner.stepView.setOnClickListener(new PopupClickListener(owner));
            // Overlay steps play at once; the others are played 100 ms later.
            if (step instanceof GuideStepOverlay) {
                owner.playStep(step);
            } else {
                AndroidUtils.postToMainDelayed(new StepStartRunnable(this), 100L);
            }
            // The row shows the done icon as soon as its step is opened.
            icon.setImageResource(R.drawable.guideline_ok);
        }
    }

    public MainGuideUI2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void bindStep(View parent, TextView title, ImageView icon, GuidePage step) {
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setText(step.getTitle());
        // getOrder acts as a bit: with order 4 and a stored flag of 5, 5 & 4 = 4 and the row gets
        // guideline_ok; with a flag of 3 the result is 0 and it gets key_icon_right.
        icon.setImageResource((AppSettings2.getInstance().getIntPref("guide_anim_played_flag", 0) & step.getOrder()) == 0 ? R.drawable.key_icon_right : R.drawable.guideline_ok);
        parent.setOnClickListener(new StepViewClickListener(this, step, icon));
        steps.add(step);
    }

    private void removeStepView() {
        // Resets and clears the current step so its next createView inflates a fresh root, then
        // detaches the step view.
        if (currentStep != null) {
            currentStep.reset();
        }
        if (currentStep != null) {
            ((GuideStepView) currentStep).clearView();
        }
        currentStep = null;

        if (stepView != null) {
            removeView(stepView);
        }
        stepView = null;
    }

    public static MainGuideUI2 inflate5(Context context) {
        // Inflated without a parent; the layout's root must be a MainGuideUI2 for the cast to
        // hold.
        return (MainGuideUI2) ThemeLayoutInflater.from(context).inflate(R.layout.new_guide_main, null);
    }

    private void initFloatIcon() {
        // Runs only once, however often it is called.
        if (initialized)
            return;
        initialized = true;

        floatIconView = findViewById(R.id.iv_float_icon);
        TextView iconHint = (TextView) findViewById(R.id.tv_float_icon);
        iconHint.setText(ResourceUtil.getString(R.string.guide_introduction));
        startView = findViewById(R.id.tv_start);

        startView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMainGuide(true);
            }
        });

        ViewGroup.LayoutParams lp = floatIconView.getLayoutParams();
        // The float icon takes the pixel size stored in the settings.
        lp.width = lp.height = AppSettings2.getInstance().getFloatIconPixelSize();
        floatIconView.requestLayout();
    }

    private void loadSteps() {
        // A fresh list each time, so reopening the list rebinds rows without duplicating entries.
        // From Lollipop on the order is v_1, v_4, v_2, v_3, v_5, v_6, v_7; below it v_1 and v_4
        // are hidden. Either way FileUsageGuidePage is last, so playing it sets guide_full_played.
        steps = new ArrayList<>();
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP) {
            bindStep(findViewById(R.id.v_1), (TextView) findViewById(R.id.tv_1), (ImageView) findViewById(R.id.iv_1), new CircleResultGuide());
            bindStep(findViewById(R.id.v_4), (TextView) findViewById(R.id.tv_4), (ImageView) findViewById(R.id.iv_4), new ScreenshotRecorderGuide());
        } else {
            findViewById(R.id.v_1).setVisibility(GONE);
            findViewById(R.id.v_4).setVisibility(GONE);
        }
        bindStep(findViewById(R.id.v_2), (TextView) findViewById(R.id.tv_2), (ImageView) findViewById(R.id.iv_2), new SearchResultGuidePage());
        bindStep(findViewById(R.id.v_3), (TextView) findViewById(R.id.tv_3), (ImageView) findViewById(R.id.iv_3), new AppSwitcherGuide());
        bindStep(findViewById(R.id.v_5), (TextView) findViewById(R.id.tv_5), (ImageView) findViewById(R.id.iv_5), new BrowserGuidePage());
        bindStep(findViewById(R.id.v_6), (TextView) findViewById(R.id.tv_6), (ImageView) findViewById(R.id.iv_6), new BackHomeGuidePage());
        bindStep(findViewById(R.id.v_7), (TextView) findViewById(R.id.tv_7), (ImageView) findViewById(R.id.iv_7), new FileUsageGuidePage());

        skipView = findViewById(R.id.v_skip);
        skipView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // canSkip returns true here, so skip goes straight to the main guide; when it
                // returns false, bit 128 is set in guide_pms_flag and the user is asked to
                // confirm.
                if (canSkip()) {
                    showMainGuide(false);
                } else {
                    AppSettings2.getInstance().setFlagBits("guide_pms_flag", 128);
                    confirmSkip();
                }
            }
        });

        ImageView closeImg = (ImageView) findViewById(R.id.iv_close_list);
        closeImg.setColorFilter(Color.WHITE);
        closeImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMainGuide(false);
            }
        });
    }

    private void initMainGuide() {
        mainGuide = (MainGuideUI) findViewById(R.id.v_vp_guide_main);
        mainGuide.findViewById(R.id.tv_more_features).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the main guide for the step list, building the steps on demand.
                mainGuide.setVisibility(View.GONE);
                loadSteps();
                listLayout.setVisibility(View.VISIBLE);
            }
        });

        mainGuide.findViewById(R.id.tv_start_galnono).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving the guide is handed to whoever set the next listener; with none set
                // nothing happens.
                if (nextClickListener != null) {
                    nextClickListener.onClick(v);
                }
            }
        });

        if (FooApp.hideMoreFeatures)
            mainGuide.findViewById(R.id.tv_more_features).setVisibility(View.GONE);
    }

    private void showMainGuide(boolean show) {
        // Acts only from the start screen or the step list; if neither is visible there is nothing
        // to switch from.
        if (startView.getVisibility() != View.VISIBLE && listLayout.getVisibility() != View.VISIBLE)
            return;

        findViewById(R.id.v_float_icon).setVisibility(View.INVISIBLE);
        startView.setVisibility(View.INVISIBLE);
        listLayout.setVisibility(View.INVISIBLE);
        mainGuide.initViews();
        mainGuide.setVisibility(View.VISIBLE);

        // Without animation, or when LocalSocketService reports GalnoNoService alive, the float
        // icon is hidden at once; otherwise it fades out while the main guide fades in over one
        // second.
        if (!show || LocalSocketService.isServerAlive("GalnoNoService")) {
            floatIconView.setVisibility(View.INVISIBLE);
            return;
        }

        // position of the float icon; currently only computed, not used for the animation
        int statusBarHeight = 0;
        int height = 0;
        if (AppSettings2.getInstance().getPortLayoutPosition()[1] == -1) {
            Point size = new Point();
            ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
            height = size.y;
        } else {
            statusBarHeight = DisplayUtil.getStatusBarHeight(getContext());
        }

        float percent = AppSettings2.getInstance().getFloatIconShowPercentage();
        int cx = 0;
        int cy = 0;
        int iconWidth = ViewDimens.dpToPx(40);
        if (AppSettings2.getInstance().getFloatGravity(false) == 0) {
            cx = 0 - iconWidth / 2;
            cy = statusBarHeight + (int) (percent * (height - iconWidth));
        } else {
            cx = getWidth() - iconWidth / 2;
            cy = statusBarHeight + (int) (percent * (height - iconWidth));
        }

        ObjectAnimator iconAnimator = ObjectAnimator.ofFloat(floatIconView, View.ALPHA, 1.0f, 0f).setDuration(1000);
        iconAnimator.start();

        ObjectAnimator guideAnimator = ObjectAnimator.ofFloat(mainGuide, View.ALPHA, 0f, 1f).setDuration(1000);
        guideAnimator.start();
    }

    private void confirmSkip() {
        MessageDialog dialog = new MessageDialog(getContext(), ResourceUtil.getString(R.string.action_hint), ResourceUtil.getString(R.string.guide_skip_hint), FooApp.uiCreator);
        dialog.setPositiveButton(R.string.button_confirm, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming runs the next listener before the dialog is dismissed.
                if (nextClickListener != null) {
                    nextClickListener.onClick(v);
                }
                dialog.dismiss();
            }
        });
        dialog.setDefaultNegativeButton();
        dialog.show();
    }

    @Override
    public boolean hasNext() {
        // True while the main guide is showing.
        return mainGuide.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean handleBack() {

        // Closing an open step takes priority over every other Back handling.
        if ((currentStep != null) && stepView != null) {
            removeStepView();
            return true;
        }

        if (mainGuide.getVisibility() != VISIBLE) {
            // From the start screen, Back sets bit 32768 in guide_pms_flag and opens the main
            // guide with its fade; from the list it opens it without. Back is consumed either way.
            if (startView.getVisibility() == View.VISIBLE) {
                AppSettings2.getInstance().setFlagBits("guide_pms_flag", 32768);
                showMainGuide(true);
            } else if (listLayout.getVisibility() == View.VISIBLE) {
                showMainGuide(false);
            }
            return true;
        }

        // Otherwise the main guide decides; false lets the caller handle Back.
        if (mainGuide.handleBack())
            return true;

        return false;
    }

    boolean canSkip() {
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // skipView is only set by loadSteps, so nothing happens until the list has been built.
        if (!drawn && skipView != null) {
            drawn = true;
            post(new Runnable() {
                @Override
                public void run() {
                    // Posted so that both heights are measured. When the list content is shorter
                    // than its scroll view, the skip row moves to the end of listLayout with fixed
                    // margins, keeping its measured height.
                    if ((findViewById(R.id.v_sv_sub)).getHeight() < (findViewById(R.id.v_scroll_view)).getHeight()) {
                        AndroidUtils.removeFromParent(skipView);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, skipView.getHeight());
                        lp.topMargin = ViewDimens.dpToPx(8);
                        lp.bottomMargin = ViewDimens.dpToPx(16);
                        lp.leftMargin = lp.rightMargin = ViewDimens.dpToPx(24);
                        listLayout.addView(skipView, lp);
                    }
                }
            });
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        initFloatIcon();
        listLayout = (LinearLayout) findViewById(R.id.v_guide_list);
        initMainGuide();
    }

    @Override
    public void onResume() {
        if (currentStep != null) {
            // A step is replayed only while the list is visible; setting its played bit again
            // changes nothing.
            if (steps != null && listLayout.getVisibility() == View.VISIBLE) {
                playStep(currentStep);
            }
        }
        if (mainGuide != null) {
            if (mainGuide.getVisibility() == View.VISIBLE) {
                mainGuide.onResume();
            }
        }
    }

    @Override
    public void onStop() {
        // Stopping resets the running step but keeps it as currentStep, so onResume can play it
        // again.
        if (currentStep != null) {
            currentStep.reset();
        }
        if (mainGuide != null) {
            if (mainGuide.getVisibility() == View.VISIBLE) {
                mainGuide.onStop();
            }
        }
    }

    protected void playStep(GuidePage step) {
        // Locks on listLayout so callers play one step at a time; an exception is printed and, if
        // thrown before the assignment below, leaves currentStep unchanged.
        synchronized (listLayout) {
            try {
                if (currentStep != null) {
                    currentStep.reset();
                }
                int playCount = AppSettings2.getInstance().getIntPref("guide_anim_played_flag", 0);
                // Example: stored 1 and order 4 give 5; playing the same step again leaves 5.
                playCount |= step.getOrder();
                AppSettings2.getInstance().setIntPref("guide_anim_played_flag", playCount);

                int pos = steps.indexOf(step);
                // Only the last step in the list sets guide_full_played; a step missing from the
                // list gives -1 and never matches.
                if (pos == steps.size() - 1) {
                    AppSettings2.getInstance().setBooleanPref("guide_full_played", true);
                }

                step.pause();
                currentStep = step;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void setOnNextClickListener(View.OnClickListener l) {
        nextClickListener = l;
    }

    @Override
    public View getContentView() {
        return this;
    }
}
