/*
 * Builds a settings dialog of six rows, each a ScreenRecorderStopSettingItemLayout, for shake,
 * power key, notification icon and click, long-press and double-click on the record button. Each
 * row is seeded from AppSettings2 through selectIndex, and its OnSelectListener writes the chosen
 * index straight back, so nothing waits for a confirm button. Click, long-press and double-click
 * changes, and the shared transparency chosen in showAlphaDialog, are then pushed to the remote
 * service through updateScreenRecordButton. A shake-type change instead calls the remote
 * callback's onAttach, and shake sensitivity is a separate integer preference picked in its own
 * ChoiceDialog.
 */
package com.galnono.android.galnono.screencapture;

import android.content.Context;
import android.content.DialogInterface;
import android.os.RemoteException;
import android.view.View;
import android.widget.ImageView;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.GalnoNoServiceCallback;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.theme.ThemeLayoutInflater;
import app.model.FloatWindowManager;
import app.model.TaskContext;
import app.util2.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

public class ScreenRecorderSettingDialog extends StandardDialog {
    /**
     * Set in init before any listener exists; the ChoiceDialogs opened later from click handlers
     * are built with it.
     */
    private Context context;

    public ScreenRecorderSettingDialog(Context context, TaskContext taskContext) {
        super(context, ResourceUtil.getString(R.string.function_settings), taskContext);
        init(context);
    }

    private void init(Context context) {
        this.context = context;

        this.setTitleActionIcon(R.drawable.toolbar_close, ResourceUtil.getString(R.string.action_close), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        View v = ThemeLayoutInflater.from(context).inflate(R.layout.screen_recorder_stop_setting_dlg, null);
        this.setBodyView(v);
        // The bottom buttons are hidden because every selection is saved the moment it is made, so
        // nothing remains to confirm.
        this.setBottomBtnLayoutVisibility(false);

        // Each row is found by id in the inflated body; if an id were absent from the layout,
        // findViewById would return null and the setup call would throw a NullPointerException.
        ScreenRecorderStopSettingItemLayout shakeLayout = v.findViewById(R.id.setting_shake);
        setupShakeItem(shakeLayout);

        ScreenRecorderStopSettingItemLayout powerLayout = v.findViewById(R.id.setting_power);
        setupPowerItem(powerLayout);

        ScreenRecorderStopSettingItemLayout notificationLayout = v.findViewById(R.id.setting_noitification);
        setupNotificationItem(notificationLayout);

        ScreenRecorderStopSettingItemLayout clickLayout = v.findViewById(R.id.setting_click_button);
        setupFindAndClickItem(clickLayout);

        ScreenRecorderStopSettingItemLayout longClickLayout = v.findViewById(R.id.setting_long_click_button);
        setupLongPressItem(longClickLayout);

        ScreenRecorderStopSettingItemLayout doubleClickLayout = v.findViewById(R.id.setting_double_click_button);
        setupDoubleClickItem(doubleClickLayout);
    }

    /**
     * Before Lollipop the item view at index 1 is removed from a row; all six setup methods call
     * this first, before adjusting their own items.
     */
    private void hideIfUnsupported(ScreenRecorderStopSettingItemLayout layout) {
        if (!ScreenRecorderManager.isLollipopOrLater()) {
            layout.getItemView(1).setVisibility(View.GONE);
        }
    }

    private void setupFindAndClickItem(ScreenRecorderStopSettingItemLayout layout) {
        hideIfUnsupported(layout);
        // Item 3 is shown for this row and for the long-press row, while the double-click row
        // hides it.
        layout.setItemVisibility(3, View.VISIBLE);

        layout.setTitle(ResourceUtil.getString(R.string.task_screen_op_find_and_click));

        // The stored int is passed to selectIndex unchanged, and onSelect stores the raw index, so
        // its meaning follows the item order in the layout.
        layout.selectIndex(com.galnono.android.AppSettings2.getInstance().getScreenRecordClickType());
        // The settings action of the click, long-press and double-click rows opens the same
        // chooser, which writes one shared key, screen_record_button_trans.
        layout.setSettingOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAlphaDialog(view);
            }
        });

        layout.setOnSelectListener(new ScreenRecorderStopSettingItemLayout.OnSelectListener() {
            @Override
            public void onSelect(int index) {
                AppSettings2.getInstance().setScreenRecordClickType(index);

                // The remote button re-reads the click types only when told, so without this call
                // the new type would not take effect there.
                updateScreenRecordButton();
            }
        });
    }

    private void setupDoubleClickItem(ScreenRecorderStopSettingItemLayout layout) {
        hideIfUnsupported(layout);
        layout.setTitle(ResourceUtil.getString(R.string.double_click_button));
        // Here item 1 is hidden on every version, not only before Lollipop, and item 3 is hidden
        // as well.
        layout.setItemVisibility(1, View.GONE);
        layout.setItemVisibility(3, View.GONE);

        layout.selectIndex(com.galnono.android.AppSettings2.getInstance().getScreenRecordDoubleClickType());
        layout.setSettingOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAlphaDialog(view);
            }
        });

        layout.setOnSelectListener(new ScreenRecorderStopSettingItemLayout.OnSelectListener() {
            @Override
            public void onSelect(int index) {
                AppSettings2.getInstance().setScreenRecordDoubleClickType(index);

                updateScreenRecordButton();
            }
        });
    }

    private void setupLongPressItem(ScreenRecorderStopSettingItemLayout layout) {
        hideIfUnsupported(layout);
        layout.setTitle(ResourceUtil.getString(R.string.long_press_button));
        layout.setItemVisibility(3, View.VISIBLE);

        layout.selectIndex(com.galnono.android.AppSettings2.getInstance().getScreenRecordLongClickType());
        layout.setSettingOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAlphaDialog(view);
            }
        });

        layout.setOnSelectListener(new ScreenRecorderStopSettingItemLayout.OnSelectListener() {
            @Override
            public void onSelect(int index) {
                AppSettings2.getInstance().setScreenRecordLongClickType(index);

                updateScreenRecordButton();
            }
        });
    }

    private void setupNotificationItem(ScreenRecorderStopSettingItemLayout layout) {
        hideIfUnsupported(layout);
        layout.setTitle(ResourceUtil.getString(R.string.setting_notification_icon));
        // This row is fixed at index 0 and gets no select listener, so nothing is ever saved for
        // it.
        layout.selectIndex(0);
        ImageView iv1 = layout.getItemView(1);
        iv1.setEnabled(false);
        // GONE collapses item 1, while INVISIBLE on item 2 keeps its space in the row.
        iv1.setVisibility(View.GONE);

        ImageView iv2 = layout.getItemView(2);
        iv2.setEnabled(false);
        iv2.setVisibility(View.INVISIBLE);
    }

    private void setupPowerItem(ScreenRecorderStopSettingItemLayout layout) {
        hideIfUnsupported(layout);

        layout.setTitle(ResourceUtil.getString(R.string.gesture_press_power_to));
        // The power type lives under its own raw key with default 0, and a change here does not
        // call updateScreenRecordButton.
        layout.selectIndex(com.galnono.android.AppSettings2.getInstance().getIntPref("screen_record_power_type", 0));
        layout.setOnSelectListener(new ScreenRecorderStopSettingItemLayout.OnSelectListener() {
            @Override
            public void onSelect(int index) {
                AppSettings2.getInstance().setIntPref("screen_record_power_type", index);
            }
        });
    }

    private void setupShakeItem(ScreenRecorderStopSettingItemLayout layout) {
        hideIfUnsupported(layout);

        layout.setTitle(ResourceUtil.getFormattedString(R.string.setting_screen_record_shake_to, ""));
        layout.selectIndex(AppSettings2.getInstance().getIntPref("screen_record_shake_type", 0));

        layout.setSettingOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChoiceDialog dialog = new ChoiceDialog(context, FloatWindowManager.getUICreatorOf(v));
                dialog.setTitle(ResourceUtil.getString(R.string.setting_screen_recording_shake_sensitivity));

                // Read on each click, so the dialog reflects the latest value; the default 1
                // selects the middle entry in the order Low (0), Default (1), High (2).
                final int sr = com.galnono.android.AppSettings2.getInstance().getIntPref("screen_record_shake_sensitivity", 1);
                List<String> items = new ArrayList<>();
                items.add(ResourceUtil.getString(R.string.position_low));
                items.add(ResourceUtil.getString(R.string.setting_default));
                items.add(ResourceUtil.getString(R.string.position_high));

                dialog.setSingleChoiceItems(items, sr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlgInterface, int i) {
                        // The dialog closes first; choosing the entry already stored writes
                        // nothing, e.g. with sr = 1, tapping Default just returns.
                        dialog.dismiss();
                        if (sr == i) {
                            return;
                        }
                        AppSettings2.getInstance().setIntPref("screen_record_shake_sensitivity", i);
                    }
                });
                dialog.show();

            }
        });

        layout.setOnSelectListener(new ScreenRecorderStopSettingItemLayout.OnSelectListener() {
            @Override
            public void onSelect(int index) {
                AppSettings2.getInstance().setIntPref("screen_record_shake_type", index);
                // The remote onAttach runs only when callbacks are enabled and a remote service
                // exists; a RemoteException is printed and not rethrown, and the new shake type is
                // already saved either way.
                if (FooApp.callbacksEnabled) {
                    GalnoNoServiceCallback callback = FVMainUIService.getInstance().getRemoteService();
                    if (callback != null) {
                        try {
                            callback.onAttach();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }


    /**
     * Offers six fixed percentages, 0, 5, 20, 50, 70 and 90, labelled "0%" to "90%"; the stored
     * preference is the percentage itself, not the list index.
     */
    private void showAlphaDialog(View v) {
        ChoiceDialog dialog = new ChoiceDialog(context, FloatWindowManager.getUICreatorOf(v));
        dialog.setTitle(ResourceUtil.getString(R.string.setting_set_icon_alpha));
        final List<String> items = new ArrayList<>();
        final List<Integer> values = new ArrayList<>();
        values.add(0);
        values.add(5);
        values.add(20);
        values.add(50);
        values.add(70);
        values.add(90);
        for (Integer i : values) {
            items.add(i + "%");
        }

        final int currentValue = AppSettings2.getInstance().getIntPref("screen_record_button_trans", 50);
        // With the default 50 this is index 3; a stored value outside the six, such as 30, gives
        // -1, so any tap differs from it and is saved.
        final int currentIndex = values.indexOf(currentValue);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialog.dismiss();
                if (i == currentIndex) {
                    return;
                }
                // Maps the tapped index back to its percentage, e.g. i = 4 stores 70.
                int v = values.get(i);
                AppSettings2.getInstance().setIntPref("screen_record_button_trans", v);
                updateScreenRecordButton();
            }
        };

        dialog.setSingleChoiceItems(items, currentIndex, listener);
        dialog.show();
    }

    /**
     * The record button lives in the floating-icon process: its remote onCleanup re-reads the click
     * types and the transparency (ScreenRecorderFloatButton.update()).
     */
    private static void updateScreenRecordButton() {
        // Catching Exception also absorbs a NullPointerException when no remote service is bound;
        // the error is only printed, and the caller goes on as if the update succeeded.
        try {
            FVMainUIService.getInstance().getRemoteService().onCleanup();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
