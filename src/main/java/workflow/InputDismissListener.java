/*
 * Reports the owner's original wfData to its callback when the key dialog closes without
 * confirmation, so the earlier value is kept.
 */
package workflow;

import callback.DismissListener2;

class InputDismissListener implements DismissListener2 {
    final ChoiceItemClickListener owner;
    InputDismissListener(ChoiceItemClickListener choiceItemClickListener) {
        this.owner = choiceItemClickListener;
    }

    @Override
    public void onDismiss() {
        owner.callback.onData(null, owner.wfData);
    }
}
