/*
 * Shows a large text file through two stacked EditText views, each holding one segment (TextBlock)
 * from blockManager, and swaps segments in and out as the user scrolls. layoutCache supplies each
 * segment's measured Layout and text, and layoutViews places the view with the lower seq at
 * topMargin 0 with the other directly below it. A seek (showPosition or seekToProgress) stores a
 * target under the view's monitor and posts progressRunnable to the work handler; it waits for
 * measured layouts and decodes text, then posts to the main thread to tag, fill and scroll the
 * views. Every scroll runs updateScrollPosition, which records progress and, near either end of
 * the pair, refills the far view with the next neighbour. The two views exist only after init, and
 * blockManager and layoutCache exist only after loadFile's background task finishes.
 */
package com.galnono.android.widget.textwidget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.OverScroller;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import callback.DataCallback;
import callback.LoadingCallback;
import callback.ProgressListener;

import com.galnono.android.FooApp;
import com.simplecityapps.recyclerview_fastscroll.views.ScrollViewFastScrollerHelper;

import app.util2.AndroidUtils;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ToastUtils;
import app.util2.ViewDimens;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FVTxtWidgetScrollView extends ScrollView implements ScrollViewFastScrollerHelper.FastScrollable {
    /**
     * Receives the segment manager once a file load finishes; FileLoadDoneTask calls it on the
     * main thread after it has applied the text size and line spacing to both views.
     */
    public interface BlockCallback {
        void onLoaded(TextSegmentManager textBlockManager);
    }

    /**
     * The tag of each instance is the TextBlock it shows, or null when it shows nothing. User
     * edits are written back to blockManager and layoutCache, and Delete or forward Delete at a
     * block edge joins two segments.
     */
    public class TextBlockView extends EditText {
        /**
         * Set by a user edit in onTextChanged; onSizeChanged then re-stacks the views once the
         * height has changed by at least half a line.
         */
        private boolean pendingResize = false;
        /**
         * Set by setTag so that the next onTextChanged, which is the fill of a newly bound
         * segment, is not written back as an edit; any text change clears it again.
         */
        private boolean suppressTextChange = false;

        public TextBlockView(Context context) {
            super(context);
        }

        /**
         * Measures at most viewWidth wide with unlimited height, so the measured height is that of
         * the text wrapped at the content width.
         */
        public void setTextAndMeasure(String text) {
            setText(text);
            measure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        /**
         * Returning false while suppressFocusScroll is set keeps caret moves made by programmatic
         * fills and saves from scrolling the view to the caret.
         */
        @Override
        public boolean bringPointIntoView(int offset) {
            if (suppressFocusScroll)
                return false;
            return super.bringPointIntoView(offset);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (!(getTag() instanceof TextSegmentManager.TextBlock)) {
                return super.onKeyDown(keyCode, event);
            }
            // Keys are consumed and dropped while a save runs, so the text cannot change under
            // SaveThread.
            if (blockManager.isSaving())
                return true;
            if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_FORWARD_DEL) {
                TextSegmentManager.TextBlock block = (TextSegmentManager.TextBlock) getTag();
                if (block != null) {
                    boolean merge = false;
                    TextSegmentManager.TextBlock b1 = null, b2 = null;
                    TextBlockView v1 = null, v2 = null;
                    int selStart = getSelectionStart();
                    int selEnd = getSelectionEnd();
                    String text = getText().toString();
                    // Backspace with an empty selection at offset 0 joins this block onto the
                    // previous one. b1 is always the earlier block, and v1 must be the view
                    // showing it.
                    if (keyCode == KeyEvent.KEYCODE_DEL && selEnd == selStart && selStart == 0) {
                        merge = true;
                        b1 = blockManager.getBlock(block.seq - 1);
                        b2 = block;
                        v1 = topView == this ? bottomView : topView;
                        v2 = topView == this ? topView : bottomView;
                    } else if (keyCode == KeyEvent.KEYCODE_FORWARD_DEL && selEnd == selStart
                            && selEnd == text.length()) {
                        merge = true;
                        b1 = block;
                        b2 = blockManager.getBlock(block.seq + 1);
                        v1 = topView == this ? topView : bottomView;
                        v2 = topView == this ? bottomView : topView;
                    }
                    // The join happens only when both neighbours exist and v1 really shows b1;
                    // otherwise, for example when getBlock gives null at either end of the file,
                    // the key falls through to normal editing.
                    if (merge && b1 != null && b2 != null
                            && v1.getTag() instanceof TextSegmentManager.TextBlock
                            && ((TextSegmentManager.TextBlock) v1.getTag()).seq == b1.seq) {
                        String newText = v1.getText().toString();
                        // The caret goes to the join point after the merge, which is the end of
                        // the earlier block's text; for b1 "abc" it lands at offset 3.
                        int tempLocation = newText.length();
                        LogUtil.logError("EEE", "merge block: " + b1.seq + "," + b2.seq);
                        // b1 takes the view's current text, including unsaved edits. crlfLength is
                        // set to 0, in line with the note below that the merge takes the line
                        // break.
                        b1.text = v1.getText().toString();
                        b1.crlfLength = 0;
                        if (blockManager.mergeWithNeighbor(b2)) {
                            // After mergeWithNeighbor the blocks are numbered differently, so
                            // layoutCache is updated for the removed seq and told the current
                            // position is now b1.
                            layoutCache.removeAndShift(b1.seq, b2.seq);
                            layoutCache.onPositionChanged(b1.seq);
                            // The block that now follows the merged one is loaded into v2. If
                            // there is none, v2 is untagged and hidden, so layoutViews and
                            // updateScrollPosition treat it as empty.
                            TextSegmentManager.TextBlock newBlock = blockManager.getBlock(b1.seq + 1);
                            LogUtil.logError("EEE", "get the " + (b1.seq + 1) + " block:" + (newBlock != null));
                            if (newBlock != null) {
                                v2.setTag(newBlock);
                                setBlockText(newBlock, v2);
                            } else {
                                LogUtil.logError("EEE",
                                        "set " + ((v2 == topView) ? "v1" : "v2") + " to gone");
                                v2.setTag(null);
                                v2.setVisibility(View.GONE);
                            }
                            v1.setText(b1.text);
                            v1.requestFocus();
                            try {
                                v1.setSelection(tempLocation);
                            } catch (Exception ee) {
                            }
                            // the merge took the line break; the key deletes nothing more
                            return true;
                        }
                    }
                }
            }
            return super.onKeyDown(keyCode, event);
        }

        /**
         * Reacts only to height changes at an unchanged width while an edit is pending; the outer
         * onSizeChanged handles width changes.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            if (!(getTag() instanceof TextSegmentManager.TextBlock))
                return;
            TextSegmentManager.TextBlock block = (TextSegmentManager.TextBlock) getTag();
            if (block == null || oldw != w) {
                return;
            }
            Layout layout = layoutCache.getLayout(block.seq);
            if (pendingResize) {
                // Height changes under half a line are ignored and pendingResize stays set; with a
                // line height of 40 px, any change under 20 px is skipped.
                if (Math.abs(oldh - h) < getLineHeight() / 2) {
                    LogUtil.logError("EEE", "change less then one line ,skip it");
                    return;
                }
                // justAdjust re-stacks the views without scrolling, and isResize lets layoutViews
                // use the views' own heights when a cached layout is missing.
                layoutViews(true, -1, true, false);
                pendingResize = false;
            }
        }

        /**
         * Only user edits in edit mode, not fills after setTag, update blockManager and
         * layoutCache and notify contentChangeListener. The height rule below runs after every
         * change.
         */
        @Override
        protected void onTextChanged(CharSequence text, int start, int lengthBefore,
                int lengthAfter) {
            super.onTextChanged(text, start, lengthBefore, lengthAfter);
            if (!(getTag() instanceof TextSegmentManager.TextBlock))
                return;
            TextSegmentManager.TextBlock block = (TextSegmentManager.TextBlock) getTag();
            if (isEditing() && !suppressTextChange) {
                if (block != null) {
                    pendingResize = true;
                    blockManager.setBlockText(block, getText().toString());
                    layoutCache.setText(block.seq, block.text);
                    if (contentChangeListener != null) {
                        contentChangeListener.onData(null, null);
                    }
                }
            }
            suppressTextChange = false;
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
            Layout layout = block != null ? layoutCache.getLayout(block.seq) : null;
            int height = layout != null ? layout.getHeight() : 0;
            LogUtil.logError("EEE",
                    "height:" + height + ", scrollViewHeight:" + FVTxtWidgetScrollView.this.getHeight() + ", blockNum:"
                            + blockManager.getBlockCount() + ",layoutIsNull:" + (layout == null));

            // a single block shorter than the scroll view fills the whole view
            if (layout != null && blockManager.getBlockCount() == 1 && height < FVTxtWidgetScrollView.this.getHeight()) {
                if (lp.height != FrameLayout.LayoutParams.MATCH_PARENT) {
                    lp.height = FrameLayout.LayoutParams.MATCH_PARENT;
                    LogUtil.logError("EEE", "change height to match parent");
                    setLayoutParams(lp);
                }
            } else if (lp.height != FrameLayout.LayoutParams.WRAP_CONTENT) {
                lp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                LogUtil.logError("EEE", "change height to wrap content");
                setLayoutParams(lp);
            }
        }

        /**
         * Each rebind clears any pending resize and marks the next text change as a fill, so
         * callers must call setTag before setText.
         */
        @Override
        public void setTag(Object tag) {
            pendingResize = false;
            suppressTextChange = true;
            super.setTag(tag);
        }
    }

    /**
     * Uses the cached text when layoutCache has it. Otherwise the block is decoded on the work
     * handler and setText is posted back to the main thread, because views may only be changed
     * there.
     */
    private void setBlockText(final TextSegmentManager.TextBlock block, final TextView view) {
        String text = layoutCache.getText(block.seq);
        if (text == null) {
            FooApp.workHandler.post(new Runnable() {
                public void run() {
                    final String blockText = blockManager.decodeBlockTrimmed(block);
                    FooApp.mainHandler.post(new Runnable() {
                        public void run() {
                            view.setText(blockText);
                        }
                    });
                }
            });
        } else {
            view.setText(text);
        }
    }

    /**
     * isUp moves back by upScrollDistance, otherwise forward by downScrollDistance, both set by
     * updateSelectionMask. For example, scrollY 500 with a forward distance of 940 goes to 1440.
     * Only the lower bound is clamped here.
     */
    private void scrollByPage(boolean isUp) {
        long toY = getScrollY() + (isUp ? -upScrollDistance : downScrollDistance);
        if (toY < 0)
            toY = 0;
        scrollTo(0, (int) toY);
    }

    /**
     * Content width in pixels (view width minus horizontal padding), used to measure segments and
     * to estimate characters per line.
     */
    private int viewWidth = 0;
    /**
     * Estimated characters on one screen (characters per line times lines per screen), computed
     * lazily after a show; 0 means not yet computed. The scroll estimates subtract it from the
     * total characters.
     */
    private int offsetBase = 0;

    TextSegmentManager blockManager = null;
    TextPageCache layoutCache = null;

    /**
     * Either view may hold the earlier segment; layoutViews puts whichever has the lower seq at
     * the top of the container.
     */
    TextBlockView topView;
    TextBlockView bottomView;

    FrameLayout container = null;
    /**
     * Set while text is replaced in code in edit mode, or during a save, so the EditTexts do not
     * scroll to their caret; onScrollChanged, the show path and LoadAfterSaveCallback clear it.
     */
    boolean suppressFocusScroll = false;

    OverScroller scroller = null;
    boolean initialized = false;

    /**
     * Overlay sized by updateSelectionMask to cover a line cut by the bottom edge in view mode 1.
     */
    View selectionMask = null;
    LoadingCallback loadingCallback;
    ProgressListener progressListener = null;

    /**
     * Posted again after 100 ms when a neighbouring segment's layout is not measured yet.
     */
    Runnable scrollUpdater = new Runnable() {
        @Override
        public void run() {
            updateScrollPosition();
        }
    };

    /**
     * Tracked by dispatchTouchEvent, so onScrollChanged can report a scroll made while dragging
     * (1) apart from one after release (2).
     */
    boolean fingerDown = false;
    /**
     * Height of the text part of the last line measured by getLineTopOffset; used as the half-line
     * threshold for progress and as a margin when scrolling to a search match.
     */
    int lineHeight = 0;
    /**
     * Page sizes used by scrollByPage; both equal the view height unless updateSelectionMask
     * shortens them for a cut line.
     */
    private int upScrollDistance = 0;
    private int downScrollDistance = 0;
    int lastTouchY;

    /**
     * Power-of-two divisor set by computeVerticalScrollRange so the estimated range stays at or
     * under 10,000,000; computeVerticalScrollOffset divides by the same value.
     */
    private int scrollScale = 1;

    private ScrollViewFastScrollerHelper.OnInterceptTouchListener interceptTouchListener;
    private ScrollViewFastScrollerHelper.OnScrollListener scrollListener;

    /**
     * Applied over the current search match by highlightMatch.
     */
    BackgroundColorSpan highlightSpan = new BackgroundColorSpan(
            ResourceUtil.getColor2(R.color.color_ff0288d1));
    ForegroundColorSpan textColorSpan = new ForegroundColorSpan(0xFFFFFFFF);

    /**
     * Current search, or null when none runs; startSearch reuses its starting point for a new
     * keyword.
     */
    TextSegmentManager.SearchState searchSession = null;

    /**
     * Called with (null, null) after each user edit of a segment.
     */
    DataCallback contentChangeListener = null;

    private boolean onBlockAdjusted(int oldScrollViewHeight, int newScrollViewHeight) {
        return false;
    }

    public FVTxtWidgetScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Computes the page-flip distances for view mode 1. A line's text is taken to fill its bounds
     * divided by 1.4, centred. Example: height 1000, scrollY 0, a line with bounds 960–1016 gives
     * padding 8 and a text bottom of 1008, which is past the edge at 1000. The mask then becomes
     * 40 px tall and the next page moves 960 px, so that line starts the next page.
     */
    private void updateSelectionMask() {
        upScrollDistance = downScrollDistance = getHeight();
        int bottomPos = getScrollY() + getHeight();
        int topPos = getScrollY() - getHeight();
        Rect lineBounds = new Rect();

        // Both views are checked, because the bottom or top edge may fall in either segment.
        for (int i = 0; i < 2; i++) {
            TextBlockView tv = i == 0 ? topView : bottomView;
            TextSegmentManager.TextBlock block = (TextSegmentManager.TextBlock) tv.getTag();
            if (block == null)
                continue;
            Layout layout = tv.getLayout();
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tv.getLayoutParams();
            if (layout != null) {
                if (bottomPos >= lp.topMargin && bottomPos <= lp.topMargin + layout.getHeight()) {
                    int line = layout.getLineForVertical(bottomPos - lp.topMargin);
                    layout.getLineBounds(line, lineBounds);
                    float newHeight = lineBounds.height() / 1.4f;
                    int padding = (int) ((lineBounds.height() - newHeight) / 2f);
                    int realBottom = lineBounds.bottom - padding;
                    if (realBottom > bottomPos - lp.topMargin) {
                        selectionMask.setVisibility(View.VISIBLE);
                        int visibleHeight = bottomPos - lp.topMargin - lineBounds.top;
                        FrameLayout.LayoutParams slp = (FrameLayout.LayoutParams) selectionMask
                                .getLayoutParams();
                        slp.height = visibleHeight;
                        selectionMask.setLayoutParams(slp);
                        downScrollDistance = getHeight() - visibleHeight;
                    } else {
                        selectionMask.setVisibility(View.GONE);
                        downScrollDistance = getHeight();
                    }
                }
                // topPos is the top of the previous page. Example: height 1000, scrollY 2000, a
                // line with bounds 980–1036 and padding 8: the text top of 988 is above 1000, so
                // upScrollDistance is 964 and the previous page starts at 1036, below the cut
                // line.
                if (topPos >= lp.topMargin && topPos <= lp.topMargin + layout.getHeight()) {
                    int topPosInLayout = topPos - lp.topMargin;
                    int line = layout.getLineForVertical(topPosInLayout);
                    layout.getLineBounds(line, lineBounds);
                    float newHeight = lineBounds.height() / 1.4f;
                    int padding = (int) ((lineBounds.height() - newHeight) / 2f);
                    int realTop = lineBounds.top + padding;
                    if (realTop < topPosInLayout) {
                        upScrollDistance = getHeight() - (lineBounds.bottom - topPosInLayout);
                    } else {
                        upScrollDistance = getHeight();
                    }
                }
            }
        }

        topView.invalidate();
        bottomView.invalidate();
    }

    /**
     * A progress of -1 makes progressRunnable locate the target by block index and character
     * offset instead of by fraction. The fields are written under the monitor so the runnable
     * reads one consistent request.
     */
    final void showPosition(int blockIndex, int charOffset, int heightOffset, DataCallback callback) {
        synchronized (this) {
            this.progress = -1;
            this.targetBlock = blockIndex;
            this.targetCharOffset = charOffset;
            this.targetHeightOffset = heightOffset;
            this.seekToEnd = false;
            this.pendingCallback = callback;
        }
        LogUtil.logError("EEE", "show progress, block:" + targetBlock + ", charOffset:"
                + targetCharOffset + ", heightOffset:" + targetHeightOffset);
        // Removing any queued run first means only the newest request is shown; the runnable reads
        // the fields when it runs, not when it was posted.
        FooApp.workHandler.removeCallbacks(progressRunnable);
        FooApp.workHandler.post(progressRunnable);
    }

    /**
     * Maps scrollY to a block, the character offset of a line start and a pixel offset within that
     * line, then stores these as progress. Near either end of the two segments it refills the far
     * view with the next neighbour and corrects scrollY.
     */
    private void updateScrollPosition() {
        int scrollY = getScrollY();
        if (scrollY < 0)
            scrollY = 0;
        layoutViews(false, -1, false, false);

        TextSegmentManager.TextBlock topBlock = (TextSegmentManager.TextBlock) topView.getTag();
        TextSegmentManager.TextBlock bottomBlock = (TextSegmentManager.TextBlock) bottomView
                .getTag();
        Layout topLayout = topBlock == null ? null : layoutCache.getLayout(topBlock.seq);
        Layout bottomLayout = bottomBlock == null ? null : layoutCache.getLayout(bottomBlock.seq);
        int currentBlockIndex = 0;
        int offsetInLayout = scrollY;
        Layout currentLayout = null;
        Layout firstLayout = null;
        Layout secondaryLayout = null;
        TextSegmentManager.TextBlock firstBlock = null;
        TextSegmentManager.TextBlock secondBlock = null;
        TextBlockView prevView = null;
        TextBlockView secondView = null;

        // With both views filled, the lower seq is first. A scrollY past the first layout's height
        // falls in the second; for a first height of 3000 and scrollY 3200, that is the second
        // block at offset 200.
        if (topLayout != null && bottomLayout != null) {
            firstBlock = topBlock.seq < bottomBlock.seq ? topBlock
                    : bottomBlock;
            secondBlock = topBlock.seq < bottomBlock.seq ? bottomBlock
                    : topBlock;
            prevView = topBlock.seq < bottomBlock.seq ? topView : bottomView;
            secondView = firstBlock == bottomBlock ? topView : bottomView;
            firstLayout = topBlock.seq < bottomBlock.seq ? topLayout : bottomLayout;
            secondaryLayout = topBlock.seq < bottomBlock.seq ? bottomLayout : topLayout;
            offsetInLayout = scrollY > firstLayout.getHeight() ? scrollY - firstLayout.getHeight()
                    : scrollY;
            currentLayout = scrollY > firstLayout.getHeight() ? secondaryLayout
                    : firstLayout;
            currentBlockIndex = scrollY > firstLayout.getHeight() ? secondBlock.seq : firstBlock.seq;
        } else if (topLayout != null) {
            currentLayout = topLayout;
            currentBlockIndex = topBlock.seq;
        } else if (bottomLayout != null) {
            currentLayout = bottomLayout;
            currentBlockIndex = bottomBlock.seq;
        }

        int scrollFileLine = 0;
        int scrollInLine = 0;
        if (currentLayout != null) {
            // scrollFileLine holds a character offset (the line's start), not a line number, and
            // scrollInLine is that line's text top.
            int line = currentLayout.getLineForVertical(offsetInLayout);
            scrollFileLine = currentLayout.getLineStart(line);
            scrollInLine = getLineTopOffset(scrollFileLine, currentLayout);
            // Rounds to the next line when more than half a line is scrolled past. With lineHeight
            // 40, text top 100 and offset 125, the 25 px overshoot moves to the next line. Past
            // the last line, progress moves to the next block at offset 0 with a pixel offset of
            // 0.
            if (scrollInLine < offsetInLayout && (offsetInLayout - scrollInLine) > lineHeight / 2) {
                line++;
                if (line >= currentLayout.getLineCount()) {
                    currentBlockIndex++;
                    scrollInLine = offsetInLayout;
                    scrollFileLine = 0;
                } else {
                    scrollFileLine = currentLayout.getLineStart(line);
                    scrollInLine = getLineTopOffset(scrollFileLine, currentLayout);
                }
            }
        } else {
            scrollInLine = offsetInLayout;
            scrollFileLine = 0;
        }

        blockManager.setProgress(currentBlockIndex, scrollFileLine, offsetInLayout - scrollInLine);
        try {
            if (progressListener != null)
                progressListener.onProgress(100000, 10000);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        if (topLayout != null && bottomLayout != null) {
            LogUtil.logError("FVTxtWidgetScrollView",
                    "Edit offset " + scrollY + ", , preHeight " + firstLayout.getHeight() + ", "
                            + (firstLayout.getHeight() / 5) + ", "
                            + Math.min(secondaryLayout.getHeight() * 4 / 5, secondaryLayout.getHeight() - getHeight() - getHeight() / 2));
            // Within the first fifth of the earlier block, the block before it is loaded. For a
            // first height of 5000, this happens while scrollY is under 1000.
            if (scrollY < firstLayout.getHeight() / 5) {
                TextSegmentManager.TextBlock prev = blockManager.getBlock(firstBlock.seq - 1);
                if (prev == null) {
                    if (blockManager.getViewMode() == 1) {
                        updateSelectionMask();
                    }
                    return;
                }
                LogUtil.logError("EEE", "need load second block: " + (firstBlock.seq - 1));
                // Cancels any queued retry before this path loads or schedules its own.
                FooApp.mainHandler.removeCallbacks(scrollUpdater);
                layoutCache.onPositionChanged(prev.seq);
                Layout prevLayout = layoutCache.getLayout(prev.seq);
                // The cache is told the new position first; if the neighbour still has no layout,
                // the whole check runs again in 100 ms.
                if (prevLayout == null) {
                    LogUtil.logError("EEE", "second block: " + (firstBlock.seq - 1) + " not measured");
                    FooApp.mainHandler.postDelayed(scrollUpdater, 100);
                    return;
                }
                String newText = layoutCache.getText(prev.seq);

                prevLayout = layoutCache.getLayout(prev.seq);
                // The previous block goes above the current one, so scrollY grows by its height to
                // keep the same text on screen; for a height of 4000 and offset 300, that is 4300.
                int realScrollY = prev.seq < firstBlock.seq ? prevLayout.getHeight() + offsetInLayout : offsetInLayout;
                TextBlockView loadView = secondView;
                TextBlockView firstView = prevView;
                // The view that showed the later block is reused. setTag comes before setText so
                // the fill is not recorded as an edit.
                loadView.setTag(prev);
                // In edit mode the caret is placed in the view that stays, half a screen below the
                // current offset.
                if (isEditing()) {
                    int off = firstView.getOffsetForPosition(0, offsetInLayout + getHeight() / 2);
                    LogUtil.logError("EEE", "set selection:" + off);
                    try {
                        firstView.setSelection(off);
                    } catch (Exception ee) {
                    }
                }
                try {
                    loadView.setText(newText);
                } catch (Exception ee) {
                    ee.printStackTrace();
                }

                // Kept hidden until layoutViews has moved it into place and set both views
                // visible.
                loadView.setVisibility(View.INVISIBLE);

                layoutViews(false, realScrollY, false, true);
            } else if (scrollY >= firstLayout.getHeight()
                    + Math.min(secondaryLayout.getHeight() * 4 / 5, secondaryLayout.getHeight() - getHeight() - getHeight() / 2)) {
                TextSegmentManager.TextBlock next = blockManager.getBlock(secondBlock.seq + 1);
                if (next == null) {
                    if (blockManager.getViewMode() == 1) {
                        updateSelectionMask();
                    }
                    return;
                }
                LogUtil.logError("EEE", "need load second block: " + (secondBlock.seq + 1));
                FooApp.mainHandler.removeCallbacks(scrollUpdater);
                layoutCache.onPositionChanged(next.seq);
                Layout nextLayout = layoutCache.getLayout(next.seq);
                if (nextLayout == null) {
                    LogUtil.logError("EEE", "second block: " + (secondBlock.seq + 1) + " not measured");
                    FooApp.mainHandler.postDelayed(scrollUpdater, 100);
                    return;
                }

                String newText = layoutCache.getText(next.seq);

                nextLayout = layoutCache.getLayout(next.seq);
                // The next block's seq is above firstBlock's, so realScrollY is offsetInLayout:
                // when the position is in the later block, that is the offset there, which becomes
                // scrollY once that block sits at the top.
                int realScrollY = next.seq < firstBlock.seq ? nextLayout.getHeight() + offsetInLayout : offsetInLayout;
                // The view that showed the earlier block is reused for the next one.
                TextBlockView loadView = prevView;
                loadView.setTag(next);
                if (isEditing()) {
                    int off = secondView.getOffsetForPosition(0, offsetInLayout + getHeight() / 2);
                    LogUtil.logError("EEE", "set selection:" + off);
                    try {
                        secondView.setSelection(off);
                    } catch (Exception ee) {
                    }
                }
                try {
                    loadView.setText(newText);
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
                loadView.setVisibility(View.INVISIBLE);
                layoutViews(false, realScrollY, false, true);
            } else {
                return;
            }
        }
    }

    /**
     * Stacks the views by seq: the lower seq at topMargin 0, the other directly below at the first
     * one's height. Heights come from cached layouts, or from the views' own heights when isResize
     * is set and a layout is missing. Margins are updated only when they differ, which avoids
     * needless layout passes.
     */
    private void layoutViews(boolean justAdjust, int adjustScrollY, boolean isResize,
            boolean showLog) {
        final FrameLayout.LayoutParams lp1 = (FrameLayout.LayoutParams) topView.getLayoutParams();
        final FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) bottomView
                .getLayoutParams();
        TextSegmentManager.TextBlock b1 = (TextSegmentManager.TextBlock) topView.getTag();
        TextSegmentManager.TextBlock b2 = (TextSegmentManager.TextBlock) bottomView.getTag();
        // With either view untagged, nothing is stacked; the show path handles a single segment
        // itself.
        if (b1 == null || b2 == null) {
            return;
        }
        final Layout layout = layoutCache.getLayout(b1.seq);
        Layout layout2 = layoutCache.getLayout(b2.seq);
        int prev = 0, next = 0;
        if (layout != null && layout2 != null) {
            prev = layout.getHeight();
            next = layout2.getHeight();
        } else {
            if (!isResize) {
                LogUtil.logError("EEE", "layout is null");
                return;
            }
            prev = topView.getHeight();
            next = bottomView.getHeight();
            if (prev == 0 || next == 0) {
                LogUtil.logError("EEE", "v1 or v2 height is 0");
                return;
            }
        }
        if (b1.seq < b2.seq) {
            if (lp1.topMargin != 0) {
                lp1.topMargin = 0;
                container.updateViewLayout(topView, lp1);
            }
            if (lp2.topMargin != lp1.topMargin + prev) {
                lp2.topMargin = lp1.topMargin + prev;
                container.updateViewLayout(bottomView, lp2);
            }
            if (showLog)
                LogUtil.logError("EEE", "prev v1 height:" + prev + ", next v2:" + next + ", scrollY:" + getScrollY());
        } else {
            if (lp2.topMargin != 0) {
                lp2.topMargin = 0;
                container.updateViewLayout(bottomView, lp2);
            }
            if (lp1.topMargin != lp2.topMargin + next) {
                lp1.topMargin = lp2.topMargin + next;
                container.updateViewLayout(topView, lp1);
            }
            if (showLog)
                LogUtil.logError("EEE", "prev v2 height:" + next + ", next v1:" + prev + ", scrollY:" + getScrollY());
        }

        if (topView.getVisibility() != View.VISIBLE)
            topView.setVisibility(View.VISIBLE);
        if (bottomView.getVisibility() != View.VISIBLE)
            bottomView.setVisibility(View.VISIBLE);

        // Only an explicit scroll target with justAdjust false scrolls; that path returns before
        // the view-mode-1 mask update.
        if (adjustScrollY != -1 && !justAdjust) {
            LogUtil.logError("EEE", "adjust block, scroll to:" + adjustScrollY + ", currentViewHeight: " + container.getHeight() + ", pageH: " + getHeight());
            onBlockAdjusted(adjustScrollY, prev + next);
            scrollTo(0, adjustScrollY);
            smoothScrollBy(0, 0);
            return;
        }
        if (blockManager.getViewMode() == 1) {
            updateSelectionMask();
        }
    }

    /**
     * Absolute character offset of the caret: the caret within the segment plus the characters of
     * all earlier segments; -1 when the view shows no segment.
     */
    private long getCursorOffset(TextBlockView v) {
        TextSegmentManager.TextBlock b = (TextSegmentManager.TextBlock) v.getTag();
        if (b == null)
            return -1;
        return v.getSelectionStart() + blockManager.getCharsBefore(b.seq);
    }

    /**
     * Returns the top of the text within the line holding fileOffset, with the 1.4 line spacing
     * taken out and split evenly above and below. Bounds 100–156 give a text height of 40, padding
     * 8 and a result of 108. As a side effect it stores 40 in lineHeight.
     */
    private int getLineTopOffset(int fileOffset, Layout layout) {
        int fileLine = layout.getLineForOffset(fileOffset);
        Rect lineBounds = new Rect();
        layout.getLineBounds(fileLine, lineBounds);

        int newHeight = (int) (lineBounds.height() / 1.4f);
        int padding = (lineBounds.height() - newHeight) / 2;
        lineBounds.bottom = lineBounds.bottom - padding;
        lineBounds.top = lineBounds.top + padding;
        lineHeight = lineBounds.height();
        return lineBounds.top;
    }

    /**
     * Same result as getLineTopOffset, without storing lineHeight.
     */
    private static int lineTextTop(int fileOffset, Layout layout) {
        Rect lineBounds = new Rect();
        layout.getLineBounds(layout.getLineForOffset(fileOffset), lineBounds);
        int padding = (lineBounds.height() - (int) (lineBounds.height() / 1.4f)) / 2;
        return lineBounds.top + padding;
    }

    /**
     * Puts both spans on a fresh SpannableString of the segment, then scrolls so the match line is
     * in view.
     */
    private void highlightMatch(TextBlockView v, String blockText, int matchStart, int matchEnd,
            TextBlockView otherView) {
        SpannableString span = new SpannableString(blockText);
        span.setSpan(highlightSpan, matchStart, matchEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(textColorSpan, matchStart, matchEnd,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        v.setText(span);
        // strip any highlight spans from the other view
        otherView.setText(otherView.getText().toString());

        int lineTop = getLineTopOffset(matchStart, v.getLayout());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
        long topPos = getScrollY();
        // Converts scrollY into v's own coordinates by subtracting the other view's height when v
        // is not the top segment.
        topPos = topPos - (lp.topMargin == 0 ? 0 : otherView.getHeight());

        int exceed = 0;
        // In fullscreen, a 56 dp band at the top is kept clear.
        int offset = blockManager.isFullscreen() ? ViewDimens.dpToPx(56) : 0;
        // Past the bottom, or above the top band, the view scrolls so the match line sits one line
        // height below the top band. Example: lineHeight 40, height 1000, topPos 0, no band,
        // lineTop 1200 scrolls by 1160.
        if (lineTop > topPos - lineHeight + getHeight()) {
            exceed = (int) (lineTop - topPos - offset - lineHeight);
        } else if (lineTop < topPos + offset) {
            exceed = (int) (lineTop - topPos - offset - lineHeight);
        }
        if (exceed != 0)
            scrollBy(0, exceed);
    }

    /**
     * Edit mode is read from topView's enabled flag, which setTextEditable sets on both views.
     */
    public boolean isEditing() {
        return topView.isEnabled();
    }

    /**
     * Only the first call has an effect. It creates both views inside the container with
     * transparent backgrounds and top-start gravity, disabled (read-only) until setTextEditable
     * turns editing on.
     */
    public void init(View selectionMask, LoadingCallback loadingCallback) {
        if (initialized)
            return;
        initialized = true;
        this.selectionMask = selectionMask;
        this.loadingCallback = loadingCallback;
        selectionMask.setVisibility(View.GONE);
        container = (FrameLayout) findViewById(R.id.txt_widget_container);
        topView = new TextBlockView(FooApp.context);
        topView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        topView.setBackgroundColor(Color.TRANSPARENT);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        container.addView(topView, lp);
        topView.setEnabled(false);
        topView.setGravity(Gravity.START | Gravity.TOP);
        bottomView = new TextBlockView(FooApp.context);
        bottomView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        container.addView(bottomView, lp);
        bottomView.setBackgroundColor(Color.TRANSPARENT);
        bottomView.setEnabled(false);
        bottomView.setGravity(Gravity.START | Gravity.TOP);
    }

    /**
     * saveFile saves only when this is true; any exception, such as blockManager not being set
     * yet, gives false.
     */
    public boolean isReady() {
        try {
            return blockManager.isDirty();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Cached layouts are no longer valid at the new width, so the cache is invalidated, the views
     * are hidden, and the saved progress block and character offset are shown again with a pixel
     * offset of 0.
     */
    public void onWidthChanged(int width) {
        viewWidth = width;
        layoutCache.invalidate();
        layoutCache.onPositionChanged(-1);
        lineHeight = 0;
        offsetBase = 0;
        topView.setVisibility(View.INVISIBLE);
        bottomView.setVisibility(View.INVISIBLE);
        showPosition(blockManager.getProgressBlock(), blockManager.getProgressCharOffset(), 0,
                null);
    }

    /**
     * Re-reads the segments, clears the cache and shows the saved progress again; exceptions are
     * only printed.
     */
    public void reloadContent() {
        try {
            blockManager.reloadSegments();
            layoutCache.reset();
            layoutCache.onPositionChanged(blockManager.getProgressBlock());
            showPosition(blockManager.getProgressBlock(), blockManager.getProgressCharOffset(), 0,
                    null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Captures the focused view's absolute caret offset and the progress character count, shows
     * loading, then saves on SaveThread. The result comes back through LoadAfterSaveTask and
     * LoadAfterSaveCallback, which restore the caret and call callback. When isReady is false,
     * callback gets (null, true) at once.
     */
    public void saveFile(DataCallback callback, boolean trackCursor) {
        try {
            if (!isReady()) {
                if (callback != null)
                    callback.onData(null, true);
                return;
            }
            long cursorOffset = -1;
            if (isEditing()) {
                if (topView.hasFocus()) {
                    cursorOffset = getCursorOffset(topView);
                } else if (bottomView.hasFocus()) {
                    cursorOffset = getCursorOffset(bottomView);
                }
                // Stays set until LoadAfterSaveCallback clears it, so refills during the save do
                // not scroll to the caret.
                suppressFocusScroll = true;
            }
            float progress = blockManager.getProgress();
            long totalChars = blockManager.getProgressChars();
            int heightOffset = blockManager.getProgressHeightOffset();
            LogUtil.logError("EEE",
                    "before save, progressCharOffset:" + totalChars + ", cursorCharoffset:" + cursorOffset);
            loadingCallback.onLoadStart();

            // {cursor char offset, progress char offset}
            final long[] charPositions = new long[]{cursorOffset, totalChars};
            final int _heightOffset = heightOffset;
            final float _progress = progress;
            SaveThread t = new SaveThread(this, trackCursor, charPositions, callback, _heightOffset, _progress);
            t.start();
        } catch (Exception e) {
        }
    }

    /**
     * Sets the session's backward flag to the opposite of paused and opens its gate, which lets
     * the search thread run one more findNext.
     */
    public void setSearchPaused(boolean paused) {
        TextSegmentManager.SearchState s = searchSession;
        if (s != null) {
            s.backward = !paused;
            s.ready.open();
        }
    }

    /**
     * Closes any previous manager and empties both views, untagging them first so the clear is not
     * recorded as an edit. FileLoadTask then opens the file on a new thread and replaces
     * blockManager and layoutCache.
     */
    public void loadFile(String path, String displayPath, final String charsetName,
            BlockCallback callback) {
        if (blockManager != null)
            blockManager.close();
        topView.setTag(null);
        bottomView.setTag(null);
        topView.setText("");
        bottomView.setText("");
        Thread t = new Thread(new FileLoadTask(this, displayPath, path, charsetName, callback));
        t.start();
    }

    public void notifyScrollReset() {
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(this, 2);
            scrollListener.onScrolled(this, 1000);
        }
    }

    /**
     * The fraction path: progressRunnable finds the block for the fraction and, with seekToEnd
     * near the end, shows the end of the last block. targetBlock and targetCharOffset are left as
     * they were.
     */
    public void seekToProgress(float progress, int heightOffset, DataCallback callback, boolean seekToEnd) {
        synchronized (this) {
            this.progress = progress;
            this.pendingCallback = callback;
            this.targetHeightOffset = heightOffset;
            this.seekToEnd = seekToEnd;
        }
        FooApp.workHandler.removeCallbacks(progressRunnable);
        FooApp.workHandler.post(progressRunnable);
    }

    /**
     * Seek request written under the monitor by showPosition and seekToProgress and read together
     * by progressRunnable. A negative progress selects the block and character path.
     */
    int targetBlock = 0;
    int targetHeightOffset = 0;
    int targetCharOffset = 0;
    float progress = 0;
    DataCallback pendingCallback = null;
    boolean seekToEnd = false;

    /**
     * Runs on the work handler. It resolves the target block and one neighbour, waits until both
     * are measured, and only then changes views on the main thread.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            TextSegmentManager.TextBlock block = null;
            int[] targetHeightOffsetRef = new int[1];
            final float progress;
            final int targetBlock, targetCharOffset, targetHeightOffset;
            final boolean seekToEnd;
            final DataCallback pendingCallback;
            synchronized (FVTxtWidgetScrollView.this) {
                progress = FVTxtWidgetScrollView.this.progress;
                targetBlock = FVTxtWidgetScrollView.this.targetBlock;
                targetCharOffset = FVTxtWidgetScrollView.this.targetCharOffset;
                targetHeightOffset = FVTxtWidgetScrollView.this.targetHeightOffset;
                seekToEnd = FVTxtWidgetScrollView.this.seekToEnd;
                pendingCallback = FVTxtWidgetScrollView.this.pendingCallback;
            }
            LogUtil.logError("EEE", "show text of progress:" + progress + ", to 1.0:" + (1 - progress));
            boolean byProgress = progress < 0;
            // Fraction treated as the end of the file: for a 1,024,000-byte file it is 0.005, so
            // seekToEnd with progress above 0.995 shows the end of the last block. A file size of
            // 0 gives Infinity, so any seekToEnd request takes the last block.
            float offsetEnd = 10240.0F / (blockManager.getFileSize() * 2L);
            boolean progressByEnd = false;
            if (!byProgress)  {
                // getBlockForProgress writes a character offset within the block into
                // targetHeightOffsetRef[0], which lineTextTop turns into pixels below.
                block = seekToEnd && progress > 1 - offsetEnd ? blockManager.getLastBlock() : blockManager.getBlockForProgress(progress, targetHeightOffsetRef);
                progressByEnd = seekToEnd && progress > 1 - offsetEnd;
                LogUtil.logError("EEE", "show progress:" + progress);
            } else {
                block = blockManager.getBlock(targetBlock);
            }

            // While the file is still loading, the lookup is retried every 100 ms. After loading,
            // a nonzero targetBlock falls back to block 0 once; after that the callback is called
            // and nothing is shown.
            if (block == null) {
                if (blockManager.isLoading()) {
                    LogUtil.logError("EEE", "cant find block for progress:" + progress);
                    FooApp.workHandler.postDelayed(this, 100);
                    return;
                }
                LogUtil.logError("EEE", "block not exists!!!");
                // fall back to the first block
                if (targetBlock != 0) {
                    synchronized (FVTxtWidgetScrollView.this) {
                        FVTxtWidgetScrollView.this.targetBlock = 0;
                        FVTxtWidgetScrollView.this.targetHeightOffset = 0;
                        FVTxtWidgetScrollView.this.targetCharOffset = 0;
                    }
                    FooApp.workHandler.post(this);
                    return;
                }
                if (pendingCallback != null)
                    pendingCallback.onData(null, null);
                return;
            }
            final TextSegmentManager.TextBlock targetBlockRef = block;
            layoutCache.onPositionChanged(block.seq);
            Layout layout = layoutCache.getLayout(block.seq);
            // The block must be measured before its pixel offsets can be computed; the cache is
            // told the position first and the run repeats in 100 ms.
            if (layout == null) {
                LogUtil.logError("EEE", "find block " + block.seq + " not measured");
                FooApp.workHandler.postDelayed(this, 100);
                return;
            }

            // Pixel target inside the block: its full height when showing the end, otherwise the
            // text top of the target line plus the stored pixel offset. A line with text top 1208
            // and an offset of 12 gives 1220.
            int targetOffsetReal = 0;
            if (!byProgress) {
                if (progressByEnd) {
                    targetOffsetReal = layout.getHeight();
                } else {
                    int offsetInBlock = lineTextTop(targetHeightOffsetRef[0], layout);
                    targetOffsetReal = offsetInBlock + targetHeightOffset;
                }
            } else {
                targetOffsetReal = lineTextTop(targetCharOffset, layout) + targetHeightOffset;
            }

            LogUtil.logError("EEE", "show block:" + block.seq + ", heightOffset:" + targetOffsetReal);

            // The neighbour is the block above when the target is in the upper half and this is
            // not block 0; otherwise it is the block below, or the one above when no block
            // follows. Example: height 6000, target 1220, seq 4 gives block 3.
            TextSegmentManager.TextBlock nextBlock = null;
            if (targetOffsetReal < layout.getHeight() / 2
                    && block.seq != 0) {
                nextBlock = blockManager.getBlock(block.seq - 1);
            } else {
                nextBlock = blockManager.getBlock(block.seq + 1);
                if (nextBlock == null && block.seq != 0) {
                    nextBlock = blockManager.getBlock(block.seq - 1);
                }
            }
            // The neighbour must be measured too, since layoutViews and the scroll correction need
            // its height.
            if (nextBlock != null && layoutCache.getLayout(nextBlock.seq) == null) {
                LogUtil.logError("EEE", "find block2 " + nextBlock.seq + " not measured");
                FooApp.workHandler.postDelayed(this, 100);
                return;
            }
            String text2 = layoutCache.getText(block.seq);
            if (text2 == null) {
                text2 = blockManager.decodeBlockTrimmed(block);
            }
            String temp = null;
            if (nextBlock != null) {
                temp = layoutCache.getText(nextBlock.seq);
                if (temp == null) {
                    temp = blockManager.decodeBlockTrimmed(nextBlock);
                }
            }
            final int scrollTo = targetOffsetReal;
            final String firstText = text2;
            final String secondText = temp;
            final TextSegmentManager.TextBlock finalBlock = nextBlock;

            // topView always gets the target block and bottomView the neighbour; the tags are set
            // before the text so the fills are not recorded as edits.
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    int realOffset = scrollTo;
                    topView.setTag(targetBlockRef);
                    bottomView.setTag(finalBlock);

                    if (topView.getVisibility() != View.VISIBLE) {
                        topView.setVisibility(View.VISIBLE);
                    }
                    if (bottomView.getVisibility() != View.VISIBLE) {
                        bottomView.setVisibility(View.VISIBLE);
                    }
                    // A pending size change from setTextSize is applied here, together with the
                    // refill.
                    if (textSizeChanged) {
                        int textSize = blockManager.getTextSize();
                        topView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                        bottomView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                        textSizeChanged = false;
                    }

                    int height1 = 0;
                    if (finalBlock != null) {
                        // When the neighbour sits above the target, the scroll position grows by
                        // its height; a neighbour height of 5000 and a target of 1220 give 6220.
                        if (targetBlockRef.seq > finalBlock.seq) {
                            height1 = layoutCache.getLayout(finalBlock.seq).getHeight();
                            realOffset += height1;
                        }
                        setScrollY(realOffset);
                        layoutViews(true, -1, false, true);
                    } else {
                        FrameLayout.LayoutParams lp1 = (FrameLayout.LayoutParams) topView.getLayoutParams();
                        lp1.topMargin = 0;
                        container.updateViewLayout(topView, lp1);
                        bottomView.setVisibility(View.GONE);
                        setScrollY(realOffset);
                    }

                    LogUtil.logError("EEE", "Show block " + targetBlockRef.seq + "," + (finalBlock == null ? "" : finalBlock.seq) + ",scrollTo:" + realOffset);

                    boolean editing = isEditing();
                    if (editing)
                        suppressFocusScroll = true;
                    topView.setText(firstText);
                    if (secondText != null) {
                        bottomView.setText(secondText);
                    }

                    final int finalRealOffset = realOffset;
                    // Posted so it runs after the current main-thread message that did the setText
                    // calls.
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Characters per screen: with viewWidth 1080, a 48 px text size and
                            // height 1800, integer division gives 22 characters per line, times
                            // 26.79 lines, which is 589.
                            if (offsetBase == 0) {
                                int textSize = (int) topView.getTextSize();
                                offsetBase = (int) (viewWidth / textSize * (getHeight() / (textSize * 1.4f)));
                            }
                            if (editing)
                                suppressFocusScroll = false;
                            scrollTo(0, finalRealOffset);
                            FooApp.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (scrollListener != null) {
                                        scrollListener.onScrolled(FVTxtWidgetScrollView.this, 0);
                                    }
                                }
                            });
                            // The callback runs only after the final scroll, so callers such as
                            // showSearchResult and LoadAfterSaveCallback see the new position.
                            if (pendingCallback != null)
                                pendingCallback.onData(null, null);
                        }
                    });
                }
            });
        }
    };

    private boolean textSizeChanged = false;

    /**
     * The size is stored in blockManager, cached layouts are invalidated, and the size is applied
     * to the views on the next show, which re-shows the saved progress.
     */
    public void setTextSize(int size) {
        blockManager.setTextSize(size);
        size = blockManager.getTextSize();
        layoutCache.invalidate();
        layoutCache.onPositionChanged(-1);
        lineHeight = 0;
        offsetBase = 0;
        textSizeChanged = true;
        showPosition(blockManager.getProgressBlock(), blockManager.getProgressCharOffset(), 0,
                null);
    }

    /**
     * An empty charset, or the current one in any letter case, changes nothing. Otherwise the
     * cache is reset so segments are decoded again, and the saved progress is shown.
     */
    public void setFileCharset(String charset) {
        if (AndroidUtils.isEmpty(charset)
                || charset.equalsIgnoreCase(blockManager.getCharset()))
            return;
        blockManager.setCharset(charset);
        lineHeight = 0;
        offsetBase = 0;
        layoutCache.reset();
        layoutCache.onPositionChanged(-1);
        showPosition(blockManager.getProgressBlock(), blockManager.getProgressCharOffset(), 0,
                null);
    }

    /**
     * Highlights the match in whichever visible view shows its block. If neither does, and retry
     * is set and the search is not done, it shows the match's block first and calls itself once
     * more with retry off, so each result causes at most one jump.
     */
    public void showSearchResult(final TextSegmentManager.SearchState s, boolean retry) {
        TextSegmentManager.TextBlock block1 = (TextSegmentManager.TextBlock) topView.getTag();
        TextSegmentManager.TextBlock block2 = (TextSegmentManager.TextBlock) bottomView.getTag();
        if (block1 != null && block1.seq == s.blockIndex && topView.getVisibility() == View.VISIBLE) {
            highlightMatch(topView, s.blockText, s.matchStart, s.matchStart + s.keyword.length(), bottomView);
            return;
        }
        if (block2 != null && block2.seq == s.blockIndex && bottomView.getVisibility() == View.VISIBLE) {
            highlightMatch(bottomView, s.blockText, s.matchStart, s.matchStart + s.keyword.length(), topView);
            return;
        }
        if (retry && !s.done) {
            showPosition(s.blockIndex, s.matchStart, 0, new DataCallback() {
                @Override
                public void onData(Object result, Object message) {
                    showSearchResult(s, false);
                }
            });
        }
    }

    /**
     * While the charset is empty and the manager is open, the runnable schedules itself again in
     * 100 ms; each run that finds the manager open shows the saved progress with its pixel offset.
     */
    public void updateWidth() {
        viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (AndroidUtils.isEmpty(blockManager.getCharset()))
                    if (!blockManager.isClosed())
                        FooApp.mainHandler.postDelayed(this, 100);
                if (blockManager.isClosed())
                    return;
                showPosition(blockManager.getProgressBlock(),
                        blockManager.getProgressCharOffset(),
                        blockManager.getProgressHeightOffset(), null);
            }
        });
    }

    /**
     * With no session, the search starts from the saved progress; otherwise it starts from the
     * existing session's starting point, so a new keyword starts where the first search began. The
     * progress pixel offset is kept in the session's flags.
     */
    public void startSearch(final String key) {
        if (blockManager == null)
            return;
        int startIndex = 0, startPos = 0, flags = 0;
        if (searchSession == null) {
            startIndex = blockManager.getProgressBlock();
            startPos = blockManager.getProgressCharOffset();
            flags = blockManager.getProgressHeightOffset();
        } else {
            startPos = searchSession.startPos;
            startIndex = searchSession.startBlock;
            flags = searchSession.flags;
        }
        // An empty key cancels the search and returns to the starting point through
        // stopSearch(true).
        boolean cancel = AndroidUtils.isEmpty(key);
        stopSearch(cancel);
        if (cancel)
            return;
        final TextSegmentManager.SearchState session = blockManager.newSearch(key, startIndex, startPos, flags);
        searchSession = session;
        Thread searchThread = new Thread() {
            @Override
            public void run() {
                final TextSegmentManager.SearchState s = session;
                Looper.prepare();

                // Each opening of the s.ready gate allows one findNext step. A miss shows a toast
                // and waits again, and a hit posts showSearchResult to the main thread. Setting
                // done and opening the gate ends the loop.
                while (!s.done) {
                    s.ready.block();
                    s.ready.close();
                    if (s.done)
                        break;
                    loadingCallback.onLoadStart();
                    if (!blockManager.findNext(s)) {
                        loadingCallback.onLoadEnd();
                        ToastUtils.show(StringResources.no_more, Toast.LENGTH_LONG);
                        continue;
                    }
                    loadingCallback.onLoadEnd();

                    if (s.done)
                        break;

                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showSearchResult(s, true);
                        }
                    });
                }
            }
        };
        searchThread.start();
        // Opens the gate once so the first match is searched right away.
        searchSession.ready.open();
    }

    /**
     * Re-setting plain strings removes the highlight spans. Marking the session done and opening
     * its gate lets the search thread leave its loop; showResult returns to where the search
     * started.
     */
    public void stopSearch(boolean showResult) {
        topView.setText(topView.getText().toString());
        bottomView.setText(bottomView.getText().toString());
        if (searchSession != null) {
            searchSession.done = true;
            searchSession.ready.open();
            if (showResult) {
                showPosition(searchSession.startBlock, searchSession.startPos,
                        searchSession.flags, null);
            }
        }
        searchSession = null;
    }

    @Override
    public void scrollToY(int y) {}

    /**
     * Based on the real pixel height of the two stacked segments, not on the estimated scroll
     * range.
     */
    @Override
    public boolean canScrollVertically(int direction) {
        if (direction > 0) {
            return getScrollY() < container.getHeight() - getHeight();
        }
        return getScrollY() > 0;
    }

    @Override
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
        return super.computeScrollDeltaToGetChildRectOnScreen(rect);
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return super.computeVerticalScrollExtent();
    }

    /**
     * With more than two blocks, or while loading, the offset is estimated from characters:
     * characters before the progress divided by characters per line, times line height. Example:
     * 100,000 characters, width 1080 and text size 48 give 22.5 per line and 67.2 px per line, so
     * about 298,666 plus the pixel offset. Otherwise the real scrollY is used.
     */
    @Override
    protected int computeVerticalScrollOffset() {
        if (blockManager == null) {
            return 0;
        }
        try {
            if (blockManager.isLoading() || blockManager.getBlockCount() > 2) {
                // offset = chars before the progress position / chars per line * line height
                long ch = blockManager.getProgressChars();
                int baseY = blockManager.getProgressHeightOffset();
                // Near the end, the character count is capped one screen before the total and the
                // pixel offset dropped, so the offset stays within the range from
                // computeVerticalScrollRange.
                if (ch > blockManager.getTotalChars() - this.offsetBase) {
                    ch = blockManager.getTotalChars() - this.offsetBase;
                    if (ch < 0)
                        ch = 0;
                    baseY = 0;
                }
                float lineCount = viewWidth / topView.getTextSize();
                float textHeight = topView.getTextSize() * 1.4f;
                float fixed = (ch / lineCount) * textHeight;
                fixed = fixed / scrollScale;
                int offset = (int) fixed + baseY;
                if (offset < 0)
                    return 0;
                return offset;
            }
            return getScrollY();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Uses the same estimate for the whole file minus one screen. scrollScale doubles until the
     * result is at most 10,000,000; an estimate of 30,000,000 gives scale 4 and a range of
     * 7,500,000. The offset reads scrollScale, so it depends on this having run. Small files use
     * the container height minus the view height.
     */
    @Override
    protected int computeVerticalScrollRange() {
        try {
            if (blockManager.isLoading() || blockManager.getBlockCount() > 2) {
                long ch = blockManager.getTotalChars() - this.offsetBase;
                float lineCount = viewWidth / topView.getTextSize();
                float textSize = topView.getTextSize();
                long totalHeight = (long) ((ch / lineCount) * (textSize * 1.4f));
                if (totalHeight <= 0) {
                    if (blockManager.isLoading())
                        return 0;
                    return 0;
                }
                scrollScale = 1;
                while (totalHeight / scrollScale > 10000000L) {
                    scrollScale *= 2;
                }

                return (int) (totalHeight / scrollScale);
            }
            return container.getHeight() - getHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;

    }

    /**
     * fingerDown follows only events whose action index is 0.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionIndex() == 0) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                fingerDown = true;
            } else if (ev.getAction() == MotionEvent.ACTION_UP
                    || ev.getAction() == MotionEvent.ACTION_CANCEL) {
                fingerDown = false;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public int getAvailableScrollBarHeight() {
        return computeVerticalScrollExtent();
    }

    @Override
    public int getAvailableScrollHeight() {
        return computeVerticalScrollRange();
    }

    @Override
    public int getCurrentScrollY() {
        if (blockManager == null) {
            return 0;
        }
        return computeVerticalScrollOffset();
    }

    public String getSaveErrorMsg() {
        try {
            return blockManager.errorMessage;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    public int getViewMode() {
        if (blockManager == null)
            return 0;
        return blockManager.getViewMode();
    }

    /**
     * In any view mode other than 0, every first-pointer event is intercepted, so the EditTexts do
     * not get it and onTouchEvent turns swipes into pages. With no manager it returns false.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = false;
        if (blockManager != null) {
            if (interceptTouchListener != null)
                interceptTouchListener.onInterceptTouchEvent(ev);
            if (blockManager.getViewMode() != 0
                    && ev.getActionIndex() == 0) {
                result = true;
            } else {
                result = super.onInterceptTouchEvent(ev);
            }
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            try {
                // In edit mode with only topView shown, a touch outside it focuses topView, puts
                // the caret at the end (0 for blank text) and shows the keyboard.
                if (isEditing()) {
                    if (bottomView.getVisibility() != View.VISIBLE) {
                        if (!AndroidUtils.isPointInView((int) ev.getRawX(), (int) ev.getRawY(),
                                topView)) {
                            topView.requestFocus();
                            String t = topView.getText().toString();
                            int pos = AndroidUtils.isBlank(t) ? 0 : t.length();
                            topView.setSelection(pos);
                            InputMethodManager imm = (InputMethodManager) getContext()
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(topView, 0);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Clears suppressFocusScroll unless an edit-mode scroller is still running. The listener gets
     * state 0 for moves under the touch slop, 1 while a finger is down and 2 otherwise; then
     * progress is recalculated on every scroll.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (isEditing()) {
            if (scroller == null || scroller.isFinished())
                suppressFocusScroll = false;
        } else {
            suppressFocusScroll = false;
        }
        super.onScrollChanged(l, t, oldl, oldt);

        if (scrollListener != null) {
            LogUtil.logError("EEE", "onScroll, fingerDown: " + fingerDown + ", oldY:" + oldt + ", Y:" + t);
            int type = fingerDown ? 1 : 2;
            if (Math.abs(t - oldt) < ViewDimens.getTouchSlop())
                type = 0;
            scrollListener.onScrollStateChanged(this, type);
            scrollListener.onScrolled(this, t - oldt);
        }

        updateScrollPosition();
    }

    /**
     * A width change triggers re-measurement only when both widths are known and a file is loaded;
     * any other size change resets offsetBase so the next show recomputes it. super gets the
     * content width, not the full width.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int realWidth = w - getPaddingLeft() - getPaddingRight();

        // re-layout the blocks when the content width changes
        if (realWidth != 0 && viewWidth != 0 && realWidth != viewWidth && blockManager != null) {
            onWidthChanged(realWidth);
        } else {
            offsetBase = 0;
        }

        super.onSizeChanged(realWidth, h, oldw, oldh);
    }

    /**
     * Consumed and ignored while saving. In view mode 0, or for a second pointer, normal scrolling
     * applies. Otherwise a swipe longer than the touch slop turns one page, and a downward swipe
     * goes back: a touch from 800 up to 500 is -300, so it moves forward.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (blockManager.isSaving())
            return true;
        if (interceptTouchListener != null) {
            if (interceptTouchListener.onTouchEvent(ev)) {
                return true;
            }
        }

        if (blockManager.getViewMode() == 0
                || ev.getActionIndex() != 0) {
            return super.onTouchEvent(ev);
        }

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchY = (int) ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_UP
                || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            if (Math.abs((int) ev.getY() - lastTouchY) > ViewDimens.getTouchSlop())
                scrollByPage((int) ev.getY() - lastTouchY > 0);
        }

        return true;
    }

    /**
     * Closes the manager and clears the cache, leaving the views as they are.
     */
    public void closeFile() {
        LogUtil.logError("EEE", "close file. ,scrollY:" + getScrollY());
        blockManager.close();
        layoutCache.reset();
        layoutCache.onPositionChanged(0);
    }

    @Override
    public void scrollTo(int x, int y) {
        LogUtil.logError("EEE", "call scroll to:" + y);
        super.scrollTo(x, y);
    }

    public void setContentChangeListenner(DataCallback contentChangeListener) {
        this.contentChangeListener = contentChangeListener;
    }

    /**
     * The mask gets the same background as the view, so it covers the cut line it lies over.
     */
    public void setLightMode(boolean light) {
        if (light) {
            setBackgroundColor(ResourceUtil.getColor2(R.color.black));
            selectionMask.setBackgroundColor(ResourceUtil.getColor2(R.color.black));
        } else {
            setBackground(ResourceUtil.getDrawable(R.drawable.cb_content_bg));
            selectionMask.setBackground(ResourceUtil.getDrawable(R.drawable.cb_content_bg));
        }

        if (light) {
            topView.setTextColor(ResourceUtil.getColor2(R.color.text_text_viewer_text_light_mode));
            bottomView.setTextColor(ResourceUtil.getColor2(R.color.text_text_viewer_text_light_mode));
        } else {
            topView.setTextColor(ResourceUtil.getColor2(R.color.text_text_viewer_text));
            bottomView.setTextColor(ResourceUtil.getColor2(R.color.text_text_viewer_text));
        }

        blockManager.setLightMode(light);
    }

    @Override
    public void setOnInterceptTouchListener(ScrollViewFastScrollerHelper.OnInterceptTouchListener onTouchListener) {
        interceptTouchListener = onTouchListener;
    }

    @Override
    public void setOnScrollListener(ScrollViewFastScrollerHelper.OnScrollListener onScrollListener) {
        scrollListener = onScrollListener;
    }

    public void setProgressChangeListener(ProgressListener listener) {
        progressListener = listener;
    }

    /**
     * Mode 0 hides the mask; any other mode recalculates the mask and the page distances. Setting
     * the current mode again, or calling with no manager, does nothing.
     */
    public void setViewMode(int mode) {
        if (blockManager == null)
            return;
        if (getViewMode() == mode) {
            return;
        }
        blockManager.setViewMode(mode);
        if (mode == 0) {
            selectionMask.setVisibility(View.GONE);
        } else {
            updateSelectionMask();
        }
    }

    /**
     * Builds a view with the same text size, 1.4 line spacing and width as the display views, so
     * its measurements match theirs.
     */
    public TextBlockView createTextView() {
        TextBlockView t = new TextBlockView(FooApp.context);
        t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, blockManager.getTextSize());
        t.setLineSpacing(0, 1.4f);
        android.view.ViewGroup.LayoutParams lp = new android.view.ViewGroup.LayoutParams(
                viewWidth, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        t.setLayoutParams(lp);
        return t;
    }

    /**
     * Enabling is refused (false) while the file is loading. The enabled flag set here is what
     * isEditing reads.
     */
    public boolean setTextEditable(boolean editable) {
        if (editable && blockManager.isLoading()) {
            return false;
        }

        topView.setEnabled(editable);
        topView.setFocusable(editable);
        topView.setFocusableInTouchMode(editable);
        bottomView.setEnabled(editable);
        bottomView.setFocusable(editable);
        bottomView.setFocusableInTouchMode(editable);
        return true;
    }

    /**
     * Each view's window token is tried separately and exceptions are ignored, so one failure does
     * not skip the other.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) FooApp.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null)
            return;
        try {
            imm.hideSoftInputFromWindow(topView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
        }
        try {
            imm.hideSoftInputFromWindow(bottomView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
        }
    }
}
