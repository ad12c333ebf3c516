/*
 * A selectable text view that selects whole words. Callers supply word ranges through setWordList,
 * and createRanges widens any character selection to the full words it touches. Touch checks treat
 * two points inside one word as the same character. Highlighting is drawn by a single
 * line-background span over the whole text, which paints each word's box line by line in a
 * word-part color, or in the selection color when the word is selected. splitWords is a separate
 * helper that tokenizes text on punctuation and whitespace.
 */
package com.galnono.android.galnono.ocr.ocrresult;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.style.LineBackgroundSpan;
import android.text.style.LineHeightSpan;
import android.util.AttributeSet;

import com.galnono.android.galnono.fvvideoplayer.R;

import java.util.ArrayList;
import java.util.List;

import app.util2.ResourceUtil;
import app.util2.ViewDimens;

public class WordSelectTextView extends SelectTextView {
    /**
     * A word's character span with an inclusive end: new WordRange(5, 3) covers offsets 5 to 7.
     */
    public static class WordRange {
        public int start, end;

        public WordRange(int st, int len) {
            start = st;
            end = start + len - 1;
        }
    }

    public class WordBackgroundSpan implements LineBackgroundSpan, LineHeightSpan {
        private final float highlightPadding = ViewDimens.dpToPx(8);

        @Override
        public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseline, int bottom, CharSequence text, int start, int end, int lineNumber) {

            Layout layout = getLayout();
            int lineCount = layout.getLineCount();


            // Every word is checked on every line drawn, so a word spanning several lines gets one
            // rectangle per line it touches.
            for (WordRange r : wordList) {
                int startLine = layout.getLineForOffset(r.start);
                int endLine = layout.getLineForOffset(r.end);

                if (startLine <= lineNumber && lineNumber <= endLine) {
                    int lb = left;
                    int rb = right;
                    if (startLine == lineNumber) {
                        // Only the first and last lines of a word are trimmed to its characters;
                        // lines in between fill from left to right.
                        lb = (int) layout.getPrimaryHorizontal(r.start);
                    }

                    if (endLine == lineNumber) {
                        // The right edge is the x of the character after the inclusive end,
                        // clamped so it never passes the line's right bound.
                        int pos = (int) layout.getPrimaryHorizontal(r.end + 1);
                        rb = pos < rb ? pos : rb;
                    }

                    int color = paint.getColor();
                    int wordColor = getWordPartColor(WordSelectTextView.this);
                    // Selection is tested at the word's first character only, which is enough
                    // because createRanges always selects whole words.
                    if (selection.isSelectedAt(r.start, true))
                        wordColor = SelectTextView.selectBgColor;
                    paint.setColor(wordColor);
                    // The box stops highlightPadding above the line bottom so stacked lines keep a
                    // gap, except on the text's last line, which fills to the bottom.
                    int bg_bottom = (int) (bottom - highlightPadding);
                    if (lineNumber == lineCount - 1) {
                        bg_bottom = bottom;
                    }
                    canvas.drawRect(lb, top, rb, bg_bottom, paint);
                    paint.setColor(color);
                }
            }
        }

        /**
         * Leaves line heights unchanged.
         */
        @Override
        public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight, Paint.FontMetricsInt fm) {

        }
    }

    public String text = null;
    public ArrayList<WordRange> wordList = null;
    private static final char[] WORD_SEPARATORS = {' ', '\t', '\r', '\n',

            // Special ASCII characters
            '!', '"', '#', '$', '%', '&', '\'', '(', ')', '*', '+', ',',
            '-', '_', '.', '/', ':', ';', '<', '=', '>', '?', '@',
            '[', ']', '\\', '^', '`', '{', '}', '|', '~',
    };

    /**
     * These two characters stay inside a word when neither neighbour is a separator, as in don't
     * or well-known.
     */
    private static final char[] INNER_WORD_CHARS = {'-', '\''};
    private int wordPartColor;
    private WordBackgroundSpan lineSpan = null;

    private boolean isInnerWordChar(char ch, char before, char after, char[] chars) {
        if (containsChar(before, WORD_SEPARATORS) || containsChar(after, WORD_SEPARATORS))
            return false;

        for (char ch2 : chars)
            if (ch == ch2)
                return true;
        return false;
    }

    private boolean containsChar(char ch, char[] chars) {
        for (char ch2 : chars)
            if (ch == ch2)
                return true;
        return false;
    }


    public WordSelectTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Linear search that returns -1 when no word contains the offset, such as for a space between
     * words.
     */
    private int findWordIndex(int charIndex) {
        for (int i = 0; i < wordList.size(); i++) {
            WordRange range = wordList.get(i);
            if (range.start <= charIndex && range.end >= charIndex) {
                return i;
            }
        }
        return -1;
    }


    private ArrayList pendingWords = new ArrayList();

    public List splitWords(String text) {
        if (text == null || WORD_SEPARATORS == null) {
            return null;
        }
        List splitWords = new ArrayList();

        // Split on separators; each separator becomes its own padded token
        StringBuilder currentWord = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Both ends of the text count as a space, so a hyphen or apostrophe at either end is
            // always split off.
            char prevChar = (i > 0) ? text.charAt(i - 1) : ' ';
            char nextChar = (i < text.length() - 1) ? text.charAt(i + 1) : ' ';
            if (containsChar(ch, WORD_SEPARATORS) && !isInnerWordChar(ch,
                    prevChar, nextChar, WordSelectTextView.INNER_WORD_CHARS)) {
                if (currentWord.length() > 0) {
                    splitWords.add(currentWord.toString());
                    currentWord.setLength(0);
                }
                // Each separator becomes its own token padded with two spaces on each side. For
                // example, "a-b,c" yields "a-b", "  ,  " and "c"; the hyphen stays because both
                // its neighbours are letters.
                splitWords.add("  " + ch + "  ");
            } else {
                currentWord.append(ch);
            }
        }
        if (currentWord.length() > 0) {
            splitWords.add(currentWord.toString());
            currentWord.setLength(0);
        }

        return splitWords;
    }

    @Override
    protected SpannableStringBuilder createSelectionText() {
        SpannableStringBuilder selectionText = new SpannableStringBuilder(sourceText);
        applyWordSpan(selectionText);
        return selectionText;
    }

    /**
     * Left empty because the word span added in createSelectionText draws all highlighting.
     */
    @Override
    protected void applySpans(SpannableStringBuilder selectionText, List ranges) {
        // no op
    }

    @Override
    protected List createRanges(int startChar, int endChar, boolean starts) {
        if (wordList == null) {
            return null;
        }

        List ranges = new ArrayList();
        for (WordRange range : wordList) {
            // Each word overlapping [startChar, endChar] is added whole: with words 0–4 and 6–9, a
            // drag over 3–7 selects both 0–4 and 6–9.
            int start = Math.max(startChar, range.start);
            int end = Math.min(endChar, range.end);
            if (start <= end) {
                ranges.add(new SelectRange(range.start, range.end, starts));
            }
        }
        return ranges;
    }

    @Override
    protected void initView() {
        super.initView();
        wordPartColor = ResourceUtil.getColor2(R.color.text_select_word_part_bg);
    }

    private void applyWordSpan(SpannableStringBuilder selectionText) {
        if (lineSpan == null)
            lineSpan = new WordBackgroundSpan();
        // One span instance is reused across rebuilds and covers the whole source text, so
        // drawBackground runs for every line.
        selectionText.setSpan(lineSpan, 0, sourceText.length(), 33);
    }

    static int getWordPartColor(WordSelectTextView tv) {
        return tv.wordPartColor;
    }

    @Override
    protected void selectWordAt(boolean b) {
    }


    /**
     * The list is stored as given, not copied; the span and the lookups read it directly on each
     * draw and touch.
     */
    public void setWordList(ArrayList<WordRange> wordList) {
        this.wordList = wordList;


    }

    @Override
    protected boolean isSameCharRange(float touchDownX, float touchDownY, float touchX, float touchY) {
        LineInfo line1 = lineAt(touchDownX, touchDownY);
        LineInfo line2 = lineAt(touchX, touchY);

        if (line1 != null && line2 != null) {
            if (line1.lineIndex != line2.lineIndex) {
                return false;
            }

            // Both characters are looked up in line1, which is valid because the line indices were
            // just found equal.
            line1.buildCharInfos();
            CharInfo pos1 = charAt(line1, touchDownX, touchDownY);
            CharInfo pos2 = charAt(line1, touchX, touchY);
            if (pos1 == null || pos2 == null) {
                return false;
            }

            if (pos1.index == pos2.index) {
                return true;
            }

            // in a same word, it is also considered as the same char
            int wordIndex1 = findWordIndex(pos1.index);
            int wordIndex2 = findWordIndex(pos2.index);
            return wordIndex1 == wordIndex2;
        }

        return false;
    }

    /**
     * Compares counts only and relies on whole-word selection; wordList must be set before this is
     * called.
     */
    @Override
    public boolean isAllSelected() {
        return selection.size() == wordList.size();
    }


    @Override
    protected int getClickTimeout() {
        return 0;
    }
}
