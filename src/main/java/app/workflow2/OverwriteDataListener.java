/*
 * Finishes an overwrite rename: a true result makes the entry's payload a condition on the target
 * path, otherwise the payload is null. The waiting process is signalled even if reading the result
 * throws.
 */
package app.workflow2;

import workflow3.FileCondition;

import callback.DataCallback;

class OverwriteDataListener implements DataCallback {
    final OverwriteClickListener clickListener;

    OverwriteDataListener(final OverwriteClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onData(Object success, Object arg) {
        try {
            this.clickListener.prompt.entry.payload = ((Boolean) success).booleanValue() ? new FileCondition(this.clickListener.prompt.targetPath) : null;
        } catch (Exception e) {
        } finally {
            this.clickListener.prompt.process.signal(this.clickListener.prompt.signalId);
        }
    }
}
