/*
 * Deletes a custom mime type row from the selection dialog, rewrites the saved preference from the
 * rows that remain and refreshes the dialog. It shares its lists with the add and confirm
 * listeners, so all four lists must shrink together.
 */
package com.galnono.android.galnono.workflow;

import android.content.DialogInterface;

import com.galnono.android.AppSettings2;
import com.galnono.android.dialog.MultiChoiceDialog;

import java.util.ArrayList;
import java.util.List;

class RemoveMimeTypeListener implements DialogInterface.OnClickListener {
    final WorkflowUIListener listener;
    final ArrayList items;
    final List icons;
    final List names;
    final int builtInCount;
    final List values;
    final MultiChoiceDialog dialog;

    RemoveMimeTypeListener(WorkflowUIListener listener, ArrayList items, List icons, List names, int builtInCount, List values, MultiChoiceDialog dialog) {
        this.listener = listener;
        this.items = items;
        this.icons = icons;
        this.names = names;
        this.builtInCount = builtInCount;
        this.values = values;
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int position) {
        // position counts all rows, built-ins first, and indexes items and icons directly. names
        // and values hold only custom entries, so they are indexed from builtInCount: with
        // builtInCount 5, position 7 removes names.get(2).
        items.remove(position);
        icons.remove(position);
        names.remove(position - builtInCount);
        values.remove(position - builtInCount);
        // Stored as "name###value" entries joined by "@@@"
        StringBuilder builder = new StringBuilder();
        // Removing the last custom entry stores an empty string.
        for (int i = 0; i < names.size(); ++i) {
            if (i > 0) {
                builder.append("@@@");
            }
            builder.append((String) names.get(i));
            builder.append("###");
            builder.append((String) values.get(i));
        }
        AppSettings2.getInstance().setStringPref("user_input_mime_types", builder.toString());
        dialog.setItems2(items);
        dialog.setActionIcons(icons, null, null, null);
    }
}
