/*
 * Ends a search on the main thread: it hides the progress indicator and puts a search action in
 * the title that restarts the search through SearchClickListener.
 */
package app.smb;

import app.util2.ResourceUtil;
import app.util2.StringResources;
import com.galnono.android.galnono.fvvideoplayer.R;

class ShowSearchRunnable implements Runnable {
    final ResultCallback2 resultCallback;

    ShowSearchRunnable(ResultCallback2 resultCallback) {
        this.resultCallback = resultCallback;
    }

    @Override
    public void run() {
        SmbSearchDialog smbSearchDialog = this.resultCallback.dialog;
        if (!smbSearchDialog.dismissed) {
            smbSearchDialog.setTitleActionIcon(R.drawable.toolbar_search, ResourceUtil.getString(StringResources.action_search), new SearchClickListener(this));
            this.resultCallback.dialog.showProgress(false, false);
        }
    }
}
