/*
 * Confirm button of the key dialog opened by ChoiceItemClickListener: it sets the accessor's key
 * and reports a DataRef to the owner's callback.
 */
package workflow;

import android.view.View;

import com.galnono.android.dialog.EditTextDialog;

import app.util2.AndroidUtils;

import workflow3.DataRef;
import workflow3.ValueAccessor;

class InputConfirmClickListener implements View.OnClickListener {
    final ChoiceItemClickListener owner;
    final EditTextDialog inputDialog;
    final ValueAccessor accessor;
    InputConfirmClickListener(ChoiceItemClickListener choiceItemClickListener, EditTextDialog inputDlg, ValueAccessor valueAccessor) {
        this.owner = choiceItemClickListener;
        this.inputDialog = inputDlg;
        this.accessor = valueAccessor;
    }

    @Override
    public void onClick(View v) {
        // Clearing the dismiss listener first stops InputDismissListener from also reporting the
        // unchanged data.
        inputDialog.setDismissListener(null);
        inputDialog.dismiss();

        String key = inputDialog.getText();
        // An empty entry stores a null key rather than an empty string.
        if (AndroidUtils.isEmpty(key)) {
            accessor.key = null;
        } else {
            accessor.key = key;
        }
        owner.callback.onData(null, new DataRef(owner.workflow.name, owner.paramIndex, accessor));
    }
}
