/*
 * Joins OCR text lines that belong to the same paragraph, using each line's bounding rectangle to
 * decide whether a line break should stay. Lines and rectangles are paired by index. Any failed
 * check or exception returns the input text unchanged.
 */
package app.util2;

import android.graphics.Rect;

import com.galnono.android.FooApp;

import java.util.List;

public abstract class OcrUtils {

    private static final int maxWidthDiff = ViewDimens.dpToPx(20);

    public static String mergeLines(int width, List rects, String text, String split) {
        try {
            if (rects == null || AndroidUtils.isBlank(text)) {
                return text;
            }

            // The width argument is compared with four-fifths of the display height; below that,
            // nothing is merged.
            if (width < DisplayUtil.getDisplayInfo(FooApp.context).height * 4 / 5) {
                LogUtil.logError("OCRUtils", "line width not reach the limit");
                return text;
            }


            // Consecutive line breaks collapse, so blank lines never appear in textLines.
            final String[] textLines = text.split("[\\r\\n]+");
            if (rects.size() != textLines.length || rects.size() < 2) {
                LogUtil.logError("OCRUtils", "can not merge lines");
                return text;
            }
            int index = 0;
            Rect prevRect = null;
            String finalText = "";
            int prevSplit = 0;
            int prevHeight = 0;
            while (index < rects.size()) {
                LogUtil.logError("OCRUtils", "#####@@@@@@@@@@@ " + rects.get(index));
                Rect r = (Rect) rects.get(index);
                int height = r.height();

                boolean newLine = false;
                int emptyLine = prevSplit;
                if (prevRect != null) {
                    emptyLine = r.top - prevRect.bottom;

                    // A negative gap means the boxes overlap. The break is kept and the previous
                    // gap is reused.
                    if (emptyLine < 0) {
                        emptyLine = prevSplit;
                        newLine = true;
                    }

                    // A width change of more than 20 dp keeps the break, except when there are
                    // only two lines or on the last line.
                    if (Math.abs(r.width() - prevRect.width()) > maxWidthDiff) {
                        if (rects.size() > 2 && index != rects.size() - 1) {
                            newLine = true;
                        }
                    }
                }

                // Merges when the heights differ by at most 20 px, the gap grew by at most 20 over
                // the previous one, the gap is at most 4/3 of the height, and the top is at least
                // one height from zero. Example: height 30 and gap 10 give 10 ≤ 40, so the lines
                // are merged.
                if (prevRect != null && !newLine && Math.abs(height - prevHeight) <= 20
                        && (prevSplit <= 0 || emptyLine - prevSplit <= 20)
                        && emptyLine <= height * 4 / 3
                        && Math.abs(r.top) >= height
                ) {

                    finalText += split;
                    // With a blank separator, a space is added unless both joined characters are
                    // CJK.
                    if (AndroidUtils.isBlank(split)) {

                        char nextC = textLines[index].charAt(0);

                        char c = finalText.charAt(finalText.length() - 1);
                        if (!LanguageDetector.isCjkChar(c) || !LanguageDetector.isCjkChar(nextC)) {
                            finalText += " ";
                        }
                    }
                } else {
                    if (index != 0) {
                        finalText += "\n";
                    }
                }

                prevHeight = height;
                finalText += textLines[index];
                prevRect = r;
                prevSplit = emptyLine;
                index++;
            }

            return finalText;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }
}
