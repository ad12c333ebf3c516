/*
 * Rebinds the loaded window only when the row's tag (its position at bind time) still matches its
 * adapter position, so a row recycled in the meantime keeps its new content.
 */
package com.galnono.android.galnono.window;

class IconPositionCheckTask implements Runnable {
    final IconLoadTask task;

    IconPositionCheckTask(IconLoadTask iconLoadTask) {
        this.task = iconLoadTask;
    }

    public void run() {
        if (((Integer) this.task.holder.itemView.getTag()).intValue() == this.task.holder.getAdapterPosition()) {
            this.task.window.bindToHolder(this.task.holder, true);
        }
    }
}
