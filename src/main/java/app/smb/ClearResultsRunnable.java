/*
 * Resets the dialog when a search starts: it removes the title action, shows progress and empties
 * all four result lists together so their indices stay aligned.
 */
package app.smb;

class ClearResultsRunnable implements Runnable {
    final ResultCallback2 resultCallback;

    ClearResultsRunnable(ResultCallback2 resultCallback) {
        this.resultCallback = resultCallback;
    }

    @Override
    public void run() {
        if (!resultCallback.dialog.dismissed) {
            resultCallback.dialog.setTitleActionIcon(0, null, null);
            resultCallback.dialog.showProgress(true, false);
            resultCallback.dialog.spannedLabels.clear();
            resultCallback.dialog.icons.clear();
            resultCallback.dialog.names.clear();
            resultCallback.dialog.labels.clear();
        }
    }
}
