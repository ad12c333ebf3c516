/*
 * Callback given to showSaveSettings. It resets the style module: draw mode off, objects
 * selectable, buffer and applied style cleared, tile unhighlighted, index -1. Then it runs onDone
 * if one was given.
 */
package com.galnono.android.widget.imgwidget;

import com.galnono.android.fooclasses.SelfDrawView;

class StyleSaveRunnable implements Runnable {

    final StyleSaveClickListener listener;
    StyleSaveRunnable(StyleSaveClickListener listener) {
        this.listener = listener;
    }
    @Override
    public void run() {
        this.listener.module.editor.setDrawMode(false);
        this.listener.module.editor.setObjectSelectable(true);
        this.listener.module.pixelBuffer = null;
        this.listener.module.appliedStyle = 0;
        if (this.listener.module.selectedView != null) {
            ((SelfDrawView) this.listener.module.selectedView).setSelectionColors(false, 0, 0);
        }
        this.listener.module.selectedIndex = -1;
        if (this.listener.onDone != null) {
            this.listener.onDone.run();
        }
    }
}
