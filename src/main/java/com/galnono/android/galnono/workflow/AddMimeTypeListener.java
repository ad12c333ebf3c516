/*
 * Validates and saves a custom mime type typed into MimeTypeDialog, then adds it to the selection
 * dialog held by OpenAddMimeDialogListener. It appends to the items, icons, names and values lists
 * that are shared with RemoveMimeTypeListener and ConfirmInputListener. One append to each list
 * keeps a row's index aligned across all four. A failed check sets an error on the dialog and
 * returns with it still open; only valid input dismisses it, saves the whole custom list and
 * refreshes the selection dialog.
 */
package com.galnono.android.galnono.workflow;

import android.view.View;

import com.galnono.android.AppSettings2;
import com.galnono.android.dialog.MimeTypeDialog;
import com.galnono.android.dialog.MultiChoiceDialog;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.util2.AndroidUtils;
import app.util2.ResourceUtil;

class AddMimeTypeListener implements View.OnClickListener {
    final OpenAddMimeDialogListener openDialogListener;
    final MimeTypeDialog mimeDialog;

    AddMimeTypeListener(OpenAddMimeDialogListener openDialogListener, MimeTypeDialog mimeTypeDialog) {
        this.openDialogListener = openDialogListener;
        this.mimeDialog = mimeTypeDialog;
    }

    @Override
    public void onClick(View view) {
        // Blank and whitespace-only names are rejected before the duplicate scan runs.
        String typeName = this.mimeDialog.getMimeTypeName();
        if (typeName == null || AndroidUtils.isEmpty(typeName.trim())) {
            this.mimeDialog.setNameError(ResourceUtil.getString(R.string.can_not_be_null));
            return;
        }

        // The name is compared, ignoring case, with every row title, built-in and custom, so
        // "movie" clashes with an existing "Movie".
        for (int i = 0; i < this.openDialogListener.items.size(); i++) {
            if (typeName.equalsIgnoreCase(((MultiChoiceDialog.ChoiceItem) this.openDialogListener.items.get(i)).title)) {
                this.mimeDialog.setNameError(ResourceUtil.getString(R.string.already_exists));
                return;
            }
        }

        String value = this.mimeDialog.getMimeTypeValue();
        if (AndroidUtils.isEmpty(value)) {
            this.mimeDialog.setValueError(ResourceUtil.getString(R.string.can_not_be_null));
            return;
        }

        // A mime type must have the form "type/subtype"
        String[] parts = value.split("/");
        // split drops trailing empty strings, so "video/" gives one part and fails the length
        // test. "a/b/c" gives three parts and also fails. "/mp4" gives ["", "mp4"] and fails the
        // blank test. "video/mp4" passes.
        if (parts.length != 2 || parts[0] == null || AndroidUtils.isEmpty(parts[0].trim()) || parts[1] == null || AndroidUtils.isEmpty(parts[1].trim())) {
            this.mimeDialog.setValueError(ResourceUtil.getString(R.string.format_error));
            return;
        }

        // The value must also differ, ignoring case, from each string in builtInValues and from
        // each saved custom value.
        for (int i = 0; i < this.openDialogListener.builtInValues.length; i++) {
            if (value.equalsIgnoreCase(this.openDialogListener.builtInValues[i])) {
                this.mimeDialog.setValueError(ResourceUtil.getString(R.string.already_exists));
                return;
            }
        }

        if (this.openDialogListener.values != null) {
            for (int i = 0; i < this.openDialogListener.values.size(); i++) {
                if (value.equalsIgnoreCase((String) this.openDialogListener.values.get(i))) {
                    this.mimeDialog.setValueError(ResourceUtil.getString(R.string.already_exists));
                    return;
                }
            }
        }

        // After these appends, the new row sits at builtInCount plus its index in names and
        // values, which is the offset the remove and confirm listeners subtract.
        this.mimeDialog.dismiss();
        MultiChoiceDialog.ChoiceItem newItem = new MultiChoiceDialog.ChoiceItem(typeName, false);
        this.openDialogListener.items.add(newItem);
        this.openDialogListener.icons.add(Integer.valueOf(R.drawable.toolbar_close));
        this.openDialogListener.names.add(typeName);
        this.openDialogListener.values.add(value);
        // The whole preference is rewritten, not appended to: names [A, B] and values [x/y, p/q]
        // become "A###x/y@@@B###p/q".
        StringBuilder builder = new StringBuilder();
        for (int j = 0; j < this.openDialogListener.names.size(); j++) {
            if (j > 0) {
                builder.append("@@@");
            }
            builder.append((String) this.openDialogListener.names.get(j));
            builder.append("###");
            builder.append((String) this.openDialogListener.values.get(j));
        }
        AppSettings2.getInstance().setStringPref("user_input_mime_types", builder.toString());
        // The grown lists are pushed back so the new unchecked row appears with its close icon.
        this.openDialogListener.dialog.setItems2(this.openDialogListener.items);
        this.openDialogListener.dialog.setActionIcons(this.openDialogListener.icons, null, null, null);
    }
}
