package app.smb;

import app.util2.DrawableRes2;
import app.util2.ResourceUtil;
import app.util2.StringResources;

/**
 * After a search finishes, this hides progress and puts back a search action that starts the
 * search again.
 */
class ShowSearchRunnable implements Runnable {
    final ResultCallback2 resultCallback;

    ShowSearchRunnable(ResultCallback2 resultCallback) {
        this.resultCallback = resultCallback;
    }

    @Override
    public void run() {
        SmbSearchDialog smbSearchDialog = this.resultCallback.dialog;
        if (!smbSearchDialog.dismissed) {
            smbSearchDialog.setTitleActionIcon(DrawableRes2.toolbar_search, ResourceUtil.getString(StringResources.action_search), new SearchClickListener(this));
            this.resultCallback.dialog.showProgress(false);
        }
    }
}
