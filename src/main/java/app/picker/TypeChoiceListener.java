/*
 * Intercepts clicks on the type choice of ZipCompressDialog and opens a UserAgentDialog preset to
 * the current first choice. The shared choices list is the same one the dialog gave to its type
 * input, and TypeSelectCallback rewrites it when the user picks a type.
 */
package app.picker;

import app.config.UserAgentDialog;

import com.galnono.android.dialog.input.FVChoiceInput;

import java.util.List;

class TypeChoiceListener implements FVChoiceInput.ChoiceClickListener {
    final ZipCompressDialog zipDialog;
    final List choices;
    TypeChoiceListener(ZipCompressDialog zipDialog, List list) {

        this.zipDialog = zipDialog;
        this.choices = list;
    }

    @Override
    public boolean interceptClick() {
        // choices.get(0) needs the list to be non-empty; the dialog seeds it with one entry and
        // TypeSelectCallback always refills it with one.
        UserAgentDialog uaDialog = new UserAgentDialog(zipDialog.uiCreator, false, (String) choices.get(0));
        uaDialog.show(new TypeSelectCallback(this));
        // Returns true to report the click as handled by this dialog.
        return true;
    }
}
