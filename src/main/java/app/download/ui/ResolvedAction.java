/*
 * Runs on the main thread after ResolveTask and reopens the download dialog with the request,
 * which now has a name.
 */
package app.download.ui;

class ResolvedAction implements Runnable {
    final ResolveTask owner;
    ResolvedAction(ResolveTask owner) { this.owner = owner; }

    @Override
    public void run() {
        DownloadHelper.showDownloadDialog(owner.request, owner.taskContext);
    }
}
