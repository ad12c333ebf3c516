/*
 * Dialog for stripping characters from the base names of a list of files. The user can remove
 * typed text (optionally ignoring case), all ASCII letters, all ASCII digits, or everything that
 * is neither. The constructor inflates the layout, labels the options and wires four rows so that
 * clicking one checks exactly its radio, with the case checkbox visible only for the typed-text
 * row. removeCharacters turns the checked option into a regular expression and strips it from each
 * base name. It returns the new names in item order, or null when input is missing or a name would
 * become empty.
 */
package app.dialogs;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.dialog.input.FVCheckboxInput;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import app.backup.FileActions;
import app.talretro.StringIds;
import app.item.FileItem2;
import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import com.galnono.android.galnono.fvvideoplayer.R;

public class RemoveCharDialog extends StandardDialog {
    private List items;
    EditText textInput;
    private RadioButton literalRadio;
    private RadioButton letterRadio;
    private RadioButton digitRadio;
    private RadioButton otherRadio;


    private FVCheckboxInput caseSensitiveInput;

    public RemoveCharDialog(Context context, String title, List items, TaskContext tc) {
        super(context, title, tc);
        this.items = items;

        View contentView = ThemeLayoutInflater.from(context).inflate(R.layout.rename_remove_character, null);
        setBodyView(contentView);

        TextView itemt2 = (TextView) contentView.findViewById(R.id.item_text2);
        TextView itemt3 = (TextView) contentView.findViewById(R.id.item_text3);
        TextView itemt4 = (TextView) contentView.findViewById(R.id.item_text4);
        itemt2.setText(ResourceUtil.getFormattedString(StringIds.rename_remove, ResourceUtil.getString(StringIds.all)) + " " + ResourceUtil.getString(StringIds.letter));
        itemt3.setText(ResourceUtil.getFormattedString(StringIds.rename_remove, ResourceUtil.getString(StringIds.all)) + " " + ResourceUtil.getString(StringIds.number_plugin_name));
        itemt4.setText(ResourceUtil.getString(StringIds.keep_only) + " " + ResourceUtil.getString(StringIds.letter) + "+" + ResourceUtil.getString(StringIds.number_plugin_name));
        textInput = (EditText) contentView.findViewById(R.id.item_text);
        textInput.setHint(title);
        // Focusing the text box checks the literal option, since the typed text is only read under
        // that option; losing focus hides the keyboard. The radio fields are read only when the
        // listener fires, after they are bound below.
        textInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    literalRadio.setChecked(true);
                    letterRadio.setChecked(false);
                    digitRadio.setChecked(false);
                    otherRadio.setChecked(false);
                } else {
                    AndroidUtils.hideSoftInput(textInput);
                }
            }
        });

        literalRadio = (RadioButton) contentView.findViewById(R.id.item_radio);
        letterRadio = (RadioButton) contentView.findViewById(R.id.item_radio2);
        digitRadio = (RadioButton) contentView.findViewById(R.id.item_radio3);
        otherRadio = (RadioButton) contentView.findViewById(R.id.item_radio4);

        // Literal removal is the starting choice.
        literalRadio.setChecked(true);

        caseSensitiveInput = (FVCheckboxInput) contentView.findViewById(R.id.case_sensitive);

        View item1 = contentView.findViewById(R.id.item1);
        View item2 = contentView.findViewById(R.id.item2);
        View item3 = contentView.findViewById(R.id.item3);
        View item4 = contentView.findViewById(R.id.item4);

        item1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                literalRadio.setChecked(true);
                caseSensitiveInput.setVisibility(View.VISIBLE);
                letterRadio.setChecked(false);
                digitRadio.setChecked(false);
                otherRadio.setChecked(false);
            }
        });

        // Rows 2 to 4 clear the text focus, which hides the keyboard through the focus listener,
        // and hide the case checkbox, which only affects literal text.
        item2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textInput.clearFocus();
                literalRadio.setChecked(false);
                caseSensitiveInput.setVisibility(View.GONE);
                letterRadio.setChecked(true);
                digitRadio.setChecked(false);
                otherRadio.setChecked(false);
            }
        });

        item3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textInput.clearFocus();
                literalRadio.setChecked(false);
                caseSensitiveInput.setVisibility(View.GONE);
                letterRadio.setChecked(false);
                digitRadio.setChecked(true);
                otherRadio.setChecked(false);
            }
        });

        item4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textInput.clearFocus();
                literalRadio.setChecked(false);
                caseSensitiveInput.setVisibility(View.GONE);
                letterRadio.setChecked(false);
                digitRadio.setChecked(false);
                otherRadio.setChecked(true);
            }
        });
    }

    /**
     * Returns one new name per item, in the same order; it renames nothing itself. It shows a
     * toast and returns null when the literal text is empty or any result would be empty.
     */
    public List removeCharacters() {
        String pattern = "";
        if (literalRadio.isChecked()) {
            String text = textInput.getText().toString();
            if ("".equals(text)) {
                ToastUtils.show(StringIds.can_not_be_null, Toast.LENGTH_LONG);
                return null;
            }

            // Match the typed text literally
            pattern = Pattern.quote(text);
            // Without case sensitivity "(?i)" is prepended, so typing "Ab" also strips "ab", "AB"
            // and "aB"; quoting makes "." or "*" match only themselves, so "a.b" does not match
            // "axb".
            if (!caseSensitiveInput.isChecked())
                pattern = "(?i)" + pattern;
        } else if (letterRadio.isChecked()) {
            // Classes cover ASCII only, so accented letters count as "other". For the base name
            // "Clip_02-é", letters give "_02-é", digits give "Clip_-é" and other gives "Clip02".
            pattern = "[a-zA-Z]";
        } else if (digitRadio.isChecked()) {
            pattern = "[0-9]";
        } else if (otherRadio.isChecked()) {
            pattern = "[^0-9a-zA-Z]";
        } else
            return null;

        List ret = new ArrayList();
        // Only the base name is changed; the second part from splitNameAndExtension is appended
        // unchanged.
        for (FileItem2 item : (List<FileItem2>) items) {
            String[] names = FileActions.splitNameAndExtension(item);
            String newName = names[0];
            newName = newName.replaceAll(pattern, "");
            // One empty result aborts the whole batch, so a partial list is never returned.
            if (TextUtils.isEmpty(newName)) {
                ToastUtils.show(ResourceUtil.getString(StringIds.task_fail) + ":" + ResourceUtil.getString(StringIds.can_not_be_null), Toast.LENGTH_LONG);
                return null;
            }
            String extra = names[1];
            ret.add(newName + extra);
        }

        return ret;
    }
}
