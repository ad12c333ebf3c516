/*
 * Shows a labeled row with the selected item from a list. Tapping the row opens a ChoiceDialog
 * listing the choices, and picking one stores the index, updates the shown text and notifies the
 * ChoicesChangeListener. Choices come from an XML string array or from setChoices and
 * setChoicesWithValues. When useValues is set, the shown text comes from choiceValues at the same
 * index, while getInputValue still returns the choice. An out-of-range selectedIndex is reset to 0
 * in several places. The open dialog is kept so that addChoice can refresh its items.
 */
package com.galnono.android.dialog.input;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import callback.ChoicesChangeListener;

import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.FooApp;

import app.theme.ThemeLayoutInflater;

import java.util.ArrayList;
import java.util.List;

import app.util2.ResourceUtil;

import app.model.FloatWindowManager;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FVChoiceInput extends FrameLayout {
    private TextView nameView, valueView;
    private ImageView divider;
    private LinearLayout valueRow;
    private ImageView moreIcon;
    private String inputName;
    /**
     * choices and choiceValues are parallel lists, both indexed by selectedIndex.
     */
    private List choices;
    private List choiceValues;
    private int selectedIndex = 0;
    private boolean useValues = false;
    ChoiceClickListener choiceClickListener;
    /**
     * A tap opens the dialog only while enabled and when no ChoiceClickListener takes the tap by
     * returning true.
     */
    private OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View arg0) {
            if (enabled && (choiceClickListener == null || !choiceClickListener.interceptClick()))
                showChoiceDialog();
        }
    };
    private String dialogTitle = null;
    private String titleActionText;
    private int titleActionIcon = 0;
    private View.OnClickListener titleActionListener = null;
    /**
     * Passed to setShowRadio each time the dialog is built.
     */
    boolean cancelable = true;
    /**
     * Holds the dialog while it is open; a pick sets it back to null.
     */
    private ChoiceDialog dialog = null;
    ChoicesChangeListener choicesChangeListener = null;
    private boolean enabled = true;

    public FVChoiceInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs);
        initView();
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        if (inputName != null)
            return;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FVDialogInput);
        inputName = a.getString(R.styleable.FVDialogInput_fvInputName);

        // 0 means the attribute is absent. The list is created only inside the loop, so an empty
        // array leaves choices null and no value is shown.
        int sourceId = a.getResourceId(R.styleable.FVDialogInput_fvInputChoiceSource, 0);
        if (sourceId > 0) {
            String[] items = context.getResources().getStringArray(sourceId);
            for (int i = 0; i < items.length; i++) {
                if (choices == null)
                    choices = new ArrayList<String>();
                choices.add(items[i].toString());
            }
        }

        // The index from XML is not checked here; initView resets it when it is out of range.
        selectedIndex = a.getInt(R.styleable.FVDialogInput_fvInputChoiceSelect, 0);
        a.recycle();
    }

    private void initView() {
        View view = ThemeLayoutInflater.from(getContext()).inflate(R.layout.dlg_choice_input, this);

        nameView = (TextView) view.findViewById(R.id.dlg_choice_input_name);
        valueView = (TextView) view.findViewById(R.id.dlg_choice_input_value);
        divider = (ImageView) view.findViewById(R.id.dlg_choice_input_line);
        valueRow = (LinearLayout) findViewById(R.id.dlg_choice_input_value_row);
        moreIcon = (ImageView) view.findViewById(R.id.dlg_choice_input_more);

        if (inputName != null)
            nameView.setText(inputName);
        nameView.setTextColor(ResourceUtil.getColor2(R.color.text_choice_name));
        valueView.setTextColor(ResourceUtil.getColor2(R.color.text_choice_value));
        if (choices != null) {
            // With three choices and a selected index of 5, the index becomes 0 and the first
            // choice is shown.
            if (selectedIndex < 0 || selectedIndex >= choices.size())
                selectedIndex = 0;
            valueView.setText((CharSequence) choices.get(selectedIndex));
        }

        valueRow.setOnClickListener(clickListener);
    }

    /**
     * Always returns the choice label, even when useValues is on. An out-of-range index is also
     * stored back as 0.
     */
    public String getInputValue() {
        if (choices != null) {
            if (selectedIndex < 0 || selectedIndex >= choices.size())
                selectedIndex = 0;
            return ((String) choices.get(selectedIndex)).toString();
        } else
            return null;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Appends only to lists that already exist, then selects the last element of choices. For
     * example, with two choices the index becomes 2.
     */
    public void addChoice(String choice, String value) {
        if (choices != null && choice != null)
            choices.add(choice);

        if (choiceValues != null && value != null)
            choiceValues.add(value);

        selectedIndex = choices.size() - 1;
        valueView.setText(useValues ? (CharSequence) choiceValues.get(selectedIndex) : (CharSequence) choices.get(selectedIndex));
        // If the dialog is open, its items are replaced so the new entry shows at once.
        if (dialog != null) {
            dialog.setItemsWithIcons(selectedIndex, choices, choiceValues, null, null);
        }
    }

    /**
     * Turning off interactive blocks the click through enabled, dims both texts and fades the more
     * icon to 0.3 alpha.
     */
    public void setInteractive(boolean interactive) {
        if (interactive) {
            valueView.setTextColor(ResourceUtil.getColor2(R.color.text_choice_value));
            nameView.setTextColor(ResourceUtil.getColor2(R.color.text_choice_name));
            moreIcon.setAlpha(1f);
        } else {
            valueView.setTextColor(ResourceUtil.getColor2(R.color.text_choice_value_disable));
            nameView.setTextColor(ResourceUtil.getColor2(R.color.text_choice_name_disable));
            moreIcon.setAlpha(0.3f);
        }
        enabled = interactive;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setChoices(List choiceList, int i) {
        // Plain choices: no value list, and the labels are shown.
        setChoicesWithValues(choiceList, null, i, false);
    }

    public void setChoicesWithValues(List choiceList, List choiceValues, int currentIndex, boolean useValues) {
        choices = choiceList;
        this.choiceValues = choiceValues;
        this.useValues = useValues;
        selectedIndex = currentIndex;
        // A start index outside the list falls back to 0.
        if (selectedIndex < 0 || selectedIndex >= choices.size())
            selectedIndex = 0;
        valueView.setText(useValues ? (CharSequence) choiceValues.get(selectedIndex) : (CharSequence) choices.get(selectedIndex));

        // The listener is told about the clamped index and its choice label, even though the user
        // did not pick anything.
        ChoicesChangeListener choicesChangeListener = this.choicesChangeListener;
        if (choicesChangeListener != null) {
            choicesChangeListener.onChoiceChanged(selectedIndex, choices.get(selectedIndex));
        }
    }

    public void setTitleAction(int icon, String text, OnClickListener listener) {
        titleActionIcon = icon;
        titleActionText = text;
        titleActionListener = listener;
    }

    public void showChoiceDialog() {
        // With a null or empty list, a tap does nothing.
        if (choices == null || choices.isEmpty())
            return;
        // A new dialog is built on every open, using the app context and the UI creator found for
        // this view.
        dialog = new ChoiceDialog(FooApp.context, dialogTitle, FloatWindowManager.getUICreatorOf(this));
        dialog.setItemsWithIcons(selectedIndex, choices, choiceValues, null, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // On a pick, the dialog is dismissed and its reference cleared before the new
                // index is stored and shown.
                dialog.dismiss();
                dialog = null;
                selectedIndex = arg1;
                valueView.setText(useValues ? (CharSequence) choiceValues.get(selectedIndex) : (CharSequence) choices.get(selectedIndex));
                ChoicesChangeListener choicesChangeListener = FVChoiceInput.this.choicesChangeListener;
                if (choicesChangeListener != null) {
                    choicesChangeListener.onChoiceChanged(arg1, choices.get(selectedIndex));
                }
            }
        });
        // The title action is added only when an icon is set; text and a listener alone are not
        // enough.
        if (titleActionIcon != 0)
            dialog.setTitleActionIcon(titleActionIcon, titleActionText, titleActionListener);
        dialog.setShowRadio(cancelable);
        dialog.show();
    }

    public void setChoicesChangeListener(ChoicesChangeListener choicesChangeListener) {
        this.choicesChangeListener = choicesChangeListener;
    }

    public void setChoicesDialogTitle(String title) {
        dialogTitle = title;
    }

    public void setInputName(String name) {
        inputName = name;
        nameView.setText(name);
    }

    public void setOnChoiceClickListener(ChoiceClickListener listener) {
        choiceClickListener = listener;
    }

    public void setSelectedIndex(int index) {
        // An index outside the list is ignored. No listener is called in either case.
        if (index >= 0 && index < choices.size()) {
            selectedIndex = index;
            valueView.setText(useValues ? (CharSequence) choiceValues.get(selectedIndex) : (CharSequence) choices.get(selectedIndex));
        }
    }

    public void setValueText(String value) {
        // Changes only the shown text. selectedIndex stays the same, and the next selection change
        // overwrites this text.
        valueView.setText(value);
    }
    
    /**
     * Return true from interceptClick to handle the tap yourself and keep the dialog from opening.
     */
    public interface ChoiceClickListener {
        boolean interceptClick();
    }
}
