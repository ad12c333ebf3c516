/*
 * Shows a single-choice list of charsets and reports the chosen charset name back through a
 * DataCallback when the list closes. The constructor fixes the starting charset, setDataListener
 * registers the receiver, and showChooser builds and shows the dialog.
 */
package com.galnono.android.dialog;

import android.content.DialogInterface;

import com.galnono.android.FooApp;
import com.galnono.android.utils.NativeUtils;

import java.util.ArrayList;
import java.util.List;

import callback.DataCallback;
import callback.DismissListener2;
import app.model.TaskContext;
import app.util2.AndroidUtils;

public class EncodingPicker {
    private String charset = null;
    DataCallback dataListener = null;
    private String title;
    private TaskContext uiCreator;
    private ChoiceDialog choiceDialog;

    public EncodingPicker(String encoding, String title, TaskContext uiCreator) {
        this.uiCreator = uiCreator;
        // Empty or null input falls back to "UTF-8".
        charset = AndroidUtils.isEmpty(encoding) ? "UTF-8" : encoding;
        this.title = title;
    }

    public void setDataListener(DataCallback listener) {
        this.dataListener = listener;
    }

    public void showChooser() {
        final String[] charsets = NativeUtils.getSupportedCharsets();
        final List items = new ArrayList();
        int selectedIndex = -1;
        // An entry matches if it equals the charset ignoring case or contains it in parentheses,
        // e.g. "gbk" matches "Chinese (GBK)"; the last match wins, and -1 leaves no row
        // preselected.
        for (int i = 0; i < charsets.length; i++) {
            if (charsets[i].equalsIgnoreCase(charset)
                    || charsets[i].toLowerCase().contains("(" + charset.toLowerCase() + ")")) {
                selectedIndex = i;
            }
            items.add(charsets[i]);
        }
        final ChoiceDialog dialog = new ChoiceDialog(FooApp.context, title, uiCreator);
        final int initialIndex = selectedIndex;
        dialog.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Tapping the preselected row changes nothing and only closes the list.
                if (which != initialIndex) {
                    String s = (String) items.get(which);
                    int start = s.indexOf("(");
                    // When "(" is present and not the first character, the text between the first
                    // "(" and the first ")" is taken, so "Chinese (GBK)" gives "GBK"; otherwise
                    // the whole entry is the name.
                    if (start > 0) {
                        int end = s.indexOf(")");
                        charset = s.substring(start + 1, end);
                    } else
                        charset = s;
                }
                dialog.dismiss();
            }
        });

        dialog.setDismissListener(new DismissListener2() {

            @Override
            public void onDismiss() {
                // Reports on dismissal, so the listener also receives the unchanged charset when
                // the user closes the list without a new pick.
                if (dataListener != null)
                    dataListener.onData(null, charset);
            }
        });
        dialog.show();
        this.choiceDialog = dialog;
    }
}
