/*
 * An EditText subclass that shows a text and lets the user mark any number of character ranges by
 * tapping, double-tapping and dragging sideways, instead of using the platform's single text
 * selection. It can also switch to normal editing. showSelectableText stores the plain text in
 * sourceText, creates a SelectionState and displays a span-carrying copy of that text. Line
 * geometry is rebuilt into LineInfo objects by a 100 ms debounced task on the main handler.
 * Per-character boxes are built only when a line is first hit. dispatchTouchEvent turns gestures
 * into pending ranges through SelectionState.setRanges. On release, commit folds the pending
 * ranges into the committed list and reports the selected strings to the SelectionListener.
 */
package com.galnono.android.galnono.ocr.ocrresult;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.InputType;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.KeyListener;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;

import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.ShowWebClickListener;
import com.galnono.android.FooApp;
import com.galnono.android.AppSettings2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.UriUtils;
import app.util2.ViewDimens;

/**
 * In selectable mode, highlights are BackgroundColorSpans applied to the text. The EditText caret
 * and selection are used only while setEditable(true) is in effect.
 */
public class SelectTextView extends EditText {
    /**
     * Static, so the colour is resolved once when the class loads and is shared by every instance.
     * applySpans uses it for ranges whose selected flag is true.
     */
    protected static int selectBgColor = ResourceUtil.getColor2(R.color.text_select_word_select_bg);
    private int defaultTextSizeDip;
    /**
     * Distance of 10dp in pixels that a finger must travel before a move counts as either a
     * vertical scroll or a horizontal selection drag.
     */
    private static final int moveThresholdPx = ViewDimens.dpToPx(10);
    /**
     * A double tap marks the run of characters around the tapped one, stopping just short of the
     * nearest of these characters on either side.
     */
    private static final char[] wordDelimiters = new char[]{' ', ':', '/', '\\', '?', '[', ']', '(', ')', '=', '@'};



    /**
     * The plain text that highlight and link spans are laid onto, and that the word and link
     * searches scan. It stays null until showSelectableText, setEditable(false) or
     * resetSelectionState sets it.
     */
    protected String sourceText;
    private int textSizeDip;
    /**
     * When non-zero, this size wins over the stored preference in resetSelectionState.
     * setPresetDipTextSize only accepts values from 12 to 60.
     */
    private int presetTextSizeDip;
    /**
     * Rebuilt by updateLinesTask 100 ms after the last scheduleLinesUpdate call. While it is null,
     * lineAt finds nothing and touches select nothing.
     */
    private List<LineInfo> lines;
    protected SelectionState selection;
    /**
     * Vertical scroll of this view, from onScrollChanged. It is added to every touch y so that hit
     * tests run in layout coordinates.
     */
    private float scrollOffset;
    private SelectionListener listener;
    private boolean editable;
    /**
     * Captured in initView. setEditable(false) sets the key listener to null, and
     * setEditable(true) puts this one back so typing works again.
     */
    private KeyListener savedKeyListener;
    /**
     * When true, commit skips mergeRanges, so committed ranges stay in the order they were added
     * and may overlap.
     */
    private boolean inSelectOrder;
    private boolean autoSelect = true;
    /**
     * visibleHeight and scrollView drive auto-scrolling while dragging past the visible area.
     * Auto-scrolling is skipped while visibleHeight is 0.
     */
    private int visibleHeight;
    private ScrollView scrollView;
    /**
     * Volatile because setTouchEnabled may be called from another thread. When false, touches go
     * straight to the EditText.
     */
    private volatile boolean touchEnabled;

    private Runnable updateLinesTask;
    private Runnable saveTextSizeTask;

    /**
     * downX and downY are the current gesture's down point. The prev pair keeps the previous down
     * point, which the double-tap check compares against.
     */
    private float downX;
    private float downY;
    private float prevDownX;
    private float prevDownY;
    /**
     * anchorX/anchorY are the last point reached by a drag step, and pressX/pressY the last
     * single-tap point. setEditable(true) places the caret from them.
     */
    private float anchorX;
    private float anchorY;
    private float pressX;
    private float pressY;
    /**
     * -1 from ACTION_DOWN until the first drag step. After that it holds the end char index, so an
     * unchanged end char skips a redundant redraw.
     */
    private int lastCharIndex;
    private int lastLineIndex;
    private boolean isScrolling;
    private boolean isSelecting;
    /**
     * A tap must last under 300 ms. A second tap counts as a double tap when its release comes
     * within 400 ms of the previous single tap's release.
     */
    private long downTime;
    private long lastTapTime;
    /**
     * Set when a drag has left a pending range on screen that ACTION_UP must commit.
     */
    private boolean selectionChanged;
    /**
     * Becomes true from the second drag step of a gesture onward. It lets a drag that shrinks back
     * to one character restore that character's state.
     */
    private boolean hasExtended;
    /**
     * State of the tapped char before the single tap toggled it. The following double tap uses it
     * so the word ends up opposite to that original state.
     */
    private boolean wasSelectedAtDown;

    /**
     * Hit box of one character index, in layout coordinates.
     */
    protected class CharInfo {
        public RectF area;
        public int index;

        public CharInfo(RectF rectF, int index) {
            this.area = rectF;
            this.index = index;
        }
    }

    /**
     * One layout line: its bounds from Layout.getLineBounds and its first and last character
     * indices, both inclusive. Character boxes are filled lazily by buildCharInfos.
     */
    protected class LineInfo {
        public Rect bounds;
        public int startIndex;
        public int endIndex;
        public int lineIndex;
        public List<CharInfo> charInfos = new ArrayList();
        public LineInfo(Rect rect, int startIndex, int endIndex, int index) {
            this.bounds = rect;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.lineIndex = index;
        }



        /**
         * Each box runs horizontally from the char's own primary-horizontal offset to the next
         * char's, and the last char runs to the line's right edge. Vertically it spans the whole
         * line. For example, indices 0..3 give four boxes, the fourth ending at getLineRight.
         */
        public void buildCharInfos() {
            // Boxes are built once per LineInfo. After a relayout, createLineInfos makes fresh
            // LineInfo objects, so old boxes are never reused against the new layout.
            if (charInfos.size() <= 0) {
                Layout layout = getLayout();
                for (int i = startIndex; i <= endIndex; i++) {

                    RectF rectF = new RectF();
                    rectF.left = layout.getPrimaryHorizontal(i);
                    if (i < endIndex)
                        rectF.right = layout.getPrimaryHorizontal(i + 1);
                    else
                        rectF.right = layout.getLineRight(lineIndex);
                    rectF.top = bounds.top;
                    rectF.bottom = bounds.bottom;

                    charInfos.add(new CharInfo(rectF, i));
                    LogUtil.logDebug("SelectTextView", "######Char index " + i + ", bound " + rectF);
                }
            }
        }
    }

    /**
     * An inclusive index range plus a flag telling whether it adds to the selection (true) or
     * removes from it (false). It sorts by start, then by end.
     */
    protected class SelectRange implements Comparable{
        /**
         * The start index of the range (inclusive).
         */
        public int start;

        /**
         * The end index of the range (inclusive).
         */
        public int end;

        /**
         * Indicates whether this range is selected (true) or unselected (false).
         */
        public boolean selected;


        public SelectRange(int start, int end, boolean selected) {
            this.start = start;
            this.end = end;
            this.selected = selected;
        }

        /**
         * Compares this range with another range based on their start and end positions.
         *
         * @param other The other SelectRange to compare with.
         * @return An integer result:
         *         - Less than 0 if this range starts before the other, or starts at the same index but ends earlier.
         *         - 0 if both ranges have the same start and end indices.
         *         - Greater than 0 if this range starts after the other, or starts at the same index but ends later.
         */
        public int compareRange(SelectRange other) {
            // Example: (2,5) against (2,7) gives -1, (3,4) against (2,9) gives 1, and (2,5)
            // against (2,5) gives 0.
            if (start < other.start) {
                return -1;
            } else if (start == other.start && end < other.end) {
                return -1;
            } else if (start == other.start && end == other.end) {
                return 0;
            }  else {
                return 1;
            }
        }

        /**
         * Finds the first range in the given list that overlaps this range.
         *
         * @param list The ranges to search.
         * @return The first overlapping range, or null if none overlaps.
         */
        public SelectRange findOverlap(List<SelectRange> list) {
            // Returns the first match in list order, so when several ranges overlap, only the
            // earliest one is reported.
            for (SelectRange range : list) {
                if (overlaps(range)) {
                    return range;
                }
            }
            return null;
        }

        /**
         * Removes the overlapping portion of the specified SelectRange from this SelectRange.
         * The result is a list of SelectRange objects that represent the non-overlapping parts
         * of this SelectRange.
         *
         * @param other The SelectRange whose overlapping portion will be removed from this range.
         * @return A list of SelectRange objects representing non-overlapping parts.
         *         All ranges in the list will have the `selected` state marked as true.
         *         If there is no overlap, returns a list containing this range.
         */
        public List<SelectRange> subtract(SelectRange other) {
            List<SelectRange> ret = new ArrayList<>();
            // No overlap, return this range only
            if (!overlaps(other)) {
                // The range itself is returned, not a copy, so it keeps its own selected flag.
                ret.add(this);
                return ret;
            }

            // Add the part before the overlap, if any
            if (this.start < other.start) {
                // Example: this (2,9) minus other (4,6) gives (2,3) and (7,9). If other covers all
                // of this, the result is an empty list.
                ret.add(new SelectRange(this.start, other.start - 1, true));
            }

            // Add the part after the overlap, if any
            if (this.end > other.end) {
                ret.add(new SelectRange(other.end + 1, this.end, true));
            }

            return ret;
        }

        @Override
        public int compareTo(Object o) {
            SelectRange other = (SelectRange) o;
            return compareRange(other);
        }


        /**
         * Inclusive on both ends: (2,9) contains (2,9) and (4,6), but not (1,3).
         */
        public boolean contains(SelectRange other) {
            return other.start >= start && other.end <= end;
        }


        public boolean overlaps(SelectRange other) {
            // Ends are inclusive, so (2,5) and (5,8) overlap at 5. (2,4) and (5,8) do not; they
            // are only adjacent, which mergeRanges joins on its own.
            return Math.max(this.start, other.start) <= Math.min(this.end, other.end);
        }

    }

    /**
     * Holds the committed ranges and the pending ranges of the gesture in progress, plus the
     * span-carrying text shown on screen. Pending ranges are drawn by setRanges but join the
     * committed list only in commit.
     */
    public class SelectionState {

        private List<SelectRange> ranges = new ArrayList<>();


        private SpannableStringBuilder baseText = null; // text the highlight and link spans are applied to
        /**
         * Set by setRanges and cleared by commit once consumed. Each setRanges call replaces the
         * previous pending list, so successive drag steps never stack.
         */
        private List<SelectRange> pendingRanges = null;

        public SelectionState() {
            // Copies the current sourceText, so showSelectableText assigns sourceText before
            // building a new state.
            baseText = createSelectionText();

        }

        public int size() {
            return ranges.size();
        }

        /**
         * Get the selected text strings.
         * If no selection exists, return the whole text.
         *
         * @return List of selected text strings
         */
        public List<String> getSelectedStrings() {
            List<String> ret = new ArrayList<>();
            // Reads the text currently displayed. Each inclusive range becomes substring(start,
            // end + 1), so (2,4) yields three characters.
            String text = SelectTextView.this.getText().toString();
            if (ranges == null || ranges.size() == 0) { // If no selection, return full text
                ret.add(text);
                return ret;
            }
            for (int i=0; i<ranges.size(); i++) {
                SelectRange range = ranges.get(i);
                ret.add(text.substring(range.start, range.end + 1));
            }
            return ret;
        }


        /**
         * Check if the whole text is selected (single full-length range).
         *
         * @return true if whole text is selected, false otherwise
         */
        public boolean isWholeTextSelected() {
            if (ranges.size() == 1) {
                SelectRange range = ranges.get(0);
                // Example: with text length 10, a single range (0,9) has 9 == 10 - 1 and counts as
                // the whole text.
                if (range.end - range.start == sourceText.length() - 1) {
                    return true;
                }

            }
            return false;
        }

        /**
         * Check if a character at the given index is selected.
         *
         * @param index Character index
         * @return true if selected, false otherwise
         */
        public boolean isSelected(int index) {
            return isSelectedAt(index, false);
        }

        /**
         * Check if a character at the given index is selected.
         *
         * @param index Character index
         * @param pending Whether to include pending ranges
         * @return true if selected, false otherwise
         */
        public boolean isSelectedAt(int index, boolean pending) {
            // Committed ranges decide first. With pending included, the last pending range
            // covering the index overrides that answer. Example: committed (0,4) and pending
            // (2,3,false) give false for index 3 with pending true, and true without it.
            if (ranges == null)
                return false;

            boolean ret = false;
            for (SelectRange range : ranges) {
                if (range.start <= index && range.end >= index) {
                    ret = true;
                    break;
                }
            }

            if (pendingRanges != null && pending) {
                for (SelectRange range : pendingRanges) {
                    if (range.start <= index && range.end >= index)
                        ret = range.selected;
                }
            }

            return ret;
        }


        /**
         * Apply the highlight spans of the given ranges (if any) to the base text,
         * then mark the links in it.
         *
         * @return SpannableStringBuilder ready to be set to TextView
         */
        private SpannableStringBuilder buildText(List<SelectRange> selects) {
            try {

                // No selection ranges are given here, so existing spans are not cleared; only link
                // spans are added.
                if (selects == null) {
                    return baseText;
                }

                applySpans(baseText, selects);
                return baseText;
            } finally {
                // In finally so links are marked on both paths. This matters because applySpans
                // clears every span, link spans included, before adding highlights.
                applyLinkSpans(baseText);
            }
        }


        /**
         * Extend the given range to cover the merged selected ranges that overlap it.
         */
        private SelectRange extendRange(List<SelectRange> selects, SelectRange range) {
            // Merges the committed ranges, then grows the range over every merged range that
            // overlaps it. Because the merged list is sorted, growth carries forward. Example:
            // committed (0,3) and (8,12) with range (2,9) give (0,9), then (0,12).
            List<SelectRange> selectList = mergeRanges(selects);
            SelectRange ret = range;
            for (SelectRange selectRange : selectList) {
                if (selectRange.overlaps(ret)) {
                    int extendedStart = Math.min(selectRange.start, ret.start);
                    int extendedEnd = Math.max(selectRange.end, ret.end);
                    if (extendedStart == ret.start && extendedEnd == ret.end) {
                        continue;
                    }
                    ret = new SelectRange(extendedStart, extendedEnd, true);
                }
            }
            return ret;
        }

        private void applyLinkSpans(SpannableStringBuilder spannable) {
            try {
                // The "text_select_mark_link" setting, default true, turns link marking on or off.
                // URLs and their start offsets come from sourceText.
                if (sourceText != null && AppSettings2.getInstance().getBoolean("text_select_mark_link", true)) {
                    // Apply URL spans
                    String text = sourceText;
                    List<Integer> startList = new ArrayList<>();
                    List<String> urlList = UriUtils.extractUrls(text,startList);
                    LogUtil.logDebug("URL", "urlPattern match text: " + text);
                    for (int i=0; i<urlList.size(); i++) {
                        String url = urlList.get(i);
                        int start = startList.get(i);
                        LogUtil.logDebug("URL", "   got url: " + url);
                        // Drops one trailing ASCII or full-width closing parenthesis (or '|'), so
                        // the span and the opened URL both end before it.
                        url = url.replaceFirst("[\\)|\\）]$", "");
                        LogUtil.logDebug("URL", "   after replace: " + url);

                        ShowWebClickListener urlSpan = new ShowWebClickListener(url);
                        try {
                            // Each URL is tried on its own, so an offset that does not fit the
                            // text skips that link only.
                            spannable.setSpan(urlSpan, start, start + url.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Merge overlapping and adjacent SelectRange objects.
         *
         * @param selectList List of SelectRange to merge
         * @return Merged list, sorted by start index
         */
        private List<SelectRange> mergeRanges(List<SelectRange> selectList) {
            // Works on a sorted copy and joins ranges that overlap or touch: (0,3), (4,6) and
            // (9,10) become (0,6) and (9,10). Output ranges are all marked selected. get(0) needs
            // a non-empty list, and commit only calls this when ranges holds at least one entry.
            List<SelectRange> sortedRanges = new ArrayList<>();
            List<SelectRange> mergedRanges = new ArrayList<>();

            sortedRanges.addAll(selectList);

            Collections.sort(sortedRanges);
            int mergedStart = sortedRanges.get(0).start;
            int mergedEnd = sortedRanges.get(0).end;

            // Starting at i = 0 merges the first range into itself, which changes nothing.
            for (int i = 0; i < sortedRanges.size(); i++) {
                SelectRange currentRange = sortedRanges.get(i);
                if (currentRange.start <= mergedEnd + 1) {
                    mergedEnd = Math.max(mergedEnd, currentRange.end);
                } else {
                    mergedRanges.add(new SelectRange(mergedStart, mergedEnd, true));
                    mergedStart = currentRange.start;
                    mergedEnd = currentRange.end;
                }
            }
            mergedRanges.add(new SelectRange(mergedStart, mergedEnd, true));

            return mergedRanges;
        }
        /**
         * Remove the ranges of the list that lie completely inside the given range.
         */
        private List<SelectRange> removeOverlap(List<SelectRange> selects, SelectRange range) {
            // Only ranges lying wholly inside range are dropped. A partial overlap stays and is
            // folded in by the later mergeRanges call in commit, unless inSelectOrder is set.
            List<SelectRange> ret = new ArrayList<>();
            for (SelectRange selectRange : selects) {
                if (!range.contains(selectRange)) {
                    ret.add(selectRange);
                }
            }
            return ret;
        }

        /**
         * Folds the pending ranges into the committed list. Select-pending ranges are added (or,
         * with extendSelect, grown over overlapping selections). The list is then merged, and
         * unselect-pending ranges are cut out of it. The listener hears the result in the finally
         * block, even on the early return. Only the first pending entry is inspected, which fits
         * the one-element lists from createRanges.
         */
        public void commit(boolean extendSelect) {
            try {

                // With nothing committed, only a selecting pending list is taken over. An
                // unselecting one has nothing to cut from.
                if (ranges.size() == 0) {
                    if (pendingRanges != null && pendingRanges.size() > 0 && pendingRanges.get(0).selected) {
                        ranges.addAll(pendingRanges);
                        pendingRanges = null;
                    }
                    return;
                }

                if (pendingRanges != null && pendingRanges.size() > 0
                        && pendingRanges.get(0).selected) {
                    if (extendSelect) {
                        // Used by double-tap word selection: the word swallows overlapping
                        // committed selections, and the ranges now inside it are dropped before it
                        // is appended.
                        SelectRange range = extendRange(ranges, pendingRanges.get(0));
                        ranges = removeOverlap(ranges, range);
                        ranges.add(range);
                    } else
                        ranges.addAll(pendingRanges);
                    pendingRanges = null;
                }

                if (!inSelectOrder)
                    ranges = mergeRanges(ranges);

                // Example: committed (0,9) and pending (3,4,false) leave (0,2) and (5,9).
                if (pendingRanges != null && pendingRanges.size() > 0
                        && !pendingRanges.get(0).selected) {
                    ArrayList<SelectRange> unselectList = new ArrayList<>();

                    for (SelectRange range : ranges) {
                        SelectRange overlap = range.findOverlap(pendingRanges);
                        if (overlap == null) {
                            unselectList.add(range);
                            continue;
                        }
                        // Only the first pending range overlapping this committed range is
                        // subtracted. A committed range overlapped by none is kept as it is.
                        List<SelectRange> subRanges = range.subtract(overlap);
                        if (subRanges != null && subRanges.size() > 0) {
                            unselectList.addAll(subRanges);
                        }
                    }

                    pendingRanges = null;
                    ranges = unselectList;
                }
            } finally {
                if (listener != null) {
                    listener.onSelectionChanged2(getSelectedStrings());
                }
            }

        }

        /**
         * Called after editing ends, so later highlight and link spans land on the edited text
         * rather than the old copy.
         */
        public void refreshBaseText() {
            baseText = createSelectionText();
        }

        /**
         * Select all text.
         */
        public void selectAllText() {
            ranges.clear();
            // The local list shadows the field, which is why the field is reached through
            // this.ranges below. The single range covers indices 0 through length - 1.
            List<SelectRange> ranges = createRanges(0, getText().length() - 1, true);
            if (ranges == null || ranges.size() == 0) {
                return;
            }
            this.ranges.addAll(ranges);

            setText(buildText(this.ranges));

            if (listener != null) {
                listener.onSelectionChanged2(getSelectedStrings());
            }

        }

        /**
         * Goes through setRanges, so the range only becomes pending and is drawn; commit must
         * follow to keep it.
         */
        public void addRange(SelectRange range) {
            List<SelectRange> ranges = new ArrayList<>();
            ranges.add(range);
            setRanges(ranges);
        }

        public void setRanges(List<SelectRange> pendingRanges) {
            if (pendingRanges == null && pendingRanges.size() == 0) {
                return;
            }

            // The display shows committed plus pending ranges, in that order, while the committed
            // list itself stays untouched until commit.
            List<SelectRange> selects = new ArrayList<>(ranges);
            if (pendingRanges != null){
                selects.addAll(pendingRanges);
                this.pendingRanges = pendingRanges;
            }

            setText(buildText(selects));

        }

        public void clearRanges() {
            ranges.clear();

            // An empty list makes applySpans strip every highlight, after which buildText re-marks
            // the links.
            setText(buildText(ranges));

            if (listener != null) {
                listener.onSelectionChanged2(getSelectedStrings());
            }
        }



    }

    /**
     * Walks forward over the zero-width chars that follow the given char and returns
     * the last char before the next visible one (or the given char itself).
     */
    private CharInfo nextVisibleChar(LineInfo lineInfo, CharInfo charInfo) {
        // Example: boxes a (wide), b (zero width), c (zero width), d (wide). Starting from a, this
        // returns c, so a tap or drag ending on a also covers the invisible chars glued to it.
        try {
            int index = 0;
            if (lineInfo.charInfos != null) {
                index = lineInfo.charInfos.indexOf(charInfo);
            }
            if (index < lineInfo.charInfos.size() - 1) {
                CharInfo nextChar;
                for (int i = index + 1; i < lineInfo.charInfos.size(); i++) {
                    nextChar = lineInfo.charInfos.get(i);
                    if (nextChar.area.width() > 0.0f) {
                        return charInfo;
                    }
                    charInfo = nextChar;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return charInfo;
    }

    private boolean openLinkAt(int index) {
        // getSpans(index, index) finds link spans covering the index. The callback is posted to
        // the main handler, so it runs after the current touch handling finishes.
        ShowWebClickListener[] urlSpans = getText().getSpans(index, index, ShowWebClickListener.class);
        if (urlSpans != null && urlSpans.length > 0) {
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onLinkClick(urlSpans[0].getURL());
                }
            });
            // Returning true makes the tap open the link instead of toggling the character's
            // selection.
            return true;
        }
        return false;
    }

    /**
     * onTextChanged2 fires on every text change, including the setText calls that redraw
     * highlights. onSelectionChanged2 receives the selected strings, or the whole text when
     * nothing is selected. onLinkClick receives the URL of a tapped link.
     */
    public interface SelectionListener {
        void onTextChanged2(String text);

        void onSelectionChanged2(List<String> list);

        void onLinkClick(String url);
    }

    public SelectTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.defaultTextSizeDip = 36;
        this.sourceText = null;
        this.textSizeDip = 36;
        this.presetTextSizeDip = 0;
        this.lines = null;
        this.selection = null;
        this.scrollOffset = 0.0f;
        this.listener = null;
        this.editable = false;
        this.savedKeyListener = null;
        this.inSelectOrder = false;
        this.visibleHeight = 0;
        this.scrollView = null;
        this.touchEnabled = true;
        // Rebuilds lines from the current layout. It only runs through scheduleLinesUpdate.
        this.updateLinesTask = new Runnable() {
            @Override
            public void run() {
                lines = createLineInfos();
            }
        };
        // Persists the size under "text_select_size". setDipTextSize posts it with a delay, so a
        // burst of size changes writes the preference once.
        this.saveTextSizeTask = new Runnable() {
            @Override
            public void run() {
                AppSettings2.getInstance().setIntPref("text_select_size", textSizeDip);
            }
        };

        this.downX = 0.0f;
        this.downY = 0.0f;
        this.prevDownX = 0.0f;
        this.prevDownY = 0.0f;
        this.anchorX = 0.0f;
        this.anchorY = 0.0f;
        this.pressX = 0.0f;
        this.pressY = 0.0f;
        this.lastCharIndex = 0;
        this.lastLineIndex = 0;
        this.isScrolling = false;
        this.isSelecting = false;
        this.downTime = 0L;
        this.lastTapTime = 0L;
        this.selectionChanged = false;
        this.hasExtended = false;
        this.wasSelectedAtDown = false;

        initView();
    }


    /**
     * Returns an empty list while no layout exists. Indices come from Layout and are stored
     * inclusive, so a line that getLineEnd reports as 0..5 is stored as 0..4, keeping any trailing
     * newline of that line.
     */
    private List<LineInfo> createLineInfos() {
        List<LineInfo> ls = new ArrayList<>();
        Layout layout = getLayout();
        if (layout != null) {
            int lineCount = layout.getLineCount();
            for (int j = 0; j < lineCount; j++) {
                // get bounding box of each line
                Rect r = new Rect();
                layout.getLineBounds(j, r);

                LogUtil.logDebug("SelectTextView", "#########createLineInfo " + j  + ", bound " + r);

                // get char index in each line
                int start = layout.getLineStart(j);
                int end;

                if (j == lineCount - 1) { // For the last line, the end is the end of the text
                    // The last line ends at the text length, so after the decrement its last index
                    // is length - 1.
                    end = getText().length();
                } else {
                    end = layout.getLineEnd(j);
                }
                end--; // because the end is exclusive



                ls.add(new LineInfo(r, start, end, j));

            }
        }
        return ls;
    }

    /**
     * Example: in "foo bar:baz", index 5 gives wordStart 4 (after the space) and wordEnd 6 (before
     * the colon), so the word is "bar".
     */
    private int wordEnd(int charIndex) {
        return findDelimiterAfter(charIndex, wordDelimiters);
    }

    private int wordStart(int charIndex) {
        return findDelimiterBefore(charIndex, wordDelimiters);
    }

    public void showSelectable(String text) {
        showSelectableText(text, false);
    }

    /**
     * The plain path only sets the text, leaving sourceText and the selection state as they were.
     * Otherwise the old highlights are cleared first, then the new text is stored before the
     * SelectionState that copies it is built.
     */
    public void showSelectableText(String text, boolean plain) {
        if (plain) {
            setText(text);
            return;
        }

        clearSelection();
        sourceText = text;
        scheduleLinesUpdate();

        selection = new SelectionState();
        setText(selection.buildText(null));
    }

    public void resetTextSize() {
        applyTextSize(true);
    }

    public void applyTextSize(boolean reCal) {
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeDip);
        if (reCal) {
            scheduleLinesUpdate();
        }
    }

    /**
     * In editable mode, resetting the text drops the EditText selection, and the caret returns to
     * where it stood before selectAll. Any exception is swallowed, so clearing never fails the
     * caller.
     */
    public void clearSelection() {
        try {
            if (editable) {
                String s = getEditableText().toString();
                setText(s);
                super.setSelection(savedSelectionStart);
            } else if (selection != null) {
                selection.clearRanges();
            }
        } catch (Exception ignored) {
        }
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            if (editable || !touchEnabled) {
                return super.dispatchTouchEvent(ev);
            }

            float x = ev.getX();
            float y = ev.getY() + scrollOffset;
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                // The old down point moves into prev before being replaced, so a double tap can
                // test that both downs hit the same character.
                prevDownX = downX;
                prevDownY = downY;
                downX = x;
                downY = y;
                isScrolling = false;
                isSelecting = false;
                selectionChanged = false;
                hasExtended = false;
                lastCharIndex = -1;
                downTime = System.currentTimeMillis();

                super.dispatchTouchEvent(ev);
                return true;

            }

            if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {

                long upTime = System.currentTimeMillis();
                // A tap is a release under 300 ms after down, on the same character as the down.
                // It is a double tap if it comes under 400 ms after the last single tap and on
                // that tap's character. Otherwise, if no scroll happened, it is a single tap.
                if (upTime - downTime < 300 && isSameCharRange(downX, downY, x, y)) {
                    if (upTime - lastTapTime < 400 && isSameCharRange(downX, downY, prevDownX, prevDownY)) {
                        selectWordAt(wasSelectedAtDown);
                    } else if (!isScrolling) {
                        selectSegmentAtDown();
                        lastTapTime = upTime;
                    }
                }

                // Commits the pending range left by a drag. Taps commit on their own inside
                // selectSegmentAtDown and selectWordAt.
                if (selectionChanged) {
                    selection.commit(false);
                    selectionChanged = false;
                }
                // Hands interception back to the grandparent, which the move branch blocked once a
                // drag turned into selection.
                getParent().getParent().requestDisallowInterceptTouchEvent(false);


                super.dispatchTouchEvent(ev);
                return true;
            }

            if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                // Vertical movement past the threshold that beats horizontal movement marks the
                // gesture as a scroll for good. This check is skipped once selecting has begun.
                if (!isSelecting && Math.abs(y - downY) > moveThresholdPx) {
                    if (Math.abs(x - downX) < Math.abs(y - downY))
                        isScrolling = true;
                }

                // Horizontal movement past the threshold that beats vertical movement starts
                // selection, unless a scroll was already detected.
                if (!isScrolling && Math.abs(x - downX) > moveThresholdPx && Math.abs(x - downX) > Math.abs(y - downY)) {
                    isSelecting = true;

                    // Start selection with starting point of the range.
                    getParent().getParent().requestDisallowInterceptTouchEvent(true);
                }

                if (!isSelecting || isScrolling) {
                    return super.dispatchTouchEvent(ev);
                }

                LineInfo currentLine = lineAt(downX, downY);
                LineInfo targetLine = lineAt(x, y);
                if (currentLine != null && visibleHeight > 0) {
                    // Finger below the visible area and not on the last line: x is clamped into
                    // the layout. If no line is under the finger, the middle of the line after the
                    // last one reached is used. The scroll view then moves so that line's bottom
                    // meets the visible bottom.
                    if (y > scrollView.getScrollY() + visibleHeight
                            && lastLineIndex < lines.size() - 1) {
                        // x is clamped to the layout width (the lines' exclusive right) so that lineAt can
                        // still find a line.
                        if (x < 0)
                            x = 0;
                        if (x > getLayout().getWidth() - 1)
                            x = getLayout().getWidth() - 1;
                        if (targetLine == null) {
                            LineInfo nextLine = lines.get(lastLineIndex + 1);
                            y = (nextLine.bounds.top + nextLine.bounds.bottom) / 2;
                            targetLine = lineAt(x, y);
                        }
                        scrollView.scrollBy(0, targetLine.bounds.bottom - scrollView.getScrollY() - visibleHeight);
                    } else if (y < scrollView.getScrollY() && lastLineIndex > 0) {
                        if (x < 0)
                            x = 0;
                        if (x > getLayout().getWidth() - 1)
                            x = getLayout().getWidth() - 1;
                        if (targetLine == null) {
                            LineInfo preLine = lines.get(lastLineIndex - 1);
                            y = (preLine.bounds.top + preLine.bounds.bottom) / 2;
                            targetLine = lineAt(x, y);
                        }
                        scrollView.scrollBy(0, targetLine.bounds.top - scrollView.getScrollY());
                    }
                }
                if (currentLine == null || targetLine == null) {
                    return true;
                }

                currentLine.buildCharInfos();
                targetLine.buildCharInfos();

                // The drag start must hit a char exactly. The end may also fall right of a line's
                // text and still take that row's last char.
                CharInfo selectedRangeBeginChar = this.charAt(currentLine, downX, downY);
                CharInfo selectedRangeEndChar = this.charAtOrNearest(targetLine, x, y, true);

                if (selectedRangeBeginChar == null || selectedRangeEndChar == null) {
                    return true;
                }

                // Moving within the same end char changes nothing, so no redraw is done.
                if (lastCharIndex == selectedRangeEndChar.index) {
                    return true;
                }


                int rangeStart;
                int rangeEnd;
                // A leftward drag swaps the ends. Whichever end is on the right is extended over
                // following zero-width chars.
                if (selectedRangeBeginChar.index > selectedRangeEndChar.index) {
                    rangeStart = selectedRangeEndChar.index;
                    rangeEnd = nextVisibleChar(currentLine, selectedRangeBeginChar).index;
                } else {
                    rangeStart = selectedRangeBeginChar.index;
                    rangeEnd = nextVisibleChar(targetLine, selectedRangeEndChar).index;
                }

                // The whole range takes the opposite of the start char's committed state, so
                // dragging from a plain char selects and dragging from a selected char unselects.
                // Example: start at unselected 4, drag to 7, and the pending range is (4,7,true).
                boolean wasSelected = selection.isSelected(selectedRangeBeginChar.index);
                // After the first step, a drag that shrinks back to one char (rangeEnd -
                // rangeStart < 1) gives that char its committed state again, undoing the earlier
                // toggle.
                if (rangeEnd - rangeStart < 1 && hasExtended) {
                    List<SelectRange> selects = createRanges(rangeStart, rangeEnd, wasSelected);
                    selection.setRanges(selects);
                } else {
                    List<SelectRange> selects = createRanges(rangeStart, rangeEnd, !wasSelected);
                    selection.setRanges(selects);
                }

                if (lastCharIndex >= 0) {
                    // not the first time
                    hasExtended = true;
                }
                selectionChanged = true;
                anchorX = x;
                anchorY = y;
                lastCharIndex = selectedRangeEndChar.index;
                lastLineIndex = targetLine.lineIndex;

                return true;
            }

            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Always a one-element list, which commit relies on when it inspects only the first pending
     * range.
     */
    protected List<SelectRange> createRanges(int start, int end, boolean selected) {
        List<SelectRange> selects = new ArrayList<>();
        selects.add(new SelectRange(start, end, selected));
        return selects;
    }

    /**
     * Returns null before any sourceText is set.
     */
    protected SpannableStringBuilder createSelectionText() {
        if (sourceText == null) {
            return null;
        }
        return new SpannableStringBuilder(sourceText);
    }
    protected void initView() {
        // The key listener is saved here, after setup, because setEditable(false) will null it.
        setInputType(getInputType() | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        this.savedKeyListener = getKeyListener();
    }


    public int getDipTextSize() {
        return this.textSizeDip;
    }






    /**
     * Before any SelectionState exists, the whole displayed text is returned as a single entry.
     */
    public List<String> getSelectionString() {
        if (this.selection != null)
            return this.selection.getSelectedStrings();
        List<String> rst = new ArrayList<>();
        rst.add(getText().toString());
        return rst;
    }

    /**
     * Caret position recorded by selectAll in editable mode. clearSelection puts the caret back
     * there.
     */
    private int savedSelectionStart = 0;


    @Override
    public void selectAll() {
        if (editable) {
            savedSelectionStart = super.getSelectionStart();
            super.selectAll();
        } else if (selection != null) {
            selection.selectAllText();
        }
    }




    protected void applySpans(SpannableStringBuilder spannableStringBuilder, List<SelectRange> ranges) {

        // clearSpans removes every span, links included, which is why buildText re-adds link spans
        // afterwards.
        spannableStringBuilder.clearSpans();

        for (SelectRange range : ranges) {
            BackgroundColorSpan bgSpan;

            if (range.selected)
                bgSpan = new BackgroundColorSpan(selectBgColor);
            else
                bgSpan = new BackgroundColorSpan(Color.TRANSPARENT);
            try {
                // Inclusive end becomes exclusive with +1. A range that does not fit the text is
                // skipped silently.
                spannableStringBuilder.setSpan(bgSpan, range.start, range.end + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
            }
        }
    }

    public void setDefaultTextSizeDip(int size) {
        this.defaultTextSizeDip = size;
    }

    public void setDipTextSize(int size) {
        // Sizes outside 12..60 are ignored. Saving is debounced 100 ms, and line geometry is
        // rebuilt because the layout changes.
        if (size <= 60 && size >= 12) {
            this.textSizeDip = size;
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) size);
            FooApp.mainHandler.removeCallbacks(this.saveTextSizeTask);
            FooApp.mainHandler.postDelayed(this.saveTextSizeTask, 100L);
            scheduleLinesUpdate();
        }
    }

    public void setEditable(boolean enable) {
        this.editable = enable;
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Leaving edit mode: focus and key input are removed, and the edited text becomes
        // sourceText with a fresh base copy so later spans match it. The keyboard is hidden.
        if (!enable) {
            setFocusable(false);
            setFocusableInTouchMode(false);
            setKeyListener(null);
            this.sourceText = getEditableText().toString();
            scheduleLinesUpdate();
            if (this.selection != null) {
                selection.refreshBaseText();
            }
            inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
            return;
        }
        float scrollOffset1 = this.scrollOffset;
        if (this.savedKeyListener != null) {
            setKeyListener(this.savedKeyListener);
        }
        setFocusable(true);
        setFocusableInTouchMode(true);
        this.selection.clearRanges();
        requestFocus();

        int start = 0;
        // The caret goes to the char under the last drag end, else the last tap. Example: anchorX
        // 0 with pressX 120 gives x = 120.
        float x = this.anchorX > 0.0f ? this.anchorX : this.pressX;
        float y = this.anchorY > 0.0f ? this.anchorY : this.pressY;
        if (!(x <= 0.0f || y <= 0.0f)) {
            LineInfo currentLine = lineAt(x, y);
            if (currentLine != null) {
                currentLine.buildCharInfos();
                CharInfo charAt = charAt(currentLine, x, y);
                if (charAt != null) {
                    start = charAt.index;
                }
            }
        } else {
            // With no recorded point, the caret goes to the start of the line at the top of the
            // visible area.
            LineInfo currentLine = lineAt(0.0f, scrollOffset1);
            if (currentLine != null) {
                start = currentLine.startIndex;
            }
        }

        setSelection(start);
        inputMethodManager.showSoftInput(this, 0);
    }

    protected int findDelimiterBefore(int charIndex, char[] charArr) {
        // Scans left from the char before charIndex and returns the index just after the nearest
        // delimiter, or 0. The char at charIndex is not checked, so tapping the space in "foo bar"
        // gives 0.
        int pos = charIndex - 1;
        boolean found = false;
        while (pos >= 0) {
            char charAt = this.sourceText.charAt(pos);
            for (char delimiter : charArr) {
                if (delimiter == charAt) {
                    found = true;
                }
            }
            if (found) {
                break;
            }
            pos--;
        }
        return found ? pos + 1 : 0;
    }



    protected int findDelimiterAfter(int charIndex, char[] charArr) {
        // Scans right from charIndex + 1 and returns the index just before the next delimiter, or
        // the last index. For the space in "foo bar" this gives 6.
        int pos = charIndex + 1;
        boolean found = false;
        while (pos < sourceText.length()) {
            char charAt = sourceText.charAt(pos);
            for (char delimiter : charArr) {
                if (delimiter == charAt) {
                    found = true;
                }
            }
            if (found) {
                break;
            }
            pos++;
        }
        return found ? pos - 1 : sourceText.length() - 1;
    }

    /** Recorded for TextResultDialog, which turns it off on each show; nothing here selects on its own yet. */
    public void setAutoSelect(boolean autoSelect) {
        this.autoSelect = autoSelect;
    }

    public void setInSelectOrder(boolean inSelectOrder) {
        this.inSelectOrder = inSelectOrder;
    }

    protected CharInfo charAt(LineInfo lineInfo, float x, float y) {
        return charAtOrNearest(lineInfo, x, y, false);
    }


    /**
     * Returns the char whose box contains the point. Failing that, when exactLine is true, it
     * returns the last char in the line whose box ends at or left of x on the same row. Example:
     * right edges 10, 20, 30 with x = 45 pick the third char.
     */
    protected CharInfo charAtOrNearest(LineInfo lineInfo, float x, float y, boolean exactLine) {
        List<CharInfo> infos = lineInfo.charInfos;
        if (infos == null) {
            return null;
        }
        CharInfo candidate = null;
        for (CharInfo info : infos) {
            RectF r = info.area;
            if (r != null && r.contains(x, y)) {
                return info;
            }
        }

        // otherwise fall back to the last char on the same row that ends left of the point
        if (exactLine) {
            for (CharInfo info : lineInfo.charInfos) {
                RectF r = info.area;
                if (r != null && r.right <= x && r.top <= y && r.bottom >= y) {
                    candidate = info;
                }
            }
        }
        return candidate;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        LogUtil.logDebug("SelectTextView", "onLayout is called.");
        // Geometry is rebuilt after every layout pass once text has been shown, since sizes and
        // wrapping may change.
        if (sourceText != null)
            scheduleLinesUpdate();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        LogUtil.logDebug("SelectTextView", "###########SelectTextView onScrollChanged " + l + ", " + t);
        // Kept so touch y can be shifted into layout coordinates. Lines are rescheduled for
        // rebuilding as well.
        this.scrollOffset = (float) t;
        scheduleLinesUpdate();
    }

    @Override

    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // Only reported in editable mode. A bare caret (end - start < 1) reports the whole text,
        // for example start = end = 5.
        if (this.editable && this.listener != null) {

            int start = super.getSelectionStart();
            int end = super.getSelectionEnd();
            String text = getEditableText().toString();
            if (end - start < 1) {
                // no selection
                start = 0;
                end = text.length();
            }
            text = text.substring(start, end);
            List<String> texts = new ArrayList<>();
            texts.add(text);
            this.listener.onSelectionChanged2(texts);
        }
    }


    @Override
    protected void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        super.onTextChanged(charSequence, start, before, count);
        if (this.listener != null) {
            this.listener.onTextChanged2(charSequence.toString());
        }
    }


    protected LineInfo lineAt(float downX, float downY) {
        if (this.lines == null) {
            return null;
        }

        for (LineInfo lineInfo : this.lines) {
            // Coordinates are truncated to int, and Rect.contains excludes the right and bottom
            // edges, which is why dragging clamps x to width - 1.
            if (lineInfo.bounds.contains((int) downX, (int) downY)) {
                return lineInfo;
            }
        }
        return null;
    }


    public void setOnChangeListener(SelectionListener selectionListener) {
        this.listener = selectionListener;
    }

    public void setPresetDipTextSize(int size) {
        if (size <= 60 && size >= 12) {
            this.presetTextSizeDip = size;
        }
    }

    public void setScrollview(ScrollView scrollView) {
        this.scrollView = scrollView;
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    public void setVisibleHeight(int height) {
        this.visibleHeight = height;
    }

    /**
     * True only when both points lie on the same line and hit the same char box exactly.
     */
    protected boolean isSameCharRange(float x1, float y1, float x2, float y2) {
        LineInfo lineInfo = lineAt(x1, y1);
        LineInfo lineInfo2 = lineAt(x2, y2);
        if (lineInfo == null || lineInfo2 == null || lineInfo.lineIndex != lineInfo2.lineIndex) {
            return false;
        }
        lineInfo.buildCharInfos();
        CharInfo charAt = charAt(lineInfo, x1, y1);
        CharInfo charAt2 = charAt(lineInfo, x2, y2);
        if (charAt == null || charAt2 == null || charAt.index != charAt2.index) {
            return false;
        }
        return true;
    }

    public boolean isAllSelected() {
        if (editable) {
            int start = getSelectionStart();
            int end = getSelectionEnd();
            // In editable mode, everything counts as selected when the EditText selection runs
            // from 0 to the text length.
            return start == 0 && end == getEditableText().toString().length();
        } else if (selection != null) {
            return selection.isWholeTextSelected();
        }
        return false;
    }

    /**
     * Single tap: a link under the char is opened instead. Otherwise the char (plus trailing
     * zero-width chars) is toggled and committed at once, and the tap point is kept for
     * setEditable.
     */
    protected void selectSegmentAtDown() {
        LineInfo lineInfo = lineAt(this.downX, this.downY);
        if (lineInfo != null) {
            lineInfo.buildCharInfos();
            CharInfo charInfo = charAt(lineInfo, this.downX, this.downY);
            if (charInfo != null && !openLinkAt(charInfo.index)) {
                // Recorded before toggling so a following double tap knows the char's original
                // state.
                wasSelectedAtDown = selection.isSelected(charInfo.index);
                List<SelectRange> ls = createRanges(charInfo.index, nextVisibleChar(lineInfo, charInfo).index, !wasSelectedAtDown);
                if (ls != null && ls.size() != 0) {
                    this.selection.setRanges(ls);
                    selectionChanged = true;
                    pressX = downX;
                    pressY = downY;
                    selection.commit(false);
                    selectionChanged = false;
                }
            }
        }
    }

    /**
     * The first tap already toggled one char, so the word takes the opposite of the state from
     * before that tap. Extension through commit(true) only applies when selecting.
     */
    protected void selectWordAt(boolean wasSelected) {
        LineInfo lineInfo = lineAt(this.downX, this.downY);
        if (lineInfo != null) {
            lineInfo.buildCharInfos();
            CharInfo charInfo = charAt(lineInfo, this.downX, this.downY);
            if (charInfo != null) {
                int wordStart = wordStart(charInfo.index);
                int wordEnd = wordEnd(charInfo.index);
                this.selection.addRange(new SelectRange(wordStart, wordEnd, !wasSelected));
                this.selection.commit(true);
                selectionChanged = false;
            }
        }
    }

    protected int getClickTimeout() {
        return 180;
    }

    public void resetSelectionState() {
        // Takes the displayed text as the new source before leaving edit mode, which rebuilds the
        // base text.
        this.sourceText = getText().toString();
        setEditable(false);

        // Size comes from the stored preference, falling back to defaultTextSizeDip; a non-zero
        // preset overrides both.
        this.textSizeDip = AppSettings2.getInstance().getIntPref("text_select_size", this.defaultTextSizeDip);
        if (this.presetTextSizeDip != 0) {
            this.textSizeDip = this.presetTextSizeDip;
        }
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) this.textSizeDip);
        scrollTo(0, 0);
        // Forgetting the tap and drag points makes the next setEditable(true) place the caret at
        // the top visible line.
        this.anchorX = 0.0f;
        this.anchorY = 0.0f;
        this.pressX = 0.0f;
        this.pressY = 0.0f;
        this.lastCharIndex = 0;
    }

    public void scheduleLinesUpdate() {
        // Removing before posting debounces the rebuild: a burst of layout or scroll events
        // rebuilds lines once, 100 ms after the last one.
        FooApp.mainHandler.removeCallbacks(this.updateLinesTask);
        FooApp.mainHandler.postDelayed(this.updateLinesTask, 100L);
    }

}
