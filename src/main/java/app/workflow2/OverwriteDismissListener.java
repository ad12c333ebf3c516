/*
 * Signals the waiting rename step when the overwrite dialog closes without overwriting; the
 * payload stays unset.
 */
package app.workflow2;

import callback.DismissListener2;

class OverwriteDismissListener implements DismissListener2 {
    final OverwritePrompt prompt;

    OverwriteDismissListener(final OverwritePrompt prompt) {
        this.prompt = prompt;
    }

    @Override
    public void onDismiss() {
        this.prompt.process.signal(this.prompt.signalId);
    }
}
