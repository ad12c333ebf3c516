/*
 * Runs as the panel's stopCallback: it picks from the service's accessibility blocks those to
 * offer as tap targets, publishes them with the raw text blocks to the panel, and makes the panel
 * window touchable so taps can choose them.
 */
package com.galnono.android.galnono.ai;

import android.view.WindowManager;

import com.galnono.android.RectText;

import app.util2.ViewDimens;

import java.util.ArrayList;
import java.util.List;

class ScanBlockFilter implements Runnable {

    final AIScreenPanel outer;

    ScanBlockFilter(AIScreenPanel outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        List<RectText> allTextBlocks = ((AIScreenPanel.getGalnoNoService(outer)).actionManager.getTextBlocks());
        List<RectText> list = new ArrayList<>();
        int padding = ViewDimens.dpToPx(10);
        // Overlap allowed with a text block not wholly inside; 30 px padding gives 900 square
        // pixels.
        int blockSize = padding * padding;
        List<RectText> allAccessBlocks = AIScreenPanel.getGalnoNoService(outer).actionManager.getAllTextBlocks();
        List<RectText> tmpList = new ArrayList<>();
        // keep blocks that wrap at most two text blocks and barely overlap the others
        for (RectText bound : allAccessBlocks) {
            int blocks = 0;
            boolean containBlock = false;
            for (RectText b : allTextBlocks) {
                if (bound.containsRect(b)) {
                    blocks++;
                } else {
                    if (b.intersectionArea(bound) > blockSize) {
                        containBlock = true;
                        break;
                    }
                }
            }
            if (!containBlock && blocks <= 2) {
                tmpList.add(bound);
            }
        }

        int minSize = ViewDimens.dpToPx(10);
        // Drops blocks under 10 dp on a side and any block that contains another kept block, so
        // only the innermost remain.
        for (RectText b : tmpList) {
            boolean containB = false;
            if (b.getWidth() < minSize || b.getHeight() < minSize) {
                continue;
            }
            for (RectText a : tmpList) {
                if (a == b) {
                    continue;
                }
                if (a.getWidth() < minSize || a.getHeight() < minSize) {
                    continue;
                }
                if (b.containsRect(a)) {
                    containB = true;
                    break;
                }
            }
            if (!containB) {
                list.add(b);
            }
        }

        // Results are dropped if the panel closed meanwhile.
        if (!outer.isShown()) {
            return;
        }
        outer.textBlocks = allTextBlocks;
        outer.filteredBlocks = list;

        // Clears on the panel's handler the flags prepare set, then reattaches so they take
        // effect.
        if ((outer.layoutParams.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0) {
            outer.handler.post(() -> {
                outer.layoutParams.flags &= ~(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                outer.reattach();
            });
        }
        outer.postInvalidate();
    }
}
