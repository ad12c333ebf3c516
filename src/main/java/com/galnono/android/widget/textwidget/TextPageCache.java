/*
 * Keeps a 20-slot window of decoded, laid-out text blocks from a TextSegmentManager around the
 * position passed to onPositionChanged. That method starts a background thread running loadLoop,
 * which fills slots outward from the position, building each text view through the scroll view.
 * getText and getLayout return null for pages outside the window or not yet loaded. setText,
 * invalidate and position changes open loadSignal to wake a blocked loader; once the source is
 * closed, the thread exits and clears the cache.
 */
package com.galnono.android.widget.textwidget;

import android.os.ConditionVariable;
import android.os.Looper;
import android.text.Layout;
import android.widget.TextView;

import app.util2.AndroidUtils;
import app.util2.LogUtil;

public class TextPageCache {

    class CacheEntry {
        FVTxtWidgetScrollView.TextBlockView layout;
        String text;
        int index;
    }

    private TextSegmentManager source;
    private FVTxtWidgetScrollView scrollView;
    /**
     * Slot i holds page startIndex + i only while its index equals that page; index -1 marks an
     * empty slot.
     */
    CacheEntry[] entries = new CacheEntry[20];
    int position = 0;
    /**
     * -1 means no window is set, which also makes onPositionChanged pick a new one.
     */
    int startIndex = -1;
    private boolean loading = false;
    private ConditionVariable loadSignal = new ConditionVariable();

    public TextPageCache(TextSegmentManager source, FVTxtWidgetScrollView scrollView) {
        this.source = source;
        for (int i = 0; i < entries.length; i++) {
            entries[i] = new CacheEntry();
            entries[i].index = -1;
            entries[i].layout = null;
        }
        this.scrollView = scrollView;
    }

    /**
     * Example: startIndex 10, page 14 maps to slot 4, returned only if that slot's index is 14.
     */
    private synchronized CacheEntry getEntry(int pageIndex) {
        int offset = pageIndex - startIndex;
        if (pageIndex == -1 || offset < 0 || offset >= entries.length)
            return null;
        CacheEntry entry = entries[offset];
        if (entry.index != pageIndex) {
            return null;
        }
        return entry;
    }

    private void loadLoop() {
        // curStart is the window this pass fills; if onPositionChanged moves startIndex, the cache
        // is reset and filling restarts at the new start.
        int curStart = startIndex;
        boolean haveMore = false;
        // Gives the loader thread a Looper before any text view is created on it.
        Looper.prepare();
        while (!source.isClosed()) {

            int newStart = startIndex;
            if (curStart != newStart) {
                // reset also sets startIndex to -1, so it is restored on the next line.
                reset();
                startIndex = newStart;
                curStart = newStart;
            }

            int indexStartPos = position;
            int loadOffset = 0;

            while (true) {
                // The inner loop keeps filling only while neither the window nor the position has
                // changed; otherwise it falls through to wait and starts a new pass.
                if (curStart == startIndex && indexStartPos == position) {
                    haveMore = false;
                    // fetch one entry after current zone
                    int next = indexStartPos + loadOffset;
                    if (next >= curStart  && next < curStart + entries.length && next < source.getBlockCount()) {
                        CacheEntry entry = getEntry(next);
                        if (entry == null) {
                            entry = entries[next - curStart];
                            entry.index = next;
                            entry.text = null;
                        }
                        haveMore = loadEntry(entry);
                    }

                    // Offset 0 has no "before" page, so that step is skipped.
                    if (loadOffset <= 0) {
                        loadOffset++;
                        continue;
                    }
                    // fetch one entry before current zone
                    int prev = indexStartPos - loadOffset;
                    if (prev >= curStart && prev < curStart + entries.length  && prev < source.getBlockCount()) {
                        CacheEntry entry = getEntry(prev);
                        if (entry == null) {
                            entry = entries[prev - curStart];
                            entry.index = prev;
                            entry.text = null;
                        }
                        if (loadEntry(entry))
                            haveMore = true;
                    }

                    if (haveMore) {
                        loadOffset++;
                        continue;
                    }
                }
                // nothing more to load, or the cache window moved: wait before the next pass
                if (source.isLoading())
                    AndroidUtils.sleepMillis(200);
                else {
                    loadSignal.block();
                    loadSignal.close();
                }
                break;
            }

        }
    }

    /**
     * @return false if the source has no block for this index yet
     */
    private boolean loadEntry(final CacheEntry entry) {
        // No text: fetch, decode and lay out the block; a null decode empties the slot but still
        // returns true. Text without a layout, after setText or invalidate, rebuilds only the
        // view.
        if (entry.text == null) {
            TextSegmentManager.TextBlock block = source.getBlock(entry.index);
            if (block == null)
                return false;
            entry.text = source.decodeBlockTrimmed(block);
            if (entry.text != null) {
                entry.layout = scrollView.createTextView();
                entry.layout.setTextAndMeasure(entry.text);
            } else {
                entry.index = -1;
                entry.text = null;
                entry.layout = null;
            }
        } else if (entry.layout == null) {
            entry.layout = scrollView.createTextView();
            entry.layout.setTextAndMeasure(entry.text);
        }

        return true;
    }


    public synchronized void reset() {
        for (int i = 0; i < entries.length; i++) {
            CacheEntry entry = entries[i];
            entry.index = -1;
            entry.text = null;
            entry.layout = null;
        }
        startIndex = -1;
    }

    /**
     * Keeps decoded text but drops every layout, then wakes the loader to rebuild them.
     */
    public synchronized void invalidate() {
        for (int i = 0; i < entries.length; i++) {
            CacheEntry entry = entries[i];
            entry.layout = null;
        }
        loadSignal.open();
    }

    public synchronized String getText(int pageIndex) {
        CacheEntry entry = getEntry(pageIndex);
        return entry == null ? null : entry.text;
    }

    public synchronized Layout getLayout(int pageIndex) {
        CacheEntry entry = getEntry(pageIndex);
        return entry == null || entry.layout == null ? null : entry.layout.getLayout();
    }

    /**
     * Clears the slots for pageToRemove and insertIndex, and slot 0 if it lies past insertIndex.
     * Each later page moves back one slot with its number lowered by one. Example: start 0, both
     * arguments 3: slot 3 clears, and page 4 becomes page 3 in slot 3, and so on.
     */
    public synchronized void removeAndShift(int pageToRemove, int insertIndex) {
        for (int i = 0; i < entries.length; i++) {
            CacheEntry entry = entries[i];
            if (entry.index == pageToRemove || entry.index == insertIndex || (i == 0 && entry.index > insertIndex)) {
                entry.index = -1;
                entry.text = null;
                entry.layout = null;
            } else if (entry.index > insertIndex) {
                entries[i - 1].index = entry.index - 1;
                entries[i - 1].text = entry.text;
                entries[i - 1].layout = entry.layout;
                entry.index = -1;
                entry.text = null;
                entry.layout = null;
            }
        }
    }

    /**
     * Replaces the text of a page already in the window, drops its layout and wakes the loader to
     * rebuild it; returns null if the page is not cached.
     */
    public synchronized String setText(int pageIndex, String text) {
        int offset = pageIndex - startIndex;
        if (pageIndex == -1 || offset < 0 || offset >= entries.length)
            return null;
        CacheEntry entry = entries[offset];
        if (entry.index != pageIndex) {
            return null;
        }

        entry.text = text;
        entry.layout = null;
        loadSignal.open();
        return entry.text;
    }

    /**
     * -1 only wakes a running loader without moving the window.
     */
    public void onPositionChanged(int pageIndex) {
        if (pageIndex == -1) {
            if (loading) {
                loadSignal.open();
            }
            return;
        }

        position = pageIndex;

        //check current view need load or not
        if (startIndex == -1 || pageIndex < startIndex + 3 || pageIndex > startIndex + 17) {
            int newStart = pageIndex - 5;
            if (newStart < 0)
                newStart = 0;
            if (newStart != startIndex) {
                startIndex = newStart;
                LogUtil.logError("EEE", "load cache from:" + startIndex);
                // The loading flag allows only one loader thread; a running one is just woken to
                // see the new start.
                if (!loading) {
                    loading = true;
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                setPriority(Thread.NORM_PRIORITY - 2);
                                loadLoop();
                            } catch (Exception ignored) {
                            }
                            LogUtil.logError("EEE", "exit cache load thread");
                            // Clearing the flag and the cache lets the next position change start
                            // a fresh thread.
                            loading = false;
                            reset();
                        }
                    }.start();
                } else {
                    loadSignal.open();
                }
            } else {
                if (loading) {
                    loadSignal.open();
                }
            }
        } else {
            if (loading) {
                loadSignal.open();
            }
        }
    }
}
