/*
 * Lets the user draw a single-stroke gesture on a panel and pick the action tied to it, keeping
 * the edited record in gestureRecord. The panel's first layout calls refreshView, which loads the
 * record's stored gesture from the GestureLib library for the current mode and sets the mirror
 * switch. Picking an action replaces the record, keeping the old id, and refreshes again.
 * GestureEditListener checks each finished stroke and can wipe the panel through clearGesture.
 * Callers read the result through getGesture, getGestureRecord and getMirroredGesture.
 */
package app.gesture;

import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GestureStroke;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.settings.FooGestureSetting;
import com.galnono.android.gesture.GesturePanel;
import com.galnono.android.FooApp;
import com.galnono.android.AppSettings2;
import com.galnono.android.widget.FVPrefItem;

import app.picker.ActionPicker;

import app.config.GestureConfig;

import app.items.Shortcut;

import app.theme.ThemeLayoutInflater;

import app.util2.LogUtil;
import app.util2.DisplayUtil;

import app.model.TaskContext;

public class GestureEditDialog extends StandardDialog {
    private GestureConfig.GestureItem gestureRecord;
    private GesturePanel gesturePanel;
    private FVPrefItem actionItem;
    private View contentView;
    private FVPrefItem mirrorItem;
    /**
     * Replaced by the constructor argument; it picks the GestureLib library, and only mode 1 shows
     * the preview and the mirror switch.
     */
    private int mode = 2;

    public GestureEditDialog(Context context, String title, TaskContext taskContext, GestureConfig.GestureItem record, int mode) {
        super(context, title, taskContext);
        contentView = ThemeLayoutInflater.from(context).inflate(R.layout.gesture_edit_dialog, null);
        setBodyView(contentView);
        this.mode = mode;

        gesturePanel = (GesturePanel) contentView.findViewById(R.id.gesture_panel);
        gesturePanel.drawPreview = mode == 1;
        gesturePanel.setFadingTime(-1);
        gesturePanel.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                LogUtil.logError("GestureEditDialog", "onLayoutChange");
                // Runs on the first layout pass only, so the record's stored gesture is loaded once
                // the panel has a size.
                v.removeOnLayoutChangeListener(this);
                refreshView();
            }
        });
        // A huge fade offset keeps a finished stroke on the panel, so getGesture can still read it
        // after the stroke ends.
        gesturePanel.setFadeOffset(Integer.MAX_VALUE);
        gesturePanel.setGestureColor(0xffff0000);
        gesturePanel.setUncertainGestureColor(0xffff0000);
        // Starts from an empty Gesture, so getGesture returns a gesture with zero strokes before
        // anything is drawn.
        gesturePanel.setGesture(new Gesture());
        // Single-stroke mode lets each new stroke replace the last, which fits the listener and
        // getMirroredGesture reading only the first stroke.
        gesturePanel.setGestureStrokeType(GestureOverlayView.GESTURE_STROKE_TYPE_SINGLE);
        gesturePanel.addOnGesturePerformedListener(new GestureOverlayView.OnGesturePerformedListener() {
            @Override
            public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
                LogUtil.logError("GestureEditDialog", "onGesture Performed");
            }
        });
        gesturePanel.addOnGestureListener(new GestureEditListener(this, mode, context, taskContext));
        // The panel is a third of the display height, e.g. 640 px on a 1920 px tall display.
        gesturePanel.getLayoutParams().height = DisplayUtil.getDisplayHeight(FooApp.context) / 3;
        actionItem = contentView.findViewById(R.id.action_item);

        mirrorItem = contentView.findViewById(R.id.mirror_item);

        actionItem.removeLeftPadding();
        mirrorItem.removeLeftPadding();
        gestureRecord = record;


        // Starts from the saved "addMirrorGesture" preference; refreshView may override this once
        // a stored gesture is found.
        mirrorItem.setChecked(AppSettings2.getInstance().getBoolean("addMirrorGesture", false));
        mirrorItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });
        // Tapping anywhere on the row flips the switch.
        mirrorItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean newState = !mirrorItem.isChecked();
                mirrorItem.setChecked(newState);
            }
        });

        // Hiding the row also makes getMirroredGesture return null in every mode other than 1.
        if (mode != 1) {
            mirrorItem.setVisibility(View.GONE);
        }

        // With no record the item is bound with id 0; the click opens the action picker, seeded
        // with the current record's entry.
        FooGestureSetting.bindGestureItem(actionItem, gestureRecord != null ? gestureRecord.id : 0, gestureRecord, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionPicker.showActionPickerWithFlags(taskContext, (source, result) -> {
                    if (result != null) {
                        Shortcut s = (Shortcut) result;
                        GestureConfig.GestureItem newRecord;
                        // type 0 maps to a fixed action instead of a converted shortcut
                        if (s.type == 0) {
                            newRecord = new GestureConfig.GestureItem();
                            newRecord.action = 6;
                        } else {
                            newRecord = GestureConfig.fromEntry(s);
                        }
                        if (newRecord != null) {
                            // Copies the id of the record passed to the constructor, not the
                            // current one, so the new action stays tied to the stored gesture.
                            if (record != null) {
                                newRecord.id = record.id;
                            }
                            gestureRecord = newRecord;
                            refreshView();
                        }
                    }
                }, false, true, true,
                        null, null, null, GestureConfig.toEntry(record), null, false, true);
            }
        });

        // On ACTION_DOWN, parents are told not to intercept, so a scrolling container cannot steal
        // the stroke; UP or CANCEL lifts this. Every event reports as handled.
        gesturePanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    gesturePanel.getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                    gesturePanel.getParent().requestDisallowInterceptTouchEvent(false);
                    return true;
                }
                return true;
            }
        });
    }

    /**
     * Does nothing to the panel when no stored gesture exists for the record's id, so a freshly
     * drawn stroke is kept.
     */
    private void refreshView() {
        if (gestureRecord != null) {
            FooGestureSetting.bindGestureItem(actionItem, gestureRecord.id, gestureRecord, null);
            Gesture gesture = GestureLib.forType(mode).getGestureById(gestureRecord.id);
            if (gesture != null) {
                gesturePanel.setGesture(gesture);
                // The switch shows whether the library holds a second gesture for this id.
                Gesture secondaryGesture = GestureLib.forType(mode).getSecondaryGesture(gestureRecord.id);
                mirrorItem.setChecked(secondaryGesture != null);
            }
        } else {
            // With no record, the switch falls back to the saved preference.
            mirrorItem.setChecked(AppSettings2.getInstance().getBoolean("addMirrorGesture", false));
        }
    }

    public void clearGesture() {
        // Passing false clears the stroke without the fade-out animation.
        gesturePanel.clear(false);
    }

    public Gesture getGesture() {
        return gesturePanel.getGesture();
    }

    public GestureConfig.GestureItem getGestureRecord() {
        return gestureRecord;
    }

    /**
     * Returns null unless the switch is visible and checked and the first stroke has at least one
     * x,y pair.
     */
    public Gesture getMirroredGesture() {
        if (mirrorItem.getVisibility() != View.VISIBLE || !mirrorItem.isChecked()) {
            return null;
        }
        Gesture gesture = getGesture();
        if (gesture == null || gesture.getStrokesCount() == 0) {
            return null;
        }
        GestureStroke stroke = gesture.getStrokes().get(0);

        if (stroke == null || stroke.points == null || stroke.points.length < 2)
            return null;

        // flip x coordinates across the panel width
        GestureStroke s = (GestureStroke) stroke.clone();
        // Stroke points alternate x,y, so stepping by 2 changes only x: on a 600 px wide panel,
        // x=100 becomes 500.
        int total = gesturePanel.getWidth();
        for (int i = 0; i < s.points.length; i += 2) {
            s.points[i] = total - s.points[i];
        }
        // The result holds only the mirrored first stroke.
        Gesture gesture1 = new Gesture();
        gesture1.addStroke(s);
        return gesture1;
    }
}
