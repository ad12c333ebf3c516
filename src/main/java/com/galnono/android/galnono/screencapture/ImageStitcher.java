/*
 * Builds a tall scrolling screenshot as an array of per-row colour sums and works out how much
 * each new capture overlaps what has been collected. stitch reduces a bitmap to row sums and finds
 * the rows that stay put at the top and bottom across captures, called header and tail, and strips
 * them. It then slides the new rows along the bottom of baseSums to find the overlap. mergeResult
 * appends a result's rows past that overlap to baseSums, and reset clears the collected rows.
 * Apart from the first call, stitch changes baseSums only to strip a header or tail, and two row
 * sums within 4000 of each other count as equal.
 */
package com.galnono.android.galnono.screencapture;

import android.graphics.Bitmap;

import app.util2.FileLogger;
import app.util2.LogUtil;
import app.util2.ViewDimens;

public class ImageStitcher {
    /**
     * Smallest header or tail height in pixels that detection or setHeaderTailHeight accepts; a
     * height must be strictly greater than this.
     */
    private static final int minLength = ViewDimens.dpToPx(20);


    /**
     * Rows that stay put at the top of each capture. While they are held, they are left out of
     * baseSums and cut from each new capture's rows.
     */
    private int[] header = null;
    /**
     * Row sums of the bitmap given to setBaseBitmap. When no header is stored, stitch uses them in
     * place of baseSums as the reference for finding one.
     */
    private int[] lastSums = null;
    /**
     * Row sums of everything stitched so far, minus any header and tail currently held.
     */
    private int[] baseSums = null;
    private int[] tail = null;
    private int lastLine = -1;
    /**
     * Number of leading new rows that the second overlap search skips.
     */
    private int ignoreOffset = 50;
    /**
     * Share of header or tail rows that may differ while it still counts as present; 200 rows
     * allow 6.
     */
    private float headerDiffRatio = 0.03f;
    /**
     * Share of compared rows that may differ in an overlap match. Under 100 compared rows, no
     * difference is allowed.
     */
    private float diffRatio = 0.2f;
    /**
     * -1 means the header is found automatically, and a positive value from setHeaderTailHeight
     * sets its height. tailHeight works the same way.
     */
    private int headerHeight = -1;
    private int tailHeight = -1;
    private boolean enabled = true;

    long[] headerTimes = null;
    long[] tailTimes = null;

    public static class StitchResult {
        // the overlay between last capture and current capture after stitching
        public int sliceOverlay;
        /**
         * sliceOverlay divided by the stored header, tail and base row counts together.
         */
        public float overlapRatio;

        /**
         * Header rows cut from lines, or 0 when none were cut.
         */
        public int headerLength;

        public int tailLength;

        public float tailRatio;

        /**
         * Row sums of the new capture without header and tail. On the first stitch this is the
         * baseSums array itself.
         */
        public int[] lines;
    }

    /**
     * Scrollable node seen when a header or tail height was last applied. A change resets
     * headerHeight to -1.
     */
    private ScrollableNode scrollNode = null;



    /**
     * Tries each offset from 0 upward and returns the first at which new row i matches base row
     * start + offset + i for rows startLine up to checkLen, with fewer than maxDiffLines
     * mismatches. It returns -1 if no offset fits. For checkLen 1000, the 0.2 ratio gives 200, so
     * up to 199 differing rows still pass.
     */
    private int findOffset(int start, int totalLine, int[] lastLines, int[] brandNewLines, int startLine) {

        int firstLineOffset = 0;

        int checkLineLen = totalLine - firstLineOffset - startLine;

        for (int offset = 0; offset < checkLineLen; offset++) {
            int diffLine = 0;
            int i;
            int checkLen = checkLineLen - offset;
            // use diffLine precent as the check level
            int maxDiffLines = (int) (checkLen * diffRatio);
            if (maxDiffLines == 0 || checkLen < 100) maxDiffLines = 1;

            for (i = startLine; i < checkLen; i++) {
                if (lastLines[start + offset + i] == brandNewLines[i]
                        || isSimilarPixel(lastLines[start + offset + i], brandNewLines[i])) {
                    continue;
                }
                diffLine += 1;
                if (diffLine >= maxDiffLines) break;
            }

            // The loop ran to the end without reaching the mismatch limit, so this offset counts
            // as a match.
            if (i >= checkLen) {

                LogUtil.logError("ImageStitcher", "###########find line " + (start + offset)
                        + ", total base line " + baseSums.length + ", diffLine " + diffLine + ", checkLength " + checkLen);
                FileLogger.log("image stitcher find line " + (start + offset) + ", total base line " + baseSums.length
                        + ", diffLine " + diffLine + ", checkLength " + checkLen);

                // Once a nonzero offset is needed, a uniform run of new rows from startLine ends
                // the whole search with -1 instead of trying larger offsets.
                if (offset > 0) {
                    // check if the brandNewLines are only same color
                    if (isSameRange(brandNewLines, startLine, checkLen)) {
                        return -1;
                    }
                }

                // found, return it's related line
                return offset;
            }
        }

        return -1;
    }

    /**
     * With no height set, rows 0 to 14 join the header unchecked, and the header ends at the first
     * row from 15 where the two captures differ. That row must be above 15, below minLen - 1 and
     * above minLength, or there is no header; captures that never differ give none either. A set
     * headerHeight is used as is, and the current scroll node is recorded.
     */
    private int[] findHeaderSlice(int[] lastLines, int[] brandNewLines) {
        int headerH = headerHeight;
        if (headerH <= 0) {
            headerH = 0;
            int minLen;
            if (lastLines.length > brandNewLines.length) {
                minLen = brandNewLines.length;
            } else {
                minLen = lastLines.length;
            }

            if (minLen < 15) return null;

            int i = 15;
            while (i < minLen) {

                if (lastLines[i] == brandNewLines[i]
                        || isSimilarPixel(lastLines[i], brandNewLines[i])) {
                    i++;
                    continue;
                }

                if (i > 15 && i < minLen - 1 && i > minLength) {
                    headerH = i;
                    break;
                }
                return null;

            }
        } else if (headerH > 0) {
            scrollNode = ScrollableNode.getCurrent();
        }

        if (headerH > 0) {
            int[] header = new int[headerH];
            // The header is copied from the reference rows, not from the new capture.
            System.arraycopy(lastLines, 0, header, 0, header.length);
            return header;
        }

        return null;
    }

    /**
     * Sums red, green and blue for each row over columns 150 up to width minus a quarter, with
     * alpha masked off. At width 1080 this covers columns 150 to 809.
     */
    private int[] computeLineSums(Bitmap bitmap) {
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        int pixel;
        int red;
        int green;
        int blue;
        int x = 0;
        int y = 0;
        int[] pixels = new int[width];

        int[] retValue = new int[height];
        int totalSum = 0;
        long t1 = System.currentTimeMillis();
        long t2;
        int backgroundWidth = bitmap.getWidth()/4;
        int stickerMarginWidth = 150;
        if (width < backgroundWidth*2) {
            backgroundWidth = 0;
            stickerMarginWidth = 0;
        }
        for (y = 0; y < bitmap.getHeight(); y++) {

            t2 = System.currentTimeMillis();
            int lineSum = 0;
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, y, bitmap.getWidth(), 1);
            for (x = stickerMarginWidth; x < width-backgroundWidth; x++) {
                // get pixel color
                pixel = pixels[x];

                red = (pixel & 0x00ff0000) >> 16;
                green = (pixel & 0x0000ff00) >> 8;
                blue = pixel & 0x000000ff;
                lineSum += red + green + blue;
            }

            if (y == 0) {
                LogUtil.logError("ImageStitcher", "########1 line sum " + lineSum + ", time " + (System.currentTimeMillis() - t2));
            }

            retValue[y] = lineSum;
            totalSum += lineSum;
        }



        LogUtil.logError("ImageStitcher", "######## total  sum " + totalSum + ", time " + (System.currentTimeMillis() - t1));

        return retValue;
    }

    /**
     * Mirrors findHeaderSlice from the bottom: i counts rows up from the last one and no rows are
     * skipped. The first differing row must be above 0, below minLen - 16 and above minLength, and
     * the scan stops once i reaches minLen - 15.
     */
    private int[] findTailSlice(int[] lastLines, int[] brandNewLines) {
        int tailH = tailHeight;

        if (tailH <= 0) {
            tailH = 0;
            int minLen;

            if (lastLines.length > brandNewLines.length) {
                minLen = brandNewLines.length;
            } else {
                minLen = lastLines.length;
            }

            if (minLen < 15) return null;

            int i = 0;
            do {

                if (lastLines[lastLines.length - 1 - i] == brandNewLines[brandNewLines.length - 1 - i]
                        || isSimilarPixel(lastLines[lastLines.length - 1 - i], brandNewLines[brandNewLines.length - 1 - i])) {
                    i++;
                    continue;
                }

                if (i > 0 && i < minLen - 16 && i > minLength) {
                    tailH = i;
                    break;
                }
                return null;

            } while (i < minLen - 15);
        } else if (tailH > 0) {
            scrollNode = ScrollableNode.getCurrent();
        }

        if (tailH > 0) {
            int[] tail = new int[tailH];
            System.arraycopy(lastLines, lastLines.length - tailH, tail, 0, tailH);
            return tail;
        }
        return null;
    }

    /**
     * Checks that the stored header still appears at the top of the new capture, skipping rows 0
     * to 14. If a differing row is followed only by uniform header rows, the header is cut to the
     * rows above it and counts as present. Otherwise it counts as present when no more than
     * maxDiff rows differ.
     */
    private boolean refineHeader(int[] lastLines, int[] brandNewLines) {
        if (lastLines == null || brandNewLines == null || brandNewLines.length < lastLines.length || lastLines.length < 15)
            return false;

        int maxDiff = (int) (lastLines.length * headerDiffRatio);
        if (maxDiff == 0) maxDiff = 1;

        int diffCount = 0;

        for (int i = 15; i < lastLines.length; i++) {

            if (lastLines[i] == brandNewLines[i]
                    || isSimilarPixel(lastLines[i], brandNewLines[i])) {
                continue;
            }
            if (i > 0 && i < lastLines.length - 1 && isSameRange(lastLines, i, lastLines.length - i)) {
                int[] newHeader = new int[i];
                // Copies from the header field, which is the array stitch passes in as lastLines.
                System.arraycopy(header, 0, newHeader, 0, i);
                LogUtil.logError("ImageStitcher", "############refine header " + i + ", last len " + header.length);
                header = newHeader;
                return true;
            }
            diffCount++;
        }

        return diffCount <= maxDiff;

    }

    /**
     * Bottom-up form of refineHeader for the tail, where i counts from the last row. At a mismatch
     * with only uniform tail rows above it, the tail keeps just its bottom i rows. It has no
     * 15-row minimum and also uses headerDiffRatio.
     */
    private boolean refineTail(int[] lastLines, int[] brandNewLines) {
        if (lastLines == null || brandNewLines == null || brandNewLines.length < lastLines.length)
            return false;


        int maxDiff = (int) (lastLines.length * headerDiffRatio);
        if (maxDiff == 0) maxDiff = 1;

        int diffCount = 0;

        for (int i = 0; i < lastLines.length; i++) {

            if (lastLines[lastLines.length - 1 - i] == brandNewLines[brandNewLines.length - 1 - i]
                    || isSimilarPixel(lastLines[lastLines.length - 1 - i], brandNewLines[brandNewLines.length - 1 - i])) {
                continue;
            }

            if (i > 0 && i < lastLines.length - 1 && isSameRange(lastLines, 0, lastLines.length - i)) {
                int[] newTail = new int[i];
                System.arraycopy(lastLines, lastLines.length - i, newTail, 0, i);
                LogUtil.logError("ImageStitcher", "############refine tail " + i + ", last len " + tail.length);
                tail = newTail;
                return true;
            }

            diffCount++;
        }

        return diffCount <= maxDiff;
    }

    /**
     * Compares every row with the first row rather than with its neighbour, so a slow gradient can
     * fail even when adjacent rows are alike. A null array counts as uniform.
     */
    private boolean isSameRange(int[] lastLines, int start, int length) {
        if (lastLines == null) return true;
        int firstPixelLineSum = lastLines[start];
        for (int i = 0; i < length; i++) {
            if (firstPixelLineSum != lastLines[start + i]
                    && !isSimilarPixel(firstPixelLineSum, lastLines[start + i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true and stores the node when ScrollableNode.getCurrent differs from the stored one,
     * with null counting as a value. It also resets headerHeight so the header is searched for
     * again; tailHeight is left alone.
     */
    private boolean updateScrollNode() {
        ScrollableNode node = ScrollableNode.getCurrent();
        if ((scrollNode == null && node == null)
                || (scrollNode != null && node != null && scrollNode.equals(node))) {
            return false;
        }
        scrollNode = node;
        headerHeight = -1;
        return true;
    }

    // may be the same
    private boolean isSimilarPixel(int pixel1, int pixel2) {
        // Over the 660 columns summed for a 1080-pixel row, 4000 allows an average shift of about
        // 6 in each pixel's red, green and blue total.
        return Math.abs(pixel1 - pixel2) < 4000;
    }

    /**
     * Heights, scroll node and ignoreOffset are kept.
     */
    public void reset() {
        baseSums = null;
        header = null;
        tail = null;
        lastSums = null;
    }

    /**
     * The first call only records the capture as the base and reports no overlap.
     */
    public StitchResult stitch(Bitmap newBM, int optionForFixHeader, int fixedOverlap) {
        StitchResult info = new StitchResult();
        if (baseSums == null) {
            int[] baseSum = computeLineSums(newBM);
            info.headerLength = 0;
            info.tailLength = 0;
            info.sliceOverlay = 0;
            info.lines = baseSum;
            baseSums = baseSum;
            return info;
        }

        int[] brandNewLines = computeLineSums(newBM);

        boolean containsHeader = false;
        if (header == null) {
            int[] referLines = lastSums == null ? baseSums : lastSums;
            // try get header
            int[] tryHeader = findHeaderSlice(referLines, brandNewLines);
            if (tryHeader != null) {
                if (!isSameRange(tryHeader, 0, tryHeader.length)) {
                    containsHeader = true;
                    header = tryHeader;

                    // remove the header from base
                    int[] baseSum = baseSums;
                    // The header length is cut from the start of baseSums even when lastSums was
                    // the reference that found it.
                    baseSums = new int[baseSum.length - header.length];
                    System.arraycopy(baseSum, header.length, baseSums, 0, baseSum.length - header.length);
                }
            }
        }

        // With option 1, fixedOverlap applies only to the call that first detects the header;
        // otherwise the overlap is searched for.
        if (optionForFixHeader == 1 && !containsHeader) {
            fixedOverlap = 0;
        }

        boolean refineResult = false;

        if (!containsHeader) {
            // A set header height on an unchanged scroll node is trusted without checking. Because
            // of short-circuiting, updateScrollNode runs only when header is set and headerHeight
            // is positive.
            if (header == null || headerHeight <= 0 || updateScrollNode()) {
                refineResult = refineHeader(header, brandNewLines);
            } else {
                refineResult = true;
            }
            if (refineResult)
                containsHeader = refineResult;
        }

        if (containsHeader) {
            LogUtil.logError("ImageStitcher", "############find header " + header.length);
            FileLogger.log("image stitcher find header " + header.length);
            info.headerLength = header.length;
            int[] actualBrandlines = new int[brandNewLines.length - header.length];
            System.arraycopy(brandNewLines, header.length, actualBrandlines, 0, actualBrandlines.length);
            brandNewLines = actualBrandlines;

        } else {
            LogUtil.logError("ImageStitcher", "############not find header ");
            FileLogger.log("image stitcher not find header");

        }

        boolean containsTail = false;
        if (tail == null) {
            // try get tail
            int[] tryTail = findTailSlice(baseSums, brandNewLines);
            if (tryTail != null) {
                if (!isSameRange(tryTail, 0, tryTail.length)) {
                    containsTail = true;
                    tail = tryTail;

                    // remove the tail from base
                    int[] baseSum = baseSums;
                    baseSums = new int[baseSum.length - tail.length];
                    System.arraycopy(baseSum, 0, baseSums, 0, baseSum.length - tail.length);
                }
            }
        }

        if (!containsTail) {
            refineResult = refineTail(tail, brandNewLines);
            if (refineResult) containsTail = refineResult;

            // A set tail height on an unchanged node keeps the tail even when its rows fail to
            // match.
            if (!containsTail && tail != null && tailHeight > 1 && !updateScrollNode()) {
                containsTail = true;
            }

        }
        if (containsTail) {
            LogUtil.logError("ImageStitcher", "############find tail " + tail.length);
            FileLogger.log("image stitcher find tail " + tail.length);
            info.tailLength = tail.length;
            int[] actualBrandlines = new int[brandNewLines.length - tail.length];
            System.arraycopy(brandNewLines, 0, actualBrandlines, 0, actualBrandlines.length);
            brandNewLines = actualBrandlines;
        } else {
            LogUtil.logError("ImageStitcher", "############not find tail ");
            FileLogger.log("image stitcher not find tail");
        }
        info.lines = brandNewLines;


        // fixedOverlap at or below 0 means the bottom diffTotal base rows are searched against the
        // first new rows.
        if (fixedOverlap <= 0) {

            int totalLine = baseSums.length;
            int totalLineOfNew = brandNewLines.length;
            int diffTotal = totalLine > totalLineOfNew ? totalLineOfNew : totalLine;
            int start = totalLine - diffTotal;
            if (start < 0) start = 0;

            // first find with offset 0, then look for ignoreOffset
            int result = findOffset(start, diffTotal, baseSums, brandNewLines, 0);
            if (result < 0) {
                result = findOffset(start, diffTotal, baseSums, brandNewLines, ignoreOffset);
                // With ignoreOffset 50 and diffTotal 1000, offset 899 compares a single row and
                // offset 900 leaves checkLen at 50, so no row is compared at all. Results at
                // diffTotal - 101 or diffTotal - 100 are therefore treated as no match.
                if ((diffTotal - result == ignoreOffset * 2 + 1) ||
                        (diffTotal - result == ignoreOffset * 2)) //means not found
                    result = -1;
            }
            // Counts the new rows that repeat the base: diffTotal 1800 with offset 600 gives 1200.
            // Offset 0 counts all diffTotal rows.
            if (result < 0) {
                info.sliceOverlay = 0;
            } else if (result > 0) {
                info.sliceOverlay = diffTotal - result;
            } else {
                info.sliceOverlay = diffTotal;
            }

        } else {
            // A positive fixedOverlap keeps that many rows at the end of the new lines: 1500 lines
            // with fixedOverlap 300 give an overlap of 1200.
            info.sliceOverlay = brandNewLines.length - fixedOverlap;
        }
        if (info.sliceOverlay < 0) info.sliceOverlay = 0;

        LogUtil.logError("ImageStitcher", "############info.sliceOverlay " + info.sliceOverlay);
        FileLogger.log("image stitcher sliceOverlay " + info.sliceOverlay);
        int total = (header == null ? 0 : header.length) +
                (tail == null ? 0 : tail.length) + (baseSums == null ? 0 : baseSums.length);
        // Both ratios divide by the stored header, tail and base lengths, not by the new capture's
        // length.
        info.tailRatio = ((float) info.tailLength) / (float) total;
        info.overlapRatio = ((float) info.sliceOverlay) / (float) total;

        return info;
    }

    public void setBaseBitmap(Bitmap bitmap) {
        if (bitmap == null) return;
        // A null bitmap keeps any earlier lastSums.
        lastSums = computeLineSums(bitmap);
    }

    /**
     * A height above minLength clears the header or tail so that the next stitch rebuilds it at
     * this height.
     */
    public void setHeaderTailHeight(int headerHeight, int tailHeight) {
        // Values at or below minLength, including -1, leave the height and the stored header
        // unchanged. headerHeight returns to -1 only through updateScrollNode, and tailHeight
        // never does.
        if (headerHeight > minLength) {
            LogUtil.logError("ImageStitcher", "setHeaderTailHeight headerHeight" + headerHeight);
            header = null;
            this.headerHeight = headerHeight;
        }
        if (tailHeight > minLength) {
            tail = null;
            this.tailHeight = tailHeight;
        }
    }

    public void setIgnoreOffset(int offset) {
        LogUtil.logError("ImageStitcher", "########setIgnoreOffset to 0");
        ignoreOffset = offset;
    }

    /**
     * The first stitch's result shares the baseSums array, so the identity check makes merging it
     * do nothing.
     */
    public void mergeResult(StitchResult result) {
        if (result == null) return;
        if (result.lines != baseSums) {
            // When the result was cut without a header or tail that is still stored, header, base
            // and tail are joined back in screen order and both are dropped, so a later stitch
            // looks for them again.
            if ((result.headerLength == 0 && header != null) ||
                    (result.tailLength == 0 && tail != null)) {
                int[] newBase = new int[(header == null ? 0 : header.length) + (tail == null ? 0 : tail.length) + (baseSums == null ? 0 : baseSums.length)];
                int offset = 0;
                if (header != null) {
                    System.arraycopy(header, 0, newBase, 0, header.length);
                    offset += header.length;
                }
                if (baseSums != null) {
                    System.arraycopy(baseSums, 0, newBase, offset, baseSums.length);
                    offset += baseSums.length;
                }
                if (tail != null) {

                    System.arraycopy(tail, 0, newBase, offset, tail.length);
                }
                baseSums = newBase;
                header = null;
                tail = null;
            }

            // Appends the rows after the overlap: a 2000-row base with 1500 lines and an overlap
            // of 1200 grows to 2300.
            int[] newBase = new int[baseSums.length + result.lines.length - result.sliceOverlay];
            System.arraycopy(baseSums, 0, newBase, 0, baseSums.length);
            System.arraycopy(result.lines, result.sliceOverlay, newBase, baseSums.length, result.lines.length - result.sliceOverlay);
            baseSums = newBase;
        }

    }


}
