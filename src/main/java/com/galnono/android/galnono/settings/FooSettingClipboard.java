/*
 * Builds the clipboard settings panel and ties each row to a preference in AppSettings2. There are
 * four switches for boolean keys, three choice dialogs for the auto-hide time, history capacity
 * and merge separator, and a confirmed action that clears unpinned clipboard items. initViews must
 * run before the panel is used. It reads each stored value to set the row's first state and text,
 * and each later change goes through a listener that writes the preference and updates the row
 * text. The fields hideTime and capacity cache the last stored values, so the dialogs can
 * preselect the current choice and skip a choice that did not change.
 */
package com.galnono.android.galnono.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.FooInternalUI;
import com.galnono.android.clipboard.FVClipboardItem;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.widget.FVPrefItem;

import java.util.ArrayList;
import java.util.List;

import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import app.model.FloatWindowManager;

/**
 * Rows are found by id in initViews, so the inflated layout must contain every id used there or
 * the first call on the result will fail.
 */
public class FooSettingClipboard extends FooInternalUI {

    private FVPrefItem dialogItem;
    private FVPrefItem storeItem;
    private FVPrefItem mainIconItem;
    private FVPrefItem addressBarItem;
    private FVPrefItem capacityItem;
    private FVPrefItem mergerModeItem;
    private FVPrefItem clearItem;
    private FVPrefItem autoHideItem;

    /**
     * Auto-hide time in seconds as stored under clipboard_hide_time; a negative value is shown
     * with the always label and is written as -1.
     */
    private int hideTime;
    /**
     * History capacity as stored under clipboard_capacity; a negative value is shown with the
     * unlimited label and is written as -1.
     */
    private int capacity;

    public FooSettingClipboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean initialized = false;

    /**
     * Runs its setup on the first call only. It sets each row's first state from the stored
     * preference, then attaches listeners, and all later writes happen inside those listeners.
     */
    public void initViews() {
        if (initialized)
            return;

        initialized = true;
        setOnClickListener(null);

        // The back arrow in the title bar closes the panel through dismiss.
        findViewById(R.id.title_bar_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        dialogItem = findViewById(R.id.clipboard_dialog);
        // The show-dialog switch is on when the key has never been written.
        dialogItem.setChecked(AppSettings2.getInstance().getBoolean("showclipboarddialog", true));
        dialogItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton checkButton, boolean isChecked) {
                AppSettings2.getInstance().setBooleanPref("showclipboarddialog", isChecked);
            }
        });
        // Tapping the row instead of the switch writes nothing itself: it sets the switch to the
        // negation of the stored value and leaves the write to the checked-change listener above.
        // The other switch rows repeat this pattern.
        dialogItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean showAuto = !AppSettings2.getInstance().getBoolean("showclipboarddialog", true);
                dialogItem.setChecked(showAuto);
            }
        });

        storeItem = findViewById(R.id.clipboard_store_operation);

        storeItem.setChecked(AppSettings2.getInstance().getBoolean("store_to_clipboard", true));
        storeItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton checkButton, boolean isChecked) {
                AppSettings2.getInstance().setBooleanPref("store_to_clipboard", isChecked);

            }
        });

        storeItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean showAuto = !AppSettings2.getInstance().getBoolean("store_to_clipboard", true);
                storeItem.setChecked(showAuto);
            }
        });

        mainIconItem = findViewById(R.id.clipboard_enable_mainicon_paste);
        mainIconItem.setChecked(AppSettings2.getInstance().getBoolean("enable_main_icon_paste", true));
        mainIconItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton checkButton, boolean isChecked) {
                AppSettings2.getInstance().setBooleanPref("enable_main_icon_paste", isChecked);
            }
        });

        mainIconItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean showAuto = !AppSettings2.getInstance().getBoolean("enable_main_icon_paste", true);
                mainIconItem.setChecked(showAuto);
            }
        });

        // Hides the main-icon row when FooApp.noMainIcon is set, but its listeners stay bound.
        if (FooApp.noMainIcon) {
            mainIconItem.setVisibility(GONE);
        }


        addressBarItem = findViewById(R.id.clipboard_enable_address_bar_paste_button);

        // Unlike the other switches, the address-bar paste button defaults to off, and the click
        // handler below uses the same false default so the two agree.
        addressBarItem.setChecked(AppSettings2.getInstance().getBoolean("enable_address_bar_paste_button", false));
        addressBarItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton checkButton, boolean isChecked) {
                AppSettings2.getInstance().setBooleanPref("enable_address_bar_paste_button", isChecked);
            }
        });

        addressBarItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean showAuto = !AppSettings2.getInstance().getBoolean("enable_address_bar_paste_button", false);
                addressBarItem.setChecked(showAuto);
            }
        });

        autoHideItem = findViewById(R.id.clipboard_auto_hide_time);
        // Default is 5 seconds; the row text is the number with an s suffix, for example 10 shows
        // as 10s, or the always label when the value is negative.
        hideTime = AppSettings2.getInstance().getIntPref("clipboard_hide_time", 5);
        final String alwaysText = ResourceUtil.getString( R.string.always);
        if (hideTime < 0) {
            autoHideItem.setDescText(alwaysText);
        } else {
            autoHideItem.setDescText(hideTime + "s");
        }
        autoHideItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog is tied to the window that hosts this panel through that window's UI
                // creator.
                final ChoiceDialog dialog = new ChoiceDialog(FooApp.context, FloatWindowManager.getUICreatorOf(FooSettingClipboard.this));

                // Labels in index order; the selected index is mapped back to seconds in the click
                // handler below, so the two mappings must stay in step.
                List<String> times = new ArrayList<String>();
                times.add("1s");
                times.add("3s");
                times.add("5s");
                times.add("10s");
                times.add("30s");
                times.add("60s");
                times.add(alwaysText);

                // Preselects the row that matches the cached hideTime. A stored value not in the
                // list, such as 7, keeps the default index 2, the 5s row, while any negative value
                // selects always.
                int select = 2;
                if (hideTime == 1)
                    select = 0;
                else if (hideTime == 3)
                    select = 1;
                else if (hideTime == 5)
                    select = 2;
                else if (hideTime == 10)
                    select = 3;
                else if (hideTime == 30)
                    select = 4;
                else if (hideTime == 60)
                    select = 5;
                else if (hideTime < 0)
                    select = 6;

                dialog.setSingleChoiceItems(times, select, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface xdialog, int which) {
                        // Dismisses first, so the dialog closes even when the choice is unchanged
                        // and the handler returns early.
                        dialog.dismiss();
                        // Maps the index to seconds: 0 gives 1, 1 gives 3, 2 gives 5, 3 gives 10,
                        // 4 gives 30, 5 gives 60, and any other index, here 6, gives -1 for
                        // always.
                        int n = 1;
                        if (which == 0)
                            n = 1;
                        else if (which == 1)
                            n = 3;
                        else if (which == 2)
                            n = 5;
                        else if (which == 3)
                            n = 10;
                        else if (which == 4)
                            n = 30;
                        else if (which == 5)
                            n = 60;
                        else
                            n = -1;
                        // Choosing the current value again writes nothing and leaves the row text
                        // as it is.
                        if (hideTime == n)
                            return;
                        // The cache, the preference and the row text are updated together, so the
                        // next dialog preselects the new value.
                        hideTime = n;
                        AppSettings2.getInstance().setIntPref("clipboard_hide_time", hideTime);
                        if (hideTime < 0) {
                            autoHideItem.setDescText(alwaysText);
                        } else {
                            autoHideItem.setDescText(hideTime + "s");
                        }
                    }
                });
                dialog.show();
            }
        });

        capacityItem = findViewById(R.id.clipboard_capacity);
        // Default capacity is 200; a negative stored value is shown with the unlimited label
        // instead of a number.
        capacity = AppSettings2.getInstance().getIntPref("clipboard_capacity", 200);
        final String unlimitedText = ResourceUtil.getString( R.string.unlimited);
        if (capacity < 0) {
            capacityItem.setDescText(unlimitedText);
        } else {
            capacityItem.setDescText(capacity + "");
        }
        capacityItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final ChoiceDialog dialog = new ChoiceDialog(FooApp.context, FloatWindowManager.getUICreatorOf(v));

                // Labels and values are parallel lists: the label at index i stands for
                // capacitys.get(i), and the last one is -1 for unlimited.
                List<String> times = new ArrayList<String>();
                times.add("1");
                times.add("5");
                times.add("20");
                times.add("100");
                times.add("200");
                times.add("500");
                times.add("1000");
                times.add(unlimitedText);

                final List<Integer> capacitys = new ArrayList<Integer>();
                capacitys.add(1);
                capacitys.add(5);
                capacitys.add(20);
                capacitys.add(100);
                capacitys.add(200);
                capacitys.add(500);
                capacitys.add(1000);
                capacitys.add(-1);
                // indexOf compares boxed Integer values with equals, so a stored 500 finds index
                // 5. A value that is not offered, such as 50, gives -1 and falls back to index 4,
                // the 200 row.
                int select = capacitys.indexOf(capacity);

                if (select < 0)
                    select = 4;

                dialog.setSingleChoiceItems(times, select, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface xdialog, int which) {
                        dialog.dismiss();
                        // Looks the number up in the parallel list, so index 7 gives -1 for
                        // unlimited; an unchanged value returns before any write.
                        int n = capacitys.get(which);
                        if (capacity == n)
                            return;
                        capacity = n;
                        AppSettings2.getInstance().setIntPref("clipboard_capacity", capacity);
                        if (capacity < 0) {
                            capacityItem.setDescText(unlimitedText);
                        } else {
                            capacityItem.setDescText(capacity + "");
                        }
                    }
                });
                dialog.show();
            }
        });

        mergerModeItem = findViewById(R.id.clipboard_merger_mode);
        mergerModeItem.setTitleText(ResourceUtil.getString( R.string.separator) + " (" + ResourceUtil.getString( R.string.action_merge) + ")");

        final List<String> times2 = new ArrayList<String>();
        times2.add(ResourceUtil.getString( R.string.action_none));
        times2.add(ResourceUtil.getString( R.string.blank_space));
        times2.add(ResourceUtil.getString( R.string.line_feed));

        // stored merge mode values, in the same order as the labels above
        final List<Integer> mergeModes = new ArrayList<Integer>();
        mergeModes.add(1);
        mergeModes.add(2);
        mergeModes.add(3);
        // The default stored mode is 2, which maps to index 1, the blank-space label; a stored
        // value outside 1 to 3 also falls back to index 1.
        int select2 = mergeModes.indexOf(AppSettings2.getInstance().getIntPref("clipboard_merger_mode", 2));

        if (select2 < 0)
            select2 = 1;
        mergerModeItem.setDescText(times2.get(select2));
        mergerModeItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final ChoiceDialog dialog = new ChoiceDialog(FooApp.context, FloatWindowManager.getUICreatorOf(v));

                // The preference is read again each time the dialog opens rather than cached in a
                // field, so the preselection follows the last write.
                int select = mergeModes.indexOf(AppSettings2.getInstance().getIntPref("clipboard_merger_mode", 2));

                if (select < 0)
                    select = 1;

                dialog.setSingleChoiceItems(times2, select, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface xdialog, int which) {
                        dialog.dismiss();
                        // Unlike hide time and capacity, the chosen mode is written even when it
                        // equals the stored one.
                        int n = mergeModes.get(which);
                        AppSettings2.getInstance().setIntPref("clipboard_merger_mode", n);
                        mergerModeItem.setDescText(times2.get(which));
                    }
                });
                dialog.show();
            }
        });

        clearItem = findViewById(R.id.clipboard_clear);
        clearItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing asks for confirmation first; the cancel button comes from
                // setDefaultNegativeButton.
                MessageDialog dialog = new MessageDialog(FooApp.context, ResourceUtil.getString( R.string.action_delete), ResourceUtil.getString( R.string.setting_clipboard_clear)+ "?",
                        FloatWindowManager.getUICreatorOf(v));
                dialog.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {

                    @Override
                    public void onClick(View vv) {
                        dialog.dismiss();
                        // Removes only unpinned items, then shows a long toast that joins the
                        // clipboard and success strings.
                        FVClipboardItem.clearWithoutPinned();
                        ToastUtils.show(ResourceUtil.getString( R.string.clipboard) + "-" + ResourceUtil.getString( R.string.task_success), Toast.LENGTH_LONG);
                    }
                });
                dialog.setDefaultNegativeButton();
                dialog.show();
            }
        });
    }
}
