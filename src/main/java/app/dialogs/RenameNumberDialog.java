/*
 * Dialog that renames a batch of files to a shared base name followed by a zero-padded running
 * number, optionally replacing the extension. The constructor binds the name, start-value and
 * extension inputs. buildNewNames reads them, validates the base name and extension, and returns
 * one name per item in list order, or null with an error shown on the offending field.
 */
package app.dialogs;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;

import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.dialog.input.FVEditInput;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import app.backup.FileActions;
import app.talretro.StringIds;
import app.item.FileItem2;
import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.FileUtils;
import app.util2.ResourceUtil;
import com.galnono.android.galnono.fvvideoplayer.R;

public class RenameNumberDialog extends StandardDialog {
    private List items;
    private FVEditInput nameInput;
    private FVEditInput startInput;
    private FVEditInput extInput;

    public RenameNumberDialog(Context context, String title, List items, TaskContext tc) {
        super(context, title, tc);
        this.items = items;
        View contentView = ThemeLayoutInflater.from(context).inflate(R.layout.rename_new_name, null);
        setBodyView(contentView);
        nameInput = (FVEditInput) contentView.findViewById(R.id.ei_name);
        startInput = (FVEditInput) contentView.findViewById(R.id.start_value);
        startInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        extInput = (FVEditInput) contentView.findViewById(R.id.ext_name);
    }

    private String getExtension() {
        return extInput.getInputValue();
    }

    private String getBaseName() {
        return nameInput.getInputValue();
    }

    private String getStartValue() {
        return startInput.getInputValue();
    }

    public List buildNewNames() {
        List ret = new ArrayList();

        String ext = getExtension();
        // A non-empty extension field replaces every file's extension; an empty one keeps each
        // file's own.
        boolean replacedExt = !TextUtils.isEmpty(ext);
        String baseName = getBaseName();
        // replaceBase ends true either way, so an empty base name yields names made only of the
        // number and extension.
        boolean replaceBase = false;
        if (!TextUtils.isEmpty(baseName)) {
            replaceBase = true;
        } else {
            baseName = "";
            replaceBase = true;
        }

        if (replaceBase && !FileUtils.isValidFileName(baseName)) {
            nameInput.setErrorText(ResourceUtil.getString(StringIds.include_special_charact));
            return null;
        }

        if (replacedExt && !FileUtils.isValidFileName(ext)) {
            extInput.setErrorText(ResourceUtil.getString(StringIds.include_special_charact));
            return null;
        }

        String startText = getStartValue();

        if (replaceBase || !TextUtils.isEmpty(startText)) {
            int digitNum = 0;
            int start = 1;

            // Pad width is the digit count of the start text, or of the item count when none is
            // given. 12 items and no start give "01" to "12"; start "007" gives "007", "008" and
            // so on. Text beyond int range makes parseInt throw NumberFormatException.
            if (TextUtils.isEmpty(startText)) {
                digitNum = String.valueOf(items.size()).length();
            } else {
                start = Integer.parseInt(startText);
                digitNum = startText.length();
            }

            // Zero-padded number pattern with digitNum digits
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < digitNum; i++) {
                sb.append("0");
            }
            // DecimalFormat pads to at least digitNum digits but never truncates, so with width 2
            // the value 100 prints as "100".
            NumberFormat f2 = new DecimalFormat(sb.toString());

            for (int i = 0; i < items.size(); i++) {
                FileItem2 file = (FileItem2) items.get(i);

                String[] names = FileActions.splitNameAndExtension(file);

                // A kept extension is taken from each file in turn. Any extension without a
                // leading dot gets one, and an empty one adds nothing.
                if (!replacedExt) ext = names[1];
                if (!TextUtils.isEmpty(ext)) {
                    if (!ext.startsWith(".")) ext = "." + ext;
                } else
                    ext = "";
                String name = names[0];
                if (replaceBase) {
                    name = baseName;
                }

                // With base "clip", start 1, 12 items and extension "mp4" this produces
                // "clip01.mp4" through "clip12.mp4".
                ret.add(name + f2.format(i + start) + ext);
            }
        } else if (replacedExt) {
            for (int i = 0; i < items.size(); i++) {
                FileItem2 file = (FileItem2) items.get(i);
                String[] names = FileActions.splitNameAndExtension(file);
                if (!replacedExt) ext = names[1];
                if (!TextUtils.isEmpty(ext)) {
                    if (!ext.startsWith(".")) ext = "." + ext;
                } else
                    ext = "";
                ret.add(names[0] + ext);
            }
        }

        return ret;
    }
}
