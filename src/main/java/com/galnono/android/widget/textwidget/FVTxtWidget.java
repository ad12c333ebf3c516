/*
 * A text viewer widget that wraps an FVTxtWidgetScrollView, a fast-scroll bar and a progress
 * overlay, and forwards most calls to the scroll view or its blockManager. init must run once
 * after inflation, since it looks up the child views and wires the scroll view to loadingCallback
 * and the fast scroller. Before that, the fields are null; many methods catch the resulting
 * exception and return a default, the rest throw. A load shows the spinner only if it lasts over
 * 1.5 seconds. Dragging the fast scroller shows a percentage, and releasing it seeks and shows the
 * spinner until the seek reports back.
 */
package com.galnono.android.widget.textwidget;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import callback.DataCallback;
import callback.LoadingCallback;

import com.galnono.android.FooApp;
import com.galnono.android.fooclasses.RoundCornerFrameLayout;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollerBar;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollerHelper;
import com.simplecityapps.recyclerview_fastscroll.views.ScrollViewFastScrollerHelper;

import app.util2.AndroidUtils;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FVTxtWidget extends FrameLayout {
    FVTxtWidgetScrollView scrollView;
    RoundCornerFrameLayout progressContainer = null;
    TextView progressText;
    TextView progressLabel = null;
    ProgressBar progressBar = null;
    View pageMask;
    FastScrollerBar fastScroller;

    private int downX, downY;
    private long downTime;

    /**
     * Shared by the scroll view (through init) and the fast-scroll listener; onLoadEnd cancels the
     * delayed show, so loads that end within 1.5 seconds never show the overlay.
     */
    LoadingCallback loadingCallback = new LoadingCallback() {
        Runnable showRunnable = new Runnable() {
            @Override
            public void run() {
                progressContainer.setVisibility(VISIBLE);
                progressText.setVisibility(GONE);
                progressBar.setVisibility(VISIBLE);
            }
        };


        @Override
        public void onLoadStart() {
            // Each call queues another copy of showRunnable; removeCallbacks in onLoadEnd removes
            // all pending copies.
            FooApp.mainHandler.postDelayed(showRunnable, 1500);
        }

        @Override
        public void onLoadEnd() {
            FooApp.mainHandler.removeCallbacks(showRunnable);
            // Visibility must change on the main thread, so calls from other threads post the hide
            // instead.
            if (AndroidUtils.isMainThread())
                progressContainer.setVisibility(GONE);
            else
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressContainer.setVisibility(GONE);
                    }
                });
        }

    };

    /**
     * Guards init so the views are looked up and the listeners attached once.
     */
    boolean initialized = false;

    public FVTxtWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void showProgressPercent(float progress) {
        String progressVal;
        // Example: progress 0.456 gives "45.6%".
        progressVal = String.format("%2.1f%%", progress * 100);
        progressText.setText(progressVal);
    }

    private void refreshScroller() {
        if (scrollView != null) {
            scrollView.updateWidth();
        }
    }

    /**
     * Same effect as clearContent: closes the file and swallows any failure, including a null
     * scrollView before init.
     */
    public void refreshContent() {
        try {
            scrollView.closeFile();
        } catch (Exception ignored) {
        }
    }

    public void resetScroll() {
        scrollView.stopSearch(false);
    }

    private OnClickListener clickListener = null;


    /**
     * Detects a tap: pointer index 0 goes up within 500 ms of going down and moves less than the
     * touch slop on both axes. The click listener is called and the scroll view notified, and the
     * event is still dispatched as usual, so children receive it too.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionIndex() == 0) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downX = (int) event.getX();
                downY = (int) event.getY();
                downTime = SystemClock.uptimeMillis();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (SystemClock.uptimeMillis() - downTime < 500) {
                    // Example: slop 8, down at (100,200), up at (105,203) after 300 ms: both moves
                    // are under 8, so it counts as a tap.
                    if (Math.abs((int) event.getX() - downX) < ViewDimens.getTouchSlop() && Math.abs((int) event.getY() - downY) < ViewDimens.getTouchSlop()) {
                        if (clickListener != null)
                            clickListener.onClick(this);
                        scrollView.notifyScrollReset();
                    }
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    public void setScrollEnabled(boolean editable) {
        scrollView.setTextEditable(editable);
    }

    public void setAutoWrap(boolean wrap) {
        try {
            scrollView.blockManager.setFullscreen(wrap);
        } catch (Exception ignored) {
        }
    }

    public void clearContent() {
        try {
            scrollView.closeFile();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns 0 when blockManager cannot be reached, such as before init.
     */
    public int getCrlfType() {
        try {
            return scrollView.blockManager.getCrlfType();
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * Returns null when blockManager cannot be reached.
     */
    public String getFileCharset() {
        try {
            return scrollView.blockManager.getCharset();
        } catch (Exception e) {

        }
        return null;
    }

    public String getFilePath() {
        try {
            return scrollView.blockManager.getFilePath();
        } catch (Exception ignored) {
        }

        return null;
    }

    public String getRemoteFilePath() {
        try {
            return scrollView.blockManager.externalPath;
        } catch (Exception ignored) {
        }
        return null;
    }

    public String getSaveErrorMsg() {
        return scrollView.getSaveErrorMsg();
    }

    /**
     * Unlike the getters above, this and the next few have no try/catch, so they throw if init has
     * not run.
     */
    public int getTextSize() {
        return scrollView.blockManager.getTextSizeSetting();
    }

    public int getViewMode() {
        return scrollView.getViewMode();
    }

    public boolean isModified() {
        return scrollView.isEditing();
    }

    /** Leaving edit mode: the text gives up focus and the keyboard goes. */
    public void release() {
        AndroidUtils.hideSoftInput(scrollView);
        scrollView.clearFocus();
    }

    /** True while the loading progress shows over the text. */
    public boolean isTitleProgressEnabled() {
        // False before init, since progressContainer is still null.
        return progressContainer != null && progressContainer.getVisibility() == VISIBLE;
    }


    public void init() {
        if (initialized)
            return;

        initialized = true;

        pageMask = findViewById(R.id.txt_widget_page_mask);
        scrollView = (FVTxtWidgetScrollView) findViewById(R.id.txt_widget_scroller);
        // scrollView needs pageMask and loadingCallback before any file is loaded into it.
        scrollView.init(pageMask, loadingCallback);
        progressText = (TextView) findViewById(R.id.txt_widget_progress_txt);
        fastScroller = (FastScrollerBar) findViewById(R.id.txt_widget_fast_scroller);
        final ScrollViewFastScrollerHelper scrollHelper = new ScrollViewFastScrollerHelper(scrollView, fastScroller);
        scrollHelper.setOnFastScrollListener(new ScrollViewFastScrollerHelper.OnFastScrollListener() {
            // Holds the last progress from onFastScroll so onFastScrollStop seeks there.
            float progressPercent = 0;

            // Switches the overlay to the spinner and seeks to the last onFastScroll progress.
            // onLoadEnd hides the overlay again once the seek reports back.
            @Override
            public void onFastScrollStop() {
                progressText.setVisibility(GONE);
                progressBar.setVisibility(VISIBLE);
                scrollView.seekToProgress(progressPercent, 0, new DataCallback() {
                    @Override
                    public void onData(Object o, Object o2) {
                        loadingCallback.onLoadEnd();
                    }
                }, true);
            }

            @Override
            public void onFastScrollStart() {
                // While dragging, the overlay shows the percentage text instead of the spinner.
                progressContainer.setVisibility(VISIBLE);
                progressText.setVisibility(VISIBLE);
                progressBar.setVisibility(GONE);
            }

            @Override
            public void onFastScroll(float progress) {
                // Kept so that onFastScrollStop() seeks to the most recent value.
                progressPercent = progress;
                // The text is only updated between onFastScrollStart and onFastScrollStop, while
                // it is visible.
                if (progressText.getVisibility() == VISIBLE)
                    showProgressPercent(progress);
            }
        });

        scrollHelper.setScrollMode(FastScrollerHelper.ScrollMode.FLING);
        fastScroller.setFastScrollerHelper(scrollHelper);


        // progressBar and progressContainer are only found here, after the listener is built; that
        // works because the listener uses them only when a scroll event arrives.
        progressBar = (ProgressBar) findViewById(R.id.txt_widget_progress);
        progressContainer = (RoundCornerFrameLayout) findViewById(R.id.txt_widget_progress_container);
        progressText = (TextView) findViewById(R.id.txt_widget_progress_txt);
        // The overlay starts hidden; loadingCallback or a fast scroll shows it.
        progressContainer.setVisibility(GONE);
    }

    public boolean isScrolling() {
        return scrollView.isReady();
    }

    public boolean isReadOnly() {
        try {
            return scrollView.blockManager.isFullscreen();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Always false.
     */
    public boolean canSave() {
        return false;
    }

    public boolean isBigFile() {
        try {
            return scrollView.blockManager.isSaving();
        } catch (Exception ignored) {
            return false;
        }
    }


    public void scrollToEnd() {
        scrollView.reloadContent();
    }

    public void saveFile(DataCallback callback, boolean isEncodingOnly) {
        scrollView.saveFile(callback, isEncodingOnly);
    }


    public void setFastScroll(boolean enable) {
        scrollView.setSearchPaused(enable);
    }

    /**
     * Loads filepath into the scroll view with the given charset and line-ending type, then on the
     * main thread runs onDone before refreshScroller. Returns quietly before init; onDone must not
     * be null.
     */
    public void saveAs(String filepath, String charset, String crlf, final Runnable onDone) {
        if (scrollView == null)
            return;
        scrollView.loadFile(filepath, charset, crlf, new FVTxtWidgetScrollView.BlockCallback() {
            @Override
            public void onLoaded(TextSegmentManager firstBlock) {
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onDone.run();
                        refreshScroller();
                    }
                });

            }
        });
    }

    public void setContentChangeListenner(DataCallback callback) {
        scrollView.setContentChangeListenner(callback);
    }

    public void setCrlfType(int type) {
        try {
            scrollView.blockManager.setPendingCrlfType(type);
        } catch (Exception ignored) {
        }
    }

    public void setFileCharset(String charset) {
        try {
            scrollView.setFileCharset(charset);
        } catch (Exception ignored) {
        }
    }

    /**
     * Swaps the overlay's fill and text colours for the mode; any failure, such as a call before
     * init, leaves things unchanged.
     */
    public void setLightMode(boolean lightMode) {
        try {
            scrollView.setLightMode(lightMode);
            if (lightMode) {
                progressContainer.setFillColor(ResourceUtil.getColor2(R.color.white_b2));
                progressText.setTextColor(ResourceUtil.getColor2(R.color.black_b2));
            } else {
                progressContainer.setFillColor(ResourceUtil.getColor2(R.color.black_b2));
                progressText.setTextColor(ResourceUtil.getColor2(R.color.white_b2));
            }
        } catch (Exception ignored) {
        }
    }

    public void setSaveCharset(String charset) {
        try {
            scrollView.blockManager.setPendingCharset(charset);
        } catch (Exception ignored) {
        }
    }

    public void setTextSize(int size) {
        scrollView.setTextSize(size);
    }

    public void setViewMode(int viewMode) {
        try {
            scrollView.setViewMode(viewMode);
        } catch (Exception ignored) {
        }
    }

    /**
     * Called from dispatchTouchEvent on each detected tap; null turns tap reporting off.
     */
    public void setWidgetClickListener(OnClickListener onClickListener) {
        clickListener = onClickListener;
    }


    public void search(String key) {
        scrollView.startSearch(key);
    }
}
