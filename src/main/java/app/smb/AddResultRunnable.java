/*
 * Appends one search result to the dialog's lists on the main thread and refreshes the list view.
 * A result whose label differs from its name, ignoring case, is shown on two lines: the label,
 * then the name drawn with the callback's shared colour and size spans.
 */
package app.smb;

import android.text.SpannableString;

import com.galnono.android.dialog.ChoiceDialog;

import app.util2.AndroidUtils;
import com.galnono.android.galnono.fvvideoplayer.R;

class AddResultRunnable implements Runnable {
    final ResultCallback2 resultCallback;
    final String name;
    final String label;

    AddResultRunnable(ResultCallback2 resultCallback, String name, String label) {
        this.resultCallback = resultCallback;
        this.name = name;
        this.label = label;
    }

    @Override
    public void run() {
        SpannableString spannableString;
        // For example, label "Office" and name "srv1" give "Office\nsrv1", and the spans cover
        // offsets 7 to 11, the name only.
        if (AndroidUtils.equalsIgnoreCaseNullable(name, label)) {
            spannableString = new SpannableString(name);
        } else {
            spannableString = new SpannableString(label + "\n" + name);
            int length = label.length() + 1;
            spannableString.setSpan(resultCallback.headerSpan, length, spannableString.length(), 33);
            spannableString.setSpan(resultCallback.subtitleSpan, length, spannableString.length(), 33);
        }
        // All four lists grow together, so a row index in the dialog maps to the same entry in
        // names and labels.
        resultCallback.dialog.names.add(name);
        resultCallback.dialog.labels.add(label);
        resultCallback.dialog.spannedLabels.add(spannableString);
        resultCallback.dialog.icons.add(R.drawable.folder_samba);
        try {
            // The lists are extended even after dismissal; only the adapter refresh is skipped
            // then.
            if (!resultCallback.dialog.dismissed && resultCallback.dialog.adapter != null) {
                resultCallback.dialog.adapter.updateTitlesAndIcons(resultCallback.dialog.spannedLabels, resultCallback.dialog.icons,
                        new ChoiceDialog.SingleChoiceState(0));
            }
        } catch (Exception unused) {
        }
    }
}
