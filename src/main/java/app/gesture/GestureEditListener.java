/*
 * Checks each stroke drawn in the edit dialog against the GestureLib library for the dialog's
 * mode. Only onGestureEnded does any work. It reads the gesture back from the dialog and, on a
 * conflict, shows a conflict dialog whose callback clears the panel.
 */
package app.gesture;

import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GestureStroke;
import android.view.MotionEvent;

import com.galnono.android.galnono.gesture.FooSettingCustomGuesture;

import app.util2.LogUtil;

import app.model.TaskContext;

class GestureEditListener implements GestureOverlayView.OnGestureListener {
    final GestureEditDialog dialog;
    final int mode;
    final Context context;
    final TaskContext taskContext;

    GestureEditListener(GestureEditDialog dialog, int mode, Context context, TaskContext taskContext) {
        this.dialog = dialog;
        this.mode = mode;
        this.context = context;
        this.taskContext = taskContext;
    }

    @Override
    public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {

    }

    @Override
    public void onGesture(GestureOverlayView overlay, MotionEvent event) {

    }

    @Override
    public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
        Gesture gesture = dialog.getGesture();
        if (gesture != null && gesture.getStrokesCount() > 0) {
            GestureStroke stroke = gesture.getStrokes().get(0);
            // Four floats are two x,y points, so a stroke with a single point is ignored.
            if (stroke.points != null && stroke.points.length >= 4) {
                int id = GestureLib.forType(mode).recognizeId(gesture, true);
                // The normalized id is what gets compared with the edited record's id.
                int duplicateId = GestureLib.forType(mode).normalizeId(id);
                GestureLib.fillEntry(0, gesture, new GestureLib.GestureEntry());

                // warn unless the gesture already belongs to the record being edited
                if (id == 0 || (id > 0 && !(dialog.getGestureRecord() != null && dialog.getGestureRecord().id == duplicateId))) {
                    FooSettingCustomGuesture.showConflictDialog(context, mode, id, duplicateId, () -> {
                        dialog.clearGesture();
                    }, taskContext);
                } else {
                    LogUtil.logError("GestureEditDialog", "onGesture end");
                }
            }
        }
    }

    @Override
    public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {
    }
}
