/*
 * Adds a preview pane (previewUI) to the pinned-section file list. In portrait the pane sits above
 * the list, in landscape beside it, and a header toggles it by click or swipe. ensureContentView
 * builds the layout for the current orientation and must run before anything touches previewUI,
 * headerView or the buttons. Whether the pane is open is stored under previewSettingKey and
 * restored in the constructor. List events such as loads, removals, sorting, selection and group
 * mode are forwarded to previewUI so the shown file follows the list. Typing a keyword schedules a
 * deep search and a keyword lookup one second later.
 */
package com.galnono.android.modules.fs.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.backup.SelectionCallback;
import callback.DataCallback;
import app.talretro.StringIds;
import app.item.ExtraItem;
import app.item.FileItem2;
import app.task.DeepSearchTask;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.DisplayUtil;
import app.util2.FileTypes;
import app.util2.LocaleUtils;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.TypedMap;
import app.util2.ViewDimens;
import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.fooclasses.MenuImageView;
import com.galnono.android.keywords.KeywordList;
import com.galnono.android.modules.fs.ui.BaseListAdapter;
import com.galnono.android.modules.fs.ui.BaseViewHolder;
import com.galnono.android.modules.fs.ui.FilePreviewUI;
import com.galnono.android.modules.fs.ui.PreviewListAdapter;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskStatusListener;
import sort.BaseComparator;
import sort.ValueComparator;

import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class PreviewWidget extends PinnedSectionWidget {
    private TextView descText, descText2;
    protected ImageView sdFolderIcon;
    protected MenuImageView switchButton;
    /**
     * pendingShow and pendingPath are read once by applyPreviewLoad on the next folder load. Only
     * the pendingPath branch clears both there; the first-item branch clears pendingShow.
     */
    private boolean pendingShow = false;
    private String pendingPath = null;
    /**
     * Width of the landscape list column while the pane is open: the shorter screen side, set in
     * ensureContentView and used as an end value by animatePreview.
     */
    private int previewWidth;

    /**
     * Created only in ensureContentView; most methods below dereference it without a null check.
     */
    protected FilePreviewUI previewUI;
    private View headerView;
    private ImageView closeButton, openButton;
    private LinearLayout previewContainer;

    /**
     * Passed to previewUI.setPreviewListener in the constructor; several callbacks branch on
     * groupMode because the section adapter and the flat adapter are redrawn differently.
     */
    private SelectionCallback previewListener = new SelectionCallback() {

        @Override
        public void setEditable(boolean editable) {
            // In group mode the collapse state is the inverse of editable; outside group mode this
            // call does nothing.
            if (groupMode) {
                applyCollapse(!editable);
            }
        }

        @Override
        public void refreshItem(final FileItem2 item) {
            // Group mode redraws the whole adapter; flat mode redraws only the row at the item's
            // index in dataList, and that index is -1 if the item is not there.
            if (groupMode) {
                getAdapter().notifyDataSetChanged();
            } else {
                adapter.notifyItemChanged(dataList.indexOf(item));
            }
        }

        @Override
        public void onSelectionChanged(int oldPos, int position) {
            // position indexes getAdapterList(). Group mode looks the item up there and scrolls to
            // it by object, while flat mode redraws the old and new rows and scrolls by index.
            if (groupMode) {
                getSectionAdapter().notifyDataSetChanged();
                scrollToItem((FileItem2) getAdapterList().get(position), true);
            } else {
                adapter.notifyItemChanged(oldPos);
                adapter.notifyItemChanged(position);

                scrollToPosition(position, true);
            }

            // With the pane open, the switch is enabled only for files previewUI calls
            // previewable; otherwise it is dimmed and forced to the play icon.
            if (isPreviewShowing()) {
                boolean previewable = previewUI.isWidgetPreviewable((FileItem2) getAdapterList().get(position));
                updateSwitchButton(previewable, !previewable);
            }
        }

        @Override
        public void replaceItem(String path, final FileItem2 newItem) {
            // The list entry is updated first. showPreviewOf is posted to run after the current
            // main-thread work and then finds newItem by its location in the adapter list.
            onItemUpdated(path, newItem);
            FooApp.mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    showPreviewOf(newItem.getLocation());
                }
            });
        }

        @Override
        public void onPathChanged(String sourcePath, String imgId) {
            // Only paths outside the current folder open the file plugin with the source path and,
            // when given, the image id; paths inside the folder are ignored.
            if (!PathUtils2.isSubPath(getCurrentPath2(), sourcePath)) {
                TypedMap params = new TypedMap();
                params.putValue("url", sourcePath);
                if (imgId != null)
                    params.putValue("url_pos_file", imgId);
                FooApp.WebWidgetHelper.openPlugin("file", params);
            }
        }

        @Override
        public boolean isFolder(String path) {
            // Same test as onPathChanged: true exactly when path is not under the current folder.
            if (!PathUtils2.isSubPath(getCurrentPath2(), path)) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public FileContentWidget getView() {
            return PreviewWidget.this;
        }

        @Override
        public void onProgress(String title, int iconId, String desc) {
            descText.setText(title);
            descText2.setText(desc);
            // -1 means no icon, so the SD folder icon is hidden instead of keeping an old image.
            if (-1 != iconId) {
                sdFolderIcon.setVisibility(View.VISIBLE);
                sdFolderIcon.setImageResource(iconId);
            } else {
                sdFolderIcon.setVisibility(View.GONE);
            }
        }

        @Override
        public void onItemRemoved(FileItem2 file) {
            dispatchItemClick(file);
        }
    };

    /**
     * The pane counts as showing only when previewUI exists and is VISIBLE; most preview work in
     * this class is gated on this.
     */
    private boolean isPreviewShowing() {
        return previewUI != null && previewUI.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns null whenever the pane is hidden, which the adapters below use to clear the
     * selected-preview marker.
     */
    private FileItem2 getCurrentPreviewFile() {
        if (isPreviewShowing())
            return previewUI.getCurrentPreviewFile();
        return null;
    }

    /**
     * Must run after headerView and previewUI are inflated, because it reads the header's views
     * and previewUI.isPropertyMode() for the switch label.
     */
    private void initViews() {
        descText = (TextView) headerView.findViewById(R.id.tv_desc);
        descText.setGravity(LocaleUtils.isRtl ? Gravity.RIGHT : Gravity.LEFT);
        descText2 = (TextView) headerView.findViewById(R.id.tv_desc2);
        switchButton = (MenuImageView) headerView.findViewById(R.id.iv_switch);
        switchButton.setDrawText(ResourceUtil.getString(previewUI.isPropertyMode() ? StringIds.property : StringIds.action_play));
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the opposite of the current mode; setPlayState then flips the mode and
                // swaps the icon and label to match.
                setPlayState(!previewUI.isPropertyMode());
            }
        });
        sdFolderIcon = (ImageView) headerView.findViewById(R.id.iv_folder_sd);
    }

    /**
     * Restores the saved open or closed state before wiring the listener. previewUI must already
     * exist here, since both lines dereference it.
     */
    public PreviewWidget(Context context) {
        super(context);
        setPreviewVisible(isPreviewSaved());
        previewUI.setPreviewListener(previewListener);
    }

    /**
     * Matches path against each item's location or identifier, counting i up to the first match,
     * and opens the pane first if needed. For a path equal to the third item's location, i is 2.
     * If nothing matches, nothing changes.
     */
    private void showPreviewOf(String path) {
        List<FileItem2> files = getAdapterList();
        int i = 0;
        for (FileItem2 item : files) {
            if (path.equals(item.getLocation()) || path.equals(item.getIdentifier())) {
                if (!isPreviewShowing()) {
                    setPreviewVisible(true);
                }
                previewUI.showPreviewAt(i, files, getCurrentPath2(), true);
                scrollToItem(item, false);
                break;
            }
            i++;
        }
    }

    /**
     * Rewires the header for the next toggle: when the pane is open, a click or swipe closes it;
     * when closed, either opens it. Portrait and landscape differ in which buttons are shown and
     * in the SwipeDetector argument.
     */
    private void updateHeaderClicks(boolean bPreviewVisible) {
        if (bPreviewVisible) {
            if (DisplayUtil.isPortrait()) {
                closeButton.setVisibility(View.VISIBLE);
                openButton.setVisibility(View.INVISIBLE);
                headerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        animatePreview(false);
                    }
                });

                headerView.setOnTouchListener(new SwipeDetector(3) {

                    @Override
                    void onSwipe() {
                        animatePreview(false);
                    }
                });
            } else {
                // In landscape openButton is left alone; only the portrait layout adds it to
                // contentRoot.
                closeButton.setVisibility(View.INVISIBLE);
                headerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        animatePreview(false);
                    }
                });

                headerView.setOnTouchListener(new SwipeDetector(2) {

                    @Override
                    void onSwipe() {
                        animatePreview(false);
                    }
                });
            }
        } else {
            closeButton.setVisibility(View.INVISIBLE);
            if (DisplayUtil.isPortrait()) {
                openButton.setVisibility(View.VISIBLE);
                headerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        animatePreview(true);
                    }
                });
                headerView.setOnTouchListener(new SwipeDetector(4) {
                    @Override
                    void onSwipe() {
                        animatePreview(true);
                    }
                });
            } else {
                headerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        animatePreview(true);
                    }
                });

                headerView.setOnTouchListener(new SwipeDetector(1) {
                    @Override
                    void onSwipe() {
                        animatePreview(true);
                    }
                });

            }
        }
    }

    /**
     * Starts two searches for the keyword in the current folder. A DeepSearchTask over dataList
     * sends batches through ListTaskCallback, which appends them. A KeywordList lookup sends
     * matches through KeywordCallback, which puts them in front. Both capture currentPath, so
     * results for another folder are dropped. A blank keyword, or a path that is neither supported
     * nor special, starts nothing.
     */
    private void loadKeywordPreview(String keyword) {
        if (AndroidUtils.isBlank(keyword)) {
            return;
        }

        String currentPath = fileLoader.getCurrentPath();
        if (!PathUtils2.isSupportedPath(currentPath) && !PathUtils2.isSpecialPath(currentPath)) {
            return;
        }


        DeepSearchTask keywordTask = new DeepSearchTask(dataList, keyword);
        keywordTask.start(true, false);
        keywordTask.setListener(new ListTaskCallback(this, currentPath));
        // Status 1 reports onStart and status 4 reports onFinish. Finish is passed on only if this
        // task is the running one or none is running, so one task ending does not report finish
        // while a different search still runs.
        keywordTask.addTaskStatusChangeListener(new TaskStatusListener() {
            @Override
            public void onTaskStatusChanged(BaseTask task, int preStatus, int newStatus) {
                if (stateListener != null) {
                    if (newStatus == 1) {
                        stateListener.onStart();
                    } else if (newStatus == 4) {
                        if (task == DeepSearchTask.getRunning() || !DeepSearchTask.isRunning()) {
                            stateListener.onFinish();
                        }
                    }
                }
            }
        });

        KeywordList.getKeyWordInfo(keyword, 100, 6, new KeywordCallback(this, currentPath), true, true);
    }

    private void updateSwitchState(boolean enable) {
        updateSwitchButton(enable, false);
    }

    /**
     * A disabled switch is half transparent. forcePlay shows the play icon regardless of mode;
     * otherwise the icon follows previewUI.isPropertyMode().
     */
    private void updateSwitchButton(boolean enable, boolean forcePlay) {
        if (enable) {
            switchButton.setAlpha(1.0f);
            switchButton.setEnabled(true);
        } else {
            switchButton.setAlpha(0.5f);
            switchButton.setEnabled(false);
        }
        if (forcePlay)
            switchButton.setImageResource(R.drawable.toolbar_play);
        else
            switchButton.setImageResource(previewUI.isPropertyMode() ? R.drawable.toolbar_property
                    : R.drawable.toolbar_play);
    }

    /**
     * Guards animatePreview against re-entry; set at its start and cleared by the animation step
     * that completes the transition.
     */
    boolean animating = false;

    /**
     * Saves the new state first, then animates. Opening in portrait grows previewUI's weight from
     * 0 to 0.5 while the list takes 1 minus that. Closing in portrait slides the pane up by a
     * quarter of its height and the list in from h below, hiding the pane only when the slide
     * ends. Landscape animates the list column width between the full contentRoot width and
     * previewWidth.
     */
    private void animatePreview(final boolean show) {
        if (animating) {
            return;
        }

        animating = true;
        savePreviewEnabled(show);
        if (DisplayUtil.isPortrait()) {
            //vertical mode
            if (show) {
                openButton.setVisibility(View.GONE);
                closeButton.setVisibility(View.VISIBLE);
                setPreviewVisible(true);
                ValueAnimator va = ValueAnimator.ofFloat(0, 0.5f);
                va.setDuration(400);
                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) previewUI.getLayoutParams();
                    LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) contentView.getLayoutParams();

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Float value = (Float) animation.getAnimatedValue();
                        lp1.weight = value;
                        lp2.weight = 1 - value;
                        previewUI.requestLayout();
                        // The animator's last frame delivers exactly the end value 0.5, so that
                        // frame releases the guard.
                        if (value == 0.5) {
                            animating = false;
                        }
                    }
                });
                va.start();

            } else {
                // The pane stays visible during the slide; setPreviewVisible(show) runs only in
                // onAnimationEnd.
                previewUI.setVisibility(View.VISIBLE);
                int h = previewUI.getHeight();
                TranslateAnimation ta = new TranslateAnimation(0, 0, 0, -h / 4);
                ta.setDuration(400);
                ta.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        setPreviewVisible(show);
                        openButton.setVisibility(View.VISIBLE);
                        animating = false;
                    }
                });
                previewUI.startAnimation(ta);

                ta = new TranslateAnimation(0, 0, h, 0);
                ta.setDuration(400);
                contentView.startAnimation(ta);
            }

        } else {
            if (previewContainer != null) {
                // Read before animating. With contentRoot 1920 wide and previewWidth 1080, opening
                // shrinks the list column from 1920 to 1080, and closing grows it back to 1920.
                final int containerWidth = contentRoot.getWidth();
                if (show) {
                    // When opening, the pane is made visible before the shrink so it fills the
                    // space the list gives up.
                    setPreviewVisible(show);
                    ValueAnimator va = ValueAnimator.ofInt(containerWidth, previewWidth);
                    va.setDuration(400);
                    va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) previewContainer.getLayoutParams();

                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int value = (int) animation.getAnimatedValue();
                            lp1.width = value;
                            previewContainer.requestLayout();
                            if (value == previewWidth) {
                                animating = false;
                            }
                        }
                    });
                    va.start();
                } else {
                    ValueAnimator va = ValueAnimator.ofInt(previewWidth, containerWidth);
                    va.setDuration(400);
                    va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) previewContainer.getLayoutParams();

                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int value = (int) animation.getAnimatedValue();
                            lp1.width = value;
                            previewContainer.requestLayout();
                            // When closing, the pane is hidden only once the list column is back
                            // to full width, and then the guard is released.
                            if (value == containerWidth) {
                                setPreviewVisible(show);
                                animating = false;
                            }
                        }
                    });
                    va.start();
                }
            }
        }
    }

    @Override
    public void filterByKeyword(String keyWord) {
        if (!AndroidUtils.equalsIgnoreCaseNullable(keyWord, keywordFilter.getKeyword())) {
            if (isPreviewShowing() && previewUI.getCurrentPreviewFile() != null) {
                previewUI.showSingleFile((FileItem2) getCurrentItem());
            }
        }
        if (!AndroidUtils.equalsIgnoreCaseNullable(keyWord, keywordFilter.getKeyword())) {
            super.filterByKeyword(keyWord);

            if (DeepSearchTask.isRunning())
                DeepSearchTask.stopRunning();

            // Removing before posting restarts the 1000 ms wait on every change, so only the last
            // keyword typed within a second is searched.
            FooApp.mainHandler.removeCallbacks(refreshRunnable);
            FooApp.mainHandler.postDelayed(refreshRunnable, 1000);
        }
    }

    /**
     * Reads keywordFilter when it runs, so it searches for the filter's keyword at the end of the
     * delay, not the one passed at scheduling time.
     */
    private Runnable refreshRunnable = new Runnable() {
        public void run() {
            loadKeywordPreview(keywordFilter.getKeyword());
        }
    };

    @Override
    protected ScrollState captureState() {
        ScrollState state = super.captureState();
        int savedPosition = isPreviewShowing() ? previewUI.getCurrentPreviewPosition() : -1;
        state.savedPosition = savedPosition;
        return state;
    }

    @Override
    public void deliverCallback(DataCallback callback) {
        if (isPreviewShowing()) {
            previewUI.detectText(callback);
        } else {
            callback.onData(null, null);
        }
    }

    /**
     * Preference key for the pane's open state; isPreviewSaved and savePreviewEnabled both use it,
     * and it defaults to closed.
     */
    protected String previewSettingKey() {
        return "file_preview";
    }

    protected boolean isPreviewSaved() {
        return AppSettings2.getInstance().getBoolean(previewSettingKey(), false);
    }

    /**
     * With the pane open, reopening the file already previewed pauses it if it is a video and
     * opens it. Any other file only moves the preview to that file's index, and a file not in the
     * list does nothing. With the pane hidden, the file is opened directly.
     */
    public void openPreviewFile(FileItem2 item) {
        if (isPreviewShowing()) {
            FileItem2 oldItem = previewUI.getCurrentPreviewFile();
            if (item.equals(oldItem)) {
                if (FileTypes.isVideoFile(oldItem.getIdentifier())) {
                    previewUI.pauseCurrentVideo();
                }

                super.openFile(item);
                if (sortComparator instanceof ValueComparator) {
                    showPreviewOf(item.getLocation());
                }
            } else {
                // indexOf gives -1 for a file not in the adapter list, which the check below
                // skips.
                int pos = getAdapterList().indexOf(item);
                if (pos >= 0)
                    previewUI.showPreview(pos, getAdapterList(), getCurrentPath2());
            }
            return;
        }

        super.openFile(item);
    }

    /**
     * Runs when a folder load finishes, through restoreScrollState, and always ends with the
     * parent's scroll restore. The first case that applies wins: a pending path; then, while the
     * pane shows, a saved position in range; then a pending first-item preview; then the folder
     * root. With 10 files, savedPosition 3 reopens item 3, while 12 falls through.
     */
    protected void applyPreviewLoad(String path, FileItem2 root, ScrollState savedState) {

        if (pendingShow && pendingPath != null) {
            showPreviewOf(pendingPath);
            pendingShow = false;
            pendingPath = null;

        } else if (isPreviewShowing()) {
            final List<FileItem2> files = getAdapterList();

            if (savedState != null && savedState.savedPosition >= 0 && savedState.savedPosition < files.size()) {
                if (isPreviewShowing()) {
                    previewUI.showPreviewAt(savedState.savedPosition, files, path, true);
                }
            } else {
                updateSwitchButton(true, false);
                // pendingShow without a path previews the first item, then the flag is
                // cleared.
                if (pendingShow && files != null && files.size() > 0) {
                    previewUI.showPreviewAt(0, files, path, true);
                    pendingShow = false;
                } else
                    previewUI.showSingleFile(root);
            }
        } else {
            // Even with the pane hidden, previewUI is given the folder root.
            previewUI.showSingleFile(root);
        }
        // Calls super's version directly, because this class's restoreScrollState override routes
        // back into this method.
        super.restoreScrollState(path, root, savedState);
    }

    protected void savePreviewEnabled(boolean show) {
        AppSettings2.getInstance().setBooleanPref(previewSettingKey(), show);
    }

    /**
     * Also clears any pending path, so the next load previews the first item rather than a named
     * file.
     */
    public void setPendingShow(boolean show) {
        setPendingPreview(show, null);
    }

    /**
     * Both flags are read by the next applyPreviewLoad; refreshList clears them through
     * setPendingShow(false).
     */
    public void setPendingPreview(boolean show, String path) {
        pendingShow = show;
        pendingPath = path;
    }

    /**
     * Switches the pane without animation. Opening in landscape narrows the list column to the
     * shorter screen side. Closing resets previewUI and, in landscape, gives the list column full
     * width. In portrait, closing redraws the list and shows the current item if a position of 0
     * or more had been previewed. Header clicks are then rewired, and landscape recomputes the
     * span count because getSpanCount2 depends on the pane.
     */
    public void setPreviewVisible(boolean bPreview) {
        if (bPreview) {
            previewUI.setVisibility(View.VISIBLE);
            if (!DisplayUtil.isPortrait() && previewContainer != null) {
                Point p = FooApp.WebWidgetHelper.getScreenSize(false);
                previewContainer.getLayoutParams().width = Math.min(p.x, p.y);
            }
            updateSwitchState(true);
        } else {
            // Read before reset2 clears it; a negative value means nothing was being previewed.
            int prePos = previewUI.getCurrentPreviewPosition();
            previewUI.reset2();
            previewUI.setVisibility(View.GONE);
            if (!DisplayUtil.isPortrait()) {
                previewContainer.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                getAdapter().notifyDataSetChanged();
            } else {
                if (prePos >= 0) {
                    getAdapter().notifyDataSetChanged();
                    previewUI.showSingleFile((FileItem2) getCurrentItem());
                }
            }
            updateSwitchState(false);
        }
        updateHeaderClicks(bPreview);
        if (!DisplayUtil.isPortrait()) {
            updateSpanCount();
        }
    }

    @Override
    public boolean onBackPressed() {
        previewUI.reset2();
        return super.onBackPressed();
    }

    @Override
    public void onPaddingChanged(Rect r) {
        if (previewUI != null) {
            previewUI.setSelectedRect(r);
        }
    }

    /**
     * playState selects the icon and label, but the mode itself is flipped from previewUI's
     * current value, so callers pass the opposite of isPropertyMode(), as the switch click does.
     * Nothing changes while the pane is hidden.
     */
    protected void setPlayState(boolean playState) {
        if (isPreviewShowing()) {
            switchButton.setImageResource(playState ? R.drawable.toolbar_property
                    : R.drawable.toolbar_play);
            switchButton.setDrawText(ResourceUtil.getString(playState ? StringIds.property : StringIds.action_play));
            previewUI.setPropertyMode(!previewUI.isPropertyMode());
        }
    }

    @Override
    public boolean isEditable() {
        if (isPreviewShowing() && previewUI != null && previewUI.isCurrentImageOrPdf())
            return true;
        return false;
    }

    @Override
    protected void ensureContentView() {
        if (contentRoot == null) {
            contentRoot = new FrameLayout(context);

            bgImage = new FvThemeCustomBgImageView(FooApp.context);
            bgImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            bgImage.setVisibility(View.INVISIBLE);
            contentRoot.addView(bgImage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            headerView = ThemeLayoutInflater.from(context).inflate(R.layout.file_preview_header, null);
            previewUI = (FilePreviewUI) ThemeLayoutInflater.from(context).inflate(R.layout.file_preview_content, null);
            previewUI.initViews();
            contentView = ThemeLayoutInflater.from(context).inflate(R.layout.widget_file_content, null);
            openButton = new ImageView(context);
            openButton.setImageResource(R.drawable.preview_open);

            closeButton = (ImageView) headerView.findViewById(R.id.iv_preview_close);
            initViews();
        } else {
            ((ViewGroup) previewUI.getParent()).removeView(previewUI);
            ((ViewGroup) contentView.getParent()).removeView(contentView);
            ((ViewGroup) headerView.getParent()).removeView(headerView);
            ((FrameLayout) contentRoot).removeAllViews();
            // bgImage is added back first so it stays beneath every later child.
            contentRoot.addView(bgImage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        boolean isPortrait = DisplayUtil.isPortrait();
        previewUI.findViewById(R.id.shadow_up).setVisibility(isPortrait ? View.VISIBLE : View.INVISIBLE);
        previewUI.findViewById(R.id.shadow_down).setVisibility(isPortrait ? View.VISIBLE : View.INVISIBLE);
        previewUI.findViewById(R.id.shadow_left).setVisibility(isPortrait ? View.INVISIBLE : View.VISIBLE);
        previewUI.findViewById(R.id.shadow_right).setVisibility(isPortrait ? View.INVISIBLE : View.VISIBLE);

        // A 40 dp header. In portrait the stacked content and openButton take a top margin of the
        // same height so they sit below it.
        int headerHeight = ViewDimens.dpToPx(40);
        if (isPortrait) {
            LinearLayout rootView = new LinearLayout(context);
            rootView.setOrientation(LinearLayout.VERTICAL);
            ((FrameLayout) contentRoot).addView(headerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight));
            View v = new View(context);
            v.setBackgroundResource(R.drawable.line);
            rootView.addView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            // Equal weights of 1 split the height evenly; animatePreview later rewrites these
            // weights when opening.
            rootView.addView(previewUI, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            rootView.addView(contentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.setMargins(0, headerHeight, 0, 0);
            ((FrameLayout) contentRoot).addView(rootView, params);
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            params.setMargins(0, headerHeight, 0, 0);
            ((FrameLayout) contentRoot).addView(openButton, params);

        } else {
            Point p = FooApp.WebWidgetHelper.getScreenSize(false);
            previewWidth = Math.min(p.x, p.y);
            // The list column keeps previewWidth only if the pane is already visible, so a rebuild
            // keeps the open layout; otherwise it spans the full width.
            int previewContainerWidth = isPreviewShowing() ? previewWidth : ViewGroup.LayoutParams.MATCH_PARENT;
            previewContainer = new LinearLayout(context);
            previewContainer.setOrientation(LinearLayout.VERTICAL);
            previewContainer.addView(headerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight));
            View v = new View(context);
            v.setBackgroundResource(R.drawable.line);
            previewContainer.addView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            previewContainer.addView(contentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.addView(previewContainer, new LinearLayout.LayoutParams(previewContainerWidth, ViewGroup.LayoutParams.MATCH_PARENT));
            // previewUI takes whatever width previewContainer leaves.
            linearLayout.addView(previewUI, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            ((FrameLayout) contentRoot).addView(linearLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        updateHeaderClicks(isPreviewShowing());

    }

    @Override
    public void onAppEvent(int evt, TypedMap extras) {
        super.onAppEvent(evt, extras);
        if (isPreviewShowing()) {
            if (601 == evt) {
                setPreviewVisible(false);
            }
            previewUI.onMediaEvent(evt, extras);

            if (evt == 5) {
                if (extras != null && extras.containsKey("settingKey") && extras.getString("settingKey").equals("show_video_slide"))
                    refreshList(true);
            }
        }
    }

    @Override
    public void onFilesLoaded(String path, List items) {
        super.onFilesLoaded(path, items);
        // Only loads for the current path change the preview.
        if (path.equals(getCurrentPath2())) {
            previewUI.showSingleFile((FileItem2) getCurrentItem());
        }
    }

    @Override
    public void onChanged(Object item) {
        openPreviewFile((FileItem2) item);
    }

    @Override
    public void openFile(ExtraItem item) {
        openPreviewFile((FileItem2) item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isPreviewShowing())
            previewUI.onHidden();
    }

    @Override
    public void onFilesRemoved(String path, List items) {
        super.onFilesRemoved(path, items);
        if (path.equals(getCurrentPath2())) {
            // Read before showSingleFile replaces the preview, so the row that was previewed can
            // be redrawn afterwards.
            int prePos = previewUI.getCurrentPreviewPosition();
            previewUI.showSingleFile((FileItem2) getCurrentItem());
            if (prePos >= 0) {
                ((RecyclerView.Adapter) getAdapter()).notifyItemChanged(prePos);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isPreviewShowing()) {
            previewUI.releaseTextPreview();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (isPreviewShowing()) {
            previewUI.reset2();
        }
        descText.setText(null);
        FooApp.mainHandler.removeCallbacks(refreshRunnable);
        if (DeepSearchTask.isRunning())
            DeepSearchTask.stopRunning();
    }

    @Override
    protected SectionViewAdapter getSectionAdapter() {
        if (sectionAdapter == null) {
            sectionAdapter = new SectionViewAdapter(context) {
                @Override
                public void onBindChildViewHolder(BaseViewHolder holder, int groupIndex, int childIndex, int flatPosition) {
                    super.onBindChildViewHolder(holder, groupIndex, childIndex, flatPosition);
                    if (holder.selectedPreviewView != null) {
                        FileItem2 curFile = PreviewWidget.this.getCurrentPreviewFile();
                        if (curFile != null && curFile == getChildItem(groupIndex, childIndex)) {
                            holder.selectedPreviewView.setVisibility(View.VISIBLE);
                        } else
                            holder.selectedPreviewView.setVisibility(View.INVISIBLE);
                    }
                }
            };
        }
        return sectionAdapter;
    }

    @Override
    public void refreshList(boolean bClear) {
        ScrollState savedState = restoreState(getCurrentPath2());
        if (savedState != null) {
            savedState.savedPosition = -1;
        }
        setPendingShow(false);
        super.refreshList(bClear);
    }

    @Override
    public void updateMenus(List files, int count1, int count2, int count3) {
        super.updateMenus(files, count1, count2, count3);
        previewUI.showFileList((FileItem2) getCurrentItem(), files, true);
    }

    @Override
    public void setGroupMode(boolean bGroup) {
        FileItem2 curFile = previewUI.getCurrentPreviewFile();
        super.setGroupMode(bGroup);
        if (curFile != null) {
            int position = getAdapterList().indexOf(curFile);
            previewUI.showPreviewAt(position, getAdapterList(), getCurrentPath2(), true);
            scrollToItem(curFile, false);
        }
    }

    @Override
    protected void restoreScrollState(String newPath, ExtraItem rootFile, ScrollState saved) {
        applyPreviewLoad(newPath, (FileItem2) rootFile, saved);
    }

    @Override
    public void setMenuVisible(boolean show) {
        super.setMenuVisible(show);
        if (!show) {
            previewUI.showSingleFile((FileItem2) getCurrentItem());
            updateSwitchState(true);
        } else
            updateSwitchState(false);
    }

    @Override
    public void setComparator(BaseComparator comparator, boolean descending) {
        super.setComparator(comparator, descending);
        // Skipped until previewUI and a current path both exist.
        if (previewUI != null && getCurrentPath2() != null) {
            previewUI.showSingleFile((FileItem2) getCurrentItem());
        }
    }

    @Override
    public void setBackgroundImage(Drawable bg, boolean isTranslucent) {
        super.setBackgroundImage(bg, isTranslucent);
        if (isTranslucent) {
            previewUI.setContentBg(ResourceUtil.getDrawable(R.drawable.cb_translucent_preview_content_bg));
        } else {
            previewUI.setContentBg(ResourceUtil.getDrawable(R.drawable.cb_preview_content_bg));
        }
    }

    @Override
    protected int getSpanCount2() {
        int spanCount = super.getSpanCount2();
        boolean isPortrait = DisplayUtil.isPortrait();


        if (viewMode == 1 || viewMode == 3) {
            if (isPortrait || isPreviewShowing()) {
                if (recyclerView != null && recyclerView.getWidth() < thumbWidth * 4)
                    spanCount = 3;
                else
                    spanCount = 4;
            } else spanCount = 5;
        }
        return spanCount;
    }

    @Override
    public BaseListAdapter createAdapter() {
        return new PreviewListAdapter(context) {
            @Override
            protected FileItem2 getSelectedItem() {
                return PreviewWidget.this.getCurrentPreviewFile();
            }
        };
    }
}
