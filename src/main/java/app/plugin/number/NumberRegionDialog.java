/*
 * Edits the number range through a two-field dialog pre-filled from the saved range. Confirming
 * validates and parses both fields, stores the pair on the owning NumberPlugin and in
 * AppSettings2, closes the dialog and asks the plugin to draw a new number. Cancelling only hides
 * the keyboard and closes the dialog. Nothing appears until show is called.
 */
package app.plugin.number;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.galnono.android.AppSettings2;
import com.galnono.android.dialog.DoubleEditDialog;
import com.galnono.android.dialog.input.FVEditInput;

import app.talretro.StringIds;
import app.model.TaskContext;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;

public class NumberRegionDialog {
    private Context context = null;
    private DoubleEditDialog regionDialog = null;
    private FVEditInput minInput = null;
    private FVEditInput maxInput = null;
    private NumberPlugin owner = null;

    public NumberRegionDialog(Context context, NumberPlugin plugin, TaskContext taskContext) {
        this.context = context;
        this.owner = plugin;
        regionDialog = new DoubleEditDialog(context, context.getString(StringIds.number_region_setting), context.getString(StringIds.msg_from), context.getString(StringIds.msg_to), taskContext);
        int[] range = AppSettings2.getInstance().getNumberRegion();
        minInput = regionDialog.getFirstInput();
        minInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        minInput.setHint(ResourceUtil.getString(StringIds.number_example));
        maxInput = regionDialog.getSecondInput();
        maxInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        maxInput.setHint(ResourceUtil.getString(StringIds.number_example));
        // With no saved range the fields stay empty and show only the hint.
        if (range != null) {
            minInput.setInputValue(range[0] + "");
            maxInput.setInputValue(range[1] + "");
        }
        regionDialog.setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateInput()) {
                    int min = 0, max = 0;
                    try {
                        // The values are parsed again after validateInput; if one still fails
                        // here, a toast is shown and the range stays unchanged.
                        min = Integer.parseInt(minInput.getInputValue());
                        max = Integer.parseInt(maxInput.getInputValue());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        ToastUtils.show(StringIds.task_fail, Toast.LENGTH_SHORT);
                        return;
                    }
                    // The range is applied before dismiss and post, so the next number already
                    // uses it; owner.post(null) passes no follow-up runnable.
                    applyRange(min, max);
                    hideKeyboard();
                    regionDialog.dismiss();
                    if (owner != null) {
                        owner.post(null);
                    }
                }
            }
        });
        regionDialog.setNegativeButton(StringIds.button_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                regionDialog.dismiss();
            }
        });
    }

    /**
     * Both fields must parse as int, max must be positive, and min must be strictly below max. An
     * empty field fails parsing, while a null field counts as 0, so a null max fails the max
     * check. For example, 3..3 fails on min and 0..10 passes. Only the first broken rule is
     * reported, on the field that broke it.
     */
    private boolean validateInput() {
        int min = 0;
        int max = 0;
        try {
            if (minInput.getInputValue() != null) {
                min = Integer.parseInt(minInput.getInputValue());
            }
        } catch (Exception e) {
            minInput.setErrorText(ResourceUtil.getString(StringIds.region_error));
            return false;
        }
        try {
            if (maxInput.getInputValue() != null) {
                max = Integer.parseInt(maxInput.getInputValue());
            }
        } catch (Exception e) {
            maxInput.setErrorText(ResourceUtil.getString(StringIds.region_error));
            return false;
        }
        if (max <= 0) {
            maxInput.setErrorText(ResourceUtil.getString(StringIds.region_error));
            return false;
        }
        if (min >= max) {
            minInput.setErrorText(ResourceUtil.getString(StringIds.region_error));
            return false;
        }
        return true;
    }


    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(minInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Updates the plugin's in-memory range and saves it, so later plugin builds read the same
     * values from AppSettings2.
     */
    public void applyRange(int min, int max) {
        owner.setRange(new int[]{min, max});
        AppSettings2.getInstance().setNumberRegion(min, max);
    }

    public void show() {
        if (regionDialog != null) {
            regionDialog.show();
        }
    }
}
