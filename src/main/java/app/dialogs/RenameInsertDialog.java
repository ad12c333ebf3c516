/*
 * Builds new names for a list of files by inserting the entered text as a prefix, before the
 * extension, or at a chosen character offset in the base name. The location choice sets sortMode
 * 0, 1 or 2. Choosing the third option opens a numeric EditTextDialog, and only confirming a
 * parseable number sets charIndex and mode 2. Dismissing that dialog without confirming restores
 * the earlier choice. buildNewNames checks the input and returns one name per file in the same
 * order, or null after showing an error.
 */
package app.dialogs;

import android.content.Context;
import android.text.InputType;
import android.view.View;

import com.galnono.android.dialog.EditTextDialog;
import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.dialog.input.FVChoiceInput;
import com.galnono.android.dialog.input.FVEditInput;

import callback.ChoicesChangeListener;
import callback.DismissListener2;

import app.backup.FileActions;
import app.talretro.StringIds;
import app.item.FileItem2;
import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.FileUtils;
import app.util2.ResourceUtil;

import java.util.ArrayList;
import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class RenameInsertDialog extends StandardDialog {
    FVEditInput inputName;
    FVChoiceInput locationChoice;
    private List files;
    /**
     * Insert mode: 0 is prefix, 1 is before the extension, 2 is at charIndex. It starts as prefix.
     */
    int sortMode = 0;
    /**
     * Offset into the base name; used only in mode 2.
     */
    int charIndex = 0;

    public RenameInsertDialog(Context context, String title, List files, TaskContext taskContext) {
        super(context, title, taskContext);
        this.files = files;
        View bodyView = ThemeLayoutInflater.from(context).inflate(R.layout.rename_insert_character, null);
        setBodyView(bodyView);

        inputName = bodyView.findViewById(R.id.ei_name);
        locationChoice = bodyView.findViewById(R.id.ei_location);
        List<String> choices = new ArrayList<>();
        choices.add(ResourceUtil.getString(StringIds.prefix));
        choices.add(ResourceUtil.getString(StringIds.suffix));
        // The third label shows "(?)" until an index is confirmed, and then shows the number
        // entered.
        choices.add(ResourceUtil.getFormattedString(StringIds.character_index,"(?)"));
        locationChoice.setChoices(choices, sortMode);
        locationChoice.setOnChoiceClickListener(new FVChoiceInput.ChoiceClickListener() {
            @Override
            public boolean interceptClick() {
                return false;
            }
        });

        // The listener keeps the choice list so it can open the index dialog with that label and
        // later restore the selection.
        ChoiceListener listener = new ChoiceListener(this, context, choices, taskContext);
        locationChoice.setChoicesChangeListener(listener);

    }

    public List buildNewNames() {
        String fileName = inputName.getInputValue();
        // Empty input is rejected with an error on the field, and null is returned to signal
        // failure.
        if ("".equals(fileName)) {
            inputName.setErrorText(ResourceUtil.getString(StringIds.can_not_be_null));
            return null;
        }

        // Names with characters FileUtils rejects are refused in the same way.
        if (!FileUtils.isValidFileName(fileName)) {
            inputName.setErrorText(ResourceUtil.getString(StringIds.include_special_charact));
            return null;
        }
        List<String> resultNames = new ArrayList<>();
        // Every element of files must be a FileItem2, or the loop throws ClassCastException.
        for (FileItem2 file:(List<FileItem2>)files) {
            if (sortMode == 0) {
                // Prefix mode uses the full title including the extension: "a.txt" with "x_" gives
                // "x_a.txt".
                resultNames.add(fileName + file.getTitle2());
                continue;
            }
            if (sortMode == 1) {
                String[] ss = FileActions.splitNameAndExtension(file);
                // The text goes between the two parts from splitNameAndExtension: parts "a" and
                // ".txt" with "_x" give "a_x.txt".
                resultNames.add(ss[0] + fileName + ss[1]);
                continue;
            }
            if (sortMode == 2) {
                String[] ss = FileActions.splitNameAndExtension(file);
                // If the base name is longer than charIndex, the text is inserted at that offset:
                // "photo" with index 2 and "X" gives "phXoto". Otherwise it is appended: "ab" with
                // index 5 gives "abX".
                if (ss[0].length() > charIndex) {
                    resultNames.add(ss[0].substring(0,charIndex) + fileName + ss[0].substring(charIndex) + ss[1]);
                }else {
                    resultNames.add(ss[0] + fileName + ss[1]);
                }
            }
        }
        // Names are in the same order as files, so callers can pair each name with its file by
        // position.
        return resultNames;
    }

    static class ChoiceListener implements ChoicesChangeListener {
        final RenameInsertDialog dialog;
        final Context context;
        final List choices;
        final TaskContext taskContext;

        ChoiceListener(RenameInsertDialog dialog, Context context, List choices, TaskContext taskContext) {
            this.dialog = dialog;
            this.context = context;
            this.choices = choices;
            this.taskContext = taskContext;
        }

        @Override
        public void onChoiceChanged(int index, Object selectedItem) {
            // Choosing the index option does not change the mode yet; that waits for a confirmed
            // number.
            if (index == 2) {
                EditTextDialog editTextDialog = new EditTextDialog(context, (String)choices.get(index), taskContext);
                // A numeric keyboard is requested for the index.
                editTextDialog.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
                editTextDialog.setDefaultNegativeButton();
                // If the dialog closes without a confirmed index, the listener puts the previous
                // choice back.
                editTextDialog.setDismissListener(new DismissListener(this));

                editTextDialog.setPositiveButton(StringIds.button_confirm, new ConfirmClickListener(this, editTextDialog));
                editTextDialog.show();
            }else {
                // Prefix and suffix take effect as soon as they are chosen.
                dialog.sortMode = index;
            }
        }
    }

    static class ConfirmClickListener implements View.OnClickListener {
        final ChoiceListener choiceListener;
        final EditTextDialog editDialog;

        ConfirmClickListener(ChoiceListener choiceListener, EditTextDialog editDialog) {
            this.choiceListener = choiceListener;
            this.editDialog = editDialog;
        }

        @Override
        public void onClick(View view) {
            String textValue = editDialog.getText();
            try {
                // Text that is not a number returns here with the dialog still open, so nothing
                // changes.
                choiceListener.dialog.charIndex = Integer.parseInt(textValue);
            } catch (NumberFormatException e) {
                return;
            }
            // The label is updated to show the accepted index.
            choiceListener.dialog.locationChoice.setValueText(ResourceUtil.getFormattedString(StringIds.character_index, textValue));
            // The mode is set before dismiss, so DismissListener sees 2 and keeps the index
            // choice.
            choiceListener.dialog.sortMode = 2;
            editDialog.dismiss();
        }
    }

    static class DismissListener implements DismissListener2 {
        final ChoiceListener choiceListener;

        DismissListener(ChoiceListener choiceListener) {
            this.choiceListener = choiceListener;
        }

        @Override
        public void onDismiss() {
            // Restore the previous choice when no character index was confirmed
            if (choiceListener.dialog.sortMode != 2) {
                // The previous mode is reselected, so the shown choice matches the sortMode that
                // buildNewNames will use.
                choiceListener.dialog.locationChoice.setChoices(choiceListener.choices, choiceListener.dialog.sortMode);
            }
        }
    }
}
