/*
 * Backs a settings screen for the floating AI button. After inflation, setupViews wires a show
 * switch that stores the "ai_button_show" flag, restarts the remote UI and enables or disables a
 * long-press item. That item opens a multi-choice dialog of features whose confirmed selection is
 * saved and shown as the item's description. The longPressItem field is shared by the switch
 * listener, the dialog and updateDescription, so it must be assigned before any of them run.
 */
package com.galnono.android.galnono.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.galnono.android.AppSettings2;
import com.galnono.android.dialog.MultiChoiceDialog;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.widget.FVPrefItem;

import java.util.ArrayList;
import java.util.List;

import app.ai2.FeatureTitles;
import app.model.FloatWindowManager;
import app.model.TaskContext;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;

public class FooSettingAIButton extends AccessibilityWarningView {
    /**
     * Feature ids in the order they appear in the dialog, which is also the order in which a
     * confirmed selection is saved.
     */
    private int[] buttonOrder = new int[]{6, 1, 0, 2, 3, 4, 5};
    private FVPrefItem longPressItem;

    public FooSettingAIButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Linear search; an empty array yields false.
     */
    private boolean containsId(int[] array, int id) {
        for (int item : array) {
            if (item == id) {
                return true;
            }
        }
        return false;
    }
    private void setupViews() {
        findViewById(R.id.title_bar_back).setOnClickListener(v -> dismiss());

        FVPrefItem showSwitch = (FVPrefItem) findViewById(R.id.v_set_show_ai_button);
        boolean isShown = AppSettings2.getInstance().getBoolean("ai_button_show", false);
        showSwitch.setChecked(isShown);
        showSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings2.getInstance().setBooleanPref("ai_button_show", isChecked);
                FVMainUIService.getInstance().restartRemote();
                // longPressItem is already assigned by the time a user can toggle, since
                // setupViews assigns it before returning.
                longPressItem.setEnabled(isChecked);
            }
        });
        // A click flips the switch from the stored flag rather than from the view state, which
        // fires the listener above.
        showSwitch.setOnClickListener(v -> showSwitch.setChecked(!AppSettings2.getInstance().getBoolean("ai_button_show", false)));

        longPressItem = (FVPrefItem) findViewById(R.id.v_set_long_press_switch);
        longPressItem.setEnabled(isShown);

        longPressItem.setOnClickListener(v -> {
            TaskContext ui = FloatWindowManager.getUICreatorOf(v);
            showLongPressDialog(ui);
        });
        // Runs last because it writes into longPressItem, which is only assigned a few lines
        // earlier.
        updateDescription();
    }

    private void showLongPressDialog(TaskContext t_) {
        MultiChoiceDialog dialog = new MultiChoiceDialog(context, null, t_);
        List<MultiChoiceDialog.ChoiceItem> choiceItems = new ArrayList<>();
        
        int[] selected = AppSettings2.getInstance().getAiButtonTypes();
        for (int i : buttonOrder) {
            // Each item starts checked only if its id is among the stored types; tag keeps the id
            // for saving.
            MultiChoiceDialog.ChoiceItem item = new MultiChoiceDialog.ChoiceItem(FeatureTitles.getFeatureTitle(i), containsId(selected, i));
            item.tag = i;
            choiceItems.add(item);
        }

        dialog.setItems2(choiceItems);
        dialog.setDefaultNegativeButton();
        // Keep at least one and at most two items selected
        dialog.setItemClickInterceptor((index, item) -> {
            int checkedItemNum = 0;
            for (int i = 0; i < choiceItems.size(); ++i) {
                if (choiceItems.get(i).checked) {
                    ++checkedItemNum;
                }
            }
            boolean checked = ((MultiChoiceDialog.ChoiceItem) item).checked;
            if (checked && checkedItemNum == 1) {
                ToastUtils.show(R.string.can_not_be_null, Toast.LENGTH_LONG);
                return false;
            } else if (!checked && checkedItemNum >= 2) {
                int umax = 2;
                String s = ResourceUtil.getFormattedString(R.string.msg_max_limit, umax);
                ToastUtils.show(s, Toast.LENGTH_LONG);
                return false;
            } else {
                return true;
            }
        });

         dialog.setPositiveButton(R.string.button_confirm, v -> {
                    List<Integer> list = new ArrayList<>();
                    for (int i = 0; i < choiceItems.size(); i++) {
                        MultiChoiceDialog.ChoiceItem item = choiceItems.get(i);
                        if (item.checked) {
                            list.add((Integer) item.tag);
                        }
                    }
                    // Second guard against saving an empty selection, in addition to the click
                    // interceptor.
                    if (list.isEmpty()) {
                        ToastUtils.show(R.string.can_not_be_null, Toast.LENGTH_LONG);
                        return;
                    }

                    dialog.dismiss();

                    // Ids are saved in buttonOrder order, not click order: choosing 0 then 6
                    // stores [6, 0].
                    AppSettings2.getInstance().setAiButtonTypes(list.toArray(new Integer[0]));
                    updateDescription();
                });
        dialog.show();
    }

    /**
     * Joins the stored feature titles with ", ", e.g. two ids give "A, B"; an empty array clears
     * the text.
     */
    private void updateDescription() {
        int[] selected = AppSettings2.getInstance().getAiButtonTypes();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < selected.length; i++) {
            sb.append(FeatureTitles.getFeatureTitle(selected[i]));
            if (i < selected.length - 1) {
                sb.append(", ");
            }
        }
        longPressItem.setDescText(sb.toString());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // setupViews needs the inflated child views, so it cannot run in the constructor.
        setupViews();
    }
}
