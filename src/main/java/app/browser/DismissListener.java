/*
 * Runs when the account dialog closes. If it closed without a confirm, it leaves the folder that
 * needed credentials: back through history first, otherwise to the parent, unless the parent is a
 * root and the path is FTP.
 */
package app.browser;

import callback.DismissListener2;
import app.util2.PathUtils2;

class DismissListener implements DismissListener2 {
    final AccountDialogTask task;
    final boolean[] saved;

    DismissListener(AccountDialogTask task, boolean[] saved) {
        this.task = task;
        this.saved = saved;
    }

    @Override
    public void onDismiss() {
        if (!this.saved[0] && !this.task.presenter.goBack()) {
            if (!PathUtils2.isRootPath(PathUtils2.getParentPath(this.task.presenter.currentPath)) || !PathUtils2.isFtpPath(this.task.presenter.currentPath)) {
                this.task.presenter.goToParent();
            }
        }
    }
}
