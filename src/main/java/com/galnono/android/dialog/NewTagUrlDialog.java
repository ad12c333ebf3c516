/*
 * Edits a keyword, a title and an address, all prefilled with initial values. The keyword and the
 * address can be locked at construction. Each field is checked when it loses focus, and validInput
 * checks all three at once. Every check writes an error text onto its field or clears it. The
 * getters return the current text of the inputs with no check of their own.
 */
package com.galnono.android.dialog;

import android.content.Context;
import android.view.View;

import com.galnono.android.dialog.input.FVEditInput;

import app.util2.StringResources;
import app.util2.ResourceUtil;
import app.util2.PathUtils2;
import app.util2.AndroidUtils;
import app.theme.ThemeLayoutInflater;
import app.model.TaskContext;
import com.galnono.android.galnono.fvvideoplayer.R;

public class NewTagUrlDialog extends StandardDialog {
    FVEditInput keywordInput;
    FVEditInput titleInput;
    FVEditInput addressInput;
    /**
     * These are fixed at construction. keywordEditable also decides whether the reserved-keyword
     * check runs.
     */
    boolean keywordEditable, addressEditable;
    String initialKeyword, initialAddress, initialTitle;

    public NewTagUrlDialog(Context context, String initialKeyword, String initialAddress, String initialTitle, boolean keywordEditable, boolean addressEditable, TaskContext taskContext) {
        super(context, ResourceUtil.getString(StringResources.action_new), taskContext);
        this.keywordEditable = keywordEditable;
        this.addressEditable = addressEditable;
        this.initialKeyword = initialKeyword;
        this.initialAddress = initialAddress;
        this.initialTitle = initialTitle;
        // init must run after the fields are assigned, because it reads the flags and initial
        // values.
        init(context);
    }

    private void init(Context context) {
        View fontQuickAddView = ThemeLayoutInflater.from(context).inflate(R.layout.new_tag_url_dlg, null);
        setBodyView(fontQuickAddView);

        keywordInput = (FVEditInput) fontQuickAddView.findViewById(R.id.keyword);
        titleInput = (FVEditInput) fontQuickAddView.findViewById(R.id.title);
        addressInput = (FVEditInput) fontQuickAddView.findViewById(R.id.address);

        // A disabled input still shows its initial value and is still checked by validInput.
        if (!addressEditable)
            addressInput.setEnabled(false);
        
        if (!keywordEditable)
            this.keywordInput.setEnabled(false);

        // Each input is filled before its focus listener is attached.
        keywordInput.setInputValue(initialKeyword);
        keywordInput.setFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    validateKeyword();
            }
        });

        addressInput.setInputValue(initialAddress);
        addressInput.setFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    validateAddress();
            }
        });

        titleInput.setInputValue(initialTitle);
        titleInput.setFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    validateTitle();
            }
        });
    }

    private boolean validateKeyword() {
        if (AndroidUtils.isEmpty(keywordInput.getInputValue())) {
            keywordInput.setErrorText(ResourceUtil.getString(StringResources.can_not_be_null));
            return false;
        }

        // When the keyword is locked, the reserved check is skipped, so a preset reserved keyword
        // still passes.
        if (keywordEditable && AndroidUtils.isKeywordReserved(keywordInput.getInputValue())) {
            keywordInput.setErrorText(ResourceUtil.getString(StringResources.already_exists));
            return false;
        }
        keywordInput.setErrorText(null);
        return true;
    }

    private boolean validateTitle() {
        // A title only has to be non-empty; it has no format rule.
        if (AndroidUtils.isEmpty(titleInput.getInputValue())) {
            titleInput.setErrorText(ResourceUtil.getString(StringResources.can_not_be_null));
            return false;
        }

        titleInput.setErrorText(null);
        return true;
    }

    private boolean validateAddress() {
        // An empty address gives can_not_be_null. Only a non-empty address reaches the URL check
        // and can get format_error.
        if (AndroidUtils.isEmpty(addressInput.getInputValue())) {
            addressInput.setErrorText(ResourceUtil.getString(StringResources.can_not_be_null));
            return false;
        }

        if (!PathUtils2.isValidUrl(addressInput.getInputValue())) {
            addressInput.setErrorText(ResourceUtil.getString(StringResources.format_error));
            return false;
        }

        addressInput.setErrorText(null);
        return true;
    }

    public String getKeyword() {
        return keywordInput.getInputValue();
    }

    public String getTitle() {
        return titleInput.getInputValue();
    }

    public String getAddress() {
        return addressInput.getInputValue();
    }

    public boolean validInput() {
        // Runs in the order title, keyword, address and stops at the first failure. For example,
        // if the title is empty, the keyword and address are not rechecked, and their error texts
        // stay as they were.
        return validateTitle() && validateKeyword() && validateAddress();
    }
}
