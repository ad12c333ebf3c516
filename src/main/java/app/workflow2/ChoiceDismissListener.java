/*
 * When the choice dialog closes without a row tap, the step ends with the empty value and the
 * waiting process is signalled.
 */
package app.workflow2;

import workflow3.EmptyValue;

class ChoiceDismissListener implements callback.DismissListener2 {
    final ChoiceDialogTask outer;

    ChoiceDismissListener(ChoiceDialogTask outer) {
        this.outer = outer;
    }

    @Override
    public void onDismiss() {
        outer.startNode.payload = EmptyValue.instance;
        outer.process.signal(outer.signalId);
    }
}
