/*
 * Standard dialog whose body asks for a MIME type name and a MIME type value through two
 * FVEditInput fields that start empty. Callers read both values back and can set an error text on
 * each field separately.
 */
package com.galnono.android.dialog;

import android.view.LayoutInflater;
import android.content.Context;
import android.view.View;

import com.galnono.android.dialog.input.FVEditInput;

import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import com.galnono.android.galnono.fvvideoplayer.R;

public class MimeTypeDialog extends StandardDialog {
    public MimeTypeDialog(Context context, String title, TaskContext uiCreator) {
        super(context, title, uiCreator);
        // init runs after the super constructor has left the body empty, so the two input fields
        // are null until it returns.
        init(context);
    }

    public void setNameError(String error) {
        nameInput.setErrorText(error);
    }

    public void setValueError(String error) {
        valueInput.setErrorText(error);
    }

    private void init(Context context) {
        LayoutInflater inflater = ThemeLayoutInflater.from(context);
        View vBody = inflater.inflate(R.layout.mime_type_input, null);
        setBodyView(vBody);

        // Looked up from dialogView, which now contains the body just placed by setBodyView.
        nameInput = dialogView.findViewById(R.id.mime_type_name);
        valueInput = dialogView.findViewById(R.id.mime_type_value);
        nameInput.setInputValue("");
        valueInput.setInputValue("");
    }

    public String getMimeTypeName() {
        return nameInput.getInputValue();
    }

    public String getMimeTypeValue() {
        return valueInput.getInputValue();
    }

    FVEditInput nameInput;
    FVEditInput valueInput;
}
