/*
 * A single-choice list drawn as rows with radio buttons, built from a string-array attribute or
 * from a list passed to setChoices. Attributes also set the orientation, which item layout is
 * used, the starting selection and an optional title. Each row is tagged with its index. Tapping a
 * row stores that index and calls setChoice, which checks that row's button, unchecks the rest and
 * tells the optional listener. selectedIndex is shared by the build, click and query paths.
 */
package com.galnono.android.dialog.input;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import callback.ChoicesChangeListener;

import app.theme.ThemeLayoutInflater;

import java.util.ArrayList;
import java.util.List;

import app.util2.AndroidUtils;
import app.util2.ResourceUtil;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FVFlatChoiceInput extends LinearLayout {
    /**
     * Holds the choice texts as CharSequence or String. getInputValue casts the selected entry to
     * String.
     */
    private List choices;
    private int selectedIndex = 0;
    private String inputName;
    private boolean isVertical = true;
    private boolean isChoiceAtEnd = true;

    private TextView titleView;
    private LinearLayout choiceContainer;

    public FVFlatChoiceInput(Context context, AttributeSet attrSet) {
        super(context, attrSet);
        readAttributes(context, attrSet);
        initViews();
    }

    /**
     * Adds one row per choice to the container. With no choices it adds nothing.
     */
    private void buildItems() {
        if (choices == null)
            return;

        if (!isVertical) {
            // Only the horizontal case is set here; vertical relies on the container's orientation
            // in the layout.
            choiceContainer.setOrientation(HORIZONTAL);
        }
        for (int i = 0; i < choices.size(); i++) {
            LinearLayout layout = null;
            if (isChoiceAtEnd)
                layout = (LinearLayout) ThemeLayoutInflater.from(getContext())
                        .inflate(R.layout.dlg_flat_choice_input_item, null);
            else
                layout = (LinearLayout) ThemeLayoutInflater.from(getContext())
                        .inflate(R.layout.dlg_flat_choice_input_item2, null);

            LayoutParams params = null;

            if (isVertical) {
                params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            } else {
                // Width 0 with weight 1 gives every item an equal share of the row; for example,
                // three choices get a third each.
                params = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
                params.weight = 1;
            }
            choiceContainer.addView(layout, params);

            TextView nameView = (TextView) layout.findViewById(R.id.dlg_flat_choice_input_item_name);
            nameView.setText((CharSequence) choices.get(i));

            // the tag holds the item's index in the choice list
            layout.setTag(Integer.valueOf(i));
            layout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer index = (Integer) v.getTag();
                    selectedIndex = index;
                    setChoice(index);
                }
            });
        }
        // The starting selection is applied only if it names a built row. A listener already set
        // is notified by this call.
        if (selectedIndex >= 0 && selectedIndex < choiceContainer.getChildCount())
            setChoice(selectedIndex);
    }

    private void readAttributes(Context context, AttributeSet attrSet) {
        TypedArray array = context.obtainStyledAttributes(attrSet, R.styleable.FVDialogInput);
        int id = array.getResourceId(R.styleable.FVDialogInput_fvInputChoiceSource, 0);
        // Zero means no source attribute. choices then stays null and no rows are built.
        if (id > 0) {
            String[] items = context.getResources().getStringArray(id);
            for (int i = 0; i < items.length; i++) {
                if (this.choices == null)
                    this.choices = new ArrayList();
                this.choices.add(items[i].toString());
            }
        }
        this.isVertical = array.getBoolean(R.styleable.FVDialogInput_fvInputChoiceVertical, true);
        this.isChoiceAtEnd = array.getBoolean(R.styleable.FVDialogInput_fvInputChoiceAtEnd, true);
        this.selectedIndex = array.getInt(R.styleable.FVDialogInput_fvInputChoiceSelect, 0);
        inputName = array.getString(R.styleable.FVDialogInput_fvInputName);
        array.recycle();
    }

    boolean initialized = false;

    private void initViews() {
        // Guards against building and adding the layout twice.
        if (initialized)
            return;
        initialized = true;
        View layout = ThemeLayoutInflater.from(getContext()).inflate(R.layout.dlg_flat_choice_input, null);
        addView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        titleView = (TextView) layout.findViewById(R.id.dlg_flat_choice_input_name);
        choiceContainer = (LinearLayout) layout.findViewById(R.id.dlg_flat_choice_input_container);
        // The title row is hidden when no name attribute was given.
        if (AndroidUtils.isEmpty(this.inputName)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setTextColor(ResourceUtil.getColor2(R.color.text_ff888888));
            titleView.setText(this.inputName);
        }
        buildItems();
    }

    public void setItemText(int index, String itemText) {
        // Out-of-range indexes are ignored. Both the list entry and the row's text are updated, so
        // getInputValue matches the screen.
        if (index < 0 || index >= choices.size())
            return;
        choices.set(index, itemText);
        LinearLayout layout = (LinearLayout) choiceContainer.getChildAt(index);
        TextView nameView = (TextView) layout.findViewById(R.id.dlg_flat_choice_input_item_name);
        nameView.setText((CharSequence) choices.get(index));
    }

    public void setChoices(List c, int index) {
        // Old rows are removed before the null check, so a null list leaves an empty container.
        choiceContainer.removeAllViews();
        if (c == null)
            return;

        choices = c;
        selectedIndex = index;
        // An out-of-range index falls back to the first item. For example, three choices with
        // index 4 select index 0.
        if (index < 0 || index >= c.size())
            selectedIndex = 0;
        buildItems();
    }

    public String getInputValue() {
        return (String) choices.get(selectedIndex);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    ChoicesChangeListener choicesChangeListener = null;

    public void setChoice(int index) {
        boolean isChecked = false;
        // Walks every row so that exactly one button ends up checked. If index matches no row, for
        // example -1, all rows are unchecked, selectedIndex keeps its old value and the listener
        // is not called.
        for (int i = 0; i < choices.size(); i++) {
            LinearLayout layout = (LinearLayout) choiceContainer.getChildAt(i);
            if (i != index) {
                RadioButton button = (RadioButton) layout.findViewById(R.id.dlg_flat_choice_input_item_choice);
                button.setChecked(false);
            } else {
                isChecked = true;
                RadioButton button = (RadioButton) layout.findViewById(R.id.dlg_flat_choice_input_item_choice);
                button.setChecked(true);
                selectedIndex = i;
            }
        }
        if (choicesChangeListener != null && isChecked) {
            choicesChangeListener.onChoiceChanged(index, choices.get(index));
        }
    }

    public void setChoicesChangeListener(ChoicesChangeListener listener) {
        choicesChangeListener = listener;
    }
}
