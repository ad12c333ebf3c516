/*
 * Builds a single-choice dialog with two groups of three items: icon side (left, right, both) and
 * vertical position (high, middle, low). Each selection that changes either group is reported to
 * the `Listener` at once. `selected` and `selectedY` hold the last reported choice and are shared
 * between the click handler and the cancel button. Cancel reports the settings the dialog opened
 * with again whenever they differ from what was last reported.
 */
package com.galnono.android.galnono;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.view.View;
import android.view.WindowManager;

import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.FooApp;
import com.galnono.android.AppSettings2;

import java.util.ArrayList;
import java.util.List;

import app.util2.DisplayUtil;
import app.util2.ResourceUtil;

import app.model.TaskContext;

public class IconPositionDialog extends ChoiceDialog {


    /**
     * `side` arrives as 0, 1 or 3 for the first, second and third side item.
     */
    public interface Listener {
        void onPositionChanged(int side, boolean yChanged, int y);
        void onCustomize();
    }

    public IconPositionDialog(Context context, final Listener listener, boolean showCustomize, boolean enableSubOption, TaskContext taskContext, boolean enableOutsideDismiss) {
        super(context, taskContext);

        final List<Object> stringList = new ArrayList<>();
        boolean bothSide = AppSettings2.getInstance().getBoolean("float_on_both_side", false);
        Point p = new Point();
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(p);

        // `currentSide` is 1 when the stored gravity for the current orientation (landscape when
        // width exceeds height) is 0, else 0.
        int currentSide = AppSettings2.getInstance().getFloatGravity(p.x > p.y) == 0 ? 1 : 0;

        // Presets use the longer display edge. For length 2000 and a 60 px status bar: high
        // 850-60=790, middle 1000, low 1150+60=1210.
        int length = Math.max(p.x, p.y);
        int statusBarHeight = DisplayUtil.getStatusBarHeight(FooApp.context);
        final int highPosition = (int)(length * 0.425F) - statusBarHeight;
        final int middlePosition = (int)(length * 0.5F);
        final int low = (int)(length * 0.575F) + statusBarHeight;

        final int currentY = AppSettings2.getInstance().getPortLayoutPosition()[1];
        // y position that was last reported to the listener
        final int[] selectedY = new int[] { currentY };

        // Position indices 3 to 5 follow the three side items in the flat item list. A stored y
        // that matches no preset selects middle (4).
        int selPos;
        if (currentY == highPosition) {
            selPos = 3;
        } else if (currentY == middlePosition) {
            selPos = 4;
        } else if (currentY == low) {
            selPos = 5;
        } else {
            selPos = 4;
        }

        // Side index 2 means both sides. Otherwise `currentSide` 1 maps to index 0 and
        // `currentSide` 0 maps to index 1.
        final int selSide = bothSide ? 2 : (currentSide != 0 ? 0 : 1);

        // current choice: side index, position index
        final int[] selected = new int[] { selSide, selPos };
        int[] groupSize = new int[] {3, 3};
        stringList.add(ResourceUtil.getString(R.string.setting_icon_pos_left));
        stringList.add(ResourceUtil.getString(R.string.setting_icon_pos_right));
        stringList.add(ResourceUtil.getString(R.string.setting_icon_pos_both));
        if (enableSubOption) {
            stringList.add(ResourceUtil.getString(R.string.position_high));
            stringList.add(ResourceUtil.getString(R.string.position_middle));
            stringList.add(ResourceUtil.getString(R.string.position_low));
        }

        setTitle(ResourceUtil.getString(R.string.setting_set_icon_pos));
        setSingleChoiceItems(stringList, selected[0], new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    // Comparing against the last reported pair means a click that leaves both
                    // groups unchanged sends nothing.
                    int[] newSelected = ((ChoiceDialog.GroupChoiceState)adapter.getChoiceState()).getSelected();
                    if(selected[0] != newSelected[0] || selected[1] != newSelected[1]) {
                        int side = 0;
                        if(newSelected[0] == 1) {
                            side = 1;
                        } else if(newSelected[0] == 2) {
                            side = 3;
                        }

                        boolean yChanged = false;
                        // y is recomputed only when the position group moved. A side-only change
                        // therefore passes the previously reported y with `yChanged` false.
                        if(selected[1] != newSelected[1]) {
                            if(newSelected[1] == 3) {
                                selectedY[0] = highPosition;
                            } else if(newSelected[1] == 4) {
                                selectedY[0] = middlePosition;
                            } else if(newSelected[1] == 5) {
                                selectedY[0] = low;
                            }
                            yChanged = true;
                        }
                        listener.onPositionChanged(side, yChanged, selectedY[0]);

                        // Updated after notifying, so the next click is compared with what the
                        // listener last received.
                        selected[0] = newSelected[0];
                        selected[1] = newSelected[1];

                    }
                }
            }
        });

        // Replaces the choice state after the items are set so that both groups start from
        // `selected`. It is given a new array rather than `selected` itself.
        adapter.setChoiceState(new ChoiceDialog.GroupChoiceState(new int[] { selected[0], selected[1] }, groupSize));


        setPositiveButton(ResourceUtil.getString(R.string.button_confirm), new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        if (showCustomize) {
            setMiddleButton(R.string.customize, new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    dismiss();
                    listener.onCustomize();
                }
            });
        }

        setNegativeButton(R.string.button_cancel, new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Reverts only if something was reported. It sends the opening side (index 2
                // mapped to 3) and `currentY`, with `yChanged` true only when y had moved.
                if (selSide != selected[0] || currentY != selectedY[0]) {
                    listener.onPositionChanged(selSide == 2 ? 3 : selSide, currentY != selectedY[0], currentY);
                }
                dismiss();
            }
        });

        setCancelable(enableOutsideDismiss);
    }
}
